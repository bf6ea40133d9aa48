/*
 * Formats the default time zone's raw offset, which excludes daylight saving, as "h:mm" with the
 * sign inverted.
 */
package app.tools;

import java.util.TimeZone;

public class TimeZoneOffset {
    public static String getUtcOffset() {
        TimeZone timeZone = TimeZone.getDefault();
        // For example, UTC+5:30 gives 330 minutes, negated to -330, hours "-5", minutes "30", so
        // the result is "-5:30".
        int minutes = timeZone.getRawOffset() / (1000 * 60);
        minutes = -minutes;
        String hours = Integer.toString(minutes / 60);
        String minutesText = Integer.toString(Math.abs(minutes % 60));
        minutesText = minutesText.length() < 2? "0" + minutesText : minutesText;
        return hours + ":" + minutesText;
    }
}
