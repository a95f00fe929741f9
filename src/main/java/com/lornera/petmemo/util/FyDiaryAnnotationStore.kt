/*
 * Stores family members' sticker-and-comment annotations on diary notes as one JSON list under a
 * single MMKV key. Every public call reads the whole list through loadAll. Adding and deleting
 * then write the whole changed list back through saveAll, so nothing is cached and no note has
 * storage of its own.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.FyDiaryAnnotation
import java.util.UUID

/**
 * 日记本亲友批注
 * 家庭成员可对日记撒下贴纸，并留言批注
 */
object FyDiaryAnnotationStore {
    private const val KEY_ANNOTATIONS = "fy_diary_annotations"
    private val gson = Gson()

    /**
     * These are fixed sticker labels, but addAnnotation accepts any sticker string and does not
     * check it against this list.
     */
    val STICKERS = listOf(
        "❤️ 抱抱",
        "🐾 踩脚印",
        "🍖 加鸡腿",
        "🌟 棒棒哒",
        "💊 已留意",
        "📸 拍得好"
    )

    fun forNote(noteId: String): List<FyDiaryAnnotation> {
        // An unknown noteId gives an empty list, and matches come back newest first by createdAt.
        return loadAll().filter { it.noteId == noteId }.sortedByDescending { it.createdAt }
    }

    fun countForNote(noteId: String): Int {
        return loadAll().count { it.noteId == noteId }
    }

    fun addAnnotation(
        noteId: String,
        memberId: String,
        memberName: String,
        memberColor: String,
        sticker: String,
        comment: String
    ): FyDiaryAnnotation {
        val newItem = FyDiaryAnnotation(
            id = UUID.randomUUID().toString(),
            noteId = noteId,
            memberId = memberId,
            memberName = memberName,
            memberColor = memberColor,
            sticker = sticker,
            comment = comment.trim(),
            createdAt = System.currentTimeMillis()
        )
        val current = loadAll().toMutableList()
        // Prepending keeps recent items at the front of storage, though forNote sorts by createdAt
        // on its own.
        current.add(0, newItem)
        saveAll(current)
        return newItem
    }

    fun deleteAnnotation(id: String) {
        // An id that is not stored leaves the list as it was, but the list is still written back.
        val filtered = loadAll().filter { it.id != id }
        saveAll(filtered)
    }

    private fun loadAll(): List<FyDiaryAnnotation> {
        val json = MMKVStore.getString(KEY_ANNOTATIONS, "")
        if (json.isBlank()) return emptyList()
        val type = object : TypeToken<List<FyDiaryAnnotation>>() {}.type
        // Malformed JSON is caught by runCatching and read as no annotations, so the next save
        // replaces it.
        return runCatching { gson.fromJson<List<FyDiaryAnnotation>>(json, type) }.getOrNull() ?: emptyList()
    }

    private fun saveAll(items: List<FyDiaryAnnotation>) {
        MMKVStore.putString(KEY_ANNOTATIONS, gson.toJson(items))
    }
}
