/*
 * Shows a chart page for one weather station in the screen's web view. doInBackground only records
 * the station id passed to execute and returns a placeholder. onPostExecute then runs on the UI
 * thread and loads the chart URL built from that id, with the page scaled to fit the view.
 */
package br.com.quamero.agriclima;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import java.text.SimpleDateFormat;

public class RestfulDataUpdateGraph extends AsyncTask<String, Void, String[][]> {

    private static String TAG = "TG RestfulDataUpdateTemp";
    int counter01 = 1;
    private Context context;
    private int Id_Area_Fazenda = -1;
    private String meteoStationId = "1";


    RestfulDataUpdateGraph(Context context) {
        this.context = context;
    }


    @Override
    protected String[][] doInBackground(String[] params) {

        // params[0] must be present; the field keeps its default "1" only until this runs.
        meteoStationId = params[0];

        return new String [1][1];
    }

    @Override
    protected void onPostExecute(String[][] temp) {

        // draw graph on chart
        try {

            //1 - update chart
            WebView webView01 = (WebView) ((Activity) context).findViewById(R.id.webView01);
            String urlWebView01 = "http://weather-server.example/meteo/sensorIntegratePesslChart.php?Nr_Record_Count=10&Ds_Time_Period=d&Id_Meteo_Station=" + meteoStationId;

            // Overview mode with a wide viewport zooms the page out so its full width fits the
            // view.
            webView01.getSettings().setLoadWithOverviewMode(true);
            webView01.getSettings().setUseWideViewPort(true);
            try {
                webView01.loadUrl(urlWebView01);
            }catch (Exception e){
                Log.w(TAG, "webView ERROR: " + e.getMessage());
                e.printStackTrace();
            }

        }
        catch (Exception e) {
            Log.w(TAG, "CRASHED JSONOBJECT Thread");
            e.printStackTrace();
        }

    }

    /**
     * Parses whole seconds as an int and multiplies by 1000L, so 1,700,000,000 becomes
     * 1,700,000,000,000 ms without int overflow. The result is formatted in fixed GMT-3, not the
     * device zone.
     */
    public String unixTime2String(String inData, String dateFormat) {

        int loadedUnixTime = Integer.valueOf(inData);

        java.util.Date date = new java.util.Date(loadedUnixTime*1000L);

        SimpleDateFormat sdf = new java.text.SimpleDateFormat(dateFormat);

        sdf.setTimeZone(java.util.TimeZone.getTimeZone("GMT-3"));

        return sdf.format(date);
    }
}
