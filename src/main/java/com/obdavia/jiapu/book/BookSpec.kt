package com.obdavia.jiapu.book

/**
 * 谱书模版全局变量（设计单位 595x842）
 */
object BookSpec {
    // 设计基准尺寸
    const val DESIGN_W = 595f
    /**
     * Every length below is in these design units and is multiplied by the page scale before
     * drawing.
     */
    const val DESIGN_H = 842f

    // 颜色
    const val COLOR_BROWN = 0xFFA67B5B.toInt()      // 棕色边框
    /**
     * The colours are ARGB with alpha FF. The literals do not fit in Int, so toInt() keeps the
     * same 32 bits as a negative Int.
     */
    const val COLOR_TITLE_BG = 0xFFFBF5EB.toInt()   // 标题框米色背景
    const val COLOR_TEXT = 0xFF222222.toInt()       // 深灰正文
    const val COLOR_TEXT_SIDE = 0xFF5A3E2B.toInt()  // 深棕侧边栏文字
    const val COLOR_WHITE = 0xFFFFFFFF.toInt()
    const val COLOR_TEXT_LIGHT = 0xFF999999.toInt() // 浅灰

    // 外框
    const val PAGE_MARGIN = 24f          // 页面边缘到外框的距离
    const val BORDER_OUTER = 3f          // 外框线宽
    const val BORDER_INNER = 1f          // 内框线宽
    const val BORDER_GAP = 6f            // 外框到内框的间距

    // 四角回纹
    const val CORNER_SIZE = 60f          // 四角区域边长

    // 标题框（中央）
    const val TITLE_BOX_W = 200f         // 总宽
    /**
     * This is measured from the outer frame, not from the page edge.
     */
    const val TITLE_BOX_TOP = 34f        // 标题框顶部距外框的距离
    const val TITLE_BOX_H = 34f          // 标题框高度

    // 右侧信息条
    const val SIDE_BAR_W = 35f           // 信息条总宽
    const val SIDE_BAR_MARGIN_END = 7f   // 距外框右边的距离
    /**
     * Zero margins make the bar run the full height of the outer frame.
     */
    const val SIDE_BAR_MARGIN_TOP = 0f   // 顶部对齐外框
    const val SIDE_BAR_MARGIN_BOTTOM = 0f // 底部对齐外框

    // 中间内容区
    const val CONTENT_LEFT = 36f         // 距外框的左起始
    const val CONTENT_TOP = 100f         // 距外框的顶起始
    const val CONTENT_RIGHT_MARGIN = 20f // 右侧至侧边栏左边的空隙
    const val CONTENT_BOTTOM_MARGIN = 40f // 底部留空

    // 字号
    const val TEXT_COVER_TITLE = 36f     // 封面大标题
    const val TEXT_TITLE = 11f           // 标题框文字
    const val TEXT_BODY = 11f            // 正文
    const val TEXT_SIDE = 11f            // 右侧信息条文字
    const val TEXT_PAGE = 10f            // 页码
}
