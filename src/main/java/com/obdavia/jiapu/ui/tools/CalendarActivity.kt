/*
 * Draws a month grid of Gregorian days with a lunar date or solar term under each one, plus a
 * detail panel for the selected day. goToday, shiftMonth and cell taps all end in select, which
 * stores the selection and redraws both parts. Lunar dates come from one shared ChineseCalendar
 * that lunarOf repositions on each call. Solar terms and the month pillar come from sunLongitude,
 * evaluated at Beijing-time day boundaries built by epochDay and dayStartUtc.
 */
package com.obdavia.jiapu.ui.tools

import android.graphics.Typeface
import android.icu.util.ChineseCalendar
import android.os.Bundle
import android.view.View
import android.widget.GridLayout
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityCalendarBinding
import com.obdavia.jiapu.databinding.ItemCalendarDayBinding
import com.obdavia.jiapu.util.WindowInsetsHelper
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin

/**
 * 万年历 / 黄历：月历网格（公历 + 农历），选中日显示农历、干支、节气与宜忌。
 *
 * 全部在本地计算：农历日期用 android.icu.util.ChineseCalendar；节气由太阳视黄经
 * （低精度公式，误差约一刻钟）按北京时间逐日判定；干支按节气分月、立春换年。
 */
class CalendarActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCalendarBinding
    /**
     * Shared and mutated by lunarOf; its fields are read right after each reposition.
     */
    private val chinese = ChineseCalendar()

    /** Year and 0-based month shown in the grid. */
    private var year = 0
    private var month = 0
    /**
     * The selected date, which renderGrid highlights only when it falls in the shown year and
     * month.
     */
    private var selYear = 0
    private var selMonth = 0
    private var selDay = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCalendarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        binding.ivBack.setOnClickListener { finish() }
        binding.ivPrevMonth.setOnClickListener { shiftMonth(-1) }
        binding.ivNextMonth.setOnClickListener { shiftMonth(1) }
        binding.btnToday.setOnClickListener { goToday() }
        binding.glDays.columnCount = 7
        goToday()
    }

    private fun goToday() {
        val now = Calendar.getInstance()
        year = now.get(Calendar.YEAR); month = now.get(Calendar.MONTH)
        select(year, month, now.get(Calendar.DAY_OF_MONTH))
    }

    private fun shiftMonth(delta: Int) {
        // Starting from day 1 keeps add() from spilling into the next month. Example: from January
        // 31, one month forward gives February, and the day becomes min(31, 28) = 28, or 29 in a
        // leap year.
        val c = Calendar.getInstance().apply { clear(); set(year, month, 1); add(Calendar.MONTH, delta) }
        year = c.get(Calendar.YEAR); month = c.get(Calendar.MONTH)
        // The selection moves to the same day in the new month, or its last day.
        val day = minOf(selDay, c.getActualMaximum(Calendar.DAY_OF_MONTH))
        select(year, month, day)
    }

    private fun select(y: Int, m: Int, d: Int) {
        selYear = y; selMonth = m; selDay = d
        renderGrid()
        renderDetail()
    }

    private fun renderGrid() {
        binding.tvYearMonth.text = "${year}年${month + 1}月"
        binding.glDays.removeAllViews()
        val first = Calendar.getInstance().apply { clear(); set(year, month, 1) }
        // Sunday first: leading blanks fill the days before the 1st.
        val lead = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY
        val days = first.getActualMaximum(Calendar.DAY_OF_MONTH)
        val today = Calendar.getInstance()
        val isThisMonth = today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == month
        // Rounds up to whole weeks. Example: lead 3 and 31 days give (3 + 31 + 6) / 7 = 5 rows, or
        // 35 cells; cells 0..2 and 34 stay blank.
        val cells = ((lead + days + 6) / 7) * 7
        for (i in 0 until cells) {
            val cell = ItemCalendarDayBinding.inflate(layoutInflater, binding.glDays, false)
            // Each cell gets weight 1 with zero width, so the seven columns share the width
            // equally.
            cell.root.layoutParams = GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)
            ).apply { width = 0 }
            val day = i - lead + 1
            if (day in 1..days) {
                cell.tvDay.text = day.toString()
                val term = solarTermOn(year, month, day)
                val lunar = lunarOf(year, month, day)
                // A solar term takes priority, then the lunar month name on the first lunar day,
                // and otherwise the lunar day name.
                cell.tvLunar.text = term ?: if (lunar.day == 1) lunar.monthName else lunarDayName(lunar.day)
                val isToday = isThisMonth && today.get(Calendar.DAY_OF_MONTH) == day
                cell.tvDay.setTextColor(getColor(if (isToday) R.color.primary_brown else R.color.dark_brown))
                cell.tvDay.typeface = if (isToday) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                cell.tvLunar.setTextColor(getColor(if (term != null) R.color.primary_brown else R.color.gray_text))
                if (year == selYear && month == selMonth && day == selDay) {
                    cell.root.setBackgroundResource(R.drawable.bg_calendar_selected)
                }
                // Taps pass the shown year and month, so the selection always lands in the
                // displayed month.
                cell.root.setOnClickListener { select(year, month, day) }
            } else {
                cell.tvDay.text = ""
                cell.tvLunar.text = ""
                // Blank cells are added as INVISIBLE rather than GONE so that they keep their grid
                // slot.
                cell.root.visibility = View.INVISIBLE
            }
            binding.glDays.addView(cell.root)
        }
    }

    private fun renderDetail() {
        val c = Calendar.getInstance().apply { clear(); set(selYear, selMonth, selDay) }
        binding.tvSolarDate.text = "${selYear}年${selMonth + 1}月${selDay}日 星期${WEEK[c.get(Calendar.DAY_OF_WEEK) - 1]}"

        val lunar = lunarOf(selYear, selMonth, selDay)
        // ChineseCalendar's YEAR counts 1..60 within the cycle, so subtracting 1 gives an index in
        // which 0 maps to 甲 and 子.
        val cy = lunar.cycleYear - 1
        binding.tvLunarDate.text = "农历${STEMS[cy % 10]}${BRANCHES[cy % 12]}年（${ZODIAC[cy % 12]}）${lunar.monthName}${lunarDayName(lunar.day)}"

        // 干支：立春换年，节气分月
        val lambda = sunLongitude(dayStartUtc(selYear, selMonth, selDay) + DAY_MS)
        val m = (floor(((lambda - 315 + 360) % 360) / 30).toInt()) % 12
        // In January or February, an m of 10 or 11 means the sun has not yet reached 315°, so the
        // pillar year is still the previous one.
        val gzYear = if (selMonth <= 1 && m >= 10) selYear - 1 else selYear
        // Example: a gzYear of 2024 gives 2020 % 10 = 0 and 2020 % 12 = 4, so 甲辰.
        val yStem = Math.floorMod(gzYear - 4, 10)
        val yBranch = Math.floorMod(gzYear - 4, 12)
        // Example: a 甲 year (yStem 0) with m 0 gives (0 + 2 + 0) % 10 = 2, so its first month is
        // 丙寅.
        val mStem = (yStem * 2 + 2 + m) % 10
        val mBranch = (m + 2) % 12
        // The position in the 60-day cycle, taken from the UTC epoch day plus fixed offsets;
        // floorMod keeps it in 0..59 for dates before 1970 as well.
        val dIdx = Math.floorMod(epochDay(selYear, selMonth, selDay) + 2440588 + 49, 60L).toInt()
        binding.tvGanZhi.text = "${STEMS[yStem]}${BRANCHES[yBranch]}年 ${STEMS[mStem]}${BRANCHES[mBranch]}月 ${STEMS[dIdx % 10]}${BRANCHES[dIdx % 12]}日"

        val term = solarTermOn(selYear, selMonth, selDay)
        binding.tvJieQi.text = term ?: nextTerm(selYear, selMonth, selDay)

        // 建除十二神：日支与月建相同为“建”，依次顺排
        val officer = Math.floorMod(dIdx % 12 - mBranch, 12)
        binding.tvYi.text = YI[officer]
        binding.tvJi.text = JI[officer]
    }

    private fun nextTerm(y: Int, m: Int, d: Int): String {
        val c = Calendar.getInstance().apply { clear(); set(y, m, d) }
        // A term falls every 14–16 days, so one is always found within 17 days.
        for (i in 1..17) {
            c.add(Calendar.DAY_OF_MONTH, 1)
            val t = solarTermOn(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
            if (t != null) return "下一节气：$t（${c.get(Calendar.MONTH) + 1}月${c.get(Calendar.DAY_OF_MONTH)}日）"
        }
        // Returns an empty string if the scan finds no term.
        return ""
    }

    private class Lunar(val cycleYear: Int, val monthName: String, val day: Int)

    private fun lunarOf(y: Int, m: Int, d: Int): Lunar {
        // Noon keeps the lookup clear of any day boundary.
        val g = Calendar.getInstance().apply { clear(); set(y, m, d, 12, 0) }
        /**
         * ChineseCalendar.MONTH is 0-based, which matches LUNAR_MONTHS; IS_LEAP_MONTH is 1 for a
         * leap month, which gets the 闰 prefix.
         */
        chinese.timeInMillis = g.timeInMillis
        val leap = chinese.get(ChineseCalendar.IS_LEAP_MONTH) == 1
        val name = (if (leap) "闰" else "") + LUNAR_MONTHS[chinese.get(ChineseCalendar.MONTH)] + "月"
        return Lunar(chinese.get(ChineseCalendar.YEAR), name, chinese.get(ChineseCalendar.DAY_OF_MONTH))
    }

    /**
     * Expects 1..30. Examples: 5 gives 初五, 15 gives 十五 and 21 gives 廿一, while multiples of ten
     * take fixed names.
     */
    private fun lunarDayName(day: Int): String = when {
        day == 10 -> "初十"
        day == 20 -> "二十"
        day == 30 -> "三十"
        day < 10 -> "初" + NUM[day]
        day < 20 -> "十" + NUM[day - 10]
        else -> "廿" + NUM[day - 20]
    }

    /** The solar term whose moment falls on this Beijing-time day, or null. */
    private fun solarTermOn(y: Int, m: Int, d: Int): String? {
        // A term falls on the day when the 15° bucket of the longitude differs between the start
        // of this day and the start of the next. Example: 14.9° then 15.8° give buckets 0 and 1,
        // so TERMS[1] 清明; across 360°, buckets 23 and 0 give TERMS[0] 春分.
        val start = dayStartUtc(y, m, d)
        val a = floor(sunLongitude(start) / 15).toInt()
        val b = floor(sunLongitude(start + DAY_MS) / 15).toInt()
        return if (a != b) TERMS[Math.floorMod(b, 24)] else null
    }

    private fun epochDay(y: Int, m: Int, d: Int): Long {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(y, m, d) }
        // Midnight UTC is an exact multiple of DAY_MS, so this division is exact even before 1970.
        return c.timeInMillis / DAY_MS
    }

    /** UTC millis of 00:00 Beijing time (UTC+8) on the given date. */
    private fun dayStartUtc(y: Int, m: Int, d: Int): Long = epochDay(y, m, d) * DAY_MS - 8 * 3600_000L

    /** Apparent solar longitude in degrees [0, 360), low-precision formula (Meeus, ch. 25). */
    private fun sunLongitude(utcMillis: Long): Double {
        // 2440587.5 is the Julian date of the Unix epoch; t is measured in Julian centuries from
        // J2000.0.
        val jd = utcMillis / DAY_MS.toDouble() + 2440587.5
        val t = (jd - 2451545.0) / 36525.0
        val l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t
        val mRad = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t)
        val c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * sin(mRad) +
            (0.019993 - 0.000101 * t) * sin(2 * mRad) + 0.000289 * sin(3 * mRad)
        val omega = (125.04 - 1934.136 * t) * PI / 180
        val lambda = l0 + c - 0.00569 - 0.00478 * sin(omega)
        // Double % keeps the sign of the dividend, so adding 360 and reducing again maps negative
        // values into [0, 360).
        return ((lambda % 360) + 360) % 360
    }

    companion object {
        private const val DAY_MS = 86_400_000L
        private val STEMS = arrayOf("甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸")
        private val BRANCHES = arrayOf("子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥")
        private val ZODIAC = arrayOf("鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪")
        private val WEEK = arrayOf("日", "一", "二", "三", "四", "五", "六")
        private val NUM = arrayOf("", "一", "二", "三", "四", "五", "六", "七", "八", "九")
        private val LUNAR_MONTHS = arrayOf("正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊")
        /** Indexed by solar longitude / 15, starting at 0° (春分). */
        private val TERMS = arrayOf(
            "春分", "清明", "谷雨", "立夏", "小满", "芒种", "夏至", "小暑", "大暑", "立秋", "处暑", "白露",
            "秋分", "寒露", "霜降", "立冬", "小雪", "大雪", "冬至", "小寒", "大寒", "立春", "雨水", "惊蛰"
        )
        /** 建 除 满 平 定 执 破 危 成 收 开 闭 */
        private val YI = arrayOf(
            "出行 上任 会友", "扫舍 沐浴 求医", "祭祀 祈福 开市", "修饰 平治道路",
            "祭祀 嫁娶 纳畜", "捕捉 建屋 栽种", "求医 破屋", "祭祀 安床",
            "嫁娶 开市 入学", "纳财 收获", "开市 嫁娶 出行", "筑堤 补垣 安葬"
        )
        private val JI = arrayOf(
            "动土 开仓", "嫁娶 远行", "动土 栽种", "祈福 嫁娶",
            "出行 诉讼", "开市 移徙", "嫁娶 开市", "登高 行船",
            "诉讼", "出行 安葬", "安葬 动土", "开市 出行"
        )
    }
}
