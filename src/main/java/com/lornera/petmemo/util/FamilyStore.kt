/*
 * Keeps the data for the family-sharing features as Gson-serialised JSON lists under fixed
 * MMKVStore keys: members, a weekly care rota and its daily completions, album photos, companion
 * profiles, mood tags, shared expenses, growth readings and an unread counter. Every write loads
 * the whole list through loadList, changes it in memory and writes it back with saveList, so each
 * call works on the latest stored state and nothing is cached between calls. Rota days run from 1
 * (Monday) to 7 (Sunday). Dates are compared as "yyyy-MM-dd" day keys and "yyyy-MM" month keys
 * built by the formatting helpers near the end. seedSample fills each empty area with demo
 * entries, reading pets and weights from DiaryPetStore.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.R
import com.lornera.petmemo.data.AlbumPhoto
import com.lornera.petmemo.data.ExpenseShare
import com.lornera.petmemo.data.FamilyMember
import com.lornera.petmemo.data.GrowthSnapshot
import com.lornera.petmemo.data.MoodTag
import com.lornera.petmemo.data.RotationCompletion
import com.lornera.petmemo.data.RotationTask
import com.lornera.petmemo.data.SocialProfile
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * 家庭与社交协作数据中枢，承载各功能域的本地持久化。
 * 所有数据透传 MMKV，界面层通过本对象读写，避免散落存储逻辑。
 */
object FamilyStore {
    /**
     * One Gson instance is shared by loadList and saveList, so every key holds the same JSON
     * shape: an array of the data class's fields.
     */
    private val gson = Gson()

    // ===== 家庭协作 =====
    private const val KEY_MEMBERS = "fy_family_members"
    /**
     * Holds the current weekly plan; completions live under a separate key so that editing the
     * plan keeps the record of finished tasks.
     */
    private const val KEY_ROTATION = "fy_rotation_plan"
    /**
     * Completion records are matched by task id and day key, so they only line up with plan
     * entries whose ids still exist.
     */
    private const val KEY_ROTATION_DONE = "fy_rotation_completion"

    // ===== 相册共享 =====
    private const val KEY_ALBUM = "fy_album_photos"

    // ===== 本地社交 =====
    private const val KEY_SOCIAL = "fy_social_profiles"

    // ===== 智能算法（心情标签） =====
    private const val KEY_MOOD = "fy_mood_tags"

    // ===== 家庭账本 =====
    private const val KEY_SHARE = "fy_expense_shares"

    // ===== 生长档案 =====
    private const val KEY_GROWTH = "fy_growth_snapshots"

    // ===== 动态未读 =====
    private const val KEY_FEED_UNREAD = "fy_feed_unread"

    /**
     * These are the three values memberStatus returns.
     */
    const val STATUS_DONE = "DONE"
    const val STATUS_NONE = "NONE"
    const val STATUS_PENDING = "PENDING"

    /**
     * Task type codes are stored in RotationTask.taskType; TASK_LABELS maps them to display text.
     */
    const val TASK_CLEAN = "CLEAN"
    const val TASK_DEWORM = "DEWORM"
    const val TASK_FEED = "FEED"
    const val TASK_WALK = "WALK"

    /**
     * This order sets the order of tasks within each day in autoRotate, and therefore which member
     * gets which task.
     */
    val TASK_TYPES = listOf(TASK_FEED, TASK_WALK, TASK_CLEAN, TASK_DEWORM)

    val TASK_LABELS = mapOf(
        TASK_FEED to "喂食",
        TASK_WALK to "遛弯",
        TASK_CLEAN to "清洁",
        TASK_DEWORM to "驱虫",
    )

    val MOOD_FILTER = listOf("开心", "平静", "慵懒", "兴奋", "焦虑", "生气", "粘人", "难受", "蔫了")

    /**
     * Avatar tokens stored in FamilyMember.avatarColor; colorResForToken turns each into a colour
     * resource.
     */
    private val memberColors = listOf(
        "fy_member_1", "fy_member_2", "fy_member_3", "fy_member_4", "fy_member_5",
    )

    // ===== 家庭成员 =====

    fun members(): List<FamilyMember> = loadList<FamilyMember>(KEY_MEMBERS)

    /**
     * Appends without checking for an existing id, so adding the same member twice stores two
     * copies.
     */
    fun addMember(member: FamilyMember) {
        val list = members().toMutableList()
        list.add(member)
        saveList(KEY_MEMBERS, list)
    }

    /**
     * An unknown id leaves storage untouched; a match replaces the whole record in place and keeps
     * its position.
     */
    fun updateMember(member: FamilyMember) {
        val list = members().toMutableList()
        val idx = list.indexOfFirst { it.id == member.id }
        if (idx >= 0) {
            list[idx] = member
            saveList(KEY_MEMBERS, list)
        }
    }

    /**
     * Rewrites the list even when no member has that id.
     */
    fun deleteMember(id: String) {
        val list = members().filter { it.id != id }
        saveList(KEY_MEMBERS, list)
    }

    /**
     * Returns the first token no stored member uses. Once all five are taken it cycles by member
     * count, so a seventh member gets index 7 % 5 = 2, which is fy_member_3.
     */
    fun nextAvatarColor(): String {
        val used = members().map { it.avatarColor }.toSet()
        // members() is read a second time for the count; with six stored members using all five
        // tokens, 6 % 5 = 1 picks fy_member_2.
        return memberColors.firstOrNull { it !in used } ?: memberColors[members().size % memberColors.size]
    }

    fun ensureDefaultMember(): FamilyMember {
        // Returns the first stored member rather than a specific owner entry, so after any edits
        // it is whichever member sits first in the list.
        if (members().isNotEmpty()) return members().first()
        // The fallback member gets the first avatar token and "EDIT" permission.
        val m = FamilyMember(
            UUID.randomUUID().toString(),
            "我",
            "主人",
            "fy_member_1",
            "EDIT",
            emptyList(),
        )
        addMember(m)
        return m
    }

    // ===== 照护轮值 =====

    fun rotationTasks(): List<RotationTask> = loadList<RotationTask>(KEY_ROTATION)

    fun setRotation(tasks: List<RotationTask>) { saveList(KEY_ROTATION, tasks) }

    /**
     * 自动生成均衡轮值表：每周 7 天 × 4 项任务，成员平均分配。
     */
    fun autoRotate(memberIds: List<String>) {
        // An empty id list returns early and leaves the existing plan as it is, instead of
        // dividing by zero in the modulo below.
        if (memberIds.isEmpty()) return
        val tasks = mutableListOf<RotationTask>()
        // The counter runs across all 28 slots instead of restarting each day. With three members,
        // Monday gets m0, m1, m2, m0 and Tuesday starts at m1, so the members end up with 10, 9
        // and 9 tasks.
        var idx = 0
        for (day in 1..7) {
            for (type in TASK_TYPES) {
                val memberId = memberIds[idx % memberIds.size]
                idx++
                tasks.add(
                    RotationTask(
                        id = UUID.randomUUID().toString(),
                        weekday = day,
                        taskType = type,
                        memberId = memberId,
                        rotate = true,
                    )
                )
            }
        }
        // Replaces the whole plan with freshly generated ids, so completions recorded against the
        // old task ids no longer match any task.
        setRotation(tasks)
    }

    /** 当天（周几与 Calendar 匹配）的轮值任务列表 */
    fun todayRotation(memberId: String? = null): List<RotationTask> {
        val cal = Calendar.getInstance(Locale.CHINA)
        val wd = cal.get(Calendar.DAY_OF_WEEK) // 1=Sunday
        // Converts Calendar's Sunday-first numbering to Monday = 1 … Sunday = 7, the range
        // autoRotate writes: Monday (2) becomes 1, Saturday (7) becomes 6 and Sunday (1) becomes
        // 7.
        val dayIndex = if (wd == Calendar.SUNDAY) 7 else wd - 1
        val all = rotationTasks().filter { it.weekday == dayIndex }
        return if (memberId == null) all else all.filter { it.memberId == memberId }
    }

    /** 当天所有任务（不论谁），用于统计总量 */
    fun todayAllRotation(): List<RotationTask> {
        val cal = Calendar.getInstance(Locale.CHINA)
        val wd = cal.get(Calendar.DAY_OF_WEEK)
        // Same weekday mapping as todayRotation, so both see the same set of tasks for today.
        val dayIndex = if (wd == Calendar.SUNDAY) 7 else wd - 1
        return rotationTasks().filter { it.weekday == dayIndex }
    }

    /**
     * Expects the Monday = 1 … Sunday = 7 numbering; any other value matches nothing.
     */
    fun rotationForWeekday(weekday: Int): List<RotationTask> =
        rotationTasks().filter { it.weekday == weekday }

    fun swapRotationMember(taskId: String, newMemberId: String): Boolean {
        val list = rotationTasks().toMutableList()
        val idx = list.indexOfFirst { it.id == taskId }
        // An unknown task id writes nothing and reports false. On success only the assignee
        // changes, so a completion already recorded today for that task still counts.
        if (idx < 0) return false
        list[idx] = list[idx].copy(memberId = newMemberId)
        setRotation(list)
        return true
    }

    fun completeRotation(taskId: String, memberId: String) {
        val today = todayDateKey()
        val list = loadCompletions().toMutableList()
        // At most one completion per task per day; a second call is ignored even if it names a
        // different member. The member passed in is recorded as given and is not checked against
        // the plan.
        if (list.any { it.taskId == taskId && it.dateKey == today }) return
        list.add(RotationCompletion(taskId, memberId, today, System.currentTimeMillis()))
        saveList(KEY_ROTATION_DONE, list)
    }

    fun isTaskDoneToday(taskId: String): Boolean {
        val today = todayDateKey()
        // Reloads and parses the completion list on each call; the status helpers below call this
        // once per task.
        return loadCompletions().any { it.taskId == taskId && it.dateKey == today }
    }

    fun isMemberDoneToday(memberId: String): Boolean {
        val myTasks = todayRotation(memberId)
        // A member with no tasks today reports false here, whereas memberStatus reports NONE for
        // the same case.
        if (myTasks.isEmpty()) return false
        return myTasks.all { isTaskDoneToday(it.id) }
    }

    /** 成员今日状态：NONE/DONE/PENDING */
    fun memberStatus(memberId: String): String {
        val myTasks = todayRotation(memberId)
        if (myTasks.isEmpty()) return STATUS_NONE
        // DONE requires every one of the member's tasks today to have a completion; one open task
        // keeps the status PENDING.
        return if (myTasks.all { isTaskDoneToday(it.id) }) STATUS_DONE else STATUS_PENDING
    }

    /** 当天未完成任务总数（按全家维度） */
    fun pendingTaskCountToday(): Int {
        return todayAllRotation().count { !isTaskDoneToday(it.id) }
    }

    private fun loadCompletions(): List<RotationCompletion> =
        loadList<RotationCompletion>(KEY_ROTATION_DONE)

    // ===== 相册 =====

    fun albumPhotos(month: String? = null): List<AlbumPhoto> {
        // The result is always newest first by createdAt, whatever order the list is stored in.
        // The month filter is an exact string match against the "yyyy-MM" form that currentMonth
        // produces.
        val list = loadList<AlbumPhoto>(KEY_ALBUM).sortedByDescending { it.createdAt }
        return if (month == null) list else list.filter { it.month == month }
    }

    fun addPhoto(photo: AlbumPhoto) {
        val list = loadList<AlbumPhoto>(KEY_ALBUM).toMutableList()
        // Each new photo also adds 1 to the feed unread counter.
        list.add(0, photo)
        saveList(KEY_ALBUM, list)
        bumpUnread(1)
    }

    fun toggleLike(id: String) {
        val list = loadList<AlbumPhoto>(KEY_ALBUM).toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        // The list is written back even when the id is missing, which leaves its contents
        // unchanged.
        if (idx >= 0) list[idx] = list[idx].copy(liked = !list[idx].liked)
        saveList(KEY_ALBUM, list)
    }

    fun deletePhoto(id: String) {
        val list = loadList<AlbumPhoto>(KEY_ALBUM).filter { it.id != id }
        saveList(KEY_ALBUM, list)
    }

    // ===== 本地社交 =====

    fun socialProfiles(petId: String): List<SocialProfile> =
        loadList<SocialProfile>(KEY_SOCIAL).filter { it.petId == petId }

    fun upsertSocial(profile: SocialProfile) {
        val list = loadList<SocialProfile>(KEY_SOCIAL).toMutableList()
        val idx = list.indexOfFirst { it.id == profile.id }
        // Matches by profile id: a known id replaces the profile in place, an unknown one is
        // appended.
        if (idx >= 0) list[idx] = profile else list.add(profile)
        saveList(KEY_SOCIAL, list)
    }

    fun deleteSocial(id: String) {
        val list = loadList<SocialProfile>(KEY_SOCIAL).filter { it.id != id }
        saveList(KEY_SOCIAL, list)
    }

    // ===== 心情标签 =====

    fun moodTags(petId: String, dateKey: String? = null): List<MoodTag> {
        // Keeps stored order, which is insertion order because addMoodTag appends.
        var list = loadList<MoodTag>(KEY_MOOD).filter { it.petId == petId }
        if (dateKey != null) list = list.filter { it.dateKey == dateKey }
        return list
    }

    fun addMoodTag(tag: MoodTag) {
        val list = loadList<MoodTag>(KEY_MOOD).toMutableList()
        list.add(tag)
        saveList(KEY_MOOD, list)
    }

    /** 月度心情分布统计 */
    fun moodDistribution(petId: String, month: String): Map<String, Int> {
        val tags = loadList<MoodTag>(KEY_MOOD)
            .filter { it.petId == petId && it.dateKey.startsWith(month) }
        // Counts tags, not days: two "开心" tags and one "平静" tag in the month give {开心=2, 平静=1}.
        // The month must be a "yyyy-MM" prefix of the stored day keys.
        return tags.groupingBy { it.mood }.eachCount()
    }

    /** 取给定日期的主导心情（取该天最后一条） */
    fun dominantMood(petId: String, dateKey: String): String? {
        // "Dominant" here is the last tag added for that day, since tags are appended and moodTags
        // keeps stored order.
        return moodTags(petId, dateKey).lastOrNull()?.mood
    }

    /** 计算连续低落天数（基于最近 14 天心情标签为负向 mood） */
    fun lowMoodStreakDays(petId: String, lowMoods: Set<String> = setOf("焦虑", "生气", "难受", "蔫了")): Int {
        val cal = Calendar.getInstance(Locale.CHINA)
        var streak = 0
        for (i in 0 until 14) {
            val key = dateKeyFor(cal.timeInMillis)
            val m = dominantMood(petId, key)
            // Walks back from today, one day per step, for at most 14 days. Days are judged by
            // their last tag only.
            if (m != null && lowMoods.contains(m)) {
                streak++
            } else if (i > 0) {
                break
            }
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        return streak
    }

    // ===== 家庭账本 =====

    fun shares(month: String? = null): List<ExpenseShare> {
        // Always sorted newest date first. The month is derived from each share's timestamp
        // through monthKey rather than from a stored month field.
        val all = loadList<ExpenseShare>(KEY_SHARE).sortedByDescending { it.date }
        return if (month == null) all else all.filter { monthKey(it.date) == month }
    }

    fun addShare(share: ExpenseShare) {
        val list = loadList<ExpenseShare>(KEY_SHARE).toMutableList()
        // Prepended, but shares() re-sorts by date, so insertion order does not affect what
        // callers see.
        list.add(0, share)
        saveList(KEY_SHARE, list)
    }

    fun settleShare(id: String) {
        val list = loadList<ExpenseShare>(KEY_SHARE).toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        // Idempotent: settling twice leaves settled true, and an unknown id changes nothing.
        if (idx >= 0) list[idx] = list[idx].copy(settled = true)
        saveList(KEY_SHARE, list)
    }

    /**
     * 按权重计算摊分。@param weights 成员 id → 权重（缺省为 1）
     * 返回每人的应付金额（截断保留两位小数）。
     */
    fun splitPreview(amount: Double, memberIds: List<String>, weights: Map<String, Float>): Map<String, Double> {
        if (memberIds.isEmpty()) return emptyMap()
        // Ids missing from weights count as 1, and weight keys not in memberIds are ignored. The
        // lower bound keeps the division defined when weights sum to zero or less.
        val total = memberIds.sumOf { (weights[it] ?: 1f).toDouble() }.coerceAtLeast(0.0001)
        val result = LinkedHashMap<String, Double>()
        for (id in memberIds) {
            val w = (weights[id] ?: 1f).toDouble()
            // Truncated in decimal, so ¥8.70 / 2 gives 4.35 (Double maths gave 434.999… cents → 4.34).
            val part = BigDecimal.valueOf(w * amount).divide(BigDecimal.valueOf(total), 2, RoundingMode.DOWN).toDouble()
            result[id] = part
        }
        return result
    }

    /** 本月支出合计 */
    fun monthExpenseTotal(month: String): Double =
        shares(month).sumOf { it.amount }

    // ===== 生长档案 =====

    fun growthSnapshots(petId: String, metric: String): List<GrowthSnapshot> =
        loadList<GrowthSnapshot>(KEY_GROWTH)
            .filter { it.petId == petId && it.metric == metric }
            .sortedBy { it.date }

    fun addGrowthSnapshot(snapshot: GrowthSnapshot) {
        val list = loadList<GrowthSnapshot>(KEY_GROWTH).toMutableList()
        list.add(snapshot)
        saveList(KEY_GROWTH, list)
    }

    // ===== 动态未读 =====

    fun unreadFeedCount(): Int = MMKVStore.getInt(KEY_FEED_UNREAD, 0)

    fun clearUnreadFeed() { MMKVStore.putInt(KEY_FEED_UNREAD, 0) }

    private fun bumpUnread(delta: Int) {
        // Read then write; a negative delta would lower the counter.
        MMKVStore.putInt(KEY_FEED_UNREAD, unreadFeedCount() + delta)
    }

    // ===== 示例数据 =====

    /**
     * 注灌示例数据，便于首次体验功能。各类数据仅在为空时注灌。
     * @return 注灌的条目数
     */
    fun seedSample(): Int {
        // The return value counts created entries. On an empty store with one pet and at least one
        // member it comes to 4 + 28 + 30 + 5 + 3 + 1 + 1 = 72.
        var seeded = 0
        if (members().isEmpty()) {
            val sample = listOf(
                FamilyMember(UUID.randomUUID().toString(), "小林", "主人", "fy_member_1", "EDIT", emptyList()),
                FamilyMember(UUID.randomUUID().toString(), "阿杰", "家人", "fy_member_2", "EDIT", emptyList()),
                FamilyMember(UUID.randomUUID().toString(), "王阿姨", "保姆", "fy_member_3", "READONLY", emptyList()),
                FamilyMember(UUID.randomUUID().toString(), "朵朵", "家人", "fy_member_4", "EDIT", emptyList()),
            )
            sample.forEach { addMember(it); seeded++ }
        }
        if (rotationTasks().isEmpty()) {
            // Uses whatever members exist at this point, including ones stored before seeding, and
            // always adds 28 tasks once there is at least one member.
            autoRotate(members().map { it.id })
            seeded += rotationTasks().size
        }

        // 仅当已有宠物时才注灌心情
        val pets = DiaryPetStore.getPets()
        // Runs only when no mood tag exists for any pet, and seeds only the first pet.
        if (loadList<MoodTag>(KEY_MOOD).isEmpty() && pets.isNotEmpty()) {
            val petId = pets[0].id
            val moods = listOf("开心", "平静", "焦虑", "粘人", "兴奋", "难受")
            val cal = Calendar.getInstance(Locale.CHINA)
            for (i in 0 until 30) {
                // Thirty days back from today cycle through six moods, so today is "开心", yesterday
                // "平静" and so on, repeating every six days.
                val mood = moods[i % moods.size]
                addMoodTag(MoodTag(UUID.randomUUID().toString(), petId, mood, dateKeyFor(cal.timeInMillis), null))
                cal.add(Calendar.DAY_OF_YEAR, -1)
                seeded++
            }
        }
        // Checks only the current month, while the samples are dated 1 to 20 days back and can
        // fall in the previous month.
        if (shares(currentMonth()).isEmpty()) {
            val memberIds = members().map { it.id }
            val samples = listOf(
                Triple(250.0, "猫粮", 5),
                Triple(180.0, "狗粮", 12),
                Triple(420.0, "疫苗", 3),
                Triple(88.0, "零食", 20),
                Triple(360.0, "看病", 1),
            )
            // Each sample splits equally across all members; only the two entries older than ten
            // days (12 and 20 days) start out settled.
            samples.forEach { (amt, cat, day) ->
                addShare(
                    ExpenseShare(
                        id = UUID.randomUUID().toString(),
                        amount = amt,
                        purpose = cat,
                        memberIds = memberIds,
                        weights = memberIds.associateWith { 1f },
                        settled = day > 10,
                        date = System.currentTimeMillis() - day.toLong() * 86400000L,
                    )
                )
                seeded++
            }
        }

        if (loadList<AlbumPhoto>(KEY_ALBUM).isEmpty()) {
            val month = currentMonth()
            // At most three photos, one per member, each a day older than the one before. Only the
            // first is liked, and each addPhoto raises the unread count.
            members().take(3).forEachIndexed { i, member ->
                addPhoto(
                    AlbumPhoto(
                        id = UUID.randomUUID().toString(),
                        memberId = member.id,
                        petId = pets.getOrNull(i)?.id,
                        month = month,
                        path = "",  // 示例无实际图片
                        caption = "示例合影 ${i + 1}",
                        liked = i == 0,
                        createdAt = System.currentTimeMillis() - i * 86400000L,
                    )
                )
                seeded++
            }
        }

        // 本地社交与体重示例
        pets.take(2).forEach { p ->
            if (socialProfiles(p.id).isEmpty()) {
                upsertSocial(
                    SocialProfile(
                        id = UUID.randomUUID().toString(),
                        petId = p.id,
                        companionPetId = pets.getOrNull(1)?.id,
                        companionName = pets.getOrNull(1)?.name ?: "团子",
                        relationType = "玩伴",
                        metAt = System.currentTimeMillis() - 86400000L * 120,
                        metPlace = "小区花园",
                        personalityTags = listOf("黏人", "活泼"),
                    )
                )
                seeded++
            }
            // Falls back to 3.5 kg when DiaryPetStore has no weight for the pet; the snapshot is
            // added only if that pet has no weight history yet.
            val w = DiaryPetStore.latestWeightKg(p.id) ?: 3.5f
            if (growthSnapshots(p.id, "weight").isEmpty()) {
                addGrowthSnapshot(
                    GrowthSnapshot(
                        id = UUID.randomUUID().toString(),
                        petId = p.id,
                        date = System.currentTimeMillis(),
                        metric = "weight",
                        value = w,
                    )
                )
                seeded++
            }
        }
        return seeded
    }

    /**
     * Day keys use the device's default time zone, which is what SimpleDateFormat applies, so
     * "today" follows the phone's clock.
     */
    fun todayDateKey(): String = dateKeyFor(System.currentTimeMillis())

    fun dateKeyFor(millis: Long): String {
        // A new formatter is built on each call instead of sharing one SimpleDateFormat, which is
        // not thread-safe.
        return SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(millis)
    }

    fun currentMonth(): String {
        return SimpleDateFormat("yyyy-MM", Locale.CHINA).format(System.currentTimeMillis())
    }

    fun monthKey(millis: Long): String {
        return SimpleDateFormat("yyyy-MM", Locale.CHINA).format(millis)
    }

    /**
     * Any unrecognised token falls back to the brand colour instead of failing.
     */
    fun colorResForToken(token: String): Int = when (token) {
        "fy_member_1" -> R.color.fy_member_1
        "fy_member_2" -> R.color.fy_member_2
        "fy_member_3" -> R.color.fy_member_3
        "fy_member_4" -> R.color.fy_member_4
        "fy_member_5" -> R.color.fy_member_5
        else -> R.color.brand_primary
    }

    // ===== 内部 =====

    private inline fun <reified T> loadList(key: String): List<T> {
        val json = MMKVStore.getString(key, "")
        // A missing or blank value means an empty list.
        if (json.isBlank()) return emptyList()
        return try {
            // The reified type lets Gson build items of the right class; without it they would
            // come back as generic maps.
            val listType = TypeToken.getParameterized(List::class.java, T::class.java).type
            gson.fromJson<List<T>>(json, listType) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun <T> saveList(key: String, list: List<T>) {
        // The whole list is re-serialised and overwrites the key on every write.
        MMKVStore.putString(key, gson.toJson(list))
    }
}
