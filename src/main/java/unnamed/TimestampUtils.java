/*
 * Converts between UTC timestamps written as yyyy-MM-dd HH:mm:ss, epoch-millisecond strings and
 * Dates. normalizeTimestamp turns either accepted form into an epoch-millisecond string by way of
 * parseTimestamp.
 */
package unnamed;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimestampUtils {

    @SuppressLint("SimpleDateFormat")
    public static String formatNow()
    {
        // A fresh formatter is built on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    } // formatNow

    @SuppressLint("SimpleDateFormat")
    public static Date parseTimestamp(String timestamp)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try
        {
            // Example: 1970-01-01 00:00:05 parses to 5000 ms; input that does not match the
            // pattern falls back to being read as a millisecond number.
            date = formatter.parse( timestamp );
        }
        catch (ParseException e)
        {
            try
            {
                date = new Date(Long.parseLong(timestamp));
            } catch (NumberFormatException e1) {
                // Neither form matched, so null is returned.
                e1.printStackTrace();
            }
        }
        return date;
    } // parseTimestamp

    public static String normalizeTimestamp(String timeStamp)
    {
        // Null or blank input is returned unchanged.
        if (StringUtils.isNotBlank(timeStamp))
        {
            Date date = parseTimestamp(timeStamp);
            Long millis = null;
            if (date == null)
            {
                millis = 0L;
                try
                {
                    millis = Long.parseLong(timeStamp);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // Getting here means both parses already failed, so millis stays 0 and the input is
                // returned as is.
                if (millis > 0)
                {
                    date = new Date(millis);
                }
                else
                {
                    return timeStamp;
                }
            }
            // Example: 1970-01-01 00:01:00 becomes 60000, and 60000 stays 60000.
            millis = date.getTime();
            timeStamp = millis.toString();
        }
        return timeStamp;
    } // normalizeTimestamp
}
