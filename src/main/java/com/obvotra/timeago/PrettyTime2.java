package com.obvotra.timeago;

import android.app.Activity;

import com.obvotra.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Builds a relative-time label from a past date compared with the current time.
 */
public class PrettyTime2 {

    private static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

    private Date Date1;

    private Date Date2;

    private Activity activity;

    public PrettyTime2(Date date2, Activity activity) {
        // The reference time is fixed at construction. UTC wall-clock fields are parsed in the
        // default zone, with milliseconds lost. The given date must be expressed the same way.
        Date1 = GetUTCdatetimeAsDate();
        Date2 = date2;
        this.activity = activity;
    }

    public String getTime() {
        // Anything up to 30 s, including negative differences from a later date2, shows "just
        // now".
        long unitDiff = getDateDiff(Date2, Date1, TimeUnit.SECONDS);
        if (unitDiff <= 30) {
            return activity.getString(R.string.just_now);
        }
        if (unitDiff <= 60) {
            // Snaps down to 15-second steps: 44 s shows 30, 59 s shows 45.
            long num = unitDiff - (unitDiff % 15);
            return activity.getString(R.string.x_seconds_ago, num);
        }

        // Each step truncates. For example, 7199 s becomes 119 minutes, then 1 hour.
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

        // Calendar units are approximate: a month is 30 days and a year is 12 such months (360
        // days).
        unitDiff = unitDiff / 24;
        if (unitDiff == 1) {
            return activity.getString(R.string.day_ago);
        }
        if (unitDiff < 30) {
            return activity.getString(R.string.x_days_ago, unitDiff);
        }

        unitDiff = unitDiff / 30;
        if (unitDiff == 1) {
            return activity.getString(R.string.month_ago);
        }
        // 11 months or less shows a month count; 360 days or more moves on to years.
        if (unitDiff < 12) {
            return activity.getString(R.string.x_months_ago, unitDiff);
        }

        unitDiff = unitDiff / 12;
        if (unitDiff == 1) {
            return activity.getString(R.string.year_ago);
        }

        return activity.getString(R.string.x_years_ago, unitDiff);
    }

    /**
     * Positive only when date2 is after date1. Partial units are dropped by the conversion.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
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
            // Returns null if the string does not fit the pattern.
            dateToReturn = sdf.parse(StrDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateToReturn;
    }

    private static String GetUTCdatetimeAsString() {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String utcTime = sdf.format(new Date());

        return utcTime;
    }
}
