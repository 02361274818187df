/*
 * Maps week days between their JSON names and Calendar's DAY_OF_WEEK numbers by an ordinal offset.
 */
package com.obnenor.gandalf.model.internal

import com.google.gson.annotations.SerializedName
import java.util.Calendar

/**
 * In Calendar's order, so a day's index is its Calendar.DAY_OF_WEEK.
 */
enum class WeekDay {
    @SerializedName("sunday") SUNDAY,
    @SerializedName("monday") MONDAY,
    @SerializedName("tuesday") TUESDAY,
    @SerializedName("wednesday") WEDNESDAY,
    @SerializedName("thursday") THURSDAY,
    @SerializedName("friday") FRIDAY,
    @SerializedName("saturday") SATURDAY
}

/**
 * SUNDAY gives 0 + 1 = 1 and SATURDAY gives 6 + 1 = 7, matching Calendar's constants.
 */
internal fun getDayIndex(day: WeekDay) = day.ordinal + Calendar.SUNDAY

/**
 * Uses the calendar for the default time zone and locale. A Tuesday, DAY_OF_WEEK 3, gives index 2,
 * which is TUESDAY.
 */
internal fun getCurrentDayOfWeek() = WeekDay.values()[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY]
