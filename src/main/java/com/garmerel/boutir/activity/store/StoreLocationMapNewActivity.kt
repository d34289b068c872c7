/*
 * Lets the user pick a store location on a map and saves it as the store's coordinates and
 * address. Once the map fragment delivers the map asynchronously, setupGoogleMap asks for fine
 * location permission, places a marker at the account's saved coordinates and starts network
 * location updates. The first location fix, or any map tap, moves that marker and starts a reverse
 * geocode whose result becomes the marker title. The toolbar's right action sends the marker's
 * position and title to onEditStoreInfo and closes the screen on success. The marker exists only
 * after permission is granted and an account is present, so every access to it is null-guarded.
 */
package com.garmerel.boutir.activity.store

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.getAddress
import com.garmerel.boutir.manager.onEditStoreInfo
import com.garmerel.boutir.utils.AppLanguageType
import com.garmerel.boutir.utils.LanguageUtil
import kotlinx.android.synthetic.main.activity_store_location_map.*

class StoreLocationMapNewActivity : BasicActivity(), OnMapReadyCallback {

    private lateinit var mMap: GoogleMap
    private lateinit var locationManager: LocationManager
    private var currentLocation: Location? = null
    // Set by the first location fix or by any map tap; once true, later fixes only update
    // currentLocation, so a point the user chose is not overwritten by a new fix.
    private var isClicked: Boolean = false
    var marker: Marker? = null

    private val locationListener = object : LocationListener {
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}

        // The latest fix is always kept, but the marker moves only for the first fix that arrives
        // before any tap, and the camera keeps its current zoom.
        override fun onLocationChanged(location: Location) {
            currentLocation = location

            if (isClicked) {
                return
            }

            val local = LatLng(location.latitude, location.longitude)
            marker?.position = local
            getLocationName(local)
            marker?.showInfoWindow()
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(local, mMap.cameraPosition.zoom))
            isClicked = true
        }
    }


    override fun setLayout(): Int? {
        return R.layout.activity_store_location_map
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    private fun initEvent() {
        // note: toolbar
        toolbar.leftIconView.setOnClickListener {
            finish()
        }
        toolbar.rightTextView.setOnClickListener {
            val params = HashMap<String, Any>()
            // gps_x carries latitude and gps_y longitude; with no marker both fall back to 0.0 and
            // the address to an empty string.
            params["gps_x"] = (marker?.position?.latitude ?: 0.0).toString()
            params["gps_y"] = (marker?.position?.longitude ?: 0.0).toString()
            params["address"] = (marker?.title ?: "")
            showLoading()
            DataRepository.shared.onEditStoreInfo(params){ response, error ->
                hideLoading()
                // On error the message is shown and the screen stays open; otherwise the returned
                // account info is applied before closing.
                if (error != null) {
                    showMessageDialog(error.message)
                    return@onEditStoreInfo
                }
                onUpdateAccountInfo(response)
                finish()
            }
        }
    }

    private fun setupGoogleMap() {

        // A tap takes priority over location fixes, because isClicked stops the listener from
        // moving the marker afterwards.
        mMap.setOnMapClickListener { latLng ->

            isClicked = true
            mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng))
            marker?.position = latLng
            getLocationName(latLng)

        }

        // note: 更改使用者位置
        addTo(rxPermissions.requestEachCombined(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe { permission ->
                    if (permission.granted) {
                        mMap.isMyLocationEnabled = true

                        val account = App.me.account

                        if (account != null) {
                            // Empty stored coordinates fall back to 0,0, which still gets a marker
                            // at zoom 15; its title stays empty until a geocode result arrives.
                            var currentLocal = LatLng(0.0, 0.0)
                            if (account.gps_x.isNotEmpty() && account.gps_y.isNotEmpty()) {
                                currentLocal = LatLng(account.gps_x.toDouble(), account.gps_y.toDouble())
                            }

                            marker = mMap.addMarker(MarkerOptions().position(currentLocal)
                                    .title(""))
                            marker?.showInfoWindow()

                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocal, 15f))
                        }

                        // Updates start only after permission is granted, since the listener uses
                        // mMap and the marker.
                        getCurrentLocation()
                    } else {
                        showPermissionDialog()
                    }
                })
    }

    private fun getCurrentLocation() {
        // The network provider with 0 ms and 0 m thresholds reports every update, delivered on the
        // calling thread's looper.
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                0,
                0.0f,
                locationListener,
                Looper.myLooper()
        )
    }

    private fun getLocationName(location: LatLng) {
        // Only the ZhHant language adds language=zh to the reverse geocoding request; other
        // languages leave the result language to the service default.
        val apiUrl: String = when (LanguageUtil.appLanguageType) {
            AppLanguageType.ZhHant -> {
                "https://maps.googleapis.com/maps/api/geocode/json?language=zh&latlng=${location.latitude},${location.longitude}&sensor=true&key=${getString(R.string.google_maps_key)}"
            }

            else -> {
                "https://maps.googleapis.com/maps/api/geocode/json?latlng=${location.latitude},${location.longitude}&sensor=true&key=${getString(R.string.google_maps_key)}"
            }
        }
        DataRepository.shared.getAddress(apiUrl){ result, error ->
            if (error != null) {
                showMessageDialog(error.message)
            }
            // Error and result are checked separately, so a non-null result still updates the
            // title even if an error was also reported.
            if (result != null) {
                marker?.title = result
                marker?.showInfoWindow()
            }
        }
    }

    private fun showPermissionDialog() {
        showMessageDialog(
                R.string.TXT_MEMBER_Setting,
                R.string.TXT_APP_Cancel,
                R.string.TXT_APP_Msg_Location_Permission_Android
        ) {
            // it is true for the settings button, which opens this app's system details page;
            // cancelling closes the screen.
            if (it) {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                startActivity(intent)
            } else {
                finish()
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        setupGoogleMap()
    }
}
