/*
 * Turns a family response, which comes either as a map of grouped lists or as a plain list, into
 * one list of maps in source order. parseResponse checks the status code before handing the data
 * to parse.
 */
package com.obdavia.jiapu.util

/**
 * MyFamily 返回值归一化：把两种响应形式统一解析成 List<Map>。
 */
object MyFamilyParser {

    /** 把 data 归一化成 List<Map>（保留原有顺序）。 */
    fun parse(data: Any?): List<Map<String, Any>> {
        if (data is Map<*, *>) {
            @Suppress("UNCHECKED_CAST")
            val src = data as Map<String, Any>
            // 优先取非空的 all 列表
            @Suppress("UNCHECKED_CAST")
            val all = src["all"] as? List<Map<String, Any>>
            // A missing or empty all list falls through to joining the three groups in this order,
            // and an entry present in several groups stays duplicated.
            if (all != null && all.isNotEmpty()) return all
            // 兜底：拼接 created + committee + claimed 三段
            val merged = mutableListOf<Map<String, Any>>()
            listOf("created", "committee", "claimed").forEach { key ->
                @Suppress("UNCHECKED_CAST")
                val arr = src[key] as? List<Map<String, Any>> ?: emptyList()
                merged.addAll(arr)
            }
            return merged
        }
        if (data is List<*>) {
            // 列表形式：只保留 Map 元素
            return data.mapNotNull { @Suppress("UNCHECKED_CAST") (it as? Map<String, Any>) }
        }
        return emptyList()
    }

    /** code 为 200.0 时解析 response["data"]，否则返回空列表。 */
    fun parseResponse(response: Map<String, Any?>?): List<Map<String, Any>> {
        if (response == null) return emptyList()
        // Compares with the Double 200.0, so an Int 200 or the string "200" yields an empty list.
        if (response["code"] != 200.0) return emptyList()
        return parse(response["data"])
    }
}
