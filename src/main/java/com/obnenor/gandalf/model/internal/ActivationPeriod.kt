/*
 * Models a weekly time window, named by start and end weekdays with "HH:mm:ss" times and read
 * through Gson's field names, and turns it into epoch milliseconds. getPeriodDays finds the
 * weekdays the window covers. getStartTimeMillis uses those days to pick which week's start day
 * applies, and getEndTimeMillis picks an end day not earlier than now. Both then write in the time
 * of day through adjustDateTime.
 */
package com.obnenor.gandalf.model.internal

import com.google.gson.annotations.SerializedName
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

data class ActivationPeriod(
    @SerializedName("start_weekday")
    var startDay: WeekDay,
    @SerializedName("start_time")
    var startTime: String,
    @SerializedName("end_weekday")
    var endDay: WeekDay,
    @SerializedName("end_time")
    var endTime: String,
    @SerializedName("is_force_stop")
    var forceStop: Boolean,
    @SerializedName("activation_period_limit")
    var activationLimit: Int? = null
) {

    /**
     * Returns the covered weekdays, ends included; when the end index is lower than the start
     * index, the set runs from the start day to the week's end plus the days up to the end day.
     */
    internal fun getPeriodDays(): Set<WeekDay> {
        return WeekDay.values().filter {
            if (getDayIndex(endDay) >= getDayIndex(startDay))
                getDayIndex(it) in getDayIndex(
                    startDay
                )..getDayIndex(endDay)
            else
                // the period wraps around the end of the week
                getDayIndex(it) >= getDayIndex(startDay) || getDayIndex(it) <= getDayIndex(endDay)
        }.toSet()
    }

    @Throws(ParseException::class)
    fun getStartTimeMillis(): Long {
        val now = Calendar.getInstance()
        // The clone keeps the current date and time of day and changes only the weekday within the
        // calendar's current week.
        val startDayWeekDate = (now.clone() as Calendar).apply {
            set(Calendar.DAY_OF_WEEK, getDayIndex(startDay))
        }
        val periodDays = getPeriodDays()
        val currentDayOfWeek = getCurrentDayOfWeek()
        when {
            // When today lies in the period, the start must not be in the future, so it is moved
            // back a week; otherwise a start day already past moves to next week.
            periodDays.contains(currentDayOfWeek) -> startDayWeekDate.apply {
                if (startDayWeekDate.timeInMillis > now.timeInMillis)
                    add(Calendar.DAY_OF_WEEK, -7)
            }
            startDayWeekDate.timeInMillis < now.timeInMillis -> startDayWeekDate.add(
                Calendar.DAY_OF_WEEK,
                7
            )
        }
        return adjustDateTime(startDayWeekDate, startTime).timeInMillis
    }

    @Throws(ParseException::class)
    fun getEndTimeMillis(): Long {
        val now = Calendar.getInstance()
        val endDayWeekDate = (now.clone() as Calendar).apply {
            set(Calendar.DAY_OF_WEEK, getDayIndex(endDay))
        }
        if (endDayWeekDate.timeInMillis < now.timeInMillis)
            endDayWeekDate.add(Calendar.DAY_OF_WEEK, 7)
        return adjustDateTime(endDayWeekDate, endTime).timeInMillis
    }

    @Throws(ParseException::class)
    private fun adjustDateTime(c: Calendar, time: String): Calendar {
        // An unparseable time string throws ParseException out through both public getters.
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        timeFormat.timeZone = TimeZone.getTimeZone("UTC")
        // Parsing in UTC makes the Date's millis equal seconds since midnight times 1000. For
        // example, "01:30:15" gives 5415 s, which yields hour 1, minute 30 and second 15.
        val secondsSinceMidnight: Int = (timeFormat.parse(time).time / 1000).toInt()
        c.set(Calendar.HOUR_OF_DAY, secondsSinceMidnight / 3600)
        c.set(Calendar.MINUTE, (secondsSinceMidnight % 3600) / 60)
        c.set(Calendar.SECOND, (secondsSinceMidnight % 60))
        return c
    }
}
