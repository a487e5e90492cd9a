/*
 * Shows a master-disciple lineage as a zoomable tree and lets users edit it or claim members.
 * loadRights and loadTree start together in onCreate. loadTree hands the server's generation lists
 * to bindTree. bindTree fills the shared members and generationOf maps and links each disciple
 * under its master before handing the roots to FamilyTreeView. Taps, search, sibling sort and
 * claims all read those maps, so they reflect the last successful load. Every successful edit goes
 * through changedCallback or editLauncher, which set RESULT_OK and reload the tree.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityMasterTreeBinding
import com.obdavia.jiapu.databinding.DialogMasterClaimBinding
import com.obdavia.jiapu.databinding.DialogMasterMemberActionsBinding
import com.obdavia.jiapu.databinding.DialogSiblingSortBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.CnNum
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.NiceDialog
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.TreeAvatarCache
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toLongSafe
import com.obdavia.jiapu.widget.FamilyTreeView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 师承谱世系图：师父在上、弟子在下，同门按 sortOrder 排列；可缩放拖动、搜索定位。
 * 编委会 / 创建者点成员弹出操作（添加弟子、同门，排序，编辑，删除）；其他人点成员可申请认领。
 * 任何成员改动后以 RESULT_OK 返回（册谱页据此重排）。
 */
class MasterTreeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMasterTreeBinding
    private lateinit var session: SessionManager
    /**
     * Sent with every request; stays 0 when the intent has no "masterId" extra.
     */
    private var masterId = 0L
    private var masterName = ""
    /**
     * False until loadRights gets a 200 reply with an editor flag. If that call fails, it stays
     * false and member taps open the claim dialog instead of the actions sheet.
     */
    private var canEdit = false
    /**
     * Passed to setData as false on the first bind and true on every reload. Together with
     * canEdit, it also decides whether the first-member button can show.
     */
    private var treeLoaded = false

    /** Every member of the last load by id, with the generation it was listed under. */
    private val members = LinkedHashMap<Long, Map<String, Any?>>()
    /**
     * The generation under which each member id was listed. Sibling sort uses it to group roots,
     * and the claim dialog uses it for its generation label.
     */
    private val generationOf = HashMap<Long, Int>()

    /**
     * Registered as a field so it exists before the activity starts, as the activity result API
     * requires. An editor returning RESULT_OK is passed on to this activity's caller and triggers
     * a reload.
     */
    private val editLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK) { setResult(RESULT_OK); loadTree() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMasterTreeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        masterId = intent.getLongExtra("masterId", 0L)
        masterName = intent.getStringExtra("masterName") ?: ""

        binding.tvTitle.text = masterName.ifEmpty { "师承谱" }
        binding.ivBack.setOnClickListener { finish() }
        binding.ivSearch.setOnClickListener { showSearchDialog() }
        // Master lineages carry no member codes.
        binding.treeView.setShowCodeLine(false)
        // The node click callback's second argument is ignored; only the member id is used.
        binding.treeView.onNodeClick = { memberId, _ -> onMemberClick(memberId) }

        binding.btnLeft.text = "复位"
        binding.btnLeft.setOnClickListener { binding.treeView.resetView() }
        binding.btnCenter.text = "添加第一人"
        binding.btnCenter.visibility = View.GONE
        binding.btnCenter.setOnClickListener { showFirstMemberDialog() }
        binding.btnRight.text = "我的认领"
        binding.btnRight.setOnClickListener { showMyClaims() }

        // Both requests run at once and finish in either order, so each completion calls
        // updateCenterButton.
        loadRights()
        loadTree()
    }

    /** Committee members and the owner edit the lineage; the flags come from the master detail. */
    private fun loadRights() {
        RetrofitClient.api.masterDetail(masterId, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                // Numbers in these untyped maps are read as Double, hence 200.0 here and the
                // toInt() conversions elsewhere.
                if (body["code"] != 200.0) return
                val d = body["data"] as? Map<*, *> ?: return
                // Either flag being true grants editing; a missing or non-boolean flag counts as
                // false.
                val rights = d["isCommittee"] as? Boolean == true || d["isOwner"] as? Boolean == true
                runOnUiThread { canEdit = rights; updateCenterButton() }
            }
            // A failed rights request is dropped silently, which leaves the viewer in claim-only
            // mode.
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
        })
    }

    private fun updateCenterButton() {
        // Shown only for an editor after a load that produced no members. For example, if the
        // rights arrive before the tree, the button stays hidden until bindTree runs and calls
        // this again.
        binding.btnCenter.visibility = if (canEdit && treeLoaded && members.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun loadTree() {
        RetrofitClient.api.masterTree(masterId, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                // A null body or a non-200 code shows the server's msg if there is one, and leaves
                // the current tree unchanged.
                if (body == null || body["code"] != 200.0) {
                    runOnUiThread { toast(body?.get("msg")?.toString() ?: "加载失败") }
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val gens = (body["data"] as? Map<String, Any?>)?.get("generations") as? List<Map<String, Any?>> ?: emptyList()
                runOnUiThread { bindTree(gens) }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /** Disciples hang under their master (fatherId); members whose master is not listed are roots. */
    private fun bindTree(gens: List<Map<String, Any?>>) {
        // Cleared so that members removed on the server do not linger in tap, search or sort
        // lookups.
        members.clear(); generationOf.clear()
        val byId = LinkedHashMap<Long, FamilyTreeView.LayoutNode>()
        val avatars = mutableSetOf<String>()
        for ((idx, g) in gens.withIndex()) {
            // Uses the entry's own generation, otherwise its 1-based position: for example, a
            // third entry without the field becomes generation 3.
            val generation = (g["generation"] as? Double)?.toInt() ?: (idx + 1)
            @Suppress("UNCHECKED_CAST")
            val list = g["members"] as? List<Map<String, Any?>> ?: continue
            for (m in list) {
                val id = m["id"].toLongSafe()
                // Ids of 0 or below never reach members, byId or the tree.
                if (id <= 0) continue
                // A repeated id overwrites the earlier entry here and in byId, so the last listing
                // wins.
                members[id] = m
                generationOf[id] = generation
                val artName = (m["artName"] as? String).orEmpty()
                val node = FamilyTreeView.TreeNode(
                    id = id,
                    // The art name is shown when there is one, as on the detail page.
                    name = if (artName.isNotBlank()) artName else m["name"] as? String ?: "",
                    gender = (m["gender"] as? Double)?.toInt() ?: 1,
                    memberCode = "",
                    avatar = m["avatar"] as? String,
                    sortOrder = (m["sortOrder"] as? Double)?.toInt() ?: 0,
                    isAlive = (m["isAlive"] as? Double)?.toInt() ?: 1,
                    generation = generation
                )
                byId[id] = FamilyTreeView.LayoutNode(node)
                // Collected into a set, so a URL shared by several members is fetched once.
                node.avatar?.takeIf { it.isNotEmpty() }?.let { avatars.add(it) }
            }
        }
        val roots = mutableListOf<FamilyTreeView.LayoutNode>()
        for ((id, ln) in byId) {
            // The parent is found only if fatherId resolves to a member of this load; otherwise
            // the node becomes a root.
            val parent = byId[members[id]?.get("fatherId").toLongSafe()]
            // The identity check keeps a member whose fatherId is its own id from becoming its own
            // child; such a member is made a root instead.
            if (parent != null && parent !== ln) parent.children.add(ln) else roots.add(ln)
        }
        // sortBy is stable, so siblings with equal sortOrder keep the order the server listed them
        // in.
        byId.values.forEach { ln -> ln.children.sortBy { it.node.sortOrder } }
        roots.sortBy { it.node.sortOrder }
        // The lowest generation among the roots, for example 3 when roots sit at generations 3 and
        // 5; falls back to 1 when there are no roots.
        val startGeneration = roots.minOfOrNull { it.node.generation } ?: 1
        // treeLoaded is read here before being set, so only the very first bind passes false.
        binding.treeView.setData(roots, startGeneration, treeLoaded)
        treeLoaded = true
        updateCenterButton()
        // Avatars are requested after setData, so nodes appear at once and pick up images as they
        // arrive.
        loadAvatars(avatars)
    }

    /** The tree draws avatars only from the memory cache; missing ones are fetched here. */
    private fun loadAvatars(urls: Collection<String>) {
        // 58 dp in pixels: at density 3.0 this is 174, the size Glide decodes to.
        val size = (58 * resources.displayMetrics.density).toInt()
        for (url in urls) {
            // URLs already in the memory cache are not fetched again.
            if (TreeAvatarCache.get(url) != null) continue
            GlideSafe.of(this).asBitmap().load(ImageUrlHelper.fix(url)).override(size, size)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // A copy, since Glide may recycle its own bitmap once this target is cleared.
                        TreeAvatarCache.put(url, resource.copy(resource.config ?: Bitmap.Config.ARGB_8888, false))
                        // Redraws the tree so the newly cached avatar replaces the default
                        // drawing.
                        binding.treeView.invalidate()
                    }
                    // Nothing to release, since the cache holds its own copy rather than Glide's
                    // bitmap.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
    }

    /**
     * Returns the member's "name" field, not the art name shown on the tree node; empty when the
     * id is unknown or the field is missing.
     */
    private fun nameOf(id: Long): String = members[id]?.get("name") as? String ?: ""

    private fun onMemberClick(memberId: Long) {
        // Ignores ids that are not in the current load, for example after a reload has removed the
        // member.
        if (!members.containsKey(memberId)) return
        if (canEdit) showMemberActions(memberId) else showClaimDialog(memberId)
    }

    // ==================== search ====================

    private fun showSearchDialog() {
        val et = EditText(this).apply { hint = "输入姓名"; setSingleLine(true) }
        val box = FrameLayout(this).apply {
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, 0); addView(et)
        }
        AlertDialog.Builder(this)
            .setTitle("搜索成员")
            .setView(box)
            .setPositiveButton("搜索") { _, _ ->
                val kw = et.text.toString().trim()
                // An empty keyword is rejected locally and no request is sent.
                if (kw.isEmpty()) toast("请输入姓名") else searchMember(kw)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun searchMember(keyword: String) {
        RetrofitClient.api.masterMemberSearch(masterId, keyword).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                // data is the list itself, or a map holding it under "list".
                val raw = body?.get("data")
                @Suppress("UNCHECKED_CAST")
                val list = (raw as? List<Map<String, Any?>>)
                    ?: ((raw as? Map<*, *>)?.get("list") as? List<Map<String, Any?>>) ?: emptyList()
                runOnUiThread {
                    when {
                        // The code is checked only after the list is parsed, so on failure the
                        // parsed list is ignored.
                        body == null || body["code"] != 200.0 -> toast(body?.get("msg")?.toString() ?: "搜索失败")
                        list.isEmpty() -> toast("没有找到该成员")
                        // A single hit is centred directly, without a chooser.
                        list.size == 1 -> binding.treeView.highlightAndCenter(list[0]["id"].toLongSafe())
                        else -> {
                            // Each label is the name plus its generation in parentheses when it is
                            // above 0; a generation that is missing or 0 adds nothing.
                            val labels = list.map { m ->
                                val g = (m["generation"] as? Double)?.toInt() ?: 0
                                (m["name"] as? String ?: "") + if (g > 0) "（${CnNum.generation(g)}）" else ""
                            }
                            NiceDialog.choose(this@MasterTreeActivity, "🔍", "搜索结果", "共 ${list.size} 位", labels,
                                { which -> binding.treeView.highlightAndCenter(list[which]["id"].toLongSafe()) })
                        }
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    // ==================== member actions ====================

    private fun showMemberActions(memberId: Long) {
        val m = members[memberId] ?: return
        val b = DialogMasterMemberActionsBinding.inflate(layoutInflater)
        // A bottom-anchored, full-width dialog with a transparent background, so the layout draws
        // its own card.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(b.root)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
        // Gender 2 is treated as female, and any other value as male, both for the label and for
        // the fallback avatar.
        val gender = (m["gender"] as? Double)?.toInt() ?: 1
        b.tvName.text = nameOf(memberId)
        b.tvGender.text = if (gender == 2) "女" else "男"
        val avatar = (m["avatar"] as? String).orEmpty()
        val fallback = if (gender == 2) R.drawable.ic_avatar_tree_daughter else R.drawable.ic_avatar_tree_son
        if (avatar.isNotEmpty()) GlideSafe.of(this).load(ImageUrlHelper.fix(avatar)).placeholder(fallback).error(fallback).into(b.ivAvatar)
        else b.ivAvatar.setImageResource(fallback)

        // Each add button closes the sheet and opens the editor in create mode. The tapped member
        // is passed as targetMemberId, with memberId 0 and the relation type naming what to add.
        fun add(relationType: String) {
            dialog.dismiss()
            openEditor("create", 0L, memberId, relationType)
        }
        b.btnAddDiscipleMale.setOnClickListener { add("disciple_male") }
        b.btnAddDiscipleFemale.setOnClickListener { add("disciple_female") }
        b.btnAddElderBrother.setOnClickListener { add("elder_brother") }
        b.btnAddElderSister.setOnClickListener { add("elder_sister") }
        b.btnAddYoungerBrother.setOnClickListener { add("younger_brother") }
        b.btnAddYoungerSister.setOnClickListener { add("younger_sister") }
        b.btnSortSameLevel.setOnClickListener { dialog.dismiss(); showSiblingSort(memberId) }
        // Edit mode passes the tapped member as memberId, with no target and an empty relation
        // type.
        b.btnEditInfo.setOnClickListener { dialog.dismiss(); openEditor("edit", memberId, 0L, "") }
        b.btnDelete.setOnClickListener { dialog.dismiss(); confirmDelete(memberId) }
        dialog.show()
    }

    private fun openEditor(mode: String, memberId: Long, targetMemberId: Long, relationType: String) {
        // All five extras are always set; fields that do not apply are sent as 0 or an empty
        // string.
        val i = Intent(this, MasterMemberEditActivity::class.java)
        i.putExtra("mode", mode)
        i.putExtra("masterId", masterId)
        i.putExtra("memberId", memberId)
        i.putExtra("targetMemberId", targetMemberId)
        i.putExtra("relationType", relationType)
        editLauncher.launch(i)
    }

    private fun confirmDelete(memberId: Long) {
        AlertDialog.Builder(this)
            .setTitle("删除成员")
            .setMessage("确定删除「${nameOf(memberId)}」吗？")
            .setPositiveButton("删除") { _, _ ->
                RetrofitClient.api.masterMemberDelete(memberId, session.userId).enqueue(changedCallback("已删除", "删除失败") {})
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** Same-level members share the master (fatherId); roots share the generation. */
    private fun showSiblingSort(memberId: Long) {
        // The tapped member's fatherId, used to choose the sibling group.
        val fatherId = members[memberId]?.get("fatherId").toLongSafe()
        val gen = generationOf[memberId]
        // When the master is in this load, siblings are the members with the same fatherId.
        // Otherwise they are the roots of the same generation: with roots A and B at generation 1
        // and C at 2, sorting A lists A and B. The tapped member is always included.
        val siblings = members.filter { (id, m) ->
            val f = m["fatherId"].toLongSafe()
            if (fatherId > 0 && members.containsKey(fatherId)) f == fatherId
            else !members.containsKey(f) && generationOf[id] == gen
        }.values.sortedBy { (it["sortOrder"] as? Double)?.toInt() ?: 0 }.toMutableList()
        // Fewer than two members leaves nothing to reorder, so no dialog opens.
        if (siblings.size < 2) { toast("没有可排序的同门"); return }

        val b = DialogSiblingSortBinding.inflate(layoutInflater)
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(b.root)
        // 90% of the screen width; the height wraps the list.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        b.tvSortTitle.text = "同门排序"
        b.btnCancel.setOnClickListener { dialog.dismiss() }
        // siblings is the same mutable list that the arrow buttons reorder, so confirming saves
        // the order currently shown.
        b.btnConfirm.setOnClickListener { saveSiblingOrder(siblings, dialog) }
        // selfId marks the tapped member's row so it stands out while moving.
        renderSiblings(b.llSiblings, siblings, memberId)
        dialog.show()
    }

    private fun renderSiblings(ll: LinearLayout, list: MutableList<Map<String, Any?>>, selfId: Long) {
        // Every render rebuilds all rows from the list, which keeps each row's captured index in
        // step with its position.
        ll.removeAllViews()
        list.forEachIndexed { idx, sib ->
            val row = layoutInflater.inflate(R.layout.item_sibling_row, ll, false)
            val name = sib["name"] as? String ?: ""
            val gender = (sib["gender"] as? Double)?.toInt() ?: 1
            // The avatar circle shows the name's first character, or "?" for an empty name.
            row.findViewById<TextView>(R.id.tv_avatar).text = name.take(1).ifEmpty { "?" }
            row.findViewById<TextView>(R.id.tv_name).text = name
            row.findViewById<TextView>(R.id.tv_gender).text = if (gender == 2) "♀" else "♂"
            // The tapped member's row gets a tinted background.
            if (sib["id"].toLongSafe() == selfId) row.setBackgroundColor(0x14C9A961)
            val btnUp = row.findViewById<ImageView>(R.id.btn_up)
            val btnDown = row.findViewById<ImageView>(R.id.btn_down)
            // The arrows at either end are only dimmed, not disabled; the index checks in the
            // listeners make those taps do nothing.
            btnUp.alpha = if (idx == 0) 0.3f else 1f
            btnDown.alpha = if (idx == list.size - 1) 0.3f else 1f
            // Every swap re-renders the list, so the captured idx always matches the order shown.
            btnUp.setOnClickListener {
                // Swaps with the row above, then re-renders so the indexes and dimmed arrows
                // follow the new order.
                if (idx > 0) { java.util.Collections.swap(list, idx, idx - 1); renderSiblings(ll, list, selfId) }
            }
            btnDown.setOnClickListener {
                if (idx < list.size - 1) { java.util.Collections.swap(list, idx, idx + 1); renderSiblings(ll, list, selfId) }
            }
            ll.addView(row)
        }
    }

    private fun saveSiblingOrder(list: List<Map<String, Any?>>, dialog: Dialog) {
        // Ids are sent in on-screen order; any id of 0 or below is dropped from the request.
        val ids = list.map { it["id"].toLongSafe() }.filter { it > 0 }
        val body = mutableMapOf<String, Any>("masterId" to masterId, "userId" to session.userId, "memberIds" to ids)
        // The dialog closes only on success, so a failed save can be confirmed again.
        RetrofitClient.api.masterMemberReorder(body).enqueue(changedCallback("排序已保存", "保存失败") { dialog.dismiss() })
    }

    // ==================== first member ====================

    private fun showFirstMemberDialog() {
        // Built in code: a name field, a numeric generation field and a gender choice that
        // defaults to male.
        val density = resources.displayMetrics.density
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (16 * density).toInt()
            setPadding(pad, pad, pad, 0)
        }
        val etName = EditText(this).apply { hint = "姓名"; setSingleLine(true) }
        val etGen = EditText(this).apply {
            hint = "第几代"; setSingleLine(true); inputType = android.text.InputType.TYPE_CLASS_NUMBER
        }
        val rg = android.widget.RadioGroup(this).apply { orientation = LinearLayout.HORIZONTAL }
        val rbMale = android.widget.RadioButton(this).apply { id = View.generateViewId(); text = "男"; isChecked = true }
        val rbFemale = android.widget.RadioButton(this).apply { id = View.generateViewId(); text = "女" }
        rg.addView(rbMale); rg.addView(rbFemale)
        box.addView(etName); box.addView(etGen); box.addView(rg)
        AlertDialog.Builder(this)
            .setTitle("添加第一人")
            .setView(box)
            .setPositiveButton("保存") { _, _ ->
                val name = etName.text.toString().trim()
                // Empty or non-numeric input gives generation 1, and coerceAtLeast(1) below raises
                // 0 to 1.
                val gen = etGen.text.toString().trim().toIntOrNull() ?: 1
                // With an empty name, only a toast appears and no request is sent.
                if (name.isEmpty()) { toast("请填写姓名"); return@setPositiveButton }
                // Gender is sent as 2 for female and 1 otherwise, matching how the tree reads it.
                val body = mutableMapOf<String, Any>(
                    "masterId" to masterId, "userId" to session.userId, "name" to name,
                    "gender" to (if (rbFemale.isChecked) 2 else 1), "generation" to gen.coerceAtLeast(1)
                )
                // On success the reload fills members, which hides the first-member button again.
                RetrofitClient.api.masterFirstMember(body).enqueue(changedCallback("添加成功", "添加失败") {})
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ==================== claim ====================

    private fun showClaimDialog(memberId: Long) {
        // A centred dialog 90% of the screen wide with a transparent background.
        val b = DialogMasterClaimBinding.inflate(layoutInflater)
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(b.root)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val name = nameOf(memberId)
        // The seal shows the first character of the member's name, which is empty when the name is
        // missing.
        b.tvSeal.text = name.take(1)
        b.tvTargetName.text = name
        // Left blank when no generation is known for the id.
        b.tvTargetGeneration.text = generationOf[memberId]?.let { CnNum.generation(it) } ?: ""
        b.tvClose.setOnClickListener { dialog.dismiss() }
        b.btnCancel.setOnClickListener { dialog.dismiss() }
        b.btnSubmit.setOnClickListener {
            // When LoginPrompt.require returns false, the submit stops here and nothing is sent.
            if (!LoginPrompt.require(this)) return@setOnClickListener
            val realName = b.etRealName.text.toString().trim()
            val phone = b.etPhone.text.toString().trim()
            if (realName.isEmpty()) { toast("请填写真实姓名"); return@setOnClickListener }
            // Only the length is checked here: the trimmed phone must be exactly 11 characters.
            if (phone.length != 11) { toast("请输入 11 位手机号"); return@setOnClickListener }
            val body = mutableMapOf<String, Any>(
                "masterId" to masterId, "memberId" to memberId, "userId" to session.userId,
                "realName" to realName, "phone" to phone
            )
            // Disabled while the request is in flight, so repeated taps do not send duplicates;
            // both callbacks enable it again.
            b.btnSubmit.isEnabled = false
            RetrofitClient.api.masterMemberClaimApply(body).enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    val r = response.body()
                    runOnUiThread {
                        b.btnSubmit.isEnabled = true
                        // On failure the dialog stays open with the entered details, so the user
                        // can submit again.
                        if (r != null && r["code"] == 200.0) { toast("认领申请已提交，等待编委会审核"); dialog.dismiss() }
                        else toast(r?.get("msg")?.toString() ?: "提交失败")
                    }
                }
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    runOnUiThread { b.btnSubmit.isEnabled = true; toast("网络错误：${t.message}") }
                }
            })
        }
        dialog.show()
    }

    private fun showMyClaims() {
        // Claims belong to the logged-in user; when LoginPrompt.require returns false, no request
        // is made.
        if (!LoginPrompt.require(this)) return
        RetrofitClient.api.masterMemberClaimMy(masterId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                // data is the list itself, or a map holding it under "list".
                val raw = body?.get("data")
                @Suppress("UNCHECKED_CAST")
                val list = (raw as? List<Map<String, Any?>>)
                    ?: ((raw as? Map<*, *>)?.get("list") as? List<Map<String, Any?>>) ?: emptyList()
                runOnUiThread {
                    if (body == null || body["code"] != 200.0) { toast(body?.get("msg")?.toString() ?: "加载失败"); return@runOnUiThread }
                    if (list.isEmpty()) { NiceDialog.alert(this@MasterTreeActivity, "🙋", "我的认领", "暂无认领记录"); return@runOnUiThread }
                    val text = list.joinToString("\n") { c ->
                        val who = (c["memberName"] as? String).orEmpty().ifEmpty { nameOf(c["memberId"].toLongSafe()) }
                        // Status 1 is approved, 2 is rejected, and any other or missing value is
                        // shown as under review.
                        val st = when ((c["status"] as? Double)?.toInt() ?: 0) { 1 -> "已通过"; 2 -> "已拒绝"; else -> "审核中" }
                        "$who：$st"
                    }
                    NiceDialog.alert(this@MasterTreeActivity, "🙋", "我的认领", text)
                    // Centres the first claim's member, but only when that member is present in
                    // the current tree.
                    list.firstOrNull()?.get("memberId").toLongSafe().takeIf { members.containsKey(it) }
                        ?.let { binding.treeView.highlightAndCenter(it) }
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /** A 200 reply marks the result RESULT_OK, runs onOk and reloads the tree. */
    private fun changedCallback(okMsg: String, failMsg: String, onOk: () -> Unit) = object : Callback<Map<String, Any>> {
        // Shared by delete, reorder and first-member saves, so all three report and refresh the
        // same way.
        override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
            val body = response.body()
            runOnUiThread {
                if (body != null && body["code"] == 200.0) {
                    // RESULT_OK is set before onOk and the reload, so the caller learns of the
                    // change even if the reload fails.
                    toast(okMsg); setResult(RESULT_OK); onOk(); loadTree()
                } else toast(body?.get("msg")?.toString() ?: failMsg)
            }
        }
        // On a network failure no result is set, onOk does not run and the tree is not reloaded,
        // so an open sort dialog stays up for another try.
        override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
            runOnUiThread { toast("网络错误：${t.message}") }
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
