/*
 * Converts between Unix timestamps in seconds, formatted date strings and "Xh Ym Zs" duration
 * strings, using the device's default time zone and locale except where UTC is set explicitly.
 * Durations go from seconds through secondsToHMS to timeHMSToString, and back through
 * parseTimeString to timeStringToSeconds; both maps use the keys "seconds", "minutes" and "hours".
 * The class holds no state, and each call builds its own SimpleDateFormat or Calendar. Timestamps
 * are ints and are widened to long before being turned into milliseconds.
 */
package com.taldarel.support;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeHelper {

    public String timestampToShortDate(int timestamp){
        // Multiplying by a long avoids int overflow, since 1700000000 * 1000 is far beyond the int
        // range.
        Date date = new Date(timestamp * (long) 1000);
        // Month names come from the default locale and the day from the default zone, so the same
        // timestamp can print differently on different devices.
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yy");
        return dateFormat.format(date);
    }
    
    /**
     * Parses "d MMM yy" as local midnight of that day and returns 0 when parsing fails, so 0 is
     * both the epoch and the error value.
     */
    public int shortDateToTimestamp(String shortDate){
        int timestamp = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yy");
        try {
            Date date = dateFormat.parse(shortDate);
            Calendar c = Calendar.getInstance(); 
            c.setTime(date); 
            timestamp = (int) (c.getTimeInMillis() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Short date not parsed: " + e.toString());
        }

        return timestamp;
    }

    public String timestampToLongDate(int timestamp){
        Date date = new Date(timestamp * (long) 1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM yy");
        return dateFormat.format(date);
    }

    /**
     * Same pattern as timestampToLongDate but read in UTC, so a timestamp near midnight can show a
     * different weekday and day than the local version.
     */
    public String timestampUTCToLongDate(int timestamp)  {
        Date date = new Date(timestamp * (long) 1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM yy");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    /**
     * The result is the local wall-clock time expressed as seconds, not a true epoch timestamp, so
     * it should not be mixed with currentTimestamp() values.
     */
    public int timestampUTCHere(){

        // The zone's raw offset plus its DST amount when DST is in effect now, in milliseconds.
        int offsetFromUtc = TimeZone.getDefault().getOffset(System.currentTimeMillis()); //Returns ms offset

        // Shifts now by the local offset. With UTC+1 and a 1h DST amount in effect, the result is
        // 7200 seconds ahead of currentTimestamp(); out of the DST season, 3600.
        return (int) ((System.currentTimeMillis() + offsetFromUtc) / 1000);
    }

    public int timeStringToSeconds(String timeString){

        Map<String, Integer> parsedString = parseTimeString(timeString);

        // For example, "1h 30m" gives 0 + 30 * 60 + 1 * 3600 = 5400. Missing units count as 0
        // because parseTimeString always puts all three keys, so the unboxing never meets null.
        return parsedString.get("seconds") + (parsedString.get("minutes") * 60) + (parsedString.get("hours") * 3600);
    }

    public String secondsToTimeString(int seconds){
        Map<String, Integer> hms = secondsToHMS(seconds);

        return timeHMSToString(hms.get("hours"), hms.get("minutes"), hms.get("seconds"));
    }

    /**
     * Whole days are removed first and left out of the map, so hours wrap at 24: 90061 seconds (1
     * day, 1h, 1m, 1s) yields hours 1, minutes 1, seconds 1.
     */
    public Map<String, Integer> secondsToHMS(int seconds){

        long millis = seconds * 1000L;

        long days = TimeUnit.MILLISECONDS.toDays(millis);
        millis -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= TimeUnit.MINUTES.toMillis(minutes);
        long mapSeconds =  TimeUnit.MILLISECONDS.toSeconds(millis);

        Map<String, Integer> returnMap = new LinkedHashMap<String, Integer>();
        returnMap.put("seconds", (int) mapSeconds);
        returnMap.put("minutes", (int) minutes);
        returnMap.put("hours", (int) hours);

        return returnMap;
    }

    /**
     * Parts that are zero or negative are left out. For example, 65 seconds gives "1m 5s", 3600
     * gives "1h " with a trailing space, and 0 gives "".
     */
    public String timeHMSToString(int hours, int minutes, int seconds){

        String hoursStr = "";
        String minStr = "";
        String secStr = "";
        if (hours > 0){
            hoursStr = Integer.toString(hours) + "h ";
        }
        if (minutes > 0){
            minStr = Integer.toString(minutes) + "m ";
        }
        if (seconds > 0){
            secStr = Integer.toString(seconds) + "s";
        }
        return hoursStr + minStr + secStr;
    }

    /**
     * Each space-separated token must be digits followed by a one-letter unit, or parseInt throws.
     * Tokens with other units are ignored, and a repeated unit keeps its last value. The trailing
     * space from timeHMSToString is harmless because split drops trailing empty strings.
     */
    public Map<String, Integer> parseTimeString(String timeString){

        String[] splitStr;
        String letter;
        String number;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;

        // An empty string skips parsing and yields all zeros.
        if (!timeString.equals("")){
            splitStr = timeString.split(" ");
            for (int i=0; i< splitStr.length; i++){

                letter = splitStr[i].substring(splitStr[i].length()-1);
                number = splitStr[i].substring(0, splitStr[i].length()-1);

                if (letter.equals("h")){
                    hours = Integer.parseInt(number);
                } else if (letter.equals("m")) {
                    minutes = Integer.parseInt(number);
                } else if (letter.equals("s")) {
                    seconds = Integer.parseInt(number);
                }
            }
        }

        Map<String, Integer> returnMap = new LinkedHashMap<String, Integer>();
        returnMap.put("seconds", seconds);
        returnMap.put("minutes", minutes);
        returnMap.put("hours", hours);

        return returnMap;
    }

    /**
     * The year is read in the default zone, so timestamps close to New Year can give different
     * years on devices in different zones.
     */
    public int getYearFromTimestamp(int unixSeconds){

        // convert seconds to milliseconds
        long millisTime = unixSeconds * 1000L;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millisTime);
        int year = cal.get(Calendar.YEAR);

        return year;
    }

    public int getMonthFromTimestamp(int unixSeconds){

        // convert seconds to milliseconds
        long millisTime = unixSeconds * 1000L;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millisTime);
        // Calendar.MONTH is zero-based: January is 0 and December is 11.
        int month = cal.get(Calendar.MONTH);

        return month;
    }

    public int currentTimestamp(){
        // The division truncates to whole seconds before the cast, and the cast fits in an int
        // only up to early 2038.
        long unixTime = System.currentTimeMillis() / 1000L;
        return (int) unixTime;
    }

    /* Takes a date string in format: "EEE MMM dd yyyy hh:mm:ss aaa" and converts it to local date */
    public Date scheduleDateStringToDate(String dateString) {
        Date date;
        // "hh" is the 1–12 hour and pairs with the "aaa" am/pm marker. Day and month names depend
        // on the default locale.
        String format = "EEE MMM dd yyyy hh:mm:ss aaa";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        try {
            date = simpleDateFormat.parse(dateString);
        } catch (ParseException ex) {
            System.out.println("Exception " + ex);
            // On a parse failure it falls back to the current time, so callers cannot tell a bad
            // string from "now".
            date = new Date();
        }
        return date;
    }

    /**
     * Uses the same pattern as scheduleDateStringToDate, so its output parses back to the same
     * second under the same locale and zone.
     */
    public String scheduleDatetoString(Date schedDate) {
        String format = "EEE MMM dd yyyy hh:mm:ss aaa";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);

        return simpleDateFormat.format(schedDate);

    }

}
