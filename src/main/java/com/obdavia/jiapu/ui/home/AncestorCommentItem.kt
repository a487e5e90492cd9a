package com.obdavia.jiapu.ui.home

/**
 * 一条评论数据。
 *
 * @param replyUserId 被回复者的 user_id，顶层评论为 null。
 * @param replies 子回复。
 */
data class AncestorCommentItem(
    val id: Long,
    val userId: Long,
    val parentId: Long,
    val replyUserId: Long?,
    val replyUserName: String?,
    val content: String,
    val likeCount: Int,
    val createdAt: String,
    val authorName: String,
    val authorAvatar: String,
    val authorLevel: Int = 1,
    val authorSurname: String = "",
    val liked: Boolean,
    val isMine: Boolean,
    val replies: List<AncestorCommentItem> = emptyList()
)
