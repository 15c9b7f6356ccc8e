package com.obletor.callertracker.ui.disposition

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import androidx.core.content.ContextCompat

/**
 * Small, safe probes of the running device for diagnostics. Every call is wrapped so that a
 * missing system service or an unexpected failure yields `null` rather than a crash.
 */
object DeviceInfo {

    /** The running app identity, e.g. "3.5.1 (12) / Android 14". Null if unavailable. */
    @JvmStatic
    fun appVersion(): String? = runCatching {
        "3.5.1 (12) / " +
                "Android ${Build.VERSION.RELEASE}"
    }.getOrNull()

    /** Manufacturer and model, e.g. "Google Pixel 7". Null if unavailable. */
    @JvmStatic
    fun deviceModel(): String? = runCatching {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        when {
            // Both blank gives null rather than an empty string.
            model.isEmpty() && manufacturer.isEmpty() -> null
            // Avoids repeating the brand: manufacturer "Google" with model "Google Pixel 7" gives
            // "Google Pixel 7". An empty manufacturer always matches here.
            model.startsWith(manufacturer, ignoreCase = true) || manufacturer.isEmpty() -> model
            model.isEmpty() -> manufacturer
            else -> "$manufacturer $model"
        }
    }.getOrNull()

    /**
     * The kind of active network — "wifi", "cellular", "ethernet", "vpn", "none", or "unknown".
     * Null if the connectivity service is unavailable.
     */
    @JvmStatic
    fun networkType(context: Context): String? = runCatching {
        val cm = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
        val active = cm?.activeNetwork
        // Capabilities are only asked for when there is an active network.
        val caps = if (active != null) cm?.getNetworkCapabilities(active) else null
        when {
            // A missing service gives null, which differs from "none" (no active network).
            cm == null -> null
            active == null || caps == null -> NETWORK_NONE
            // A network can report several transports, and the first match in this order wins, so
            // a VPN that also reports wifi is reported as "vpn".
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> NETWORK_VPN
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NETWORK_WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NETWORK_CELLULAR
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NETWORK_ETHERNET
            else -> NETWORK_UNKNOWN
        }
    }.getOrNull()

    const val NETWORK_WIFI = "wifi"
    const val NETWORK_CELLULAR = "cellular"
    const val NETWORK_ETHERNET = "ethernet"
    const val NETWORK_VPN = "vpn"
    const val NETWORK_NONE = "none"
    const val NETWORK_UNKNOWN = "unknown"
}
