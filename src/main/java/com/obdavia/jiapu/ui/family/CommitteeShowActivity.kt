/*
 * Shows a family's committee as a vertical list built in code. onResume and the return from the
 * committee-building screen both call loadList, which requests the roster for familyId and the
 * session user. On a code-200 reply it hands the data map to render on the UI thread. render
 * clears llMembers, merges the four role groups into one list and inflates one row per person, or
 * shows a placeholder when no one is listed. The viewer's own role decides whether the build
 * button appears, and tapping a row opens that person's profile.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityCommitteeShowBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.message.UserProfileActivity
import com.obdavia.jiapu.util.AvatarBadgeHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommitteeShowActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCommitteeShowBinding
    private lateinit var session: SessionManager
    /**
     * Read once in onCreate; it is 0 when the extra is absent, and that 0 is still sent in every
     * request.
     */
    private var familyId = 0L

    /**
     * Reloads the list whenever the launched committee screen returns, whatever its result code.
     */
    private val buildLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        loadList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCommitteeShowBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        familyId = intent.getLongExtra("familyId", 0L)

        binding.ivBack.setOnClickListener { finish() }

        binding.btnBuildCommittee.setOnClickListener {
            val intent = Intent(this, CommitteeActivity::class.java)
            intent.putExtra("familyId", familyId)
            buildLauncher.launch(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        loadList()
    }

    /**
     * A body that is not a map, or a code other than 200, ends the call silently with no message.
     * The code is compared to 200.0, so it must arrive as a Double; an Int 200 would not match.
     */
    @Suppress("UNCHECKED_CAST")
    private fun loadList() {
        RetrofitClient.api.committeeList(familyId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val b = response.body() as? Map<String, Any> ?: return
                if (b["code"] == 200.0) {
                    val d = b["data"] as? Map<String, Any> ?: return
                    runOnUiThread { render(d) }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun render(d: Map<String, Any>) {
        // A missing or non-numeric myRole counts as 0, which keeps the build button hidden; any
        // positive role, such as 1, shows it.
        val myRole = (d["myRole"] as? Double)?.toInt() ?: 0
        binding.btnBuildCommittee.visibility = if (myRole > 0) View.VISIBLE else View.GONE

        // Cleared on each render so that repeated loads from onResume and the launcher do not
        // stack duplicate rows.
        binding.llMembers.removeAllViews()

        // Rows keep the group order founders, presidents, vice presidents, members. A group that
        // is missing or not a list is skipped rather than failing the render.
        val rows = mutableListOf<Map<String, Any>>()
        (d["founders"] as? List<Map<String, Any>>)?.let { rows.addAll(it) }
        (d["presidents"] as? List<Map<String, Any>>)?.let { rows.addAll(it) }
        (d["vicePresidents"] as? List<Map<String, Any>>)?.let { rows.addAll(it) }
        (d["members"] as? List<Map<String, Any>>)?.let { rows.addAll(it) }

        if (rows.isEmpty()) {
            val empty = TextView(this).apply {
                text = "暂无编委会成员"
                setTextColor(getColor(R.color.gray_text))
                textSize = 14f
                gravity = android.view.Gravity.CENTER
                setPadding(0, 80, 0, 0)
            }
            binding.llMembers.addView(empty)
            return
        }

        rows.forEach { r ->
            val itemView = layoutInflater.inflate(R.layout.item_committee_member, binding.llMembers, false)
            val name = r["name"] as? String ?: ""
            val avatar = r["avatar"] as? String ?: ""
            // A missing role defaults to 4, which gets the same style as every role except 1.
            val role = (r["role"] as? Double)?.toInt() ?: 4
            val roleText = r["roleText"] as? String ?: "成员"
            val gender = (r["gender"] as? Double)?.toInt() ?: 1

            itemView.findViewById<FrameLayout>(R.id.fl_avatar).apply {
                 val level = (r["level"] as? Double)?.toInt() ?: 1
                 val surname = r["surname"] as? String ?: ""
                 AvatarBadgeHelper.applySmall(this, avatar, level, surname)
            }
            itemView.findViewById<TextView>(R.id.tv_name).text = name

            itemView.findViewById<TextView>(R.id.tv_gender).apply {
                visibility = View.VISIBLE
                // Only gender 2 gets the second symbol and color; 1, a missing value or any other
                // number gets the first.
                if (gender == 2) {
                    text = "♀"
                    setTextColor(0xFFE91E63.toInt())
                } else {
                    text = "♂"
                    setTextColor(0xFF4A90E2.toInt())
                }
            }

            itemView.findViewById<TextView>(R.id.tv_role).apply {
                text = roleText
                visibility = View.VISIBLE
                when (role) {
                    1 -> { setBackgroundColor(0xFF2E2E2E.toInt()); setTextColor(Color.WHITE) }
                    else -> { setBackgroundColor(0xFFFFF5E0.toInt()); setTextColor(0xFFC9A961.toInt()) }
                }
            }

            // Both action buttons of the shared row layout are hidden, so the row click is the
            // only action.
            itemView.findViewById<TextView>(R.id.btn_view).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.btn_edit).visibility = View.GONE

            itemView.setOnClickListener {
                // toLongSafe runs on each tap, not at render time. A row whose userId converts to
                // 0 or less does nothing when tapped.
                val userId = toLongSafe(r["userId"])
                if (userId > 0) {
                    val intent = Intent(this, UserProfileActivity::class.java)
                    intent.putExtra("userId", userId)
                    startActivity(intent)
                }
            }

            binding.llMembers.addView(itemView)
        }
    }

    private fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
}
