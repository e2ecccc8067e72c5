/*
 * Fetches the device's last known location for MainActivity, first requesting fine-location
 * permission if it is missing. At construction it picks one source: the fused provider client when
 * Google Play services is available, otherwise the platform LocationManager. The result reaches
 * the activity through parent.setLocation, with null meaning no usable fix or a refused
 * permission. After a permission request, the flow only continues when the activity passes its
 * permission callback to onRequestPermissionsResult.
 */
package com.zenlanix.weatherstation.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.zenlanix.weatherstation.MainActivity

class LocationHandler(private val parent: MainActivity) {
    private var locationClient: FusedLocationProviderClient? = null
    private var locationManager: LocationManager? = null

    init {
        // The source is chosen only once, so a later change in Play services availability is not
        // picked up by this instance.
        val isGoogle = isGooglePlayServicesAvailable(parent)
        if (isGoogle) {
            locationClient = LocationServices.getFusedLocationProviderClient(parent)
        } else {
            locationManager = parent.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        }
    }

    /**
     * If permission is granted, the location is read at once; otherwise the answer arrives later
     * through onRequestPermissionsResult.
     */
    fun setLocationOrAskForPermission() {
        if (!checkPermissions()) {
            requestPermissions()
        } else {
            setLastLocation()
        }
    }

    private fun checkPermissions(): Boolean {
        val permissionState = ActivityCompat.checkSelfPermission(
            parent, Manifest.permission.ACCESS_FINE_LOCATION
        )
        return permissionState == PackageManager.PERMISSION_GRANTED
    }


    private fun requestPermissions() {
        Log.i(TAG, "Requesting permission")
        ActivityCompat.requestPermissions(
            parent,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            REQUEST_PERMISSIONS_REQUEST_CODE
        )
    }

    /**
     * setLastLocation is called only after checkPermissions succeeds or a grant arrives, which is
     * why the lint check is suppressed here.
     */
    @SuppressLint("MissingPermission")
    private fun setLastLocation() {
        if (locationClient != null) {
            locationClient!!.lastLocation
                .addOnCompleteListener(parent) { task: Task<Location?> ->
                    try {
                        val lastLocation = task.result
                        parent.setLocation(lastLocation)
                    } catch (e: Exception) {
                        parent.setLocation(null)
                    }
                }
        } else {
            // If the LocationManager service is null, nothing is reported and setLocation is not
            // called.
            locationManager?.let {
                var lastKnownLocation = it.getLastKnownLocation(LocationManager.GPS_PROVIDER)

                // GPS is tried first, then network. For example, a GPS fix of 0.0, 0.0 counts as
                // empty, so the network fix is used; if that is also empty, null is sent.
                if (isEmpty(lastKnownLocation)) {
                    lastKnownLocation = it.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    if (isEmpty(lastKnownLocation)) {
                        lastKnownLocation = null
                    }
                }
                parent.setLocation(lastKnownLocation)
            }
        }
    }

    private fun isEmpty(lastKnownLocation: Location?): Boolean {
        // A fix lying exactly at latitude 0 and longitude 0 is treated the same as no fix at all.
        return lastKnownLocation == null ||
                lastKnownLocation.latitude == 0.0 && lastKnownLocation.longitude == 0.0

    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        Log.i(TAG, "onRequestPermissionResult")
        // Results carrying any other request code are ignored.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An empty result array ends the flow without calling setLocation.
            if (grantResults.size <= 0) {
                // If user interaction was interrupted, the permission request
                // is cancelled and you receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.")
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setLastLocation()
            } else {
                // Permission denied.
                parent.setLocation(null)
            }
        }
    }

    fun isGooglePlayServicesAvailable(context: Context): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(context)
        return status == ConnectionResult.SUCCESS
    }

    companion object {
        private const val TAG = "LocationHandler"

        // Request code for location permission request.
        private const val REQUEST_PERMISSIONS_REQUEST_CODE = 34
    }
}
