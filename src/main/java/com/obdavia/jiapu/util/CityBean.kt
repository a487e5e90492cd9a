package com.obdavia.jiapu.util

/**
 * 城市名及其下辖区域列表。
 */
data class CityBean(
    var name: String = "",
    var area: List<String>? = null,
)
