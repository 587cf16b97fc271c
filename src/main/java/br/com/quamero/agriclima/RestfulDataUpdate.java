/*
 * Loads recent weather feed records on a worker thread and writes the first five into fifteen text
 * views of the hosting screen. upDateWeather builds a request URL whose start is a Unix time 32
 * days back and fetches it through DbConnectJson. It copies each record's station id, date and CSV
 * payload into a string table, then hands the table to the UI thread. A failed fetch leaves the
 * views untouched, and a record missing a field stops the copy and skips the UI update.
 */
package br.com.quamero.agriclima;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestfulDataUpdate {

    private static String TAG = "TG RestfulDataUpdate";
    int counter01 = 1;
    private Context context;
    private int Id_Area_Fazenda = -1;

    /**
     * The context must be an Activity, because upDateWeather casts it to one to find views and
     * reach the UI thread.
     */
    RestfulDataUpdate(Context context) {
        this.context = context;
    }


    /**
     * Returns at once and starts a new thread on each call. Repeated calls therefore run parallel
     * fetches, and each of them writes the same views.
     */
    public void upDateWeather(){
        // The cast sits outside the try, so a context that is not an Activity throws
        // ClassCastException to the caller before any thread starts.
        final Activity activity = (Activity) context;
        try {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    final String [][] categories;

                    // Times are in whole seconds: 3600 * 24 * 32 = 2,764,800 seconds are
                    // subtracted from the current Unix time. With a current time of 1,700,000,000,
                    // the URL carries 1,697,235,200.
                    final String sql3 = "http://weather-server.example/quamero/restTest03.php/" +
                            "GET/Meteo_Data_Feed_01/Dt_Meteo_Data/" +
                            ((System.currentTimeMillis() / 1000) - (3600 * 24 * 32)) +//32 days ago
                            "/%7D";


                    Log.d(TAG, "sql REST - " + sql3);

                    // getJSONfromURL returns null on any failure; the views then stay as they are.
                    JSONArray jsona = DbConnectJson.getJSONfromURL(sql3);
                    if (jsona == null) return;
                    // One row per feed record, and at least the five shown. Columns are station id,
                    // date and CSV payload.
                    categories = new String[Math.max(jsona.length(), 5)] [3];

                    try {
                        // Records are copied in the order the server sent them, and only rows 0 to
                        // 4 reach the views, so records after the fifth are stored but not shown.
                        // getString throws JSONException for a missing key, which jumps past
                        // runOnUiThread to the catch below.
                        for (int i = 0; i < jsona.length(); i++) {
                            JSONObject jsono = jsona.getJSONObject(i);
                            categories[i][0] = jsono.getString("Id_Meteo_Station");
                            categories[i][1] = jsono.getString("Dt_Meteo_Data");
                            categories[i][2] = jsono.getString("Ds_Meteo_Data_Csv");
                        }


                        // The views belong to the UI thread: the fetch above stays on this thread.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                TextView day01;
                                TextView day02;
                                TextView day03;
                                TextView day04;
                                TextView day05;
                                TextView day01Row;
                                TextView day02Row;
                                TextView day03Row;
                                TextView day04Row;
                                TextView day05Row;
                                TextView day01Max;
                                TextView day02Max;
                                TextView day03Max;
                                TextView day04Max;
                                TextView day05Max;

                                day01 = (TextView) activity.findViewById(R.id.textView31);
                                day02 = (TextView) activity.findViewById(R.id.textView32);
                                day03 = (TextView) activity.findViewById(R.id.textView33);
                                day04 = (TextView) activity.findViewById(R.id.textView34);
                                day05 = (TextView) activity.findViewById(R.id.textView35);

                                day01Max = (TextView) activity.findViewById(R.id.textView41);
                                day02Max = (TextView) activity.findViewById(R.id.textView42);
                                day03Max = (TextView) activity.findViewById(R.id.textView43);
                                day04Max = (TextView) activity.findViewById(R.id.textView44);
                                day05Max = (TextView) activity.findViewById(R.id.textView45);

                                day01Row = (TextView) activity.findViewById(R.id.textView91);
                                day02Row = (TextView) activity.findViewById(R.id.textView92);
                                day03Row = (TextView) activity.findViewById(R.id.textView93);
                                day04Row = (TextView) activity.findViewById(R.id.textView94);
                                day05Row = (TextView) activity.findViewById(R.id.textView95);


                                // With fewer than five records, the rows past them are null and
                                // their views are emptied.
                                day01.setText(categories[0][1]);
                                day02.setText(categories[1][1]);
                                day03.setText(categories[2][1]);
                                day04.setText(categories[3][1]);
                                day05.setText(categories[4][1]);

                                day01Max.setText(categories[0][1]);
                                day02Max.setText(categories[1][1]);
                                day03Max.setText(categories[2][1]);
                                day04Max.setText(categories[3][1]);
                                day05Max.setText(categories[4][1]);

                                // Column 2 holds the raw string from Ds_Meteo_Data_Csv, shown
                                // without parsing.
                                day01Row.setText(categories[0][2]);
                                day02Row.setText(categories[1][2]);
                                day03Row.setText(categories[2][2]);
                                day04Row.setText(categories[3][2]);
                                day05Row.setText(categories[4][2]);
                            }
                        });
                    }
                    catch (JSONException e) {
                        // Logged only; the views keep their previous text.
                        Log.w(TAG, "CRASHED JSONOBJECT MaxMin");
                        e.printStackTrace();
                    }

                }
            }).start();
        }
        catch (Exception e) {
            // Only failures while creating or starting the thread land here; exceptions thrown
            // inside run are not caught by this block.
            Log.w(TAG, "CRASHED JSONOBJECT Thread");
            e.printStackTrace();
        }

    }
}
