/*
 * Shows a family's lineage tree and a per-member action sheet, loading all data through
 * RetrofitClient calls whose results are applied via runOnUiThread. onCreate reads the family and
 * permission extras; once viewing is granted, loadTree fetches the generations and bindTree links
 * each member to its father into LayoutNode roots for FamilyTreeView. loadAvatars then fills
 * TreeAvatarCache and redraws. Tapping a node fetches the member's detail and opens either the
 * committee action sheet or a read-only info sheet. A successful delete, claim cancel or sibling
 * reorder calls loadTree again, and onResume reloads after returning from the edit screens.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityFamilyTreeBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.FamilyViewApplyHelper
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
 * 家谱树图：逐代展开的世系树，可缩放拖动、搜索定位；点成员弹出成员面板
 * （编委：增加亲属 / 编辑 / 删除 / 兄弟姐妹排序；其他人：只读详情、认证本人、推算五福）。
 */
class FamilyTreeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFamilyTreeBinding
    /**
     * Supplies userId and nickname for the requests and forms below.
     */
    private lateinit var session: SessionManager

    /**
     * Sent with every tree, search and write request. It stays 0 when the caller passes no extra.
     */
    private var familyId: Long = 0
    private var familyName: String = ""
    private var familySurname: String = ""       // 添加 / 编辑成员时预填姓氏
    private var currentIsCommittee: Boolean = false  // 编委可编辑成员（由详情页 canEdit 传入）
    /**
     * Defaults to true when the extra is absent, so such callers skip the view-apply flow
     * entirely.
     */
    private var canViewDetail: Boolean = true
    private var viewGranted = false              // 可查看（直接可看或浏览申请已放行）
    private var treeLoaded = false               // 首次加载后保留用户的缩放与拖动
    /**
     * Starts true to match the initial "隐藏编号" label. btnRight flips it together with the tree view
     * and the label.
     */
    private var showCode = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFamilyTreeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        // All launch parameters come from the intent, and missing strings become empty strings.
        familyId = intent.getLongExtra("familyId", 0)
        familyName = intent.getStringExtra("familyName") ?: ""
        familySurname = intent.getStringExtra("familySurname") ?: ""
        currentIsCommittee = intent.getBooleanExtra("canEdit", false)
        canViewDetail = intent.getBooleanExtra("canViewDetail", true)

        binding.tvTitle.text = familyName
        binding.ivBack.setOnClickListener { finish() }
        binding.ivSearch.setOnClickListener { showSearchDialog() }
        // The isSpouse flag from the tapped card travels on to the sheet. It decides whether
        // add-relation buttons appear and which delete warning is shown.
        binding.treeView.onNodeClick = { memberId, isSpouse -> showMemberDialog(memberId, isSpouse) }

        binding.btnLeft.text = "复位"
        // Resets the tree view's zoom and pan.
        binding.btnLeft.setOnClickListener { binding.treeView.resetView() }
        binding.btnRight.text = "隐藏编号"
        binding.btnRight.setOnClickListener {
            showCode = !showCode
            // The tree view's code line and this button's label are toggled together, so they stay
            // in step.
            binding.treeView.setShowCodeLine(showCode)
            binding.btnRight.text = if (showCode) "隐藏编号" else "显示编号"
        }
        // 空树时编委从这里添加首位成员
        binding.btnCenter.text = "添加首位成员"
        // Starts hidden. bindTree shows it only for committee members when the loaded tree has no
        // members.
        binding.btnCenter.visibility = View.GONE
        binding.btnCenter.setOnClickListener {
            // FamilyProfileActivity handles the first member. When the user returns, onResume
            // reloads and the button hides again once members exist.
            startActivity(Intent(this, FamilyProfileActivity::class.java).apply {
                putExtra("familyId", familyId)
                putExtra("openFirstMember", true)
            })
        }

        // 不可直接查看 → 先走浏览申请引导，放行后再加载；未放行则关闭
        if (canViewDetail) {
            // No load is started here. onResume follows onCreate in the lifecycle and performs the
            // first loadTree now that the flag is set.
            viewGranted = true
        } else {
            // Until the grant callback runs, viewGranted stays false, so onResume does not load.
            // The callback sets the flag and loads once itself, and a refusal finishes the
            // activity.
            FamilyViewApplyHelper.checkAndGuide(this, familyId, { viewGranted = true; loadTree() }, { finish() })
        }
    }

    /** 回到页面（编辑、添加成员后）重新拉取树图 */
    override fun onResume() {
        super.onResume()
        // Each return to the screen refetches both the tree and the generation names.
        if (viewGranted) loadTree()
    }

    private fun loadTree() {
        // The tree request carries the current userId alongside familyId.
        RetrofitClient.api.memberTree(familyId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val body = response.body() as? Map<String, Any>
                // When the response reports a view denial, the apply guide runs again. Its grant
                // callback reloads, and its cancel callback closes the screen.
                if (FamilyViewApplyHelper.isDenied(body)) {
                    runOnUiThread {
                        FamilyViewApplyHelper.checkAndGuide(this@FamilyTreeActivity, familyId, { loadTree() }, { finish() })
                    }
                    return
                }
                // The status is matched against the Double 200.0. Any other code shows the
                // server's msg, or the fallback text when msg is absent.
                if (body == null || body["code"] != 200.0) {
                    runOnUiThread { toast(body?.get("msg")?.toString() ?: "加载失败") }
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any?> ?: return
                @Suppress("UNCHECKED_CAST")
                val gens = data["generations"] as? List<Map<String, Any?>> ?: emptyList()
                // Binding happens on the UI thread because it touches the tree view and the center
                // button.
                runOnUiThread { bindTree(gens) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
        // Started right after the tree request without waiting for it, so the two responses may
        // arrive in either order. Names are applied to the view separately.
        loadGenerationNames()
    }

    /** 世代标签旁显示字辈 */
    private fun loadGenerationNames() {
        // Fetches the generation-name list used for labels beside each generation row.
        RetrofitClient.api.generationList(familyId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                val list = (body["data"] as? Map<*, *>)?.get("list") as? List<*> ?: return
                val names = mutableMapOf<Int, String>()
                for (item in list) {
                    val m = item as? Map<*, *> ?: continue
                    // seqNo arrives as a Double and is truncated. A missing value gives 0, which
                    // the filter below drops.
                    val seq = (m["seqNo"] as? Double)?.toInt() ?: 0
                    val name = (m["generationName"] as? String)?.trim().orEmpty()
                    // Example: an item {seqNo: 3.0, generationName: " 德 "} yields names[3] = "德".
                    // A later item with the same seqNo overwrites the earlier one.
                    if (seq > 0 && name.isNotEmpty()) names[seq] = name
                }
                runOnUiThread { binding.treeView.setGenerationNames(names) }
            }
            // Failures are ignored, and the tree is simply shown without generation names.
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /**
     * 成员按 fatherId 挂到父亲（或父亲所在配偶卡）下面，找不到父亲的作为根；
     * 配偶挂在本人右侧。兄弟姐妹按 sortOrder 排列。
     */
    private fun bindTree(gens: List<Map<String, Any?>>) {
        // A LinkedHashMap keeps the server's order of generations and members, so the root order
        // follows the response order.
        val byId = LinkedHashMap<Long, FamilyTreeView.LayoutNode>()
        // Maps each spouse id to the card that holds that spouse, so a fatherId that names someone
        // shown as a spouse still finds a parent card.
        val bySpouseId = HashMap<Long, FamilyTreeView.LayoutNode>()
        val fatherOf = HashMap<Long, Long>()
        val avatars = mutableSetOf<String>()
        for (g in gens) {
            // A generation without a number is treated as generation 1.
            val generation = (g["generation"] as? Double)?.toInt() ?: 1
            @Suppress("UNCHECKED_CAST")
            val members = g["members"] as? List<Map<String, Any?>> ?: continue
            for (m in members) {
                val node = treeNode(m, generation, false)
                // Members whose id is 0 or negative are dropped entirely, together with their
                // spouse card.
                if (node.id <= 0) continue
                @Suppress("UNCHECKED_CAST")
                val spouse = (m["spouse"] as? Map<String, Any?>)?.let { treeNode(it, generation, true) }
                val ln = FamilyTreeView.LayoutNode(node, spouse)
                byId[node.id] = ln
                // A spouse with id 0 or less is still drawn on the card but cannot be found as a
                // father.
                if (spouse != null && spouse.id > 0) bySpouseId[spouse.id] = ln
                // Fathers are linked in a second pass, because a father may appear later in the
                // response than his child.
                fatherOf[node.id] = toLongSafe(m["fatherId"])
                // The set removes duplicate avatar URLs, so each image is requested once per bind.
                node.avatar?.takeIf { it.isNotEmpty() }?.let { avatars.add(it) }
                spouse?.avatar?.takeIf { it.isNotEmpty() }?.let { avatars.add(it) }
            }
        }
        val roots = mutableListOf<FamilyTreeView.LayoutNode>()
        // Second pass: each card is attached under its father's card, or becomes a root.
        for ((id, ln) in byId) {
            val fid = fatherOf[id] ?: 0L
            // A fatherId of 0 or less means no father. Otherwise the member cards are searched
            // first, then the spouse index.
            val parent = if (fid > 0) byId[fid] ?: bySpouseId[fid] else null
            // The identity check makes a card whose fatherId points at itself or its own spouse a
            // root instead of its own child. A father absent from the data also makes a root.
            if (parent != null && parent !== ln) parent.children.add(ln) else roots.add(ln)
        }
        // Children are ordered by sortOrder ascending. The sort is stable, so ties keep the
        // response order. Roots are not reordered.
        byId.values.forEach { ln -> ln.children.sortBy { it.node.sortOrder } }
        // Example: roots in generations 3 and 5 give startGeneration 3. With no roots the value is
        // 1.
        val startGeneration = roots.minOfOrNull { it.node.generation } ?: 1
        // The first call passes false and every later reload passes true.
        binding.treeView.setData(roots, startGeneration, treeLoaded)
        treeLoaded = true
        // An empty byId means no member had a positive id.
        binding.btnCenter.visibility = if (currentIsCommittee && byId.isEmpty()) View.VISIBLE else View.GONE
        // Avatars are requested after setData, so the tree draws immediately and the missing
        // images appear as they arrive.
        loadAvatars(avatars)
    }

    /**
     * Builds one TreeNode from a member map. Numbers arrive as Double and are truncated to Int.
     * Defaults are gender 2 for spouse cards and 1 otherwise, isAlive 1, isActive 0, sortOrder 0,
     * and empty name and code.
     */
    private fun treeNode(m: Map<String, Any?>, generation: Int, isSpouse: Boolean) = FamilyTreeView.TreeNode(
        id = toLongSafe(m["id"]),
        name = m["name"] as? String ?: "",
        gender = (m["gender"] as? Double)?.toInt() ?: (if (isSpouse) 2 else 1),
        memberCode = m["memberCode"] as? String ?: "",
        avatar = m["avatar"] as? String,
        isSpouse = isSpouse,
        sortOrder = (m["sortOrder"] as? Double)?.toInt() ?: 0,
        isAlive = (m["isAlive"] as? Double)?.toInt() ?: 1,
        isActive = (m["isActive"] as? Double)?.toInt() ?: 0,
        motherId = toLongSafe(m["motherId"]),
        generation = generation
    )

    /** 树图只从内存缓存取头像：缺的在这里下载后放入缓存再重绘 */
    private fun loadAvatars(urls: Collection<String>) {
        // Example: at density 3.0 the target is 174 px square, and override makes Glide decode at
        // that size instead of the full image.
        val size = (58 * resources.displayMetrics.density).toInt()
        for (url in urls) {
            // URLs already in the cache are skipped, so reloads do not download them again.
            if (TreeAvatarCache.get(url) != null) continue
            // The request uses the URL passed through ImageUrlHelper.fix, while the cache key is
            // the raw URL taken from the member data.
            GlideSafe.of(this).asBitmap().load(ImageUrlHelper.fix(url)).override(size, size)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // A copy, since Glide may recycle its own bitmap once this target is cleared.
                        TreeAvatarCache.put(url, resource.copy(resource.config ?: Bitmap.Config.ARGB_8888, false))
                        // A redraw lets the tree view pick up the newly cached bitmap.
                        binding.treeView.invalidate()
                    }
                    // Nothing needs releasing here, because the cache holds its own copy rather
                    // than Glide's bitmap.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
    }

    // ==================== 搜索 ====================

    private fun showSearchDialog() {
        // Blank or whitespace-only input starts no search.
        NiceDialog.input(this, "🔍", "搜索成员", "", "", "输入姓名", "搜索", { kw ->
            val keyword = kw.trim()
            if (keyword.isNotEmpty()) searchMember(keyword)
        })
    }

    private fun searchMember(keyword: String) {
        // Searches by name within the family. The result only moves the view and does not change
        // the tree data.
        RetrofitClient.api.memberSearch(familyId, keyword).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                if (body == null || body["code"] != 200.0) {
                    runOnUiThread { toast(body?.get("msg")?.toString() ?: "搜索失败") }
                    return
                }
                // The list is accepted either as data.list or as data itself being a list.
                val list = ((body["data"] as? Map<*, *>)?.get("list") as? List<*>)
                    ?: (body["data"] as? List<*>) ?: emptyList<Any>()
                // Entries that are not maps, or whose id is 0 or less, are discarded before
                // counting matches.
                val found = list.mapNotNull { it as? Map<*, *> }.filter { toLongSafe(it["id"]) > 0 }
                runOnUiThread {
                    // A single match centers directly. Several matches open a chooser whose index
                    // i maps back to found[i]. For example, name "张三" with code "A12" is listed as
                    // "张三（A12）", and with an empty code as just "张三".
                    when (found.size) {
                        0 -> toast("没有找到该成员")
                        1 -> binding.treeView.highlightAndCenter(toLongSafe(found[0]["id"]))
                        else -> NiceDialog.choose(this@FamilyTreeActivity, "🔍", "选择成员", "",
                            found.map { m ->
                                val code = m["memberCode"] as? String ?: ""
                                (m["name"] as? String ?: "") + if (code.isNotEmpty()) "（$code）" else ""
                            },
                            { i -> binding.treeView.highlightAndCenter(toLongSafe(found[i]["id"])) })
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    // ==================== 成员面板 ====================

    // 拉成员详情后弹出成员操作面板
    private fun showMemberDialog(memberId: Long, isSpouse: Boolean) {
        // A failed status or missing data ends silently. Only a network failure shows a toast.
        RetrofitClient.api.memberDetail(memberId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any?> ?: return
                // The sheet opens only after the detail arrives, so the buttons reflect the
                // server's current flags.
                runOnUiThread { showMemberSheet(data, isSpouse) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { toast("加载失败：${t.message}") } }
        })
    }

    /**
     * Committee users get the editing sheet. Everyone else is routed to the read-only info dialog.
     */
    private fun showMemberSheet(data: Map<String, Any?>, isSpouse: Boolean) {
        // 非编委 → 只读详情弹窗（不显示编辑入口），避免误入编辑
        if (!currentIsCommittee) { showMemberInfoDialog(data); return }
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_member_actions, null)
        val currentId = toLongSafe(data["id"])
        val name = data["name"] as? String ?: ""
        val code = data["memberCode"] as? String ?: ""
        // Only gender 2 is shown as female. Any other or missing value is shown as male.
        val gender = (data["gender"] as? Double)?.toInt() ?: 1
        // Presence of a non-null "father" key decides this. The sibling buttons and sibling
        // sorting both require a father.
        val hasFather = data["father"] != null
        val mother = data["mother"]
        val hasSpouse = data["spouse"] != null
        // A canDelete value that is not a Boolean counts as false.
        val canDelete = data["canDelete"] as? Boolean ?: false
        // A missing canAddRelation allows adding relations. A missing canDelete hides the delete
        // button.
        val canAddRelation = data["canAddRelation"] as? Boolean ?: true
        val avatar = data["avatar"] as? String ?: ""

        // 兄弟姐妹按钮：有父亲才显示
        view.findViewById<android.view.View>(R.id.btn_add_elder_brother).visibility =
            if (hasFather) android.view.View.VISIBLE else android.view.View.GONE
        view.findViewById<android.view.View>(R.id.btn_add_younger_brother).visibility =
            if (hasFather) android.view.View.VISIBLE else android.view.View.GONE
        view.findViewById<android.view.View>(R.id.btn_add_elder_sister).visibility =
            if (hasFather) android.view.View.VISIBLE else android.view.View.GONE
        view.findViewById<android.view.View>(R.id.btn_add_younger_sister).visibility =
            if (hasFather) android.view.View.VISIBLE else android.view.View.GONE

        view.findViewById<TextView>(R.id.tv_name).text = name
        view.findViewById<TextView>(R.id.tv_code).text = "编号：$code"
        // Any value other than 2 is labelled male.
        view.findViewById<TextView>(R.id.tv_gender).text = if (gender == 2) "♀ 女" else "♂ 男"

        // Without an avatar, the image view keeps whatever the layout defines and has no click
        // handler.
        if (avatar.isNotEmpty()) {
            val iv = view.findViewById<android.widget.ImageView>(R.id.iv_avatar)
            GlideSafe.of(this)
                .load(ImageUrlHelper.fix(avatar))
                .placeholder(android.R.drawable.ic_menu_myplaces)
                .into(iv)
            // Tapping the avatar opens the preview with that single image.
            iv.setOnClickListener { previewImages(listOf(avatar), 0) }
        }

        // 添加关系入口：非配偶卡且允许添加关系时显示
        val showAddBlock = !isSpouse && canAddRelation
        // 编辑按钮：始终显示
        val btnEdit = view.findViewById<android.widget.TextView>(R.id.btn_edit_info)
        // After editing, returning to this screen triggers onResume, which reloads the tree.
        btnEdit.visibility = android.view.View.VISIBLE
        btnEdit.setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(this, MemberEditActivity::class.java).apply {
                putExtra("mode", "edit")
                putExtra("familyId", familyId)
                putExtra("memberId", currentId)
                putExtra("familySurname", familySurname)
            })
        }

        // 兄弟姐妹排序：本人有父亲（才有同胞可排）时显示
        val btnSortSiblings = view.findViewById<android.widget.TextView>(R.id.btn_sort_siblings)
        if (hasFather) {
            btnSortSiblings.visibility = android.view.View.VISIBLE
            btnSortSiblings.setOnClickListener {
                dialog.dismiss()
                // openSiblingSort fetches the member again and builds its list from that second
                // response.
                openSiblingSort(currentId)
            }
        } else {
            btnSortSiblings.visibility = android.view.View.GONE
        }

        // 删除：仅编委 + canDelete=true 时可见
        val btnDelete = view.findViewById<android.view.View>(R.id.btn_delete)
        // Non-committee users have already returned above, so within this method canDelete alone
        // decides visibility.
        if (currentIsCommittee && canDelete) {
            btnDelete.visibility = android.view.View.VISIBLE
            btnDelete.setOnClickListener {
                dialog.dismiss()
                // The spouse flag of the tapped card chooses which warning text the confirmation
                // shows.
                confirmDelete(currentId, name, isSpouse)
            }
        } else {
            btnDelete.visibility = android.view.View.GONE
        }

        val llActions = view.findViewById<LinearLayout>(R.id.ll_actions)
        // When the block is hidden, none of the add-relation listeners are attached.
        if (!showAddBlock) {
            llActions.visibility = android.view.View.GONE
        } else {
            llActions.visibility = android.view.View.VISIBLE
            // 父亲按钮：已有父亲时隐藏
            view.findViewById<android.view.View>(R.id.btn_add_father).visibility =
                if (hasFather) android.view.View.GONE else android.view.View.VISIBLE
            // 配偶按钮
            val btnSpouse = view.findViewById<TextView>(R.id.btn_add_spouse)
            btnSpouse.visibility = android.view.View.VISIBLE
            // An existing spouse only changes the label. Adding another spouse stays possible.
            btnSpouse.text = if (hasSpouse) "增加配偶（二房/三房…）" else "增加配偶"

            // Each button passes a relationType string that MemberEditActivity receives along with
            // the tapped member's id.
            view.findViewById<android.view.View>(R.id.btn_add_father).setOnClickListener {
                dialog.dismiss(); onAddRelation(currentId, "father")
            }
            view.findViewById<android.view.View>(R.id.btn_add_spouse).setOnClickListener {
                dialog.dismiss(); onAddRelation(currentId, "spouse")
            }
            view.findViewById<android.view.View>(R.id.btn_add_elder_brother).setOnClickListener {
                dialog.dismiss(); onAddRelation(currentId, "elder_brother")
            }
            view.findViewById<android.view.View>(R.id.btn_add_younger_brother).setOnClickListener {
                dialog.dismiss(); onAddRelation(currentId, "younger_brother")
            }
            view.findViewById<android.view.View>(R.id.btn_add_elder_sister).setOnClickListener {
                dialog.dismiss(); onAddRelation(currentId, "elder_sister")
            }
            view.findViewById<android.view.View>(R.id.btn_add_younger_sister).setOnClickListener {
                dialog.dismiss(); onAddRelation(currentId, "younger_sister")
            }
            view.findViewById<android.view.View>(R.id.btn_add_son).setOnClickListener {
                dialog.dismiss(); onAddRelation(currentId, "son")
            }
            view.findViewById<android.view.View>(R.id.btn_add_daughter).setOnClickListener {
                dialog.dismiss(); onAddRelation(currentId, "daughter")
            }
        }

        dialog.setContentView(view)
        dialog.show()
    }

    /** 跳转到 MemberEditActivity 的 create 模式，预填关联的人 */
    private fun onAddRelation(targetMemberId: Long, relationType: String) {
        // The tapped member becomes targetMemberId, and the surname is passed on for prefilling
        // the new member's name.
        startActivity(Intent(this, MemberEditActivity::class.java).apply {
            putExtra("mode", "create")
            putExtra("familyId", familyId)
            putExtra("targetMemberId", targetMemberId)
            putExtra("relationType", relationType)
            putExtra("familySurname", familySurname)
        })
    }

    /** 删除成员确认：文案区分本族成员/配偶 */
    private fun confirmDelete(memberId: Long, name: String, isSpouseCard: Boolean) {
        // The text depends on the card type because deleting a clan member also removes their
        // spouses and descendants, while deleting a spouse removes only that person.
        val msg = if (isSpouseCard)
            "确定删除【$name】吗？\n\nTA 是嫁入/娶入的配偶，**只会删除 TA 本人**，\n族内其他成员及其后代都不受影响。"
        else
            "确定删除【$name】吗？\n\nTA 是本族成员，删除后 **TA 本人、全部配偶和所有后代** 都会一起删除，\n此操作不可恢复。"

        // The negative button has no listener and only dismisses the dialog.
        android.app.AlertDialog.Builder(this)
            .setTitle("删除成员")
            .setMessage(msg)
            .setPositiveButton("删除") { _, _ -> doDeleteMember(memberId) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doDeleteMember(memberId: Long) {
        val userId = session.userId
        // Deletion sends the current userId alongside the member id.
        RetrofitClient.api.memberDelete(memberId, userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                runOnUiThread {
                    // On success the tree is reloaded, so the removed cards disappear from the
                    // view.
                    if (body != null && body["code"] == 200.0) {
                        toast("已删除")
                        loadTree()
                    } else toast(body?.get("msg")?.toString() ?: "删除失败")
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { toast("网络错误：${t.message}") } }
        })
    }

    /**
     * 非编委只读的成员详情弹窗：
     * 头像 / 姓名 / 编号 / 班辈名 / 所在地区 / 出生日期 / 状态(在世/已故+忌日) / 照片墙 / 备注 / 认证按钮 / 五福
     */
    private fun showMemberInfoDialog(data: Map<String, Any?>) {
        // Builds the read-only info sheet from the detail map fetched by showMemberDialog.
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_member_info, null)
        val name = data["name"] as? String ?: ""
        val avatar = data["avatar"] as? String ?: ""
        val code = data["memberCode"] as? String ?: ""
        val genName = data["generationName"] as? String ?: ""
        val region = data["region"] as? String ?: ""
        val birthDate = data["birthDate"] as? String ?: ""
        val deathDate = data["deathDate"] as? String ?: ""
        val intro = data["intro"] as? String ?: ""
        // A missing isAlive counts as living.
        val alive = ((data["isAlive"] as? Double)?.toInt() ?: 1) == 1

        view.findViewById<TextView>(R.id.tv_name).text = name
        view.findViewById<TextView>(R.id.tv_code).text = "编号：$code"
        if (avatar.isNotEmpty()) {
            val iv = view.findViewById<android.widget.ImageView>(R.id.iv_avatar)
            GlideSafe.of(this)
                .load(ImageUrlHelper.fix(avatar))
                .placeholder(android.R.drawable.ic_menu_myplaces)
                .into(iv)
            iv.setOnClickListener { previewImages(listOf(avatar), 0) }
        }
        // Empty text fields show "—" instead of a blank row.
        view.findViewById<TextView>(R.id.tv_generation_name).text = genName.ifEmpty { "—" }
        view.findViewById<TextView>(R.id.tv_region).text = region.ifEmpty { "—" }
        view.findViewById<TextView>(R.id.tv_birth).text = birthDate.ifEmpty { "—" }

        // 状态行：在世=绿色无忌日 / 已故=灰色带忌日
        val tvAlive = view.findViewById<TextView>(R.id.tv_alive)
        val llDeath = view.findViewById<LinearLayout>(R.id.ll_death)
        val divDeath = view.findViewById<View>(R.id.divider_death)
        if (alive) {
            tvAlive.text = "在世"
            // 0xFF4CAF50 is a Long literal in Kotlin, and toInt keeps the same ARGB bits for
            // setTextColor.
            tvAlive.setTextColor(0xFF4CAF50.toInt())
            llDeath.visibility = View.GONE
            divDeath.visibility = View.GONE
        } else {
            tvAlive.text = "已故"
            tvAlive.setTextColor(0xFF9E9E9E.toInt())
            llDeath.visibility = View.VISIBLE
            divDeath.visibility = View.VISIBLE
            // The death date row is filled only for deceased members. An empty date shows "—".
            view.findViewById<TextView>(R.id.tv_death).text = deathDate.ifEmpty { "—" }
        }

        // 照片墙：photos JSON 是 URL 数组
        val photosJson = data["photos"] as? String ?: "[]"
        val photos = mutableListOf<String>()
        // Parsing is skipped for an empty string or "[]". If parsing fails, the list stays empty
        // and the photo section is hidden.
        if (photosJson.isNotEmpty() && photosJson != "[]") {
            try {
                val type = object : TypeToken<List<String>>() {}.type
                // JSON that is not an array of strings throws here, and the catch below leaves the
                // list empty.
                val parsed: List<String> = Gson().fromJson(photosJson, type)
                photos.addAll(parsed)
            } catch (_: Exception) {
                // 解析失败时不显示照片
            }
        }
        val llPhotosWrap = view.findViewById<LinearLayout>(R.id.ll_photos_wrap)
        val llPhotos = view.findViewById<LinearLayout>(R.id.ll_photos)
        if (photos.isEmpty()) {
            llPhotosWrap.visibility = View.GONE
        } else {
            llPhotosWrap.visibility = View.VISIBLE
            // Existing children of the photo row are cleared before thumbnails are added.
            llPhotos.removeAllViews()
            val dp = resources.displayMetrics.density
            // Example: at density 2.0 each thumbnail is 160 px square with a 16 px gap after it.
            val sizeDp = (80f * dp).toInt()
            photos.forEachIndexed { i, url ->
                val iv = ImageView(this)
                val lp = LinearLayout.LayoutParams(sizeDp, sizeDp)
                lp.marginEnd = (8f * dp).toInt()
                iv.layoutParams = lp
                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                GlideSafe.of(this)
                    .load(ImageUrlHelper.fix(url))
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(iv)
                // Tapping thumbnail i opens the preview of the whole photo list starting at index
                // i.
                iv.setOnClickListener { previewImages(photos, i) }
                llPhotos.addView(iv)
            }
        }

        // 备注：超过 200 字截断显示
        val llIntroWrap = view.findViewById<LinearLayout>(R.id.ll_intro_wrap)
        if (intro.isEmpty()) {
            llIntroWrap.visibility = View.GONE
        } else {
            llIntroWrap.visibility = View.VISIBLE
            // For example, a 250-character intro shows its first 200 characters followed by "…".
            val txt = if (intro.length > 200) intro.take(200) + "…" else intro
            view.findViewById<TextView>(R.id.tv_intro).text = txt
        }

        // 底部认证按钮：按认证状态显示
        val memberId = (data["id"] as? Double)?.toLong() ?: 0L
        // A missing claimUserId becomes 0, meaning unclaimed for the check below.
        val claimUserId = (data["claimUserId"] as? Double)?.toLong() ?: 0L
        val sessionUserId = session.userId
        val btnVerify = view.findViewById<TextView>(R.id.btn_verify)
        val isActive = ((data["isActive"] as? Double)?.toInt() ?: 0) == 1
        // A missing isAlive counts as living, matching the status row above.
        val isAlive = (data["isAlive"] as? Double)?.toInt() ?: 1

        // Requiring claimUserId > 0 keeps an unclaimed member (0) from matching a userId of 0.
        // This branch is checked first, so a user who claimed a deceased member can still edit it
        // or cancel the claim.
        if (claimUserId > 0 && claimUserId == sessionUserId) {
            // 当前用户认证的成员：可编辑、可取消自己的认证（长按也可编辑）
            val btnEditMine = view.findViewById<TextView>(R.id.btn_edit_mine)
            btnEditMine.visibility = android.view.View.VISIBLE
            // Opens the same edit screen as the committee sheet, for the member this user has
            // claimed.
            btnEditMine.setOnClickListener {
                dialog.dismiss()
                startActivity(Intent(this, MemberEditActivity::class.java).apply {
                    putExtra("mode", "edit")
                    putExtra("familyId", familyId)
                    putExtra("memberId", memberId)
                    putExtra("familySurname", familySurname)
                })
            }
            btnVerify.text = "取消我的认证"
            btnVerify.setOnClickListener {
                // The sheet is dismissed only after the cancel succeeds, through the onDone
                // callback.
                confirmCancelClaim(memberId, data["name"] as? String ?: "", self = true) { dialog.dismiss() }
            }
            // A long press on the cancel button also opens editing, and returning true consumes
            // the press.
            btnVerify.setOnLongClickListener {
                dialog.dismiss()
                startActivity(Intent(this, MemberEditActivity::class.java).apply {
                    putExtra("mode", "edit")
                    putExtra("familyId", familyId)
                    putExtra("memberId", memberId)
                    putExtra("familySurname", familySurname)
                })
                true
            }
        } else if (isAlive == 0) {
            btnVerify.visibility = android.view.View.GONE
        } else if (isActive) {
            // 已被他人认证：编委可点「取消认证」，其他人隐藏
            if (currentIsCommittee) {
                // Committee users can cancel another person's claim, and the confirmation text
                // says the claimant will be notified.
                btnVerify.text = "取消认证"
                btnVerify.setOnClickListener {
                    confirmCancelClaim(memberId, data["name"] as? String ?: "", self = false) { dialog.dismiss() }
                }
            } else {
                btnVerify.visibility = android.view.View.GONE
            }
        } else {
            // 未认证：显示「认证本人」，点击弹出填写对话框
            btnVerify.text = "认证本人"
            btnVerify.setOnClickListener {
                dialog.dismiss()
                // The sheet is dismissed before the id check, so a bad id ends with a toast and no
                // sheet.
                if (memberId <= 0) { toast("成员信息有误"); return@setOnClickListener }
                // The session nickname is passed in to prefill the real-name field.
                showClaimApplyDialog(memberId, data["name"] as? String ?: "", session.nickname)
            }
        }

        // 推算五福：跳转到五福页
        view.findViewById<TextView>(R.id.btn_wufu).setOnClickListener {
            dialog.dismiss()
            // The same id check as above is repeated, and WuFuActivity receives the member, family
            // and surname.
            val mid = (data["id"] as? Double)?.toLong() ?: 0
            if (mid <= 0) { toast("成员信息有误"); return@setOnClickListener }
            startActivity(Intent(this, WuFuActivity::class.java).apply {
                putExtra("memberId", mid)
                putExtra("familyId", familyId)
                putExtra("familySurname", familySurname)
            })
        }

        dialog.setContentView(view)
        dialog.show()
    }

    /** 取消认证确认框，确认后调 doCancelClaim。
     *  self=true → 取消自己的认证；self=false → 编委取消他人的认证。 */
    private fun confirmCancelClaim(memberId: Long, memberName: String, self: Boolean, onDone: () -> Unit) {
        // The self flag chooses both the wording and the dialog title.
        val tip = if (self)
            "确定取消您在【$memberName】上的认证吗？\n\n取消后该成员会恢复为「未认证」，不再显示您的认证标记；如需恢复，需要重新提交认证申请。"
        else
            "确定取消【$memberName】的认证吗？\n\n取消后该成员会恢复为「未认证」，原认证人会收到系统消息通知。"
        // Only the confirm action runs doCancelClaim. "再想想" closes without a request.
        NiceDialog.confirm(this, "🔓",
            if (self) "取消我的认证" else "取消认证",
            tip, "确定取消",
            { doCancelClaim(memberId, onDone) }, "再想想")
    }

    /** 提交取消认证，成功 → toast + 关闭对话框 + 刷新树图。 */
    private fun doCancelClaim(memberId: Long, onDone: () -> Unit) {
        // The request body carries only the family and member ids.
        val body = mapOf("familyId" to familyId, "memberId" to memberId)
        RetrofitClient.api.memberClaimCancel(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val resp = response.body() as? Map<*, *>
                runOnUiThread {
                    if (resp != null && resp["code"] == 200.0) {
                        // The server's msg is preferred over the fixed success text.
                        val msg = resp["msg"]?.toString() ?: "已取消认证"
                        toast(msg)
                        // onDone closes the member sheet before the reload, so the sheet never
                        // shows the old claim state.
                        onDone()
                        loadTree()
                    } else {
                        toast(resp?.get("msg")?.toString() ?: "取消失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /** 成员认证：填写真实姓名 + 手机号后提交申请 */
    private fun showClaimApplyDialog(memberId: Long, memberName: String, myNickname: String) {
        // The login prompt runs before the form is built. Declining it shows nothing.
        if (!LoginPrompt.require(this)) return
        // The form layout is inflated fresh for each claim so no earlier entry is kept.
        val view = layoutInflater.inflate(R.layout.dialog_claim_apply, null)
        val etName = view.findViewById<EditText>(R.id.et_real_name)
        val etPhone = view.findViewById<EditText>(R.id.et_phone)
        // 姓名预填昵称（用户还可主动改）
        if (myNickname.isNotEmpty()) etName.setText(myNickname)

        // Uses the platform AlertDialog with the inflated form as its content view.
        android.app.AlertDialog.Builder(this)
            .setTitle("认证【$memberName】")
            .setView(view)
            .setPositiveButton("提交申请") { _, _ ->
                val realName = etName.text.toString().trim()
                val phone = etPhone.text.toString().trim()
                // AlertDialog closes on the button press even when validation fails. A rejected
                // entry means opening the claim form again.
                if (realName.isEmpty()) { toast("请填写姓名"); return@setPositiveButton }
                // Only the length is checked. It must be exactly 11 characters after trimming.
                if (phone.length != 11) { toast("请输入 11 位手机号"); return@setPositiveButton }
                doClaimApply(memberId, realName, phone)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doClaimApply(memberId: Long, realName: String, phone: String) {
        // The application sends the family, member, current userId and the two entered values.
        val body = mapOf(
            "familyId" to familyId,
            "memberId" to memberId,
            "userId" to session.userId,
            "realName" to realName,
            "phone" to phone
        )
        RetrofitClient.api.memberClaimApply(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val resp = response.body() as? Map<*, *>
                runOnUiThread {
                    if (resp != null && resp["code"] == 200.0) {
                        // The tree is not reloaded on success, since the claim still awaits
                        // committee review.
                        toast("申请已提交，等待编委会审核")
                    } else {
                        toast(resp?.get("msg")?.toString() ?: "提交失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /** 打开图片预览页（描述统一为空）。 */
    private fun previewImages(urls: List<String>, startIndex: Int) {
        // An empty list opens nothing.
        if (urls.isEmpty()) return
        // putStringArrayListExtra takes an ArrayList, so the list is copied into one.
        val normalized = ArrayList(urls)
        // descs is kept the same size as urls, with every entry empty.
        val descs = ArrayList<String>().apply { repeat(urls.size) { add("") } }
        // PhotoPreviewActivity receives parallel urls and descs lists plus the index to show
        // first.
        startActivity(Intent(this, PhotoPreviewActivity::class.java).apply {
            putStringArrayListExtra("urls", normalized)
            putStringArrayListExtra("descs", descs)
            putExtra("index", startIndex)
        })
    }

    /**
     * 点"兄弟姐妹排序"按钮：拉本人及其兄弟姐妹，弹 Dialog，
     * 列表支持上移/下移按钮。
     */
    private fun openSiblingSort(targetId: Long) {
        // Fetches the member's detail again to obtain the siblings list for ordering.
        RetrofitClient.api.memberDetail(targetId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any?> ?: return
                // The sheet showed this button based on the "father" object, while this check uses
                // the numeric fatherId field.
                val fatherId = toLongSafe(data["fatherId"])
                // A missing or non-positive fatherId means there are no siblings to order, so the
                // dialog is not opened.
                if (fatherId <= 0) {
                    runOnUiThread { toast("没有父亲，无法排序") }
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val siblings = data["siblings"] as? List<Map<String, Any?>> ?: emptyList()
                // 把本人也加入列表（标记 isSelf），方便和兄弟姐妹一同上移下移
                val all = mutableListOf<MutableMap<String, Any?>>()
                // The member themselves are added with isSelf = true so they can be moved among
                // the siblings. A missing id, gender or sortOrder is filled with a Double so that
                // later `as? Double` reads still succeed.
                all.add(mutableMapOf<String, Any?>(
                    "id" to (data["id"] ?: 0.0),
                    "name" to (data["name"] ?: ""),
                    "gender" to (data["gender"] ?: 1.0),
                    "sortOrder" to (data["sortOrder"] ?: 0.0),
                    "isSelf" to true
                ))
                // Each sibling is copied into a fresh mutable map with the same defaults and
                // isSelf = false.
                for (sib in siblings) {
                    all.add(mutableMapOf(
                        "id" to (sib["id"] ?: 0.0),
                        "name" to (sib["name"] ?: ""),
                        "gender" to (sib["gender"] ?: 1.0),
                        "sortOrder" to (sib["sortOrder"] ?: 0.0),
                        "isSelf" to false
                    ))
                }
                // 按当前 sortOrder 升序
                @Suppress("UNCHECKED_CAST")
                val list = all as MutableList<Map<String, Any?>>
                // sortBy is stable. Members with equal or missing sortOrder keep their insertion
                // order, so the member themselves, added first, stays ahead of siblings that tie
                // with them.
                list.sortBy { (it["sortOrder"] as? Double)?.toInt() ?: 0 }
                // The sorted list is handed to the dialog, which copies it into siblingOrderList.
                runOnUiThread { showSiblingSortDialog(list) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    // 兄弟姐妹排序 Dialog 的当前 list（每次打开 Dialog 时重新填充）
    private val siblingOrderList = mutableListOf<Map<String, Any?>>()

    /**
     * Opens a centered custom dialog listing the members with up and down buttons.
     */
    private fun showSiblingSortDialog(list: List<Map<String, Any?>>) {
        // siblingOrderList is one shared field. It is refilled each time the dialog opens, so an
        // earlier, unsaved order never carries over.
        siblingOrderList.clear()
        siblingOrderList.addAll(list)
        // A plain Dialog without a title bar, with its size and background set on the window
        // below.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_sibling_sort)
        // The dialog is 90% of the screen width, and its height wraps the list.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT)
        // With a transparent window background, only the layout's own background is drawn.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setGravity(Gravity.CENTER)
        // The views are looked up on the dialog after setContentView, so they come from
        // dialog_sibling_sort.
        val llSiblings = dialog.findViewById<LinearLayout>(R.id.ll_siblings)
        val btnCancel = dialog.findViewById<TextView>(R.id.btn_cancel)
        val btnConfirm = dialog.findViewById<TextView>(R.id.btn_confirm)

        renderSiblingList(llSiblings)

        btnCancel.setOnClickListener { dialog.dismiss() }
        // Confirm does not dismiss here. doSaveSiblingOrder closes the dialog only when saving
        // succeeds.
        btnConfirm.setOnClickListener { doSaveSiblingOrder(dialog) }

        dialog.show()
    }

    /**
     * Rebuilds every row from siblingOrderList, so it has to be called again after each change to
     * the list.
     */
    private fun renderSiblingList(llSiblings: LinearLayout) {
        llSiblings.removeAllViews()
        siblingOrderList.forEachIndexed { idx, sib ->
            val row = layoutInflater.inflate(R.layout.item_sibling_row, llSiblings, false)
            val name = sib["name"] as? String ?: ""
            val gender = (sib["gender"] as? Double)?.toInt() ?: 1
            val isSelf = sib["isSelf"] as? Boolean ?: false
            val tvAvatar = row.findViewById<TextView>(R.id.tv_avatar)
            // The avatar circle shows the first character of the name, or "?" when the name is
            // empty.
            tvAvatar.text = name.take(1).ifEmpty { "?" }
            val tvName = row.findViewById<TextView>(R.id.tv_name)
            // 本人在名字后标注「(本人)」
            tvName.text = if (isSelf) "$name (本人)" else name
            // Gender 2 shows ♀. Any other value shows ♂.
            row.findViewById<TextView>(R.id.tv_gender).text = if (gender == 2) "♀" else "♂"

            // 上移按钮：第一行置灰
            val btnUp = row.findViewById<android.widget.ImageView>(R.id.btn_up)
            val btnDown = row.findViewById<android.widget.ImageView>(R.id.btn_down)
            // The alpha only dims the button. The idx bounds check inside the listener is what
            // actually stops moving the first row up or the last row down.
            btnUp.alpha = if (idx == 0) 0.3f else 1.0f
            // idx is captured when the row is built. Every swap re-renders the whole list, so the
            // captured indexes always match the current order.
            btnUp.setOnClickListener {
                // Example: with [A, B, C], pressing up on B (idx 1) gives [B, A, C] and
                // re-renders.
                if (idx > 0) {
                    val tmp = siblingOrderList[idx]
                    siblingOrderList[idx] = siblingOrderList[idx - 1]
                    siblingOrderList[idx - 1] = tmp
                    renderSiblingList(llSiblings)
                }
            }
            // 下移按钮：最后一行置灰
            btnDown.alpha = if (idx == siblingOrderList.size - 1) 0.3f else 1.0f
            btnDown.setOnClickListener {
                // Example: with [A, B, C], pressing down on B (idx 1) gives [A, C, B]. On the last
                // row the check fails and nothing changes.
                if (idx < siblingOrderList.size - 1) {
                    val tmp = siblingOrderList[idx]
                    siblingOrderList[idx] = siblingOrderList[idx + 1]
                    siblingOrderList[idx + 1] = tmp
                    renderSiblingList(llSiblings)
                }
            }
            // Rows are appended in list order, so the top row is the first id sent when saving.
            llSiblings.addView(row)
        }
    }

    /** 点确定：按当前顺序把 id 列表发到后端保存 */
    private fun doSaveSiblingOrder(dialog: Dialog) {
        // The saved order is exactly the displayed order. Entries whose id is not a Double are
        // dropped. An empty result is rejected before any request is made.
        val ids = siblingOrderList.mapNotNull { (it["id"] as? Double)?.toLong() }
        // Example: rows showing ids 12.0, 7.0 and 30.0 produce [12, 7, 30], sent in that order.
        if (ids.isEmpty()) { toast("没有可排序的成员"); return }
        // The body pairs the ordered ids with the family and the current userId.
        val body = mapOf(
            "familyId" to familyId,
            "userId" to session.userId,
            "memberIds" to ids
        )
        RetrofitClient.api.memberReorderSiblings(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val resp = response.body() as? Map<*, *>
                runOnUiThread {
                    if (resp != null && resp["code"] == 200.0) {
                        toast("排序已保存")
                        // The dialog is closed only on success. On failure it stays open with the
                        // chosen order, so the user can press confirm again.
                        dialog.dismiss()
                        // A reload makes the tree show the children in the newly saved order.
                        loadTree()  // 重新拉取树图，刷新顺序
                    } else {
                        toast(resp?.get("msg")?.toString() ?: "保存失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Shows a short toast. Network callbacks reach it only through runOnUiThread.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
