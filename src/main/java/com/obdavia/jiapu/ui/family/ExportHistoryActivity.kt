/*
 * Lists the export records kept in ExportStore and turns a cached book into a PDF file only when
 * the user asks to download it. The export button reads book data from BookPageCache and adds a
 * pending record with an empty pdfPath. The download button either opens an existing file, or
 * renders the cached page bitmaps to a PDF on the IO dispatcher through exportScope. The result is
 * then saved straight away if the record had a path before, or goes through the
 * membership/check-download charge first. A refused charge may lead to wallet and coin dialogs
 * that retry the charge with confirmation; every path that does not keep the PDF deletes it.
 * ExportStore is the shared state, and renderList rebuilds the whole list from it after each
 * change.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.obdavia.jiapu.R
import com.obdavia.jiapu.book.BookPage
import com.obdavia.jiapu.book.BookPageCache
import com.obdavia.jiapu.databinding.ActivityExportHistoryBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.mine.WalletActivity
import com.obdavia.jiapu.util.ExportRecord
import com.obdavia.jiapu.util.ExportStore
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExportHistoryActivity : AppCompatActivity() {

    private lateinit var binding: ActivityExportHistoryBinding
    /**
     * A value of 0 or less means the screen was opened without a family: the export button is
     * hidden and every stored record is listed.
     */
    private var familyId = 0L
    /**
     * Selects bizType 1 (true) or 0 (false) when filtering and adding records, and which
     * BookPageCache data is read.
     */
    private var isMaster = false

    /** 扣费和查询钱包时携带用户 */
    private lateinit var session: SessionManager

    /** 生成 PDF 用的协程作用域，页面销毁时取消 */
    private val exportScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityExportHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        familyId = intent.getLongExtra("familyId", 0L)
        isMaster =intent.getBooleanExtra("isMaster", false)

        binding.ivBack.setOnClickListener { finish() }

        if (familyId <= 0) {
            binding.btnExport.visibility = android.view.View.GONE
        } else {
            binding.btnExport.visibility = android.view.View.VISIBLE
            binding.btnExport.setOnClickListener { addExportRecordOnly() }
        }

        // onResume renders the list again, so records changed while another screen was on top, for
        // example after visiting WalletActivity, show up on return.
        renderList()
    }

    override fun onResume() {
        super.onResume()
        renderList()
    }

    override fun onDestroy() {
        // Cancelling before super stops a running PDF job from resuming on the Main dispatcher and
        // touching views of a destroyed activity.
        exportScope.cancel()
        super.onDestroy()
    }

    private fun renderList() {
        // The list is rebuilt from scratch on every call; without clearing it, each refresh would
        // append duplicate rows.
        binding.llList.removeAllViews()

        var records: List<ExportRecord> = ExportStore.getAll(this)
        // 有 familyId → 只显示该族谱（按 isMaster 区分类型）；没 familyId → 显示全部
        if (familyId > 0) {
            // For example, with familyId 12 and isMaster false, only records with familyId 12 and
            // bizType 0 remain.
            records = records.filter { it.familyId == familyId && it.bizType == if (isMaster) 1 else 0 }
        }

        // The empty view is only shown here and hidden below, so each render leaves it in the
        // right state.
        if (records.isEmpty()) {
            binding.llEmpty.visibility = android.view.View.VISIBLE
            return
        }
        binding.llEmpty.visibility = android.view.View.GONE

        records.forEach { record ->
            val item = layoutInflater.inflate(R.layout.item_export_history, binding.llList, false)

            // Names longer than 6 characters keep their first 5 plus an ellipsis, so a 7-character
            // name becomes 6 characters. A name of exactly 6 is kept whole. The characters are
            // then joined by newlines so the title reads vertically.
            val label = if (record.familyName.length > 6)
                record.familyName.substring(0, 5) + "…"
            else record.familyName
            item.findViewById<TextView>(R.id.tv_book_title).text =
                label.toCharArray().joinToString("\n")

            item.findViewById<TextView>(R.id.tv_family_name).text = record.familyName
            item.findViewById<TextView>(R.id.tv_category).text = "册谱分类：${record.category}"
            item.findViewById<TextView>(R.id.tv_style).text = "样式：${record.style}"
            item.findViewById<TextView>(R.id.tv_status).text = "状态：${record.status}"
            item.findViewById<TextView>(R.id.tv_size).text = "尺寸：${record.size}"
            item.findViewById<TextView>(R.id.tv_time).text = "导出时间：${formatExportTime(record)}"

            item.findViewById<android.view.View>(R.id.btn_download)
                .setOnClickListener { doDownload(record) }

            item.findViewById<android.view.View>(R.id.btn_delete)
                .setOnClickListener { confirmDelete(record) }

            binding.llList.addView(item)
        }
    }

    /**
     * 加入导出：取缓存的册谱数据，在本地导出列表里加一条记录，
     * PDF 留待用户点〖下载〗再生成 + 扣费。没有缓存数据时提示先进入册谱加载。
     */
    private fun addExportRecordOnly() {
        // When require returns false, nothing is added.
        if(!LoginPrompt.require(this))
            return
        val fd =
            if (isMaster)
                BookPageCache.getMasterData(familyId)
            else
                BookPageCache.getFamilyData(familyId)
        // Export needs book data already loaded into the cache by the book screen; without it
        // there is nothing to build a record from.
        if (fd == null) {
            Toast.makeText(this, "请先进入册谱加载一次再导出", Toast.LENGTH_SHORT).show()
            return
        }
        addExportRecord(fd)
    }

    /** 扣费：membership/check-download。
     *pdfCoinConfirmed=true → 已确认花金币后再调，用于 needConfirm/coinInsufficient 的「花金币兑换」 */
    private fun chargeAfterGenerated(file: File, record: ExportRecord,
                                     pdfCoinConfirmed: Boolean = false) {
        // Runs after a PDF was generated, so the user is charged only for a file that exists. With
        // pdfCoinConfirmed true, the server is told the user agreed to pay in coins.
        RetrofitClient.getApi().membershipCheckDownload(session.userId,pdfCoinConfirmed).enqueue(object :
            Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val body = response.body()
                runOnUiThread {
                    // The code is compared to 200.0, so it only matches when the parsed map holds
                    // the number as a Double. needCoin and coinBalance are read as Double for the
                    // same reason.
                    if (body != null && body["code"] == 200.0) {
                        saveAndOpen(file, record)
                    } else {
                        val msg = body?.get("msg")?.toString() ?: "扣费失败"
                        val data = body?.get("data") as? Map<String, Any?>
                    val insufficient = (data?.get("needConfirm") as? Boolean) ?: false
                    val coinInsufficient = (data?.get("coinInsufficient") as? Boolean) ?: false
                    val coinPrice = (data?.get("needCoin") as? Double)?.toInt()
                    // 没有 needConfirm/coinInsufficient 字段时，从 msg 兜底判定是否需要金币兑换
                    val coinFromMsg = msg.contains("下载次数") || msg.contains("金币")
                    // For example, a msg containing 下载次数 with no data flags still leads to the
                    // coin dialogs.
                    val mustCoin = insufficient || coinInsufficient || coinFromMsg
                    // A missing or non-Double needCoin falls back to 400.
                    val coin = coinPrice ?: 400   // 没返回金额时按 400
                    // -1 marks a balance the server did not send. That case triggers a separate
                    // wallet request before the dialog appears.
                    var coinBalance = (data?.get("coinBalance") as? Double)?.toInt() ?: -1
                    if (mustCoin) {
                        if (coinBalance < 0) {
                            fetchCoinThenDialog(file, record, coin)
                        } else {
                            showDownloadQuotaDialog(file, record, coin, coinBalance)
                        }
                    } else {
                        // Any other refusal discards the file. The record keeps its empty pdfPath,
                        // so the next download regenerates the PDF and charges again.
                        deleteTemp(file)
                        Toast.makeText(this@ExportHistoryActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                    }
                }
            }

            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                runOnUiThread {
                    // A network failure also discards the file, so a later download must
                    // regenerate it.
                    deleteTemp(file)
                    Toast.makeText(this@ExportHistoryActivity, "网络错误：${t.message}（本次未扣费）", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
    /**
     * Errors while deleting are swallowed, because this only cleans up a file the user chose not
     * to keep.
     */
    private fun deleteTemp(file: File) {
        try {
            if (file.exists()) file.delete()
        } catch (_: Exception) {
        }
    }

    /** 下载次数不足后给一个金币兑换入口，确认后再次发起 check-download 保存。 */
    private fun showDownloadQuotaDialog(file: File, record: ExportRecord,
                                        coinPrice: Int, coinBalance: Int) {
        // Balance 500 and price 400 allow the exchange and show 100 left. With a balance of 300
        // only the wallet options remain.
        val canExchange = if (coinBalance >= coinPrice) true else false
        val message = buildString {
            append("PDF 已经生成好了，本次导出需要 1 次下载次数，当前已用完。\n\n")
            append("1 次下载 = $coinPrice 金币\n")
            append("当前金币：$coinBalance\n")
            if (canExchange) {
                append("兑换后余额：${coinBalance - coinPrice} 金币\n\n")
                append("是否花 $coinPrice 金币兑换后保存？")
            } else {
                append("金币不足 $coinPrice，去钱包充值/购买金币后再来保存。")
            }
        }
        // Back-press cancel and the negative button both delete the file, so no dismissal leaves
        // an unsaved PDF behind.
        val builder = AlertDialog.Builder(this)
            .setTitle("下载次数已用完")
            .setMessage(message)
            .setOnCancelListener { deleteTemp(file) }
            .setNegativeButton("取消") { _, _ -> deleteTemp(file) }
        if (canExchange) {
            // 点这个 = 同意用 coinPrice 金币兑一次（pdfCoinConfirmed=true）
            builder.setPositiveButton("花 $coinPrice 金币兑换") { _, _ -> chargeAfterGenerated(file, record, true) }
        } else {
            builder.setPositiveButton("去买金币") { _, _ ->
                deleteTemp(file)
                startActivity(Intent(this, WalletActivity::class.java))
            }
        }
        // The neutral button always leaves for the wallet and discards the file, whichever
        // positive button was set.
        builder.setNeutralButton("去钱包看看") { _, _ ->
            deleteTemp(file)
            startActivity(Intent(this, WalletActivity::class.java))
        }.show()
    }

    /** check-download 没给余额：去钱包现拿一次再弹（拿失败余额按 0，弹框照弹）。 */
    private fun fetchCoinThenDialog(file: File, record: ExportRecord, coinPrice: Int) {
        RetrofitClient.getApi().walletMy(session.userId).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val d = response.body()?.get("data") as? Map<String, Any?>
                // A missing or non-Double goldCoin counts as 0. With a positive price the dialog
                // then offers only the wallet.
                val bal = (d?.get("goldCoin") as? Double)?.toInt() ?: 0
                runOnUiThread { showDownloadQuotaDialog(file, record, coinPrice, bal) }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                runOnUiThread { showDownloadQuotaDialog(file, record, coinPrice, 0) }
            }
        })
    }

    internal fun saveAndOpen(file: File, record: ExportRecord) {
        // Storing the path makes later downloads of this record open the file directly, without
        // generating or charging.
        ExportStore.updatePdfPath(this, record.id, file.absolutePath)
        renderList()
        showOpenDialog(file, record)
    }

    /**
     * 点加入导出 = 入队，只写记录、不生成 PDF。
     * PDF 留待用户点〖下载〗再生成，生成成功后扣 1 次下载次数。
     */
    private fun addExportRecord(fd: Map<String, Any?>) {
        // 去重：同本已有「待生成」记录（pdfPath 空）就不再加，直接点它的下载
        val bizType = if (isMaster) 1 else 0
        // Only one pending record per family and bizType is allowed. Records that already have a
        // file do not block a new one.
        val pending = ExportStore.getAll(this).firstOrNull {
            it.familyId == familyId && it.bizType == bizType && it.pdfPath.isEmpty()
        }
        if (pending != null) {
            renderList()
            Toast.makeText(this, "已有一条待生成的记录，直接点它的【下载】即可", Toast.LENGTH_SHORT).show()
            return
        }

        val familyName = (fd["name"] as? String) ?: "未命名家谱"
        val surname = (fd["surname"] as? String) ?: ""
        val createTime = (fd["createTime"] as? String) ?: ""

        // The id and exportTime come from two separate clock reads, so they may differ by a
        // millisecond.
        ExportStore.add(this, ExportRecord(
            id = System.currentTimeMillis(),
            familyId = familyId,
            familyName = familyName,
            surname = surname,
            exportTime = System.currentTimeMillis(),
            createTime = createTime,
            bizType = bizType
        ))

        renderList()
        Toast.makeText(this, "已加入导出队列，点【下载】生成 PDF（生成成功后扣 1 次下载次数）", Toast.LENGTH_LONG).show()
    }

    /** "导出时间"：exportTime 有值时显示它，否则回退 createTime。 */
    private fun formatExportTime(r: ExportRecord): String {
        // For example, exportTime 0 with createTime empty shows "—".
        return if (r.exportTime > 0)
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(r.exportTime))
        else r.createTime.ifEmpty { "—" }
    }

    /** 金币不足 → 弹框提示去钱包充值。 */
    private fun showCoinInsufficientDialog(needCoin: Int, coinBalance: Int) {
        // Only points to the wallet: it retries no charge and deletes no file. The 400 in the text
        // is fixed, while needCoin is shown separately.
        AlertDialog.Builder(this)
            .setTitle("金币不足")
            .setMessage("下载次数已用完，需要用金币兑换。\n\n1 次下载 = 400 个金币\n" +
                    "本次需要：$needCoin 金币\n当前金币：$coinBalance\n\n是否前往充值？")
            .setPositiveButton("去充值") { _, _ -> startActivity(Intent(this, WalletActivity::class.java)) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 点〖下载〗：
     * 1. 已生成过（pdfPath 有且文件存在）→ 直接打开
     * 2. 否则用缓存书稿生成 PDF
     * 3. 生成成功后：之前有过 pdfPath 的直接保存打开，否则调 chargeAfterGenerated 扣费
     * 4. 无缓存书稿 → 提示重新进入册谱加载
     */
    private fun doDownload(record: ExportRecord) {
        // An existing file opens without generating or charging. A path whose file is gone falls
        // through to regeneration.
        if (record.pdfPath.isNotEmpty()) {
            val exist = File(record.pdfPath)
            if (exist.exists()) {
                showOpenDialog(exist, record)
                return
            }
        }

        // True here means the record was saved once but its file is missing, so the new PDF is
        // saved without a charge.
        val hasPdf = record.pdfPath.isNotEmpty()
        val book = when (record.bizType) {
            1 ->BookPageCache.getMasterPages(record.familyId)
            else ->BookPageCache.getPages(record.familyId)
        }
        // Covers both a cache miss (null) and an empty page list.
        if (book.isNullOrEmpty()) {
            Toast.makeText(this, "册谱数据已失效，请重新进入册谱加载", Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(this, "正在生成 PDF…", Toast.LENGTH_SHORT).show()
        val lifecycleScope = exportScope
        lifecycleScope.launch {
            try {
                // generatePdf runs on IO; the code after it resumes on Main, because exportScope
                // uses Dispatchers.Main.
                val file = withContext(Dispatchers.IO) { generatePdf(book, record) }
            if(hasPdf)
                    saveAndOpen(file, record)   // 已付过：直接保存打开，不扣
                else
                    chargeAfterGenerated(file, record)
            } catch (e: Exception) {
                // Cancellation from onDestroy is rethrown, so it is not reported as a failed
                // generation.
                if (e is CancellationException) throw e
                Toast.makeText(this@ExportHistoryActivity, "生成失败：${e.message}（本次未扣费）", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** 每页PDF = 对应位图一整页。 */
    internal fun generatePdf(book: List<BookPage>, record: ExportRecord): File {
        val pdf = PdfDocument()
        try {
            book.forEachIndexed { i, p ->
                val w = p.bitmap.width
                val h =p.bitmap.height
                // Each page is exactly the bitmap's pixel size, and page numbers start at 1.
                val pageInfo = PdfDocument.PageInfo.Builder(w, h, i + 1).create()
                val pdfPage  = pdf.startPage(pageInfo)
                // The bitmap is drawn unscaled at the origin, so it fills the page.
                pdfPage.canvas.drawBitmap(p.bitmap, 0f, 0f, null)
                pdf.finishPage(pdfPage)
            }

            // The file goes to the app's own external files directory, under a Downloads subfolder
            // created when missing.
            val outDir = File(getExternalFilesDir(null), "Downloads")
            if (!outDir.exists()) outDir.mkdirs()
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // 家谱名中的非法文件名字符 → _
            val safeName = record.familyName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
            val file = File(outDir, "${safeName}_${stamp}.pdf")

            // use closes the stream, and the finally block closes the document even if writing
            // throws.
            FileOutputStream(file).use { pdf.writeTo(it) }
            return file
        } finally {
            pdf.close()
        }
    }

    private fun showOpenDialog(file: File, record: ExportRecord) {
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage("文件已保存：\n${file.absolutePath}")
            .setPositiveButton("打开文件") { _, _ -> openPdf(file) }
            .setNegativeButton("我知道了", null)
            .show()
    }

    private fun openPdf(file: File) {
        try {
            // The authority must match the one declared for the app's FileProvider, and the file
            // must lie under one of its configured paths, or getUriForFile throws.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/pdf")
                // The viewer gets read access to this content URI only through this flag.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(Intent.createChooser(intent, "打开 PDF"))
        } catch (e: Exception) {
            Toast.makeText(this, "没有可打开 PDF 的应用", Toast.LENGTH_SHORT).show()
        }
    }

    private fun confirmDelete(r: ExportRecord) {
        AlertDialog.Builder(this)
            .setTitle("删除记录")
            .setMessage("确定删除【${r.familyName}】这条导出记录吗？")
            .setPositiveButton("删除") { _, _ ->
                if(r.pdfPath.isNotEmpty())
                    // The PDF is deleted before the record. A failed delete is ignored, and the
                    // record is still removed.
                    try { File(r.pdfPath).delete()
                    } catch (_: Exception)
                    {
                    }
                ExportStore.remove(this, r.id)
                renderList()
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
