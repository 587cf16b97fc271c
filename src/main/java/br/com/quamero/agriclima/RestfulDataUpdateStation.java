/*
 * Loads the station list, fills the screen's spinner with the names of model "1" stations and
 * preselects the station given to execute. doInBackground stores that id in stationIdGlobal,
 * fetches all stations and packs the matching ones at the top of a six-column table. onPostExecute
 * runs on the UI thread: it reads rows up to the first null id, sets the updated-time label and
 * wires the spinner. Picking a different station writes its id to MainActivity.paramsOut[0], sets
 * MainActivity.flagFirstRun and recreates the activity.
 */
package br.com.quamero.agriclima;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestfulDataUpdateStation extends AsyncTask<String, Void, String[][]> {

    private static String TAG = "TG RestfulDataUpdateRain";
    private Context context;
    /**
     * Set in doInBackground and read by onPostExecute and by the spinner listener; it holds the id
     * of the station currently shown.
     */
    public String stationIdGlobal = "";
    /**
     * Name of the preselected station; it stays empty when no listed station has the current id.
     */
    String stationName = "";

    RestfulDataUpdateStation(Context context) {
        this.context = context;
    }


    @Override
    protected String[][] doInBackground(String[] params) {


        String [][] temp = new String [1][1];

        String meteoStationId = params[0];
        stationIdGlobal = meteoStationId;

        Log.v(TAG, "meteoStationId[" + meteoStationId + "]");

        final String sql1;

        try {

            sql1 = "http://weather-server.example/quamero/restTest03.php/" +
                    "GET/Meteo_Station/Id_Meteo_Station/0/" +
                    "%7B%7D" +
                    "/10000000/" +
                    "ASC/";

            JSONArray jsona = DbConnectJson.getJSONfromURL(sql1);

            JSONObject jsono;

            int flag;
            int count = 0;
            // One row per station returned, but only model "1" rows are filled, packed from row 0;
            // the rest stay null and mark the end for onPostExecute. If the fetch returns null,
            // this line throws and the outer catch returns the 1x1 placeholder. Its single null
            // cell also reads as the end, so the spinner ends up empty.
            temp = new String[jsona.length()] [6];

            // keep only stations of model "1"
            try {
                for (int i = 0; i < jsona.length(); i++) {
                    jsono = jsona.getJSONObject(i);

                    flag = (jsono.getString("Id_Meteo_Station_Model").compareTo("1"));

                    if (flag == 0) {
                        temp[count][0] = jsono.getString("Id_Meteo_Station");
                        temp[count][1] = jsono.getString("Ds_Meteo_Station");
                        temp[count][2] = jsono.getString("Id_Meteo_Station_Model");
                        temp[count][3] = jsono.getString("Nr_Latitude");
                        temp[count][4] = jsono.getString("Nr_Longitude");
                        temp[count][5] = jsono.getString("Id_Proprietario");

                        Log.v(TAG, "[" + i + "][" + count + "] " +  "dia:[" + temp[count][0] + "] chuvaDia:[" + temp[count][1] + "] chuvaMaxDia:[" +
                            temp[count][2] + "] data:[" + temp[count][3] + "] flagRightStation[" + flag + "]");

                        count++;
                    }
                    else {
                        Log.v(TAG, "meteoStationId:[" + meteoStationId + "] [" +   jsono.getString("Id_Meteo_Station") + "] flagRightStation[" + flag + "]");
                    }

                }
            }
            catch (JSONException e) {
                Log.w(TAG, "CRASHED JSONOBJECT Categorias");
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            Log.w(TAG, "CRASHED JSONOBJECT Thread");
            e.printStackTrace();
        }

        return temp;
    }

    @Override
    protected void onPostExecute(final String[][] weatherStation) {

        try {
            //find spinner object in actual activity
            final Activity activity = (Activity) context;

            Log.v(TAG, "onCreateOptionsMenu");
            List<String> lables = new ArrayList<>();

            int defaultSelect = 0;
            int itemPosition = 0;
            Log.v(TAG, "stationMe[" + stationIdGlobal + "] length[" +  weatherStation.length + "]");
            for (int i=0; i<weatherStation.length; i++){
                if (weatherStation[i][0] == null){//end of filled rows
                    // Setting i to the length ends the loop at the first null id, so only the
                    // packed rows become labels.
                    i = weatherStation.length;
                }
                else {
                    lables.add(weatherStation[i][1]);

                    //preselect the current station
                    if (weatherStation[i][0].compareTo(stationIdGlobal) == 0){
                        // itemPosition counts only the rows added, so it matches the spinner
                        // position.
                        defaultSelect = itemPosition;
                        stationName = weatherStation[i][1];
                    }
                    itemPosition++;
                }
            }

            //getting updated time
            // The current time is converted to whole seconds, which stays within int range until
            // 2038 for unixTime2String.
            String myTime = unixTime2String(String.valueOf(System.currentTimeMillis() / 1000), "dd/MM HH");

            //updating time label
            ((TextView) activity.findViewById(R.id.textView11)).setText(myTime + "h");

            final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, lables);

            // Drop down layout style - list view with radio button
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // With notify on change, add, remove or clear calls on the adapter refresh the spinner
            // at once.
            dataAdapter.setNotifyOnChange(true);

            // attaching data adapter to spinner
            final Spinner sItems = (Spinner) activity.findViewById(R.id.spinner_station_select);

            sItems.setAdapter(dataAdapter);
            // Setting the selection fires onItemSelected after layout, at times twice. The
            // flagFirstRun toggle makes the first call a no-op, and a later report of the station
            // already shown does not reload.
            sItems.setSelection(defaultSelect);

            // Setting item selected listener
            sItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                    // MainActivity.flagFirstRun is static, so its value carries across the
                    // activity recreate that a pick triggers.
                    if (!MainActivity.flagFirstRun) {
                        for (int i=0; i<weatherStation.length; i++){
                            // Stations are matched by name, so the first station with a duplicate
                            // name wins.
                            // A pick of the station already shown does not reload.
                            if (weatherStation[i][1] != null && sItems.getSelectedItem().toString().compareTo(weatherStation[i][1]) == 0
                                    && weatherStation[i][0].compareTo(stationIdGlobal) != 0){

                                // paramsOut[0] is static as well, so the chosen id outlives the
                                // activity instance that recreate tears down.
                                MainActivity.paramsOut[0] = String.valueOf(weatherStation[i][0]);

                                // Set before recreate, so the next onItemSelected call only clears
                                // the flag instead of reloading.
                                MainActivity.flagFirstRun = true;
                                activity.recreate();
                            }
                        }
                    }
                    else {
                        MainActivity.flagFirstRun = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                    // Only logs; the current station stays as it is.
                    Log.d(TAG, "NAO NAO NAO mudou spinner");
                }
            });


        }
        catch (Exception e) {
            Log.w(TAG, "CRASHED JSONOBJECT Thread");
            e.printStackTrace();
        }

    }

    /**
     * Parses int seconds and multiplies by 1000L so the product is computed as a long, then
     * formats in fixed GMT-3 whatever the device zone. Input above 2147483647 or not an integer
     * throws NumberFormatException, which the catch in onPostExecute logs.
     */
    public String unixTime2String(String inData, String dateFormat) {

        int loadedUnixTime = Integer.valueOf(inData);

        java.util.Date date = new java.util.Date(loadedUnixTime*1000L);

        SimpleDateFormat sdf = new java.text.SimpleDateFormat(dateFormat);

        sdf.setTimeZone(java.util.TimeZone.getTimeZone("GMT-3"));

        return sdf.format(date);
    }

}
