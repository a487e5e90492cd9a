/*
 * Turns the device position into an address string and reports it through either onResult or
 * onError. getCurrentAddress checks permission, picks the newest cached fix from GPS or network,
 * then asks the first enabled provider for a live fix. A 5 second timeout on the main looper falls
 * back to the cached fix. The listener and the timeout both run on the main looper and share the
 * done flag, so only the first of them goes on to reverseGeocode. reverseGeocode fills a
 * Chinese-locale address through buildAddress, so results may arrive off the main thread.
 */
package com.obdavia.jiapu.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * 自动定位 + 逆地理编码，返回地点地址字符串。
 * 优先使用 GPS / Network，自动反查地址。
 */
object LocationHelper {

    fun hasPermission(context: Context): Boolean {
        // Either fine or coarse permission is enough.
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * 获取当前定位对应的地址字符串。
     */
    fun getCurrentAddress(context: Context, onResult: (String) -> Unit, onError: (String) -> Unit) {
        if (!hasPermission(context)) {
            onError("没有定位权限")
            return
        }
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // 优先用缓存的最近位置
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        var lastLocation: Location? = null
        for (p in providers) {
            try {
                // Disabled providers are skipped, and exceptions from either call are ignored so
                // that the other provider is still tried.
                if (!lm.isProviderEnabled(p)) continue
                val loc = lm.getLastKnownLocation(p)
                // The fix with the later time wins. For example, a GPS fix at time 1000 and a
                // network fix at time 2000 leave the network fix.
                if (loc != null && (lastLocation == null || loc.time > lastLocation.time)) {
                    lastLocation = loc
                }
            } catch (_: Exception) {}
        }

        // GPS is chosen over network when both are enabled. A null result means neither provider
        // is on.
        val bestProvider = providers.firstOrNull { try { lm.isProviderEnabled(it) } catch (_: Exception) { false } }
        if (bestProvider.isNullOrEmpty()) {
            // 无定位 provider，只返回缓存位置反查
            if (lastLocation != null) {
                reverseGeocode(context, lastLocation, onResult, onError)
            } else {
                onError("请打开手机定位服务")
            }
            return
        }

        // 请求一次位置
        var done = false
        val handler = Handler(Looper.getMainLooper())
        val locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Guards against a late update arriving after the timeout, or after an earlier
                // fix, has already settled the request.
                if (done) return
                done = true
                // Unregisters at once, so only one fix is ever geocoded.
                try { lm.removeUpdates(this) } catch (_: Exception) {}
                reverseGeocode(context, location, onResult, onError)
            }
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
            @Suppress("DEPRECATION")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }

        try {
            // A minimum time of 0 and a distance of 0 deliver the first available fix. Updates are
            // dispatched on the main looper, the same looper as the timeout handler.
            lm.requestLocationUpdates(bestProvider, 0L, 0f, locationListener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // Permission can still be refused here even after the check at the top, so this catch
            // reports it instead of crashing.
            onError("没有定位权限")
            return
        }

        // 5 秒超时
        handler.postDelayed({
            // Runs only when no live fix came in time; it stops updates and falls back to the
            // cached fix, which may be old.
            if (!done) {
                done = true
                try { lm.removeUpdates(locationListener) } catch (_: Exception) {}
                if (lastLocation != null) {
                    reverseGeocode(context, lastLocation, onResult, onError)
                } else {
                    onError("定位超时，请检查手机定位是否开启")
                }
            }
        }, 5000)
    }

    private fun reverseGeocode(
        context: Context,
        location: Location,
        onResult: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            // Locale.CHINA makes the address names come back in Chinese.
            val geocoder = Geocoder(context, Locale.CHINA)
            val lat = location.latitude
            val lng = location.longitude

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ 使用异步回调
                // Inside the listener, onError names the listener's own method, so fail is used.
                val fail = onError
                // Asks for at most one result, and only the first is used.
                geocoder.getFromLocation(lat, lng, 1, object : Geocoder.GeocodeListener {
                    override fun onGeocode(list: MutableList<Address>) {
                        val addr = buildAddress(list.firstOrNull())
                        // A result whose fields are all missing builds an empty string, and that
                        // is reported as a failure.
                        if (addr.isNotEmpty()) onResult(addr) else fail("无法解析地址")
                    }
                    override fun onError(errorMessage: String?) { fail("地址解析失败：$errorMessage") }
                })
            } else Thread {
                // The blocking lookup runs off the main thread; callers post their results back.
                try {
                    @Suppress("DEPRECATION")
                    val list = geocoder.getFromLocation(lat, lng, 1)
                    // The older call can return null, which is treated like an empty result.
                    val addr = buildAddress(list?.firstOrNull())
                    if (addr.isNotEmpty()) onResult(addr) else onError("无法解析地址")
                } catch (e: Exception) {
                    onError("地址解析失败：${e.message}")
                }
            }.start()
        } catch (e: Exception) {
            // Catches failures while creating the Geocoder or starting the lookup, before any
            // callback is involved.
            onError("地址解析失败：${e.message}")
        }
    }

    private fun buildAddress(addr: Address?): String {
        if (addr == null) return ""
        val parts = mutableListOf<String>()
        addr.adminArea?.let { parts.add(it) }           // 省
        // The city is skipped when it equals the province, so municipalities such as 北京市 do not
        // appear twice.
        addr.locality?.let { if (it != addr.adminArea) parts.add(it) } // 市
        addr.subLocality?.let { parts.add(it) }         // 区
        addr.featureName?.let { parts.add(it) }         // 街道/门牌
        // Parts are joined with no separator, e.g. 广东省 + 深圳市 + 南山区 gives 广东省深圳市南山区.
        return parts.joinToString("")
    }
}
