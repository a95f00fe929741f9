package com.lornera.petmemo.util

/**
 * Serves a fixed in-code catalog of dog and cat breeds; each accessor builds its lists anew from
 * literals on every call, so nothing is cached or shared between calls and callers may hold
 * returned lists freely.
 */
object BreedCatalog {
  /**
   * Equality and hashing cover all six fields, so two entries differing only in tip order are
   * unequal; tip order also matters because homeTips reads the leading entries.
   */
  data class Breed(
    val id: String,
    val name: String,
    val kind: String,
    val bodySize: String,
    val coat: String,
    val tips: List<String>,
  ) {
    /**
     * Returns at most the first two tips; a shorter list is returned whole and an empty one gives
     * an empty list. Every shown entry has three tips, so for "dog_corgi" this yields its first
     * two tips and drops the third.
     */
    val homeTips: List<String> get() = tips.take(2)
  }

  /**
   * Matches by substring, not equality, so any species text containing the character picks the
   * list; empty or unrelated text falls through to an empty list rather than null.
   */
  fun breedsFor(speciesContains: String): List<Breed> =
    when {
      // The dog check runs first, so text containing both "狗" and "猫" returns only dogs.
      speciesContains.contains("狗") -> dogBreeds()
      // Reached only when "狗" is absent, so cat lists never mix with dog lists here.
      speciesContains.contains("猫") -> catBreeds()
      else -> emptyList()
    }

  /**
   * Builds both full lists and concatenates them on each call, then scans cats before dogs; an
   * unknown id returns null. Ids carry distinct "cat_" and "dog_" prefixes and no shown id
   * repeats, so scan order never changes which entry is found.
   */
  fun get(id: String): Breed? = (catBreeds() + dogBreeds()).firstOrNull { it.id == id }

  /**
   * Twelve dog entries, each with kind "狗" so the kind field agrees with the branch in breedsFor
   * that selects this list.
   */
  private fun dogBreeds(): List<Breed> =
    listOf(
      breed(
        id = "dog_teddy",
        name = "泰迪/贵宾",
        kind = "狗",
        bodySize = "小到中",
        coat = "卷毛",
        tips = listOf("梳毛防打结", "零食要限量", "常备磨爪玩具"),
      ),
      breed(
        id = "dog_corgi",
        name = "柯基",
        kind = "狗",
        bodySize = "矮胖",
        coat = "短毛",
        tips = listOf("别让它常爬楼梯", "控制体重护腰椎", "换毛季多梳"),
      ),
      breed(
        id = "dog_samoyed",
        name = "萨摩耶",
        kind = "狗",
        bodySize = "大",
        coat = "中长毛",
        tips = listOf("白色毛勤梳", "夏天防中暑", "活动量偏大"),
      ),
      breed(
        id = "dog_husky",
        name = "哈士奇",
        kind = "狗",
        bodySize = "大",
        coat = "中长毛",
        tips = listOf("精力旺盛要遛够", "别长期关小空间", "拆家多半是闷的"),
      ),
      breed(
        id = "dog_golden",
        name = "金毛",
        kind = "狗",
        bodySize = "大",
        coat = "中长毛",
        tips = listOf("吐舌头多留意喝水", "关节长大注意体重", "掉毛季勤梳"),
      ),
      breed(
        id = "dog_labrador",
        name = "拉布拉多",
        kind = "狗",
        bodySize = "大",
        coat = "短毛",
        tips = listOf("食量大别无限喂", "游泳后冲干净", "社会化要早"),
      ),
      breed(
        id = "dog_pug",
        name = "法斗",
        kind = "狗",
        bodySize = "小",
        coat = "短毛",
        tips = listOf("怕热别暴晒", "呼吸道短别剧烈运动", "体重一胖就喘"),
      ),
      breed(
        id = "dog_shiba",
        name = "柴犬",
        kind = "狗",
        bodySize = "中小",
        coat = "双层毛",
        tips = listOf("倔强要耐心训", "换毛很严重", "撒手没牵绳危险"),
      ),
      breed(
        id = "dog_schnauzer",
        name = "雪纳瑞",
        kind = "狗",
        bodySize = "小到中",
        coat = "刚毛",
        tips = listOf("定期修毛", "胡子吃完要擦", "领地被激易叫"),
      ),
      breed(
        id = "dog_border",
        name = "边牧",
        kind = "狗",
        bodySize = "中",
        coat = "中长毛",
        tips = listOf("运动量要够", "动脑玩具很重要", "无聊会搞破坏"),
      ),
      breed(
        id = "dog_dachshund",
        name = "腊肠",
        kind = "狗",
        bodySize = "长身",
        coat = "短毛",
        tips = listOf("别抱抱太高", "背脊别负重", "台阶注意"),
      ),
      breed(
        id = "dog_mixed",
        name = "串串/混血",
        kind = "狗",
        bodySize = "不一",
        coat = "不一",
        tips = listOf("按个体观察体型", "没有血统标准更要记体重", "疫苗驱虫按兽医来"),
      ),
    )

  /**
   * Twelve cat entries with kind "猫" and "cat_" ids; list order here is the order breedsFor
   * returns and the order get scans first.
   */
  private fun catBreeds(): List<Breed> =
    listOf(
      breed(
        id = "cat_shorthair",
        name = "中华田园猫",
        kind = "猫",
        bodySize = "中等",
        coat = "短毛",
        tips = listOf("换毛季多梳毛", "室内也要留玩具", "体重别忽上忽下"),
      ),
      breed(
        id = "cat_bsh",
        name = "英国短毛猫",
        kind = "猫",
        bodySize = "中等偏圆",
        coat = "短毛",
        tips = listOf("管住零食", "勤梳毛减吐毛球", "喝水可以多个水碗"),
      ),
      breed(
        id = "cat_ash",
        name = "美国短毛猫",
        kind = "猫",
        bodySize = "中等",
        coat = "短毛",
        tips = listOf("活动量中等", "别一次给太多粮", "定期称体重"),
      ),
      breed(
        id = "cat_ragdoll",
        name = "布偶猫",
        kind = "猫",
        bodySize = "偏大",
        coat = "中长毛",
        tips = listOf("长毛要勤梳", "性格粘人注意陪伴", "夏天注意凉快"),
      ),
      breed(
        id = "cat_siamese",
        name = "暹罗猫",
        kind = "猫",
        bodySize = "精瘦",
        coat = "短毛",
        tips = listOf("话多爱叫正常", "怕冷", "互动欲强多陪玩"),
      ),
      breed(
        id = "cat_persian",
        name = "波斯猫",
        kind = "猫",
        bodySize = "中等",
        coat = "长毛",
        tips = listOf("面部清洁要勤", "长毛易打结", "温和少惊吓"),
      ),
      breed(
        id = "cat_maine",
        name = "缅因猫",
        kind = "猫",
        bodySize = "大",
        coat = "中长毛",
        tips = listOf("食量大但别无限加", "需要攀爬空间", "梳毛耐心一点"),
      ),
      breed(
        id = "cat_oriental",
        name = "东方短毛猫",
        kind = "猫",
        bodySize = "偏瘦长",
        coat = "短毛",
        tips = listOf("好动", "陪伴时间要够", "注意体重别过轻"),
      ),
      breed(
        id = "cat_scottish",
        name = "苏格兰折耳",
        kind = "猫",
        bodySize = "中等",
        coat = "短毛",
        tips = listOf("关节问题多问兽医", "别强行拽尾巴", "高处跳下注意缓冲"),
      ),
      breed(
        id = "cat_munchkin",
        name = "曼基康",
        kind = "猫",
        bodySize = "矮小",
        coat = "短毛",
        tips = listOf("腿短跳跃力弱", "台阶可铺软垫", "控制体重减轻关节负担"),
      ),
      breed(
        id = "cat_aby",
        name = "阿比西尼亚",
        kind = "猫",
        bodySize = "精瘦",
        coat = "短毛",
        tips = listOf("好奇心重封好窗户", "玩具轮换", "饮食定时"),
      ),
      breed(
        id = "cat_sphinx",
        name = "斯芬克斯",
        kind = "猫",
        bodySize = "中等",
        coat = "无毛",
        tips = listOf("保暖和防晒", "皮肤出油要擦", "洗澡别太勤"),
      ),
    )

  /**
   * Passes every argument straight to the Breed constructor unchanged; calling sites use named
   * arguments, which keeps the five String parameters from being swapped by position.
   */
  private fun breed(
    id: String,
    name: String,
    kind: String,
    bodySize: String,
    coat: String,
    tips: List<String>,
  ) = Breed(
    id = id,
    name = name,
    kind = kind,
    bodySize = bodySize,
    coat = coat,
    tips = tips,
  )
}
