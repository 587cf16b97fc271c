/*
 * Calls the rounding and day helpers of RestfulDataUpdateTemp and RestfulDataUpdateRain directly,
 * on loaders built with a null activity because no screen is touched.
 */
package br.com.quamero.agriclima;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rounding and day rules that the rain and temperature summaries rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final RestfulDataUpdateTemp temp = new RestfulDataUpdateTemp(null);

    @Test
    public void summaryRoundsUpOnlyAboveHalfAndShowsZeroAsDash() {
        // An exact half rounds down: 2.5 gives 2, 2.502 gives 3.
        assertEquals("2", temp.toIntString(2.5));
        assertEquals("3", temp.toIntString(2.502));
        assertEquals("-", temp.toIntStringScratch(0.0));
        assertEquals("0", temp.toIntStringScratch(0.3));
    }

    @Test
    public void summaryCountsWholeDaysAfterTheThreeHourShift() {
        // After subtracting 3 h, 97199 s is 86399 s, still day 0, and 97200 s is exactly 86400 s,
        // day 1.
        assertEquals(0, temp.unixTimeDay(97199));
        assertEquals(1, temp.unixTimeDay(97200));
        assertEquals("1", temp.dateDiffHuman("0", "172799", "D"));
        // Argument order does not matter: 172799 s apart is 1 whole day, 172800 s is 2.
        assertEquals("2", temp.dateDiffHuman("172800", "0", "D"));
    }

    @Test
    public void dailyRainRoundsAndShowsZeroOrTextAsDash() {
        RestfulDataUpdateRain rain = new RestfulDataUpdateRain(null);

        assertEquals("3", rain.string2Int("2.6"));
        assertEquals("-", rain.string2Int("0.0"));
        assertEquals("-", rain.string2Int("chuva"));
    }
}
