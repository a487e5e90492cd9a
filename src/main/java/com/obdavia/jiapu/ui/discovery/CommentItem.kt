package com.obdavia.jiapu.ui.discovery

/**
 * 评论数据，用于楼中楼展示：一级评论含 replies 子列表
 */
data class CommentItem(
    val id: Long,
    val postId: Long,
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
    val canDelete: Boolean = false,
    val replies: List<CommentItem> = emptyList()
)
