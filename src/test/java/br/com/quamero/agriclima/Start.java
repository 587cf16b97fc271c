/*
 * Runs stubs.WeatherServer on the tables in stubs/data and MainActivity under Robolectric, then
 * prints what the screen shows. print walks the decor view tree depth-first: each spinner lists
 * its entries with the selected one marked, each text view with an id prints its resource name and
 * text, and other view groups are descended into. The chart URL is printed last. With -Dstation
 * set, the same dump is printed again for the activity that follows the pick. The server is
 * stopped in finally, so its port is released even when a wait fails.
 */
package br.com.quamero.agriclima;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.WeatherServer;

/**
 * The app's start here: runs the weather server stand-in on stubs/data and MainActivity under
 * Robolectric, lets the loads finish and prints the screen. Given -Dstation=NAME, it then picks
 * that station in the spinner as a user would, lets the reload finish and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer server = WeatherServer.start(Paths.get("stubs/data"));
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            Activity activity = controller.get();
            Screen.settle(activity);
            print(activity);

            String station = System.getProperty("station");
            if (station != null) {
                Spinner spinner = activity.findViewById(R.id.spinner_station_select);
                // Every entry equal to the name is selected; a name that matches none selects
                // nothing, and the wait below then fails after its timeout.
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (station.equals(spinner.getItemAtPosition(i))) {
                        spinner.setSelection(i);
                    }
                }
                // Done once the controller holds a different activity from the one already
                // printed.
                Screen.waitFor(() -> controller.get() != activity);
                Screen.settle(controller.get());
                print(controller.get());
            }
        } finally {
            server.stop(0);
        }
    }

    private static void print(Activity activity) {
        // paramsOut[0] at print time is the station this screen was loaded for.
        System.out.println("==== screen of station " + MainActivity.paramsOut[0] + " ====");
        print(activity.getWindow().getDecorView());
        System.out.println("webView01: " + Screen.chartUrl(activity));
    }

    private static void print(View view) {
        // Spinner is tested before ViewGroup, so its entries are listed once and its inner child
        // views are not walked.
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                System.out.println((i == spinner.getSelectedItemPosition() ? "spinner: [x] " : "spinner: [ ] ")
                        + spinner.getItemAtPosition(i));
            }
        } else if (view instanceof TextView && view.getId() != View.NO_ID) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": "
                    + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
