/*
 * Orders maps by their sortOrder value truncated to Int. A missing or non-Double value counts as
 * 0, and 2.7 sorts as 2.
 */
package com.obdavia.jiapu.ui.family

class MemberEditActivitySortByComparator<T> : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int {
        val ma = a as Map<String, Any?>
        val mb = b as Map<String, Any?>
        val sa = (ma["sortOrder"] as? Double)?.toInt() ?: 0
        val sb = (mb["sortOrder"] as? Double)?.toInt() ?: 0
        return sa.compareTo(sb)
    }
}
