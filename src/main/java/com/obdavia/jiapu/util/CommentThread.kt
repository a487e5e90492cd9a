/*
 * Turns the backend's nested comment maps into a flat list of nodes with duplicate ids removed
 * (parse), then orders them into a depth-first thread with indent levels (flatten), then builds
 * one row view per entry (renderEntries and buildRow). render runs these steps in that order. Row
 * clicks are passed to the caller's Actions. The object keeps no mutable state, so every call
 * works only on its own arguments.
 */
package com.obdavia.jiapu.util

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obdavia.jiapu.R

/**
 * 评论线程核心：
 * - flatten：parentId 嵌套 → 一级楼 + 楼中楼线性链；
 * - 主层按 id 倒序；楼中楼同层按 id 正序；缩进 depth ≤ 3，更深的回复内联为单行；
 * - canDelete：后端给值时以其为准，否则取 isMine。
 */
object CommentThread {
    /** 最大缩进层级。 */
    const val MAX_INDENT = 3

    /** 一条已解析的评论节点（视图用，已做松散兼容）。 */
    data class Node(
        val id: Long = 0,
        val parentId: Long = 0,
        val userId: Long = 0,
        val authorName: String = "",
        val avatar: String = "",
        val level: Int = 1,
        val surname: String = "",
        val isPromoter: Boolean = false,
        val isPermanent: Boolean = false,
        val content: String = "",
        val time: String = "",
        val likeCount: Int = 0,
        val liked: Boolean = false,
        val canDelete: Boolean = false,
        val isMine: Boolean = false,
        val replyToName: String = "",
        val replyToUserId: Long = 0,
    )

    /** 一个渲染条目：节点 + 缩进层级 + 是否内联单行楼中楼。 */
    data class Entry(
        val node: Node,
        val depth: Int,
        /** 层级过深时内联成「作者 回复 @…：内容」单行 */
        val inline: Boolean,
    )

    /** 列表操作回调。 */
    interface Actions {
        /**
         * Every callback has an empty default body, so a caller overrides only the actions it
         * handles.
         */
        fun onAvatar(node: Node) {}
        fun onReply(node: Node) {}
        fun onLike(node: Node) {}
        fun onDelete(node: Node) {}
    }

    /** 将后端评论树（嵌套 replies + children）收集为按 id 去重的扁平列表。 */
    fun parse(list: List<Map<String, Any?>>?): List<Node> {
        // LinkedHashMap keeps the position where an id was first seen. A later duplicate replaces
        // the stored node, so the last copy's fields win but the first copy's position is kept.
        val map = LinkedHashMap<Long, Node>()
        collect(list, map, 0)
        return map.values.toList()
    }

    /** 嵌套过深时直接止损，避免 StackOverflow。 */
    private const val MAX_COLLECT_DEPTH = 8

    @Suppress("UNCHECKED_CAST")
    private fun collect(list: List<Map<String, Any?>>?, out: MutableMap<Long, Node>, guard: Int) {
        // guard starts at 0 and levels 0 through 8 are read, so replies nested more than nine
        // levels deep are dropped without any error.
        if (list == null || guard > MAX_COLLECT_DEPTH) return
        for (raw in list) {
            val node = nodeOf(raw)
            // A node whose id is missing or unparseable (0) is skipped, but the loop still walks
            // its nested replies.
            if (node.id != 0L) out[node.id] = node
            // Both "replies" and "children" are walked, so a comment that appears under both keys
            // ends up once in the result, because ids are unique in the map.
            collect(mapList(raw["replies"]), out, guard + 1)
            collect(mapList(raw["children"]), out, guard + 1)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun mapList(v: Any?): List<Map<String, Any?>>? {
        // Returns null when the value is not a list, and drops any element that is not a map.
        val l = v as? List<*> ?: return null
        return l.mapNotNull { it as? Map<String, Any?> }
    }

    private fun nodeOf(m: Map<String, Any?>): Node {
        val isMine = asBool(m["isMine"])
        // containsKey decides the fallback: a present key with a null value gives false through
        // asBool, not isMine.
        val canDelete = if (m.containsKey("canDelete")) asBool(m["canDelete"]) else isMine
        // str accepts only String values, so a non-string name falls through to the next key. A
        // blank string is accepted and stops the chain, which is why buildHeader and inlineText
        // check for blank again.
        val authorName = str(m["authorName"]) ?: str(m["userName"]) ?: str(m["name"]) ?: str(m["nickName"]) ?: "用户"
        // If neither surname key holds text, the first character of authorName is used, e.g. "张三"
        // gives "张".
        val surname = (str(m["authorSurname"]) ?: str(m["surname"]).orEmpty()).ifBlank { authorName.take(1) }
        return Node(
            id = asLong(m["id"]),
            parentId = asLong(m["parentId"]),
            userId = asLong(m["userId"]),
            authorName = authorName,
            avatar = str(m["authorAvatar"]) ?: str(m["avatar"]).orEmpty(),
            level = asInt(m["authorLevel"] ?: m["level"]).takeIf { it > 0 } ?: 1,
            surname = surname,
            isPromoter = asBool(m["authorIsPromoter"]),
            isPermanent = asBool(m["authorIsPermanent"]),
            content = str(m["content"]).orEmpty(),
            time = str(m["createdAt"]) ?: str(m["createTime"]) ?: str(m["time"]).orEmpty(),
            likeCount = asInt(m["likeCount"]),
            liked = asBool(m["liked"]),
            canDelete = canDelete,
            isMine = isMine,
            replyToName = str(m["replyToName"]) ?: str(m["replyUserName"]).orEmpty(),
            replyToUserId = asLong(m["replyToUserId"] ?: m["replyUserId"]),
        )
    }

    // ── 核心线程算法（每个一级楼主回复展开成单一线性链） ─────────────

    /**
     * parentId > 0 且父在列表中 → 挂在父下；否则主层。
     * 一级楼主层按 id 倒序；楼中楼同楼内按 id 正序。
     * 缩进最多 MAX_INDENT 层，更深的回复内联显示。
     */
    fun flatten(nodes: List<Node>): List<Entry> {
        // An empty input returns at once, before any maps are built.
        if (nodes.isEmpty()) return emptyList()
        // This set of all ids is used to check whether a reply's parent is actually in this list.
        val index = HashSet<Long>()
        for (n in nodes) index.add(n.id)

        val childOf = HashMap<Long, ArrayList<Node>>()
        val topLevel = ArrayList<Node>()
        for (n in nodes) {
            val parentId = n.parentId
            // A reply whose parent is absent from the list is shown as a top-level comment instead
            // of being dropped.
            if (parentId > 0 && index.contains(parentId)) {
                childOf.getOrPut(parentId) { ArrayList() }.add(n)
            } else {
                topLevel.add(n)
            }
        }

        // Top-level comments show newest first, taken as the highest id. Replies under the same
        // parent show oldest first.
        topLevel.sortByDescending { it.id }
        for (kids in childOf.values) kids.sortBy { it.id }

        val out = ArrayList<Entry>(nodes.size)
        class Frame(val cn: Node, val depth: Int)
        val stack = ArrayList<Frame>()
        // The stack is filled in reverse so the first top-level comment is popped first. Using an
        // explicit stack instead of recursion keeps deep chains off the call stack.
        for (i in topLevel.indices.reversed()) stack.add(Frame(topLevel[i], 1))

        while (stack.isNotEmpty()) {
            val cur = stack.removeAt(stack.size - 1)
            // Frame depth is 1 at top level, so Entry.depth is 0 for top-level comments and 1 for
            // direct replies, capped at MAX_INDENT. For example, a reply with frame depth 5 gets
            // depth 4, which is clamped to 3 and marked inline because 4 > 3.
            out.add(Entry(cur.cn, (cur.depth - 1).coerceAtMost(MAX_INDENT), (cur.depth - 1) > MAX_INDENT))
            val kids = childOf[cur.cn.id] ?: continue
            // Children are pushed in reverse so they pop in ascending id right after their parent,
            // before the parent's siblings.
            for (i in kids.indices.reversed()) stack.add(Frame(kids[i], cur.depth + 1))
        }
        return out
    }

    // ── 渲染：扁平列表 + 缩进 ──────────────────────────────────

    fun render(container: LinearLayout, list: List<Map<String, Any?>>?, actions: Actions) {
        renderEntries(container, flatten(parse(list)), actions)
    }

    fun renderEntries(container: LinearLayout, entries: List<Entry>, actions: Actions) {
        // Every call clears and rebuilds all rows; no existing row views are reused.
        container.removeAllViews()
        for (e in entries) container.addView(buildRow(container.context, e, actions))
    }

    /** 构造一条评论行。 */
    fun buildRow(ctx: Context, entry: Entry, actions: Actions): View {
        // dp values are density-scaled and then truncated to whole pixels by the dp extension.
        val d = ctx.resources.displayMetrics.density
        val n = entry.node
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        // The left inset grows 14dp per level, e.g. depth 3 gives 4 + 42 = 46dp.
        row.setPadding(4.dp(d) + 14.dp(d) * entry.depth, 7.dp(d), 4.dp(d), 7.dp(d))
        row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // 头像：主评论略大（40dp / 36dp），楼中楼缩小（32dp / 26dp）
        val av = when {
            // inline is checked first because inline entries always have depth 3 and would
            // otherwise get 32.
            entry.inline -> 26
            entry.depth <= 0 -> 40
            entry.depth == 1 -> 36
            else -> 32
        }
        val avatarView = FrameLayout(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(av.dp(d), av.dp(d))
            clipChildren = false; clipToPadding = false
        }
        // av is passed as a dp number, not the pixel size set on the layout params.
        AvatarBadgeHelper.applyComment(avatarView, n.avatar, n.level, n.surname, n.isPromoter, n.isPermanent, av)
        // The avatar only gets a click listener when the author id is known (userId > 0).
        if (n.userId > 0) {
            avatarView.isClickable = true
            avatarView.setOnClickListener { actions.onAvatar(n) }
        }
        row.addView(avatarView)

        // 右侧正文
        val right = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(10.dp(d), 0, 0, 0)
            // Width 0 with weight 1 lets the text column take all the width left after the avatar.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        // An inline row is one text view with no separate header, and that text has no click
        // listener. Replying is still possible through the footer button.
        if (entry.inline) {
            right.addView(TextView(ctx).apply {
                text = inlineText(n); textSize = 13.5f; setTextColor(COLOR_TEXT); setLineSpacing(0f, 1.15f)
            })
        } else {
            // 主回复：作者 + 时间 + 内容
            right.addView(buildHeader(ctx, n, d))
            right.addView(TextView(ctx).apply {
                text = n.content; textSize = 14.5f; setTextColor(COLOR_TEXT)
                setPadding(0, 3.dp(d), 0, 0); setLineSpacing(0f, 1.15f)
                isClickable = true
                setOnClickListener { actions.onReply(n) }
            })
        }
        // 底部按钮行
        right.addView(buildFooter(ctx, n, actions, d))
        row.addView(right)
        return row
    }

    private fun buildHeader(ctx: Context, n: Node, d: Float): TextView {
        val ssb = SpannableStringBuilder()
        // The name can still be blank here, since parse keeps a blank string it found.
        val name = n.authorName.ifBlank { "用户" }
        var s = ssb.length
        ssb.append(name); ssb.setSpan(ForegroundColorSpan(COLOR_AUTHOR), s, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (n.replyToName.isNotBlank()) {
            s = ssb.length
            ssb.append(" 回复 @" + n.replyToName)
            ssb.setSpan(ForegroundColorSpan(COLOR_REPLY), s, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (n.time.isNotBlank()) {
            s = ssb.length
            // The header uses timeShort, which trims the time before cutting it to 16 characters.
            ssb.append("  ").append(timeShort(n.time))
            ssb.setSpan(ForegroundColorSpan(COLOR_MUTED), s, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val tv = TextView(ctx).apply {
            // The bold style covers the whole header, including the reply target and the time.
            text = ssb; textSize = 13.5f; setTypeface(null, Typeface.BOLD); setPadding(0, 0, 0, 0)
        }
        return tv
    }

    private fun inlineText(n: Node): CharSequence {
        val ssb = SpannableStringBuilder()
        val name = n.authorName.ifBlank { "用户" }
        var s = ssb.length
        ssb.append(name); ssb.setSpan(ForegroundColorSpan(COLOR_AUTHOR), s, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (n.replyToName.isNotBlank()) {
            s = ssb.length
            ssb.append(" 回复 @" + n.replyToName)
            ssb.setSpan(ForegroundColorSpan(COLOR_REPLY), s, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The colon has no span, so it takes the TextView's own color, which buildRow sets to
        // COLOR_TEXT.
        ssb.append("：")
        s = ssb.length
        ssb.append(n.content)
        ssb.setSpan(ForegroundColorSpan(COLOR_TEXT), s, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return ssb
    }

    private fun buildFooter(ctx: Context, n: Node, actions: Actions, d: Float): LinearLayout {
        val bar = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        bar.setPadding(0, 5.dp(d), 0, 0)
        // 最左：时间（取前 16 字符）
        if (n.time.isNotBlank()) {
            // The footer cuts the raw time without trimming, e.g. a 19-character timestamp keeps
            // its first 16 characters.
            val shown = if (n.time.length > 16) n.time.substring(0, 16) else n.time
            bar.addView(TextView(ctx).apply { text = shown; textSize = 11.5f; setTextColor(COLOR_MUTED) })
        }
        // flex 撑开推右侧按钮
        bar.addView(View(ctx).apply { layoutParams = LinearLayout.LayoutParams(0, 1, 1f) })
        // 点赞
        val liked = n.liked
        val likeColor = if (liked) COLOR_LIKE else COLOR_MUTED
        val likeWrap = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        likeWrap.setPadding(8.dp(d), 2.dp(d), 0, 2.dp(d))
        likeWrap.isClickable = true
        likeWrap.setOnClickListener { actions.onLike(n) }
        val likeIcon = ImageView(ctx).apply {
            setImageResource(R.drawable.ic_thumb_up)
            // SRC_IN recolors the icon's opaque pixels with likeColor and keeps its transparency.
            setColorFilter(likeColor, PorterDuff.Mode.SRC_IN)
            layoutParams = LinearLayout.LayoutParams(13.dp(d), 13.dp(d))
        }
        likeWrap.addView(likeIcon)
        likeWrap.addView(TextView(ctx).apply { text = n.likeCount.toString(); textSize = 11.5f; setTextColor(likeColor); setPadding(3.dp(d), 0, 0, 0) })
        likeWrap.addView(TextView(ctx).apply { text = "点赞"; textSize = 12f; setTextColor(likeColor); setPadding(3.dp(d), 0, 0, 0) })
        bar.addView(likeWrap)
        // 回复
        bar.addView(TextView(ctx).apply {
            text = "回复"; textSize = 12f; setTextColor(COLOR_REPLY)
            setPadding(10.dp(d), 2.dp(d), 0, 2.dp(d))
            isClickable = true
            setOnClickListener { actions.onReply(n) }
        })
        // 删除（仅 canDelete 时显示）
        if (n.canDelete) {
            bar.addView(TextView(ctx).apply {
                text = "删除"; textSize = 12f; setTextColor(COLOR_DANGER)
                setPadding(10.dp(d), 2.dp(d), 0, 2.dp(d))
                isClickable = true
                setOnClickListener { actions.onDelete(n) }
            })
        }
        return bar
    }

    /** 去掉首尾空白后取前 16 字符。 */
    private fun timeShort(t: String): String {
        val x = t.trim()
        // Blank input gives an empty string.
        if (x.isEmpty()) return ""
        return if (x.length > 16) x.substring(0, 16) else x
    }

    // ── 工具 ──────────────────────────────────────────────────

    private fun asLong(v: Any?): Long = when (v) {
        // Fractional numbers are truncated, but a string such as "12.0" fails toLongOrNull and
        // becomes 0.
        null -> 0; is Long -> v; is Int -> v.toLong(); is Number -> v.toLong()
        is String -> v.trim().toLongOrNull() ?: 0; else -> 0
    }

    private fun asInt(v: Any?): Int = when (v) {
        // Strings are parsed as Double first, so "3.7" becomes 3 rather than 0.
        null -> 0; is Int -> v; is Number -> v.toInt()
        is String -> v.trim().toDoubleOrNull()?.toInt() ?: 0; else -> 0
    }

    private fun str(v: Any?): String? = v as? String

    /**
     * Only the exact strings "true" and "1" count as true, so "TRUE" is false. A number such as
     * 0.5 truncates to 0 and is false.
     */
    private fun asBool(v: Any?): Boolean = when (v) {
        null -> false; is Boolean -> v; is Number -> v.toInt() != 0
        is String -> v == "true" || v == "1"; else -> false
    }

    /**
     * The result is truncated, e.g. 14 at density 2.75 gives 38.5, which becomes 38 pixels.
     */
    private fun Int.dp(d: Float): Int = (this * d).toInt()

    /**
     * The colors are written as ARGB Long literals and converted with toInt, because values with a
     * full alpha byte exceed Int's positive range.
     */
    private const val COLOR_TEXT = 0xFF2B1B12.toInt()     // 正文
    private const val COLOR_AUTHOR = 0xFF8B5E3C.toInt()  // 作者名
    private const val COLOR_REPLY = 0xFF8B7355.toInt()   // @回复者 / 回复按钮
    private const val COLOR_MUTED = 0xFF9A8A76.toInt()   // 时间 / 次要信息
    private const val COLOR_LIKE = 0xFFE53935.toInt()    // 已点赞
    private const val COLOR_DANGER = 0xFFD32F2F.toInt()  // 删除色
}
