/*
 * Static helpers shared by many screens, for validation, dates, text, account data, city and zone
 * lookups, payment flow checks, timed prompts, the quadrant cache, uploads and navigation. Many
 * methods read global state in PangoData, such as the logged-in user, master data and cities, and
 * return an empty value, 0 or false when it is not loaded. The prompt checks all follow one
 * pattern: a last-shown time is stored as dateEuropeanFormat text in the default
 * SharedPreferences, compared with a period, and rewritten when the prompt is allowed. Uploads run
 * on new threads and sign each PUT with an HMAC of the request line.
 */
package com.belnenor.pangousa.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.WindowManager;
import android.widget.Toast;

import com.belnenor.pangousa.ChooseLoginActivity;
import com.belnenor.pangousa.PangoInitActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.WebActivity;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.RateUsManager;
import com.belnenor.pangousa.fragments.PayPermitFragment;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.CitiesZonesXY;
import com.belnenor.pangousa.model.City;
import com.belnenor.pangousa.model.CityCanPay;
import com.belnenor.pangousa.model.CountryMaster;
import com.belnenor.pangousa.model.General;
import com.belnenor.pangousa.model.Locations;
import com.belnenor.pangousa.model.PParamDef;
import com.belnenor.pangousa.model.PSA;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.PermitDef;
import com.belnenor.pangousa.model.Permits;
import com.belnenor.pangousa.model.Quadrant;
import com.belnenor.pangousa.model.SectionPolygon;
import com.belnenor.pangousa.model.SpacePolygon;
import com.belnenor.pangousa.model.State;
import com.belnenor.pangousa.model.SysInfo;
import com.belnenor.pangousa.model.TimeRanges;
import com.belnenor.pangousa.model.TypesFuelVehicle;
import com.belnenor.pangousa.model.WKFPermitFormData;
import com.belnenor.pangousa.model.ZonePolygon;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the screens. Permit dates follow the convention of the permit screens:
 * a Date's UTC fields hold the wall time of the permit's zone, so calendars here run in UTC.
 */
public class Util {

    /** One day in minutes. */
    public static final int DAY = 24 * 60;
    /** Pattern of the dates stored in the last-time preferences. */
    public static final String dateEuropeanFormat = "dd/MM/yyyy HH:mm:ss";
    /** A stored last time that is always long ago, so the prompt it guards shows again. */
    public static final String inicialDate = "01/01/2000 00:00:00";

    /**
     * Used as the period of the daily prompts and as the divisor that turns start-of-day
     * differences into whole days.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * Cache file in getFilesDir that holds the quadrant list as JSON.
     */
    private static final String QUADRANTS_FILE = "quadrantsDefinition.json";
    /**
     * The quadrant id is appended to this prefix, so quadrant 12 is stored under
     * quadrantVersion_12.
     */
    private static final String QUADRANT_VERSION_PREF = "quadrantVersion_";
    /**
     * Filled once by getPangoKeyHash and kept for the life of the process; it stays null after a
     * failure, so the next call tries again.
     */
    private static String pangoKeyHash;

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    private static SysInfo sysInfo() {
        // Null when no user is logged in; callers then fall back to their built-in defaults.
        PangoUser user = PangoData.getPangoUser();
        return user == null ? null : user.sysInformation;
    }

    // ===== validation =====

    public static boolean checkEmail(CharSequence email) {
        // TextUtils.isEmpty covers both null and "", and trim lets an address pasted with
        // surrounding spaces pass.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.toString().trim()).matches();
    }

    public static boolean checkPhone(CharSequence phone) {
        // Only digits, 7 to 15 of them after trimming: "555 1234" fails on its inner space.
        return phone != null && phone.toString().trim().matches("\\d{7,15}");
    }

    /** A phone number that may carry its international prefix, e.g. "+50761234567". */
    public static boolean isValidGlobalPhone(CharSequence phone) {
        // One leading plus at most; spaces or hyphens inside the number make it fail.
        return phone != null && phone.toString().trim().matches("\\+?\\d{7,15}");
    }

    public static boolean checkPassword(String password) {
        // Only the length counts: any six characters after trimming pass.
        return password != null && password.trim().length() >= 6;
    }

    /** Letters, digits, spaces and hyphens, at most 12; a comma would break "plate,state". */
    public static boolean checkPlate(CharSequence plate) {
        // After trimming, the first character must be a letter or digit, so "-AB" fails, and the
        // total length is 1 to 12; \p{L} accepts letters of any script.
        return plate != null && plate.toString().trim().matches("[\\p{L}\\p{N}][\\p{L}\\p{N} -]{0,11}");
    }

    public static boolean isValidZipCode(CharSequence zip) {
        // 4 to 9 digits, so "123456789" passes while the hyphenated "12345-6789" fails.
        return zip != null && zip.toString().trim().matches("\\d{4,9}");
    }

    public static boolean isValidCVV(String cvv) {
        return cvv != null && cvv.trim().matches("\\d{3,4}");
    }

    public static boolean isNumber(String value) {
        // \d matches only ASCII digits here, and at least one is needed, so "", "-1" and "1.5" are
        // false; it guards the Integer.parseInt calls in the default-city, default-zone and
        // geofencing lookups.
        return value != null && value.matches("\\d+");
    }

    // ===== dates =====

    public static Calendar getCalendar() {
        // Every calendar here runs in UTC, so get and set read and write the permit's wall time,
        // as the class convention requires, and not the device zone's time.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    /** Now shifted by offset hours; without isTime the time of day is cleared. */
    public static Calendar getCurrentCalendar(boolean isTime, int offset) {
        Calendar c = getCalendar();
        // offset is in hours, and 3600000L keeps the product a long; an offset of -5 moves the
        // instant back 18,000,000 ms.
        c.setTimeInMillis(System.currentTimeMillis() + offset * 3600000L);
        // The time is cut in UTC after the shift, so the result is midnight of the shifted wall
        // date.
        if (!isTime) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        return c;
    }

    public static Date getNow(boolean isTime, int offset) {
        return getCurrentCalendar(isTime, offset).getTime();
    }

    public static long getDeviceOffsetMillis() {
        // Includes any daylight saving in effect at this moment.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    public static Date getDateWithoutOffset(long millis) {
        // At UTC+2 the device offset is 7,200,000 ms, so the returned instant lies that much
        // before millis.
        return new Date(millis - getDeviceOffsetMillis());
    }

    private static Calendar calendarOf(Date date) {
        Calendar c = getCalendar();
        c.setTime(date);
        return c;
    }

    public static Date addCustomDays(Date date, int days) {
        Calendar c = calendarOf(date);
        // In a UTC calendar each added day is exactly 24 hours, as UTC has no daylight saving;
        // month and year ends roll over.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public static Date addDays(Date date, int days) {
        return addCustomDays(date, days);
    }

    public static Date addMonthsToDate(Date date, int months, int offset) {
        Calendar c = calendarOf(date);
        // Calendar clamps the day to the target month, so the 31st plus one month into a 30-day
        // month gives the 30th.
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    public static Date getFirstDayMonth(Date date, int offset) {
        Calendar c = calendarOf(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Ends at 23:59:59.000 UTC, so an instant later in that last second falls after it.
     */
    public static Date getLastDayMonth(Date date, int offset) {
        Calendar c = calendarOf(date);
        // getActualMaximum uses date's own month and year, so February gives 28 or 29.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getLastDayNextMonth(Date date, int offset) {
        Calendar c = calendarOf(date);
        // Adding a month from the 31st would clamp, so day 1 is set first; the month after is then
        // kept, and its last day is returned.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, 1);
        return getLastDayMonth(c.getTime(), offset);
    }

    /** The day of date with the time of day of time. */
    public static Date setTimeToDate(Date date, Date time) {
        Calendar c = calendarOf(date);
        Calendar t = calendarOf(time);
        // Hour, minute and second are read from time in UTC, as the convention requires, and
        // milliseconds are cleared.
        c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        c.set(Calendar.SECOND, t.get(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Whole calendar days from from to to. */
    public static int daysBetweenDates(Date from, Date to) {
        // Both ends are cut to UTC midnight first, so 23:59 on one day to 00:01 on the next counts
        // as 1; the result is negative when to is earlier.
        return (int) ((startOfDay(to).getTime() - startOfDay(from).getTime()) / DAY_MS);
    }

    private static Date startOfDay(Date date) {
        Calendar c = calendarOf(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static long secondsDiff(Date start, Date end) {
        // Whole seconds, truncated toward zero; negative when end is before start.
        return (end.getTime() - start.getTime()) / 1000;
    }

    public static String getCurrentDate() {
        // Formatted in the device time zone, unlike the UTC permit dates; millisSince parses it
        // back in the same zone, so the two agree.
        return new SimpleDateFormat(dateEuropeanFormat, Locale.US).format(new Date());
    }

    public static String getDateWithFormat(String format) {
        return getDateWithFormat(System.currentTimeMillis(), format);
    }

    public static String getDateWithFormat(long millis, String format) {
        // Locale.US keeps digits and month names in ASCII English whatever the device language.
        return new SimpleDateFormat(format, Locale.US).format(new Date(millis));
    }

    public static boolean isLocaleSpain() {
        // Spanish date formats follow the login country and not the device locale.
        return "ES".equals(PangoData.getLoginCountry());
    }

    public static Locale getLocaleDate() {
        return isLocaleSpain() ? new Locale("es", "ES") : Locale.US;
    }

    public static String getFormatDateTime() {
        SysInfo si = sysInfo();
        // Falls back to a US month-first format with a 12-hour clock when the system settings give
        // none.
        return si != null && !TextUtils.isEmpty(si.datetimeFormat) ? si.datetimeFormat : "MM/dd/yyyy hh:mm a";
    }

    public static String getFormatDate() {
        SysInfo si = sysInfo();
        return si != null && !TextUtils.isEmpty(si.dateFormat) ? si.dateFormat : "MM/dd/yyyy";
    }

    public static String getFormatTime() {
        SysInfo si = sysInfo();
        // Without a server time format, the pattern is derived from the date-time format.
        return si != null && !TextUtils.isEmpty(si.timeFormat) ? si.timeFormat : timePattern();
    }

    /** The time part of the date-time format, so a formatted date plus this time parses back. */
    private static String timePattern() {
        String dateTime = getFormatDateTime(), date = getFormatDate();
        // "MM/dd/yyyy hh:mm a" begins with "MM/dd/yyyy", which leaves "hh:mm a".
        if (dateTime.startsWith(date) && dateTime.length() > date.length())
            return dateTime.substring(date.length()).trim();
        // When the date-time format does not begin with the date format, an H in it chooses the
        // 24-hour clock.
        return dateTime.contains("H") ? "HH:mm" : "hh:mm a";
    }

    /** "H:m" as written by the time pickers, in the app's time pattern: "13:5" gives "01:05 PM". */
    public static String getFormatTime24_12(String time) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("H:m", Locale.US);
            SimpleDateFormat out = new SimpleDateFormat(timePattern(), getLocaleDate());
            // Both formatters run in UTC, so parsing and formatting a bare time does not shift it
            // by the device offset.
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            out.setTimeZone(TimeZone.getTimeZone("UTC"));
            return out.format(in.parse(time));
        } catch (Exception e) {
            BelnenorLogCat.v("Pango", e.toString());
            // Text that cannot be parsed is returned as given.
            return time;
        }
    }

    public static String getOnlyTime(Date date) {
        SimpleDateFormat f = new SimpleDateFormat(timePattern(), getLocaleDate());
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /**
     * month is zero-based, as Calendar.set expects: 0 is January.
     */
    public static Date getDateAndTimeFromComponents(int day, int month, int year, String time) {
        Calendar c = getCalendar();
        // clear drops the current time and milliseconds, so only the parsed hour and minute are
        // set.
        c.clear();
        c.set(year, month, day);
        try {
            SimpleDateFormat f = new SimpleDateFormat(timePattern(), getLocaleDate());
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            // time must match timePattern(), the pattern getOnlyTime writes, so a value shown by
            // getOnlyTime parses back; a mismatch is logged and leaves midnight.
            Calendar t = calendarOf(f.parse(time));
            c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
            c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        } catch (Exception e) {
            BelnenorLogCat.v("Pango", e.toString());
        }
        return c.getTime();
    }

    /** Writes the day-period marker the same way for every locale: "a. m." and "a.m." become "AM". */
    public static String adaptTimeFormat(String text) {
        if (text == null)
            return null;
        // An optional dot, then at most one space (plain, no-break or narrow no-break), then "m",
        // then an optional dot, followed by a space or the end; "10:00 a. m." becomes "10:00 AM".
        String marker = "\\.?[\\s\\u00A0\\u202F]?m\\.?(?=[\\s\\u00A0\\u202F]|$)";
        // (?i) also matches "A.M." and "am", and \b requires the a or p to start a word.
        return text.replaceAll("(?i)\\ba" + marker, "AM").replaceAll("(?i)\\bp" + marker, "PM");
    }

    /** The next day, from date on, that falls on the given Calendar day of week. */
    public static Date getNextWeekday(int dayOfWeek, Date date) {
        Calendar c = calendarOf(date);
        // Loops at most six times, and date itself is returned when it already falls on that day.
        while (c.get(Calendar.DAY_OF_WEEK) != dayOfWeek)
            c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** The next twelve dates, from today on, of the named weekday, each as "name date". */
    public static ArrayList<String> getNextWeekday(String dayName) {
        // Friday is used when the name matches no weekday in any of the three locales.
        int dayOfWeek = Calendar.FRIDAY;
        // Checking the app locale, the device locale and English lets Spanish or English names
        // resolve; a match in a later locale overwrites an earlier one.
        for (Locale locale : new Locale[]{getLocaleDate(), Locale.getDefault(), Locale.US}) {
            String[] names = DateFormatSymbols.getInstance(locale).getWeekdays();
            for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++)
                if (names[i].equalsIgnoreCase(dayName.trim()))
                    dayOfWeek = i;
        }
        // Dates are written in the server date format, in UTC, with Locale.US digits.
        SimpleDateFormat f = new SimpleDateFormat(getFormatDate(), Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        ArrayList<String> list = new ArrayList<>();
        // Starts from today's UTC midnight, so today is included when it is that weekday, and each
        // next entry is 7 days later.
        Date next = getNextWeekday(dayOfWeek, getNow(false, 0));
        for (int i = 0; i < 12; i++, next = addCustomDays(next, 7))
            list.add(dayName + " " + f.format(next));
        return list;
    }

    /** Server days 1 (Monday) to 7 (Sunday), 0 also Sunday, as Calendar day numbers. */
    private static int toCalendarDay(int day) {
        // 1 gives 2 (Calendar.MONDAY), 6 gives 7 (SATURDAY), and both 7 and 0 give 1 (SUNDAY).
        return day % 7 + 1;
    }

    /** A list such as "1,3,5" of server days, as Calendar day numbers in text. */
    public static ArrayList<String> convertDayOfWeekToAppFormat(String days) {
        ArrayList<String> list = new ArrayList<>();
        // Entries may be separated by commas, semicolons or spaces; only single digits are kept,
        // so "10" or an empty entry is skipped.
        if (days != null)
            for (String d : days.split("[,;\\s]+"))
                if (d.matches("\\d"))
                    list.add(String.valueOf(toCalendarDay(Integer.parseInt(d))));
        return list;
    }

    /** The first listed day after current, wrapping round the week. */
    public static int getNextDayOfWeek(ArrayList<String> days, int current) {
        // When no listed day is found in the whole week, current is returned unchanged.
        int next = current;
        for (int i = 1; i <= 7; i++) {
            // Walks the days after current: with current 7 (Saturday), i = 1 gives 1 (Sunday); i =
            // 7 comes back to current, so a list holding only current returns it.
            int d = (current - 1 + i) % 7 + 1;
            if (days.contains(String.valueOf(d))) {
                next = d;
                break;
            }
        }
        return next;
    }

    public static int getMaxDayOfWeek(ArrayList<String> days) {
        // Returns 0 for an empty list; each entry must be numeric text, or parseInt throws.
        int max = 0;
        for (String d : days)
            max = Math.max(max, Integer.parseInt(d));
        return max;
    }

    public static String getWeekdays(Context ctx, ArrayList<String> days) {
        // Indexed by Calendar day minus one, so 1 (Sunday) is names[0].
        int[] names = {R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday,
                R.string.thursday, R.string.friday, R.string.saturday};
        StringBuilder sb = new StringBuilder();
        for (String d : days)
            sb.append(sb.length() > 0 ? ", " : "").append(ctx.getString(names[Integer.parseInt(d) - 1]));
        return sb.toString();
    }

    /** True when date falls in one of the ranges; no ranges means no limit. */
    public static boolean isInsideTimeRanges(List<TimeRanges> ranges, Date date) {
        if (ranges == null || ranges.isEmpty())
            return true;
        // Uses the device time zone, unlike the UTC calendars above, so date is read as local wall
        // time.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int day = c.get(Calendar.DAY_OF_WEEK);
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        for (TimeRanges r : ranges) {
            int from = toCalendarDay(r.getDayFrom()), to = toCalendarDay(r.getDayTo());
            // A day span whose start comes after its end wraps the week: Friday to Monday covers
            // Friday, Saturday, Sunday and Monday.
            boolean inDays = from <= to ? day >= from && day <= to : day >= from || day <= to;
            // A missing start means from midnight, and a missing end means until 23:59 (DAY - 1
            // minutes).
            int start = minutesOf(r.getTimeFrom(), 0), end = minutesOf(r.getTimeTo(), DAY - 1);
            // Time spans wrap past midnight the same way, so 22:00 to 02:00 covers 23:30 and
            // 01:00; both ends are inclusive.
            boolean inTime = start <= end ? minute >= start && minute <= end : minute >= start || minute <= end;
            if (inDays && inTime)
                return true;
        }
        return false;
    }

    private static int minutesOf(String time, int empty) {
        if (TextUtils.isEmpty(time))
            return empty;
        String[] hm = time.trim().split(":");
        // Hours times 60, plus the first two characters of the minutes: "08:30:00" gives 510 and
        // "08" gives 480.
        return Integer.parseInt(hm[0]) * 60 + (hm.length > 1 ? Integer.parseInt(hm[1].substring(0, Math.min(2, hm[1].length()))) : 0);
    }

    /** Minutes as words, e.g. 90 gives "1 hour 30 minutes". */
    public static String format(Context ctx, int minutes) {
        // Zero gives "0 minutes", and whole hours leave the minutes out, so 120 gives "2 hours".
        int h = minutes / 60, m = minutes % 60;
        String text = h > 0 ? h + " " + ctx.getString(h == 1 ? R.string.hour : R.string.hours) : "";
        if (m > 0 || h == 0)
            text += (text.isEmpty() ? "" : " ") + m + " " + ctx.getString(m == 1 ? R.string.minute : R.string.minutes);
        return text;
    }

    public static String getHello(Context ctx) {
        // Uses the device's local hour: before 12 is morning, before 19 is afternoon, and the rest
        // is evening.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String hello = ctx.getString(hour < 12 ? R.string.good_morning : hour < 19 ? R.string.good_afternoon : R.string.good_evening);
        PangoUser user = PangoData.getPangoUser();
        return user != null && !TextUtils.isEmpty(user.first_name) ? hello + ", " + user.first_name : hello;
    }

    public static void waitAMoment(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared so the caller can still see it; the
            // wait then ends early.
            Thread.currentThread().interrupt();
        }
    }

    // ===== text and numbers =====

    /** The amount with the currency symbol of the user's system settings, before or after it. */
    public static String addCurrencySymbol(String amount) {
        SysInfo si = sysInfo();
        if (si == null || TextUtils.isEmpty(si.currencySymbol))
            return amount;
        // currencyPosition 0 puts the symbol first with no space, "$5.00"; any other value puts it
        // after a space, "5.00 $".
        return si.currencyPosition == 0 ? si.currencySymbol + amount : amount + " " + si.currencySymbol;
    }

    public static double round(double value, int places) {
        // Double.toString gives the shortest decimal form, so 2.675 rounds HALF_UP to 2.68,
        // whereas new BigDecimal(2.675) would see 2.67499… and give 2.67.
        return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static String getColoredSpanned(String text, String color) {
        return "<font color='" + color + "'>" + text + "</font>";
    }

    public static int countTimes(String text, char c) {
        int count = 0;
        if (text != null)
            for (int i = 0; i < text.length(); i++)
                if (text.charAt(i) == c)
                    count++;
        return count;
    }

    public static boolean contains(List<String> list, String value) {
        return list != null && list.contains(value);
    }

    /** The value after the prefix, e.g. "paymentId=" in {"a=1", "paymentId=7"} gives "7". */
    public static String getFieldFromArray(String[] fields, String prefix) {
        // The first field with the prefix wins, and "" (not null) is returned when none has it.
        if (fields != null)
            for (String f : fields)
                if (f != null && f.startsWith(prefix))
                    return f.substring(prefix.length());
        return "";
    }

    /** The master-data message, else a string resource of that name, else "". */
    public static String getLocalizedMessages(Context ctx, String key) {
        HashMap<String, String> messages = PangoData.messages;
        // A master-data message takes priority over the resource; a key mapped to null falls
        // through to the resource.
        if (messages != null && messages.get(key) != null)
            return messages.get(key);
        // getIdentifier returns 0 when no string resource has that name, which gives "".
        int id = ctx.getResources().getIdentifier(key, "string", ctx.getPackageName());
        return id != 0 ? ctx.getString(id) : "";
    }

    public static int getDrawableForLocale(Context ctx, String countryCode) {
        String name = countryCode == null ? "" : countryCode.toLowerCase(Locale.US);
        // "do" is a Java keyword and cannot be a resource name, so that country's flag has its own
        // drawable name.
        if ("do".equals(name))
            name = "dominicana";
        int id = name.isEmpty() ? 0 : ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        // An empty or unknown code shows the empty flag.
        return id != 0 ? id : R.drawable.flag_empty;
    }

    public static void showCustomToast(Context ctx, String text, int duration) {
        Toast.makeText(ctx, text, duration).show();
    }

    public static void allowUserInteraction(Activity activity, boolean allow) {
        if (activity == null)
            return;
        // FLAG_NOT_TOUCHABLE makes the whole window ignore touches until the flag is cleared
        // again.
        if (allow)
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        else
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /** The code with the logo drawn over its centre. */
    public static Bitmap mergeBitmaps(Bitmap logo, Bitmap code) {
        // copy gives a mutable bitmap, so code itself stays unchanged; the logo is drawn at its
        // own size.
        Bitmap merged = code.copy(Bitmap.Config.ARGB_8888, true);
        // A 300 px code with a 60 px logo puts the logo's top-left corner at 120,120.
        new Canvas(merged).drawBitmap(logo, (merged.getWidth() - logo.getWidth()) / 2f, (merged.getHeight() - logo.getHeight()) / 2f, null);
        return merged;
    }

    public static String getFileName(Context ctx, Uri uri) {
        // Content URIs are asked for their display name; otherwise, or when that fails or is
        // empty, the last path segment is used, which may be null.
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst() && !TextUtils.isEmpty(c.getString(0)))
                    return c.getString(0);
            } catch (Exception e) {
                BelnenorLogCat.v("Pango", e.toString());
            }
        }
        return uri.getLastPathSegment();
    }

    public static int getPendingIntentFlags() {
        // Android 12 (S) requires an explicit mutability flag on pending intents; older versions
        // get FLAG_UPDATE_CURRENT alone.
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    // ===== permits, cards and account data =====

    public static String getValuePermit(List<PParamDef> params, String param) {
        if (params != null)
            for (PParamDef p : params)
                if (p != null && param.equals(p.getParam()))
                    return p.getValue() == null ? "" : p.getValue();
        return "";
    }

    public static String getValueParamDef(PermitDef permit, String param) {
        return permit == null ? "" : getValuePermit(permit.getPparamdef(), param);
    }

    public static CCInfo getCCInfoByTokenId(int tokenId) {
        PangoUser user = PangoData.getPangoUser();
        if (user != null && user.ccInfo != null)
            for (CCInfo cc : user.ccInfo)
                if (cc != null && cc.tokenId == tokenId)
                    return cc;
        return null;
    }

    /** A business admin, or a business user without business info (who keeps every right). */
    public static boolean isBusinessAdmin() {
        PangoUser user = PangoData.getPangoUser();
        return user != null && user.isBusiness && (user.businessInfo == null || user.businessInfo.isAdmin);
    }

    /** Business admins and users who already have drivers see the additional drivers row. */
    public static void calculateShowAdditionalDriver() {
        PangoUser user = PangoData.getPangoUser();
        // This only ever sets the flag to 1 and never clears it, so an earlier 1 stays.
        if (user != null && user.sysInformation != null
                && (isBusinessAdmin() || (user.driverInformation != null && !user.driverInformation.isEmpty())))
            user.sysInformation.showAdditionalDriver = 1;
    }

    /** The user's university card as a payment method (type 6). */
    public static ArrayList<PaymentMethod> showPaymentUni() {
        ArrayList<PaymentMethod> list = new ArrayList<>();
        PangoUser user = PangoData.getPangoUser();
        // An Id of 0 means there is no card; the card is marked default when defaultPaymentMethod
        // is also 6.
        if (user != null && user.univCardInfo != null && user.univCardInfo.Id != 0)
            list.add(new PaymentMethod(6, user.univCardInfo.UnivCardName, user.defaultPaymentMethod == 6,
                    user.univCardInfo.Id, user.univCardInfo.SessionKey));
        return list;
    }

    /** The QR pass content: the business PID or account id, and the time it was made. */
    public static String generatePid() {
        PangoUser user = PangoData.getPangoUser();
        // Requires a logged-in user. A business with pId 77 at Unix second 1000 gives "77|1000".
        int id = user.isBusiness && user.businessInfo != null && user.businessInfo.pId != 0 ? user.businessInfo.pId : user.account_id;
        return id + "|" + System.currentTimeMillis() / 1000;
    }

    public static String generateSessionToken() {
        PangoUser user = PangoData.getPangoUser();
        // Token, millisecond time and a random UUID are joined by colons, so each call gives
        // different text; with no user the token part is empty.
        String raw = (user == null ? "" : user.token) + ":" + System.currentTimeMillis() + ":" + UUID.randomUUID();
        // NO_WRAP keeps the Base64 output on a single line.
        return Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Base64 of the SHA-1 of the app's signing certificate. */
    public static String getPangoKeyHash() {
        if (pangoKeyHash == null) {
            try {
                Context c = PangoApplication.application;
                PackageManager pm = c.getPackageManager();
                // From Android 9 (P), signingInfo replaces the older signatures field; only the
                // first signer is hashed.
                Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners()
                        : pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(signatures[0].toByteArray());
                // Cached only on success; the catch returns "" without caching, so a later call
                // tries again.
                pangoKeyHash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            } catch (Exception e) {
                BelnenorLogCat.e("Pango", "getPangoKeyHash: " + e);
                return "";
            }
        }
        return pangoKeyHash;
    }

    /** Country of the SIM, else of the network, else of the device locale, e.g. "US". */
    public static String getMobileCountryCode(Context ctx) {
        String iso = "";
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // The SIM country is used first, and the network country only when the SIM gives none.
            iso = tm.getSimCountryIso();
            if (TextUtils.isEmpty(iso))
                iso = tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(iso))
            iso = Locale.getDefault().getCountry();
        // Telephony returns lowercase codes, so "us" becomes "US".
        return iso.toUpperCase(Locale.US);
    }

    public static CountryMaster getCountryByShortName(String shortName) {
        if (PangoData.countriesMaster != null)
            for (CountryMaster c : PangoData.countriesMaster)
                if (c.getShortName() != null && c.getShortName().equalsIgnoreCase(shortName))
                    return c;
        // Never returns null: when no country matches, a new CountryMaster is built from 0, two
        // empty strings and the given code.
        return new CountryMaster(0, "", "", shortName);
    }

    public static String[] filterStatesByCountry(int countryId) {
        ArrayList<String> names = new ArrayList<>();
        if (PangoData.states != null)
            for (State s : PangoData.states)
                if (s.getCountryID() == countryId)
                    names.add(s.StateName);
        // Names come in master-data order, and the array is empty when states are not loaded.
        return names.toArray(new String[0]);
    }

    /** The state matched by short or full name; an unknown one keeps the given text. */
    public static State getState(int countryId, String state) {
        if (PangoData.states != null && state != null)
            for (State s : PangoData.states)
                if (s.getCountryID() == countryId && (state.equalsIgnoreCase(s.StateShortName) || state.equalsIgnoreCase(s.StateName)))
                    return s;
        return new State(countryId, state == null ? "" : state, state == null ? "" : state);
    }

    public static State getStateByText(int countryId, String stateName) {
        return getState(countryId, stateName);
    }

    public static String getVehicleFuelTypeNameFromId(Context ctx, int id) {
        if (PangoData.typesFuelVehicles != null)
            for (TypesFuelVehicle t : PangoData.typesFuelVehicles)
                if (t.getId() == id)
                    return t.getVehFuelType();
        // An unknown id shows the fuel-type prompt text instead of a name.
        return ctx.getString(R.string.enter_fuel_type);
    }

    // ===== cities and zones =====

    /** Distance in meters. */
    public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }

    /** The first city whose radius covers the point. */
    private static City cityAt(double lat, double lon) {
        if (PangoData.cities != null)
            for (City c : PangoData.cities)
                if ((c.Latitude != 0 || c.Longitude != 0) && distanceBetween(lat, lon, c.Latitude, c.Longitude) <= c.radius)
                    return c;
        return null;
    }

    /** Also keeps the city under the map pointer as PangoData.lastCityMap (location PSAs, banners). */
    public static boolean shouldShowPointer(double lat, double lon) {
        City city = cityAt(lat, lon);
        // lastCityMap keeps the previous city when the point is outside every city.
        if (city != null)
            PangoData.lastCityMap = city;
        return city != null;
    }

    public static boolean shouldShowScanTransient(double lat, double lon) {
        City city = cityAt(lat, lon);
        // False outside every city.
        return city != null && city.scan;
    }

    public static boolean shouldGetAvailableCity(double lat, double lon) {
        City city = cityAt(lat, lon);
        PangoUser user = PangoData.getPangoUser();
        // Needs the city's availability flag and the user's parking-availability setting together.
        return city != null && city.availability && user != null && user.getParkingAvailability();
    }

    /** Makes the city nearest to the current (or last known) location the default city. */
    public static void calculateDefaultCityUsingCoordinates() {
        if (PangoData.cities == null)
            return;
        Location loc = UserLocation.currentLocation;
        // Falls back to the stored last coordinates when no fix is held; 0,0 from both means no
        // position, and the default city is left as it was.
        double lat = loc != null ? loc.getLatitude() : PangoData.getLastLatitude();
        double lon = loc != null ? loc.getLongitude() : PangoData.getLastLongitude();
        if (lat == 0 && lon == 0)
            return;
        City nearest = null;
        double min = Double.MAX_VALUE;
        for (City c : PangoData.cities) {
            if (c.Latitude == 0 && c.Longitude == 0)
                continue;
            double d = distanceBetween(lat, lon, c.Latitude, c.Longitude);
            // Strictly less, so of two cities at equal distance the first listed wins.
            if (d < min) {
                min = d;
                nearest = c;
            }
        }
        if (nearest != null) {
            PangoData.defaultCity = nearest;
            // distanceCity holds the meters to that nearest city.
            PangoData.distanceCity = min;
        }
    }

    public static void changeDefaultCity(int cityId) {
        if (PangoData.cities == null)
            return;
        for (City c : PangoData.cities) {
            // When the id exists, exactly one city gets the flag; an unknown id clears it on all
            // cities and leaves defaultCity unchanged.
            c.isDeafult = c.id == cityId ? 1 : 0;
            if (c.id == cityId)
                PangoData.defaultCity = c;
        }
    }

    public static int getDefaultCityId() {
        // The default zone's city id, when numeric, takes priority over defaultCity.
        if (PangoData.defaultZoneXY != null && isNumber(PangoData.defaultZoneXY.getCityId()))
            return Integer.parseInt(PangoData.defaultZoneXY.getCityId());
        return PangoData.defaultCity != null ? PangoData.defaultCity.id : 0;
    }

    public static int getDefaultZoneId() {
        if (PangoData.defaultZoneXY != null && isNumber(PangoData.defaultZoneXY.getZoneId()))
            return Integer.parseInt(PangoData.defaultZoneXY.getZoneId());
        return 0;
    }

    public static boolean isCityIdOK(int cityId) {
        if (PangoData.cities != null)
            for (City c : PangoData.cities)
                if (c.id == cityId)
                    return true;
        return false;
    }

    public static boolean containsCityId(List<CityCanPay> cities, String cityId) {
        if (cities != null)
            for (CityCanPay c : cities)
                if (String.valueOf(c.cityId).equals(cityId))
                    return true;
        return false;
    }

    public static String getCityName(List<City> cities, int cityId) {
        if (cities != null)
            for (City c : cities)
                if (c.id == cityId)
                    return c.name;
        return "";
    }

    /** The zone id of the space, section or zone with this code in the loaded zone polygons, or 0. */
    public static int getZoneCodeFromGeofencing(String code) {
        if (PangoData.citiesZonesXY == null || TextUtils.isEmpty(code))
            return 0;
        String zoneId = null;
        // The first match wins in this order: for each city in turn, its spaces, then its
        // sections, then its zones; codes are compared ignoring case.
        for (CitiesZonesXY city : PangoData.citiesZonesXY) {
            if (city.getSpaces() != null)
                for (SpacePolygon s : city.getSpaces())
                    if (zoneId == null && code.equalsIgnoreCase(s.getSpaceCode()))
                        zoneId = s.getZoneId();
            if (city.getSections() != null)
                for (SectionPolygon s : city.getSections())
                    if (zoneId == null && code.equalsIgnoreCase(s.getSectionCode()))
                        zoneId = s.getZoneId();
            if (city.getZones() != null)
                for (ZonePolygon z : city.getZones())
                    if (zoneId == null && code.equalsIgnoreCase(z.getZoneCode()))
                        zoneId = z.getZoneId();
        }
        // A missing or non-numeric zone id gives 0.
        return isNumber(zoneId) ? Integer.parseInt(zoneId) : 0;
    }

    // ===== RedSys flows =====

    /** True when the flow table gives the RedSys flow to the action, or else to DEFAULT. */
    public static boolean isFlowRedSysGeneral(String action) {
        if (PangoData.paymentFlow3DS == null || PangoData.paymentFlow3DS.getGeneral() == null)
            return false;
        // The action's own row is looked for first, and the DEFAULT row only when none matches;
        // the first row with a matching name decides.
        for (String a : new String[]{action, StringConstants.FLOW_REDSYS_GENERAL_DEFAULT})
            for (General g : PangoData.paymentFlow3DS.getGeneral())
                if (a.equalsIgnoreCase(g.getAction()))
                    return g.getFlow() == StringConstants.FLOW_REDSYS;
        return false;
    }

    public static boolean isFlowRedSysLocations(int cityId) {
        if (PangoData.paymentFlow3DS != null && PangoData.paymentFlow3DS.getLocations() != null)
            for (Locations l : PangoData.paymentFlow3DS.getLocations())
                if (l.getCityId() == cityId)
                    return l.getFlow() == StringConstants.FLOW_REDSYS;
        // A city without a row of its own falls back to the general parking rule, and through it
        // to DEFAULT.
        return isFlowRedSysGeneral(StringConstants.FLOW_REDSYS_GENERAL_PARKING);
    }

    public static boolean isFlowRedSysPermits(int permitDefId) {
        if (PangoData.paymentFlow3DS != null && PangoData.paymentFlow3DS.getPermits() != null)
            for (Permits p : PangoData.paymentFlow3DS.getPermits())
                if (p.getPermitId() == permitDefId)
                    return p.getFlow() == StringConstants.FLOW_REDSYS;
        // Permits work the same way, keyed by permit definition id, and fall back to the general
        // permit rule.
        return isFlowRedSysGeneral(StringConstants.FLOW_REDSYS_GENERAL_PERMIT);
    }

    // ===== prompts and their last-time preferences =====

    private static long millisSince(String date) {
        try {
            // Parsed in the device time zone, the same zone getCurrentDate wrote it in.
            return System.currentTimeMillis() - new SimpleDateFormat(dateEuropeanFormat, Locale.US).parse(date).getTime();
        } catch (Exception e) {
            // Missing or unparseable text counts as endlessly long ago, so the prompt is due.
            return Long.MAX_VALUE;
        }
    }

    /** True, and the time recorded, when at least period has passed since the time stored under key. */
    private static boolean periodElapsed(Context ctx, String key, long period) {
        // A key that was never written reads as inicialDate, far in the past, so the first check
        // passes.
        if (millisSince(prefs(ctx).getString(key, inicialDate)) < period)
            return false;
        // The check itself records the time, so a true result marks the prompt as shown; a second
        // call within the period returns false.
        prefs(ctx).edit().putString(key, getCurrentDate()).apply();
        return true;
    }

    public static boolean shouldShowWalletAlert(Context ctx) {
        return periodElapsed(ctx, StringConstants.LAST_ALERT_FILL_WALLET, DAY_MS);
    }

    public static boolean shouldShowEmailAlert(Context ctx) {
        return periodElapsed(ctx, StringConstants.LAST_ALERT_FILL_EMAIL, DAY_MS);
    }

    public static boolean shouldShowZipCodeAlert(Context ctx) {
        return periodElapsed(ctx, StringConstants.LAST_ALERT_FILL_ZIP_CODE, DAY_MS);
    }

    public static boolean shouldShowNotificationsAlert(Context ctx) {
        return periodElapsed(ctx, StringConstants.LAST_ALERT_NOTIFICATIONS, DAY_MS);
    }

    public static boolean mustShowGPSOffMessage(Context ctx) {
        return periodElapsed(ctx, StringConstants.LAST_ALERT_SHOW_GPS_OFF, DAY_MS);
    }

    /** Each PSA shows again once its ShowPeriod, in minutes, has passed; the times are kept per PSA. */
    public static boolean shouldShowPsaAlert(Context ctx, PSA psa) {
        HashMap<String, Long> times = null;
        try {
            // The times are one JSON map from PSA key to epoch milliseconds, kept under a single
            // preference; unreadable JSON starts an empty map.
            times = PangoApplication.gson.fromJson(prefs(ctx).getString(StringConstants.TIME_PSA_URL, ""),
                    new TypeToken<HashMap<String, Long>>() {}.getType());
        } catch (Exception e) {
            BelnenorLogCat.v("Pango", e.toString());
        }
        if (times == null)
            times = new HashMap<>();
        String key = "idPsa_" + psa.getId();
        long now = System.currentTimeMillis();
        // A ShowPeriod of 0 shows the PSA every time; 60 blocks it for 3,600,000 ms after it last
        // showed.
        if (times.containsKey(key) && now - times.get(key) < psa.getShowPeriod() * 60000L)
            return false;
        times.put(key, now);
        // The whole map is written back, so every PSA's time survives until the preference is
        // cleared.
        prefs(ctx).edit().putString(StringConstants.TIME_PSA_URL, PangoApplication.gson.toJson(times)).apply();
        return true;
    }

    public static String getShowPopupTerms(Context ctx) {
        return prefs(ctx).getString(StringConstants.SHOW_POPUP_TERMS_V_6_3_6, "");
    }

    public static void setShowPopupTerms(Context ctx, String value) {
        prefs(ctx).edit().putString(StringConstants.SHOW_POPUP_TERMS_V_6_3_6, value).apply();
    }

    /** Records the time of the last login. */
    public static void setForceLoginSilent(Context ctx, String date) {
        prefs(ctx).edit().putString(StringConstants.SHOULD_FORCE_LOGIN_SILENT_KEY, date).apply();
    }

    /** True once forceLoginMin (else authSessionTime) minutes have passed since the last login. */
    public static boolean shouldForceLoginSilent(Context ctx) {
        SysInfo si = sysInfo();
        String last = prefs(ctx).getString(StringConstants.SHOULD_FORCE_LOGIN_SILENT_KEY, "");
        if (si == null || TextUtils.isEmpty(last))
            return false;
        // forceLoginMin wins when positive; when neither value is positive, the login is never
        // forced.
        int minutes = si.forceLoginMin > 0 ? si.forceLoginMin : si.authSessionTime;
        // 30 minutes needs 1,800,000 ms since the stored time, and a stored value that does not
        // parse counts as due.
        return minutes > 0 && millisSince(last) >= minutes * 60000L;
    }

    public static String getBrainTreeToken(Context ctx) {
        return prefs(ctx).getString(StringConstants.BT_CLIENT_TOKEN_KEY, "");
    }

    /** A token is asked for when none is stored, and once a day to keep it fresh. */
    public static boolean shouldRequestBTClientToken(Context ctx) {
        // periodElapsed is evaluated before the empty check, so the daily time is recorded on
        // every due call, even when the token is missing.
        boolean due = periodElapsed(ctx, StringConstants.SHOULD_REQUEST_BT_CLIENT_TOKEN_KEY, DAY_MS);
        return due || TextUtils.isEmpty(getBrainTreeToken(ctx));
    }

    public static boolean isLocationEnabled(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null)
            return false;
        // Android 9 (P) has one location switch; on earlier versions either the GPS or the network
        // provider counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return lm.isLocationEnabled();
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    // ===== quadrants =====

    public static void saveQuadrantsDefinitionToFile(Context ctx, List<Quadrant> quadrants) {
        // FileOutputStream truncates the file, so each save replaces the whole list.
        try (OutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), QUADRANTS_FILE))) {
            out.write(PangoApplication.gson.toJson(quadrants).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            BelnenorLogCat.e("Pango", "saveQuadrantsDefinitionToFile: " + e);
            // Versions are stored only after the write succeeds, so a failed write leaves the
            // stored versions as they were.
            return;
        }
        SharedPreferences.Editor editor = prefs(ctx).edit();
        for (Quadrant q : quadrants)
            editor.putString(QUADRANT_VERSION_PREF + q.getId(), q.getVersion());
        // Also stores the parent version held in PangoData; the single apply commits all the keys
        // together.
        editor.putString(PangoData.PARENT_QUADRANT_VERSION, PangoData.parentQuadrantVersion).apply();
    }

    public static List<Quadrant> loadQuadrantsDefinitionFromFile(Context ctx) {
        File file = new File(ctx.getFilesDir(), QUADRANTS_FILE);
        if (!file.exists())
            return null;
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length, and the loop copes with reads that return
            // fewer bytes; a short read decodes only the bytes actually read.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0)
                    break;
                read += n;
            }
            // Decoded as UTF-8, the charset saveQuadrantsDefinitionToFile writes.
            return new Quadrant().parse(new String(data, 0, read, StandardCharsets.UTF_8));
        } catch (Exception e) {
            BelnenorLogCat.e("Pango", "loadQuadrantsDefinitionFromFile: " + e);
            return null;
        }
    }

    public static String getQuadrantVersion(int quadrantId) {
        // Empty when that quadrant was never saved.
        return prefs(PangoApplication.application).getString(QUADRANT_VERSION_PREF + quadrantId, "");
    }

    // ===== uploads =====

    /** PUTs a file to baseUrl/upload/bucket/key, signed with the given keys the way S3 signs (v2). */
    private static void upload(Context ctx, String accessKey, String secretKey, String bucket, String key, File file) throws Exception {
        // The key is encoded except for its slashes, so "12/my file.pdf" becomes
        // "12/my%20file.pdf" and the folder stays a path.
        String resource = "/" + bucket + "/" + Uri.encode(key, "/");
        String type = "application/octet-stream";
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        // The Date header is written in GMT in this form, and the same text goes into the signed
        // string.
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = httpDate.format(new Date());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The signed string holds the method, an empty Content-MD5, the content type, the date and
        // the resource, one per line; each must match the headers and path sent below.
        String signature = Base64.encodeToString(mac.doFinal(("PUT\n\n" + type + "\n" + date + "\n" + resource)
                .getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // The base URL comes from the stored service setting, and the resource path is appended
        // after /upload.
        HttpURLConnection con = (HttpURLConnection) new URL(prefs(ctx).getString(PangoServices.PREF_BASE_URL, "") + "/upload" + resource).openConnection();
        try {
            con.setRequestMethod("PUT");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", type);
            con.setRequestProperty("Date", date);
            con.setRequestProperty("Authorization", "AWS " + accessKey + ":" + signature);
            // Streams the file with a fixed Content-Length instead of buffering the whole body in
            // memory.
            con.setFixedLengthStreamingMode(file.length());
            try (OutputStream out = con.getOutputStream(); InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            int code = con.getResponseCode();
            // Any status outside 2xx becomes an IOException, so the callers log it as a failure.
            if (code / 100 != 2)
                throw new IOException("HTTP " + code);
        } finally {
            con.disconnect();
        }
    }

    /** Uploads the debug log in the background and records the time on success. */
    public static void uploadDebugFileToAWS(final Context ctx, final String accessKey, final String secretKey,
                                            final String fileName, final String phone, final String accountNum) {
        // Runs on a plain thread, so it must not touch views; it keeps running after the screen
        // closes.
        new Thread() {
            public void run() {
                File file = new File(ctx.getFilesDir(), fileName);
                if (!file.exists())
                    return;
                try {
                    // The key joins the account, the phone, a yyyyMMddHHmmss stamp in device time
                    // and the file name, so each upload gets its own key.
                    upload(ctx, accessKey, secretKey, "debug", accountNum + "_" + phone + "_" + getDateWithFormat("yyyyMMddHHmmss") + "_" + fileName, file);
                    // The time is stored only after a 2xx answer, so after a failure
                    // shouldUploadDebugFile stays true.
                    prefs(ctx).edit().putString(StringConstants.LAST_UPLOAD_DEBUG_FILE, getCurrentDate()).apply();
                    BelnenorLogCat.v("Pango", "uploadDebugFileToAWS done");
                } catch (Exception e) {
                    BelnenorLogCat.e("Pango", "uploadDebugFileToAWS: " + e);
                }
            }
        }.start();
    }

    /** With the debugFile setting on, the log is uploaded at most once a day. */
    public static boolean shouldUploadDebugFile(Context ctx) {
        PangoUser user = PangoData.getPangoUser();
        // All three must hold: the "debugFile" setting is "1", the log file exists, and a day has
        // passed since the last successful upload.
        return user != null && "1".equals(user.getSettingValue("debugFile"))
                && new File(ctx.getFilesDir(), BelnenorLogCat.LOG_DEBUG_FILE).exists()
                && millisSince(prefs(ctx).getString(StringConstants.LAST_UPLOAD_DEBUG_FILE, inicialDate)) >= DAY_MS;
    }

    /** Uploads, in the background, the files attached to the form under "city/file name". */
    public static void uploadRequestPermitFilesToAWS(final Context ctx, final String accessKey, final String secretKey,
                                                     final int cityId, List<WKFPermitFormData> forms) {
        // Filtered on the caller's thread, so the worker sees only forms with a document and a
        // data Uri.
        final List<WKFPermitFormData> docs = new ArrayList<>();
        if (forms != null)
            for (WKFPermitFormData f : forms)
                if (f.Doc != null && f.Doc.data != null)
                    docs.add(f);
        new Thread() {
            public void run() {
                for (WKFPermitFormData f : docs) {
                    try {
                        // Each file is uploaded on its own: a failure is logged and the remaining
                        // files still go.
                        upload(ctx, accessKey, secretKey, "permits", cityId + "/" + f.Doc.name, new File(f.Doc.data.getPath()));
                    } catch (Exception e) {
                        BelnenorLogCat.e("Pango", "uploadRequestPermitFilesToAWS " + f.Doc.name + ": " + e);
                    }
                }
            }
        }.start();
    }

    // ===== navigation =====

    /** The help chat page from the system settings, or else an email to support. */
    public static void showZenDeskHelp(Context ctx) {
        SysInfo si = sysInfo();
        // Does nothing before system info is loaded.
        if (si == null)
            return;
        if (!TextUtils.isEmpty(si.chatJira)) {
            Intent intent = new Intent(ctx, WebActivity.class);
            intent.putExtra("url", si.chatJira);
            ctx.startActivity(intent);
        } else {
            // ACTION_SENDTO with a mailto Uri offers only email apps.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", si.supportEmailAddress, null));
            // Requires a logged-in user; the subject is the account label followed by the account
            // number.
            intent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.account_num) + PangoData.getPangoUser().account_num);
            ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.help)));
        }
    }

    /** The same steps as the drawer's log out, without asking. */
    public static void logoutAccount(Activity activity) {
        PangoData.setPhone(null);
        PangoData.setCode(null);
        PangoData.setAskNotif("0");
        PangoData.clearPersistedData(true);
        RateUsManager.reset();
        // The stored client token is emptied, so shouldRequestBTClientToken asks for a new one for
        // the next account.
        prefs(activity).edit().putString(StringConstants.BT_CLIENT_TOKEN_KEY, "").apply();
        prefs(activity).edit().putInt(StringConstants.PERMISSION_TOUCH_ID, 0).apply();
        PayPermitFragment.permitInfo = null;
        PangoInitActivity.isLogOut = true;
        // Stops writing the debug log file after logout.
        BelnenorLogCat.IS_DEBUG = false;
        activity.startActivity(new Intent(activity, ChooseLoginActivity.class));
        activity.finish();
    }

    public static void rebootApp(Context ctx) {
        Intent intent = new Intent(ctx, PangoInitActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity in the task and starts the init screen
        // fresh; NEW_TASK also lets a context that is not an activity start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);
    }
}
