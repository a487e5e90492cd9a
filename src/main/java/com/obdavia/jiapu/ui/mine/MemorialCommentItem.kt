/*
 * Holds one comment on a memorial, with its author's display details, like state for the current
 * user, and its replies; replies nests the same type, so a comment thread forms a tree.
 */
package com.obdavia.jiapu.ui.mine

/**
 * Only the author fields and replies have defaults, so the other values must always be passed.
 */
data class MemorialCommentItem(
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
        val authorIsPermanent: Boolean = false,
        val authorIsPromoter: Boolean = false,
        val liked: Boolean,
        val isMine: Boolean,
        val replies: List<MemorialCommentItem> = emptyList()
)
