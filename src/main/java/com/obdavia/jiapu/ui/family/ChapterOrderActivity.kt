/*
 * Lets the user reorder one family's chapter names and save them. onCreate loads the stored order
 * for the familyId extra into orderList and draws one row per name. Each up or down tap swaps two
 * neighbours in that list and redraws all rows. Nothing is stored until Save writes orderList
 * through ChapterOrderStore, sets RESULT_OK and closes; Back just finishes.
 */
package com.obdavia.jiapu.ui.family

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityChapterOrderBinding
import com.obdavia.jiapu.util.ChapterOrderStore
import com.obdavia.jiapu.util.WindowInsetsHelper

class ChapterOrderActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChapterOrderBinding
    private var familyId: Long = 0
    private val orderList = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChapterOrderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        WindowInsetsHelper.apply(binding.root)

        // A missing extra yields 0, which is passed to the store unchanged.
        familyId = intent.getLongExtra("familyId", 0)

        binding.ivBack.setOnClickListener { finish() }
        binding.btnSave.setOnClickListener { saveAndFinish() }

        orderList.clear()
        orderList.addAll(ChapterOrderStore.getOrder(this, familyId))
        render()
    }

    private fun render() {
        // Rows are rebuilt from scratch after each swap so every listener's captured index again
        // matches its row's position.
        binding.llList.removeAllViews()
        orderList.forEachIndexed { index, name ->
            val row = layoutInflater.inflate(R.layout.item_chapter_order, binding.llList, false)
            val tvName = row.findViewById<TextView>(R.id.tv_name)
            val btnUp = row.findViewById<ImageView>(R.id.btn_up)
            val btnDown = row.findViewById<ImageView>(R.id.btn_down)

            tvName.text = name

            // 上移按钮
            btnUp.alpha = if (index > 0) 1f else 0.3f
            btnUp.setOnClickListener {
                // For example, tapping up on index 2 of [A, B, C] gives [A, C, B]. The first row
                // is dimmed to 0.3 and ignores the tap.
                if (index > 0) {
                    val tmp = orderList[index]
                    orderList[index] = orderList[index - 1]
                    orderList[index - 1] = tmp
                    render()
                }
            }

            // 下移按钮
            btnDown.alpha = if (index < orderList.size - 1) 1f else 0.3f
            btnDown.setOnClickListener {
                // The last row is dimmed and its down tap does nothing, which keeps index + 1
                // inside the list.
                if (index < orderList.size - 1) {
                    val tmp = orderList[index]
                    orderList[index] = orderList[index + 1]
                    orderList[index + 1] = tmp
                    render()
                }
            }

            binding.llList.addView(row)
        }
    }

    private fun saveAndFinish() {
        ChapterOrderStore.saveOrder(this, familyId, orderList)
        Toast.makeText(this, "顺序已保存", Toast.LENGTH_SHORT).show()
        setResult(RESULT_OK)
        finish()
    }
}
