/*
 * Publishes and edits posts of the three kinds through their editors, then checks what the server
 * stored. The kinds are an image-text post with a picture and a category, a surname-culture post
 * with a picture inside its text, and a video post with a chosen cover. Editors are reached as a
 * user reaches them, from the Discovery tab's "+" and its type sheet. Pickers are answered through
 * DiscKit, and results are read back from the user's own posts or the by-surname list. Several
 * steps rewrite a post directly over the API, then reopen it in an editor to check how the content
 * is parsed into the form and written back on save.
 */
package com.obdavia.jiapu.ui.discovery

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridLayout
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.ui.discovery.DiscKit.api
import com.obdavia.jiapu.ui.discovery.DiscKit.row
import com.obdavia.jiapu.ui.discovery.DiscKit.until
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Publishing and editing an image-text post, a surname-culture post and a video post with its cover. */
@RunWith(RobolectricTestRunner::class)
class PostPublishTest {

    @Before
    fun setUp() {
        DiscKit.use()
    }

    /**
     * The view of the single DiscoveryFragment in the activity. single throws if there is none or
     * more than one.
     */
    private fun feedRoot(a: androidx.appcompat.app.AppCompatActivity) =
        a.supportFragmentManager.fragments.single { it is DiscoveryFragment }.requireView()

    /** From the Discovery tab's "+" to the editor behind [button] of the type sheet. */
    private fun <T : android.app.Activity> openEditor(a: androidx.appcompat.app.AppCompatActivity, button: Int, cls: Class<T>): T {
        // The idle call lets the type sheet show before its button is taken from the latest
        // dialog.
        feedRoot(a).findViewById<View>(R.id.fab_add).performClick()
        DiscKit.idle()
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        return DiscKit.next(a, cls)
    }

    /**
     * The user's own posts; the tests take index 0 as the latest one.
     */
    private fun myPosts(token: String) = (api("api/post/my", "GET", token) as JSONObject).getJSONArray("list")

    @Test
    fun publishAndEditImageTextPost() {
        val tag = "D4" + DiscKit.phone().takeLast(5)
        val (_, me) = DiscKit.newUser()
        val a = DiscKit.main("发现")
        val e = openEditor(a, R.id.btn_image_text, PostCreateImageTextActivity::class.java)
        val grid = e.findViewById<GridLayout>(R.id.gl_images)
        grid.getChildAt(grid.childCount - 1).performClick() // the "add" tile
        DiscKit.dialogItem("从相册选择")
        DiscKit.answerPicker(e, DiscKit.pngFile("a.png"))
        // Two children: the picked picture and the add tile after it.
        until { grid.childCount == 2 }
        e.findViewById<View>(R.id.ll_category).performClick()
        DiscKit.dialogItem("家族故事")
        e.findViewById<EditText>(R.id.et_content).setText("祖屋修好了$tag")
        e.findViewById<View>(R.id.btn_publish).performClick()
        // Publishing without the agreement ticked is refused before anything is sent.
        assertEquals("请先同意《谱天下用户使用服务协议》", DiscKit.toast())
        e.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        e.findViewById<View>(R.id.btn_publish).performClick()
        until { e.isFinishing }
        assertEquals("发布成功", DiscKit.toast())
        // The editor's result is handed back to the main activity so that the feed shows the new
        // post.
        DiscKit.returnResult(a, e)
        val feed = feedRoot(a).findViewById<RecyclerView>(R.id.rv_posts)
        until { row(feed, "祖屋修好了$tag") != null }
        val p = myPosts(me).getJSONObject(0)
        // The stored content is "#家族故事" on its own line followed by the text, with one image
        // attached.
        assertEquals("#家族故事\n祖屋修好了$tag", p.getString("content"))
        assertEquals(1, p.getJSONArray("images").length())

        // edit it from its card: the form comes back without the tag line, with the category kept
        row(feed, "祖屋修好了$tag")!!.findViewById<View>(R.id.iv_edit).performClick()
        val ed = DiscKit.next(a, PostCreateImageTextActivity::class.java)
        until { ed.findViewById<EditText>(R.id.et_content).text.toString() == "祖屋修好了$tag" }
        assertEquals("家族故事", ed.findViewById<android.widget.TextView>(R.id.tv_category).text.toString())
        ed.findViewById<EditText>(R.id.et_content).setText("祖屋翻新了$tag")
        ed.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        ed.findViewById<View>(R.id.btn_publish).performClick()
        until { ed.isFinishing }
        assertEquals("修改成功", DiscKit.toast())
        assertEquals("#家族故事\n祖屋翻新了$tag", myPosts(me).getJSONObject(0).getString("content"))
        // The edit updated the same post, so the user still has exactly one.
        assertEquals(1, myPosts(me).length())

        // a body line starting with an at-sign word is body, not a place: it shows and survives the edit
        val at = "#家族故事\n@张三 来了$tag"
        // The post is rewritten over the API so that its body starts with "@张三", which the editor
        // must keep as text.
        api("api/post/update", DiscKit.json("postId" to p.getLong("id"), "title" to "来了", "content" to at), me)
        val ae = DiscKit.open(PostCreateImageTextActivity::class.java, "postId" to p.getLong("id"))
        until { ae.findViewById<EditText>(R.id.et_content).text.isNotEmpty() }
        assertEquals("@张三 来了$tag", ae.findViewById<EditText>(R.id.et_content).text.toString())
        ae.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        ae.findViewById<View>(R.id.btn_publish).performClick()
        until { ae.isFinishing }
        // Saved without changes, the content comes back exactly as the API wrote it, category line
        // included.
        assertEquals(at, myPosts(me).getJSONObject(0).getString("content"))
    }

    @Test
    fun publishSurnamePostAndVideoWithCover() {
        val tag = "D4s" + DiscKit.phone().takeLast(5)
        val (_, me) = DiscKit.newUser()
        val a = DiscKit.main("发现")

        val s = openEditor(a, R.id.btn_surname, PostCreateSurnameActivity::class.java)
        s.findViewById<EditText>(R.id.et_content).setText("陈氏源出妫姓$tag")
        // a picture added in the editor goes in after the words
        s.findViewById<EditText>(R.id.et_content).setSelection(("陈氏源出妫姓$tag").length)
        s.findViewById<View>(R.id.btn_insert_image).performClick()
        DiscKit.answerPicker(s, DiscKit.pngFile("s.png"))
        // The picture sits in the text as U+FFFC, the object replacement character, right after
        // the words.
        until { s.findViewById<EditText>(R.id.et_content).text.toString() == "陈氏源出妫姓$tag\uFFFC" }
        s.findViewById<EditText>(R.id.et_content).text.append("\n北宋欧阳修")
        s.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        s.findViewById<View>(R.id.btn_publish).performClick()
        // Text, picture and agreement are all in place, yet publishing is refused until the
        // surname is filled.
        assertEquals("请填写要发表的姓氏", DiscKit.toast())
        s.findViewById<EditText>(R.id.et_surname).setText("陈")
        s.findViewById<View>(R.id.btn_publish).performClick()
        until { s.isFinishing }
        val bySurname = (api("api/post/bySurname?surname=陈", "GET", me) as JSONObject).getJSONArray("list")
        // Picks this run's post from all posts for 陈 by its text prefix; single fails on zero or
        // several matches.
        val sp = (0 until bySurname.length()).map { bySurname.getJSONObject(it) }.single { it.getString("content").startsWith("陈氏源出妫姓$tag") }
        assertEquals("陈氏文化贴", sp.getString("title"))
        // The server keeps a surname post as type 3, titled with the surname plus "氏文化贴".
        assertEquals(3, sp.getInt("type"))
        // its detail shows the picture inside the words, not its address
        val detail = DiscKit.open(PostDetailActivity::class.java, "postId" to sp.getLong("id"))
        val body = detail.findViewById<android.widget.TextView>(R.id.tv_content)
        // Exactly one ImageSpan, so the stored picture is drawn inside the text.
        until { (body.text as? android.text.Spanned)?.getSpans(0, body.text.length, android.text.style.ImageSpan::class.java)?.size == 1 }
        // the words after the picture keep their line, and the picture's marker is no tag
        assertEquals("陈氏源出妫姓$tag\uFFFC\n北宋欧阳修", body.text.toString())
        assertEquals(View.GONE, detail.findViewById<View>(R.id.ll_tags).visibility)
        // editing it brings the surname back from the title
        val se = DiscKit.open(PostCreateSurnameActivity::class.java, "postId" to sp.getLong("id"))
        until { se.findViewById<EditText>(R.id.et_content).text.toString() == "陈氏源出妫姓$tag\uFFFC\n北宋欧阳修" }
        assertEquals("陈", se.findViewById<EditText>(R.id.et_surname).text.toString())
        // a picture at the start of the body is no 声明: saving the edit keeps the content as it was
        val pic = "[img]/uploads/ancestor-1.png[/img]陈氏源出妫姓$tag"
        api("api/post/update", DiscKit.json("postId" to sp.getLong("id"), "title" to "陈氏文化贴", "content" to pic), me)
        val pe = DiscKit.open(PostCreateSurnameActivity::class.java, "postId" to sp.getLong("id"))
        // On load, the [img]…[/img] markup becomes a single U+FFFC at the front of the text.
        until { pe.findViewById<EditText>(R.id.et_content).text.toString() == "\uFFFC陈氏源出妫姓$tag" }
        pe.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        pe.findViewById<View>(R.id.btn_publish).performClick()
        until { pe.isFinishing }
        val edited = (api("api/post/bySurname?surname=陈", "GET", me) as JSONObject).getJSONArray("list")
        // Saved without changes, the stored content still equals pic.
        assertEquals(pic, (0 until edited.length()).map { edited.getJSONObject(it) }.single { it.getLong("id") == sp.getLong("id") }.getString("content"))
        // a declared post still shows its declaration's chip
        api("api/post/update", DiscKit.json("postId" to sp.getLong("id"), "title" to "陈氏文化贴", "content" to "[转载内容]\n$pic"), me)
        val tags = DiscKit.open(PostDetailActivity::class.java, "postId" to sp.getLong("id")).findViewById<android.widget.LinearLayout>(R.id.ll_tags)
        until { tags.childCount > 0 }
        // Exactly one chip, holding the declaration line as written.
        assertEquals(listOf("[转载内容]"), (0 until tags.childCount).map { (tags.getChildAt(it) as android.widget.TextView).text.toString() })

        val v = openEditor(a, R.id.btn_video, PostCreateVideoActivity::class.java)
        v.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        v.findViewById<View>(R.id.btn_publish).performClick()
        // Without a video, publish is refused even with the agreement ticked.
        assertEquals("请先选择视频", DiscKit.toast())
        v.findViewById<View>(R.id.fl_video).performClick()
        // A 4096-byte file picked with the type video/mp4.
        DiscKit.answerPicker(v, DiscKit.contentFile("clip.mp4", ByteArray(4096) { it.toByte() }, "video/mp4"))
        // The remove button turning visible marks the video as taken.
        until { v.findViewById<View>(R.id.btn_remove_video).visibility == View.VISIBLE }
        v.findViewById<View>(R.id.btn_pick_cover).performClick()
        DiscKit.dialogItem("从相册选择")
        DiscKit.answerPicker(v, DiscKit.pngFile("cover.png", 300, 400))
        // The picked cover leads to a confirm dialog before it is used.
        until { DiscKit.find(ShadowDialog.getLatestDialog().window!!.decorView, "使用此封面") != null }
        DiscKit.dialogClick("使用此封面")
        until { v.findViewById<View>(R.id.fl_cover_preview).visibility == View.VISIBLE }
        v.findViewById<EditText>(R.id.et_content).setText("宗祠落成$tag")
        v.findViewById<View>(R.id.btn_publish).performClick()
        until { v.isFinishing }
        assertEquals("发布成功", DiscKit.toast())
        val vp = myPosts(me).getJSONObject(0)
        assertEquals(2, vp.getInt("type"))
        assertTrue(vp.getString("videoUrl").startsWith("/uploads/"))
        assertTrue(vp.getString("coverUrl").startsWith("/uploads/"))
        // The 300 by 400 cover is stored as 720 by 960: both sides times 2.4, keeping the 3:4
        // shape.
        assertEquals(720, vp.getInt("coverWidth"))
        assertEquals(960, vp.getInt("coverHeight"))
    }
}
