/*
 * Fetches a JSON array over HTTP and checks whether the device can reach the network.
 * getJSONfromURL sends a POST with no body, reads the whole reply as ISO-8859-1 text and parses it
 * as a JSONArray. It returns null when the connection, the read or the parse fails, so callers
 * test for null instead of catching. isConnectedInternet returns true only when the active network
 * exists, reports itself connected and one ping run as a child process succeeds.
 */
package br.com.quamero.agriclima;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class DbConnectJson {

    private static final String TAG = "TG DbConnectJson";

    /**
     * Static, so the update tasks call it without an instance. It blocks the calling thread until
     * the request completes and the full reply has been read.
     */
    public static JSONArray getJSONfromURL(String urlLink) {

        InputStream is = null;
        JSONArray jArray = null;
        String result = null;
        StringBuilder sb;

        //http post
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urlLink);
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
        } catch (Exception e) {
            Log.w(TAG, "Error in http connection [" + e.toString() +
                    "] will return empty string and abort");
            e.printStackTrace();
            return null;
        }

        //convert response to string
        try {
            // readLine drops the reply's own line endings and each line is re-appended with "\n",
            // so CRLF replies come back with plain newlines.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
            sb = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            result = sb.toString();
        } catch (Exception e) {
            Log.w(TAG, "Error converting result [" + e.toString() +
                    "] will return empty string and abort");
            return null;
        }
        //parse data

        try {
            // On a parse error jArray stays null, so this path also returns null, like the two
            // failures above.
            jArray = new JSONArray(result);
        } catch (JSONException e) {
            Log.w(TAG, "Error parsing data " + e.toString());
        }

        return jArray;
    }

    /**
     * With no active network, networkInfo is null and isConnected throws; the outer catch turns
     * that into false. A ping that cannot start or is interrupted leaves myPingInt at 0, which
     * also yields false.
     */
    public boolean isConnectedInternet(Context con) {
        boolean re = false;
        ConnectivityManager cm = (ConnectivityManager) con.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        try {
            re = networkInfo != null;
            boolean connected = networkInfo.isConnected();

            Runtime runtime = Runtime.getRuntime();

            int myPingInt = 0;
            try {
                // The ping target is a setting: the system property agriclima.pingHost, 8.8.8.8 by
                // default.
                Process proc1 = runtime.exec("/system/bin/ping -c 1 " +
                        System.getProperty("agriclima.pingHost", "8.8.8.8"));
                // waitFor blocks this thread until ping exits. Exit status 0 means a reply came
                // back, and any other status counts as failure.
                int returnVal = proc1.waitFor();
                proc1.destroy(); // closes the process's streams
                if (returnVal == 0) {
                    myPingInt = 1;//pass
                } else {
                    myPingInt = 0;//fail
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            return re && connected && myPingInt == 1;
        } catch (Exception ex){
            Log.w(TAG, "No network connection - return FALSE");
            return false;
        }
    }
}
