/*
 * Edits one family-tree member in a form and sends it to the server, either creating a new member
 * (any mode other than "edit") or updating the one named by the memberId extra. onCreate reads the
 * intent extras, wires the form and starts the loads it needs: member detail in edit mode, the
 * generation-name list, and, when creating next to a target member, that member's generation so
 * this one can be inferred. In create mode, once both surname and given name are typed, a delayed
 * silent create runs, and the id it returns later turns doSave into an update; silentSaving,
 * silentSavedId and pendingSaveAfterSilent keep the two paths from creating the member twice.
 * Avatars go from camera or gallery through UCrop and are then uploaded, while photos are uploaded
 * uncropped, with at most 9 kept. A text snapshot taken after the form is filled is compared on
 * exit to decide whether to ask about unsaved changes.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityMemberEditBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.ChineseInputHelper
import com.obdavia.jiapu.util.DateInputFormat
import com.obdavia.jiapu.util.DateTripleInput
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImagePickerHelper
import com.obdavia.jiapu.util.KeyboardScrollHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.RegionPickerDialog
import com.obdavia.jiapu.util.RequiredFieldDialog
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.ShareHelper
import com.obdavia.jiapu.util.toLongSafe
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Responses are read as Map<String, Any?> as Gson builds it, so every JSON number arrives as a
 * Double. That is why success is tested with code == 200.0 and why ids and flags are read with
 * (as? Double)?.toLong() or toInt().
 */
class MemberEditActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMemberEditBinding
    /**
     * Set only by fillData, so it stays null in create mode and until the edit-mode detail
     * arrives. onVerifyClick refuses to continue while it is null.
     */
    private var currentMemberData: Map<String, Any?>? = null
    /**
     * Follows the "self" radio group through its listener. handleResult reads it after a
     * successful save to decide whether to call directBindSelf, and refreshSelfRow forces it to
     * false whenever the member is marked as dead.
     */
    private var isSelfChecked = false
    private lateinit var session: SessionManager
    private lateinit var imagePickerHelper: ImagePickerHelper

    /**
     * Only the exact value "edit" loads the detail and hides the keyboard. Every other value takes
     * the create paths: surname default, silent save and create on save.
     * inferGenerationFromTarget, however, runs only when the value is exactly "create".
     */
    private var mode = "create"
    /**
     * A value above 0 makes doSave send an update for this id. A value of 0 (the default when the
     * extra is missing) means no existing member.
     */
    private var editMemberId: Long = 0
    private var familyId: Long = 0
    /**
     * targetMemberId and relationType are sent with a create only when both are set.
     * inferGenerationFromTarget also uses them to shift the target's generation by one.
     */
    private var targetMemberId: Long = 0
    private var relationType: String = ""
    private var familySurname: String = ""
    /**
     * Sent as spouseRelId on create, and only when it is above 0 and a target relation is present.
     */
    private var presetSpouseRelId: Long = 0L
    /**
     * Sent as motherId on create, under the same conditions as presetSpouseRelId.
     */
    private var presetMotherId: Long = 0L  // 预设母亲

    /**
     * An empty string means the default surname avatar. Whatever value is held here is sent as
     * "avatar" on every save and silent save.
     */
    private var avatarUrl: String = ""
    /**
     * Ordered list of uploaded photo URLs. renderPhotos and uploadPhoto keep it at 9 or fewer,
     * fillData fills it from the JSON string in the detail, and saves send it as a list.
     */
    private val photoUrls = mutableListOf<String>()
    /**
     * 0 means the generation is unknown, and applyGenerationName then does nothing. The value
     * comes from the member detail in edit mode or from inferGenerationFromTarget in create mode.
     */
    private var currentGeneration: Int = 0

    // 世数 → 字辈
    private val generationNameMap = linkedMapOf<Int, String>()
    /**
     * The generation name the form started with, or the one last synced to the server. doSave
     * compares the current field against it to decide whether to ask before renaming the whole
     * generation.
     */
    private var originalGenerationName: String = ""

    private lateinit var dvBirth: DateTripleInput
    private lateinit var dvDeath: DateTripleInput

    // ===== 防丢数据：基准快照 + 是否已手动保存过 =====
    private var baselineSnapshot: String? = null
    /**
     * Once a save has succeeded, hasUnsavedChanges reports false whatever the fields hold.
     * markBaseline resets it.
     */
    private var savedOnce = false

    // 拍照用的 URI
    private var pendingAvatarCameraUri: Uri? = null
    /**
     * Both camera URIs are saved in onSaveInstanceState and restored in onCreate. If the activity
     * is recreated while the camera app is open, the TakePicture result can still find the file it
     * wrote.
     */
    private var pendingPhotoCameraUri: Uri? = null

    // ========== 头像裁剪：调用 UCrop ==========
    private val ucropLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // The output is the destUri chosen in startCrop. A null output is ignored and nothing
            // is uploaded.
            val resultUri = UCrop.getOutput(result.data!!)
            if (resultUri != null) uploadAvatar(resultUri)
        } else if (result.resultCode == UCrop.RESULT_ERROR && result.data != null) {
            // UCrop reports a failure through its own result code and an error carried in the
            // intent, which getError unpacks.
            val error = UCrop.getError(result.data!!)
            toast("裁剪失败：${error?.message}")
        }
    }

    // 从相册选头像
    private val avatarGalleryLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) startCrop(uri) }

    // 拍照 + 权限请求
    private val avatarCameraLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) pendingAvatarCameraUri?.let { startCrop(it) }
    }
    /**
     * Runs only when the camera permission was not already granted. A grant goes straight on to
     * the camera, and a denial only shows a toast.
     */
    private val avatarPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) openAvatarCamera() else {
            Toast.makeText(this, "没有相机权限", Toast.LENGTH_SHORT).show()
        }
    }

    // ========== 照片：直接上传，不裁剪 ==========
    private val photoGalleryLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) uploadPhoto(uri) }

    /**
     * On success the photo is uploaded straight from the file the camera wrote to
     * pendingPhotoCameraUri; a cancelled capture does nothing.
     */
    private val photoCameraLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) pendingPhotoCameraUri?.let { uploadPhoto(it) }
    }
    /**
     * Same permission flow as the avatar camera, but it leads to openPhotoCamera.
     */
    private val photoPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) openPhotoCamera() else {
            Toast.makeText(this, "没有相机权限", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The order matters here. The binding and the two date inputs must exist before the listeners
     * and before loadDetail, because fillData writes to them; the extras must be read before any
     * branch on mode, familyId or targetMemberId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        pendingAvatarCameraUri = savedInstanceState?.getParcelable("pendingAvatarCameraUri")
        @Suppress("DEPRECATION")
        pendingPhotoCameraUri = savedInstanceState?.getParcelable("pendingPhotoCameraUri")
        binding = ActivityMemberEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // fillData and snapshot call setValue() and value() on these objects, so they must be
        // attached before any load can finish.
        dvBirth = DateTripleInput.attachTo(binding.etBirth)
        dvDeath = DateTripleInput.attachTo(binding.etDeath)

        // ========== 沉浸式适配：系统栏 + 键盘同时处理 ==========
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The IME bottom inset is the keyboard height in pixels, or 0 when the keyboard is
            // hidden. It drives both the button bar shift and the form's bottom padding below.
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val imeBottom = ime.bottom

            // 顶部 + 底部 padding 给系统栏
            v.setPadding(0, systemBars.top, 0, systemBars.bottom)

            // 【底部按钮】键盘弹起时：按实际键盘高度向上平移
            binding.llBottomButtons.translationY = -imeBottom.toFloat()

            // 【表单】底部给键盘留出 padding（确保最下面输入框可滚到键盘上方）
            binding.nsvForm.setPadding(0, 0, 0, imeBottom)

            // The insets are returned unchanged rather than consumed.
            insets
        }
        // Asks for an insets pass now, so the padding is applied on first layout without waiting
        // for a system change.
        ViewCompat.requestApplyInsets(binding.root)
        // 绑定滚动表单里所有输入框
        try { bindAll(binding.nsvForm) } catch (_: Exception) {}

        session = SessionManager(this)
        imagePickerHelper = ImagePickerHelper(this)

        // Missing extras fall back to "create", 0 or "". Later checks then treat them as absent
        // through the > 0 and isNotEmpty tests.
        mode = intent.getStringExtra("mode") ?: "create"
        familyId = intent.getLongExtra("familyId", 0)
        editMemberId = intent.getLongExtra("memberId", 0)
        targetMemberId = intent.getLongExtra("targetMemberId", 0)
        relationType = intent.getStringExtra("relationType") ?: ""
        presetSpouseRelId = intent.getLongExtra("spouseRelId", 0)
        presetMotherId = intent.getLongExtra("presetMotherId", 0)
        familySurname = intent.getStringExtra("familySurname") ?: ""

        // 编辑模式：进入时不自动弹出键盘
        if (mode == "edit") {
            // ALWAYS_HIDDEN plus moving focus to the focusable root keeps any EditText from
            // grabbing focus. The posted hide call runs after layout, when the window token
            // exists. All failures are swallowed, so the screen still opens.
            try {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                binding.root.isFocusableInTouchMode = true
                binding.root.requestFocus()
                binding.root.post {
                    try {
                        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(binding.root.windowToken, 0)
                    } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
        }

        // 姓和名都只允许输入中文
        ChineseInputHelper.chineseOnly(binding.etSurname)
        // Applied to both name fields, so the name sent with a save is built only from what this
        // filter allows.
        ChineseInputHelper.chineseOnly(binding.etGivenName)

        // The back arrow runs the same unsaved-changes check as the system back button.
        binding.ivBack.setOnClickListener { confirmExitIfDirty() }

        // 头像区域整个可点击，点图片或摄像机都能触发
        binding.flAvatar.setOnClickListener { showAvatarPickDialog() }

        // 简介卡片内触摸时请求父级不拦截，让输入框的滚动生效
        binding.etIntro.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                // While a finger is down or moving on the intro field, the parent is asked not to
                // intercept, so the field scrolls instead of the outer form. The request is lifted
                // on release or cancel.
                android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE -> v.parent?.requestDisallowInterceptTouchEvent(true)
                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> v.parent?.requestDisallowInterceptTouchEvent(false)
            }
            // Returning false leaves the event to the EditText's own handling, including its click
            // listener, which opens the editor sheet.
            false
        }

        // Clearing sets avatarUrl to "", so the next save sends an empty avatar. The preview then
        // shows the surname avatar from showDefaultAvatar.
        binding.ivAvatarClear.setOnClickListener {
            avatarUrl = ""
            updateAvatarClearVisible()
            showDefaultAvatar()
            Toast.makeText(this, "已恢复默认头像", Toast.LENGTH_SHORT).show()
        }

        binding.btnSave.setOnClickListener { doSave() }
        // Opens the WuFu screen only for a member that already exists in edit mode. The button
        // does nothing in create mode.
        binding.btnWufu.setOnClickListener {
            if (mode == "edit" && editMemberId > 0) {
                val intent = Intent(this, WuFuActivity::class.java)
                intent.putExtra("memberId", editMemberId)
                intent.putExtra("familyId", familyId)
                intent.putExtra("familySurname", familySurname)
                startActivity(intent)
            }
        }
        // The picked province, city and area are joined with "-" and later saved as one "region"
        // string.
        binding.etRegion.setOnClickListener {
            RegionPickerDialog.show(this) { p, c, a ->
                binding.etRegion.setText("$p-$c-$a")
            }
        }
        // 日期输入格式化
        DateInputFormat.attach(binding.etBirth)
        DateInputFormat.attach(binding.etDeath)
        // Choosing "not alive" shows the death-date row and hides the self row, and refreshSelfRow
        // also forces "self" to no.
        binding.rgAlive.setOnCheckedChangeListener { _, checkedId ->
            val dead = checkedId == binding.rbAliveNo.id
            binding.llDeath.visibility = if (dead) View.VISIBLE else View.GONE
            refreshSelfRow(dead)
        }
        binding.rgSelf.setOnCheckedChangeListener { _, checkedId ->
            isSelfChecked = checkedId == binding.rbSelfYes.id
        }
        // Syncs the self row once with whatever radio button the layout starts with, since the
        // listener fires only on later changes.
        refreshSelfRow(binding.rgAlive.checkedRadioButtonId == binding.rbAliveNo.id)

        // ===== 姓/名实时静默保存（create 模式首次输入完成时入库，后续只改字段）=====
        if (mode != "edit") {
            // One watcher is shared by both name fields. Every text change restarts the 700 ms
            // silent-save timer.
            val watcher = object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: android.text.Editable?) { scheduleSilentSave() }
            }
            binding.etSurname.addTextChangedListener(watcher)
            binding.etGivenName.addTextChangedListener(watcher)
        }

        // Edit mode needs both the mode and a positive id. Otherwise the title is set for adding
        // and the surname is pre-filled.
        if (mode == "edit" && editMemberId > 0) {
            binding.tvTitle.text = "编辑成员信息"
            loadDetail()
        } else {
            binding.tvTitle.text = "添加成员"
            applySurnameDefault()
        }

        // Everything below runs in both modes. renderPhotos draws the add tile even while
        // photoUrls is still empty.
        bindIntroKeyboardScroll()
        bindIntroSheet()
        renderPhotos()
        loadGenerationNames()
        // The target's generation is fetched only when creating next to an existing member. In
        // edit mode the generation comes from the member's own detail.
        if (mode == "create" && targetMemberId > 0) {
            inferGenerationFromTarget()
        }
    }

    /**
     * Saves only the two pending camera URIs. Form contents are not saved here.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("pendingAvatarCameraUri", pendingAvatarCameraUri)
        outState.putParcelable("pendingPhotoCameraUri", pendingPhotoCameraUri)
    }

    // ===== 递归绑定所有 EditText（尤其是顶部姓名框） =====
    private fun bindAll(group: android.view.ViewGroup) {
        // Walks the tree depth-first: each EditText found is bound for keyboard scrolling, and
        // nested ViewGroups are searched the same way.
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            when (child) {
                is EditText -> KeyboardScrollHelper.bind(binding.nsvForm, child)
                is android.view.ViewGroup -> bindAll(child)
            }
        }
    }

    /**
     * A dead member cannot be the current user, so the self row is hidden and "no" is selected.
     */
    private fun refreshSelfRow(dead: Boolean) {
        binding.llSelf.visibility = if (dead) View.GONE else View.VISIBLE
        if (dead) {
            // The checked test avoids setting a button that is already checked. isSelfChecked is
            // still cleared directly below.
            if (!binding.rbSelfNo.isChecked) binding.rbSelfNo.isChecked = true
            isSelfChecked = false
        }
    }

    /**
     * Sets the surname field for create mode. In the spouse branch no baseline is taken, so
     * markBaseline runs only in the other branch.
     */
    private fun applySurnameDefault() {
        if (relationType == "spouse") {
            // 配偶默认姓为空
            binding.etSurname.setText("")
        } else {
            // 其他情况默认填充主户姓（仅创建模式）
            binding.etSurname.setText(familySurname)
            // Posted so the snapshot runs after setText, which lets the pre-filled surname count
            // as the starting state rather than a change.
            binding.etSurname.post { if (mode != "edit") markBaseline() }
        }
    }

    /** 加载字辈列表，建立「世数→字辈」映射 */
    private fun loadGenerationNames() {
        // Builds the generation-number to generation-name map for this family. It fills the field
        // only together with currentGeneration, so whichever of this call and the generation
        // inference finishes last does the filling.
        RetrofitClient.api.generationList(familyId, session.userId)
            .enqueue(object : Callback<Map<String, Any?>> {
                override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                    val body = response.body()
                    // The code check and the map casts guard against unexpected bodies. Any
                    // mismatch leaves the map untouched.
                    if (body != null && body["code"] == 200.0) {
                        val data = body["data"] as? Map<String, Any?>
                        val list = data?.get("list") as? List<Map<String, Any?>>
                        if (list != null) {
                            // Cleared only after a usable list arrives, so a failed reload keeps
                            // the previous entries.
                            generationNameMap.clear()
                            for (item in list) {
                                // Entries without a numeric seqNo are skipped. Those with seqNo <=
                                // 0 or an empty name are dropped below.
                                val seqNo = (item["seqNo"] as? Double)?.toInt() ?: continue
                                val name = (item["generationName"] as? String) ?: ""
                                if (seqNo > 0 && name.isNotEmpty()) {
                                    generationNameMap[seqNo] = name
                                }
                            }
                            // applyGenerationName touches views, so it is run on the UI thread.
                            runOnUiThread { applyGenerationName() }
                        }
                    }
                }
                // A failure is ignored: the map stays empty and the generation name is left for
                // the user to type.
                override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {}
            })
    }

    /** 当 targetMemberId 存在且模式为 create 时，根据关系推算当前成员代数 */
    private fun inferGenerationFromTarget() {
        // Reads the target member's generation and shifts it by relationType. For example, target
        // generation 5 with "son" gives 6; with "father" it gives 4; target generation 1 with
        // "mother" stays 1 because of coerceAtLeast(1).
        RetrofitClient.api.memberDetail(targetMemberId)
            .enqueue(object : Callback<Map<String, Any?>> {
                override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                    val body = response.body()
                    if (body != null && body["code"] == 200.0) {
                        val data = body["data"] as? Map<String, Any?>
                        var gen = (data?.get("generation") as? Double)?.toInt() ?: 0
                        // A target generation of 0 or a missing one leaves currentGeneration at 0,
                        // so no name is filled in.
                        if (gen > 0) {
                            gen = when (relationType) {
                                "father" -> (gen - 1).coerceAtLeast(1)
                                "mother" -> (gen - 1).coerceAtLeast(1)
                                "son" -> gen + 1
                                "daughter" -> gen + 1
                                else -> gen // spouse 等不变
                            }
                            // Only this positive result updates currentGeneration;
                            // applyGenerationName then looks it up in generationNameMap.
                            currentGeneration = gen
                            runOnUiThread { applyGenerationName() }
                        }
                    }
                }
                override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {}
            })
    }

    /** 根据当前 generation 自动填充 generationName 字段 */
    private fun applyGenerationName() {
        // Needs both a known generation and a loaded map. An empty field gets the mapped name, and
        // that name becomes the original; a field the user or the server already filled keeps its
        // text, which becomes the original instead.
        if (currentGeneration > 0 && generationNameMap.isNotEmpty()) {
            val cur = binding.etGenerationName.text.toString().trim()
            if (cur.isEmpty()) {
                val name = generationNameMap[currentGeneration]
                if (!name.isNullOrEmpty()) {
                    binding.etGenerationName.setText(name)
                    originalGenerationName = name
                }
            } else {
                // 输入框已有值，记录当前为原始值（用于后续对比）
                originalGenerationName = cur
            }
        }
    }

    // ===== 本人认证：提交认证申请 =====
    private fun onVerifyClick() {
        // 未登录直接拦截，不进入认证流程
        if (!LoginPrompt.require(this)) return

        // Claim flow for the member being edited. The login check comes first, then the loaded
        // detail, and the dialog opens only if the member exists, is alive, is not already this
        // user's, and is not already active.
        val data = currentMemberData
        if (data == null) {
            toast("成员信息加载中，请稍候")
            return
        }
        // Falls back to editMemberId when the detail carries no numeric id.
        val memberId = (data["id"] as? Double)?.toLong() ?: editMemberId
        // A missing isAlive counts as alive, and a missing isActive counts as not yet verified.
        val isAlive = (data["isAlive"] as? Double)?.toInt() ?: 1
        val claimUserId = (data["claimUserId"] as? Double)?.toLong() ?: 0L
        val isActive = (data["isActive"] as? Double)?.toInt() ?: 0
        val myUserId = session.userId

        // 校验成员状态
        if (memberId <= 0) { toast("成员信息有误"); return }
        if (isAlive == 0) { toast("该成员已故，无法进行本人认证"); return }
        // A claimUserId of 0 means nobody has claimed the member, so only a positive match with
        // the current user stops here.
        if (claimUserId > 0 && claimUserId == myUserId) {
            toast("您已是该成员的认证本人")
            return
        }
        // isActive 1 means some other user already holds the claim, since the current user's own
        // claim was handled above.
        if (isActive == 1) { toast("该成员已被认证"); return }

        val memberName = (data["name"] as? String) ?: ""
        // 用昵称预填真实姓名
        val myNickname = session.nickname
        // The nickname only pre-fills the real-name box, and the user can overwrite it before
        // submitting.
        showClaimApplyDialog(memberId, memberName, myNickname)
    }

    /**
     * The dialog layout supplies the name and phone inputs. The title shows the member's name from
     * the loaded detail.
     */
    private fun showClaimApplyDialog(memberId: Long, memberName: String, myNickname: String) {
        val view = layoutInflater.inflate(R.layout.dialog_claim_apply, null)
        val etRealName = view.findViewById<EditText>(R.id.et_real_name)
        val etPhone = view.findViewById<EditText>(R.id.et_phone)
        if (myNickname.isNotEmpty()) etRealName.setText(myNickname)

        AlertDialog.Builder(this)
            .setTitle("认证【$memberName】")
            .setView(view)
            .setPositiveButton("提交申请") { _, _ ->
                val realName = etRealName.text.toString().trim()
                val phone = etPhone.text.toString().trim()
                // The name must be non-empty after trimming, and the phone must be exactly 11
                // characters long. No other format check is made here.
                if (realName.isEmpty()) { toast("请填写姓名"); return@setPositiveButton }
                if (phone.length != 11) { toast("请输入 11 位手机号"); return@setPositiveButton }
                doClaimApply(memberId, realName, phone)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doClaimApply(memberId: Long, realName: String, phone: String) {
        // The claim is tied to this family, the chosen member and the logged-in user. realName and
        // phone come from the dialog as typed.
        val body = mapOf(
            "familyId" to familyId,
            "memberId" to memberId,
            "userId" to session.userId,
            "realName" to realName,
            "phone" to phone
        )
        // A non-200 answer shows the server's msg, or a fallback text when it is missing.
        RetrofitClient.api.memberClaimApply(body).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val resp = response.body()
                runOnUiThread {
                    if (resp != null && resp["code"] == 200.0) {
                        toast("申请已提交，等待编委会审核")
                    } else {
                        val msg = resp?.get("msg")?.toString() ?: "提交失败"
                        toast(msg)
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    // ===== 同辈排序 =====
    private val siblingOrderList = mutableListOf<MutableMap<String, Any?>>()

    /** 打开排序弹窗 */
    private fun openSiblingSort() {
        // Loads the edited member's detail again to get its fatherId and siblings. Sorting needs a
        // positive fatherId, and the list holds the member, marked isSelf, plus each sibling.
        RetrofitClient.api.memberDetail(editMemberId)
            .enqueue(object : Callback<Map<String, Any?>> {
                override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                    val body = response.body()
                    if (body == null || body["code"] != 200.0) return
                    val m = body["data"] as? Map<String, Any?> ?: return
                    // 校验：必须有父亲才可排序
                    val fid = toLongSafe(m["fatherId"])
                    if (fid <= 0) {
                        runOnUiThread { toast("没有父亲，无法排序") }
                        return
                    }
                    // A missing or non-list siblings field gives an empty list, leaving only the
                    // member itself.
                    val siblings = (m["siblings"] as? List<Map<String, Any?>>) ?: emptyList()
                    val list = mutableListOf<MutableMap<String, Any?>>()
                    // 插入自己
                    list.add(mutableMapOf(
                        "id" to (m["id"] ?: 0.0),
                        "name" to (m["name"] ?: ""),
                        "gender" to (m["gender"] ?: 1.0),
                        "sortOrder" to (m["sortOrder"] ?: 0.0),
                        "isSelf" to true
                    ))
                    // 插入兄弟姐妹
                    for (s in siblings) {
                        list.add(mutableMapOf(
                            "id" to (s["id"] ?: 0.0),
                            "name" to (s["name"] ?: ""),
                            "gender" to (s["gender"] ?: 1.0),
                            "sortOrder" to (s["sortOrder"] ?: 0.0),
                            "isSelf" to false
                        ))
                    }
                    // sortBy is stable, so entries with equal sortOrder keep their insertion
                    // order, with the member first. Missing sortOrder values were replaced with
                    // 0.0 above, so the cast has a Double.
                    if (list.size > 1) {
                        list.sortBy { it["sortOrder"] as Double }
                    }
                    // The dialog is built on the UI thread from the sorted list.
                    runOnUiThread { showSiblingSortDialog(list) }
                }
                override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    /** 显示排序弹窗 */
    private fun showSiblingSortDialog(list: List<MutableMap<String, Any?>>) {
        // Copied into the shared field, because the move buttons in renderList swap entries in it
        // and doSaveSiblingOrder reads it.
        siblingOrderList.clear()
        siblingOrderList.addAll(list)

        val dialog = Dialog(this)
        dialog.requestWindowFeature(1) // FEATURE_NO_TITLE
        dialog.setContentView(R.layout.dialog_sibling_sort)
        val window = dialog.window
        val displayMetrics = resources.displayMetrics
        // The dialog takes 90% of the screen width; for example, a 1080 px wide screen gives 972
        // px.
        val dialogWidth = (displayMetrics.widthPixels * 0.9).toInt()
        window?.setLayout(dialogWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setGravity(Gravity.CENTER)

        val llSiblings = dialog.findViewById<LinearLayout>(R.id.ll_siblings)
        val btnCancel = dialog.findViewById<TextView>(R.id.btn_cancel)
        val btnConfirm = dialog.findViewById<TextView>(R.id.btn_confirm)

        // Rows are drawn from siblingOrderList, not from the list argument.
        renderList(llSiblings)

        btnCancel.setOnClickListener { dialog.dismiss() }
        // The confirm button does not close the dialog itself; doSaveSiblingOrder closes it only
        // after the server accepts the order.
        btnConfirm.setOnClickListener { doSaveSiblingOrder(dialog) }

        dialog.show()
    }

    /** 渲染列表 */
    private fun renderList(llSiblings: LinearLayout) {
        // Clears and rebuilds every row, so after each swap every row's captured index i matches
        // its new position again.
        llSiblings.removeAllViews()
        for (i in siblingOrderList.indices) {
            val item = siblingOrderList[i]
            val itemView = layoutInflater.inflate(R.layout.item_sibling_row, llSiblings, false)
            val name = item["name"] as? String ?: ""
            val gender = (item["gender"] as? Double)?.toInt() ?: 1
            val isSelf = item["isSelf"] as? Boolean ?: false

            // The avatar circle shows the first character of the name, or "?" when the name is
            // empty.
            itemView.findViewById<TextView>(R.id.tv_avatar).text = name.take(1).ifEmpty { "?" }
            itemView.findViewById<TextView>(R.id.tv_name).text = if (isSelf) "$name (本人)" else name
            // A gender value of 2 shows the female sign, and anything else, including the default
            // 1, shows the male sign.
            itemView.findViewById<TextView>(R.id.tv_gender).text = if (gender == 2) "♀" else "♂"

            // 上下移按钮
            val btnUp = itemView.findViewById<ImageView>(R.id.btn_up)
            val btnDown = itemView.findViewById<ImageView>(R.id.btn_down)

            // 第一行禁止上移，最后一行禁止下移，相邻两项互换
            btnUp.alpha = if (i == 0) 0.3f else 1.0f
            // Swaps row i with row i-1 and redraws. On the first row the button is dimmed and the
            // click does nothing.
            btnUp.setOnClickListener {
                if (i > 0) {
                    val temp = siblingOrderList[i]
                    siblingOrderList[i] = siblingOrderList[i - 1]
                    siblingOrderList[i - 1] = temp
                    renderList(llSiblings)
                }
            }

            // The last row is dimmed for moving down, and its click is ignored by the bounds check
            // below.
            btnDown.alpha = if (i == siblingOrderList.size - 1) 0.3f else 1.0f
            btnDown.setOnClickListener {
                if (i < siblingOrderList.size - 1) {
                    val temp = siblingOrderList[i]
                    siblingOrderList[i] = siblingOrderList[i + 1]
                    siblingOrderList[i + 1] = temp
                    renderList(llSiblings)
                }
            }

            llSiblings.addView(itemView)
        }
    }

    /** 保存排序 */
    private fun doSaveSiblingOrder(dialog: Dialog) {
        // The ids keep the current display order. Entries whose id is not a number are dropped
        // rather than sent.
        val ids = siblingOrderList.mapNotNull { (it["id"] as? Double)?.toLong() }
        if (ids.isEmpty()) {
            toast("没有可排序的成员")
            return
        }

        // memberIds is sent in display order, top row first.
        val body = mapOf(
            "familyId" to familyId,
            "userId" to session.userId,
            "memberIds" to ids
        )

        RetrofitClient.api.memberReorderSiblings(body).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val resp = response.body()
                runOnUiThread {
                    if (resp != null && resp["code"] == 200.0) {
                        toast("排序已保存")
                        // The dialog stays open on failure, so the user can retry with the same
                        // order.
                        dialog.dismiss()
                    } else {
                        val msg = resp?.get("msg")?.toString() ?: "保存失败"
                        toast(msg)
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    // ===== 编辑模式：加载详情 =====
    private fun loadDetail() {
        // Fetches this member for edit mode. A non-200 answer leaves the form as it is, while a
        // network failure closes the screen after the toast.
        RetrofitClient.api.memberDetail(editMemberId)
            .enqueue(object : Callback<Map<String, Any?>> {
                override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                    val body = response.body()
                    if (body != null && body["code"] == 200.0) {
                        // A data field that is not a map ends the callback without filling the
                        // form.
                        val data = body["data"] as? Map<String, Any?> ?: return
                        runOnUiThread { fillData(data) }
                    }
                }
                override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                    // Without the detail, the edit form cannot be filled, so the activity closes.
                    runOnUiThread { toast("网络错误：${t.message}"); finish() }
                }
            })
    }

    /**
     * Copies one member detail into the form, then posts the generation check and the
     * unsaved-changes baseline. It also stores the map for the claim flow.
     */
    private fun fillData(d: Map<String, Any?>) {
        currentMemberData = d
        // 优先用 surname/givenName；只有 name 字段时按首字拆分
        var surname = d["surname"] as? String ?: ""
        var givenName = d["givenName"] as? String ?: ""
        // Splits the name only when both parts are missing, taking the first character as the
        // surname. For example, a four-character name gives a one-character surname and a
        // three-character given name.
        if (surname.isEmpty() && givenName.isEmpty()) {
            val name = d["name"] as? String ?: ""
            if (name.isNotEmpty()) {
                surname = name.take(1)
                givenName = name.drop(1)
            }
        }
        binding.etSurname.setText(surname)
        binding.etGivenName.setText(givenName)
        // The generation name is set before currentGeneration and originalGenerationName, so the
        // posted applyGenerationName sees a non-empty field.
        binding.etGenerationName.setText(d["generationName"] as? String ?: "")

        // 字辈框：本人认证后不可编辑，编委可编辑
        val myUserId = SessionManager(this).userId
        val memberClaimUserId = (d["claimUserId"] as? Double)?.toLong() ?: 0L
        // Verified means the member was claimed by the current user. The field is locked only for
        // such a user who is not on the committee.
        val isVerified = memberClaimUserId > 0 && memberClaimUserId == myUserId
        val isCommittee = d["isCommittee"] as? Boolean ?: false
        if (isVerified && !isCommittee) {
            binding.etGenerationName.isEnabled = false
            binding.etGenerationName.isFocusable = false
            binding.etGenerationName.isClickable = false
            binding.etGenerationName.setTextColor(0xFF999999.toInt())
        }
        currentGeneration = (d["generation"] as? Double)?.toInt() ?: 0
        originalGenerationName = d["generationName"] as? String ?: ""
        // Posted after setText, so it finds the field filled and only records its text as
        // originalGenerationName.
        binding.etGenerationName.post { applyGenerationName() }
        binding.etRegion.setText(d["region"] as? String ?: "")
        dvBirth.setValue(d["birthDate"] as? String ?: "")
        dvDeath.setValue(d["deathDate"] as? String ?: "")
        binding.etIntro.setText(d["intro"] as? String ?: "")
        // Posted after the generation post, so the baseline is taken once that post and all the
        // field writes above have run. Any later edit then shows up as unsaved.
        binding.etIntro.post { markBaseline() }

        // A missing isAlive counts as alive, which hides the death-date row.
        val isAlive = (d["isAlive"] as? Double)?.toInt() ?: 1
        if (isAlive == 1) {
            binding.rbAliveYes.isChecked = true
            binding.llDeath.visibility = android.view.View.GONE
        } else {
            binding.rbAliveNo.isChecked = true
            binding.llDeath.visibility = android.view.View.VISIBLE
        }

        // 是否本人：claimUserId > 0 且 == 当前用户
        val myId = SessionManager(this).userId
        val claimUserId = (d["claimUserId"] as? Double)?.toLong() ?: 0L
        // The self radio reflects whether the current user already holds the claim. Checking it
        // fires the rgSelf listener, which updates isSelfChecked.
        if (claimUserId > 0 && claimUserId == myId) {
            binding.rbSelfYes.isChecked = true
        } else {
            binding.rbSelfNo.isChecked = true
        }
        // Runs after the radio buttons are set, so a dead member also hides the self row and
        // forces it to no.
        refreshSelfRow(isAlive == 0)

        // An empty avatar skips loading and leaves whatever the layout shows. The clear button is
        // shown only for a non-empty URL.
        avatarUrl = d["avatar"] as? String ?: ""
        updateAvatarClearVisible()
        if (avatarUrl.isNotEmpty()) {
            GlideSafe.of(this).load(com.obdavia.jiapu.util.ImageUrlHelper.fix(avatarUrl))
                .override(240, 240).into(binding.ivAvatar)
        }

        photoUrls.clear()
        // Photos arrive as a JSON array string. A missing field, an empty string or "[]" leaves
        // the list empty, and so does a parse failure.
        val photosStr = d["photos"] as? String ?: "[]"
        if (photosStr.isNotEmpty() && photosStr != "[]") {
            try {
                val list = Gson().fromJson<List<String>>(
                    photosStr, object : TypeToken<List<String>>() {}.type
                )
                photoUrls.addAll(list)
            } catch (_: Exception) {}
        }
        // Redraws the grid from the freshly loaded list.
        renderPhotos()
    }

    // ===== 头像选图 + 裁剪 =====
    private fun showAvatarPickDialog() {
        // Item 0 opens the gallery and item 1 the camera; both paths end in startCrop.
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("选择头像")
            .setItems(arrayOf("从相册选择", "拍照")) { _, i ->
                when (i) {
                    0 -> avatarGalleryLauncher.launch("image/*")
                    1 -> checkAvatarCamera()
                }
            }.show()
    }

    private fun checkAvatarCamera() {
        // The camera opens at once when the permission is already granted. Otherwise the
        // permission launcher asks first and opens it on a grant.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openAvatarCamera()
        else avatarPermLauncher.launch(android.Manifest.permission.CAMERA)
    }
    private fun openAvatarCamera() {
        try {
            // The URI is stored before launch, because the TakePicture callback reads it to start
            // the crop.
            val uri = imagePickerHelper.createCameraUri()
            pendingAvatarCameraUri = uri
            avatarCameraLauncher.launch(uri)
        } catch (e: Exception) { toast("打开相机失败：${e.message}") }
    }

    private fun startCrop(sourceUri: Uri) {
        try {
            // Each crop writes to a new timestamped file in cacheDir, so repeated crops do not
            // overwrite each other.
            val destUri = Uri.fromFile(File(cacheDir, "avatar_crop_${System.currentTimeMillis()}.jpg"))
            // ========== 关键：最大缩放倍数、网格线 ==========
            val options = UCrop.Options().apply {
                setToolbarColor(getColor(R.color.primary_brown))
                setToolbarTitle("裁剪头像")
                setStatusBarColor(getColor(R.color.primary_brown))
                setDimmedLayerColor(0x99000000.toInt())   // 外部遮罩半透明
                setCropFrameColor(getColor(R.color.primary_brown))
                setCropFrameStrokeWidth(2)
                setShowCropGrid(true)                     // 显示网格线（便于对齐）
                // The three values set the gestures allowed on each of UCrop's three tabs.
                setAllowedGestures(UCropActivity.ALL, UCropActivity.SCALE, UCropActivity.ROTATE)
                // ★ 图片最大可缩放到 10 倍
                setMaxScaleMultiplier(10f)
                setFreeStyleCropEnabled(false)  // 禁止自由拖拽外框（保持固定比例）
                // 输出压缩
                setCompressionQuality(90)
                setCompressionFormat(Bitmap.CompressFormat.JPEG)
            }
            // The aspect ratio and size cap agree: 520/460 equals 130/115, since both reduce by 4
            // to the same numbers. The result is a 130:115 image no larger than 520×460 px.
            val intent = UCrop.of(sourceUri, destUri)
                .withAspectRatio(130f, 115f)
                // 输出尺寸上限：520x460
                .withMaxResultSize(520, 460)
                .withOptions(options)
                .getIntent(this)
            // The result returns to ucropLauncher, which uploads the output URI.
            ucropLauncher.launch(intent)
        } catch (e: Exception) { toast("打开裁剪失败：${e.message}") }
    }

    /**
     * avatarUrl and the preview change only after the upload succeeds. An error just shows a toast
     * and keeps the previous avatar.
     */
    private fun uploadAvatar(uri: Uri) {
        toast("上传中...")
        com.obdavia.jiapu.util.UploadHelper.upload(
            this, uri,
            onSuccess = { url ->
                runOnUiThread {
                    avatarUrl = url
                    updateAvatarClearVisible()
                    GlideSafe.of(this).load(com.obdavia.jiapu.util.ImageUrlHelper.fix(url))
                        .override(240, 240).into(binding.ivAvatar)
                    toast("上传成功")
                }
            },
            onError = { msg -> runOnUiThread { toast(msg) } }
        )
    }

    // ===== 简介编辑（弹窗+AI） =====
    private fun bindIntroSheet() {
        // The field is capped at 160 characters, the same maxLength passed to the editor sheet.
        binding.etIntro.filters = arrayOf(android.text.InputFilter.LengthFilter(160))
        // 点击简介输入框、或点"编辑"文字，均直接打开编辑器
        binding.etIntro.setOnClickListener { openIntroSheet() }
        binding.tvEditIntro.setOnClickListener { openIntroSheet() }
    }

    /**
     * Collects the current form values for the editor's AI request. The chosen text is written
     * back into etIntro only when the sheet returns it.
     */
    private fun openIntroSheet() {
        val surname = binding.etSurname.text.toString().trim()
        val givenName = binding.etGivenName.text.toString().trim()
        val fullName = "$surname$givenName".trim()
        val seqNo = currentGeneration
        val generationName = binding.etGenerationName.text.toString().trim()
        // Values starting with "点击" or containing "请选择" are treated as placeholder text and sent
        // as empty dates.
        val birth = if (dvBirth.value().startsWith("点击") || dvBirth.value().contains("请选择")) "" else dvBirth.value()
        val death = if (dvDeath.value().startsWith("点击") || dvDeath.value().contains("请选择")) "" else dvDeath.value()
        val isAlive = binding.rgAlive.checkedRadioButtonId != R.id.rb_alive_no
        val region = binding.etRegion.text.toString().trim()
        com.obdavia.jiapu.util.TextEditorSheet.show(
            this, "简介",
            binding.etIntro.text.toString(),
            "简介",
            aiRequest = if (fullName.isEmpty()) null else { {
                // The death date is sent only for a dead member, and the alive flag is sent as 1
                // or 0.
                RetrofitClient.api.aiIntro(
                    fullName, seqNo, generationName, birth,
                    if (isAlive) "" else death, if (isAlive) 1 else 0, region, ""
                )
            } },
            showAiButton = true, maxLength = 160
        ) { text -> binding.etIntro.setText(text) }
    }

    /**
     * Binds only the intro field, with an extra argument of 8. bindAll already bound every
     * EditText inside the form.
     */
    private fun bindIntroKeyboardScroll() {
        // 根布局已有的 nsv_form 在触摸输入时自动滚动
        try {
            val nsv = binding.root.findViewById<View>(R.id.nsv_form)
            if (nsv is androidx.core.widget.NestedScrollView) {
                KeyboardScrollHelper.bind(nsv, binding.etIntro, 8)
            }
        } catch (_: Exception) {}
    }

    // ===== 照片多选管理 =====
    private fun renderPhotos() {
        // Cell size = (screen width − 32 dp − 60 dp) / 3. For example, 1080 px at density 3 gives
        // (1080 − 96 − 180) / 3 = 268 px per cell.
        binding.glPhotos.removeAllViews()
        val dp = resources.displayMetrics.density
        val screenW = resources.displayMetrics.widthPixels
        // GridLayout 3列：扣除左右 padding 与格间距，每格 3dp 边距
        val padPx = 32 * dp      // 左右 padding
        val gapPx = 60 * dp      // 格间距
        val availW = screenW - padPx - gapPx
        val imgSize = (availW / 3).toInt()

        // Each photo gets a fixed square cell with 3 dp margins, a 240 px thumbnail, a delete
        // button and a preview tap.
        photoUrls.forEach { url ->
            val item = layoutInflater.inflate(R.layout.item_image_pick, binding.glPhotos, false)
            val lp = GridLayout.LayoutParams()
            lp.width = imgSize
            lp.height = imgSize
            lp.setMargins((3 * dp).toInt(), (3 * dp).toInt(), (3 * dp).toInt(), (3 * dp).toInt())
            item.layoutParams = lp
            GlideSafe.of(this).load(com.obdavia.jiapu.util.ImageUrlHelper.fix(url))
                .override(240, 240).placeholder(android.R.drawable.ic_menu_gallery)
                .into(item.findViewById<ImageView>(R.id.iv_image))
            item.findViewById<ImageView>(R.id.btn_delete).setOnClickListener {
                // remove(url) drops the first matching entry, and the grid is rebuilt from the
                // updated list.
                photoUrls.remove(url)
                renderPhotos()
            }
            // 点击进入全屏预览
            item.findViewById<ImageView>(R.id.iv_image).setOnClickListener {
                // The preview gets a copy of the list with one empty description per photo. The
                // index falls back to 0 if the URL is no longer found.
                val urls = ArrayList(photoUrls)
                val idx = urls.indexOf(url).coerceAtLeast(0)
                val intent = Intent(this, PhotoPreviewActivity::class.java).apply {
                    putStringArrayListExtra("urls", urls)
                    putStringArrayListExtra("descs", ArrayList(urls.map { "" }))
                    putExtra("index", idx)
                }
                startActivity(intent)
            }
            binding.glPhotos.addView(item)
        }
        // The add tile appears only while there are fewer than 9 photos, which caps what the user
        // can start to upload.
        if (photoUrls.size < 9) {
            val addItem = layoutInflater.inflate(R.layout.item_image_add, binding.glPhotos, false)
            val lp = GridLayout.LayoutParams()
            lp.width = imgSize
            lp.height = imgSize
            lp.setMargins((3 * dp).toInt(), (3 * dp).toInt(), (3 * dp).toInt(), (3 * dp).toInt())
            addItem.layoutParams = lp
            addItem.setOnClickListener { showPhotoPickDialog() }
            binding.glPhotos.addView(addItem)
        }
    }

    /**
     * Same two choices as the avatar picker, but the results skip cropping.
     */
    private fun showPhotoPickDialog() {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("选择照片")
            .setItems(arrayOf("从相册选择", "拍照")) { _, i ->
                when (i) {
                    0 -> photoGalleryLauncher.launch("image/*")
                    1 -> checkPhotoCamera()
                }
            }.show()
    }
    private fun checkPhotoCamera() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openPhotoCamera()
        else photoPermLauncher.launch(android.Manifest.permission.CAMERA)
    }
    private fun openPhotoCamera() {
        try {
            val uri = imagePickerHelper.createCameraUri()
            // Stored before launch, so the TakePicture callback knows which file to upload.
            pendingPhotoCameraUri = uri
            photoCameraLauncher.launch(uri)
        } catch (e: Exception) { toast("打开相机失败：${e.message}") }
    }
    // 照片直接上传，不裁剪
    private fun uploadPhoto(uri: Uri) {
        // When the upload finishes, the URL is added only if fewer than 9 photos are held. The
        // grid is redrawn and the success toast shown either way.
        toast("上传中...")
        com.obdavia.jiapu.util.UploadHelper.upload(this, uri,
            onSuccess = { url -> runOnUiThread { if (photoUrls.size < 9) photoUrls.add(url); renderPhotos(); toast("上传成功") } },
            onError = { msg -> runOnUiThread { toast(msg) } }
        )
    }

    // ===== 返回键 / 快照 / 确认退出 =====
    @Suppress("DEPRECATION")
    override fun onBackPressed() { confirmExitIfDirty() }

    /**
     * Joins the trimmed field values, the alive flag, the avatar URL and the comma-joined photos
     * with "|" into one string. For example, an empty form that is alive with no photos gives
     * "||||" plus the date values, then "|1||".
     */
    private fun snapshot(): String = listOf(
        binding.etSurname.text.toString().trim(), binding.etGivenName.text.toString().trim(),
        binding.etGenerationName.text.toString().trim(), binding.etRegion.text.toString().trim(),
        dvBirth.value(), dvDeath.value(), binding.etIntro.text.toString().trim(),
        if (binding.rgAlive.checkedRadioButtonId == binding.rbAliveNo.id) "0" else "1",
        avatarUrl, photoUrls.joinToString(",")
    ).joinToString("|")

    /**
     * Also clears savedOnce, so changes made after a new baseline count again.
     */
    private fun markBaseline() { baselineSnapshot = snapshot(); savedOnce = false }
    /**
     * Returns false once a save has succeeded or when no baseline was ever taken. Otherwise it
     * reports whether the current snapshot differs from the baseline.
     */
    private fun hasUnsavedChanges(): Boolean {
        if (savedOnce) return false
        val base = baselineSnapshot ?: return false
        return snapshot() != base
    }
    /**
     * Passes the dirty flag along with two callbacks: saving runs doSave, and leaving finishes the
     * activity.
     */
    private fun confirmExitIfDirty() {
        com.obdavia.jiapu.util.UnsavedGuard.confirmExit(
            this, hasUnsavedChanges(), onSave = { doSave() }, onExit = { finish() }
        )
    }

    // ===== 数据完整性：保存前必检字段 =====
    private fun doSave() {
        // Reads the form, asks for confirmation when the generation name changed, checks the
        // required names, then either updates an existing id or creates a new member. Results go
        // to handleResult.
        val surname = binding.etSurname.text.toString().trim()
        val givenName = binding.etGivenName.text.toString().trim()
        val generationName = binding.etGenerationName.text.toString().trim()
        val region = binding.etRegion.text.toString().trim()
        val birthDate = dvBirth.value()
        val deathDate = dvDeath.value()
        val intro = binding.etIntro.text.toString().trim()
        val isAlive = binding.rgAlive.checkedRadioButtonId != R.id.rb_alive_no

        // 字辈有改动时二次确认
        if (currentGeneration > 0 && generationName.isNotEmpty()
            && generationName != originalGenerationName
            && generationNameMap.containsKey(currentGeneration)) {
            // The save stops here. After doSyncGeneration succeeds it sets originalGenerationName
            // to the new name and calls doSave again, and this check then passes.
            showSyncGenerationDialog(currentGeneration, generationName)
            return
        }

        // Only surname and given name are required. All missing ones are shown in a single dialog.
        val missing = mutableListOf<RequiredFieldDialog.Item>()
        if (surname.isEmpty()) missing += RequiredFieldDialog.Item("姓氏", binding.etSurname)
        if (givenName.isEmpty()) missing += RequiredFieldDialog.Item("名字", binding.etGivenName)

        if (missing.isNotEmpty()) {
            RequiredFieldDialog.show(this, missing, "填好这几项就可以保存了")
            return
        }

        val userId = session.userId
        // A user id of 0 or less stops the save before the button is disabled.
        if (userId <= 0) { toast("登录状态失效"); return }
        // Disabled to block repeated taps. handleResult, a network failure, or the wait-for-silent
        // branch turns it back on, and silentSaveIfReady also skips while it is off.
        binding.btnSave.isEnabled = false

        // name is the plain join of surname and given name; for example, a one-character surname
        // and a two-character given name give a three-character name.
        val fullName = surname + givenName
        val body = mutableMapOf<String, Any>(
            "familyId" to familyId,
            "userId" to userId,
            "name" to fullName,
            "surname" to surname,
            "givenName" to givenName,
            "generationName" to generationName,
            "region" to region,
            "avatar" to avatarUrl,
            "birthDate" to birthDate,
            "deathDate" to deathDate,
            "isAlive" to if (isAlive) 1 else 0,
            "photos" to photoUrls,
            "intro" to intro
        )

        // 编辑模式用 editMemberId；新增模式若已静默入库，则用 silentSavedId 走更新
        val existingId = if (editMemberId > 0) editMemberId else silentSavedId

        // The existing id is editMemberId when positive, otherwise the id from a finished silent
        // save. Either one sends an update instead of a new create.
        if (existingId > 0) {
            body["id"] = existingId
            RetrofitClient.api.memberUpdate(body).enqueue(object : Callback<Map<String, Any?>> {
                override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                    handleResult(response.body())
                }
                override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                    runOnUiThread { binding.btnSave.isEnabled = true; toast("网络错误：${t.message}") }
                }
            })
        } else {
            // 若静默入库正在进行，先等它完成再点保存，防重复入库
            if (silentSaving) {
                // The silent create's callback sees this flag and calls doSave again, which then
                // finds silentSavedId and updates.
                pendingSaveAfterSilent = true
                binding.btnSave.isEnabled = true
                toast("正在保存，请稍候…")
                return
            }

            // 新增：带上 targetMemberId / relationType
            if (targetMemberId > 0 && relationType.isNotEmpty()) {
                // A relation to an existing member is sent only on create. Updates never carry
                // these fields.
                body["targetMemberId"] = targetMemberId
                body["relationType"] = relationType
                if (presetSpouseRelId > 0) body["spouseRelId"] = presetSpouseRelId
                if (presetMotherId > 0) body["motherId"] = presetMotherId
            }

            // Cancels a pending silent-save timer, so it cannot start a second create after this
            // one.
            silentRunnable?.let { silentHandler.removeCallbacks(it) }
            RetrofitClient.api.memberCreate(body).enqueue(object : Callback<Map<String, Any?>> {
                override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                    handleResult(response.body())
                }
                override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                    runOnUiThread { binding.btnSave.isEnabled = true; toast("网络错误：${t.message}") }
                }
            })
        }
    }

    /**
     * Handles the answer to both update and create. On success it records the member id, then
     * either claims the member as self or finishes with RESULT_OK; on failure it shows the quota
     * dialog or the server message.
     */
    private fun handleResult(body: Map<String, Any?>?) {
        // The button is re-enabled for both success and failure.
        runOnUiThread { binding.btnSave.isEnabled = true }
        if (body != null && body["code"] == 200.0) {
            // 编辑 / 静默入库 / 新建，都要保持同一个目标 ID，避免后面再走 create 制造重复成员。
            savedOnce = true
            // Starts from the known id and is replaced by the server's data.id when that is
            // positive.
            var savedMemberId = editMemberId.takeIf { it > 0 } ?: silentSavedId
            val data = body["data"] as? Map<*, *>
            (data?.get("id") as? Double)?.toLong()?.takeIf { it > 0 }?.let { savedMemberId = it }
            // Storing the id means a later save from this screen updates this member instead of
            // creating another one.
            if (savedMemberId > 0) silentSavedId = savedMemberId

            // ===== 保存成功后：若用户选了"本人"，直接认领 =====
            if (isSelfChecked && savedMemberId > 0) {
                // directBindSelf finishes the activity only if the claim succeeds. On failure the
                // screen stays open with the member already saved.
                directBindSelf(savedMemberId, if (mode != "edit") "添加成功" else "修改成功")
                return
            }

            toast(if (mode != "edit") "添加成功" else "修改成功")
            setResult(RESULT_OK)
            finish()
            return
        }

        val msg = body?.get("msg")?.toString() ?: "保存失败"
        val data = body?.get("data") as? Map<*, *>
        // A coinInsufficient flag in data switches to the quota dialog. needCoin falls back to 6
        // and the balance to 0 when they are missing.
        val coinInsufficient = data?.get("coinInsufficient") as? Boolean ?: false
        if (coinInsufficient) {
            // 入谱名额不足：弹窗提示
            val needCoin = ((data?.get("needCoin") as? Double)?.toInt()) ?: 6
            val coinBalance = ((data?.get("coinBalance") as? Double)?.toInt()) ?: 0
            showCoinInsufficientDialog(needCoin, coinBalance)
            return
        }

        // Any other failure shows the server's msg, or "保存失败" when it is missing.
        toast(msg)
    }

    // ===== 保存成功后，直接认领"本人" =====
    private fun directBindSelf(memberId: Long, successText: String) {
        // Claims the saved member for the current user directly, then finishes. A failed claim
        // resets the self radio to no and shows the message.
        val body = mapOf(
            "familyId" to familyId,
            "memberId" to memberId,
            "userId" to session.userId
        )
        RetrofitClient.api.memberClaimDirect(body).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val resp = response.body()
                runOnUiThread {
                    if (resp != null && resp["code"] == 200.0) {
                        toast("$successText，已认证为本人")
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        val msg = resp?.get("msg")?.toString() ?: "认证失败"
                        // Reset so a retried save does not try the claim again unless the user
                        // selects "self" once more.
                        isSelfChecked = false
                        binding.rbSelfNo.isChecked = true
                        toast(msg)
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                // A network failure leaves the screen open and the self choice unchanged.
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    // ===== 静默自动入库（新增模式：输完姓名即入库，后续字段只改不删）=====
    private val silentHandler = Handler(Looper.getMainLooper())
    /**
     * The pending debounce task. doSave removes it before its own create.
     */
    private var silentRunnable: Runnable? = null
    /**
     * The id returned by the silent create, or 0 when none has succeeded. Once positive, it blocks
     * further silent creates and turns doSave into an update.
     */
    private var silentSavedId: Long = 0L
    /**
     * True from the start of a silent create until its callback, so a manual create cannot run
     * alongside it.
     */
    private var silentSaving = false
    private var pendingSaveAfterSilent = false   // 静默保存进行中，点了保存后等它完成

    /**
     * Debounces typing: every change removes the queued task and posts a new one 700 ms later. For
     * example, edits at 0 ms and 500 ms produce a single attempt at 1200 ms.
     */
    private fun scheduleSilentSave() {
        if (mode == "edit") return
        silentRunnable?.let { silentHandler.removeCallbacks(it) }
        silentRunnable = Runnable { silentSaveIfReady() }
        silentHandler.postDelayed(silentRunnable!!, 700)
    }

    private fun silentSaveIfReady() {
        // Skips the save while one is already in flight, once a member was created, or while a
        // manual save has the button disabled.
        if (silentSaving || silentSavedId > 0 || !binding.btnSave.isEnabled) return
        val surname = binding.etSurname.text.toString().trim()
        val givenName = binding.etGivenName.text.toString().trim()
        // Both name parts must be non-empty before anything is written.
        if (surname.isEmpty() || givenName.isEmpty()) return
        val userId = session.userId
        if (userId <= 0) return
        silentSaving = true
        // Same fields as doSave's create body. photos is a copy made with toList, so later edits
        // to photoUrls do not change the request.
        val body = mutableMapOf<String, Any>(
            "familyId" to familyId,
            "userId" to userId,
            "name" to (surname + givenName),
            "surname" to surname,
            "givenName" to givenName,
            "generationName" to binding.etGenerationName.text.toString().trim(),
            "region" to binding.etRegion.text.toString().trim(),
            "avatar" to avatarUrl,
            "birthDate" to dvBirth.value(),
            "deathDate" to dvDeath.value(),
            "isAlive" to if (binding.rgAlive.checkedRadioButtonId == binding.rbAliveNo.id) 0 else 1,
            "photos" to photoUrls.toList(),
            "intro" to binding.etIntro.text.toString().trim()
        )
        // Same relation fields as a manual create, sent under the same conditions.
        if (targetMemberId > 0 && relationType.isNotEmpty()) {
            body["targetMemberId"] = targetMemberId
            body["relationType"] = relationType
            if (presetSpouseRelId > 0) body["spouseRelId"] = presetSpouseRelId
            if (presetMotherId > 0) body["motherId"] = presetMotherId
        }
        RetrofitClient.api.memberCreate(body).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val b = response.body()
                // An id is taken only from a 200 answer with a numeric data.id. Anything else
                // leaves silentSavedId at 0, so doSave will create.
                val id = if (b != null && b["code"] == 200.0) {
                    ((b["data"] as? Map<*, *>)?.get("id") as? Double)?.toLong() ?: 0L
                } else 0L
                // Cleared before the pending check, so the doSave it triggers does not take the
                // wait branch again.
                silentSaving = false
                if (id > 0) silentSavedId = id
                // 静默保存期间用户点了保存 → 等它完成后再真正保存
                if (pendingSaveAfterSilent) {
                    pendingSaveAfterSilent = false
                    // Runs the manual save the user asked for while this create was in flight. It
                    // updates if an id arrived and creates otherwise.
                    runOnUiThread { doSave() }
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                silentSaving = false
                // On failure the waiting manual save still runs. With no silent id it sends its
                // own create.
                if (pendingSaveAfterSilent) { pendingSaveAfterSilent = false; runOnUiThread { doSave() } }
            }
        })
    }

    // ===== 字辈二次确认 =====
    private fun showSyncGenerationDialog(seqNo: Int, newName: String) {
        // The message names the generation number and the new name. Only "确定" continues, to
        // doSyncGeneration.
        AlertDialog.Builder(this)
            .setTitle("修改字辈")
            .setMessage("修改后，第 ${seqNo} 世的所有成员的字辈都会变为「${newName}」，是否继续？")
            .setPositiveButton("确定") { _, _ ->
                doSyncGeneration(seqNo, newName)
            }
            .setNegativeButton("取消", null).show()
    }

    /**
     * Renames the generation on the server for the whole family, then saves the form.
     * originalGenerationName is updated first, so doSave does not ask again.
     */
    private fun doSyncGeneration(seqNo: Int, newName: String) {
        val body = mapOf(
            "familyId" to familyId,
            "seqNo" to seqNo,
            "generationName" to newName,
            "description" to "",
            "userId" to session.userId
        )
        RetrofitClient.api.generationUpdateWithMembers(body).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val resp = response.body()
                runOnUiThread {
                    if (resp != null && resp["code"] == 200.0) {
                        val data = resp["data"] as? Map<String, Any?>
                        // updatedMembers is shown as a count, with 0 when it is missing.
                        val updated = (data?.get("updatedMembers") as? Double)?.toInt() ?: 0
                        toast("已更新 ${updated} 位成员的字辈")
                        originalGenerationName = newName
                        doSave()
                    } else {
                        val msg = resp?.get("msg")?.toString() ?: "修改失败"
                        toast(msg)
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    // ===== 入谱名额不足弹窗 =====
    private fun showCoinInsufficientDialog(needCoin: Int, coinBalance: Int) {
        // The positive button starts sharing for quota, the neutral button opens the member center
        // and the negative button opens the wallet. The numbers shown come from handleResult.
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("入谱名额已用完")
            .setMessage(
                "当前名额：0 个\n" +
                "当前金币：${coinBalance} 个\n\n" +
                "获取名额的三个方法：\n" +
                "① 分享到微信好友 → 每 2 小时 +5 个（同一账号每 2 小时仅一次）\n" +
                "② 开通会员 → 按套餐赠送名额\n" +
                "③ 充值金币 → 自动兑换名额（1 个 = 6 金币）\n\n" +
                "本次还需 ${needCoin} 金币"
            )
            .setPositiveButton("分享微信 +5") { _, _ ->
                // 分享赚名额
                shareForQuota()
            }
            .setNeutralButton("开通会员") { _, _ ->
                startActivity(Intent(this, com.obdavia.jiapu.ui.mine.MemberCenterActivity::class.java))
            }
            .setNegativeButton("去充值") { _, _ ->
                startActivity(Intent(this, com.obdavia.jiapu.ui.mine.WalletActivity::class.java))
            }
            .show()
    }

    // ===== 分享赚名额 =====
    private fun shareForQuota() {
        // Sharing requires a known family. The family name comes from the familyName extra, with a
        // fallback title when it is missing.
        if (familyId <= 0L) {
            toast("家谱信息缺失，无法分享")
            return
        }
        val familyName = intent.getStringExtra("familyName") ?: ""
        val name = familyName.ifEmpty { "我的家谱" }
        val title = "【${name}】邀请你一起修家谱"
        val desc = "我正在用「谱天下」修缮家谱，快来看看我们的家族脉络！"

        val uid = session.userId
        // Only a share reported with type 2 goes on to claim the reward. Any other type only shows
        // a hint.
        ShareHelper.show(
            this, title, desc, uid,
            contentType = 1,
            onShared = { type ->
                // 仅分享到微信好友（type=2）才领取名额
                if (type == 2) claimShareQuota()
                else toast("分享到「微信好友」才能获得名额哦")
            }
        )
    }

    private fun claimShareQuota() {
        // The answer's data.granted flag decides whether the user is told to tap save again. No
        // save is retried automatically.
        RetrofitClient.api.shareReward(1, familyId, 2)
            .enqueue(object : Callback<Map<String, Any?>> {
                override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                    val b = response.body()
                    val d = b?.get("data") as? Map<*, *>
                    val granted = d?.get("granted") as? Boolean ?: false
                    // The message comes from data.message first, then the top-level msg, then
                    // "已提交".
                    val msg = d?.get("message")?.toString() ?: (b?.get("msg")?.toString() ?: "已提交")
                    runOnUiThread {
                        toast(msg)
                        if (granted) toast("名额已到账，请重新点击保存")
                    }
                }
                override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    /**
     * Every message in this screen is a short toast.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /** 有头像显示清除按钮 */
    private fun updateAvatarClearVisible() {
        // The clear button is shown only while a custom avatar URL is set.
        binding.ivAvatarClear.visibility = if (avatarUrl.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /** 显示默认头像（姓氏头像） */
    private fun showDefaultAvatar() {
        val surname = binding.etSurname.text.toString().trim()
        // 90 dp in pixels; for example, density 3 gives 270 px.
        val sizePx = (90 * resources.displayMetrics.density).toInt() // 90dp
        val drawable = com.obdavia.jiapu.util.SurnameAvatar.drawable(this, surname, sizePx)
        // A null drawable for the surname falls back to the fixed tree avatar resource.
        if (drawable != null) {
            binding.ivAvatar.setImageDrawable(drawable)
        } else {
            binding.ivAvatar.setImageResource(R.drawable.ic_avatar_tree_son)
        }
    }

}
