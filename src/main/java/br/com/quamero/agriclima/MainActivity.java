package br.com.quamero.agriclima;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's one screen: shows the weather of the current station and starts every loader for it.
 */
public class MainActivity extends Activity {

    /**
     * True while the spinner's first selection report after a (re)creation is still to come, so
     * that report is not taken for a user pick.
     */
    public static boolean flagFirstRun = true;
    /**
     * Slot 0 holds the id of the current station, handed to every loader.
     */
    public static String[] paramsOut = {"1"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        new RestfulDataUpdate(this).upDateWeather();
        new RestfulDataUpdateStation(this).execute(paramsOut);
        new RestfulDataUpdateRain(this).execute(paramsOut);
        new RestfulDataUpdateTemp(this).execute(paramsOut);
        // The tests wait for this chart's loaded URL before they check the screen, because this is
        // the last loader started. A loader started after it would not be awaited.
        new RestfulDataUpdateGraph(this).execute(paramsOut);
    }
}
