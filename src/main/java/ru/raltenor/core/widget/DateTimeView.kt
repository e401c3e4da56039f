/*
 * A TextView that shows either a date as a day word or long date, or a time of day; each setter
 * replaces the whole text.
 */
package ru.raltenor.core.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import ru.raltenor.core.R
import ru.raltenor.core.util.formatLongDate
import ru.raltenor.core.util.formatTime
import ru.raltenor.core.util.isToday
import ru.raltenor.core.util.isYesterday
import java.util.Date

class DateTimeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : TextView(context, attrs, defStyle) {

    fun setDate(d: Date) {
        text = relativeDate(d)
    }

    fun setTime(d: Date) {
        text = d.formatTime()
    }

    /**
     * Today is checked before yesterday, both read from string resources; any other date falls
     * back to formatLongDate.
     */
    private fun relativeDate(date: Date): String {
        return if (date.isToday) {
            resources.getString(R.string.segodnya)
        } else {
            if (date.isYesterday()) resources.getString(R.string.vchera) else date.formatLongDate()
        }
    }
}
