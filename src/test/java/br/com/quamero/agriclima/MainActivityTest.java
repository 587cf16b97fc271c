/*
 * Drives MainActivity end to end under Robolectric against stubs.WeatherServer, which answers from
 * tab-separated tables that each test writes into its own temporary folder. A test writes the
 * tables it needs, starts the activity, lets Screen wait until the chart URL is loaded and the
 * loaders settle, then compares the texts of fixed groups of views. Several loaders write into the
 * same view groups, so some tests rerun a single loader on its own after start and wait until it
 * has rewritten a view cleared or marked beforehand.
 */
package br.com.quamero.agriclima;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Day/month pattern for building the expected date labels.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM");
    /**
     * Each group is one row of five views, read in order by assertTexts; the rain, feed and
     * summary loaders all fill these groups with different content.
     */
    private static final int[] DAILY_RAIN = {R.id.textView31, R.id.textView32, R.id.textView33, R.id.textView34, R.id.textView35};
    private static final int[] DAILY_MAX = {R.id.textView41, R.id.textView42, R.id.textView43, R.id.textView44, R.id.textView45};
    private static final int[] DATES = {R.id.textView71, R.id.textView72, R.id.textView73, R.id.textView74, R.id.textView75};
    private static final int[] RAW = {R.id.textView91, R.id.textView92, R.id.textView93, R.id.textView94, R.id.textView95};

    @Rule
    public TemporaryFolder tables = new TemporaryFolder();
    private HttpServer server;
    /**
     * Seconds since the epoch, taken when the test instance is built, so table rows can be placed
     * a known number of seconds or days in the past.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void startServer() throws IOException {
        // Both fields are static and outlive an activity, so a station picked in an earlier test
        // would otherwise carry over.
        MainActivity.paramsOut[0] = "1";
        MainActivity.flagFirstRun = true;
        // The folder starts empty; a table that is never written makes the server fail that query,
        // which the feed test relies on.
        server = WeatherServer.start(tables.getRoot().toPath());
    }

    @After
    public void stopServer() {
        // The server binds one fixed address and port, so it must be released before the next test
        // starts another.
        server.stop(0);
    }

    private void table(String name, String... rows) throws IOException {
        // One line per row in NAME.tsv; the first row is the header whose column names the server
        // filters and sorts by.
        Files.write(tables.getRoot().toPath().resolve(name + ".tsv"), Arrays.asList(rows));
    }

    private void stations() throws IOException {
        // Two model-1 stations and one of model 2, so the spinner test can see the model-2 station
        // left out.
        table("Meteo_Station",
                "Id_Meteo_Station\tDs_Meteo_Station\tId_Meteo_Station_Model\tNr_Latitude\tNr_Longitude\tId_Proprietario",
                "1\tNorte\t1\t-21.1\t-47.8\t10",
                "2\tSul\t1\t-22.0\t-47.9\t10",
                "3\tLeste\t2\t-20.5\t-48.5\t11");
    }

    private static MainActivity start() throws InterruptedException {
        // setup() takes the activity through creation, so onCreate has launched every loader
        // before settle waits for them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(activity);
        return activity;
    }

    private static void assertTexts(Activity activity, int[] ids, String... expected) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = Screen.text(activity, ids[i]);
        }
        assertArrayEquals(expected, texts);
    }

    /**
     * Writes "x" into every given view so a later check shows which views a loader rewrote or
     * emptied and which it left alone.
     */
    private static void mark(Activity activity, int[]... groups) {
        for (int[] ids : groups) {
            for (int id : ids) {
                ((TextView) activity.findViewById(id)).setText("x");
            }
        }
    }

    @Test
    public void startShowsTheScreenAndStartsTheLoaders() throws Exception {
        MainActivity activity = start();

        // No tables exist, so textView00 stays empty while the chart URL is still built from
        // station 1 in paramsOut.
        assertEquals("", Screen.text(activity, R.id.textView00));
        assertEquals("http://weather-server.example/meteo/sensorIntegratePesslChart.php"
                + "?Nr_Record_Count=10&Ds_Time_Period=d&Id_Meteo_Station=1", Screen.chartUrl(activity));
    }

    @Test
    public void stationListHoldsModelOneStationsWithTheCurrentSelected() throws Exception {
        stations();
        // Setting the station before start makes the spinner show Sul as selected without any user
        // pick.
        MainActivity.paramsOut[0] = "2";
        MainActivity activity = start();

        Spinner spinner = activity.findViewById(R.id.spinner_station_select);
        // Two entries, Norte and Sul: the model-2 station Leste is not listed.
        assertEquals(2, spinner.getCount());
        assertEquals("Norte", spinner.getItemAtPosition(0));
        assertEquals("Sul", spinner.getSelectedItem());
        // Only the shape of the stamp is checked, since its value depends on the clock.
        assertTrue(Screen.text(activity, R.id.textView11).matches("\\d\\d/\\d\\d \\d\\dh"));
    }

    @Test
    public void dailyRainShowsTheStationsRowsInTheServersOrder() throws Exception {
        // Index 0 is the header, 1 to 6 are station 1's rows and 7 is station 2's row.
        String[] rows = {"ID_Meteo_Station\tChuvaDia\tChuvaMaxDia\tDt_Dia_7am", "", "", "", "", "", "", ""};
        String[] rain = {"9.0", "4.0", "12.0", "3.0", "1.0", "7.0"};
        for (int k = 0; k < 6; k++) {
            // Row k is 5-k days plus one hour old, so k=0 is over five days back; its max k+0.2
            // rounds to k, giving the expected maxima 5, 4, 3, 2, 1 for k=5 down to 1.
            rows[k + 1] = "1\t" + rain[k] + "\t" + (k + 0.2) + "\t" + (now - 3600 - 86400 * (5 - k));
        }
        rows[7] = "2\t50.0\t50.0\t" + (now - 600);
        table("Meteo_Data_Join_step_02", rows);
        MainActivity activity = start();

        // newest first, the row of more than 5 days ago and the other station's row left out
        assertTexts(activity, DAILY_RAIN, "7", "1", "3", "12", "4");
        assertTexts(activity, DAILY_MAX, "5", "4", "3", "2", "1");
        String[] dates = new String[5];
        for (int k = 0; k < 5; k++) {
            // Expected labels are the same row times shown at GMT-3, newest first.
            dates[k] = Instant.ofEpochSecond(now - 3600 - 86400 * k).atOffset(ZoneOffset.ofHours(-3)).format(DAY);
        }
        assertTexts(activity, DATES, dates);
    }

    @Test
    public void summaryShowsRainTotalsMaximaAndDays() throws Exception {
        // Whole UTC days since the epoch; the expected labels below count back from this day
        // number.
        long today = now / 86400;
        long midnight = today * 86400 + 10800; // where the summary's last day ends, midnight at GMT-3
        // Rows fall one hour before that midnight, twice on the day before, once on each of the
        // next three days back, and then 8, 20 and 40 days back.
        table("Meteo_Data_Feed_01", "Id_Meteo_Station\tDt_Meteo_Data\tDs_Meteo_Data_Csv",
                "1\t" + (midnight - 3600) + "\t10+31.4|11+18.6|3+2.6|101+70|102+1.5",
                "1\t" + (midnight - 86400 - 20000) + "\t10+29.5|11+17.0|3+6.0",
                "1\t" + (midnight - 86400 - 30000) + "\t10+29.0|11+17.0|3+2.0",
                "1\t" + (midnight - 2 * 86400 - 20000) + "\t10+33.2|11+15.4|3+0.0",
                "1\t" + (midnight - 3 * 86400 - 20000) + "\t10+28.0|11+12.6|3+1.2",
                "1\t" + (midnight - 4 * 86400 - 20000) + "\t10+30.0|11+16.0|3+3.6",
                "1\t" + (midnight - 8 * 86400) + "\t10+27.0|11+11.0|3+12.0",
                "1\t" + (midnight - 20 * 86400) + "\t10+40.0|11+5.0|3+7.0",
                "1\t" + (midnight - 40 * 86400) + "\t10+41.0|11+4.0|3+9.0");
        MainActivity activity = start();
        // upDateWeather fills some of the same views: run the summary once more on its own
        ((TextView) activity.findViewById(R.id.textView02a)).setText("");
        new RestfulDataUpdateTemp(activity).execute("1");
        // textView02a was cleared just before, so it turning non-empty shows the rerun has written
        // its results.
        Screen.waitFor(() -> !Screen.text(activity, R.id.textView02a).isEmpty());

        assertTexts(activity, new int[] {R.id.textView00, R.id.textView01, R.id.textView02, R.id.textView02a,
                R.id.textView03, R.id.textView13, R.id.textView04, R.id.textView14, R.id.textView04a2},
                "2", "3", "27", "34",
                "12", LocalDate.ofEpochDay(today - 8).format(DAY) + " 00h",
                "6", LocalDate.ofEpochDay(today - 2).format(DAY) + " 18h", "1");
        assertTexts(activity, new int[] {R.id.textView51, R.id.textView61, R.id.textView53, R.id.textView63,
                R.id.textView63b}, "31", "19", "33", "11", "0");
        // Each slot is one day: the day with 6.0 and 2.0 shows their sum 8 here and their maximum
        // 6 in DAILY_MAX, 3.6 rounds to 4 and 0.0 shows as a dash.
        assertTexts(activity, DAILY_RAIN, "4", "1", "-", "8", "3");
        assertTexts(activity, DAILY_MAX, "4", "1", "-", "6", "3");
        assertTexts(activity, DATES, LocalDate.ofEpochDay(today - 5).format(DAY),
                LocalDate.ofEpochDay(today - 4).format(DAY), LocalDate.ofEpochDay(today - 3).format(DAY),
                LocalDate.ofEpochDay(today - 2).format(DAY), LocalDate.ofEpochDay(today).format(DAY));
    }

    @Test
    public void stationPickReloadsOnceWithThatStation() throws Exception {
        stations();
        // Only station 2 has rain rows, so these values on the new screen can only come from a
        // reload with station 2.
        table("Meteo_Data_Join_step_02", "ID_Meteo_Station\tChuvaDia\tChuvaMaxDia\tDt_Dia_7am",
                "2\t1.0\t1.0\t" + (now - 600), "2\t2.0\t2.0\t" + (now - 700), "2\t3.0\t3.0\t" + (now - 800),
                "2\t4.0\t4.0\t" + (now - 900), "2\t5.0\t5.0\t" + (now - 1000));
        List<Activity> created = new ArrayList<>();
        // A dynamic proxy implements ActivityLifecycleCallbacks and records only
        // onActivityCreated; all callbacks return void, so returning null is enough.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onActivityCreated")) {
                        created.add((Activity) args[0]);
                    }
                    return null;
                }));
        MainActivity first = start();

        ((Spinner) first.findViewById(R.id.spinner_station_select)).setSelection(1);
        // The pick leads to a new activity being created, so wait until a second one has been
        // recorded.
        Screen.waitFor(() -> created.size() > 1);
        Activity second = created.get(1);
        Screen.settle(second);
        // The extra idle leaves time for any further reload to show up before the count is
        // checked.
        Screen.idle(1500);

        assertEquals("2", MainActivity.paramsOut[0]);
        // Exactly two creations: the new activity's first spinner report must not set off yet
        // another reload.
        assertEquals(2, created.size());
        assertEquals("Sul", ((Spinner) second.findViewById(R.id.spinner_station_select)).getSelectedItem());
        assertTexts(second, DAILY_RAIN, "1", "2", "3", "4", "5");
    }

    @Test
    public void feedRowsShowTheirDatesAndRawRows() throws Exception {
        String[] rows = new String[7];
        rows[0] = "Id_Meteo_Station\tDt_Meteo_Data\tDs_Meteo_Data_Csv";
        for (int k = 1; k < 7; k++) {
            // k%2+1 alternates stations 2 and 1, and row k is k hours old with rain field "3+k.0".
            rows[k] = (k % 2 + 1) + "\t" + (now - 3600 * k) + "\t3+" + k + ".0|10+25|11+15";
        }
        table("Meteo_Data_Feed_01", rows);
        MainActivity activity = start();
        // the summary fills the same views from this station's rows: show the feed rows again
        ((TextView) activity.findViewById(R.id.textView91)).setText("");
        new RestfulDataUpdate(activity).upDateWeather();
        Screen.waitFor(() -> !Screen.text(activity, R.id.textView91).isEmpty());

        String[] dates = new String[5];
        for (int k = 0; k < 5; k++) {
            // The five newest rows, one to five hours old, from both stations alike.
            dates[k] = String.valueOf(now - 3600 * (k + 1));
        }
        assertTexts(activity, DAILY_RAIN, dates);
        assertTexts(activity, DAILY_MAX, dates);
        // The raw rows are the third column exactly as stored, newest first.
        assertTexts(activity, RAW, rows[1].split("\t")[2], rows[2].split("\t")[2], rows[3].split("\t")[2],
                rows[4].split("\t")[2], rows[5].split("\t")[2]);
    }

    @Test
    public void feedWithoutAnArrayOrWithFewerThanFiveRowsEmptiesTheRest() throws Exception {
        // Collects exceptions from any thread while the activity starts, to show that a non-array
        // answer crashes no loader.
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        MainActivity activity;
        try {
            activity = start(); // no feed table: the server's answer is not a JSON array
        } finally {
            // Restored in finally so a failing start does not leave the collecting handler in
            // place for later tests.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Comparing with an empty list makes a failure print the collected throwables.
        assertEquals(new ArrayList<Throwable>(), uncaught);

        table("Meteo_Data_Feed_01", "Id_Meteo_Station\tDt_Meteo_Data\tDs_Meteo_Data_Csv",
                "1\t" + (now - 600) + "\t3+1.0", "2\t" + (now - 700) + "\t3+2.0");
        // Marks both groups so the check below shows that slots past the two rows are emptied
        // rather than left as "x".
        mark(activity, DAILY_MAX, RAW);
        new RestfulDataUpdate(activity).upDateWeather();
        // The rerun is done once the first raw row shows the newest record.
        Screen.waitFor(() -> Screen.text(activity, R.id.textView91).equals("3+1.0"));
        assertTexts(activity, DAILY_MAX, String.valueOf(now - 600), String.valueOf(now - 700), "", "", "");
        assertTexts(activity, RAW, "3+1.0", "3+2.0", "", "", "");
    }

    @Test
    public void summarySkipsUnreadableRecordsAndLeavesViewsWithoutRecords() throws Exception {
        // The third row has an unreadable cell; the test expects that whole record skipped, so its
        // 50.0 is not part of the expected 10.
        table("Meteo_Data_Feed_01", "Id_Meteo_Station\tDt_Meteo_Data\tDs_Meteo_Data_Csv",
                "1\t" + (now - 600) + "\t10+25|11+15|3+1.0",
                "1\t" + (now - 700) + "\t10+25|11+15|3+2.0",
                "1\t" + (now - 800) + "\t10+x|11+15|3+50.0",
                "1\t" + (now - 900) + "\t10+25|11+15|3+3.0",
                "1\t" + (now - 1000) + "\t10+25|11+15|3+4.0");
        MainActivity activity = start();
        assertEquals("10", Screen.text(activity, R.id.textView00));

        mark(activity, DAILY_RAIN);
        RestfulDataUpdateTemp task = new RestfulDataUpdateTemp(activity);
        // Station 9 has no records; get() waits for the background work and idle runs what it
        // posts to the main thread, after which the views must be unchanged.
        task.execute("9").get();
        Screen.idle(100);
        assertEquals("10", Screen.text(activity, R.id.textView00));
        assertTexts(activity, DAILY_RAIN, "x", "x", "x", "x", "x");
    }

    @Test
    public void summaryOfFewerThanFiveRecordsOverMoreDays() throws Exception {
        // Same midnight at GMT-3 as in the summary test above.
        long midnight = now / 86400 * 86400 + 10800;
        table("Meteo_Data_Feed_01", "Id_Meteo_Station\tDt_Meteo_Data\tDs_Meteo_Data_Csv",
                "1\t" + (midnight - 3600) + "\t10+25|11+15|3+1.0",
                "1\t" + (midnight - 8 * 86400 - 20000) + "\t10+25|11+15|3+6.0");
        MainActivity activity = start();
        mark(activity, RAW);
        new RestfulDataUpdateTemp(activity).execute("1").get();
        Screen.idle(100);

        // 6 mm on the day 8 days back: the first day to reach 5 mm
        assertTexts(activity, new int[] {R.id.textView00, R.id.textView02, R.id.textView04a2}, "1", "7", "8");
        // The two records fill the first two raw slots and the three unused slots are emptied.
        assertTexts(activity, RAW, "10+25|11+15|3+1.0", "10+25|11+15|3+6.0", "", "", "");
    }

    @Test
    public void dailyRainWithFewerThanFiveRowsEmptiesTheRest() throws Exception {
        table("Meteo_Data_Join_step_02", "ID_Meteo_Station\tChuvaDia\tChuvaMaxDia\tDt_Dia_7am",
                "1\t3.0\t2.0\t" + (now - 600), "1\t4.0\t3.0\t" + (now - 700));
        MainActivity activity = start();

        mark(activity, DAILY_RAIN, DAILY_MAX);
        // Runs only the rain loader over the marked views, so its output is not mixed with the
        // other loaders'.
        RestfulDataUpdateRain task = new RestfulDataUpdateRain(activity);
        task.execute("1").get();
        Screen.idle(100);
        // Two rows fill two slots; the remaining three are emptied instead of keeping "x".
        assertTexts(activity, DAILY_RAIN, "3", "4", "", "", "");
        assertTexts(activity, DAILY_MAX, "2", "3", "", "", "");
    }
}
