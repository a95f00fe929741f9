package com.lornera.petmemo.ui.common

import java.util.Calendar
import java.util.Locale

object TimeFormat {
    fun relativeDateTime(createdAt: Long): String {
        val now = Calendar.getInstance()
        val target = Calendar.getInstance().apply { timeInMillis = createdAt }
        val nowDay = dayIndex(now)
        val targetDay = dayIndex(target)
        // Equal indices mean the same calendar day in the default time zone, and 1 means the
        // previous day.
        val dayDelta = nowDay - targetDay

        val time = String.format(
            Locale.getDefault(),
            "%02d:%02d",
            target.get(Calendar.HOUR_OF_DAY),
            target.get(Calendar.MINUTE)
        )

        // Any other difference, including a negative one for a future timestamp, gets the full
        // date and time.
        return when (dayDelta) {
            0L -> "今天 $time"
            1L -> "昨天 $time"
            else -> String.format(
                Locale.getDefault(),
                "%d-%02d-%02d %02d:%02d",
                target.get(Calendar.YEAR),
                target.get(Calendar.MONTH) + 1,
                target.get(Calendar.DAY_OF_MONTH),
                target.get(Calendar.HOUR_OF_DAY),
                target.get(Calendar.MINUTE)
            )
        }
    }

    /** 日记事件日的相对标签，不带具体时间。 */
    fun noteEventLabel(eventDayMillis: Long): String {
        val now = Calendar.getInstance()
        val target = Calendar.getInstance().apply { timeInMillis = eventDayMillis }
        val dayDelta = dayIndex(now) - dayIndex(target)
        return when (dayDelta) {
            0L -> "今天"
            1L -> "昨天"
            else -> String.format(
                Locale.getDefault(),
                "%d-%02d-%02d",
                target.get(Calendar.YEAR),
                target.get(Calendar.MONTH) + 1,
                target.get(Calendar.DAY_OF_MONTH)
            )
        }
    }

    /**
     * The local calendar day as a running day number, so adjacent days differ by one, also across
     * a year end. Each day gets a distinct value, and values increase with the date.
     */
    fun dayIndex(calendar: Calendar): Long {
        val millis = calendar.timeInMillis
        return Math.floorDiv(millis + calendar.timeZone.getOffset(millis), 86_400_000L)
    }
}
