package com.obdavia.jiapu.ui.family

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obdavia.jiapu.R
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.family.FamilyKit.awaitText
import com.obdavia.jiapu.ui.family.FamilyKit.awaitToast
import com.obdavia.jiapu.ui.family.FamilyKit.click
import com.obdavia.jiapu.ui.family.FamilyKit.clickInDialog
import com.obdavia.jiapu.ui.family.FamilyKit.dialogRoot
import com.obdavia.jiapu.ui.family.FamilyKit.findContains
import com.obdavia.jiapu.ui.family.FamilyKit.next
import com.obdavia.jiapu.ui.family.FamilyKit.root
import com.obdavia.jiapu.ui.family.FamilyKit.typeInDialog
import com.obdavia.jiapu.ui.message.ClaimDetailActivity
import com.obdavia.jiapu.ui.message.SystemMessageActivity
import com.obdavia.jiapu.ui.message.SystemMessageDetailActivity
import com.obdavia.jiapu.widget.FamilyTreeView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The lineage tree: view, search, the member sheet (relatives, edit, delete, siblings, claim, 五服), the quota check. */
@RunWith(RobolectricTestRunner::class)
class FamilyTreeTest {

    @Before
    fun setUp() = FamilyKit.setUp()

    @After
    fun tearDown() = FamilyKit.tearDown()

    // ---- the tree view, read and tapped as a user sees it ----

    private fun field(o: Any, name: String): Any? =
        FamilyTreeView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(o)

    @Suppress("UNCHECKED_CAST")
    private fun roots(t: FamilyTreeActivity) = field(t.findViewById(R.id.tree_view), "rootNodes") as List<FamilyTreeView.LayoutNode>

    /** Clan members in the order the tree lays them out (each with its children after it). */
    private fun names(t: FamilyTreeActivity): List<String> {
        val out = ArrayList<String>()
        fun walk(n: FamilyTreeView.LayoutNode) { out.add(n.node.name); n.spouses.forEach { out.add("配偶" + it.name) }; n.children.forEach(::walk) }
        roots(t).forEach(::walk)
        return out
    }

    private fun find(t: FamilyTreeActivity, name: String): FamilyTreeView.LayoutNode {
        fun walk(n: FamilyTreeView.LayoutNode): FamilyTreeView.LayoutNode? =
            if (n.node.name == name) n else n.children.firstNotNullOfOrNull(::walk)
        return roots(t).firstNotNullOfOrNull(::walk) ?: error("$name is not in the tree: ${names(t)}")
    }

    private var tapTime = 0L

    /** A finger tap on a member's card (the view maps it back through its own pan and zoom). */
    private fun tap(t: FamilyTreeActivity, name: String) {
        val view = t.findViewById<FamilyTreeView>(R.id.tree_view)
        val n = find(t, name)
        val scale = field(view, "scale") as Float
        val x = (n.x + 10f) * scale + field(view, "translateX") as Float
        val y = (n.y + 10f) * scale + field(view, "translateY") as Float
        // taps a few seconds apart, so the view's gesture detector never takes two for a double tap
        tapTime += 5_000
        val now = SystemClock.uptimeMillis() + tapTime
        FamilyKit.opensDialog {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
        }
    }

    private fun awaitTree(t: FamilyTreeActivity, vararg expected: String) =
        StandInBackend.idleUntil { names(t).containsAll(expected.toList()) }

    /** The committee's way in: Home -> my family -> 增加 / 修改. */
    private fun treeFromHome(name: String): FamilyTreeActivity {
        val main = FamilyKit.launchMain()
        awaitText({ root(main) }, name)
        click(root(main), name)
        val d = next(main, FamilyDetailActivity::class.java)
        FamilyKit.settle()
        d.findViewById<View>(R.id.btn_tree_action).performClick()
        return next(d, FamilyTreeActivity::class.java)
    }

    /** Adds a relative from the member sheet: the edit screen opens with the family surname set. */
    private fun addRelative(t: FamilyTreeActivity, of: String, button: String, given: String, self: Boolean = false): MemberEditActivity {
        tap(t, of)
        clickInDialog(button)
        val e = next(t, MemberEditActivity::class.java)
        assertEquals("李", e.findViewById<EditText>(R.id.et_surname).text.toString())
        e.findViewById<EditText>(R.id.et_given_name).setText(given)
        if (self) e.findViewById<View>(R.id.rb_self_yes).performClick()
        e.findViewById<View>(R.id.btn_save).performClick()
        return e
    }

    private fun saved(t: FamilyTreeActivity, e: MemberEditActivity, toast: String = "添加成功") {
        StandInBackend.idleUntil { e.isFinishing }
        assertEquals(toast, FamilyKit.toast())
        FamilyKit.resume(t)
    }

    @Test
    fun lineageTreeAndMemberSheet() {
        val (_, owner) = FamilyKit.newUser("李")
        val fid = FamilyKit.createFamily(FamilyKit.token(owner), "李", "陇西李氏宗谱", "建国")
        val t = treeFromHome("陇西李氏宗谱")
        awaitTree(t, "李建国")

        // relatives: two sons, a wife, a father above the first person
        saved(t, addRelative(t, "李建国", "添加儿子", "明"))
        awaitTree(t, "李明")
        saved(t, addRelative(t, "李建国", "添加儿子", "亮", self = true), "添加成功，已认证为本人")
        awaitTree(t, "李亮")
        saved(t, addRelative(t, "李建国", "添加父亲", "德"))
        awaitTree(t, "李德")
        assertEquals(listOf("李德", "李建国", "李明", "李亮"), names(t))

        // order the siblings: 李亮 moves up
        tap(t, "李亮")
        clickInDialog("排序")
        StandInBackend.idleUntil { findContains(dialogRoot(), "李亮 (本人)") != null }
        val rows = dialogRoot().findViewById<android.widget.LinearLayout>(R.id.ll_siblings)
        rows.getChildAt(1).findViewById<View>(R.id.btn_up).performClick()
        clickInDialog("确定")
        awaitToast("排序已保存")
        StandInBackend.idleUntil { names(t) == listOf("李德", "李建国", "李亮", "李明") }

        // edit 李明: he becomes 李光
        tap(t, "李明")
        clickInDialog("编辑资料")
        val e = next(t, MemberEditActivity::class.java)
        StandInBackend.idleUntil { e.findViewById<EditText>(R.id.et_given_name).text.toString() == "明" }
        e.findViewById<EditText>(R.id.et_given_name).setText("光")
        e.findViewById<View>(R.id.btn_save).performClick()
        saved(t, e, "修改成功")
        awaitTree(t, "李光")

        // search: one hit is centred, none is said so
        t.findViewById<View>(R.id.iv_search).performClick()
        typeInDialog("赵", button = "搜索")
        awaitToast("没有找到该成员")

        // delete 李光
        tap(t, "李光")
        clickInDialog("删除")
        clickInDialog("删除")
        awaitToast("已删除")
        StandInBackend.idleUntil { "李光" !in names(t) }

        // a new name and a new 字辈 for 李德: once the 字辈 sync is confirmed, the name is saved too
        FamilyKit.api("api/generation/create", FamilyKit.token(owner), JSONObject(mapOf("familyId" to fid, "seqNo" to 1, "generationName" to "德")).toString())
        tap(t, "李德")
        clickInDialog("编辑资料")
        val g = next(t, MemberEditActivity::class.java)
        StandInBackend.idleUntil { g.findViewById<EditText>(R.id.et_generation_name).text.toString() == "德" }
        g.findViewById<EditText>(R.id.et_given_name).setText("厚")
        g.findViewById<EditText>(R.id.et_generation_name).setText("厚")
        FamilyKit.opensDialog { g.findViewById<View>(R.id.btn_save).performClick() }
        clickInDialog("确定")
        saved(t, g, "修改成功")
        awaitTree(t, "李厚")
    }

    @Test
    fun otherUserClaimsAMemberAndSeesFiveGenerations() {
        val (_, owner) = FamilyKit.newUser("李")
        val ot = FamilyKit.token(owner)
        val fid = FamilyKit.createFamily(ot, "李", "陇西李氏宗谱", "建国")
        val root = StandInBackend.get("api/member/tree?familyId=$fid", ot).getJSONObject("data")
            .getJSONArray("generations").getJSONObject(0).getJSONArray("members").getJSONObject(0).getLong("id")
        for (given in listOf("明", "亮")) {
            FamilyKit.api("api/member/create", ot, JSONObject(mapOf("familyId" to fid, "surname" to "李", "givenName" to given,
                "name" to "李$given", "targetMemberId" to root, "relationType" to "son")).toString())
        }

        val (_, me) = FamilyKit.newUser("李")
        val d = FamilyKit.start(FamilyDetailActivity::class.java, Intent().putExtra("familyId", fid))
        StandInBackend.idleUntil { d.findViewById<TextView>(R.id.btn_tree_action).text == "查看家谱" }
        d.findViewById<View>(R.id.btn_tree_action).performClick()
        val t = next(d, FamilyTreeActivity::class.java)
        awaitTree(t, "李建国", "李明", "李亮")

        // the read-only sheet: 五服 centred on 李明, his father in 父母 and his brother in 兄弟
        tap(t, "李明")
        clickInDialog("五服")
        val w = next(t, WuFuActivity::class.java)
        awaitText({ root(w) }, "以【李明】为中心的五服图")
        FamilyKit.opensDialog { click(root(w), "兄\n弟") }
        assertEquals("李亮", dialogRoot().findViewById<TextView>(R.id.tv_name).text.toString())
        ShadowDialog.getLatestDialog().dismiss()

        // 认证本人: a wrong phone is refused, then the request goes to the committee
        tap(t, "李明")
        clickInDialog("认证本人")
        FamilyKit.typeInto(R.id.et_real_name, "李明")
        FamilyKit.typeInto(R.id.et_phone, "1380000")
        clickInDialog("提交申请")
        awaitToast("请输入 11 位手机号")
        tap(t, "李明")
        clickInDialog("认证本人")
        FamilyKit.typeInto(R.id.et_real_name, "李明")
        FamilyKit.typeInto(R.id.et_phone, me)
        clickInDialog("提交申请")
        awaitToast("申请已提交，等待编委会审核")

        // the founder accepts it from the system message
        FamilyKit.switchTo(owner)
        val sys = FamilyKit.start(SystemMessageActivity::class.java)
        awaitText({ root(sys) }, "申请认证为《陇西李氏宗谱》中【李明】本人")
        click(root(sys), findContains(root(sys), "申请认证为")!!.text.toString())
        val md = next(sys, SystemMessageDetailActivity::class.java)
        md.findViewById<View>(R.id.btn_handle).performClick()
        FamilyKit.returnResult(sys, md)
        val claim = next(sys, ClaimDetailActivity::class.java)
        FamilyKit.settle()
        FamilyKit.opensDialog { claim.findViewById<View>(R.id.btn_accept).performClick() }
        clickInDialog("确定")
        awaitToast("已同意")

        FamilyKit.switchTo(me)
        FamilyKit.resume(t)
        StandInBackend.idleUntil { find(t, "李明").node.isActive == 1 }
        tap(t, "李明")
        assertEquals("取消我的认证", dialogRoot().findViewById<TextView>(R.id.btn_verify).text.toString())
    }

    @Test
    fun addingPastTheQuotaAsksForMore() {
        val (_, owner) = FamilyKit.newUser("李")
        val ot = FamilyKit.token(owner)
        val fid = FamilyKit.createFamily(ot, "李", "陇西李氏宗谱", "建国")
        // a new user's 100 places: the first person took one, 99 more members take the rest
        repeat(99) { i ->
            val r = FamilyKit.api("api/member/create", ot, JSONObject(mapOf("familyId" to fid, "surname" to "李",
                "givenName" to "子$i", "name" to "李子$i", "generation" to 2)).toString())
            check(r.getInt("code") == 200) { r.toString() }
        }
        assertEquals(0, StandInBackend.get("api/wallet/my", ot).getJSONObject("data").getInt("quota"))

        val t = treeFromHome("陇西李氏宗谱")
        awaitTree(t, "李建国")
        lateinit var e: MemberEditActivity
        FamilyKit.opensDialog { e = addRelative(t, "李建国", "添加儿子", "明") }
        assertNotNull(findContains(dialogRoot(), "入谱名额已用完"))
        assertNotNull(findContains(dialogRoot(), "本次还需 6 金币"))
        // no coins: 去充值 leads to the wallet, nothing was added
        clickInDialog("去充值")
        assertEquals(com.obdavia.jiapu.ui.mine.WalletActivity::class.java.name, FamilyKit.nextIntent(e).component!!.className)
        assertEquals(false, e.isFinishing)

        // sharing to WeChat earns 5 places, then the same save goes through
        FamilyKit.opensDialog { e.findViewById<View>(R.id.btn_save).performClick() }
        FamilyKit.opensDialog { clickInDialog("分享微信 +5") }
        dialogRoot().findViewById<View>(R.id.btn_share_wechat).performClick()
        awaitToast("名额已到账，请重新点击保存")
        e.findViewById<View>(R.id.btn_save).performClick()
        saved(t, e)
        awaitTree(t, "李明")
    }
}
