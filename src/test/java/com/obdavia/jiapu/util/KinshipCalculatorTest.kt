/*
 * Plain JUnit tests of KinshipCalculator.calculate. It takes a list of steps and my sex, and
 * returns a Result of forward term, reverse term and an ok flag, here for blood, in-law and
 * unnamed chains.
 */
package com.obdavia.jiapu.util

import com.obdavia.jiapu.util.KinshipCalculator.Step
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The kinship calculator names a chain of relations both ways, and owns up to what it can't. */
class KinshipCalculatorTest {

    /**
     * mySex 2 with mother and elder brother gives 外甥女, while 1 gives male reverse terms such as
     * 孙子. So 2 is female and 1 is male in these calls.
     */
    private fun calc(mySex: Int, vararg chain: Step) = KinshipCalculator.calculate(chain.toList(), mySex)

    @Test
    fun namesChainsForwardAndBack() {
        assertEquals(KinshipCalculator.Result("祖父", "孙子", true), calc(1, Step.FATHER, Step.FATHER))
        assertEquals(KinshipCalculator.Result("舅舅", "外甥女", true), calc(2, Step.MOTHER, Step.ELDER_BROTHER))
        assertEquals(KinshipCalculator.Result("婆婆", "儿媳", true), calc(2, Step.HUSBAND, Step.MOTHER))
        assertEquals(KinshipCalculator.Result("堂兄弟", "堂兄弟", true), calc(1, Step.FATHER, Step.YOUNGER_BROTHER, Step.SON))
        assertEquals(KinshipCalculator.Result("外孙", "外公", true), calc(1, Step.DAUGHTER, Step.SON))
        assertEquals(KinshipCalculator.Result("孙女", "爷爷", true), calc(1, Step.SON, Step.DAUGHTER))
    }

    @Test
    fun namesInLawsThroughSiblingsAndAunts() {
        assertEquals(KinshipCalculator.Result("姐夫", "内兄/内弟", true), calc(1, Step.ELDER_SISTER, Step.HUSBAND))
        assertEquals("外甥", calc(1, Step.ELDER_SISTER, Step.HUSBAND, Step.SON).forward)
        assertEquals("姨", calc(1, Step.MOTHER, Step.ELDER_SISTER, Step.HUSBAND, Step.WIFE).forward)
        assertEquals("姑母", calc(1, Step.FATHER, Step.ELDER_SISTER, Step.HUSBAND, Step.WIFE).forward)
        // Four steps down from an elder brother get no term, so ok is false.
        assertFalse(calc(1, Step.ELDER_BROTHER, Step.SON, Step.SON, Step.SON).ok)
    }

    @Test
    fun chainWithNoRuleIsNotOk() {
        val r = calc(1, Step.WIFE, Step.ELDER_BROTHER)
        assertFalse(r.ok)
        assertEquals(KinshipCalculator.UNKNOWN, r.forward)
        assertEquals("", r.reverse)
    }
}
