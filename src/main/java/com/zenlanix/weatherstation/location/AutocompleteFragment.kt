/*
 * Lets the user search for a place and reports the chosen city to whoever listens for fragment
 * results under REQUEST_KEY. Tapping a suggestion, or sending an editor action (which takes the
 * first adapter item), leads to onPlaceSelected. A suggestion with coordinates becomes a City at
 * once. One without them is resolved by a coroutine that queries detailsUrl through the shared
 * httpClient. A success sends a bundle filled by CityHelper.storeCity, while a cancel or failed
 * lookup sends an empty bundle. Coroutines run on the main dispatcher under one SupervisorJob,
 * whose children onDestroy cancels.
 */
package com.zenlanix.weatherstation.location

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.CityHelper
import com.zenlanix.weatherstation.helpers.Helper
import com.zenlanix.weatherstation.helpers.RequestHelper
import com.zenlanix.weatherstation.json.City
import com.zenlanix.weatherstation.upgrade.EntitlementsHelper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.Url
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class AutocompleteFragment : Fragment(), PlaceSelectionListener, CoroutineScope {
    /**
     * A supervisor job keeps one failed child from cancelling the scope, so later lookups from the
     * same fragment can still launch.
     */
    private val job: CompletableJob = SupervisorJob()
    /**
     * Lazy because requireContext only works once the fragment is attached; its first read happens
     * inside the lookup coroutine.
     */
    private val detailsUrl: Url by lazy {
        Url(requireContext().getString(R.string.location_details_url))
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onDestroy() {
        super.onDestroy()
        // cancelChildren stops pending lookups but leaves the job itself active rather than
        // completed.
        coroutineContext.cancelChildren()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_autocomplete, container, false)

        val loadingIndicator = view.findViewById<ProgressBar>(R.id.pb_loading_indicator)

        val autoCompleteTextView: AutocompleteTextView = view.findViewById(
            R.id.location_autocomplete
        )

        autoCompleteTextView.setAdapter(AutocompleteAdapter(requireContext()))
        autoCompleteTextView.loadingIndicator = loadingIndicator
        autoCompleteTextView.setOnItemClickListener { parent, _, position, _ ->
            onPlaceSelected(parent.getItemAtPosition(position) as Suggestion)
        }

        // The focus listener that opens the dropdown is attached only on a fresh creation, so a
        // restored fragment does not reopen it on focus.
        if (savedInstanceState == null) {
            autoCompleteTextView.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    autoCompleteTextView.showDropDown()
                }
            }
        }

        // With no suggestions, returning false leaves the editor action to default handling;
        // otherwise the first entry is taken as the best match.
        autoCompleteTextView.setOnEditorActionListener { _, _, _ ->
            if (autoCompleteTextView.adapter.count <= 0) {
                return@setOnEditorActionListener false
            }

            val bestMatch = autoCompleteTextView.adapter.getItem(0) as Suggestion
            onPlaceSelected(bestMatch)
            true
        }

        view.setOnClickListener { onClickAutocomplete(view) }


        return view
    }

    override fun onPlaceSelected(suggestion: Suggestion) {

        // Both coordinates are needed to build the City locally; if either is null, the details
        // request below supplies the city instead.
        if (suggestion.latitude != null && suggestion.longitude != null) {
            val city = City(
                null ,
                suggestion.address.city,
                suggestion.address.country,
                suggestion.latitude.toDouble() ,
                suggestion.longitude.toDouble() ,
                true)
            setResultOk(city)
            // History is written only after the result has been sent.
            storeHistory(suggestion)

        } else {
            // Coordinates are missing, so fetch the location details first
            launch {
                try {
                    // The request carries the suggestion's id and the device language, and the
                    // JSON client decodes the response body straight into a City.
                    val city: City = httpClient.get(detailsUrl) {
                        parameter("id", suggestion.locationId)
                        val locale = Helper.getLocale(requireContext())
                        parameter("lang", locale.language)
                    }.body()

                    setResultOk(city)
                    storeHistory(suggestion)
                } catch (e: Exception) {
                    Log.e("AutocompleteActivity", "Error", e)
                    // A failed lookup ends the search as a cancel; a cancelled one (destroyed) ends nothing.
                    if (e !is CancellationException) setResultCancel()
                }
            }
        }
    }

    override fun onCancel() {
        setResultCancel()
    }

    private fun onClickAutocomplete(view: View) {
        onCancel()
    }

    private fun setResultOk(city: City) {
        val bundle = Bundle()
        CityHelper.storeCity(bundle, city)
        setFragmentResult(REQUEST_KEY, bundle)
    }

    private fun storeHistory(suggestion: Suggestion) {
        if (EntitlementsHelper.hasProEntitlement) {
            LocationHistoryHelper.addToHistory(requireContext(), suggestion)
        }
    }
    private fun setResultCancel() {
        setFragmentResult(REQUEST_KEY, bundleOf())
    }

    companion object {

        const val REQUEST_KEY = "autocomplete_fragment_request_key"
        /**
         * One client is shared by every instance of this fragment.
         */
        private val httpClient: HttpClient = RequestHelper.createJsonClient()
    }

}
