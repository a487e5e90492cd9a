/*
 * Caches lists of maps, or single maps, as JSON text in one private SharedPreferences file, under
 * keys the caller chooses. save and saveOne turn nested maps and lists into their toString text
 * and store nulls as JSONObject.NULL. load and loadOne read the text back, drop null-valued keys
 * and skip empty objects, so a round trip returns neither nested structure nor nulls. Every
 * exception is swallowed: a failed save leaves the old value, and a failed load yields an empty
 * list or null.
 */
package com.obdavia.jiapu.util

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 列表快照：把列表缓存到本地（JSONArray of JSONObject）。
 */
object ListSnapshot {
    private const val PREF = "list_snapshot_v1"

    private fun sp(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun save(ctx: Context, key: String, list: List<Map<String, Any?>>) {
        // An empty list returns before writing, so an earlier snapshot under this key stays in
        // place; clear is the way to remove it.
        if (list.isEmpty()) return // 不存空表
        try {
            val arr = JSONArray()
            list.forEach { m ->
                val o = JSONObject()
                m.forEach { (k, v) ->
                    when (v) {
                        is Map<*, *>, is List<*> -> o.put(k, v.toString())
                        null -> o.put(k, JSONObject.NULL)
                        else -> o.put(k, v)
                    }
                }
                arr.put(o)
            }
            // The whole list is stored as one string under the key, replacing any previous
            // snapshot.
            sp(ctx).edit().putString(key, arr.toString()).apply()
        } catch (_: Exception) {}
    }

    fun load(ctx: Context, key: String): List<Map<String, Any>> {
        val out = ArrayList<Map<String, Any>>()
        return try {
            val s = sp(ctx).getString(key, "") ?: ""
            if (s.isEmpty()) return out
            // A key written by saveOne holds an object, not an array, so this parse throws and
            // load returns the empty list.
            val arr = JSONArray(s)
            for (i in 0 until arr.length()) {
                // Array elements that are not objects are skipped.
                val o = arr.optJSONObject(i) ?: continue
                val m = LinkedHashMap<String, Any>()
                val it = o.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    val v = o.opt(k)
                    // A key saved with a null value is left out, so the loaded map lacks that key
                    // rather than mapping it to null.
                    if (v != null && v != JSONObject.NULL) m[k] = v
                }
                // Objects whose keys were all null are dropped. For example, [{"a":null},{"b":1}]
                // loads as a single map {b=1}.
                if (m.isNotEmpty()) out.add(m)
            }
            out
        } catch (e: Exception) {
            out
        }
    }

    /** 单个对象快照。空表不存。 */
    fun saveOne(ctx: Context, key: String, map: Map<String, Any?>?) {
        if (map == null || map.isEmpty()) return
        try {
            val o = JSONObject()
            map.forEach { (k, v) ->
                when (v) {
                    is Map<*, *>, is List<*> -> o.put(k, v.toString())
                    null -> o.put(k, JSONObject.NULL)
                    else -> o.put(k, v)
                }
            }
            sp(ctx).edit().putString(key, o.toString()).apply()
        } catch (_: Exception) {}
    }

    fun loadOne(ctx: Context, key: String): Map<String, Any>? {
        return try {
            val s = sp(ctx).getString(key, "") ?: ""
            if (s.isEmpty()) return null
            val o = JSONObject(s)
            val m = LinkedHashMap<String, Any>()
            val it = o.keys()
            while (it.hasNext()) {
                val k = it.next()
                val v = o.opt(k)
                if (v != null && v != JSONObject.NULL) m[k] = v
            }
            // As in load, an object holding only null values counts as no snapshot.
            if (m.isEmpty()) null else m
        } catch (e: Exception) {
            null
        }
    }

    fun clear(ctx: Context, key: String) {
        try { sp(ctx).edit().remove(key).apply() } catch (_: Exception) {}
    }
}
