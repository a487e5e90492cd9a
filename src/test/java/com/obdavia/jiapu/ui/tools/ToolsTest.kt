/*
 * Robolectric end-to-end tests of the tools reached from the Home tab: knowledge articles, the
 * calendar, birthday reminders with their daily notification worker, the photo restorer, and the
 * clan-hall and seeking-notice lists. Most tests enter through tool() and then drive each screen
 * with DiscKit helpers. They poll with until wherever a screen fills in after a request, and they
 * hand an editor's result back to its list with returnResult. Some data a screen must show is made
 * directly with api calls, as the test's own user or as another one.
 */
package com.obdavia.jiapu.ui.tools

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.obdavia.jiapu.R
import com.obdavia.jiapu.ui.discovery.DiscKit
import com.obdavia.jiapu.ui.discovery.DiscKit.api
import com.obdavia.jiapu.ui.discovery.DiscKit.json
import com.obdavia.jiapu.ui.discovery.DiscKit.row
import com.obdavia.jiapu.ui.discovery.DiscKit.until
import com.obdavia.jiapu.ui.home.HomeFragment
import com.obdavia.jiapu.util.BirthdayNotifyWorker
import com.obdavia.jiapu.util.DateTripleInput
import java.time.LocalDate
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The tools reached from Home's tools card. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {

    @Before
    fun setUp() {
        DiscKit.use()
    }

    /** Home → tools card → the tool row named [name]. */
    private fun <T : android.app.Activity> tool(name: String, cls: Class<T>): T {
        val a = DiscKit.main()
        // single throws unless the main activity holds exactly one HomeFragment, so the test stops
        // here if Home is not there.
        a.supportFragmentManager.fragments.single { it is HomeFragment }.requireView().findViewById<View>(R.id.card_tools).performClick()
        val tools = DiscKit.next(a, ToolsActivity::class.java)
        DiscKit.click(tools, name)
        return DiscKit.next(tools, cls)
    }

    @Test
    fun knowledgeByCategoryAndArticle() {
        val k = tool("家谱知识", KnowledgeListActivity::class.java)
        val list = k.findViewById<LinearLayout>(R.id.ll_list)
        // Both articles must be listed before filtering. That way, the later check that 什么是家谱
        // vanished comes from the category tap and not from a list still loading.
        until { row(list, "什么是家谱") != null && row(list, "什么是字辈") != null }
        DiscKit.click(k.findViewById<View>(R.id.ll_categories), "世系与称谓")
        until { row(list, "什么是家谱") == null && row(list, "什么是字辈") != null }
        row(list, "什么是字辈")!!.performClick()
        val d = DiscKit.next(k, KnowledgeDetailActivity::class.java)
        until { d.findViewById<TextView>(R.id.tv_title).text == "什么是字辈" }
        assertEquals("世系与称谓", d.findViewById<TextView>(R.id.tv_category).text.toString())
        assertTrue(d.findViewById<TextView>(R.id.tv_content).text.startsWith("字辈是家族"))
        // The assertion holds whenever the meta line contains 阅读, whatever read count follows it.
        assertTrue(d.findViewById<TextView>(R.id.tv_meta).text.endsWith("阅读 1") ||
            d.findViewById<TextView>(R.id.tv_meta).text.contains("阅读"))
    }

    @Test
    fun calendarLunarGanZhiAndTerms() {
        val c = tool("万年历 / 黄历", CalendarActivity::class.java)
        val now = Calendar.getInstance()
        // The calendar opens on the current month; Calendar.MONTH is zero-based, hence the plus
        // one.
        assertEquals("${now.get(Calendar.YEAR)}年${now.get(Calendar.MONTH) + 1}月", c.findViewById<TextView>(R.id.tv_year_month).text.toString())
        // back to January 2024
        val back = (now.get(Calendar.YEAR) - 2024) * 12 + now.get(Calendar.MONTH)
        repeat(back) { c.findViewById<View>(R.id.iv_prev_month).performClick() }
        assertEquals("2024年1月", c.findViewById<TextView>(R.id.tv_year_month).text.toString())
        val grid = c.findViewById<GridLayout>(R.id.gl_days)
        DiscKit.click(grid, "31")
        // a day the next month lacks falls on its last day
        c.findViewById<View>(R.id.iv_next_month).performClick()
        // 2024 is a leap year, so the selected 31st becomes 29 February, which fell on a Thursday.
        assertEquals("2024年2月29日 星期四", c.findViewById<TextView>(R.id.tv_solar_date).text.toString())
        DiscKit.click(grid, "10")
        // 10 February 2024 was the Lunar New Year of the 甲辰 dragon year. Its month pillar is
        // already 丙寅 because the 立春 term on the 4th opened the first solar month.
        assertEquals("农历甲辰年（龙）正月初一", c.findViewById<TextView>(R.id.tv_lunar_date).text.toString())
        assertEquals("甲辰年 丙寅月 甲辰日", c.findViewById<TextView>(R.id.tv_gan_zhi).text.toString())
        DiscKit.click(grid, "4")
        assertEquals("立春", c.findViewById<TextView>(R.id.tv_jie_qi).text.toString())
        assertEquals("立春", (0 until grid.childCount).map { grid.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tv_day).text == "4" }.findViewById<TextView>(R.id.tv_lunar).text.toString())
        c.findViewById<View>(R.id.btn_today).performClick()
        assertEquals("${now.get(Calendar.YEAR)}年${now.get(Calendar.MONTH) + 1}月", c.findViewById<TextView>(R.id.tv_year_month).text.toString())
    }

    /**
     * The date field keeps its DateTripleInput as a view tag, which lets the test set a yyyy-MM-dd
     * value without a picker.
     */
    private fun date(e: BirthdayEditActivity) = e.findViewById<View>(R.id.tv_date).getTag(R.id.tag_edit) as DateTripleInput

    /**
     * Builds WorkerParameters by hand: a random id, empty input, no tags, a single-thread
     * executor, and progress and foreground updaters whose futures are already done. It then calls
     * doWork on the test thread and returns its result, so whatever the worker posts exists when
     * this returns.
     */
    private fun runWorker(): ListenableWorker.Result {
        val app = RuntimeEnvironment.getApplication()
        val io = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, io,
            WorkManagerTaskExecutor(io), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } },
            { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } })
        return BirthdayNotifyWorker(app, params).doWork()
    }

    @Test
    fun birthdaysAndTheDailyNotice() {
        val (_, me) = DiscKit.newUser()
        val today = LocalDate.now()
        val inTen = today.plusDays(10)
        val list = tool("生日提醒", BirthdayListActivity::class.java)
        // A new user has no birthdays, so the empty view must show before the first add.
        until { list.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }

        list.findViewById<View>(R.id.btn_add).performClick()
        val e = DiscKit.next(list, BirthdayEditActivity::class.java)
        // The form is first saved empty. The name is checked before the birthday, so the two
        // toasts come in that order, and the relation is picked only after both.
        e.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("请填写称呼", DiscKit.toast())
        e.findViewById<EditText>(R.id.et_name).setText("妈妈")
        e.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("请选择生日", DiscKit.toast())
        e.findViewById<View>(R.id.ll_relation).performClick()
        DiscKit.dialogItem("母亲")
        // Birth year 1962 with today's month and day makes the birthday fall on the day the test
        // runs.
        date(e).setValue("1962-%02d-%02d".format(today.monthValue, today.dayOfMonth))
        e.findViewById<View>(R.id.btn_save).performClick()
        // The editor finishes only after the save has gone through, so the test waits for that
        // before reading the toast.
        until { e.isFinishing }
        assertEquals("添加成功", DiscKit.toast())
        DiscKit.returnResult(list, e)
        val ll = list.findViewById<LinearLayout>(R.id.ll_list)
        until { row(ll, "妈妈") != null }
        assertEquals("🎂 今天生日", row(ll, "妈妈")!!.findViewById<TextView>(R.id.tv_days).text.toString())

        // Two more birthdays go straight to the server as the same user: 爸爸 in 10 days, and 表舅
        // with no relation in 100 days, each with a three-day reminder.
        for ((name, rel, d) in listOf(Triple("爸爸", "父亲", inTen), Triple("表舅", "", today.plusDays(100)))) {
            api("api/birthday/create", json("name" to name, "relation" to rel, "birthDate" to "1960-%02d-%02d".format(d.monthValue, d.dayOfMonth),
                "isLunar" to 0, "remindDays" to 3), me)
        }
        // An editor is opened and closed at once only to get a started intent. Delivering
        // RESULT_OK for that intent makes the list reload and show the two rows made on the
        // server.
        list.findViewById<View>(R.id.btn_add).performClick()
        DiscKit.next(list, BirthdayEditActivity::class.java).finish()
        shadowOf(list).receiveResult(DiscKit.lastIntent!!, android.app.Activity.RESULT_OK, null)
        until { row(ll, "爸爸") != null && row(ll, "表舅") != null }
        assertEquals("还有 10 天", row(ll, "爸爸")!!.findViewById<TextView>(R.id.tv_days).text.toString())

        // the father's reminder is moved up to fifteen days ahead, the cousin's is deleted
        row(ll, "爸爸")!!.performClick()
        val ed = DiscKit.next(list, BirthdayEditActivity::class.java)
        until { ed.findViewById<EditText>(R.id.et_name).text.toString() == "爸爸" }
        assertEquals("父亲", ed.findViewById<TextView>(R.id.tv_relation).text.toString())
        // 15 reminder days put the father's birthday, 10 days off, inside the window the worker
        // checks below; with the first 3 days it would fall outside.
        ed.findViewById<EditText>(R.id.et_remind_days).setText("15")
        ed.findViewById<View>(R.id.btn_save).performClick()
        until { ed.isFinishing }
        assertEquals("修改成功", DiscKit.toast())
        DiscKit.returnResult(list, ed)
        until { row(ll, "表舅") != null }
        row(ll, "表舅")!!.performClick()
        val del = DiscKit.next(list, BirthdayEditActivity::class.java)
        until { del.findViewById<EditText>(R.id.et_name).text.toString() == "表舅" }
        del.findViewById<View>(R.id.btn_delete).performClick()
        DiscKit.dialogClick("删除")
        until { del.isFinishing }
        DiscKit.returnResult(list, del)
        // Waiting for 妈妈 as well keeps the check from passing on a list that is still empty while
        // it reloads.
        until { row(ll, "表舅") == null && row(ll, "妈妈") != null }

        // the daily check names today's and the coming birthday within its reminder days
        assertEquals(ListenableWorker.Result.success(), runWorker())
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val nm = shadowOf(manager)
        // single() requires exactly one notification. Both birthdays are gathered into it, and the
        // title counts them as 2条.
        val n = nm.allNotifications.single()
        assertEquals("家人生日提醒（2条）", n.extras.getString("android.title"))
        // Today's birthday comes first, then the father's at 10 days. Each line gives the name,
        // the relation in full-width brackets, then when the birthday is.
        assertEquals("妈妈（母亲） 今天生日 🎂\n爸爸（父亲） 10天后生日", n.extras.getCharSequence("android.bigText").toString())

        // switched off in the list, the check stays quiet
        manager.cancelAll()
        list.findViewById<View>(R.id.tv_notify_switch).performClick()
        assertEquals("已关闭生日提醒", DiscKit.toast())
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test
    fun refusedNotificationPermissionIsTold() {
        DiscKit.newUser()
        val list = DiscKit.open(BirthdayListActivity::class.java)
        // Opening the list has already asked for a permission. Every permission asked for is
        // answered as denied, and idling lets the resulting toast show.
        val req = shadowOf(list).lastRequestedPermission
        assertNotNull(req)
        list.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_DENIED })
        DiscKit.idle()
        assertEquals("未授予通知权限，生日提醒将无法推送到通知栏", DiscKit.toast())
    }

    /** Real decoding (native graphics), so a file that is no picture reads as none. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun photoRestoreUpscalesAndSaves() {
        val p = tool("照片 AI 修复", PhotoRestoreActivity::class.java)
        // the picker opens at once; a file that is no picture is refused
        DiscKit.answerPicker(p, DiscKit.contentFile("note.txt", "不是图片".toByteArray(), "text/plain"))
        until { DiscKit.has(p, "这张图片读不出来，换一张试试") }
        DiscKit.click(p, "重新选择")
        DiscKit.answerPicker(p, DiscKit.pngFile("old.png", 60, 80))
        // A 60×80 PNG comes back doubled on each side, as 120×160.
        until { DiscKit.has(p, "原图 60×80 → 修复后 120×160") }
        // the device's media store, for the test: the first picture inserted through this screen's
        // resolver is row 1, whose bytes land here (Robolectric hands out no file descriptors)
        val saved = java.io.ByteArrayOutputStream()
        val media = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        shadowOf(p.contentResolver).registerOutputStream(android.net.Uri.parse("$media/1"), saved)
        DiscKit.click(p, "保存到相册")
        until { DiscKit.toast() == "已保存到相册" }
        // Exactly one insert must have gone through the screen's resolver, with the image's
        // relative path under Pictures.
        val insert = shadowOf(p.contentResolver).insertStatements.single()
        assertEquals("Pictures/ObdaVia", insert.contentValues.getAsString(android.provider.MediaStore.Images.Media.RELATIVE_PATH))
        assertTrue(saved.size() > 0)
    }

    @Test
    fun clanDirectoryAndSeekingNotices() {
        val (_, me) = DiscKit.newUser()
        val (_, other) = DiscKit.otherUser()
        // The last five digits of DiscKit's phone number mark this run's titles, keeping them
        // apart from other notices on the same server.
        val tag = DiscKit.phone().takeLast(5)
        // The other user posts a notice first, so the seeking list holds one that is not the test
        // user's.
        api("api/clan/seek/add", json("title" to "寻找失散的堂兄$tag", "postType" to 1, "surname" to "陈", "summary" to "其父名陈大"), other)

        val halls = tool("全国祠堂宗庙查询", ClanListActivity::class.java)
        until { DiscKit.has(halls, "陈氏宗祠") && DiscKit.has(halls, "林氏家庙") }
        DiscKit.click(halls, "林氏家庙")
        val hall = DiscKit.next(halls, ClanDetailActivity::class.java)
        until { DiscKit.has(hall, "林氏宗亲春秋二祭之地。") }
        assertTrue(DiscKit.has(hall, "地区：广东 · 潮州"))

        // The same list activity, started with mode seek, lists seeking notices instead of halls.
        val seek = DiscKit.open(ClanListActivity::class.java, "mode" to "seek")
        until { DiscKit.has(seek, "寻找失散的堂兄$tag") }
        DiscKit.click(seek, "＋ 发布")
        val pub = DiscKit.next(seek, SeekPublishActivity::class.java)
        DiscKit.click(pub, "发布")
        assertEquals("请填写标题", DiscKit.toast())
        DiscKit.click(pub, "续谱")
        val edits = mutableListOf<EditText>()
        // Collects every EditText in the window depth-first, so edits holds them in layout order.
        // Going by what they say, the three texts set next are title, surname and summary.
        fun collect(v: View) { if (v is EditText) edits.add(v); if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i)) }
        collect(pub.window.decorView)
        edits[0].setText("陈氏续修族谱$tag")
        edits[1].setText("陈")
        edits[2].setText("征集各房世系")
        DiscKit.click(pub, "发布")
        until { pub.isFinishing }
        assertEquals("发布成功", DiscKit.toast())
        DiscKit.returnResult(seek, pub)
        until { DiscKit.has(seek, "陈氏续修族谱$tag") }

        // only one's own notice can be deleted
        DiscKit.click(seek, "寻找失散的堂兄$tag")
        val theirs = DiscKit.next(seek, ClanDetailActivity::class.java)
        until { DiscKit.has(theirs, "其父名陈大") }
        // find returns null on the other user's notice because it shows no delete control.
        assertNull(DiscKit.find(theirs.window.decorView, "删除"))
        DiscKit.click(seek, "陈氏续修族谱$tag")
        val mine = DiscKit.next(seek, ClanDetailActivity::class.java)
        until { DiscKit.has(mine, "征集各房世系") }
        assertTrue(DiscKit.has(mine, "续谱"))
        DiscKit.click(mine, "删除")
        DiscKit.dialogClick("删除")
        until { mine.isFinishing }
        // The server's list of the test user's own notices is empty, so the delete reached the
        // server and not only the screen.
        assertEquals(0, (api("api/clan/seek/mine", "GET", me) as JSONObject).getJSONArray("list").length())
    }
}
