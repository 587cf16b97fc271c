/*
 * Fetches the last five days of daily rain records, keeps those of one station and fills three
 * rows of five text views with date, daily rain and maximum rain. doInBackground builds a
 * time-window URL and copies matching records, in server order, into a string table. Dates are
 * formatted as day/month and rain values are rounded through string2Int. onPostExecute then writes
 * the table's first five rows on the UI thread. A failure at any step is logged, and whatever the
 * table holds by then is passed on.
 */
package br.com.quamero.agriclima;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestfulDataUpdateRain extends AsyncTask<String, Void, String[][]> {

    private static String TAG = "TG RestfulDataUpdateRain";
    int counter01 = 1;
    private Context context;
    private int Id_Area_Fazenda = -1;

    RestfulDataUpdateRain(Context context) {
        this.context = context;
    }


    @Override
    protected String[][] doInBackground(String[] params) {


        // This placeholder is what gets returned when the fetch fails: a null array makes
        // jsona.length() throw and the outer catch logs it. The 1x1 table then reaches
        // onPostExecute, where the first setText reads past its single column and no view changes.
        String [][] temp = new String [1][1];

        String meteoStationId = params[0];
        Log.v(TAG, "meteoStationId[" + meteoStationId + "]");

        final String sql1;

        try {

            long now = System.currentTimeMillis() / 1000;
            // The window runs from now minus 432,000 seconds (3600 * 24 * 5) to now, both in Unix
            // seconds, and the path asks for DESC order.
            sql1 = "http://weather-server.example/quamero/restTest03.php/" +
                    "GET/Meteo_Data_Join_step_02/Dt_Dia_7am/" +
                    (now - (3600 * 24 * 5)) +//5 days ago
                    "/%7B%7D/" +
                    now +//now
                    "/DESC/";

            JSONObject jsono;

            JSONArray jsona = DbConnectJson.getJSONfromURL(sql1);

            int flag;
            int count = 0;
            // Rows are sized for every record, and at least the five shown, but filled only for
            // the matching station. Rows past count stay null.
            temp = new String[Math.max(jsona.length(), 5)] [5];

            try {
                for (int i = 0; i < jsona.length(); i++) {
                    jsono = jsona.getJSONObject(i);

                    // compareTo returns 0 only for equal strings, so this is an exact,
                    // case-sensitive match on the station id.
                    flag = (jsono.getString("ID_Meteo_Station").compareTo(meteoStationId));

                    if (flag == 0) {
                        // Column layout: 0 date, 1 daily rain, 2 maximum rain, 3 station id;
                        // column 4 is never written.
                        temp[count][3] = jsono.getString("ID_Meteo_Station");

                        temp[count][1] = string2Int(jsono.getString("ChuvaDia"));
                        temp[count][2] = string2Int(jsono.getString("ChuvaMaxDia"));

                        // Dt_Dia_7am must fit an int of seconds, and the 1000L factor keeps the
                        // millisecond product in long range. The date is printed in fixed GMT-3,
                        // so a value at 02:00 UTC shows the previous day.
                        java.util.Date date = new java.util.Date(Integer.parseInt(jsono.getString("Dt_Dia_7am")) * 1000L);

                        SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd/MM");

                        sdf.setTimeZone(java.util.TimeZone.getTimeZone("GMT-3"));

                        temp[count][0] = sdf.format(date);

                        Log.v(TAG, "[" + i + "][" + count + "] " +  "dia:[" + temp[count][0] + "] chuvaDia:[" + temp[count][1] + "] chuvaMaxDia:[" +
                            temp[count][2] + "] data:[" + temp[count][3] + "]");

                        count++;
                    }
                    else {
                        Log.v(TAG, "meteoStationId[" + meteoStationId + "] [" +   jsono.getString("ID_Meteo_Station") + "] flagRightStation[" + flag + "]");
                    }

                }
            }
            catch (JSONException e) {
                // A bad record stops the loop; the rows filled before it are kept and returned.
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
    protected void onPostExecute(String[][] temp) {

        try {
            // The context must be an Activity; a failed cast is caught and logged like any other
            // error in this block.
            Activity activity = (Activity) context;

            TextView day01;
            TextView day02;
            TextView day03;
            TextView day04;
            TextView day05;
            TextView day01Date;
            TextView day02Date;
            TextView day03Date;
            TextView day04Date;
            TextView day05Date;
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

            day01Date = (TextView) activity.findViewById(R.id.textView71);
            day02Date = (TextView) activity.findViewById(R.id.textView72);
            day03Date = (TextView) activity.findViewById(R.id.textView73);
            day04Date = (TextView) activity.findViewById(R.id.textView74);
            day05Date = (TextView) activity.findViewById(R.id.textView75);

            // daily rain
            day01.setText(temp[0][1]);
            day02.setText(temp[1][1]);
            day03.setText(temp[2][1]);
            day04.setText(temp[3][1]);
            day05.setText(temp[4][1]);

            // daily max rain
            day01Max.setText(temp[0][2]);
            day02Max.setText(temp[1][2]);
            day03Max.setText(temp[2][2]);
            day04Max.setText(temp[3][2]);
            day05Max.setText(temp[4][2]);

            // dates
            day01Date.setText(temp[0][0]);
            day02Date.setText(temp[1][0]);
            day03Date.setText(temp[2][0]);
            day04Date.setText(temp[3][0]);
            day05Date.setText(temp[4][0]);
        }
        catch (Exception e) {
            Log.w(TAG, "CRASHED JSONOBJECT Thread");
            e.printStackTrace();
        }

    }

    /**
     * Splits the input on '|' into pairs and each pair on '+'; both are escaped because split
     * takes a regex, where they are operators. Keys 10, 11, 101 and 102 all write slot 0, so the
     * last matching pair wins and slots 1 to 3 stay null. Each pair needs a '+', since outLine[1]
     * is read for logging.
     */
    private String [] decodeInput (String in){

        String[] out = in.split("\\|");

        String[] outLine0 = new String[4];
        for (int i = 0; i < out.length; i++) {
            String[] outLine = out[i].split("\\+");
            Log.v(TAG, "[" + i + "]" +
                    "  [" + outLine[0] + "] " +
                    " [" + outLine[1] + "]"
            );

            switch (outLine[0]) {
                case "10":
                    outLine0[0] = outLine[1];
                    break;
                case "11":
                    outLine0[0] = outLine[1];
                    break;
                case "101":
                    outLine0[0] = outLine[1];
                    break;
                case "102":
                    outLine0[0] = outLine[1];
                    break;
            }
        }

        return outLine0;

    }

    /**
     * Rounds a decimal string to the nearest whole number, so "12.6" gives "13" and "2.4" gives
     * "2". Exactly "0.0", and text that is not a number, give "-"; "0" or "0.00" are still rounded
     * to "0".
     */
    public String string2Int(String in){

        String out = "-";
        try {

            if (in.compareTo("0.0") != 0) {
                out = String.valueOf(Math.round(Double.valueOf(in)));
            }
        }
        catch (NumberFormatException e){
            Log.w(TAG, "string2Int error warn: " + e.getMessage());
            e.printStackTrace();
        }
        return out;
    }
}
