/*
 * Checks two rules the screens depend on: how FileUtils.resolveUrl rewrites library addresses, and
 * where TimeFormat.format starts showing hours.
 */
package enginestub;

import com.quavavex.mediacenter.JNICaller;

import org.junit.Test;

import app.support.FileUtils;
import app.support.TimeFormat;

import static org.junit.Assert.assertEquals;

/** Rules the screens rest on: the m01p/m01ps mapping with the token, and the two time formats. */
public class RulesTest extends AppTest {

    @Test
    public void libraryServerUrlsMapToHttpAndCarryTheTokenUnderMcws() {
        assertEquals("http://server:52199/MCWS/v1/File/GetImage?File=1", FileUtils.resolveUrl("m01p://server:52199/MCWS/v1/File/GetImage?File=1"));
        assertEquals("https://server/Music/a.mp3", FileUtils.resolveUrl("m01ps://server/Music/a.mp3"));
        assertEquals("/storage/Music/cover.jpg", FileUtils.resolveUrl("/storage/Music/cover.jpg"));
        // No token is set before this call, so the first MCWS address above gets no Token
        // parameter. After it, MCWS paths get &Token=abc appended, while the non-MCWS path on the
        // last line stays unchanged.
        JNICaller.MCSetToken("abc");
        assertEquals("https://server/MCWS/v1/File/GetImage?File=1&Token=abc", FileUtils.resolveUrl("m01ps://server/MCWS/v1/File/GetImage?File=1"));
        assertEquals("http://server/Music/a.mp3", FileUtils.resolveUrl("m01p://server/Music/a.mp3"));
    }

    @Test
    public void timesShowHoursOnlyPastOneHour() {
        assertEquals("01:05", TimeFormat.format(65000));
        // 3600000 ms is exactly one hour and still prints as minutes. Only 3725000 ms (1 h 2 min 5
        // s) adds the hours field.
        assertEquals("60:00", TimeFormat.format(3600000));
        assertEquals("01:02:05", TimeFormat.format(3725000));
    }
}
