/*
 * Keeps saved family memory books as one JSON list in MMKV and gathers the entries a book can be
 * built from. collectMaterialPool turns a period name into a cutoff time. It then pulls diary
 * notes and milestones from DiaryPetStore and album photos from FamilyStore for the chosen pets.
 * Each item becomes a preselected FyMemoryEntry whose id is prefixed by its source, and the pool
 * is sorted newest first. formatBookSummaryText renders a stored book as numbered plain text.
 * saveBook only prepends, so saving a book whose id already exists adds a second copy.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.FyMemoryBook
import com.lornera.petmemo.data.FyMemoryEntry
import com.lornera.petmemo.data.FyMemoryPeriod
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 多宠共享家族记忆本 — Memory Book Core Engine
 * 聚合日记、家庭相册、成长里程碑中的素材，
 * 编织月度/季度/累计家族电子卷册
 */
object FyMemoryBookStore {
    private const val KEY_BOOKS = "fy_memory_books"
    private val gson = Gson()

    fun books(): List<FyMemoryBook> {
        return loadAll().sortedByDescending { it.createdAt }
    }

    fun getBook(id: String): FyMemoryBook? {
        // When ids repeat, find returns the copy with the latest createdAt, because books() sorts
        // before searching.
        return books().find { it.id == id }
    }

    fun saveBook(book: FyMemoryBook) {
        val current = loadAll().toMutableList()
        current.add(0, book)
        saveAll(current)
    }

    fun deleteBook(id: String) {
        val filtered = loadAll().filter { it.id != id }
        saveAll(filtered)
    }

    /**
     * 统一检索各维度素材：
     * 1) 日记随记笔记
     * 2) 家庭共享相片
     * 3) 宠物里程碑
     */
    fun collectMaterialPool(period: String, petIds: Set<String>): List<FyMemoryEntry> {
        // With no pets selected the result is empty, even though album photos without a pet would
        // otherwise qualify.
        if (petIds.isEmpty()) return emptyList()

        val now = System.currentTimeMillis()
        // MONTH means the start of the current calendar month in the device time zone: the 15th at
        // 10:30 gives the 1st at 00:00:00.000. Any period other than MONTH or QUARTER gets 0, so
        // nothing is excluded by date.
        val cutOff = when (period) {
            FyMemoryPeriod.MONTH -> {
                val cal = Calendar.getInstance(Locale.CHINA)
                cal.set(Calendar.DAY_OF_MONTH, 1)
                cal.set(Calendar.HOUR_OF_DAY, 0)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
                cal.timeInMillis
            }
            // QUARTER is a rolling window, not a calendar quarter: 90 × 24 × 3600 × 1000 =
            // 7,776,000,000 ms before now.
            FyMemoryPeriod.QUARTER -> now - 90L * 24 * 3600 * 1000L
            else -> 0L
        }

        val pool = mutableListOf<FyMemoryEntry>()

        // 1. 选取所选宠物，并建立 id -> 名字 的映射
        val targetPets = DiaryPetStore.getPets().filter { it.id in petIds }
        // Ids in petIds with no matching pet are left out of this map, so their notes fall back to
        // a generic name.
        val petsMap = targetPets.associate { it.id to it.name }

        // 2. 爬取日记随记
        val targetNotes = DiaryPetStore.getNotes()
            .filter { it.petId in petIds && it.effectiveEventDay() >= cutOff }
        
        for (note in targetNotes) {
            val pName = petsMap[note.petId] ?: "宠物"
            // The diary_, photo_ and ms_ prefixes keep entry ids from the three sources apart even
            // when the underlying ids are equal.
            pool.add(
                FyMemoryEntry(
                    id = "diary_" + note.id,
                    sourceType = "DIARY",
                    petId = note.petId,
                    petName = pName,
                    title = "$pName · ${note.effectiveScene()}（${note.mood}）",
                    subtitle = note.content,
                    dateMillis = note.effectiveEventDay(),
                    selected = true // 默认全选
                )
            )
        }

        // 3. 爬取家庭相册 (未关联宠物的合影也收录)
        val targetPhotos = FamilyStore.albumPhotos()
            .filter { photo ->
                (photo.petId == null || photo.petId in petIds) && photo.createdAt >= cutOff
            }
        
        for (photo in targetPhotos) {
            // A photo with no pet, or whose pet is missing from the map, is labelled as a
            // whole-family photo.
            val pName = photo.petId?.let { petsMap[it] } ?: "全家合影"
            // Members are searched once per photo, and an unknown uploader falls back to a generic
            // family label.
            val uploader = FamilyStore.members().find { it.id == photo.memberId }?.name ?: "家人"
            // A photo with no pet gets an empty petId in its entry.
            pool.add(
                FyMemoryEntry(
                    id = "photo_" + photo.id,
                    sourceType = "PHOTO",
                    petId = photo.petId ?: "",
                    petName = pName,
                    title = "📸 $pName · 共享瞬间",
                    subtitle = (photo.caption.ifBlank { "家庭相册记录" }) + "（由 $uploader 上传）",
                    dateMillis = photo.createdAt,
                    selected = true
                )
            )
        }

        // 4. 爬取宠物成就/里程碑
        for (pet in targetPets) {
            // Undated milestones, where doneAt is 0 or less, pass any cutoff and are dated by the
            // pet's homeDate instead.
            val pms = DiaryPetStore.getMilestonesForPet(pet.id)
                .filter { it.done && (it.doneAt <= 0L || it.doneAt >= cutOff) }
            
            for (ms in pms) {
                pool.add(
                    FyMemoryEntry(
                        id = "ms_" + ms.id,
                        sourceType = "MILESTONE",
                        petId = pet.id,
                        petName = pet.name,
                        title = "🏅 ${pet.name} 达成里程碑：${ms.title}",
                        subtitle = ms.note.ifBlank { "成长印章已点亮" },
                        dateMillis = ms.doneAt.takeIf { it > 0L } ?: pet.homeDate,
                        selected = true
                    )
                )
            }
        }

        // 按日期降序排列 (最新的排最前)
        return pool.sortedByDescending { it.dateMillis }
    }

    /**
     * 生成卷册的纯文本摘要
     */
    fun formatBookSummaryText(book: FyMemoryBook): String {
        // The formatter is created on each call.
        val sd = SimpleDateFormat("yyyy.MM.dd", Locale.CHINA)
        val sb = StringBuilder()
        sb.append("《${book.title}》\n")
        sb.append("时段：${book.periodLabel} | 参与：${book.petNames.joinToString("、")}\n")
        if (book.dedication.isNotBlank()) {
            sb.append("家庭寄语：${book.dedication}\n")
        }
        sb.append("—— 共收录 ${book.entries.size} 个珍贵瞬间 ——\n\n")
        // Entries are listed in their stored order and numbered from 1, and a blank subtitle adds
        // no second line.
        book.entries.forEachIndexed { idx, e ->
            sb.append("${idx + 1}. [${sd.format(Date(e.dateMillis))}] ${e.title}\n")
            if (e.subtitle.isNotBlank()) {
                sb.append("   ${e.subtitle}\n")
            }
        }
        // The trim removes the trailing newline left by the last entry.
        return sb.toString().trim()
    }

    private fun loadAll(): List<FyMemoryBook> {
        val json = MMKVStore.getString(KEY_BOOKS, "")
        if (json.isBlank()) return emptyList()
        val type = object : TypeToken<List<FyMemoryBook>>() {}.type
        // Unreadable JSON is read as no books, so the next save writes over it.
        return runCatching { gson.fromJson<List<FyMemoryBook>>(json, type) }.getOrNull() ?: emptyList()
    }

    private fun saveAll(items: List<FyMemoryBook>) {
        MMKVStore.putString(KEY_BOOKS, gson.toJson(items))
    }
}
