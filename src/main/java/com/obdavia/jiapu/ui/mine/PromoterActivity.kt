/*
 * An Android screen for a promoter. It shows the signed-in user's invite code, invite link and a
 * QR code, a summary header, and one shared list that three tabs fill with members, team recharges
 * or commission entries. The header is filled by two separate requests. The screen also handles
 * applying to withdraw commission and viewing past withdrawals. Every request is an asynchronous
 * Retrofit call whose body is read as an untyped map. The UI is touched only after `code` equals
 * 200.0, and those updates run through runOnUiThread. Two fields hold shared state: currentTab
 * discards list results for a tab the user has left, and withdrawBalanceFen gates the withdraw
 * dialog.
 */
package com.obdavia.jiapu.ui.mine

import com.obdavia.jiapu.network.enqueue
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityPromoterBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.NiceDialog
import com.obdavia.jiapu.util.PromoterRules
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Builds every list row and the withdraw dialog in code, so no row layouts or adapters are
 * involved. All three tabs render into the same container, binding.llList, and share the tvEmpty
 * placeholder.
 */
class PromoterActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any listener or request is set up, so callbacks can always rely
     * on it.
     */
    private lateinit var binding: ActivityPromoterBinding
    private lateinit var session: SessionManager

    /**
     * Besides picking the highlight, this value is checked inside each list callback so that a
     * late reply cannot overwrite another tab's content.
     */
    private var currentTab = 1 // 1=成员 2=充值 3=佣金

    /**
     * Resolved lazily on first use, by which point the activity context exists; switchTab reads
     * both colours on every call.
     */
    private val tabActiveColor: Int by lazy { getColor(R.color.primary_brown) }
    private val tabNormalColor: Int by lazy { getColor(R.color.gray_text) }

    /**
     * Order matters here: the binding and session must exist before the listeners and the
     * requests, because inviteCode() and every API call read session.userId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPromoterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        binding.ivBack.setOnClickListener { finish() }

        // Tab ids 1, 2 and 3 match the when branches in switchTab and the currentTab guards in the
        // three load functions.
        binding.tabMembers.setOnClickListener { switchTab(1) }
        binding.tabRecharge.setOnClickListener { switchTab(2) }
        binding.tabCommission.setOnClickListener { switchTab(3) }

        // The invite code is the user id as a string, so copying and sharing both expose that id.
        binding.btnCopyCode.setOnClickListener { copyToClipboard("邀请码", inviteCode()) }
        binding.btnShare.setOnClickListener { shareInvite() }

        // 查看完整返利规则 → 弹窗说明
        binding.llCommissionRules.setOnClickListener { PromoterRules.show(this) }

        // 可提现佣金：申请提现 / 提现记录
        binding.btnWithdraw.setOnClickListener { showWithdrawDialog() }
        binding.tvWithdrawRecords.setOnClickListener { showWithdrawRecords() }
        // Starts the balance fetch early so withdrawBalanceFen is usually filled before the user
        // taps withdraw. Until it arrives the value stays 0 and the dialog refuses.
        loadWithdrawInfo()

        // 展示邀请码、邀请链接和二维码
        renderInviteCode()

        loadSummary()
        // Selecting tab 1 also triggers the first list request. Without this call the list stays
        // empty until a tab is tapped.
        switchTab(1)
    }

    /**
     * Derived only from session.userId, so the code, the link and the QR image all change together
     * when the user changes.
     */
    private fun inviteCode(): String = session.userId.toString()
    private fun inviteLink(): String = com.obdavia.jiapu.network.ServerHost.map("https://api.example/invite?code=${inviteCode()}")

    private fun renderInviteCode() {
        binding.tvInviteCode.text = inviteCode()
        binding.tvInviteLink.text = inviteLink()
        // The link is encoded at 480 pixels. If generateQr fails it returns null, which leaves the
        // ImageView with no image instead of crashing the screen.
        binding.ivQrcode.setImageBitmap(generateQr(inviteLink(), 480))
    }

    /** 用 ZXing 生成二维码 Bitmap，失败返回 null */
    private fun generateQr(content: String, size: Int): Bitmap? {
        // Any encoding exception, such as one raised for content the QR writer rejects, becomes a
        // null result for the caller.
        return try {
            // UTF-8 lets non-ASCII content encode correctly, and a margin of 1 keeps the quiet
            // zone around the code narrow.
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 1
            )
            // The writer scales the matrix to the requested square size, so the width and height
            // read below are the actual pixel dimensions used.
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
            val w = matrix.width
            val h = matrix.height
            // Uses a row-major buffer: the module at (x, y) lands at index y*w + x. For w = 480,
            // the pixel (5, 2) is at index 965.
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                val offset = y * w
                for (x in 0 until w) {
                    pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                }
            }
            // Copies the whole buffer in a single call. Passing w as the stride means each row
            // starts exactly w entries after the previous one.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, w, 0, 0, w, h)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Restyles all three tab labels on every call, so exactly one is bold and coloured. It then
     * reloads the chosen list from the server each time, with no caching, even when the same tab
     * is tapped again.
     */
    private fun switchTab(tab: Int) {
        currentTab = tab
        binding.tabMembers.setTextColor(if (tab == 1) tabActiveColor else tabNormalColor)
        binding.tabMembers.setTypeface(null, if (tab == 1) Typeface.BOLD else Typeface.NORMAL)
        binding.tabRecharge.setTextColor(if (tab == 2) tabActiveColor else tabNormalColor)
        binding.tabRecharge.setTypeface(null, if (tab == 2) Typeface.BOLD else Typeface.NORMAL)
        binding.tabCommission.setTextColor(if (tab == 3) tabActiveColor else tabNormalColor)
        binding.tabCommission.setTypeface(null, if (tab == 3) Typeface.BOLD else Typeface.NORMAL)

        // Any value other than 1 or 2 falls through to the commission list.
        when (tab) {
            1 -> loadReferrals()
            2 -> loadTeamRecharge()
            else -> loadCommissionList()
        }
    }

    // 头部总览：等级 + 直推/间推比例 + 累计佣金 + 邀请进度
    private fun loadSummary() {
        val api = RetrofitClient.api
        // Sends two independent requests. Their replies can arrive in either order, and both write
        // tvLevel, so the level text shown is whichever write lands last.
        api.promoterCommissionSummary(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A non-map body, a null body or a missing data map silently ends the callback,
                // leaving the header as it was. Failures are ignored the same way.
                val body = response.body() as? Map<String, Any> ?: return
                // The comparison is against the Double 200.0. A code arriving as an Int 200 would
                // not be equal, and the reply would be dropped.
                if (body["code"] != 200.0) return
                val d = body["data"] as? Map<String, Any> ?: return
                runOnUiThread {
                    binding.tvLevel.text = d["levelName"] as? String ?: "非推广大使"
                    binding.tvDirectRate.text = d["directRateText"] as? String ?: "0%"
                    binding.tvIndirectRate.text = d["indirectRateText"] as? String ?: "0%"
                    // Amounts arrive in fen as Doubles and are truncated to Long before
                    // formatting. For example, 12345.0 becomes 12345, shown as ¥123.45.
                    val total = (d["totalCommission"] as? Double ?: 0.0).toLong()
                    binding.tvTotalCommission.text = "¥" + fenToYuan(total)
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })

        api.promoterMy(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any> ?: return
                if (body["code"] != 200.0) return
                val d = body["data"] as? Map<String, Any> ?: return
                runOnUiThread {
                    // Missing counts default to 0. A nextLevelNeed of 0 or less is treated as
                    // already being at the top level.
                    val count = (d["inviteCount"] as? Double ?: 0.0).toInt()
                    val nextNeed = (d["nextLevelNeed"] as? Double ?: 0.0).toInt()
                    val curLevel = (d["level"] as? Double ?: 0.0).toInt()
                    val curLevelName = d["levelName"] as? String ?: ""
                    // 等级名非空且不含“非推广”时才覆盖页面上的等级
                    val display = if (curLevelName.isNotEmpty() && !curLevelName.contains("非推广"))
                        curLevelName else null
                    // When the override condition fails, tvLevel keeps whatever loadSummary wrote
                    // or the layout default.
                    if (display != null) binding.tvLevel.text = display
                    binding.tvInviteCount.text = "已邀请 $count 人"
                    // Current levels 2, 3 and 4 map to the labels Ⅰ, Ⅱ and Ⅲ. For example, level 3
                    // with nextLevelNeed 4 gives "再邀请 4 人升级到 Ⅱ 级". Other levels give no label, so
                    // the hint falls back to the generic wording.
                    val nextLabel = when (curLevel) { 2 -> "Ⅰ"; 3 -> "Ⅱ"; 4 -> "Ⅲ"; else -> "" }
                    val hint = if (nextNeed <= 0) "已是最高等级"
                        else if (nextLabel.isEmpty()) "再邀请 $nextNeed 人即可升级"
                        else "再邀请 $nextNeed 人升级到 $nextLabel 级"
                    binding.tvProgress.text = hint
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /**
     * All three list loaders follow the same pattern: fetch the list, switch to the main thread,
     * check that the tab is still current, clear the list, then show either the placeholder or one
     * row per item.
     */
    private fun loadReferrals() {
        val api = RetrofitClient.api
        api.promoterReferrals(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any> ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any> ?: return
                // A missing or non-list `list` value is treated as empty, which shows the
                // placeholder rather than aborting.
                val list = data["list"] as? List<Map<String, Any>> ?: emptyList()
                runOnUiThread {
                    // Drops this reply if the user switched tabs while the request was in flight,
                    // so rows from two tabs never mix in the shared container.
                    if (currentTab != 1) return@runOnUiThread
                    binding.llList.removeAllViews()
                    // The placeholder must be hidden again on success, because a previous tab may
                    // have left it visible.
                    if (list.isEmpty()) {
                        showEmpty("还没有邀请记录\n把邀请码分享给朋友，注册后即可出现在这里")
                        return@runOnUiThread
                    }
                    hideEmpty()
                    for (item in list) binding.llList.addView(buildMemberRow(item))
                }
            }
            // On network failure the list is cleared and the exception message is shown in the
            // placeholder, but only while this tab is still active. Non-200 replies, by contrast,
            // leave the old rows on screen.
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    if (currentTab != 1) return@runOnUiThread
                    binding.llList.removeAllViews()
                    showEmpty("加载失败：${t.message}")
                }
            }
        })
    }

    /**
     * Each row is a vertical column with a title line and a subtitle line, followed by a 1dp
     * divider. The recharge and commission builders use the same structure.
     */
    private fun buildMemberRow(item: Map<String, Any>): View {
        val ctx = this
        // The dp helper converts at the current display density. At density 3, dp(12) gives 36
        // pixels.
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(12), 0, dp(12)) }
        val top = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }
        top.addView(TextView(ctx).apply {
            text = item["nickname"] as? String ?: "用户"; textSize = 15f; setTextColor(getColor(R.color.dark_brown))
            // A width of 0 with weight 1 makes the nickname take the remaining width, pushing the
            // phone number to the right edge.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        top.addView(TextView(ctx).apply {
            text = item["phone"] as? String ?: ""; textSize = 12f; setTextColor(getColor(R.color.gray_text))
        })
        col.addView(top)
        col.addView(TextView(ctx).apply {
            val count = (item["orderCount"] as? Double ?: 0.0).toInt()
            // totalRecharge is in fen, so 5000.0 displays as "累计 ¥50.00".
            val total = (item["totalRecharge"] as? Double ?: 0.0).toLong()
            text = "充值 $count 笔 · 累计 ¥${fenToYuan(total)}"
            textSize = 12f; setTextColor(getColor(R.color.gray_text)); setPadding(0, dp(4), 0, 0)
        })
        val divider = View(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))
            setBackgroundColor(getColor(R.color.light_brown))
        }
        // The column and divider are wrapped in one vertical container, so each list entry is a
        // single child of llList.
        return LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; addView(col); addView(divider) }
    }

    /**
     * Same flow as loadReferrals, guarded by tab id 2.
     */
    private fun loadTeamRecharge() {
        val api = RetrofitClient.api
        api.promoterTeamRecharge(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any> ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any> ?: return
                val list = data["list"] as? List<Map<String, Any>> ?: emptyList()
                runOnUiThread {
                    if (currentTab != 2) return@runOnUiThread
                    binding.llList.removeAllViews()
                    if (list.isEmpty()) { showEmpty("暂无充值记录"); return@runOnUiThread }
                    hideEmpty()
                    for (item in list) binding.llList.addView(buildRechargeRow(item))
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    if (currentTab != 2) return@runOnUiThread
                    binding.llList.removeAllViews()
                    showEmpty("加载失败：${t.message}")
                }
            }
        })
    }

    /**
     * The title combines the user name with the depth text in full-width parentheses. The
     * right-hand side shows the order amount in yuan.
     */
    private fun buildRechargeRow(item: Map<String, Any>): View {
        val ctx = this
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(12), 0, dp(12)) }
        val top = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }
        val depth = item["depthText"] as? String ?: ""
        top.addView(TextView(ctx).apply {
            text = "${item["userName"] as? String ?: "用户"}（$depth）"; textSize = 15f; setTextColor(getColor(R.color.dark_brown))
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        top.addView(TextView(ctx).apply {
            val amount = (item["amount"] as? Double ?: 0.0).toLong()
            text = "¥${fenToYuan(amount)}"; textSize = 15f; setTextColor(getColor(R.color.dark_brown))
        })
        col.addView(top)
        // 副标题：订单类型 · 我的佣金 · 时间
        col.addView(TextView(ctx).apply {
            val myComm = (item["myCommission"] as? Double ?: 0.0).toLong()
            val payTime = item["payTime"] as? String ?: ""
            // Keeps only the first ten characters of payTime, and only when the string is longer
            // than ten characters. Shorter values add nothing to the subtitle.
            val timePart = if (payTime.length > 10) " · ${payTime.substring(0, 10)}" else ""
            text = "${item["orderTypeText"] as? String ?: ""} · 我的佣金 ¥${fenToYuan(myComm)}$timePart"
            textSize = 12f; setTextColor(getColor(R.color.gray_text)); setPadding(0, dp(4), 0, 0)
        })
        val divider = View(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))
            setBackgroundColor(getColor(R.color.light_brown))
        }
        return LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; addView(col); addView(divider) }
    }

    /**
     * Same flow as loadReferrals, guarded by tab id 3.
     */
    private fun loadCommissionList() {
        val api = RetrofitClient.api
        api.promoterCommissionList(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any> ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any> ?: return
                val list = data["list"] as? List<Map<String, Any>> ?: emptyList()
                runOnUiThread {
                    if (currentTab != 3) return@runOnUiThread
                    binding.llList.removeAllViews()
                    if (list.isEmpty()) { showEmpty("暂无佣金记录"); return@runOnUiThread }
                    hideEmpty()
                    for (item in list) binding.llList.addView(buildCommissionRow(item))
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    if (currentTab != 3) return@runOnUiThread
                    binding.llList.removeAllViews()
                    showEmpty("加载失败：${t.message}")
                }
            }
        })
    }

    /**
     * Commission rows show the depth and rate as the title, with the earned commission in gold and
     * prefixed with a plus sign.
     */
    private fun buildCommissionRow(item: Map<String, Any>): View {
        val ctx = this
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(12), 0, dp(12)) }
        val top = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }
        val depth = item["depthText"] as? String ?: ""
        top.addView(TextView(ctx).apply {
            text = "$depth · ${item["rateText"] as? String ?: ""}"; textSize = 15f; setTextColor(getColor(R.color.dark_brown))
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        top.addView(TextView(ctx).apply {
            val comm = (item["commission"] as? Double ?: 0.0).toLong()
            text = "+¥${fenToYuan(comm)}"; textSize = 16f; setTextColor(getColor(R.color.detail_gold))
        })
        col.addView(top)
        // 副标题：订单金额 + 时间
        col.addView(TextView(ctx).apply {
            val baseFen = (item["baseAmount"] as? Double ?: 0.0).toLong()
            val createdAt = item["createdAt"] as? String ?: ""
            // Applies the same ten-character trimming to createdAt as the recharge rows apply to
            // payTime.
            val timePart = if (createdAt.length > 10) " · ${createdAt.substring(0, 10)}" else ""
            text = "订单金额 ¥${fenToYuan(baseFen)}$timePart"
            textSize = 12f; setTextColor(getColor(R.color.gray_text)); setPadding(0, dp(4), 0, 0)
        })
        val divider = View(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))
            setBackgroundColor(getColor(R.color.light_brown))
        }
        return LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; addView(col); addView(divider) }
    }

    /**
     * Only changes the placeholder text and its visibility. Callers clear llList themselves before
     * calling this.
     */
    private fun showEmpty(msg: String) {
        binding.tvEmpty.text = msg
        binding.tvEmpty.visibility = View.VISIBLE
    }
    private fun hideEmpty() { binding.tvEmpty.visibility = View.GONE }

    /**
     * The toast echoes the copied text back so the user can see what was placed on the clipboard.
     */
    private fun copyToClipboard(label: String, text: String) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(this, "已复制：$text", Toast.LENGTH_SHORT).show()
    }

    /**
     * Sends plain text containing the invite code and link through the system share sheet.
     */
    private fun shareInvite() {
        val text = "我在用「谱天下」修家谱，邀请你一起！\n注册时填写邀请码：${inviteCode()}\n${inviteLink()}"
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "谱天下 · 家谱邀请")
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser forces an app picker every time instead of using a saved default.
        startActivity(Intent.createChooser(send, "分享邀请"))
    }

    /**
     * Divides by 100.0 and rounds to two decimals using the default locale's number format. For
     * example, 7 fen becomes "0.07".
     */
    private fun fenToYuan(fen: Long): String = "%.2f".format(fen / 100.0)
    /**
     * Truncates toward zero, so at density 1.5, dp(1) gives 1 pixel and dp(3) gives 4.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // ===== 推广员佣金提现 =====

    /** 当前可提现佣金（分） */
    private var withdrawBalanceFen: Int = 0

    /**
     * Fills withdrawBalanceFen, the withdrawable commission in fen, from the `balance` field of
     * the withdraw-list reply. It is called at startup and again after a successful application.
     */
    private fun loadWithdrawInfo() {
        RetrofitClient.api.promoterWithdrawList(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any> ?: return
                if (body["code"] != 200.0) return
                val d = body["data"] as? Map<String, Any> ?: return
                // The field is set before the UI update, so showWithdrawDialog sees the new
                // balance even if the label has not refreshed yet.
                withdrawBalanceFen = (d["balance"] as? Double ?: 0.0).toInt()
                runOnUiThread {
                    binding.tvWithdrawBalance.text = "¥" + "%.2f".format(withdrawBalanceFen / 100.0)
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    private fun showWithdrawDialog() {
        // 1000 fen is the 10-yuan minimum. This check runs against the cached balance, before any
        // dialog is built.
        if (withdrawBalanceFen < 1000) { toast("可提现佣金不足 10 元"); return }

        val density = resources.displayMetrics.density
        val dialog = Dialog(this)
        // The dialog has no title bar, and its content is an entirely code-built card that the
        // window wraps.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val card = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp22(density), dp22(density), dp22(density), dp14(density))
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.WHITE); cornerRadius = dp20(density).toFloat()
            }
        }
        card.addView(withdrawDialogTitle(this, density, "佣金提现"))

        // 可提现金额（只读）
        card.addView(android.widget.TextView(this).apply {
            text = "可提现 ¥" + "%.2f".format(withdrawBalanceFen / 100.0) + "　（提交后由工作人员人工打款）"
            textSize = 12.5f; setTextColor(0xFF666666.toInt()); gravity = Gravity.CENTER
            setPadding(0, dp6(density), 0, dp6(density))
        })

        // 金额
        card.addView(withdrawDialogLabel(this, density, "提现金额（元）"))
        // The input accepts decimals, so amounts such as 12.5 yuan are possible. Conversion to fen
        // happens on submit.
        val amountInput = withdrawDialogInput(this, density, "例如 100，最低 10 元", isNumber = true)
        card.addView(amountInput)

        // 收款方式：支付宝 / 微信 / 银行卡
        card.addView(withdrawDialogLabel(this, density, "收款方式"))
        val typeLabels = listOf("支付宝", "微信", "银行卡")
        val typeIds = listOf(1, 2, 3)
        // A local var captured by the option click listeners and read by the submit listener, so
        // it always holds the last option tapped.
        var payType = 1
        val typeRow = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        }
        val typeViews = mutableListOf<android.widget.TextView>()
        // Each option's listener repaints all options from typeViews. It can iterate every option
        // because all three are added to the list before any click can happen.
        typeLabels.forEachIndexed { idx, label ->
            val tv = android.widget.TextView(this).apply {
                text = label; textSize = 13f; gravity = Gravity.CENTER
                setPadding(dp16(density), dp8(density), dp16(density), dp8(density)); isClickable = true
            }
            // Sets payType from typeIds at the same index, so the order of labels and ids must
            // stay aligned: index 1 is 微信, which maps to 2.
            tv.setOnClickListener {
                payType = typeIds[idx]
                typeViews.forEachIndexed { i, v ->
                    val sel = i == idx
                    v.setTextColor(if (sel) Color.WHITE else 0xFF8D6E63.toInt())
                    v.background = android.graphics.drawable.GradientDrawable().apply {
                        setColor(if (sel) 0xFF8D6E63.toInt() else 0xFFF7F3EE.toInt()); cornerRadius = dp16(density).toFloat()
                        if (!sel) setStroke(dp1(density), 0xFFE8DDD2.toInt())
                    }
                }
            }
            typeViews.add(tv)
            typeRow.addView(tv, android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMarginEnd(dp8(density))
            })
        }
        card.addView(typeRow)
        // Runs after all three options exist, so the initial selection is styled and payType is
        // explicitly set to 1.
        typeViews[0].performClick()

        // 收款人姓名 / 收款账号
        card.addView(withdrawDialogLabel(this, density, "收款人姓名"))
        val nameInput = withdrawDialogInput(this, density, "与账号实名一致")
        card.addView(nameInput)

        card.addView(withdrawDialogLabel(this, density, "收款账号"))
        val accountInput = withdrawDialogInput(this, density, "支付宝账号 / 微信号 / 银行卡号")
        card.addView(accountInput)

        // 去申请提交
        val submitBtn = android.widget.TextView(this).apply {
            text = "去申请提现"; textSize = 15f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            setTypeface(null, Typeface.BOLD); setPadding(0, dp13(density), 0, dp13(density))
            background = android.graphics.drawable.GradientDrawable().apply { setColor(0xFF8D6E63.toInt()); cornerRadius = dp24(density).toFloat() }
            isClickable = true
        }
        // Validation order is amount minimum, then amount against balance, then name, then
        // account. The first failure shows a toast and leaves the dialog open.
        submitBtn.setOnClickListener {
            // Blank or unparseable input becomes 0.0, which then fails the 10-yuan minimum.
            val yuan = amountInput.text.toString().trim().toDoubleOrNull() ?: 0.0
            // Moves the decimal point through BigDecimal and truncates. For example, "12.34"
            // becomes 1234 fen, and "10.005" becomes 1000.5, which is cut to 1000.
            val fen = yuan.toBigDecimal().movePointRight(2).toDouble().toInt()
            if (fen < 1000) { toast("单次最低提现 10 元"); return@setOnClickListener }
            // Compares against the cached balance. For example, a balance of 2500 fen rejects 30
            // yuan (3000 fen).
            if (fen > withdrawBalanceFen) { toast("超出可提现佣金"); return@setOnClickListener }
            val name = nameInput.text.toString().trim()
            val account = accountInput.text.toString().trim()
            if (name.isEmpty()) { toast("请填写收款人姓名"); return@setOnClickListener }
            if (account.isEmpty()) { toast("请填写收款账号"); return@setOnClickListener }
            // The dialog closes before the request is sent. The result is reported only by toast,
            // so the user cannot resubmit from the same dialog.
            dialog.dismiss()
            doWithdraw(fen, payType, name, account)
        }
        card.addView(submitBtn, android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp18(density)
        })

        val closeText = android.widget.TextView(this).apply {
            text = "取消"; textSize = 13.5f; setTextColor(0xFF999999.toInt()); gravity = Gravity.CENTER
            setPadding(0, dp12(density), 0, dp2(density)); isClickable = true
        }
        closeText.setOnClickListener { dialog.dismiss() }
        card.addView(closeText)

        // The horizontal padding on the outer frame keeps the card 24dp from each screen edge,
        // because the window itself is stretched to full width.
        val outer = android.widget.FrameLayout(this).apply { setPadding(dp24(density), 0, dp24(density), 0) }
        outer.addView(card, android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER })
        dialog.setContentView(outer)
        // A transparent window background lets the card's rounded corners show, and the dim of
        // 0.45 darkens the page behind the dialog.
        dialog.window?.apply { setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT); setDimAmount(0.45f) }
        dialog.show()
    }

    /**
     * The three dialog builders take the density as a parameter and use the dpN helpers rather
     * than dp(), producing the same pixel values as dp at that density.
     */
    private fun withdrawDialogTitle(ctx: android.content.Context, d: Float, text: String) = android.widget.TextView(ctx).apply {
        this.text = text; textSize = 16f; setTextColor(0xFF3E2723.toInt()); setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER
        setPadding(0, 0, 0, dp4(d))
    }
    private fun withdrawDialogLabel(ctx: android.content.Context, d: Float, text: String) = android.widget.TextView(ctx).apply {
        this.text = text; textSize = 12f; setTextColor(0xFF999999.toInt()); setPadding(0, dp10(d), 0, dp4(d))
    }
    /**
     * Creates a single-line field on a rounded beige background. Only the amount field passes
     * isNumber.
     */
    private fun withdrawDialogInput(ctx: android.content.Context, d: Float, hint: String, isNumber: Boolean = false) = android.widget.EditText(ctx).apply {
        this.hint = hint; textSize = 14f; isSingleLine = true
        // Combining the number class with the decimal flag brings up a numeric keyboard that
        // allows a decimal point but no minus sign.
        if (isNumber) inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        setTextColor(0xFF3E2723.toInt()); setHintTextColor(0xFF999999.toInt())
        setPadding(dp12(d), dp11(d), dp12(d), dp11(d))
        background = android.graphics.drawable.GradientDrawable().apply { setColor(0xFFF7F3EE.toInt()); cornerRadius = dp12(d).toFloat() }
    }
    /**
     * Each helper multiplies a fixed dp value by the passed density and truncates. At density
     * 2.75, dp22 gives 60.
     */
    private fun dp22(d: Float) = (22*d).toInt(); private fun dp20(d: Float)=(20*d).toInt()
    private fun dp18(d: Float)=(18*d).toInt(); private fun dp16(d: Float)=(16*d).toInt()
    private fun dp14(d: Float)=(14*d).toInt(); private fun dp13(d: Float)=(13*d).toInt()
    private fun dp12(d: Float)=(12*d).toInt(); private fun dp11(d: Float)=(11*d).toInt()
    private fun dp8(d: Float)=(8*d).toInt()
    private fun dp6(d: Float)=(6*d).toInt()
    private fun dp2(d: Float)=(2*d).toInt(); private fun dp1(d: Float)=(1*d).toInt()
    private fun dp24(d: Float)=(24*d).toInt(); private fun dp10(d: Float)=(10*d).toInt(); private fun dp4(d: Float)=(4*d).toInt()

    /**
     * amount is in fen and accountType is 1, 2 or 3 as chosen in the dialog. All five fields are
     * sent as one map in the request body.
     */
    private fun doWithdraw(amount: Int, accountType: Int, accountName: String, accountNo: String) {
        val body = mapOf("userId" to session.userId, "amount" to amount, "accountType" to accountType, "accountName" to accountName, "accountNo" to accountNo)
        RetrofitClient.api.promoterWithdrawApply(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val b = response.body() as? Map<String, Any>
                runOnUiThread {
                    // A null or non-map body takes the failure branch just like a non-200 code.
                    // The server's msg is shown when present.
                    if (b != null && b["code"] == 200.0) {
                        toast("申请已提交，等待人工打款")
                        loadWithdrawInfo()
                    } else {
                        // Any msg value is turned into a string with toString. The fallback text
                        // is used only when msg is absent.
                        val msg = b?.get("msg")?.toString() ?: "提交失败"
                        toast(msg)
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Reuses the withdraw-list endpoint that loadWithdrawInfo calls, but reads its `list` field
     * instead of `balance`.
     */
    private fun showWithdrawRecords() {
        RetrofitClient.api.promoterWithdrawList(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any> ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any> ?: return
                val list = data["list"] as? List<Map<String, Any>> ?: emptyList()
                runOnUiThread {
                    if (list.isEmpty()) { toast("还没有提现记录"); return@runOnUiThread }
                    val sb = StringBuilder()
                    // Shows at most the first ten records, one per line. The trailing newline is
                    // removed by the trim before display.
                    list.take(10).forEach { m ->
                        sb.append("${m["createdAt"]}  ¥${m["amountYuan"]}  ${m["statusText"]}\n")
                    }
                    // The records are shown as the body of a NiceDialog confirm, using the
                    // arguments passed here.
                    NiceDialog.confirm(this@PromoterActivity, "💰", "提现记录",
                        sb.toString().trim(), "知道了", { }, "关闭", null)
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /**
     * A short-duration toast shared by the withdraw flow. The tab lists report errors through
     * tvEmpty instead.
     */
    private fun toast(msg: String) { android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show() }
}
