package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.RecordItem
import java.util.TimeZone
import java.util.UUID

/**
 * Keeps the pet name, memo records and reminder count in MMKVStore, with records held as a single
 * JSON list under one key.
 */
object PetMemoStore {
    private const val KEY_PET_NAME = "petmemo_pet_name"
    private const val KEY_RECORDS = "petmemo_records"
    private const val KEY_REMINDERS = "petmemo_reminders"

    private const val DAY_MILLIS = 86_400_000L

    private val gson = Gson()

    const val DEFAULT_PET_NAME = "栗子"

    /**
     * A blank stored name reads back as DEFAULT_PET_NAME.
     */
    val petName: String
        get() = MMKVStore.getString(KEY_PET_NAME).ifBlank { DEFAULT_PET_NAME }

    /**
     * A blank name stores nothing and returns false; any other name is saved trimmed.
     */
    fun savePetName(name: String): Boolean {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            return false
        }
        MMKVStore.putString(KEY_PET_NAME, trimmed)
        return true
    }

    val records: List<RecordItem>
        get() {
            val json = MMKVStore.getString(KEY_RECORDS)
            if (json.isBlank()) {
                return emptyList()
            }
            // Each read parses the stored JSON afresh, and JSON that fails to parse gives an empty
            // list instead of throwing.
            return runCatching {
                gson.fromJson<List<RecordItem>>(json, object : TypeToken<List<RecordItem>>() {}.type)
            }.getOrNull().orEmpty().sortedByDescending { it.createdAt }
        }

    fun addRecord(content: String, createdAt: Long = System.currentTimeMillis()): RecordItem {
        val item = RecordItem(
            id = UUID.randomUUID().toString(),
            content = content.trim(),
            createdAt = createdAt
        )
        // Each change rewrites the whole list; putting the new item first keeps the newest-first
        // order.
        val current = records.toMutableList()
        current.add(0, item)
        persist(current)
        return item
    }

    fun deleteRecord(id: String) {
        // An unknown id leaves the list unchanged, but it is still written back.
        val updated = records.filterNot { it.id == id }
        persist(updated)
    }

    private fun persist(records: List<RecordItem>) {
        MMKVStore.putString(KEY_RECORDS, gson.toJson(records))
    }

    val pendingReminderCount: Int
        get() = MMKVStore.getInt(KEY_REMINDERS, 0).coerceAtLeast(0)

    val continuousDays: Int
        get() {
            val items = records
            if (items.isEmpty()) {
                return 0
            }

            val dayKeys = items.map { dayIndex(it.createdAt) }.toSortedSet().toList().reversed()
            val today = dayIndex(System.currentTimeMillis())
            // A streak only counts if the latest active day is today or yesterday. For example,
            // with records on days 100, 99 and 98 and today 101, the cursor starts at 100 and the
            // streak is 3.
            var cursor = if (today in dayKeys) {
                today
            } else if (today - 1 in dayKeys) {
                today - 1
            } else {
                return 0
            }

            var days = 0
            while (cursor in dayKeys) {
                days += 1
                cursor -= 1
            }
            return days
        }

    // Local calendar day as a running day number, so adjacent days differ by one across year ends
    private fun dayIndex(timeMillis: Long): Long {
        val timeZone = TimeZone.getDefault()
        // The offset moves the day boundary to local midnight, and floorDiv keeps times before
        // 1970 on the right day.
        return Math.floorDiv(timeMillis + timeZone.getOffset(timeMillis), DAY_MILLIS)
    }
}
