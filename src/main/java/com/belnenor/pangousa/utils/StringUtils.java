/*
 * Static helpers: parking-type strings map to integer codes or display labels, minute counts
 * become HH:MM text, quotes are stripped, time offsets are measured against now, and strings are
 * left-padded. The on-street label comes from the app's string resources through
 * PangoApplication.application, so those paths need the application object set.
 */
package com.belnenor.pangousa.utils;

import android.text.TextUtils;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoApplication;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class StringUtils {

    public static int getIntParkingType(String strType){
        // A null or empty input becomes "", so the switch does not throw and falls to the default
        // code 0. For example, "PRETIME" gives 4 and "VALET" gives 0.
        if(TextUtils.isEmpty(strType)) strType = "";
        switch (strType){
            case "BY_SPACE":
            case "PRETIME":
                return 4;
            case "PERMIT":
                return 3;
            case "XAC_PARKING":
                return 7;
            case "XAC_PARKING_INFO":
                return 11;
            case "RESERVATION":
                return 12;
            case "PURCHASE_PERMIT":
                return 13;
            case "OFF_STREET":
            case "VALET":
            case "ON_STREET":
            default:
                return 0;
        }
    }

    public static String getStringParkingType(String parkingType) {
        int type = -1;
        // Unlike the other overloads, a null argument here throws NullPointerException from the
        // switch. Only VALET and OFF_STREET get their own labels; ON_STREET, PRETIME, PERMIT and
        // unknown strings all get the on-street resource.
        switch (parkingType) {
            case "OFF_STREET":
                type = 0;
                break;
            case "VALET":
                type = 1;
                break;
            case "ON_STREET":
                type = 2;
                break;
            case "PRETIME":
                type = 3;
                break;
            case "PERMIT":
                type = 4;
                break;
        }

        // The codes here differ from the int overload below, where 1 is "Gated Lots & Garages" and
        // 2 is "Valet".
        switch (type){
            case 1:return "Valet";
            case 0: return "Gated Lots & Garages";
            default: return PangoApplication.application.getString(R.string.on_street);
        }
    }

    public static String getStringParkingType(int parkingType) {
        // Codes 0 and 3 to 6 give the on-street resource; negative codes and codes above 6 give
        // "".
        switch (parkingType){
            case 1: return "Gated Lots & Garages";
            case 2: return "Valet";
            case 0:
            case 3:
            case 4:
            case 5:
            case 6: return PangoApplication.application.getString(R.string.on_street);
            default: return "";
        }
    }

    /**
     * For example, 125 gives "02:05". A negative input keeps its sign in the remainder, so -5
     * gives "00:-5".
     */
    public static String formatTime(int minutes) {
        int realMins = minutes % 60;
        int realHours = (int) (minutes / 60);
        // Despite the names, mins holds the hour field and hours holds the minute field; the
        // output still reads hours then minutes.
        String mins = String.format("%02d", realHours);
        String hours = String.format("%02d", realMins);
        return mins + ":" + hours;
    }

    public static String stripQuotes(String input) {
        // Only the first character is checked, and the last character is dropped whatever it is.
        // "\"abc\"" gives abc. An empty string throws StringIndexOutOfBoundsException.
        if (input.charAt(0) == '\"')
            return input.substring(1, input.length() - 1);
        return input;
    }

    /**
     * The result is in milliseconds. For a time 60000 ms in the past, true gives 60000 (time
     * elapsed) and false gives -60000 (time remaining). The UTC zone does not change the
     * millisecond values.
     */
    public static long getValidLocalParkingTime(long localValidTime, boolean isIncreasing) {
        DateTime validationDate = new DateTime(localValidTime, DateTimeZone.UTC);
        DateTime currentDate = new DateTime(DateTimeZone.UTC);
        long validationTime = validationDate.getMillis();
        long currentTime = currentDate.getMillis();
        if (isIncreasing)
            return currentTime - validationTime;
        else
            return validationTime - currentTime;
    }

    public static String fillString(String str,String addString,int size){
        // Null or empty input gives "" without padding.
        if(str == null || str.length() == 0) return "";

        // Longer input keeps its first size characters, so ("12345", "0", 3) gives "123".
        if(str.length() >= size) return str.substring(0,size);
        else{
            // addString is prepended once for each missing character, so ("7", "0", 3) gives
            // "007". A longer addString makes the result longer than size.
            for(int i = str.length(); i < size; i++){
                str = addString + str;
            }
            return str;
        }
    }
}
