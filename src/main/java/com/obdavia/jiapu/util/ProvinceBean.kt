/*
 * A province's name and nullable city list; all-defaulted fields give it a no-argument
 * constructor.
 */
package com.obdavia.jiapu.util

data class ProvinceBean(
    var name: String = "",
    var city: List<CityBean>? = null
)
