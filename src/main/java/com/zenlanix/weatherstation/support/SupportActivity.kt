/*
 * Collects a support request from the user and sends it either to a web endpoint or by email. On
 * create it fills a list of app and device details in which every item starts checked, and it
 * watches the email and description fields to decide whether OK is enabled. OK posts the email
 * address, the description and the checked details as JSON on this activity's own main-thread
 * coroutine scope; if the post fails, a dialog offers to send the same text by email instead. A
 * separate button reads recent logcat output and shares it with the checked details through an
 * email intent. Coroutines launched here are cancelled in onDestroy, so a request still running
 * when the screen closes is dropped.
 */
package com.zenlanix.weatherstation.support

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.zenlanix.weatherstation.BuildConfig
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.databinding.ActivitySupportBinding
import com.zenlanix.weatherstation.helpers.Helper
import com.zenlanix.weatherstation.helpers.RequestHelper
import com.zenlanix.weatherstation.upgrade.EntitlementsHelper

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * The activity is its own coroutine scope, so launch calls in it use the context defined below.
 */
class SupportActivity : AppCompatActivity(), CoroutineScope {

    companion object {
        /**
         * Lives in the companion object, so every instance of this activity shares one client.
         */
        private val jsonClient = RequestHelper.createJsonClient()
    }

    /**
     * The getter reads job on each access, so declaring job after this getter is fine. The Main
     * dispatcher lets the code after the post touch views and show dialogs directly.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * With a SupervisorJob, one failed child coroutine does not cancel the scope or its other
     * children.
     */
    private val job = SupervisorJob()
    override fun onDestroy() {
        super.onDestroy()
        // Only the children are cancelled, not the job itself. A cancelled post reaches the catch
        // block in onClickOk and is rethrown there, so no dialog appears.
        coroutineContext.cancelChildren()
    }

    private lateinit var binding : ActivitySupportBinding
    private lateinit var recyclerViewAdapter: RecyclerViewAdapter
    /**
     * Lazy, because getString needs the activity's resources, which are not ready when fields are
     * initialized.
     */
    private val addresses: Array<String> by lazy {
        arrayOf(
            getString(R.string.support_email)
        )
    }

    /**
     * Upper limit on the description length; it is also shown to the user as "/1000".
     */
    private val maxCharCount = 1000

    private val functionUrl: Url by lazy {
        Url(
            getString(R.string.support_request_url)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySupportBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes an empty value in the coordinates item rather than null.
        val coordinates = intent.getStringExtra("position")
        val apiType = Helper.resolveApiType(intent.getIntExtra("weather_data_provider_key", 0))
        val locale = Helper.getLocale(this)
        // The default separator is ", ", so holding the button and pro entitlements gives "button,
        // pro", and holding none gives an empty string.
        val purchases = listOfNotNull(
            if (EntitlementsHelper.hasButtonEntitlement) "button" else null,
            if (EntitlementsHelper.hasProEntitlement) "pro" else null,
            if (EntitlementsHelper.hasPremiumEntitlement) "premium" else null
        ).joinToString()


        // Each item's third argument is the key it gets in the request's metadata map, and every
        // item starts checked, so all of them are sent unless the user unticks them.
        val metaData = listOf(
        SupportRequestDataItem(true, R.string.support_req_coordinates, "coordinates", coordinates ?: ""),
        SupportRequestDataItem(true,R.string.support_req_version, "version", BuildConfig.VERSION_NAME),
        SupportRequestDataItem(true, R.string.support_req_purchases, "purchases", purchases),
        SupportRequestDataItem(true, R.string.support_req_purchases_user_id, "purchases-user-id", EntitlementsHelper.appUserId),
        SupportRequestDataItem(true, R.string.pref_title_weather_data_provider, "provider", apiType.toString()),
        SupportRequestDataItem(true, R.string.support_req_language, "language", locale.language),
        SupportRequestDataItem(true, R.string.support_req_country, "country", locale.country),
        SupportRequestDataItem(true, R.string.support_req_android_version, "android_version", Build.VERSION.RELEASE),
        SupportRequestDataItem(true, R.string.support_req_model, "model", Build.MODEL),
        SupportRequestDataItem(true, R.string.support_req_manufacturer, "manufacturer", Build.MANUFACTURER),
        SupportRequestDataItem(true, R.string.support_req_flavor, "flavor", BuildConfig.FLAVOR),
        SupportRequestDataItem(true, R.string.support_req_internal_version, "internal_version", BuildConfig.VERSION_CODE.toString()),
        SupportRequestDataItem(true, R.string.support_req_android_api, "android_api", Build.VERSION.SDK_INT.toString()),
        SupportRequestDataItem(true, R.string.support_req_brand, "brand", Build.BRAND),
        SupportRequestDataItem(true, R.string.support_req_brand_id, "build-id", Build.ID))


        recyclerViewAdapter = RecyclerViewAdapter(this, metaData)
        binding.supportMetaData.adapter = recyclerViewAdapter

        // One watcher serves both fields, so editing either one checks the email and the
        // description again.
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.supportHeaderCharCount.text = binding.supportDescription.text.length.toString()
                val emailValid = isEmailValid(binding.supportEmailAddress.text)
                val emailLengthValid = binding.supportEmailAddress.text.length <= 100
                // A blank description, or one of 1001 characters, keeps OK disabled.
                val descriptionValid = !binding.supportDescription.text.isNullOrBlank() && binding.supportDescription.text.length <= maxCharCount
                setOkEnabled(emailValid && emailLengthValid && descriptionValid)
            }

            override fun afterTextChanged(s: Editable?) {
            }
        }
        binding.supportEmailAddress.addTextChangedListener(textWatcher)
        binding.supportDescription.addTextChangedListener(textWatcher)
        binding.supportHeaderCharCount.text = binding.supportDescription.text.length.toString()
        binding.supportHeaderMaxCharCount.text = "/$maxCharCount"

        binding.supportOkBtn.setOnClickListener { this.onClickOk(it) }
        binding.supportCancelBtn.setOnClickListener {
            this.onClickCancel(it) }
        binding.supportLogBtn.setOnClickListener {
            this.onClickSendLog(it) }
    }

    private fun isEmailValid(email: CharSequence?): Boolean {
        // Null input counts as invalid, so the matcher never sees null.
        return (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches())
    }

    private fun setOkEnabled(enabled: Boolean) {
        binding.supportOkBtn.isEnabled = enabled
        // A disabled button is drawn at half opacity.
        binding.supportOkBtn.alpha = if (enabled) 1f else 0.5f
    }


    fun onClickOk(view: View) {
        // Disabled right away, so a second tap cannot send a duplicate while the post is running.
        setOkEnabled(false)

        binding.pleaseWait.visibility = View.VISIBLE

        // The checked details are taken before the coroutine starts, so the request and the
        // fallback email carry the same values even if checkboxes change during the request.
        val metaData = getMetaData()

        val description = binding.supportDescription.text.toString()

        val request = SupportRequest(binding.supportEmailAddress.text.toString(), description, metaData)
        // Runs on the main dispatcher; post suspends without blocking the UI thread.
        launch {
            try {
                jsonClient.post(functionUrl) {
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
                setOkEnabled(true)
                Toast.makeText(
                    this@SupportActivity,
                    R.string.support_req_submission_ok,
                    Toast.LENGTH_LONG
                ).show()
                // Closing the screen after success also cancels any remaining children through
                // onDestroy.
                finish()
            } catch (e: Exception) {
                // A cancelled request (the screen was closed) shows nothing.
                if (e is CancellationException) throw e
                setOkEnabled(true)
                // Built only on failure, as "key: value" lines for the fallback email body.
                val metaDataStr = getMetaDataStr(metaData)
                val  dialog: AlertDialog = AlertDialog.Builder(this@SupportActivity)
                    .setMessage(R.string.support_req_submission_failed)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.support_req_send_email)) { dialogInterface, _ ->
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            // This MIME type limits the chooser to apps that handle email
                            // messages.
                            type = "message/rfc822"
                            putExtra(Intent.EXTRA_EMAIL, addresses)
                            putExtra(Intent.EXTRA_SUBJECT, "Support request ${getString(
                                R.string.app_name)}")
                            putExtra(Intent.EXTRA_TEXT, description + "\n\n" + metaDataStr
                            )
                        }
                        // If no app can handle the intent, nothing is started and the dialog just
                        // closes.
                        if (intent.resolveActivity(packageManager) != null) {
                            startActivity(intent)
                        }
                        dialogInterface.cancel()
                    }
                    .setNegativeButton(android.R.string.ok) { dialogInterface, id ->
                        dialogInterface.cancel()
                    }
                    .create()
                dialog.show()

            } finally {
                // Runs after success, failure and cancellation alike, so the progress indicator
                // never stays visible.
                binding.pleaseWait.visibility = View.GONE
            }
        }
    }


    fun onClickCancel(view: View) {
        finish()
    }

    fun onClickSendLog(view: View) {
        // An IOException from starting logcat or reading its output is swallowed, so nothing is
        // shared in that case.
        try {
            // -t 1000 prints only the last 1000 lines and exits instead of streaming, so the read
            // loop below ends; -v tag sets the line format.
            val process = Runtime.getRuntime().exec("logcat -t 1000 -v tag")
            val bufferedReader = BufferedReader(
                InputStreamReader(process.inputStream)
            )

            val log = StringBuilder()
            var line: String?
            while (bufferedReader.readLine().also { line = it } != null) {
                log.append(line).append("\n")
            }
            bufferedReader.close()
            // Stops the logcat process once its output has been fully read.
            process.destroy()
            val metaDataStr = getMetaDataStr(getMetaData())

            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "message/rfc822"
                putExtra(Intent.EXTRA_EMAIL, addresses)
                putExtra(Intent.EXTRA_SUBJECT, "Log of ${getString(R.string.app_name)}")
                putExtra(Intent.EXTRA_TEXT, metaDataStr + "\n\n" + log
                )
            }
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        } catch (_: IOException) {
        }
    }

    private fun getMetaData(): Map<String, String> {
        val recyclerView: RecyclerView = binding.supportMetaData
        // The cast relies on onCreate having set this adapter on the list before any button can be
        // tapped.
        val adapter = recyclerView.adapter as RecyclerViewAdapter
        // Only checked items are kept, as code-to-value pairs, so an unchecked "model" item leaves
        // out the "model" key entirely.
        return adapter.data.filter { it.checked }
            .associate { it.code to it.value }
    }

    private fun getMetaDataStr(metaData: Map<String, String>): String {
        // For example, {version=V, model=M} becomes "version: V\nmodel: M", with no trailing
        // newline.
        return metaData.entries.joinToString(separator = "\n") { (k, v) -> "$k: $v"
        }
    }
}
