package app.tools;

import java.util.TimeZone;

public class TimeZoneOffset {
    /**
     * Uses the raw offset, so daylight saving is ignored. The sign is inverted: UTC+5:30 gives
     * "-5:30".
     */
    public static String getUtcOffset() {
        TimeZone localTime = TimeZone.getDefault();
        int minutes = localTime.getRawOffset() / (1000 * 60);
        minutes = -minutes;
        String s1 = Integer.toString(minutes / 60);
        String s2 = Integer.toString(Math.abs(minutes % 60));
        s2 = s2.length() < 2? "0" + s2 : s2;
        return s1 + ":" + s2;
    }
}
