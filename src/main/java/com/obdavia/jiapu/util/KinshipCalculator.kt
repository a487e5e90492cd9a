/*
 * Turns a chain of kinship steps, starting from the speaker, into a Chinese kinship term and the
 * term that person uses back. calculate walks the chain and hands the current Kin to apply, which
 * dispatches on its Kind to one transition function. Each transition returns the next Kin, or null
 * when the chain leaves the supported range, and a null ends the walk with UNKNOWN. Once the chain
 * is used up, backName derives the reverse term from the final Kin's kind, generation, line and
 * flags, together with the speaker's sex. The object keeps no state between calls.
 */
package com.obdavia.jiapu.util

/**
 * 家谱关系计算引擎（用中文亲属称谓，纯本地）。
 *
 * 以「我」为原点，按一连串称呼（Step）沿关系网逐步落点，再给出该关系的称谓与反向称谓。
 * 超远/范围外或无法推算 → 返回「暂无法确定」，不编造。
 */
object KinshipCalculator {

    enum class Step(val label: String) {
        FATHER("爸爸"), MOTHER("妈妈"),
        HUSBAND("丈夫"), WIFE("妻子"),
        SON("儿子"), DAUGHTER("女儿"),
        ELDER_BROTHER("哥哥"), YOUNGER_BROTHER("弟弟"),
        ELDER_SISTER("姐姐"), YOUNGER_SISTER("妹妹")
    }

    /**
     * ok is false only when some step could not be resolved; in that case forward is UNKNOWN and
     * reverse is empty.
     */
    data class Result(val forward: String, val reverse: String, val ok: Boolean)

    const val UNKNOWN = "暂无法确定"

    // 落点所属的单系（父系/母系）
    private enum class Line { NONE, PATERNAL, MATERNAL }

    /**
     * Kind selects which transition handles the next step: SELF, SPOUSE and LINEAL_* follow the
     * direct line, SIBLING is a same-generation sibling, and the COLL_* kinds are collateral
     * relatives above, level with or below the speaker.
     */
    private enum class Kind { SELF, SPOUSE, LINEAL_UP, LINEAL_DOWN, SIBLING, COLL_UP, COLL_SIB, COLL_DOWN }

    private data class Kin(
        val name: String,
        val sex: Int,            // 1男 2女
        val gen: Int,            // 相对本人的代：父=1 祖=2 曾祖=3；子=-1
        val kind: Kind,
        val line: Line = Line.NONE,   // 所属单系
        val branchSex: Int = 0,       // 旁系落脚成员性别：1男 2女（写堂/表、伯/姑排尊称用）
        val elder: Boolean = false,   // 兄弟辈分：是否年长
        val viaFemale: Boolean = false, // 经女儿向下的分支（外孙/外玄孙）
        val inLaw: Boolean = false,   // 婚姻支（配偶父母、兄弟姐妹之配偶），正向用公/婆等
        val ambiguous: Boolean = false // 经父母或兄弟姐妹落到的兄弟姐妹（长幼不明）
    )

    /**
     * 计算 [chain]（从「我」起的一连串称呼）得到的关系名与反向尊称。
     * [mySex]：1 男 2 女，决定「我对这个人」的说法。空链返回「自己」。
     */
    fun calculate(chain: List<Step>, mySex: Int): Result {
        if (chain.isEmpty()) return Result("（自己）", "（自己）", true)
        /**
         * k starts as the speaker at generation 0, and it is only dereferenced after the null
         * check, so the k!! calls cannot fail.
         */
        var k: Kin? = Kin("我", mySex, 0, Kind.SELF)
        for (step in chain) {
            k = apply(k!!, step, mySex)
            if (k == null) return Result(UNKNOWN, "", false)
        }
        /**
         * Trace for a male speaker with [FATHER, ELDER_BROTHER]: 父亲 (gen 1, paternal), then 伯父 as
         * COLL_UP, whose reverse term is 侄子.
         */
        return Result(k!!.name, backName(k, mySex), true)
    }

    private fun apply(k: Kin, s: Step, mySex: Int): Kin? = when (k.kind) {
        Kind.SELF -> fromSelf(s)
        Kind.SPOUSE -> fromSpouse(s, mySex)
        Kind.LINEAL_UP -> fromLinealUp(k, s)
        Kind.LINEAL_DOWN -> fromLinealDown(k, s)
        Kind.SIBLING -> fromSibling(k, s)
        Kind.COLL_UP -> fromCollUp(k, s)
        Kind.COLL_SIB -> fromCollSib(k, s)
        Kind.COLL_DOWN -> fromCollDown(k, s)
    }

    private fun fromSelf(s: Step): Kin? = when (s) {
        Step.FATHER -> Kin("父亲", 1, 1, Kind.LINEAL_UP, Line.PATERNAL)
        Step.MOTHER -> Kin("母亲", 2, 1, Kind.LINEAL_UP, Line.MATERNAL)
        Step.HUSBAND -> Kin("丈夫", 1, 0, Kind.SPOUSE)
        Step.WIFE -> Kin("妻子", 2, 0, Kind.SPOUSE)
        Step.SON -> Kin("儿子", 1, -1, Kind.LINEAL_DOWN)
        Step.DAUGHTER -> Kin("女儿", 2, -1, Kind.LINEAL_DOWN, viaFemale = true)
        Step.ELDER_BROTHER -> Kin("哥哥", 1, 0, Kind.SIBLING, elder = true)
        Step.YOUNGER_BROTHER -> Kin("弟弟", 1, 0, Kind.SIBLING, elder = false)
        Step.ELDER_SISTER -> Kin("姐姐", 2, 0, Kind.SIBLING, elder = true)
        Step.YOUNGER_SISTER -> Kin("妹妹", 2, 0, Kind.SIBLING, elder = false)
    }

    /**
     * The spouse's parents are named by the speaker's sex (2 gives 公公/婆婆, anything else gives
     * 岳父/岳母) and flagged inLaw. The spouse's children count as the speaker's own, and sibling or
     * spouse steps return null.
     */
    private fun fromSpouse(s: Step, mySex: Int): Kin? = when (s) {
        Step.FATHER -> Kin(if (mySex == 2) "公公" else "岳父", 1, 1, Kind.LINEAL_UP, Line.PATERNAL, inLaw = true)
        Step.MOTHER -> Kin(if (mySex == 2) "婆婆" else "岳母", 2, 1, Kind.LINEAL_UP, Line.MATERNAL, inLaw = true)
        Step.SON -> Kin("儿子", 1, -1, Kind.LINEAL_DOWN)
        Step.DAUGHTER -> Kin("女儿", 2, -1, Kind.LINEAL_DOWN, viaFemale = true)
        else -> null
    }

    private fun fromLinealUp(k: Kin, s: Step): Kin? {
        // An inLaw ancestor is a dead end, so any step from a spouse's parent returns null.
        if (k.inLaw) return null
        return when (s) {
            Step.FATHER -> upOne(k, true)
            Step.MOTHER -> upOne(k, false)
            Step.ELDER_BROTHER, Step.YOUNGER_BROTHER, Step.ELDER_SISTER, Step.YOUNGER_SISTER -> {
                // Uncles and aunts are only named from a parent at gen 1; a sibling step from a
                // grandparent or higher returns null.
                if (k.gen != 1) return null
                val isSon = s == Step.ELDER_BROTHER || s == Step.YOUNGER_BROTHER
                val elder = s == Step.ELDER_BROTHER || s == Step.ELDER_SISTER
                // Anything not marked MATERNAL counts as paternal. branchSex records the sibling's
                // sex, and that later decides 堂 versus 表 for their children.
                val paternal = k.line != Line.MATERNAL
                val name = when {
                    paternal && isSon -> if (elder) "伯父" else "叔父"
                    paternal -> "姑母"
                    isSon -> "舅舅"
                    else -> "姨"
                }
                Kin(name, if (isSon) 1 else 2, k.gen, Kind.COLL_UP, k.line, if (isSon) 1 else 2, elder = elder)
            }
            // 父母的子女：兄弟/姐妹，长幼不明
            Step.SON, Step.DAUGHTER -> {
                // A parent's child is a sibling whose age relative to the speaker is unknown, so
                // ambiguous is set and elder stays false.
                if (k.gen != 1) return null
                val isSon = s == Step.SON
                Kin(if (isSon) "兄弟" else "姐妹", if (isSon) 1 else 2, 0, Kind.SIBLING,
                    ambiguous = true)
            }
            Step.HUSBAND, Step.WIFE -> null
        }
    }

    private fun upOne(k: Kin, male: Boolean): Kin? {
        // At gen 3 one more step still yields a gen 4 高祖 ancestor; a step from gen 4 returns null.
        if (k.gen >= 4) return null // 高祖以上未支持
        if (k.sex != 1 && k.gen != 1) return null // 除母亲外，女性先祖之上未支持
        // The line is inherited unchanged, so ancestors reached through the mother keep 外. For
        // example, MOTHER→FATHER→FATHER gives 外祖父 at gen 2, then 外曾祖父 at gen 3.
        val paternal = k.line != Line.MATERNAL
        val name = when (k.gen) {
            1 -> if (paternal) (if (male) "祖父" else "祖母") else (if (male) "外祖父" else "外祖母")
            2 -> when {
                paternal && male -> "曾祖父"
                paternal -> "曾祖母"
                male -> "外曾祖父"
                else -> "外曾祖母"
            }
            else -> when { // gen 3
                paternal && male -> "高祖父"
                paternal -> "高祖母"
                male -> "外高祖父"
                else -> "外高祖母"
            }
        }
        return Kin(name, if (male) 1 else 2, k.gen + 1, Kind.LINEAL_UP, k.line)
    }

    private fun fromLinealDown(k: Kin, s: Step): Kin? {
        // A step from gen -4 (the 玄孙 level) returns null; gen -3 still yields gen -4.
        if (k.gen <= -4) return null
        return when (s) {
            Step.SON, Step.DAUGHTER -> {
                val isSon = s == Step.SON
                // The child descends through k: a daughter's line (k female, or k already through
                // one) is 外孙…, a son's is 孙…; once a daughter appears, later generations keep it.
                val vf = k.viaFemale || k.sex == 2
                // -k.gen is the parent's distance below the speaker. For example, DAUGHTER→SON
                // takes vf from the daughter's sex and yields 外孙 at gen -2.
                when (-k.gen) {
                    1 -> Kin(if (vf) (if (isSon) "外孙" else "外孙女") else (if (isSon) "孙子" else "孙女"),
                        if (isSon) 1 else 2, k.gen - 1, Kind.LINEAL_DOWN, viaFemale = vf)
                    2 -> Kin(if (vf) (if (isSon) "外曾孙" else "外曾孙女") else (if (isSon) "曾孙" else "曾孙女"),
                        if (isSon) 1 else 2, k.gen - 1, Kind.LINEAL_DOWN, viaFemale = vf)
                    else -> Kin(if (vf) (if (isSon) "外玄孙" else "外玄孙女") else (if (isSon) "玄孙" else "玄孙女"),
                        if (isSon) 1 else 2, k.gen - 1, Kind.LINEAL_DOWN, viaFemale = vf)
                }
            }
            else -> null // 子孙只能继续向下推算
        }
    }

    private fun fromSibling(k: Kin, s: Step): Kin? = when (s) {
        Step.FATHER -> Kin("父亲", 1, 1, Kind.LINEAL_UP, Line.PATERNAL)
        Step.MOTHER -> Kin("母亲", 2, 1, Kind.LINEAL_UP, Line.MATERNAL)
        // A sister's husband and a brother's wife become inLaw COLL_SIB. branchSex keeps the blood
        // sibling's sex, which fromCollSib and backName read later.
        Step.HUSBAND -> if (k.sex == 2) Kin(if (k.elder) "姐夫" else "妹夫", 1, 0, Kind.COLL_SIB, Line.MATERNAL, 2, k.elder, inLaw = true) else null
        Step.WIFE -> if (k.sex == 1) Kin(if (k.elder) "嫂子" else "弟媳", 2, 0, Kind.COLL_SIB, Line.PATERNAL, 1, k.elder, inLaw = true) else null
        // A brother's children are 侄 on the paternal line and a sister's are 外甥 on the maternal
        // line; that line later picks 侄孙 versus 外甥孙.
        Step.SON -> if (k.sex == 1) Kin("侄子", 1, -1, Kind.COLL_DOWN, Line.PATERNAL) else Kin("外甥", 1, -1, Kind.COLL_DOWN, Line.MATERNAL)
        Step.DAUGHTER -> if (k.sex == 1) Kin("侄女", 2, -1, Kind.COLL_DOWN, Line.PATERNAL) else Kin("外甥女", 2, -1, Kind.COLL_DOWN, Line.MATERNAL)
        // A sibling's sibling is returned as an ambiguous 兄弟/姐妹, because the two age flags cannot
        // order that person against the speaker.
        Step.ELDER_BROTHER, Step.YOUNGER_BROTHER -> Kin("兄弟", 1, 0, Kind.SIBLING, ambiguous = true)
        Step.ELDER_SISTER, Step.YOUNGER_SISTER -> Kin("姐妹", 2, 0, Kind.SIBLING, ambiguous = true)
    }

    private fun fromCollUp(k: Kin, s: Step): Kin? = when (s) {
        // An uncle's or aunt's parent is a grandparent at k.gen + 1, and later FATHER/MOTHER steps
        // continue through upOne.
        Step.FATHER -> Kin(if (k.line == Line.PATERNAL) "祖父" else "外祖父", 1, k.gen + 1, Kind.LINEAL_UP, k.line)
        Step.MOTHER -> Kin(if (k.line == Line.PATERNAL) "祖母" else "外祖母", 2, k.gen + 1, Kind.LINEAL_UP, k.line)
        // An aunt's husband keeps her line, branchSex and elder, so their children are still 表
        // cousins.
        Step.HUSBAND -> if (k.sex == 2)
            Kin(if (k.line == Line.MATERNAL) "姨父" else "姑父", 1, k.gen, Kind.COLL_UP, k.line, k.branchSex, k.elder)
        else null
        Step.WIFE -> if (k.sex == 1)
            Kin(
                when {
                    k.line == Line.MATERNAL -> if (k.branchSex == 1) "舅妈" else "姨"
                    k.branchSex == 1 -> if (k.elder) "伯母" else "婶婶"
                    else -> "姑母"
                }, 2, k.gen, Kind.COLL_UP, k.line, k.branchSex, k.elder
            )
        else null
        // 旁系之子女：父系男支（伯叔）=堂，其余=表；男/女性别定兄弟/姐妹字样
        Step.SON, Step.DAUGHTER -> {
            val isSon = s == Step.SON
            // Only the father's brothers' children are 堂. For example,
            // FATHER→YOUNGER_BROTHER→DAUGHTER gives 堂姐妹, while the father's ELDER_SISTER has
            // branchSex 2, which leads to 表姐妹.
            val paternalBranch = (k.line == Line.PATERNAL && k.branchSex == 1)
            val prefix = if (paternalBranch) "堂" else "表"
            Kin(prefix + (if (isSon) "兄弟" else "姐妹"), if (isSon) 1 else 2, 0, Kind.COLL_SIB,
                if (paternalBranch) Line.PATERNAL else Line.MATERNAL, if (paternalBranch) 1 else 2)
        }
        else -> null
    }

    private fun fromCollSib(k: Kin, s: Step): Kin? {
        // An in-law's children are named as the blood sibling's: copy puts branchSex into sex so
        // that fromSibling sees a brother or sister. For example, 嫂子 then SON gives 侄子.
        if (k.inLaw) return if (s == Step.SON || s == Step.DAUGHTER) fromSibling(k.copy(sex = k.branchSex), s) else null
        // A non-in-law COLL_SIB is a cousin, and its line supplies 堂 or 表 for the spouse and child
        // names; those children continue in fromCollDown by line.
        val prefix = if (k.line == Line.PATERNAL) "堂" else "表"
        return when (s) {
            Step.HUSBAND -> if (k.sex == 2) Kin("${prefix}姐夫/妹夫", 1, 0, Kind.COLL_SIB, k.line) else null
            Step.WIFE -> if (k.sex == 1) Kin("${prefix}嫂/弟媳", 2, 0, Kind.COLL_SIB, k.line) else null
            Step.SON -> Kin(prefix + (if (s == Step.SON) "侄" else "侄女"), if (s == Step.SON) 1 else 2, -1, Kind.COLL_DOWN, k.line)
            Step.DAUGHTER -> Kin(prefix + "侄女", 2, -1, Kind.COLL_DOWN, k.line)
            else -> null
        }
    }

    private fun fromCollDown(k: Kin, s: Step): Kin? = when (s) {
        // Only one more generation is supported: gen -1 yields a child at gen -2, and any step
        // from gen -2 returns null.
        Step.SON, Step.DAUGHTER -> if (k.gen <= -2) null else {
            val isSon = s == Step.SON
            val name = if (k.line == Line.PATERNAL)
                (if (isSon) "侄孙" else "侄孙女") else (if (isSon) "外甥孙" else "外甥孙女")
            Kin(name, if (isSon) 1 else 2, k.gen - 1, Kind.COLL_DOWN, k.line)
        }
        else -> null
    }

    /** 反向尊称：「对方称呼我」。 */
    private fun backName(k: Kin, mySex: Int): String {
        // male is the speaker's sex, which picks the word the other person uses for the speaker.
        val male = mySex == 1
        return when (k.kind) {
            Kind.SELF -> "（自己）"
            Kind.SPOUSE -> if (k.sex == 1) "妻子" else "丈夫"
            Kind.LINEAL_UP -> when {
                // inLaw ancestors are the spouse's parents, who call the speaker 女婿 or 儿媳.
                k.inLaw -> if (male) "女婿" else "儿媳"
                k.gen == 1 -> if (male) "儿子" else "女儿"
                // Generation and line select the grandchild term; for example, a maternal gen 2
                // ancestor calls a female speaker 外孙女.
                k.gen == 2 -> if (k.line == Line.MATERNAL) (if (male) "外孙" else "外孙女") else (if (male) "孙子" else "孙女")
                k.gen == 3 -> if (k.line == Line.MATERNAL) (if (male) "外曾孙" else "外曾孙女") else (if (male) "曾孙" else "曾孙女")
                else -> if (k.line == Line.MATERNAL) (if (male) "外玄孙" else "外玄孙女") else (if (male) "玄孙" else "玄孙女")
            }
            // A grandchild on a daughter's line (viaFemale) says 外公/外婆; at gen -3 and below the 太
            // terms are used.
            Kind.LINEAL_DOWN -> when {
                -k.gen == 1 -> if (male) "父亲" else "母亲"
                -k.gen == 2 -> if (k.viaFemale) (if (male) "外公" else "外婆") else (if (male) "爷爷" else "奶奶")
                k.viaFemale -> if (male) "太外公" else "太外婆"
                else -> if (male) "太爷爷" else "太奶奶"
            }
            // A known-elder sibling uses the younger term for the speaker and the reverse also
            // holds, while ambiguous siblings get the neutral 兄弟/姐妹.
            Kind.SIBLING -> if (k.ambiguous) (if (male) "兄弟" else "姐妹")
                else if (k.elder) (if (male) "弟弟" else "妹妹") else (if (male) "哥哥" else "姐姐")
            Kind.COLL_UP -> if (k.line == Line.MATERNAL) (if (male) "外甥" else "外甥女") else (if (male) "侄子" else "侄女")
            // For in-law entries branchSex picks between the two reverse pairs; for cousins the
            // line supplies 堂 or 表.
            Kind.COLL_SIB -> if (k.inLaw)
                (if (k.branchSex == 2) (if (male) "内兄/内弟" else "姨姐/姨妹") else (if (male) "大伯子/小叔子" else "大姑子/小姑子"))
            else (if (k.line == Line.PATERNAL) "堂" else "表") + (if (male) "兄弟" else "姐妹")
            // The reverse term depends only on line and speaker sex, so gen -1 and gen -2
            // collateral descendants get the same term.
            Kind.COLL_DOWN -> if (k.line == Line.PATERNAL)
                (if (male) "伯父/叔父" else "姑母") else (if (male) "舅舅" else "姨")
        }
    }
}
