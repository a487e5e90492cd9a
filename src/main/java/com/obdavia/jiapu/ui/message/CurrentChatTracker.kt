package com.obdavia.jiapu.ui.message

/**
 * 前台聊天追踪 —— 记录当前正在前台的私聊用户 ID，0 表示没有。
 */
object CurrentChatTracker {
    /**
     * 0 means no private chat is in the foreground.
     */
    var currentUserId: Long = 0
}
