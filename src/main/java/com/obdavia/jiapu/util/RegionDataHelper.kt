/*
 * Reads the province.json asset once and caches the parsed list; an unreadable or unparsable file
 * yields an empty list, which is cached too.
 */
package com.obdavia.jiapu.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object RegionDataHelper {
    private var cached: List<ProvinceBean>? = null

    fun load(context: Context): List<ProvinceBean> {
        cached?.let { return it }
        val json = try {
            context.assets.open("province.json").bufferedReader().use { it.readText() }
        } catch (e: Exception) { "[]" }
        val type = object : TypeToken<List<ProvinceBean>>() {}.type
        val list: List<ProvinceBean> = try {
            // Gson returns null for empty input, hence the fallback.
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
        cached = list
        return list
    }
}
