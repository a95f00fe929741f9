/*
 * Supplies fixed, in-memory care content for a pet diary, keyed by species text: milestone task
 * lists grouped into arrival, health and daily sections, care tips per life stage, body-condition
 * explanations, rough human-age labels and diary opening lines. Species is matched by substring,
 * with cat tested before dog, and anything matching neither gets generic content. lifeStage turns
 * a pet's birthday, or failing that its home date, into a stage word, and stageTips expects
 * exactly those words back. Every list is rebuilt on each call, and no mutable state is kept.
 */
package com.lornera.petmemo.util

import com.lornera.petmemo.data.DiaryPet

/**
 * 本地预制清单：按物种给出成长任务模板、阶段小贴士与日记开头。
 */
object PrefabCatalog {

    /**
     * Template for one growth task; groupKey is one of the GROUP_ constants, and species holds the
     * matching word but is left empty in the generic list.
     */
    data class MilestoneTemplate(
        val id: String,
        val groupKey: String,
        val title: String,
        val why: String,
        val species: Set<String>
    )

    const val GROUP_ARRIVAL = "arrival"
    const val GROUP_HEALTH = "health"
    const val GROUP_DAILY = "daily"

    /**
     * Any key other than arrival or health, including an unknown one, gets the daily title.
     */
    fun groupTitle(key: String): String = when (key) {
        GROUP_ARRIVAL -> "到家初期"
        GROUP_HEALTH -> "健康确认"
        else -> "日常养成"
    }

    fun lifeStage(pet: DiaryPet): String {
        // A birthday of zero or less counts as unset, so age is measured from the home date
        // instead.
        val ageMonths = ageMonths(pet.birthdayMillis.takeIf { it > 0L } ?: pet.homeDate)
        val kitten = isCat(pet.species) && ageMonths < 12
        val puppy = isDog(pet.species) && ageMonths < 12
        if (kitten) return "幼年"
        if (puppy) return "幼年"
        // A species matching neither word gets the neutral stage, which stageTips answers with its
        // shared tips.
        if (!isCat(pet.species) && !isDog(pet.species)) return "日常"
        // Ages are in 30-day months, so a dog of 80 months is senior (80 >= 72), while a cat of
        // the same age is still adult because its threshold is 84.
        val seniorThreshold = if (isCat(pet.species)) 84 else 72
        return if (ageMonths >= seniorThreshold) "老年" else "成年"
    }

    private fun isCat(species: String) = species.contains("猫")
    private fun isDog(species: String) = species.contains("狗")

    /** 按 30 天一个月粗略计算到现在的月数，未来日期记为 0 */
    private fun ageMonths(fromMillis: Long): Int {
        // Clamping keeps a future date from giving a negative age.
        val diff = (System.currentTimeMillis() - fromMillis).coerceAtLeast(0L)
        return (diff / (30L * 24 * 60 * 60 * 1000)).toInt().coerceAtLeast(0)
    }

    /**
     * Cat is tested first, so a species string containing both words gets the cat list.
     */
    fun templatesForPet(species: String): List<MilestoneTemplate> = when {
        species.contains("猫") -> catMilestones()
        species.contains("狗") -> dogMilestones()
        else -> genericMilestones()
    }

    fun catMilestones(): List<MilestoneTemplate> = listOf(
        MilestoneTemplate("cat_home", GROUP_ARRIVAL, "适应新家一周", "少打扰，观察吃喝排便", setOf("猫")),
        MilestoneTemplate("cat_vet1", GROUP_HEALTH, "去医院确认疫苗计划", "不算诊断，只约时间", setOf("猫")),
        MilestoneTemplate("cat_deworm", GROUP_HEALTH, "体内外驱虫日期确认", "按产品说明问兽医", setOf("猫")),
        MilestoneTemplate("cat_neuter", GROUP_HEALTH, "绝育与否与兽医商量", "按年龄和身体状况", setOf("猫")),
        MilestoneTemplate("cat_bath", GROUP_DAILY, "第一次洗澡（可选）", "应激大就先缓一缓", setOf("猫")),
        MilestoneTemplate("cat_nail", GROUP_DAILY, "学会配合剪指甲", "一点点来，别硬剪", setOf("猫")),
        MilestoneTemplate("cat_brush", GROUP_DAILY, "固定梳毛节奏", "长毛更勤一点", setOf("猫")),
        MilestoneTemplate("cat_weight", GROUP_DAILY, "记录一次体重", "和上次比比", setOf("猫")),
    )

    fun dogMilestones(): List<MilestoneTemplate> = listOf(
        MilestoneTemplate("dog_home", GROUP_ARRIVAL, "适应新家一周", "建立上厕所规律", setOf("狗")),
        MilestoneTemplate("dog_vet1", GROUP_HEALTH, "去医院确认疫苗计划", "幼犬按疗程", setOf("狗")),
        MilestoneTemplate("dog_deworm", GROUP_HEALTH, "体内外驱虫日期确认", "按体重选产品问兽医", setOf("狗")),
        MilestoneTemplate("dog_neuter", GROUP_HEALTH, "绝育时间与恢复安排", "和兽医商量", setOf("狗")),
        MilestoneTemplate("dog_train", GROUP_DAILY, "基础口令练一练", "短时间多次", setOf("狗")),
        MilestoneTemplate("dog_walk", GROUP_DAILY, "固定遛狗路线", "天热缩短", setOf("狗")),
        MilestoneTemplate("dog_nail", GROUP_DAILY, "指甲护理习惯", "出血就停", setOf("狗")),
        MilestoneTemplate("dog_weight", GROUP_DAILY, "记录一次体重", "换季常称", setOf("狗")),
    )

    fun genericMilestones(): List<MilestoneTemplate> = listOf(
        MilestoneTemplate("other_home", GROUP_ARRIVAL, "适应新家", "观察吃喝", emptySet()),
        MilestoneTemplate("other_vet", GROUP_HEALTH, "体检或疫苗咨询", "去医院确认", emptySet()),
        MilestoneTemplate("other_weight", GROUP_DAILY, "记一次体重", "本地保留", emptySet()),
    )

    /** 按物种与成长阶段给出的照护小贴士 */
    fun stageTips(species: String, stage: String): List<String> {
        val cat = isCat(species)
        val dog = isDog(species)
        // Only the juvenile and senior stages of cats and dogs have their own tips; the adult
        // stage, the neutral stage from lifeStage and any other string all fall to the shared
        // list.
        return when {
            cat && stage == "幼年" -> listOf(
                "少食多餐，别一次给太多干粮",
                "家里留安静角落给它躲",
                "疫苗驱虫日期去医院当面确认",
                "别急着洗澡，先适应新家",
            )
            cat && stage == "老年" -> listOf(
                "水碗多放几处，观察喝水",
                "台阶或斜坡帮它上下",
                "体重变化记下来给兽医看",
                "减少突然换新环境",
            )
            dog && stage == "幼年" -> listOf(
                "遛狗时间短一点，别剧烈运动",
                "限时喂食，养成规律",
                "社会化慢慢来，别太刺激",
                "驱虫疫苗按医院计划走",
            )
            dog && stage == "老年" -> listOf(
                "散步放慢，天热少出门",
                "关节不舒服时少爬楼梯",
                "牙口不好可问兽医换粮",
                "睡觉地方铺软一点",
            )
            else -> listOf(
                "固定喂食和清理时间",
                "换新粮用 7 天慢慢掺",
                "体重有变化就记下来",
                "不舒服尽早联系医院",
            )
        }
    }

    /**
     * Only the thin and heavy words have their own text; BCS_OK and any unrecognized word both get
     * the normal-condition text.
     */
    fun bcsExplanation(word: String): String = when (word) {
        BCS_THIN -> "肋骨触感偏明显，腰段收得紧，可让医生做体况打分。"
        BCS_HEAVY -> "肋骨不太好转，腰线发圆，零食要控量并问兽医。"
        else -> "肋骨能摸到、腰线在，精神头看着不错。"
    }

    fun humanAgeLabel(species: String, birthdayOrHome: Long): String? {
        // Zero or less means there is no date, so no label is returned.
        if (birthdayOrHome <= 0L) return null
        val months = ageMonths(birthdayOrHome)
        return when {
            isCat(species) -> {
                val human = when {
                    // The first year scales to 15 human years with integer division, so 6 months
                    // gives 90 / 12 = 7. After that each year adds 4, so 36 months gives 15 + 8 =
                    // 23, and the result is capped at 25.
                    months <= 12 -> (months * 15 / 12)
                    else -> 15 + ((months - 12) * 4 / 12)
                }.coerceAtMost(25)
                "大约等于人 $human 岁（估算）"
            }
            isDog(species) -> {
                // Months are capped at 120 before scaling, so a dog starts at 15 and gains 5 per
                // year up to 15 + 50 = 65; for example, 24 months gives 25.
                val human = 15 + (months.coerceAtMost(120) * 5 / 12)
                "大约等于人 ${human.coerceAtMost(80)} 岁（估算）"
            }
            else -> null
        }
    }

    const val ESTIMATE_DISCLAIMER = "以上为估算或常识整理，不能代替兽医诊断。"

    const val BCS_THIN = "略瘦"
    const val BCS_OK = "刚好"
    const val BCS_HEAVY = "偏丰满"

    /**
     * The three body-condition words in thin-to-heavy order, which are the keys bcsExplanation
     * recognizes.
     */
    val BCS_WORDS = listOf(BCS_THIN, BCS_OK, BCS_HEAVY)

    data class DiaryTemplate(val label: String, val scene: String, val starter: String)

    /**
     * Each template pairs a label with a scene value and starter text; most starters stop
     * mid-sentence for the writer to continue.
     */
    fun diaryTemplates(): List<DiaryTemplate> = listOf(
        DiaryTemplate("到家", "其他", "到家第二天，还在熟悉每个角落。"),
        DiaryTemplate("吃饭", "吃饭", "这顿饭吃得"),
        DiaryTemplate("散步", "散步", "出门走了"),
        DiaryTemplate("看病", "看病", "今天去医院，医生说"),
    )
}
