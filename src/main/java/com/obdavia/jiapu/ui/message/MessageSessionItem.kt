/*
 * Immutable row data for one entry in the message session list.
 */
package com.obdavia.jiapu.ui.message

/**
 * 会话列表条目
 */
data class MessageSessionItem(
    val type: String,
    val targetId: Long,
    val title: String,
    val avatar: String = "",
    val surname: String = "",
    val lastMessage: String,
    val lastTime: String,
    val rawTime: Long,
    val unread: Int,
    val isTop: Boolean = false,  // 是否置顶
    val isMuted: Boolean = false // 是否免打扰
) {
    /**
     * Identity string for the session; for example, type "a" with targetId 7 gives "a:7".
     */
    val key: String get() = "$type:$targetId"
}
