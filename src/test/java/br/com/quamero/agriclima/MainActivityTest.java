package br.com.quamero.agriclima;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void resetStation() {
        MainActivity.paramsOut[0] = "1";
        MainActivity.flagFirstRun = true;
    }

    @Test
    public void startShowsTheScreenAndStartsTheLoaders() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Screen.waitFor(() -> Screen.chartUrl(activity) != null);

        assertEquals("", Screen.text(activity, R.id.textView00));
        assertEquals("http://weather-server.example/meteo/sensorIntegratePesslChart.php"
                + "?Nr_Record_Count=10&Ds_Time_Period=d&Id_Meteo_Station=1", Screen.chartUrl(activity));
    }
}
