/*
 * Shows the user's birthday reminders fetched from the backend as cards inflated by hand into a
 * LinearLayout, and holds a local on/off flag for reminder notifications. Loading runs from
 * onCreate, from every onResume while logged in, and again when the edit screen returns RESULT_OK;
 * each load clears the list and replaces it with whatever the latest successful response contains.
 * The notify flag lives only in the "birthday_setting" preferences under "notify_enabled", and
 * both the toggle and the label read it from there. On API 33 and up the notification permission
 * is requested once at creation if it is missing.
 */
package com.obdavia.jiapu.ui.tools

import com.obdavia.jiapu.network.enqueue
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityBirthdayListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toIntSafe
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 提醒清单：列出生日提醒，点击进编辑，+ 进新增。
 *
 * 渲染方式：纯 View 动态填充（无 Adapter / RecyclerView）。
 */
class BirthdayListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBirthdayListBinding
    private lateinit var session: SessionManager

    /**
     * Both the add button and each card open the editor through this launcher, so only a RESULT_OK
     * return causes a refetch; cancelling the editor leaves the current list as it is.
     */
    private val editLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) loadList()
    }

    /**
     * A denial only shows a toast; nothing here asks again or changes the stored notify flag.
     */
    private val notifPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            toast("未授予通知权限，生日提醒将无法推送到通知栏")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBirthdayListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        binding.ivBack.setOnClickListener { finish() }
        binding.btnAdd.setOnClickListener {
            editLauncher.launch(Intent(this, BirthdayEditActivity::class.java))
        }

        // "提醒已开/已关"切换
        binding.tvNotifySwitch.setOnClickListener { toggleNotify() }
        // Sets the label from the stored flag before any tap, so a first launch with no saved
        // value shows the enabled state.
        refreshNotifySwitchUI()

        checkNotificationPermission()
        // On a fresh start onResume also calls loadList when logged in, so two requests can be in
        // flight; because render clears the container first, the response that arrives last
        // decides what is shown.
        loadList()
    }

    private fun checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33) {
            val perm = Manifest.permission.POST_NOTIFICATIONS
            if (ContextCompat.checkSelfPermission(this, perm)
                != PackageManager.PERMISSION_GRANTED) {
                notifPermLauncher.launch(perm)
            }
        }
    }

    private fun isNotifyEnabled(): Boolean {
        // A missing key reads as true, so notifications count as on until the user turns them off.
        return getSharedPreferences("birthday_setting", MODE_PRIVATE)
            .getBoolean("notify_enabled", true)
    }

    private fun refreshNotifySwitchUI() {
        val enabled = isNotifyEnabled()
        if (enabled) {
            binding.tvNotifySwitch.text = "🔔 提醒已开"
            binding.tvNotifySwitch.setTextColor(getColor(R.color.primary_brown))
        } else {
            binding.tvNotifySwitch.text = "🔕 提醒已关"
            binding.tvNotifySwitch.setTextColor(getColor(R.color.gray_text))
        }
    }

    private fun toggleNotify() {
        // apply() updates the in-memory preferences right away, so the refresh on the next line
        // already sees newValue even though the disk write finishes later.
        val newValue = !isNotifyEnabled()
        getSharedPreferences("birthday_setting", MODE_PRIVATE)
            .edit().putBoolean("notify_enabled", newValue).apply()
        refreshNotifySwitchUI()
        toast(if (newValue) "已开启生日提醒" else "已关闭生日提醒")
    }

    override fun onResume() {
        super.onResume()
        if (session.isLoggedIn()) {
            loadList()
            refreshNotifySwitchUI()
        }
    }

    private fun loadList() {
        // 清空上次渲染的条目，避免重复
        binding.llList.removeAllViews()
        RetrofitClient.api.birthdayList(session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                // Any missing body or non-matching code returns silently, leaving the list cleared
                // and the empty view in its previous state. The comparison uses equals against a
                // Double, so an Int 200 would not match.
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any?> ?: return
                @Suppress("UNCHECKED_CAST")
                val list = data["list"] as? List<Map<String, Any?>> ?: emptyList()
                runOnUiThread { render(list) }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun render(list: List<Map<String, Any?>>) {
        // 根据数据填充
        binding.llList.removeAllViews()

        if (list.isEmpty()) {
            binding.llEmpty.visibility = View.VISIBLE
            return
        }
        binding.llEmpty.visibility = View.GONE

        // 渲染每条
        list.forEach { item ->
            val card = layoutInflater.inflate(R.layout.item_birthday_card, binding.llList, false)

            val id = item["id"].toLongSafe()
            val name = item["name"] as? String ?: ""
            val relation = item["relation"] as? String ?: ""
            val date = item["birthDate"] as? String ?: ""
            val isLunar = item["isLunar"].toIntSafe()
            val remindDays = item["remindDays"].toIntSafe()
            // Only Double or Int values are accepted; any other type, or a missing field, gives
            // null and leads to the "—" placeholder below.
            val daysLeft = when (val dl = item["daysLeft"]) {
                is Double -> dl.toInt()
                is Int -> dl
                else -> null
            }
            val nextBirthday = item["nextBirthday"] as? String ?: ""

            card.findViewById<TextView>(R.id.tv_name).text = name

            val tvRelation = card.findViewById<TextView>(R.id.tv_relation)
            if (relation.isNotEmpty()) {
                tvRelation.visibility = View.VISIBLE
                tvRelation.text = relation
            } else {
                tvRelation.visibility = View.GONE
            }

            card.findViewById<TextView>(R.id.tv_date).text =
                "生日：$date ${if (isLunar == 1) "（农历）" else ""}"

            // 倒数天数（颜色 + 副标题）
            val tvDays = card.findViewById<TextView>(R.id.tv_days)
            val tvDaysSub = card.findViewById<TextView>(R.id.tv_days_sub)
            // Both the count and the next date are needed; if either is missing the card shows the
            // format-error text.
            if (daysLeft != null && nextBirthday.isNotEmpty()) {
                when {
                    daysLeft == 0 -> {
                        tvDays.text = "🎂 今天生日"
                        tvDays.setTextColor(0xFFE53935.toInt())
                        tvDaysSub.text = "别忘了送上祝福"
                    }
                    // With remindDays 7, a daysLeft of 5 is shown in orange, 12 falls through to
                    // brown, and 0 was already caught above as today in red.
                    daysLeft <= remindDays -> {
                        tvDays.text = "还有 $daysLeft 天"
                        tvDays.setTextColor(0xFFFF9800.toInt())
                        tvDaysSub.text = "下次生日：$nextBirthday"
                    }
                    else -> {
                        tvDays.text = "还有 $daysLeft 天"
                        tvDays.setTextColor(getColor(R.color.primary_brown))
                        tvDaysSub.text = "下次生日：$nextBirthday"
                    }
                }
            } else {
                tvDays.text = "—"
                tvDays.setTextColor(getColor(R.color.gray_text))
                tvDaysSub.text = "日期格式有误"
            }

            // 点击跳转编辑
            card.setOnClickListener {
                val intent = Intent(this, BirthdayEditActivity::class.java)
                // The id is sent as a Long extra, so the editor can tell editing apart from the
                // add button's intent, which carries no id.
                intent.putExtra("reminderId", id)
                editLauncher.launch(intent)
            }

            // The card was inflated with attachToRoot false so that it gets llList's layout
            // params, and it is added here only after every view inside it has been filled.
            binding.llList.addView(card)
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
