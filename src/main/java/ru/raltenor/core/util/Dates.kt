/*
 * Date helpers built on fixed SimpleDateFormat patterns, Calendar arithmetic and
 * android.text.format.DateFormat, all in the default time zone. Formatting goes through shared
 * formatters. Numeric fields are read by formatting a one-field pattern and parsing the digits
 * back. Day checks and day bounds go through Calendar.
 */
package ru.raltenor.core.util

import android.text.format.DateFormat
import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Each format reads the default locale once, when this file is first loaded.
 */
private val longDateFormat = SimpleDateFormat("d MMMM yyyy", Locale.getDefault())
private val dateTimeFormat = SimpleDateFormat("d MMMM yyyy HH:mm:ss", Locale.getDefault())
private val isoDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
private val weekdayFormat = SimpleDateFormat("EEEE", Locale.getDefault())
private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
private val isoDateTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
private val dottedDateTimeFormat = SimpleDateFormat("dd.MM.yyyy' 'HH:mm:ss", Locale.getDefault())

/**
 * DateUtils.isToday compares against the device's current day.
 */
val Date.isToday: Boolean
    get() = DateUtils.isToday(time)

/**
 * True when the receiver is on the calendar day before date. Stepping DAY_OF_YEAR back rolls the
 * year too, so 1 January 2020 becomes 31 December 2019; comparing YEAR keeps matching days of
 * other years out.
 */
fun Date.isDayBefore(date: Date): Boolean {
    val previousDay = Calendar.getInstance().apply { time = date }
    previousDay.add(Calendar.DAY_OF_YEAR, -1)
    val thisDay = Calendar.getInstance().apply { time = this@isDayBefore }
    return previousDay[Calendar.YEAR] == thisDay[Calendar.YEAR] && previousDay[Calendar.DAY_OF_YEAR] == thisDay[Calendar.DAY_OF_YEAR]
}

/**
 * Compares with the current moment's day, so times of 00:00 and 23:59 yesterday both give true,
 * and any time today gives false.
 */
fun Date.isYesterday(): Boolean = isDayBefore(Date(System.currentTimeMillis()))

fun Date.formatLongDate(): String = longDateFormat.format(this)

fun Date.formatIsoDate(): String = isoDateFormat.format(this)

fun Date.formatDateTime(): String = dateTimeFormat.format(this)

/**
 * "dd" gives the zero-padded day and toInt drops the padding: the 7th becomes "07", then 7.
 */
val Date.dayOfMonth: Int
    get() = extractField("dd")

val Date.yearNumber: Int get() = extractField("yyyy")

/**
 * Calendar months are zero-based, so "01" for January becomes 0.
 */
val Date.monthIndex: Int
    get() = extractField("MM") - 1

/**
 * The pattern must yield digits only; a pattern with letters, such as MMM, makes toInt throw
 * NumberFormatException.
 */
private fun Date.extractField(field: CharSequence): Int =
        DateFormat.format(field, this).toString().toInt()

/**
 * 24-hour and zero-padded: 9:05 in the evening gives 21:05.
 */
fun Date.formatTime(): String = timeFormat.format(this)

/**
 * Uses the default time zone and returns midnight at the start of the receiver's day.
 */
fun Date.startOfDay(): Date = Calendar.getInstance(Locale.getDefault())
        .apply {
            // Calendar.getInstance(Locale) still uses the default time zone, so midnight is the
            // local one.
            time = this@startOfDay
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.let { Date(it.timeInMillis) }

/**
 * Last millisecond of the day, 23:59:59.999, so it works as an inclusive upper bound.
 */
fun Date.endOfDay(): Date = Calendar.getInstance(Locale.getDefault())
        .apply {
            time = this@endOfDay
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }.let { Date(it.timeInMillis) }
