package com.obdavia.jiapu.ui.message

/**
 * 前台群聊追踪 —— 记录当前正在前台的群 ID，0 表示没有。
 */
object CurrentGroupTracker {
    /**
     * 0 means no group chat is in the foreground.
     */
    var currentGroupId: Long = 0
}
