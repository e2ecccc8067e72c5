/*
 * Shows a splash layout, asks the window to wake and show over the lock screen on older Android
 * versions, then waits for BillingHelper.initialize to call back. Only inside that callback does
 * it run the what's-new step, and only after that step calls back does it start MainActivity and
 * finish, so billing setup comes before both.
 */
package com.zenlanix.weatherstation

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.zenlanix.weatherstation.databinding.ActivitySplashScreenBinding
import com.zenlanix.weatherstation.display.DisplayOffHelper
import com.zenlanix.weatherstation.helpers.BillingHelper
import com.zenlanix.weatherstation.whatsnew.WhatsNewHelper

class SplashScreenActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashScreenBinding

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        binding = ActivitySplashScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        turnOnScreen()

        BillingHelper.initialize(this) {
            val activityIntent = Intent(this, MainActivity::class.java)
            WhatsNewHelper.showWhatsNew(this) {
                startActivity(activityIntent)
                // Finishing removes the splash from the back stack, so Back from MainActivity does
                // not return here.
                finish()
            }
        }
    }

    private fun turnOnScreen() {
        Log.d(DisplayOffHelper.TAG, "SplashScreenActivity.turnScreenOn() called")
        // older versions need window flags to show over the lock screen and wake the display
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            Log.d(DisplayOffHelper.TAG, "Trying to apply flags on window")
            window.apply {
                addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
                addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
                addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            }
        }
    }
}
