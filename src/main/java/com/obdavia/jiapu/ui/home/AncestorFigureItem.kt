package com.obdavia.jiapu.ui.home

/**
 * 一位先人的条目。
 */
data class AncestorFigureItem(
    val id: Long,
    val name: String,
    val avatar: String,
    /** 简介。*/
    val intro: String
)
