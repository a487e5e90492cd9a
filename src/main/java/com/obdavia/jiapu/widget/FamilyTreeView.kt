/*
 * Draws a family tree as a custom view that can be panned and zoomed, with one row per generation
 * and one card per person, spouses to the right. Callers pass LayoutNode trees to setData, and
 * layoutTree gives every node world coordinates. onDraw then applies translateX, translateY and
 * scale to draw connector lines and cards, plus a column of generation labels in screen space.
 * Touch input changes the same three transform fields, which clampTranslation keeps in range, and
 * taps are mapped back to world space for hit testing. The centering and glow calls all rely on
 * findMemberPosition, so they can only find a member after a layout pass.
 */
package com.obdavia.jiapu.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

import com.obdavia.jiapu.util.TreeAvatarCache

/**
 * 逐代展开的家族树形图。
 *
 * 布局规则：
 * - 最上方是祖先，每一代向下展开
 * - 父辈横向平铺，兄弟姐妹也横向平铺
 * - 配偶挂在本人右侧
 * - 整体支持双指缩放和拖动
 */
class FamilyTreeView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    constructor(context: Context) : this(context, null)

    /**
     * One person in the layout tree, with the spouses drawn beside them and the child subtrees
     * below. Because x and y are declared in the body, the data-class equals and hashCode ignore
     * them.
     */
    data class LayoutNode(
        val node: TreeNode,
        val spouses: MutableList<TreeNode> = ArrayList(),
        val children: MutableList<LayoutNode> = ArrayList()
    ) {
        // x and y are the world-space top-left corner of this person's own card, set by layoutNode
        // and then moved right by shiftX.
        var x: Float = 0f
        var y: Float = 0f

        // A null spouse gives an empty spouse list, so callers can pass an optional partner
        // directly.
        constructor(node: TreeNode, spouse: TreeNode?) : this(node, if (spouse == null) ArrayList() else mutableListOf(spouse))

        val spouseCount: Int get() = spouses.size
    }

    /**
     * Display data for one card. Only generation, isAlive, isActive, gender, isSpouse, avatar,
     * memberCode, name and id are read here. A generation of 0 or less makes layout fall back to
     * tree depth.
     */
    data class TreeNode(
        val id: Long,
        val name: String,
        val gender: Int,
        val memberCode: String,
        val avatar: String?,
        val isSpouse: Boolean = false,
        val sortOrder: Int = 0,
        val isAlive: Int = 1,
        val isActive: Int = 0,
        val motherId: Long = 0,
        val generation: Int = 0
    )

    /**
     * Every size below is in dp multiplied by this factor, so the layout is in device pixels at
     * scale 1.
     */
    private val density = resources.displayMetrics.density

    /**
     * Width of the left strip kept for the vertical generation labels; layoutTree shifts every
     * card right by this amount.
     */
    private val labelW = 46f * density
    private val cardPad = 8f * density
    private val avatarBox = 58f * density
    private val codeGap = 6f * density
    private val codeH = 15f * density
    private val nameGap = 4f * density
    private val nameH = 18f * density
    /**
     * 8 + 8 + 58 gives a card width of 74dp.
     */
    private val cardW = cardPad * 2 + avatarBox
    private var showCodeLine = true
    /**
     * With the code line shown, 16 + 58 + 6 + 15 + 4 + 18 = 117dp; applyNodeMetrics drops the code
     * rows, giving 96dp.
     */
    private var cardH = cardPad * 2 + avatarBox + codeGap + codeH + nameGap + nameH
    private val spouseGap = 0f * density
    private val siblingGap = 12f * density
    private val leafGap = 4f * density

    /**
     * Vertical distance from one generation row to the next; it must stay larger than cardH plus
     * lineBranchY, or the connector lines run into the cards.
     */
    private var generationH = 156f * density

    /**
     * Distance below a parent card at which the horizontal bar joining its children is drawn.
     */
    private val lineBranchY = 22f * density

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#8A6E4B")
        strokeWidth = 1.2f * density
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    private val nameBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#EDE2CE")
        style = Paint.Style.FILL
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#5A3E2B")
        textAlign = Paint.Align.CENTER
        textSize = 11f * density
        isFakeBoldText = true
    }

    private val codePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4E342E")
        textAlign = Paint.Align.CENTER
        textSize = 10f * density
        isFakeBoldText = true
    }

    private val avatarIconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#90A4BC")
        style = Paint.Style.FILL
    }

    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    private val deadMaleBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.6f * density
        color = Color.parseColor("#8FA3BF")
    }

    private val deadFemaleBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.6f * density
        color = Color.parseColor("#C3A0B4")
    }

    private val deadMaleNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 12.5f * density
        typeface = android.graphics.Typeface.DEFAULT_BOLD
        color = Color.parseColor("#4B5B73")
    }

    private val deadFemaleNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 12.5f * density
        typeface = android.graphics.Typeface.DEFAULT_BOLD
        color = Color.parseColor("#6B4A5A")
    }

    /**
     * A saturation of 0 removes colour, so avatars drawn with this paint come out in greyscale.
     */
    private val grayPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        val cm = ColorMatrix()
        cm.setSaturation(0f)
        colorFilter = ColorMatrixColorFilter(cm)
    }

    private val goldBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFD700")
        strokeWidth = 3f * density
        style = Paint.Style.STROKE
    }

    private val goldStarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFD700")
        style = Paint.Style.FILL
    }

    private val genLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#5A3E2B")
        textAlign = Paint.Align.CENTER
        textSize = 13f * density
        isFakeBoldText = true
    }

    private val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#999999")
        textAlign = Paint.Align.CENTER
        textSize = 14f * density
    }

    /**
     * Changing the card height moves every row, so the tree is laid out again and fitted to the
     * width. maxGeneration is reset first because layoutNode only ever raises it.
     */
    fun setShowCodeLine(show: Boolean) {
        if (showCodeLine == show) return
        showCodeLine = show
        applyNodeMetrics()
        if (rootNodes.isNotEmpty()) {
            maxGeneration = 1
            layoutTree()
            fitWidth()
        }
        invalidate()
    }

    /**
     * Keeps cardH and generationH in step, so each row keeps a similar gap between card bottom and
     * the next row: 156dp rows with 117dp cards, 130dp rows with 96dp cards.
     */
    private fun applyNodeMetrics() {
        cardH = if (showCodeLine) {
            cardPad * 2 + avatarBox + codeGap + codeH + nameGap + nameH
        } else {
            cardPad * 2 + avatarBox + nameGap + nameH
        }
        generationH = (if (showCodeLine) 156f else 130f) * density
    }

    /**
     * These bitmaps are decoded once, when the view is built, by looking up drawable resources by
     * name. Any missing resource is stored as null.
     */
    private val sonAvatarBmp: Bitmap? = loadDrawableBmp("ic_avatar_tree_son")
    private val daughterAvatarBmp: Bitmap? = loadDrawableBmp("ic_avatar_tree_daughter")
    private val daughterInLawAvatarBmp: Bitmap? = loadDrawableBmp("ic_avatar_tree_daughter_in_law")
    private val sonInLawAvatarBmp: Bitmap? = loadDrawableBmp("ic_avatar_tree_son_in_law")
    private val maleAvatarBmp: Bitmap? = loadDrawableBmp("ic_avatar_tree_son")
    private val femaleAvatarBmp: Bitmap? = loadDrawableBmp("ic_avatar_tree_daughter")

    /**
     * getIdentifier returns 0 when no drawable has that name; that case and any exception both
     * give null, and the caller then falls back.
     */
    private fun loadDrawableBmp(name: String): Bitmap? {
        return try {
            val id = context.resources.getIdentifier(name, "drawable", context.packageName)
            if (id != 0) BitmapFactory.decodeResource(context.resources, id) else null
        } catch (_: Exception) { null }
    }

    /**
     * First picks by spouse flag and gender, using daughter images for gender 2. If that bitmap is
     * null, it falls back to a plain gender choice, and it can still return null.
     */
    private fun defaultAvatarBmp(n: TreeNode): Bitmap? {
        val specific = if (n.isSpouse && n.gender == 2) daughterInLawAvatarBmp
        else if (n.isSpouse) sonInLawAvatarBmp
        else if (n.gender == 2) daughterAvatarBmp
        else sonAvatarBmp
        if (specific != null) return specific
        return if (n.gender == 2) femaleAvatarBmp else maleAvatarBmp
    }

    /**
     * Size of the laid-out tree in world units, including the label strip and the gap after the
     * last root.
     */
    private var contentWidth = 0f
    private var contentHeight = 0f

    /**
     * A world point is drawn at screen x = translateX + worldX * scale, and the same holds for y.
     * Every pan, zoom and tap conversion uses this mapping.
     */
    private var translateX = 0f
    private var translateY = 0f
    private var scale = 1f

    private val rootNodes = mutableListOf<LayoutNode>()
    /**
     * startGeneration is the number shown on the first label row. baseGeneration is subtracted
     * from node generations to get row indexes. maxGeneration counts the rows in use.
     */
    private var startGeneration = 1
    private var maxGeneration = 1
    private var baseGeneration = 1
    /**
     * Member to keep centered across size changes; a value of 0 or less means none.
     */
    private var anchorMemberId: Long = -1

    /**
     * Called on a tap with the member id and whether the tapped card was drawn in a spouse slot.
     */
    var onNodeClick: ((memberId: Long, isSpouse: Boolean) -> Unit)? = null

    // 高亮成员
    private var highlightMemberId: Long = -1

    // 入场扫光（卡片边框光效）
    private var glowMemberId: Long = -1
    /**
     * Alpha factor for the glow, driven by glowAnimator within 0.4 to 1.
     */
    private var glowPulse: Float = 1f
    private var glowAnimator: android.animation.ValueAnimator? = null
    private var generationNames: Map<Int, String> = emptyMap()

    private val highlightBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E53935")
        strokeWidth = 2f * density
        style = Paint.Style.STROKE
    }

    /**
     * Replaces the whole tree and lays it out again. A startGeneration of 0 or less becomes 1.
     * When keepView is true the current pan and zoom are kept and fitWidth is skipped, unless the
     * scale is unusable.
     */
    fun setData(roots: List<LayoutNode>, startGeneration: Int = 1, keepView: Boolean = false) {
        rootNodes.clear()
        rootNodes.addAll(roots)
        this.startGeneration = if (startGeneration > 0) startGeneration else 1
        this.baseGeneration = this.startGeneration
        maxGeneration = 1
        layoutTree()
        if (!keepView || scale <= 0f) {
            fitWidth()
        }
        invalidate()
    }

    /**
     * Pinch zoom is kept between 0.2 and 4. The translation is adjusted so the world point under
     * the pinch focus stays still: with translateX 0, focus 100 and ratio 2, translateX becomes
     * 100 - 100 * 2 = -100.
     */
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            val newScale = (scale * d.scaleFactor).coerceIn(0.2f, 4.0f)
            if (scale <= 0f) return true
            val ratio = newScale / scale
            val fx = d.focusX; val fy = d.focusY
            translateX = fx - (fx - translateX) * ratio
            translateY = fy - (fy - translateY) * ratio
            scale = newScale
            clampTranslation(); invalidate()
            return true
        }
    })

    /**
     * Scroll distances are last minus current position, so subtracting them makes the content
     * follow the finger.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            translateX -= dx
            translateY -= dy
            clampTranslation(); invalidate()
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Reverses the draw transform to get world coordinates before hit testing.
            val rx = (e.x - translateX) / scale
            val ry = (e.y - translateY) / scale
            findNodeAt(rx, ry)?.let { (node, isSpouse) ->
                onNodeClick?.invoke(node.id, isSpouse)
            }
            return true
        }
    })

    /**
     * Both detectors see every event. Returning true keeps the gesture stream coming to this view,
     * even when no detector used the event.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        return true
    }

    /**
     * Roots are placed left to right, each starting siblingGap after the previous subtree ended.
     * Everything is then moved right by labelW to clear the label strip, and the content size is
     * taken from the final cursor and the row count.
     */
    private fun layoutTree() {
        var cursor = 0f
        rootNodes.forEach { root ->
            cursor = layoutNode(root, cursor, 0) + siblingGap
        }
        rootNodes.forEach { shiftX(it, labelW) }
        contentWidth = cursor + labelW
        contentHeight = maxGeneration * generationH
    }

    /**
     * 逐代布局。真实 generation 比相对深度更重要，可避免不同世代的父辈被排到同一条线。
     */
    private fun layoutNode(node: LayoutNode, startX: Float, depth: Int): Float {
        // With baseGeneration 3, a node of generation 5 goes on row 2 (y = 2 * generationH). A
        // generation below the base is clamped to row 0. A node without a generation uses its
        // recursion depth instead.
        val actualGeneration = if (node.node.generation > 0) {
            (node.node.generation - baseGeneration).coerceAtLeast(0)
        } else {
            depth
        }
        node.y = actualGeneration * generationH
        maxGeneration = maxOf(maxGeneration, actualGeneration + 1)

        // A leaf takes up exactly its own card plus spouse cards, and the next sibling's start is
        // based on that returned right edge.
        val selfWidth = selfWidthOf(node)
        if (node.children.isEmpty()) {
            node.x = startX
            return startX + selfWidth
        }

        var end = startX + selfWidth
        var cursor = startX
        // The first child starts at the parent's left edge. A later leaf child goes right after
        // the previous sibling's own cards plus leafGap. A later child with children starts
        // siblingGap after the furthest edge reached so far, so subtrees do not overlap.
        node.children.forEachIndexed { index, child ->
            val childStart = if (index == 0) {
                startX
            } else {
                val prev = node.children[index - 1]
                if (child.children.isEmpty()) prev.x + selfWidthOf(prev) + leafGap else cursor + siblingGap
            }
            val childEnd = layoutNode(child, childStart, depth + 1)
            cursor = maxOf(cursor, childEnd)
            end = maxOf(end, childEnd)
        }

        // The parent sits above its first child's left edge, not centered over its children. The
        // returned right edge covers both the parent's cards and every child subtree.
        node.x = node.children.first().x
        end = maxOf(end, node.x + selfWidth)
        return end
    }

    /** 本人卡片加上右侧配偶卡片所占的总宽度。 */
    private fun selfWidthOf(node: LayoutNode): Float =
        cardW * (1 + node.spouseCount) + spouseGap * node.spouseCount

    /**
     * Moves a whole subtree sideways; spouse cards follow because their positions are always
     * worked out from node.x.
     */
    private fun shiftX(node: LayoutNode, dx: Float) {
        node.x += dx
        node.children.forEach { shiftX(it, dx) }
    }

    /**
     * When the scaled content fits beside the label strip, translateX is fixed at labelW - labelW
     * * scale, which maps world x labelW to screen x labelW and so lines the tree up just right of
     * the strip. Otherwise the tree can pan only until its right edge meets the screen edge or its
     * left edge meets the strip. Vertical panning works the same way against 0.
     */
    private fun clampTranslation() {
        if (width <= 0 || height <= 0) return
        val scaledW = contentWidth * scale
        val scaledH = contentHeight * scale

        translateX = if (scaledW <= width - labelW) labelW - labelW * scale else translateX.coerceIn(width - scaledW, labelW)
        translateY = if (scaledH <= height) 0f else translateY.coerceIn(height - scaledH, 0f)
    }

    /**
     * Shrinks a wide tree so it fits beside the label strip with 4dp padding on each side. For
     * example, 918px of space for 1836px of content gives 0.5, which is also the lowest scale
     * allowed. Content that already fits is shown at 0.75 rather than full size.
     */
    private fun fitWidth() {
        if (contentWidth <= 0f || width <= 0) return
        val pad = 4f * density
        val target = contentWidth - labelW
        val available = width - labelW - pad * 2
        val fitScale = if (target > available && target > 0f) available / target else 1f
        scale = fitScale.coerceIn(0.5f, 1f)
        if (fitScale >= 1f) scale = 0.75f
        translateX = labelW - labelW * scale
        translateY = 0f
        clampTranslation()
    }

    /**
     * The first real size fits the tree. Later resizes re-center the anchored member if it is
     * still in the tree, and otherwise just clamp the current pan.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (rootNodes.isEmpty()) return
        if (oldw == 0 || oldh == 0) {
            fitWidth()
            return
        }
        anchorMemberId.takeIf { it > 0 && findMemberPosition(it) != null }?.let {
            applyCenter(it)
            return
        }
        clampTranslation(); invalidate()
    }

    /**
     * Lines are drawn before cards so the cards cover the line ends. The labels are drawn after
     * restore, in screen space, so they stay in the left strip while the tree pans sideways.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (rootNodes.isEmpty()) {
            canvas.drawText("还没有家族成员", width / 2f, height / 2f, emptyPaint)
            return
        }

        canvas.save()
        canvas.translate(translateX, translateY)
        canvas.scale(scale, scale)

        rootNodes.forEach { drawLinesRecursive(canvas, it) }
        rootNodes.forEach { drawNodeRecursive(canvas, it) }

        canvas.restore()

        drawGenerationLabels(canvas)
    }

    /**
     * The font size follows the zoom: 156dp * 1 * 0.85 / 4.6 ≈ 28.8dp, which is capped to 14dp,
     * and at scale 0.25 it drops to about 7.2dp. Each row's label is centered on the screen y of
     * that row's card middle. Rows more than 100px off screen are skipped.
     */
    private fun drawGenerationLabels(canvas: Canvas) {
        val x = labelW / 2f
        // 字号跟随有效缩放：完整时 >1 变大、缩小时变小，仍设上限避免过大。
        val raw = generationH * scale * 0.85f / 4.6f
        val textSize = raw.coerceIn(7f * density, 14f * density)
        genLabelPaint.textSize = textSize
        val lineH = textSize * 1.1f
        for (g in 0 until maxGeneration) {
            val worldY = g * generationH + cardH / 2f
            val screenY = translateY + worldY * scale
            if (screenY < -100f) continue
            if (screenY > height + 100) continue
            val generation = startGeneration + g
            val name = generationNames[generation].orEmpty()
            // 「第X世」换行显示，每个字单独一行，形成竖排：第、3（数字）、世、（名称）
            val lines = mutableListOf("第", generation.toString(), "世")
            if (name.isNotEmpty()) lines += "（$name）"
            // 以世代中心为中心，整组竖排居中
            var baseline = screenY - lineH * (lines.size - 1) / 2f + textSize * 0.35f
            lines.forEach { line ->
                canvas.drawText(line, x, baseline, genLabelPaint)
                baseline += lineH
            }
        }
    }

    /**
     * Visits the tree top-down so every parent draws the connector to its own children.
     */
    private fun drawLinesRecursive(canvas: Canvas, node: LayoutNode) {
        if (node.children.isNotEmpty()) drawChildLines(canvas, node)
        node.children.forEach { drawLinesRecursive(canvas, it) }
    }

    /**
     * Draws a vertical stub down from the parent's card center, then a horizontal bar spanning the
     * parent center and all child centers, then a drop to the top of each child's own card. Spouse
     * cards get no line.
     */
    private fun drawChildLines(canvas: Canvas, parent: LayoutNode) {
        if (parent.children.isEmpty()) return
        val parentLineX = lineageCardCenterX(parent)
        val parentBottom = parent.y + cardH
        val branchY = parentBottom + lineBranchY
        val childCenters = parent.children.map { it.x + cardW / 2f }
        canvas.drawLine(parentLineX, parentBottom, parentLineX, branchY, linePaint)
        canvas.drawLine(minOf(parentLineX, childCenters.min()), branchY, maxOf(parentLineX, childCenters.max()), branchY, linePaint)
        for (i in parent.children.indices) {
            val childX = childCenters[i]
            canvas.drawLine(childX, branchY, childX, parent.children[i].y, linePaint)
        }
    }

    /**
     * Center of the person's own card only, leaving out spouses, so the line drops from the blood
     * relative.
     */
    private fun lineageCardCenterX(node: LayoutNode): Float = node.x + cardW / 2f

    /**
     * Spouse i is drawn (i + 1) card widths to the right of the person; findNodeRecursive and
     * findMemberPositionRecursive use the same offset.
     */
    private fun drawNodeRecursive(canvas: Canvas, node: LayoutNode) {
        drawCard(canvas, node.node, node.x, node.y)
        node.spouses.forEachIndexed { i, spouse ->
            drawCard(canvas, spouse, node.x + (i + 1) * (cardW + spouseGap), node.y)
        }
        node.children.forEach { drawNodeRecursive(canvas, it) }
    }

    /**
     * Scales the bitmap to cover the whole box and clips what spills over. A 200x100 image in a
     * 58x58 box uses factor 0.58, giving 116x58, shifted left by 29 and cropped to the center.
     */
    private fun drawBitmapCover(canvas: Canvas, bmp: Bitmap, dst: RectF, paint: Paint) {
        val bw = bmp.width.toFloat()
        val bh = bmp.height.toFloat()
        if (bw <= 0f || bh <= 0f) return

        val scaleFactor = maxOf(dst.width() / bw, dst.height() / bh)
        val srcW = bw * scaleFactor
        val srcH = bh * scaleFactor
        val left = dst.left + (dst.width() - srcW) / 2f
        val top = dst.top + (dst.height() - srcH) / 2f

        canvas.save()
        canvas.clipRect(dst)
        canvas.drawBitmap(bmp, null, RectF(left, top, left + srcW, top + srcH), paint)
        canvas.restore()
    }

    /**
     * The layers are painted in order: background, avatar, member code pill, name, optional glow,
     * and finally one border. The border is chosen with the click highlight first, then an
     * isActive of 1 (gold border and star), then a style based on alive state, spouse flag and
     * gender.
     */
    private fun drawCard(canvas: Canvas, node: TreeNode, x: Float, y: Float) {
        val cardRect = RectF(x, y, x + cardW, y + cardH)
        canvas.drawRect(cardRect, if (node.isSpouse) cardBgSpousePaint else cardBgPaint)

        val photoLeft = x + cardPad
        val photoTop = y + cardPad
        val photoRight = photoLeft + avatarBox
        val photoBottom = photoTop + avatarBox
        val avatarRect = RectF(photoLeft, photoTop, photoRight, photoBottom)

        // A non-empty avatar key is looked up in TreeAvatarCache; when that gives nothing, the
        // default bitmap for the role is used, and if that is also null a drawn silhouette is
        // used.
        val uploadedBmp = node.avatar?.takeIf { it.isNotEmpty() }?.let { TreeAvatarCache.get(it) }
        val drawBmp = uploadedBmp ?: defaultAvatarBmp(node)
        if (drawBmp != null) {
            drawBitmapCover(canvas, drawBmp, avatarRect, if (node.isAlive == 0) grayPaint else bitmapPaint)
            if (uploadedBmp != null) {
                val ring = if (node.isAlive == 0) photoRingDeadPaint
                            else if (node.gender == 2) photoRingFemalePaint
                            else photoRingMalePaint
                // A stroke is centered on its path, so insetting by half its width keeps the ring
                // inside the photo box.
                val inset = ring.strokeWidth / 2f
                canvas.drawRect(
                    avatarRect.left + inset, avatarRect.top + inset,
                    avatarRect.right - inset, avatarRect.bottom - inset, ring
                )
            }
        } else {
            // The silhouette is a circle head at 35% of the box height plus an oval for the
            // shoulders, sized from the box so it scales with avatarBox.
            val avatarBg = if (node.isSpouse) avatarBgSpousePaint else if (node.gender == 2) avatarBgFemalePaint else avatarBgMalePaint
            canvas.drawRect(avatarRect, avatarBg)
            val cx = avatarRect.centerX()
            val headR = avatarBox * 0.14f
            val headCy = avatarRect.top + avatarBox * 0.35f
            canvas.drawCircle(cx, headCy, headR, avatarIconPaint)
            val shRx = headR * 1.6f
            val shTop = headCy + headR * 0.6f
            val shBottom = headCy + headR * 2.5f
            canvas.drawOval(RectF(cx - shRx, shTop, cx + shRx, shBottom), avatarIconPaint)
        }

        val cx = x + cardW / 2f
        val codeTop = y + cardPad + avatarBox + codeGap
        val codeBottom = codeTop + codeH
        if (showCodeLine && node.memberCode.isNotBlank()) {
            // The pill extends 6dp beyond the text on each side of the center.
            val tw = codePaint.measureText(node.memberCode) / 2f + 6f * density
            canvas.drawRect(cx - tw, codeTop, cx + tw, codeBottom, nameBgPaint)
            // Centers the font's ascent-to-descent height inside the codeH band.
            val codeBaseline = codeBottom - (codeH - (codePaint.descent() - codePaint.ascent())) / 2f
            canvas.drawText(node.memberCode, cx, codeBaseline, codePaint)
        }

        // Without the code line, the name moves up into the space the code row used, matching the
        // shorter cardH from applyNodeMetrics.
        val nameBaseline = (if (showCodeLine) codeBottom + nameGap else y + cardPad + avatarBox + nameGap) + nameH * 0.78f
        val namePaint = if (node.isAlive != 0) textPaint else if (node.gender == 2) deadFemaleNamePaint else deadMaleNamePaint
        canvas.drawText(node.name, cx, nameBaseline, namePaint)

        // 入场扫光：卡片外围的光晕描边，由 clearGlow 清除
        if (node.id == glowMemberId) {
            drawGlow(canvas, cardRect, glowPulse)
        }

        // 点击高亮优先
        if (node.id == highlightMemberId) {
            canvas.drawRect(cardRect, highlightBorderPaint)
        } else if (node.isActive == 1) {
            canvas.drawRect(cardRect, goldBorderPaint)
            val starR = 10f * density
            drawStar(canvas, cardRect.right - 12f * density, y + 12f * density, starR, starR * 0.4f, goldStarPaint)
        } else {
            val borderPaint = when {
                node.isAlive == 0 && node.gender == 2 -> deadFemaleBorderPaint
                node.isAlive == 0 -> deadMaleBorderPaint
                node.isSpouse -> cardBorderSpousePaint
                node.gender == 2 -> cardBorderFemalePaint
                else -> cardBorderPaint
            }
            canvas.drawRect(cardRect, borderPaint)
        }
    }

    /**
     * Walks 10 points, switching between outer and inner radius, starting at the top (-90°) and
     * turning 36° each step, which traces a five-pointed star.
     */
    private fun drawStar(canvas: Canvas, cx: Float, cy: Float, outerR: Float, innerR: Float, paint: Paint) {
        val path = Path()
        var angle = -Math.PI / 2
        for (i in 0 until 10) {
            val r = if (i % 2 == 0) outerR else innerR
            val px = cx + (r * Math.cos(angle)).toFloat()
            val py = cy + (r * Math.sin(angle)).toFloat()
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
            angle += Math.PI / 5
        }
        path.close()
        canvas.drawPath(path, paint)
    }

    /**
     * Roots are checked in order, and within each root the search is depth-first; the first card
     * whose bounds contain the point wins, and edges count as inside.
     */
    private fun findNodeAt(rx: Float, ry: Float): Pair<TreeNode, Boolean>? {
        for (root in rootNodes) {
            val hit = findNodeRecursive(root, rx, ry)
            if (hit != null) return hit
        }
        return null
    }

    /**
     * A row is tested against the person's own card and then each spouse slot. A miss goes on into
     * the children even when y is outside this row, because children sit on different rows.
     */
    private fun findNodeRecursive(node: LayoutNode, rx: Float, ry: Float): Pair<TreeNode, Boolean>? {
        if (ry in node.y..(node.y + cardH)) {
            if (rx in node.x..(node.x + cardW)) return node.node to false
            node.spouses.forEachIndexed { i, spouse ->
                val sx = node.x + (i + 1) * (cardW + spouseGap)
                if (rx in sx..(sx + cardW)) return spouse to true
            }
        }
        for (child in node.children) {
            val hit = findNodeRecursive(child, rx, ry)
            if (hit != null) return hit
        }
        return null
    }

    /**
     * The map is keyed by actual generation number, startGeneration + row, not by row index.
     */
    fun setGenerationNames(map: Map<Int, String>) {
        generationNames = map
        invalidate()
    }

    /**
     * Clears the anchor so later size changes no longer re-center, then fits the width again.
     */
    fun resetView() {
        anchorMemberId = -1
        fitWidth()
        invalidate()
    }

    // 高亮指定成员并居中
    fun highlightAndCenter(memberId: Long) {
        // Centers the member at the current scale. Unlike centerOn, it does not wait for a size
        // when the view is unmeasured; it only sets the highlight and redraws.
        highlightMemberId = memberId
        val pos = findMemberPosition(memberId)
        if (pos != null && width > 0 && height > 0) {
            val (cx, cy) = pos
            translateX = width / 2f - cx * scale
            translateY = height / 2f - cy * scale
            clampTranslation()
        }
        invalidate()
    }

    /**
     * The anchor is saved first so onSizeChanged can re-center later. If the view is not measured
     * yet, the call is posted and tried again after layout.
     */
    fun centerOn(memberId: Long) {
        anchorMemberId = memberId
        if (width <= 0 || height <= 0) {
            post { centerOn(memberId) }
            return
        }
        applyCenter(memberId)
    }

    /**
     * A member not found in the tree leaves the view where it is.
     */
    private fun applyCenter(memberId: Long) {
        val pos = findMemberPosition(memberId) ?: return
        if (width <= 0 || height <= 0) return
        val (cx, cy) = pos
        translateX = width / 2f - cx * scale
        translateY = height / 2f - cy * scale
        clampTranslation(); invalidate()
    }

    // 入场扫光：放大到关注倍率并居中，再让目标卡片边框的光晕闪烁
    fun highlightGlow(memberId: Long) {
        // Only ever zooms in: at scale 0.6 the target is 0.81, and at 1.4 the target 1.89 is
        // capped to 1.6. A scale already above 1.6 is left as it is. The animator runs 1 → 0.3 and
        // back, 8 passes of 620ms, and each update redraws with the new pulse.
        if (memberId <= 0) return
        glowMemberId = memberId
        val targetMin = (scale * 1.35f).coerceIn(0.5f, 1.6f)
        if (scale < targetMin) scale = targetMin
        if (width <= 0 || height <= 0) {
            post { highlightGlow(memberId) }
            return
        }
        findMemberPosition(memberId)?.let { (cx, cy) ->
            translateX = width / 2f - cx * scale
            translateY = height / 2f - cy * scale
            clampTranslation()
        }
        glowAnimator?.cancel()
        // 4 个循环：首末处于最亮
        glowAnimator = android.animation.ValueAnimator.ofFloat(1f, 0.3f).apply {
            duration = 620
            repeatMode = android.animation.ValueAnimator.REVERSE
            repeatCount = 7
            addUpdateListener { glowPulse = (it.animatedValue as Float).coerceIn(0.4f, 1f); invalidate() }
        }
        glowAnimator?.start()
        invalidate()
    }

    /**
     * Sets everything back to the state in which drawCard shows no glow.
     */
    fun clearGlow() {
        glowAnimator?.cancel()
        glowAnimator = null
        glowMemberId = -1
        glowPulse = 1f
        invalidate()
    }

    // 由外向内逐层加深的金色光晕
    private fun drawGlow(canvas: Canvas, rect: RectF, pulse: Float) {
        // Layer 4 is the widest and faintest: 13.6dp out, 10.4dp stroke, alpha 56 * pulse / 4 = 14
        // at full pulse. Each inner layer is narrower and stronger, with layer 1 at alpha 56. The
        // alpha never drops below 8.
        for (layer in 4 downTo 1) {
            val grow = layer * 3.4f * density
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFE8B54A.toInt()
                style = Paint.Style.STROKE
                strokeWidth = layer * 2.6f * density
                alpha = (56f * pulse / layer).toInt().coerceIn(8, 255)
            }
            canvas.drawRect(rect.left - grow, rect.top - grow, rect.right + grow, rect.bottom + grow, p)
        }
        // 白色底边 + 橙色描边 + 淡金色填充
        val under = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt(); style = Paint.Style.STROKE
            strokeWidth = 6.2f * density; alpha = (215f * pulse).toInt().coerceIn(90, 255)
        }
        canvas.drawRect(rect, under)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFF6D00.toInt(); style = Paint.Style.STROKE
            strokeWidth = 3.8f * density; alpha = (255f * pulse).toInt().coerceIn(150, 255)
        }
        canvas.drawRect(rect, stroke)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFE8B54A.toInt(); style = Paint.Style.FILL
            alpha = (34f * pulse).toInt().coerceIn(8, 70)
        }
        canvas.drawRect(rect, fill)
    }

    // 清除高亮
    fun clearHighlight() { highlightMemberId = -1; invalidate() }

    /**
     * Returns the world-space center of the member's card, whether the member is a person or a
     * spouse. Centering uses it as translate = screen center - world * scale.
     */
    private fun findMemberPosition(memberId: Long): Pair<Float, Float>? {
        for (root in rootNodes) {
            val hit = findMemberPositionRecursive(root, memberId)
            if (hit != null) return hit
        }
        return null
    }

    /**
     * The first match in depth-first order wins, so a member that appears twice resolves to the
     * first one found.
     */
    private fun findMemberPositionRecursive(node: LayoutNode, memberId: Long): Pair<Float, Float>? {
        if (node.node.id == memberId) return node.x + cardW / 2f to node.y + cardH / 2f
        node.spouses.forEachIndexed { i, spouse ->
            if (spouse.id == memberId) {
                val sx = node.x + (i + 1) * (cardW + spouseGap) + cardW / 2f
                return sx to node.y + cardH / 2f
            }
        }
        for (child in node.children) {
            val hit = findMemberPositionRecursive(child, memberId)
            if (hit != null) return hit
        }
        return null
    }

    /**
     * Cards that are not spouses get this background; cards with isSpouse set get
     * cardBgSpousePaint.
     */
    private val cardBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }

    private val cardBgSpousePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FBF7FF")
        style = Paint.Style.FILL
    }

    private val cardBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#D6C4A8")
        strokeWidth = 1f * density
        style = Paint.Style.STROKE
    }

    private val cardBorderFemalePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E3A7C0")
        strokeWidth = 1.2f * density
        style = Paint.Style.STROKE
    }

    private val cardBorderSpousePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#B49BDD")
        strokeWidth = 1.2f * density
        style = Paint.Style.STROKE
    }

    private val avatarBgMalePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#DCE6F5")
        style = Paint.Style.FILL
    }

    private val avatarBgFemalePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#F9D3E2")
        style = Paint.Style.FILL
    }

    private val avatarBgSpousePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E6DAF7")
        style = Paint.Style.FILL
    }

    /**
     * These rings are drawn only around uploaded photos: the dead ring when isAlive is 0, then by
     * gender.
     */
    private val photoRingMalePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#2F6FDB")
        strokeWidth = 2.4f * density
        style = Paint.Style.STROKE
    }

    private val photoRingFemalePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#D9484A")
        strokeWidth = 2.4f * density
        style = Paint.Style.STROKE
    }

    private val photoRingDeadPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#9AA0A6")
        strokeWidth = 2.4f * density
        style = Paint.Style.STROKE
    }
}
