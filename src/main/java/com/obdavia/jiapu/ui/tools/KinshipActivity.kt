/*
 * Builds a kinship chain from button taps and shows what to call the relative at its end, and what
 * they call you. Step buttons append to a list capped at six, undo drops the last step and clear
 * empties it. Every change to the chain goes through updateUI, which redraws the chain text,
 * enables or disables undo and clear, then calls updateResult. updateResult passes the chain and
 * the chosen sex to KinshipCalculator and shows the forward and reverse terms, or a fallback
 * message when the result is not ok. Switching sex only reruns updateResult, since the chain text
 * stays the same.
 */
package com.obdavia.jiapu.ui.tools

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivityKinshipBinding
import com.obdavia.jiapu.util.KinshipCalculator
import com.obdavia.jiapu.util.WindowInsetsHelper

/** 称谓计算器：加步骤，输出"你应该叫他什么" + 对方反过来称呼你什么。 */
class KinshipActivity : AppCompatActivity() {

    private lateinit var binding: ActivityKinshipBinding
    private val chain: MutableList<KinshipCalculator.Step> = mutableListOf()
    /**
     * Passed unchanged to KinshipCalculator.calculate; the radio listener sets 2 only for the
     * female button, and any other checked id gives 1.
     */
    private var mySex: Int = 1 // 1 男 2 女

    companion object {
        /**
         * Checked in addStep before appending, so the chain never holds more than six steps; a
         * seventh tap only shows a toast.
         */
        private const val MAX_STEPS = 6
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityKinshipBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        binding.ivBack.setOnClickListener { finish() }

        binding.rgMySex.setOnCheckedChangeListener { _, checkedId ->
            mySex = if (checkedId == binding.rbFemale.id) 2 else 1
            // The chain is unchanged, so only the result needs recomputing, not the chain text or
            // button states.
            updateResult()
        }

        binding.btnUndo.setOnClickListener {
            if (chain.isNotEmpty()) {
                chain.removeAt(chain.size - 1)
                updateUI()
            }
        }
        binding.btnClear.setOnClickListener {
            chain.clear()
            updateUI()
        }

        binding.btnFather.setOnClickListener { addStep(KinshipCalculator.Step.FATHER) }
        binding.btnMother.setOnClickListener { addStep(KinshipCalculator.Step.MOTHER) }
        binding.btnHusband.setOnClickListener { addStep(KinshipCalculator.Step.HUSBAND) }

        binding.btnWife.setOnClickListener { addStep(KinshipCalculator.Step.WIFE) }
        binding.btnSon.setOnClickListener { addStep(KinshipCalculator.Step.SON) }
        binding.btnDaughter.setOnClickListener { addStep(KinshipCalculator.Step.DAUGHTER) }

        binding.btnElderBrother.setOnClickListener { addStep(KinshipCalculator.Step.ELDER_BROTHER) }
        binding.btnYoungerBrother.setOnClickListener { addStep(KinshipCalculator.Step.YOUNGER_BROTHER) }
        binding.btnElderSister.setOnClickListener { addStep(KinshipCalculator.Step.ELDER_SISTER) }
        binding.btnYoungerSister.setOnClickListener { addStep(KinshipCalculator.Step.YOUNGER_SISTER) }

        // First render with an empty chain shows "我", disables undo and clear, and sets the result
        // to "—".
        updateUI()
    }

    private fun addStep(step: KinshipCalculator.Step) {
        if (chain.size >= MAX_STEPS) {
            toast("关系链最多 $MAX_STEPS 步")
            return
        }
        chain.add(step)
        updateUI()
    }

    private fun updateUI() {
        // Each step adds an arrow and its label, e.g. two steps give "我 → label1 → label2"; an
        // empty chain shows just "我".
        val sb = StringBuilder("我")
        chain.forEach { sb.append(" → ").append(it.label) }
        binding.tvChain.text = sb.toString()

        // Undo and clear are disabled whenever there is nothing to remove, matching the isNotEmpty
        // guard in the undo listener.
        binding.btnUndo.isEnabled = chain.isNotEmpty()
        binding.btnClear.isEnabled = chain.isNotEmpty()

        updateResult()
    }

    private fun updateResult() {
        // An empty chain skips the calculator and clears the reverse line.
        if (chain.isEmpty()) {
            binding.tvResult.text = "—"
            binding.tvReverse.text = ""
            return
        }
        val r = KinshipCalculator.calculate(chain, mySex)
        // When the result is not ok, forward and reverse are not read; a fixed notice is shown
        // instead.
        if (!r.ok) {
            binding.tvResult.text = "暂无法确定"
            binding.tvReverse.text = "这条关系有多种可能，或超出常见称谓范围"
            return
        }
        binding.tvResult.text = r.forward
        binding.tvReverse.text = "对方叫你：${r.reverse}"
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
