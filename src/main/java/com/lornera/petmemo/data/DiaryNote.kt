/*
 * Models a pet diary entry whose scene and event date may be unset; effectiveScene and
 * effectiveEventDay give fallbacks so callers always get a category and a day.
 */
package com.lornera.petmemo.data

/**
 * For example, a note with eventDay 0 and scene "  " reports createdAt as its day and 其他 as its
 * scene; any eventDay of 0 or below falls back.
 */
data class DiaryNote(
    val id: String,
    val petId: String,
    val content: String,
    val mood: String,
    val createdAt: Long,
    /** 场景分类（可空） */
    val scene: String? = null,
    /** 事件/记录对应的日期，跟 createdAt 录入时间独立；0 表示未设置 */
    val eventDay: Long = 0L
) {
    /** 场景兜底：scene 为空或空白时归「其他」 */
    fun effectiveScene(): String = scene?.takeIf { it.isNotBlank() } ?: "其他"

    /** 事件日期兜底：eventDay 未设置时用录入日期 */
    fun effectiveEventDay(): Long = if (eventDay > 0L) eventDay else createdAt
}
