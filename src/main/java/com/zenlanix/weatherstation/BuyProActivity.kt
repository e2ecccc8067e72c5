/*
 * Displays the donation layout in a theme chosen by the caller, and on button press hands a
 * package name to MarketHelper.startMarket and closes itself.
 */
package com.zenlanix.weatherstation

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.zenlanix.weatherstation.databinding.ActivityDonationBinding
import com.zenlanix.weatherstation.helpers.MarketHelper

class BuyProActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDonationBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and inflation so the inflated views use it;
        // R.style.Dark applies when the caller passes no theme extra.
        setTheme(intent.getIntExtra("themeResId", R.style.Dark))
        super.onCreate(savedInstanceState)
        binding = ActivityDonationBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    fun onButtonClick(view: View) {
        MarketHelper.startMarket(this, "com.example.weatherstationpro")
        finish()
    }
}
