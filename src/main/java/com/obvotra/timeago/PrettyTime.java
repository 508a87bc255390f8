/*
 * Turns a past Date into a localized relative-time phrase such as seconds, minutes, hours, days,
 * months or years ago. The constructor records the current time once. getTime takes the difference
 * in seconds and divides it up through larger units until one fits. It counts a month as 30 days
 * and a year as 12 such months.
 */
package com.obvotra.timeago;

import android.app.Activity;

import com.obvotra.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class PrettyTime {

    /**
     * The same pattern formats and parses the clock reading, so that reading has whole-second
     * precision.
     */
    private static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

    private Date now;

    private Date date;

    private Activity activity;

    public PrettyTime(Date date, Activity activity) {
        // Captured once here, so later getTime() calls measure against construction time, not the
        // call time. The UTC clock is formatted with this pattern and parsed back in the default
        // zone, dropping milliseconds. date must be in the same form.
        now = GetUTCdatetimeAsDate();
        this.date = date;
        this.activity = activity;
    }

    public String getTime() {
        long unitDiff;

        // Differences of 30 s or less, including negative ones when date is later, all read as
        // "just now".
        unitDiff = getDateDiff(date, now, TimeUnit.SECONDS);
        if (unitDiff <= 30) {
            return activity.getString(R.string.just_now);
        }
        if (unitDiff <= 60) {
            // Rounds 31 to 60 seconds down to a multiple of 15. For example, 47 gives 45 and 60
            // gives 60.
            long num = unitDiff - (unitDiff % 15);
            return activity.getString(R.string.x_seconds_ago, num);
        }

        // Integer division truncates, so 61 to 119 seconds become 1 minute and 3599 seconds become
        // 59 minutes.
        unitDiff = unitDiff / 60;
        if (unitDiff == 1) {
            return activity.getString(R.string.minute_ago);
        }
        if (unitDiff < 60) {
            return activity.getString(R.string.x_minutes_ago, unitDiff);
        }

        unitDiff = unitDiff / 60;
        if (unitDiff == 1) {
            return activity.getString(R.string.hour_ago);
        }
        if (unitDiff < 24) {
            return activity.getString(R.string.x_hours_ago, unitDiff);
        }

        unitDiff = unitDiff / 24;
        if (unitDiff == 1) {
            return activity.getString(R.string.day_ago);
        }
        if (unitDiff < 30) {
            return activity.getString(R.string.x_days_ago, unitDiff);
        }

        // Months are 30-day blocks, so 360 days give 12 and fall through to the year step, which
        // yields 1 year.
        unitDiff = unitDiff / 30;
        if (unitDiff == 1) {
            return activity.getString(R.string.month_ago);
        }
        if (unitDiff < 12) {
            return activity.getString(R.string.x_months_ago, unitDiff);
        }

        unitDiff = unitDiff / 12;
        if (unitDiff == 1) {
            return activity.getString(R.string.year_ago);
        }

        return activity.getString(R.string.x_years_ago, unitDiff);
    }

    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        // The result is positive when date1 is earlier. convert truncates toward zero, so 1999 ms
        // give 1 second.
        long diffInMillisec = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillisec, TimeUnit.MILLISECONDS);
    }

    private static Date GetUTCdatetimeAsDate() {
        return StringDateToDate(GetUTCdatetimeAsString());
    }

    private static Date StringDateToDate(String StrDate) {
        Date dateToReturn = null;
        SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT, Locale.getDefault());

        try {
            dateToReturn = sdf.parse(StrDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateToReturn;
    }

    private static String GetUTCdatetimeAsString() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe to
        // share.
        final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }
}
