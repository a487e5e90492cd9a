/*
 * Coerces loosely typed values to Long or Int, returning zero for null, unsupported types or
 * unparsable strings.
 */
package com.obdavia.jiapu.util

/** 把数值或数字字符串安全转为 Long，无法转换时返回 0 */
fun Any?.toLongSafe(): Long = when (this) {
    is Long -> this
    is Int -> this.toLong()
    is Double -> this.toLong()
    is Float -> this.toLong()
    is String -> this.toLongOrNull() ?: 0L
    else -> 0L
}

/**
 * Long.toInt keeps only the low 32 bits, so 4294967297L gives 1; a string like "3.5" fails
 * toIntOrNull and gives 0.
 */
fun Any?.toIntSafe(): Int = when (this) {
    is Int -> this
    is Long -> this.toInt()
    is Double -> this.toInt()
    is Float -> this.toInt()
    is String -> this.toIntOrNull() ?: 0
    else -> 0
}

/** Plain-call forms of the two extensions above. */
@JvmName("toLongSafeOf")
fun toLongSafe(value: Any?): Long = value.toLongSafe()

@JvmName("toIntSafeOf")
fun toIntSafe(value: Any?): Int = value.toIntSafe()
