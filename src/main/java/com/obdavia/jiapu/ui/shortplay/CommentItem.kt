/*
 * Holds one comment with its author details, the reply target and state flags, and its replies
 * nest further CommentItem values, so one item can head a whole tree.
 */
package com.obdavia.jiapu.ui.shortplay

data class CommentItem(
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
    val authorSurname: String = "",
    val authorLevel: Int = 1,
    val authorIsPermanent: Boolean = false,
    val authorIsPromoter: Boolean = false,
    val liked: Boolean,
    val isMine: Boolean,
    val canDelete: Boolean = false,
    val replies: List<CommentItem> = emptyList()
)
