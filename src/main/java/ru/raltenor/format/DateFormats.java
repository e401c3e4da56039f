/*
 * Provides shared SimpleDateFormat instances pinned to a fixed GMT+3 zone, plus helpers that turn
 * ISO timestamps with an offset into display strings. convertDate first lets normalizeZone rewrite
 * a +0400 offset. It then parses with isoFormat and formats with the caller's target format. A
 * five-character MM/yy value passes through unchanged. Every caller shares the same static format
 * instances.
 */
package ru.raltenor.format;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.raltenor.util.Logger;

public class DateFormats {

    /**
     * This is a fixed offset with no daylight rules, so every format below prints wall time at
     * UTC+3 whatever the device zone is.
     */
    public static TimeZone moscowZone = TimeZone.getTimeZone("GMT+3:00");

    private static final String tag = DateFormats.class.getSimpleName();

    public static final SimpleDateFormat isoFormat = new MoscowDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public static Date headerDate;
    static {
        try {
            // Parsed once at class load. If parsing fails, the error is logged and headerDate
            // stays null.
            headerDate = isoFormat.parse("2012-02-09T00:00:00+0300");
        } catch (ParseException e) {
            Logger.errorWithThrowable(tag, "Header.DateConvert", e);
        }
    }

    /*
    yyyy-MM-ddT00:00:00
     */
    public static final SimpleDateFormat isoSecondsFormat = new MoscowDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public static final SimpleDateFormat shortDateTimeFormat = new MoscowDateFormat("dd.MM.yy HH:mm");
    public static final SimpleDateFormat shortMonthYearFormat = new MoscowDateFormat("MM/yy");
    public static final SimpleDateFormat monthYearFormat = new MoscowDateFormat("MM/yyyy");
    public static final SimpleDateFormat shortDateFormat = new MoscowDateFormat("dd.MM.yy");
    public static final SimpleDateFormat isoDateFormat = new MoscowDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat dateFormat = new MoscowDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat longRussianDateFormat = new MoscowDateFormat("d MMMM yyyy", MoscowDateFormat.localeFromCode("ru"));

    public static final SimpleDateFormat dateTimeSecondsFormat = new MoscowDateFormat("dd.MM.yyyy HH:mm:ss");
    public static final SimpleDateFormat dateTimeFormat = new MoscowDateFormat("dd.MM.yyyy HH:mm");
    public static final SimpleDateFormat timeSecondsFormat = new MoscowDateFormat("HH:mm:ss");
    public static final SimpleDateFormat timeFormat = new MoscowDateFormat("HH:mm");
    public static final SimpleDateFormat timeDateTemplateFormat = new MoscowDateFormat("HH:mm dd '%s' yyyy");

    private static class MoscowDateFormat extends SimpleDateFormat {
        public MoscowDateFormat(String pattern) {
            // Locale.US keeps digits and month names independent of the device locale. The zone is
            // set after super because the constructor starts with the default zone.
            super(pattern, Locale.US);
            setTimeZone(moscowZone);
        }
        
        public MoscowDateFormat(String pattern, Locale locale) {
            super(pattern, locale);
            setTimeZone(moscowZone);
        }

        /**
         * The code is used as both language and country, so "ru" gives ru_RU. If the platform has
         * no display name for that country, Locale.US is returned instead.
         */
        public static Locale localeFromCode(String code) {
            Locale locale = new Locale(code, code.toUpperCase());
            return locale == null  || TextUtils.isEmpty(locale.getDisplayCountry()) ? Locale.US : locale;
        }

    }


    public static String convertDate(String date, SimpleDateFormat to) {
        try {
            // A five-character string that parses as MM/yy is returned as is. One that fails that
            // parse throws ParseException and is also returned unchanged. Anything else must be
            // ISO with a zone offset; a value ending in +0400 is read as +0300 and reformatted
            // with to.
            if (date.length() != 5 || shortMonthYearFormat.parse(date) == null) {
                date = to.format(isoFormat.parse(normalizeZone(date)));
            }
        } catch (ParseException e) {
            // After a failed parse, date still holds the original input.
            Logger.reportException(e);
        } catch (Exception e) {
            // Other failures, such as a null date throwing at length(), make the method return
            // null.
            Logger.reportException(e);
            date = null;
        }
        return date;
    }

    private static String normalizeZone(String sourceDate) {
        if (TextUtils.isEmpty(sourceDate)) {
            // An empty input stays "" and then fails the ISO parse. Null cannot arrive from
            // convertDate, because date.length() throws first.
            sourceDate = "";
        } else {
            // timezone +0400 заменяем на +0300
            if (sourceDate.indexOf("+0400") > 0) {
                // Only an offset found after the first character triggers the rewrite, and every
                // occurrence is then replaced.
                sourceDate = sourceDate.replace("+0400", "+0300");
            }
        }
        return sourceDate;
    }

    // время не старше десяти минут
    public static boolean isRecent(long time) {
        // The time must be strictly after now minus 600000 ms, so any future time also counts as
        // recent.
        return time > (System.currentTimeMillis() - 600000);
    }

}
