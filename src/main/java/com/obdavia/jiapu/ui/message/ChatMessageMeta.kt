package com.obdavia.jiapu.ui.message

import android.view.View

/** 聊天页消息元数据 */
data class ChatMessageMeta(
    val serverId: Long,
    val content: String,
    val isMine: Boolean,
    val fromName: String,
    val contentType: Int,
    val createdAt: Long,
    val view: View,
    /** 临时消息 ID，默认 0 */
    val tempId: Long = 0
)
