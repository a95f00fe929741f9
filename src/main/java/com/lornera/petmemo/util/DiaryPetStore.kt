/*
 * Stores pets, their diary notes, weight records and growth milestones as four JSON arrays under
 * separate MMKVStore keys, and derives day, week and month statistics from the notes. Every read
 * loads and decodes a whole array through Gson, and every write re-encodes and replaces a whole
 * array, so each public call goes back to storage and nothing is cached between calls. Day and
 * month comparisons use the default time zone, and stored days are local midnights. Adding or
 * deleting a pet also keeps PetContext.currentPetId pointing at a pet that exists, while adding a
 * note also records a mood tag in FamilyStore.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.DiaryNote
import com.lornera.petmemo.data.DiaryPet
import com.lornera.petmemo.data.MoodTag
import com.lornera.petmemo.data.PetMilestoneRecord
import com.lornera.petmemo.data.PetWeightRecord
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID

/**
 * 养宠日记沙盒存储：多宠档案 + 按宠日记 + 称重记录 + 成长里程碑。
 */
object DiaryPetStore {
    /**
     * Number of weigh-ins inside the growth window that completes the growth goal;
     * growthGoalProgress never reports more than this.
     */
    const val GROWTH_WEIGHT_TARGET = 4
    /**
     * Ninety days in milliseconds (7,776,000,000); the leading 90L keeps the product in Long
     * arithmetic.
     */
    private const val GROWTH_WINDOW_MS = 90L * 24 * 60 * 60 * 1000

    /**
     * Each key holds one JSON array; clearAll removes all four.
     */
    private const val KEY_PETS = "diary_pets"
    private const val KEY_NOTES = "diary_notes"
    private const val KEY_WEIGHTS = "diary_weights"
    private const val KEY_MILESTONES = "diary_milestones"

    /**
     * A single Gson instance is shared; each load passes a TypeToken so the list elements decode
     * to the right data class.
     */
    private val gson = Gson()

    /**
     * Pets come back in stored order, which is insertion order because addPet appends.
     */
    fun getPets(): List<DiaryPet> = loadPets()

    /**
     * Linear scan over a fresh load; null when no pet has this id.
     */
    fun getPet(id: String): DiaryPet? = getPets().find { it.id == id }

    /**
     * The name is trimmed, a blank species becomes "未知", and homeDate is cut to local midnight
     * before the pet is appended.
     */
    fun addPet(name: String, species: String, homeDate: Long = System.currentTimeMillis()): DiaryPet {
        val pet = DiaryPet(
            id = UUID.randomUUID().toString(),
            name = name.trim(),
            species = species.trim().ifBlank { "未知" },
            homeDate = startOfDay(homeDate)
        )
        val list = getPets().toMutableList()
        list.add(pet)
        persistPets(list)
        // The first pet added while nothing is selected becomes the current pet.
        if (PetContext.currentPetId == null) PetContext.currentPetId = pet.id
        return pet
    }

    /**
     * Returns false for a blank name or an unknown id; otherwise the pet replaces the old record
     * at the same position with trimmed text and homeDate cut to midnight.
     */
    fun updatePet(pet: DiaryPet): Boolean {
        if (pet.name.isBlank()) return false

        val list = getPets().toMutableList()
        val index = list.indexOfFirst { it.id == pet.id }
        if (index < 0) return false

        list[index] = pet.copy(
            name = pet.name.trim(),
            species = pet.species.trim(),
            homeDate = startOfDay(pet.homeDate),
            breedId = pet.breedId.trim()
        )
        persistPets(list)
        return true
    }

    /**
     * Does nothing for an unknown pet; the result of updatePet is dropped, so a pet with a blank
     * name is silently left unchanged.
     */
    fun setBreed(petId: String, breedId: String) {
        val pet = getPet(petId) ?: return
        updatePet(pet.copy(breedId = breedId))
    }

    /**
     * Counts this pet's weigh-ins whose midnight-normalised recordedAt is no older than 90 days
     * before now; for example, three such records give (3, 4), and six give (4, 4).
     */
    fun growthGoalProgress(petId: String): Pair<Int, Int> {
        val cutoff = System.currentTimeMillis() - GROWTH_WINDOW_MS
        val count = loadWeights().count { it.petId == petId && it.recordedAt >= cutoff }
        return count.coerceAtMost(GROWTH_WEIGHT_TARGET) to GROWTH_WEIGHT_TARGET
    }

    /**
     * getWeightsForPet sorts newest first with a stable sort, so among same-day records the one
     * added earliest comes back.
     */
    fun latestWeightKg(petId: String): Float? = getWeightsForPet(petId).firstOrNull()?.kg

    /**
     * Removes the pet and, in turn, every note, weight and milestone carrying its id.
     */
    fun deletePet(id: String) {
        persistPets(getPets().filter { it.id != id })
        persistNotes(getNotes().filter { it.petId != id })
        persistWeights(loadWeights().filter { it.petId != id })
        persistMilestones(loadMilestones().filter { it.petId != id })
        // If the deleted pet was selected, selection moves to the first remaining pet, or stays
        // cleared when none remain.
        if (PetContext.currentPetId == id) {
            PetContext.clear()
            getPets().firstOrNull()?.let { PetContext.currentPetId = it.id }
        }
    }

    /**
     * Newest event day first, and within one day the most recently created note first.
     */
    fun getNotes(): List<DiaryNote> =
        loadNotes().sortedWith(
            compareByDescending<DiaryNote> { it.effectiveEventDay() }
                .thenByDescending { it.createdAt }
        )

    fun getNotesForPet(petId: String): List<DiaryNote> =
        getNotes().filter { it.petId == petId }

    fun getRecentNotesForPet(petId: String, limit: Int = 5): List<DiaryNote> =
        getNotesForPet(petId).take(limit)

    /**
     * Matching on dayIndex rather than raw millis lets any time within the requested day select
     * that day's notes.
     */
    fun notesByEventDay(petId: String, eventDayMillis: Long): List<DiaryNote> {
        val target = dayIndex(startOfDay(eventDayMillis))
        return getNotesForPet(petId).filter { dayIndex(it.effectiveEventDay()) == target }
    }

    fun noteCountOnDay(petId: String, eventDayMillis: Long): Int =
        notesByEventDay(petId, eventDayMillis).size

    /**
     * The eventDay default is computed at each call, so omitting it dates the note today.
     */
    fun addNote(
        petId: String,
        content: String,
        mood: String,
        scene: String = SCENE_OTHER,
        eventDay: Long = startOfDay(System.currentTimeMillis())
    ): DiaryNote {
        val note = DiaryNote(
            id = UUID.randomUUID().toString(),
            petId = petId,
            content = content.trim(),
            mood = mood.ifBlank { MOOD_CALM },
            createdAt = System.currentTimeMillis(),
            scene = scene.ifBlank { SCENE_OTHER },
            eventDay = startOfDay(eventDay)
        )
        val list = loadNotes().toMutableList()
        // Inserted at the front of the stored list, though readers re-sort through getNotes
        // anyway.
        list.add(0, note)
        persistNotes(list)
        // Every new note hands its mood on to the mood report, dated to the note's day.
        FamilyStore.addMoodTag(MoodTag(UUID.randomUUID().toString(), petId, note.mood, FamilyStore.dateKeyFor(note.eventDay), note.id))
        return note
    }

    /**
     * Keeps the note's id, petId and createdAt; because eventDay defaults to today, callers that
     * omit it move the note to today.
     */
    fun updateNote(
        id: String,
        content: String,
        mood: String,
        scene: String = SCENE_OTHER,
        eventDay: Long = startOfDay(System.currentTimeMillis())
    ): Boolean {
        val trimmed = content.trim()
        // Blank content is rejected and nothing is written.
        if (trimmed.isEmpty()) return false
        val list = loadNotes().toMutableList()
        val index = list.indexOfFirst { it.id == id }
        if (index < 0) return false
        list[index] = list[index].copy(
            content = trimmed,
            mood = mood.ifBlank { MOOD_CALM },
            scene = scene.ifBlank { SCENE_OTHER },
            eventDay = startOfDay(eventDay)
        )
        persistNotes(list)
        return true
    }

    fun deleteNote(id: String) {
        persistNotes(loadNotes().filter { it.id != id })
    }

    /**
     * Newest recordedAt first.
     */
    fun getWeightsForPet(petId: String): List<PetWeightRecord> =
        loadWeights().filter { it.petId == petId }.sortedByDescending { it.recordedAt }

    /**
     * Returns null and stores nothing when kg is zero or negative; recordedAt is cut to local
     * midnight.
     */
    fun addWeight(petId: String, kg: Float, bcsWord: String = PrefabCatalog.BCS_OK, recordedAt: Long = startOfDay(System.currentTimeMillis())): PetWeightRecord? {
        if (kg <= 0f) return null
        val record = PetWeightRecord(
            id = UUID.randomUUID().toString(),
            petId = petId,
            recordedAt = startOfDay(recordedAt),
            kg = kg,
            bcsWord = bcsWord.ifBlank { PrefabCatalog.BCS_OK }
        )
        val list = loadWeights().toMutableList()
        list.add(record)
        persistWeights(list)
        return record
    }

    fun deleteWeight(id: String) {
        persistWeights(loadWeights().filter { it.id != id })
    }

    fun todayNoteCount(petId: String): Int {
        val today = dayIndex(System.currentTimeMillis())
        return getNotesForPet(petId).count { dayIndex(it.effectiveEventDay()) == today }
    }

    /**
     * Notes come sorted newest first, so this is the mood of the most recently created note dated
     * today, or null if there is none.
     */
    fun latestMoodToday(petId: String): String? {
        val today = dayIndex(System.currentTimeMillis())
        return getNotesForPet(petId).firstOrNull { dayIndex(it.effectiveEventDay()) == today }?.mood
    }

    /**
     * yearMonth encodes a month as year*100 plus the one-based month, so both sides compare as a
     * single Int.
     */
    fun monthNoteCount(petId: String, atMillis: Long = System.currentTimeMillis()): Int {
        val month = yearMonth(atMillis)
        return getNotesForPet(petId).count { yearMonth(it.effectiveEventDay()) == month }
    }

    /**
     * Null when the month has no notes; on a tie, maxByOrNull keeps the first mood counted, which
     * is the one seen first in newest-first order.
     */
    fun topMoodInMonth(petId: String, atMillis: Long = System.currentTimeMillis()): String? {
        val month = yearMonth(atMillis)
        return getNotesForPet(petId)
            .filter { yearMonth(it.effectiveEventDay()) == month }
            .map { it.mood }
            .groupingBy { it }
            .eachCount()
            .maxByOrNull { it.value }
            ?.key
    }

    /**
     * Same counting and tie rule as topMoodInMonth, applied to each note's effective scene.
     */
    fun topSceneInMonth(petId: String, atMillis: Long = System.currentTimeMillis()): String? {
        val month = yearMonth(atMillis)
        return getNotesForPet(petId)
            .filter { yearMonth(it.effectiveEventDay()) == month }
            .map { it.effectiveScene() }
            .groupingBy { it }
            .eachCount()
            .maxByOrNull { it.value }
            ?.key
    }

    data class WeekDayStat(val weekdayLabel: String, val count: Int)

    /**
     * Calendar numbers days Sunday=1 to Saturday=7, so (DAY_OF_WEEK + 5) % 7 is 0 on Monday and 6
     * on Sunday; subtracting it lands on this week's Monday, keeping the current time of day.
     */
    fun weekDayCounts(petId: String): IntArray {
        val cal = Calendar.getInstance(TimeZone.getDefault())
        cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7))
        val notes = getNotesForPet(petId)
        /**
         * The initializer runs for indexes 0 to 6 in order, so each slot reads the calendar before
         * advancing it one day; slot 0 is Monday.
         */
        return IntArray(7) {
            val dayIdx = dayIndex(cal.timeInMillis)
            val c = notes.count { dayIndex(it.effectiveEventDay()) == dayIdx }
            cal.add(Calendar.DAY_OF_MONTH, 1)
            c
        }
    }

    fun weekDayStats(petId: String): List<WeekDayStat> {
        // Labels run Monday to Sunday to match the order of weekDayCounts.
        val labels = listOf("一", "二", "三", "四", "五", "六", "日")
        val counts = weekDayCounts(petId)
        return labels.mapIndexed { i, label -> WeekDayStat(label, counts[i]) }
    }

    fun topMoodThisWeek(petId: String): String? = topTagThisWeek(petId) { note -> note.mood }

    fun topSceneThisWeek(petId: String): String? = topTagThisWeek(petId) { note -> note.effectiveScene() }

    /**
     * Notes qualify when their midnight eventDay falls between this Monday's midnight and the last
     * millisecond of Sunday, inclusive.
     */
    private fun topTagThisWeek(petId: String, tag: (DiaryNote) -> String): String? {
        val (start, end) = currentWeekRangeMillis()
        return getNotesForPet(petId)
            .filter { it.effectiveEventDay() in start..end }
            .map(tag)
            .groupingBy { it }
            .eachCount()
            .maxByOrNull { it.value }
            ?.key
    }

    /**
     * Returns four weekly totals, oldest first, ending with the current Monday-to-Sunday week.
     */
    fun lastFourWeekCounts(petId: String): List<Int> {
        val notes = getNotesForPet(petId)
        val cal = Calendar.getInstance(TimeZone.getDefault())
        cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7))
        val counts = mutableListOf<Int>()
        for (week in 0 until 4) {
            val weekStart = startOfDay(cal.timeInMillis)
            var total = 0
            for (d in 0 until 7) {
                // A fresh calendar per day adds d days to weekStart, so offsets do not pile up
                // across iterations.
                val c = Calendar.getInstance(TimeZone.getDefault())
                c.timeInMillis = weekStart
                c.add(Calendar.DAY_OF_MONTH, d)
                val dayIdx = dayIndex(c.timeInMillis)
                total += notes.count { dayIndex(it.effectiveEventDay()) == dayIdx }
            }
            // Prepending while stepping backwards leaves the current week as the last element.
            counts.add(0, total)
            cal.add(Calendar.DAY_OF_MONTH, -7)
        }
        return counts
    }

    fun totalNoteCount(): Int = getNotes().size

    fun getMilestonesForPet(petId: String): List<PetMilestoneRecord> =
        loadMilestones().filter { it.petId == petId }

    /**
     * Seeds species templates only when the pet has no milestones; if the catalog yields none,
     * nothing is stored and later calls try again.
     */
    fun ensureMilestonesForPet(pet: DiaryPet) {
        if (getMilestonesForPet(pet.id).isNotEmpty()) return
        val records = PrefabCatalog.templatesForPet(pet.species).map { template ->
            PetMilestoneRecord(
                id = UUID.randomUUID().toString(),
                petId = pet.id,
                templateId = template.id,
                title = template.title,
                groupKey = template.groupKey
            )
        }
        val all = loadMilestones().toMutableList()
        all.addAll(records)
        persistMilestones(all)
    }

    /**
     * Returns (done, total), or (0, 0) when the pet has no milestones.
     */
    fun milestoneProgress(petId: String): Pair<Int, Int> {
        val all = getMilestonesForPet(petId)
        return all.count { it.done } to all.size
    }

    /**
     * Stored order is kept: seeded templates first, then custom milestones in the order they were
     * added.
     */
    fun nextUndoneMilestone(petId: String): PetMilestoneRecord? =
        getMilestonesForPet(petId).firstOrNull { !it.done }

    /**
     * Unknown ids are ignored; the whole record, petId included, replaces the stored one.
     */
    fun updateMilestone(record: PetMilestoneRecord) {
        val all = loadMilestones().toMutableList()
        val index = all.indexOfFirst { it.id == record.id }
        if (index < 0) return
        all[index] = record
        persistMilestones(all)
    }

    /**
     * Blank titles are ignored; a null templateId marks a user-added milestone, which is filed
     * under the daily group.
     */
    fun addCustomMilestone(petId: String, title: String) {
        val trimmed = title.trim()
        if (trimmed.isEmpty()) return
        val record = PetMilestoneRecord(
            id = UUID.randomUUID().toString(),
            petId = petId,
            templateId = null,
            title = trimmed,
            groupKey = PrefabCatalog.GROUP_DAILY
        )
        val all = loadMilestones().toMutableList()
        all.add(record)
        persistMilestones(all)
    }

    /**
     * Returns the seven local midnights from this week's Monday to Sunday; each day clones the
     * Monday calendar so the base stays fixed.
     */
    fun weekDayMillisOffsets(): List<Long> {
        val cal = Calendar.getInstance(TimeZone.getDefault())
        cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7))
        return (0 until 7).map {
            val c = cal.clone() as Calendar
            c.add(Calendar.DAY_OF_MONTH, it)
            startOfDay(c.timeInMillis)
        }
    }

    /**
     * Removes all four keys and clears the selection; mood tags already written to FamilyStore are
     * not touched here.
     */
    fun clearAll() {
        MMKVStore.remove(KEY_PETS)
        MMKVStore.remove(KEY_NOTES)
        MMKVStore.remove(KEY_WEIGHTS)
        MMKVStore.remove(KEY_MILESTONES)
        PetContext.clear()
    }

    fun startOfDay(timeMillis: Long): Long {
        val cal = Calendar.getInstance(TimeZone.getDefault())
        cal.timeInMillis = timeMillis
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /**
     * Year*1000 plus day of year, for example day 45 of year Y becomes Y*1000+45; DAY_OF_YEAR
     * stays below 1000, so equal values mean the same local day.
     */
    fun dayIndex(timeMillis: Long): Long {
        val cal = Calendar.getInstance(TimeZone.getDefault())
        cal.timeInMillis = timeMillis
        return cal.get(Calendar.YEAR) * 1000L + cal.get(Calendar.DAY_OF_YEAR)
    }

    private fun yearMonth(timeMillis: Long): Int {
        val cal = Calendar.getInstance(TimeZone.getDefault())
        cal.timeInMillis = timeMillis
        return cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH) + 1
    }

    private fun currentWeekRangeMillis(): Pair<Long, Long> {
        val cal = Calendar.getInstance(TimeZone.getDefault())
        cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7))
        val start = startOfDay(cal.timeInMillis)
        cal.add(Calendar.DAY_OF_MONTH, 6)
        // Sunday's midnight plus one day minus 1 ms gives an inclusive end bound.
        val end = startOfDay(cal.timeInMillis) + 24L * 60 * 60 * 1000 - 1
        return start to end
    }

    /**
     * A blank value, unparseable JSON or a JSON null all read as no pets, and the next persistPets
     * overwrites the stored text.
     */
    private fun loadPets(): List<DiaryPet> {
        val json = MMKVStore.getString(KEY_PETS)
        if (json.isBlank()) return emptyList()
        return (try {
            gson.fromJson<List<DiaryPet>>(json, object : TypeToken<List<DiaryPet>>() {}.type)
        } catch (_: Throwable) {
            null
        }) ?: emptyList()
    }

    private fun loadMilestones(): List<PetMilestoneRecord> {
        val json = MMKVStore.getString(KEY_MILESTONES)
        if (json.isBlank()) return emptyList()
        return try {
            gson.fromJson<List<PetMilestoneRecord>>(
                json,
                object : TypeToken<List<PetMilestoneRecord>>() {}.type
            ) ?: emptyList()
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun persistMilestones(items: List<PetMilestoneRecord>) {
        MMKVStore.putString(KEY_MILESTONES, gson.toJson(items))
    }

    private fun loadNotes(): List<DiaryNote> {
        val json = MMKVStore.getString(KEY_NOTES)
        if (json.isBlank()) return emptyList()
        val notes = (try {
            gson.fromJson<List<DiaryNote>>(
                json,
                object : TypeToken<List<DiaryNote>>() {}.type
            )
        } catch (_: Throwable) {
            null
        }) ?: emptyList()
        // Each loaded note is normalised: a null or blank scene becomes SCENE_OTHER, and an
        // eventDay of zero or less falls back to createdAt, both cut to midnight; later writes
        // store these normalised values.
        return notes.map { note ->
            note.copy(
                scene = note.scene?.takeIf { it.isNotBlank() } ?: SCENE_OTHER,
                eventDay = startOfDay(
                    if (note.eventDay > 0L) note.eventDay else note.createdAt
                )
            )
        }
    }

    private fun loadWeights(): List<PetWeightRecord> {
        val json = MMKVStore.getString(KEY_WEIGHTS)
        if (json.isBlank()) return emptyList()
        return try {
            gson.fromJson<List<PetWeightRecord>>(
                json,
                object : TypeToken<List<PetWeightRecord>>() {}.type
            ) ?: emptyList()
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun persistPets(pets: List<DiaryPet>) {
        MMKVStore.putString(KEY_PETS, gson.toJson(pets))
    }

    private fun persistNotes(notes: List<DiaryNote>) {
        MMKVStore.putString(KEY_NOTES, gson.toJson(notes))
    }

    private fun persistWeights(weights: List<PetWeightRecord>) {
        MMKVStore.putString(KEY_WEIGHTS, gson.toJson(weights))
    }

    // ── 心情常量 ────────────────────────────────────────────────────────
    const val MOOD_HAPPY = "开心"
    /**
     * MOOD_CALM is what addNote and updateNote store for a blank mood.
     */
    const val MOOD_CALM = "平静"
    const val MOOD_EXCITED = "兴奋"
    const val MOOD_LOW = "蔫了"
    const val MOOD_BAD = "难受"
    /**
     * The five mood values, in a fixed order.
     */
    val MOODS = listOf(MOOD_HAPPY, MOOD_CALM, MOOD_EXCITED, MOOD_LOW, MOOD_BAD)

    // ── 场景常量（发生在哪种场景，与心情独立）────────────────────────────
    const val SCENE_EAT = "吃饭"
    const val SCENE_WALK = "散步"
    const val SCENE_VET = "看病"
    const val SCENE_BATH = "洗澡"
    const val SCENE_PLAY = "玩耍"
    /**
     * SCENE_OTHER is the fallback for blank scenes on add, update and load.
     */
    const val SCENE_OTHER = "其他"
    /**
     * The six scene values, with the fallback last.
     */
    val SCENES = listOf(SCENE_EAT, SCENE_WALK, SCENE_VET, SCENE_BATH, SCENE_PLAY, SCENE_OTHER)

}
