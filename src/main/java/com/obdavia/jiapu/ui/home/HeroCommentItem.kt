/*
 * Immutable record of one comment on a hero entry, with its author's display details; the last
 * four author fields have defaults when the caller omits them.
 */
package com.obdavia.jiapu.ui.home

data class HeroCommentItem(

    val id: Long,

    val heroId: Long,

    val userId: Long,

    val content: String,

    val likeCount: Int,

    val createdAt: String,

    val shortTime: String,

    val authorName: String,

    val authorAvatar: String,

    val liked: Boolean,

    val isMine: Boolean,

    val authorLevel: Int = 1,

    val authorSurname: String = "",

    val authorIsPromoter: Boolean = false,

    val authorIsPermanent: Boolean = false

)
