/*
 * Formats a millisecond count as zero-padded minutes and seconds, and adds hours only when the
 * count exceeds 3600000.
 */
package app.support;

import java.util.concurrent.TimeUnit;

public class TimeFormat {

    public static String format(long millis) {
        String result;
        // Each part is what remains after the larger unit is removed. 3725000 ms gives 01:02:05,
        // and 65000 ms gives 01:05.
        if (millis > 3600000) {
            result = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            );
        } else {
            result = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millis),

                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            );
        }
        return result;
    }

}
