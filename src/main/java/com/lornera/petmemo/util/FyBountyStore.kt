/*
 * Stores family bounty tasks for pets as one JSON list in MMKVStore and moves each task through
 * OPEN, IN_PROGRESS, PENDING_REVIEW and COMPLETED. Each change loads the whole list, replaces or
 * inserts one entry, then writes the whole list back, so concurrent writers overwrite each other.
 * allTasks seeds two demo tasks once, if pets and members exist. Completing a task also appends a
 * note to DiaryPetStore. The monthly leaderboard combines these tasks with FamilyStore members.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.FyBountyStatus
import com.lornera.petmemo.data.FyBountyTask
import com.lornera.petmemo.data.FyMemberContribution
import java.util.Calendar
import java.util.Locale
import java.util.UUID

// ============================================================
// 悬赏任务（FyBountyStore）
// 用途：本地持久化家人之间的悬赏任务：发起、接单、提交反馈、验收，
//       验收后给宠记补一条日志，并提供本月贡献排行。
// 存储：MMKVStore，key 前缀 fy_*。
// ============================================================
object FyBountyStore {
    /**
     * The whole task list lives under this single key as a Gson-serialized JSON array.
     */
    private const val KEY_BOUNTIES = "fy_bounty_tasks"
    /**
     * Once true, seeding is never tried again, even if the stored list later becomes empty.
     */
    private const val KEY_SEEDED = "fy_bounty_seeded"
    private val gson = Gson()

    // 任务类型
    val TASK_TYPES = listOf("铲屎", "遛弯", "喂药", "洗澡", "喂食", "剪指甲")
    // 积分档位
    val POINT_OPTIONS = listOf(10, 20, 30, 50)
    // 截止时间预设（只做文字标签）
    val DEADLINE_OPTIONS = listOf("今天 18:00 前", "今天 21:00 前", "明天上午", "本周末前")

    /**
     * Sorted newest first by createdAt. Seeding runs only here, so the first read may write to
     * storage; the mutating methods read through loadAll and skip seeding.
     */
    fun allTasks(): List<FyBountyTask> {
        ensureSeedIfNeeded()
        return loadAll().sortedByDescending { it.createdAt }
    }

    /**
     * Any status other than COMPLETED counts as active, so claimed tasks and tasks awaiting review
     * are included.
     */
    fun activeCount(): Int = allTasks().count { it.status != FyBountyStatus.COMPLETED }
    fun openCount(): Int = allTasks().count { it.status == FyBountyStatus.OPEN }

    // 发起悬赏任务：指定宠物 + 任务类型 + 积分 + 截止时间 + 备注
    fun createTask(
        creatorMemberId: String,
        petId: String,
        taskType: String,
        detail: String,
        points: Int,
        deadlineLabel: String,
        syncId: String
    ): FyBountyTask {
        // The pet name falls back to a default when the id is not found. The title is fixed at
        // creation and does not follow later pet renames.
        val petName = DiaryPetStore.getPet(petId)?.name ?: "小宠"
        val task = FyBountyTask(
            id = UUID.randomUUID().toString(),
            creatorMemberId = creatorMemberId,
            petId = petId,
            taskType = taskType,
            title = "帮 $petName $taskType",
            detail = detail.trim().ifBlank { "按日常习惯照护即可，完成后记得拍照或留言反馈～" },
            points = points,
            deadlineLabel = deadlineLabel,
            status = FyBountyStatus.OPEN,
            syncId = syncId,
            createdAt = System.currentTimeMillis()
        )
        val list = loadAll().toMutableList()
        // Inserting at index 0 keeps the stored order newest-first. points and deadlineLabel are
        // stored as given, without checking them against the option lists.
        list.add(0, task)
        saveAll(list)
        return task
    }

    // 接单：把任务从待领取改成进行中，并记录接单人与接单时间
    fun claimTask(taskId: String, memberId: String, syncId: String): Boolean {
        val list = loadAll().toMutableList()
        val idx = list.indexOfFirst { it.id == taskId }
        if (idx < 0) return false
        val old = list[idx]
        // Returns false for an unknown id or a task that is not OPEN, so a second claim cannot
        // replace the first assignee.
        if (old.status != FyBountyStatus.OPEN) return false
        list[idx] = old.copy(
            assigneeMemberId = memberId,
            status = FyBountyStatus.IN_PROGRESS,
            syncId = syncId,
            claimedAt = System.currentTimeMillis()
        )
        saveAll(list)
        return true
    }

    // 提交反馈：接单人执行完成后，填写一句话反馈，任务进入"待验收"
    fun submitFeedback(taskId: String, feedback: String, syncId: String): Boolean {
        val list = loadAll().toMutableList()
        val idx = list.indexOfFirst { it.id == taskId }
        if (idx < 0) return false
        val old = list[idx]
        // The status is the only gate here; the method takes no member argument.
        if (old.status != FyBountyStatus.IN_PROGRESS) return false
        list[idx] = old.copy(
            status = FyBountyStatus.PENDING_REVIEW,
            feedbackNote = feedback.trim().ifBlank { "已完成照护，状态良好！" },
            syncId = syncId,
            submittedAt = System.currentTimeMillis()
        )
        saveAll(list)
        return true
    }

    // 验收：待验收的任务进入 COMPLETED，
    // 若宠物仍存在，则给宠记补一条日志。
    fun acceptAndComplete(taskId: String, syncId: String): FyBountyTask? {
        val list = loadAll().toMutableList()
        val idx = list.indexOfFirst { it.id == taskId }
        if (idx < 0) return null
        val old = list[idx]
        // Returns null for an unknown id or a task not in PENDING_REVIEW, so accepting twice never
        // adds a second diary note.
        if (old.status != FyBountyStatus.PENDING_REVIEW) return null
        val completed = old.copy(
            status = FyBountyStatus.COMPLETED,
            syncId = syncId,
            completedAt = System.currentTimeMillis()
        )
        list[idx] = completed
        // The task is saved before the note is written; if the pet no longer exists, the task
        // still completes, just without a note.
        saveAll(list)

        val members = FamilyStore.members()
        // Names fall back to placeholders when a member is no longer listed or no assignee is set.
        val creatorName = members.firstOrNull { it.id == completed.creatorMemberId }?.name ?: "发起人"
        val executorName = members.firstOrNull { it.id == completed.assigneeMemberId }?.name ?: "家人"
        // Maps the task type to a diary note category. Types with no match, such as 铲屎 and 剪指甲,
        // use the default branch.
        val noteType = when (completed.taskType) {
            "喂药" -> "看病"
            "喂食" -> "吃饭"
            "洗澡" -> "洗澡"
            "遛弯" -> "散步"
            else -> "其他"
        }
        // Example: points 20, creator A, assignee B gives the title followed by A as requester, B
        // as doer, "+20", and then the feedback if it is not blank.
        val noteContent = buildString {
            append("【悬赏交接完成】")
            append(completed.title)
            append("（参与人：")
            append(creatorName)
            append(" 委托 / ")
            append(executorName)
            append(" 完成，+")
            append(completed.points)
            append(" 积分）。")
            if (completed.feedbackNote.isNotBlank()) {
                append("反馈：")
                append(completed.feedbackNote)
            }
        }
        val pet = DiaryPetStore.getPet(completed.petId)
        if (pet != null) {
            DiaryPetStore.addNote(completed.petId, noteContent, "开心", noteType)
        }
        return completed
    }

    // 本月贡献榜：统计创建时间在本月的任务，
    // 汇总每位成员的完成次数 + 累计积分，按积分、完成次数降序排列。
    fun monthlyLeaderboard(): List<FyMemberContribution> {
        val members = FamilyStore.members()
        if (members.isEmpty()) return emptyList()
        // The month is taken from createdAt, not completedAt. A task created on 31 March and
        // completed on 2 April counts on March's board.
        val now = Calendar.getInstance(Locale.CHINA)
        val monthYear = now.get(Calendar.YEAR)
        val monthValue = now.get(Calendar.MONTH)
        val monthTasks = allTasks().filter {
            val cal = Calendar.getInstance(Locale.CHINA).apply { timeInMillis = it.createdAt }
            cal.get(Calendar.YEAR) == monthYear && cal.get(Calendar.MONTH) == monthValue
        }
        // Every member appears, even with zero tasks. handled counts this month's tasks assigned
        // to the member in any status.
        return members.map { member ->
            val handled = monthTasks.filter { it.assigneeMemberId == member.id }
            val completed = handled.filter { it.status == FyBountyStatus.COMPLETED }
            // completionRate is an integer percentage rounded down: 2 completed of 3 handled gives
            // 66.
            FyMemberContribution(
                member = member,
                points = completed.sumOf { it.points },
                completedCount = completed.size,
                totalCount = handled.size,
                completionRate = if (handled.isEmpty()) 0 else completed.size * 100 / handled.size
            )
        }.sortedWith(
            compareByDescending<FyMemberContribution> { it.points }
                .thenByDescending { it.completedCount }
        )
    }

    // 初始化演示任务：第一次进入时默认塞一条待领取的"遛弯"和一条已完成的"喂食"，
    // 方便用户打开就能感受协同流程。
    private fun ensureSeedIfNeeded() {
        if (MMKVStore.getBoolean(KEY_SEEDED, false)) return
        // Existing data marks seeding as done without adding any demo tasks.
        if (loadAll().isNotEmpty()) {
            MMKVStore.putBoolean(KEY_SEEDED, true)
            return
        }
        val pets = DiaryPetStore.getPets()
        val members = FamilyStore.members()
        // Returns without setting the flag, so a later allTasks retries seeding once pets and
        // members exist.
        if (pets.isEmpty() || members.isEmpty()) return
        val owner = members.firstOrNull() ?: return
        // With only one member, that person is both creator and assignee of the completed demo
        // task.
        val helper = members.getOrNull(1) ?: owner
        val firstPet = pets[0]
        val now = System.currentTimeMillis()
        // The open demo task is dated one hour back, so it sorts after tasks created now.
        val open = FyBountyTask(
            id = UUID.randomUUID().toString(),
            creatorMemberId = owner.id,
            petId = firstPet.id,
            taskType = "遛弯",
            title = "帮 ${firstPet.name} 遛弯",
            detail = "晚饭后下楼散步 20 分钟，记得带拾便袋和水壶～",
            points = 20,
            deadlineLabel = "今天 21:00 前",
            status = FyBountyStatus.OPEN,
            syncId = "FY-SEED001",
            createdAt = now - 60 * 60 * 1000L
        )
        // The completed demo task is dated a day back, with its claimed, submitted and completed
        // timestamps following creation in that order.
        val completed = FyBountyTask(
            id = UUID.randomUUID().toString(),
            creatorMemberId = helper.id,
            assigneeMemberId = owner.id,
            petId = firstPet.id,
            taskType = "喂食",
            title = "帮 ${firstPet.name} 喂食",
            detail = "冻干复水加半勺益生菌，已按时完成。",
            points = 10,
            deadlineLabel = "今天 18:00 前",
            status = FyBountyStatus.COMPLETED,
            feedbackNote = "全部吃光光，精神超好！",
            syncId = "FY-SEED002",
            createdAt = now - 24 * 60 * 60 * 1000L,
            claimedAt = now - 23 * 60 * 60 * 1000L,
            submittedAt = now - 80_000_000L,
            completedAt = now - 79_000_000L
        )
        saveAll(listOf(open, completed))
        MMKVStore.putBoolean(KEY_SEEDED, true)
    }

    private fun loadAll(): List<FyBountyTask> {
        val raw = MMKVStore.getString(KEY_BOUNTIES, "")
        if (raw.isBlank()) return emptyList()
        // Malformed JSON yields an empty list instead of a crash. The next saveAll then overwrites
        // the stored text.
        return runCatching {
            gson.fromJson<List<FyBountyTask>>(raw, object : TypeToken<List<FyBountyTask>>() {}.type)
        }.getOrNull().orEmpty()
    }

    private fun saveAll(list: List<FyBountyTask>) {
        // Every save rewrites the entire list, so the cost grows with the number of tasks.
        MMKVStore.putString(KEY_BOUNTIES, gson.toJson(list))
    }
}
