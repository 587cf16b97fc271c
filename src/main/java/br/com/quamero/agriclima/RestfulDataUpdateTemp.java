package br.com.quamero.agriclima;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestfulDataUpdateTemp extends AsyncTask<String, Void, String[][]> {

    private static String TAG = "TG RestfulDataUpdateTemp";
    private Context context;

    RestfulDataUpdateTemp(Context contextPassed) {
        context =  contextPassed;
    }

    protected String[][] doInBackground(String[] params) {

        // Placeholder result if the request or parsing throws before the real array is built; its
        // single cell is null, so onPostExecute skips it.
        String[][] meteoOutputArray = new String[1][1];
        String userMeteoId = params[0];

        try {
            // The start time is now minus 7776000 s (90 days × 86400), in Unix seconds. %7D and
            // %23 are the percent-encoded '}' and '#', sent as literal path segments.
            String safeURLMeteoAll="http://meteo-server.example/api/rest05.php/GET/Meteo_Data_Feed_01/Dt_Meteo_Data/" +
                    Long.toString((System.currentTimeMillis() / 1000)-7776000) + "/%7D/"+
                    "Id_Meteo_Station/"+ userMeteoId +"/%23";

            JSONArray json = DbConnectJson.getJSONfromURL(safeURLMeteoAll);
            // Sized to the full response, and at least the five rows shown. Rows past iMax stay
            // all-null, and onPostExecute skips rows whose CSV cell is null.
            meteoOutputArray = new String[Math.max(json.length(), 5)][3];

            int i, iMax = 0;
            try {
                for(i=0; i < json.length(); i++) {

                    JSONObject jsono = json.getJSONObject(i);

                    // Only records whose station id matches the requested one exactly are kept;
                    // the others leave no gap because iMax advances only on a match.
                    if (jsono.getString("Id_Meteo_Station").compareTo(userMeteoId)==0) {
                        meteoOutputArray[iMax][0] = jsono.getString("Id_Meteo_Station");
                        meteoOutputArray[iMax][1] = jsono.getString("Dt_Meteo_Data");
                        meteoOutputArray[iMax][2] = jsono.getString("Ds_Meteo_Data_Csv");
                        iMax++;
                    }
                }
            } catch (JSONException ee) {
                Log.w(TAG, "CRASHED JSONOBJECT MaxMin");
                ee.printStackTrace();
            }

        } catch (Exception e) {
            Log.w(TAG, "CRASHED JSONOBJECT Thread");
            e.printStackTrace();
        }

        return(meteoOutputArray);

    }

    protected void onPostExecute(String[][] meteoOutputArray) {

        //NB: onPostExecute: código do método que será executado após doInBackground
        try {
            // The context must be an Activity; any other context throws here, and no view is
            // updated.
            Activity activity = (Activity) context;
            int i;
            String[][] currentMeteoData = new String[meteoOutputArray.length][5];
            double currentRain = 0.0, day30Rain = 0.0, current10DaysRain = 0.0, rainMaxLast10Days = 0.0;
            double[][] rainDailyDouble = new double[6][2]; //armazena aqui as totais e o máximo do ultimos 6 dias
            double[] rainDailyDoubleRecent = new double[92]; // a day each: the 90 days asked for, today, and a day turned since
            String[][] rain5Days = new String[6][3]; //aqui vai armazenar os últimos 5 dias mais o corrente, mas invertido (ímpar é sempre hj)
            String[] rainDaysLabel = new String[6];
            int rain5mm = 90; //inicial

            long unixTimeNow = (System.currentTimeMillis() / 1000);
            int unixTimeDayTemp;

            long unixTimeRecent5mm = 0;

            int maxTemp10Days = -1000, minTemp10Days = 2000, maxTemp = -1000, minTemp = 2000;
            boolean rain5mmLastDay = true;
            int tempMediaSum = 0;
            double rainRecent5mm = 0.0;
            String rainRecent5mmTime = "";
            String rainMaxTime = "";

            TextView textView91 = (TextView) activity.findViewById(R.id.textView91);
            TextView textView92 = (TextView) activity.findViewById(R.id.textView92);
            TextView textView93 = (TextView) activity.findViewById(R.id.textView93);
            TextView textView94 = (TextView) activity.findViewById(R.id.textView94);
            TextView textView95 = (TextView) activity.findViewById(R.id.textView95);

            TextView textView00 = (TextView) activity.findViewById(R.id.textView00); //last day rain
            TextView textView01 = (TextView) activity.findViewById(R.id.textView01);
            TextView textView02 = (TextView) activity.findViewById(R.id.textView02); //10-days rain
            TextView textView02a = (TextView) activity.findViewById(R.id.textView02a); //30-days rain
            TextView textView03 = (TextView) activity.findViewById(R.id.textView03);
            TextView textView04 = (TextView) activity.findViewById(R.id.textView04);

            TextView textView13 = (TextView) activity.findViewById(R.id.textView13);
            TextView textView14 = (TextView) activity.findViewById(R.id.textView14);
            TextView textView04a2 = (TextView) activity.findViewById(R.id.textView04a2);

            TextView textView51 = (TextView) activity.findViewById(R.id.textView51);
            TextView textView61 = (TextView) activity.findViewById(R.id.textView61);

            TextView textView53 = (TextView) activity.findViewById(R.id.textView53);
            TextView textView63 = (TextView) activity.findViewById(R.id.textView63);
            TextView textView63b = (TextView) activity.findViewById(R.id.textView63b);

            TextView textView31 = (TextView) activity.findViewById(R.id.textView31); //chuvas diarias
            TextView textView32 = (TextView) activity.findViewById(R.id.textView32);
            TextView textView33 = (TextView) activity.findViewById(R.id.textView33);
            TextView textView34 = (TextView) activity.findViewById(R.id.textView34);
            TextView textView35 = (TextView) activity.findViewById(R.id.textView35);

            TextView textView41 = (TextView) activity.findViewById(R.id.textView41); //maximos de chuva diarios
            TextView textView42 = (TextView) activity.findViewById(R.id.textView42);
            TextView textView43 = (TextView) activity.findViewById(R.id.textView43);
            TextView textView44 = (TextView) activity.findViewById(R.id.textView44);
            TextView textView45 = (TextView) activity.findViewById(R.id.textView45);

            TextView textView71 = (TextView) activity.findViewById(R.id.textView71); //data (dd/MM) de cada dia
            TextView textView72 = (TextView) activity.findViewById(R.id.textView72);
            TextView textView73 = (TextView) activity.findViewById(R.id.textView73);
            TextView textView74 = (TextView) activity.findViewById(R.id.textView74);
            TextView textView75 = (TextView) activity.findViewById(R.id.textView75);


            // Each record is parsed on its own, so one bad record is logged and skipped without
            // stopping the rest.
            for (i = 0; i < meteoOutputArray.length; i++) {

                if (meteoOutputArray[i][2]!=null) {
                    try {
                        currentMeteoData[i] = decodeInput(meteoOutputArray[i][2]);
                        // Record times are Unix seconds; the 30-, 10- and 1-day windows below are
                        // measured back from unixTimeNow.
                        long timeTemp = Long.valueOf(meteoOutputArray[i][1]);
                        double rainTemp = Double.valueOf(currentMeteoData[i][4]);

                        if (unixTimeNow - timeTemp < 30 * 86400) {
                            if (rainTemp > 0) {
                                day30Rain = day30Rain + rainTemp;
                            }
                        }
                        if (unixTimeNow - timeTemp < 10 * 86400) {
                            if (rainTemp > 0) {
                                current10DaysRain = current10DaysRain + rainTemp;
                                if (rainTemp>rainMaxLast10Days) {
                                    rainMaxLast10Days = rainTemp;
                                    rainMaxTime = unixTime2String(meteoOutputArray[i][1],"dd/MM HH"); //reg com dia/mês e hora
                                    dateDiffHuman(meteoOutputArray[i][1],"D");
                                }
                            }
                        }
                        if (unixTimeNow - timeTemp < 1 * 86400) {
                            if (rainTemp > 0) {
                                currentRain = currentRain + rainTemp;
                            }
                        }
                        // Keeps the latest record above 5 mm by timestamp, whatever order the
                        // records arrive in.
                        if (rainTemp>5) { //se a chuva em algum registro foi maior que 5mm a data/hora desse evento com 5mm ou mais é armazenada
                            if (timeTemp>unixTimeRecent5mm) { //fica armazenado a data onde choveu mais que 5mm no último evento
                                unixTimeRecent5mm = timeTemp;
                                rainRecent5mmTime = unixTime2String(Long.toString(timeTemp),"dd/MM HH"); //reg com dia/mês e hora
                                rainRecent5mm = rainTemp;
                            }
                        }

                        // Index 1 holds the rounded field 11 and index 0 the rounded field 10 from
                        // decodeInput; a missing field makes valueOf throw, and the record is
                        // skipped.
                        int minTempTemp = Integer.valueOf(currentMeteoData[i][1]);
                        int maxTempTemp = Integer.valueOf(currentMeteoData[i][0]);

                        if (unixTimeNow - timeTemp < 10 * 86400) {
                            minTemp10Days = Math.min(minTemp10Days,minTempTemp);
                            maxTemp10Days = Math.max(maxTemp10Days,maxTempTemp);
                            tempMediaSum = tempMediaSum + (minTempTemp+maxTempTemp)/2;
                        }

                        if (unixTimeNow - timeTemp < 1 * 86400) {
                            minTemp = Math.min(minTemp,minTempTemp);
                            maxTemp = Math.max(maxTemp,maxTempTemp);
                        }

                        //LET'S NOW COMPUTE THE LAST 5 DAYS MAXIMUM VALUES AND REVERSING WITH "FOR"
                        long unixTimeNowFullDate = 10800 + 86400*Math.round((unixTimeNow/86400)-.499); // just to be sure about we really are with Zero UnixTime = Midnight
                        // Day offset of the record from that boundary: 0 for the most recent day,
                        // 1 for the one before, and so on.
                        unixTimeDayTemp = unixTimeDay(unixTimeNowFullDate - timeTemp);

                        rainDailyDoubleRecent[unixTimeDayTemp] = rainDailyDoubleRecent[unixTimeDayTemp] + rainTemp;
                        // rain5mm is set once, by the first day index whose running total reaches
                        // 5 mm in record order. It stays 90 when no day reaches it.
                        if ((rainDailyDoubleRecent[unixTimeDayTemp]>=5) && (rain5mmLastDay)) {
                            rain5mmLastDay = false; //just to loop once for the first occurrence
                            rain5mm = unixTimeDayTemp;
                        }

                        Log.d(TAG, "i[" + i + "]" +
                                "  unixTimeNowFullDate[" + unixTimeNowFullDate + "]" +
                                " unixtimeNow[" + unixTimeNow + "]" +
                                " unixTimeDayTemp[" + unixTimeDayTemp + "]" +
                                " timeTemp[" + timeTemp + "]" +
                                " arrayLength[" + meteoOutputArray.length + "]" +
                                " rainDailyDouble[" + rainDailyDoubleRecent[unixTimeDayTemp] + "]" +
                                " rain5mmLastDay[" + rain5mm + "]");
                        // Only records in the five days before the boundary, and not after it,
                        // fill the per-day arrays. That keeps indexes 0..4 within the six slots.
                        if ((unixTimeNowFullDate - timeTemp < 5 * 86400) && (timeTemp <= unixTimeNowFullDate)) { //somente para os 5 ultimos dias
                            rainDaysLabel[unixTimeDayTemp] = unixTime2String(timeTemp + 10800, "dd/MM");
                            rainDailyDouble[unixTimeDayTemp][0] = rainDailyDouble[unixTimeDayTemp][0] + rainTemp; //somatório do dia no vetor apropriado
                            rainDailyDouble[unixTimeDayTemp][1] = Math.max(rainTemp,rainDailyDouble[unixTimeDayTemp][1]); //máximo do dia no vetor apropriado
                        }

                    } catch (Exception ee) {
                        Log.w(TAG, "Erro parseando data OU chuva: " + ee.getLocalizedMessage());
                        ee.printStackTrace(); // I am just printing the stack trace to see the exception details.
                    }
                }
            }

            // Row 0 must have decoded; if it did not, this throws, and none of the text views
            // below are set.
            int firstRecordRain = (int) Math.round(Double.valueOf(currentMeteoData[0][4])); //chuva do primeiro registro

            // AGORA REVERTE P/ PODERMOS MONTAR CORRETAMENTE A DATA DE HOJE PARA OS ÚLTIMOS 5 DIAS + HOJE
            for (i=0;i<5;i++) {

                rain5Days[i][0] = rainDaysLabel[i];
                rain5Days[i][1] = toIntStringScratch(rainDailyDouble[i][0]); //chuvas dos últimos 5 dias
                rain5Days[i][2] = toIntStringScratch(rainDailyDouble[i][1]); //máximos dos últimos 5 dias

                Log.v(TAG, "[" + i + "] rain5Days time[" + rain5Days[i][0] + "]" + " total[" + rain5Days[i][1] + "]" + " max[" + rain5Days[i][2] + "]");

            }

            int tempMedia = tempMediaSum / 240; // como salva media e max e min, dividimos por 240 ao invés de 480 (10*24*2)

            /* ******************************************** */
            /*                MONTA TELA INICIAL            */
            /* ******************************************** */

            textView91.setText(meteoOutputArray[0][2]);
            // Rows past the returned records are null, so their views are emptied.
            textView92.setText(meteoOutputArray[1][2]);
            textView93.setText(meteoOutputArray[2][2]);
            textView94.setText(meteoOutputArray[3][2]);
            textView95.setText(meteoOutputArray[4][2]);

            textView00.setText(String.valueOf((int) currentRain)); //24h - direita
            textView01.setText(String.valueOf(firstRecordRain));
            textView02.setText(String.valueOf((int) current10DaysRain));    //10d
            textView02a.setText(String.valueOf((int) day30Rain));    //30d

            textView03.setText(String.valueOf((int) rainMaxLast10Days));
            textView04.setText(String.valueOf((int) rainRecent5mm));

            textView13.setText(rainMaxTime + "h");
            textView14.setText(rainRecent5mmTime + "h"); //"22/02"

            textView04a2.setText(String.valueOf(rain5mm)); //01 quer dizer ontem

            textView51.setText(String.valueOf(maxTemp)); //temperaturas do último dia
            textView61.setText(String.valueOf(minTemp));
            textView53.setText(String.valueOf(maxTemp10Days)); //temperaturas dos últimos 10 dias
            textView63.setText(String.valueOf(minTemp10Days));
            textView63b.setText(String.valueOf(tempMedia)); //média dos últimos 10 dias

            // Slot 4 is the oldest day, so views 31..35 run from oldest to most recent.
            textView31.setText(rain5Days[4][1]); //chuvas em ordem cres de tempo
            textView32.setText(rain5Days[3][1]); //a meio temp atrás
            textView33.setText(rain5Days[2][1]); //etc...
            textView34.setText(rain5Days[1][1]);
            textView35.setText(rain5Days[0][1]);

            textView41.setText(rain5Days[4][2]); //maxchuvas em ordem cres de tempo
            textView42.setText(rain5Days[3][2]); //a meio temp atrás
            textView43.setText(rain5Days[2][2]); //etc...
            textView44.setText(rain5Days[1][2]);
            textView45.setText(rain5Days[0][2]);

            textView71.setText(rain5Days[4][0]); //data (dd/MM) de cada dia
            textView72.setText(rain5Days[3][0]);
            textView73.setText(rain5Days[2][0]);
            textView74.setText(rain5Days[1][0]);
            textView75.setText(rain5Days[0][0]);

        } catch (Exception ee) {
            Log.w(TAG, "CRASHED JSONOBJECT Thread");
            ee.printStackTrace();
        }}

    private String[] decodeInput(String a) {
        // Input is '|'-separated items, each "key+value". An item without '+' throws at the log
        // line below.
        String curItem[] = a.split("\\|");
        String sItem[] = new String[5];
        for (int i=0;i<curItem.length;i++) {
            String sItemTemp[] = curItem[i].split("\\+");

            Log.v(TAG, "[" + i + "]  [" + sItemTemp[0] + "]  [" + sItemTemp[1] + "]");

            // Keys not listed are ignored. A key absent from the input leaves its slot null.
            switch (sItemTemp[0]) {
                case "101":
                    sItem[2] = sItemTemp[1];
                    break;

                case "102":
                    sItem[3] = sItemTemp[1];
                    break;

                case "3":
                    // Normalising through Double makes a non-numeric value throw here rather than
                    // later.
                    sItem[4] = String.valueOf(Double.valueOf(sItemTemp[1]));
                    break;

                case "10":
                    // Rounded to a whole number so the caller can parse it with Integer.valueOf.
                    sItem[0] = String.valueOf(Math.round(Double.valueOf(sItemTemp[1])));
                    break;

                case "11":
                    sItem[1] = String.valueOf(Math.round(Double.valueOf(sItemTemp[1])));
                    break;
            }
        }
        return (sItem);
    }

    private String unixTime2String(String time, String format) {
        // To convert UnixTime to Application Formatted Date..
        int iTime = Integer.valueOf(time);
        Date date = new Date(iTime * 1000L); // *1000 is to convert seconds to milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat(format); // the format of your date
        // A fixed GMT-3 offset matches the 10800 s shift used for day boundaries, independent of
        // the device zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT-3")); // give a timezone reference for formatting
        return sdf.format(date);

    }

    private String unixTime2String(long uTime, String format) {
        return unixTime2String(String.valueOf(uTime),format);
    }

    public String unixTime2String(int iTime, String format) {
        return unixTime2String(String.valueOf(iTime),format);
    }

    private int unixTimeDay(long unixTimeDiff) {
        // Removes the 3 h shift, then divides; integer division truncates toward zero. Example:
        // 100800 gives 90000/86400 = 1.
        return (int) Math.floor((unixTimeDiff-10800)/86400);
    }

    public int unixTimeDay(int unixTimeDiff) {
        return (int) Math.floor((unixTimeDiff-10800)/86400);
    }

    public String toIntString(double numberD) { // rounds with .499 to integer to minimize error and return as a string
        // Adding 0.499 and truncating rounds up only above .501: 2.5 gives "2", 2.6 gives "3".
        // Negative values truncate toward zero.
        return String.valueOf((int) (0.499 + numberD));
    }

    public String toIntString(int numberD) { // to keep compatibility
        return String.valueOf(numberD);
    }

    public String toIntStringScratch(double numberD) { // rounds with .499 to integer to minimize error and return as a string, leaving a hiphen if zero
        String numberS;
        // Exactly zero shows "-" instead of "0"; small positive totals such as 0.3 still show "0".
        if (numberD==0.0) {
            numberS = "-";
        } else {
            numberS = String.valueOf((int) (0.499 + numberD));
        }
        return numberS;
    }

    public String toIntStringScratch(int numberD) { // to keep compatibility
        return toIntStringScratch((double) numberD);
    }

    public String dateDiffHuman(int unixTime1, int unixTime2, String tunit) { // difference in whole days; tunit is not used
        int scale = 86400; // 86400 sec/day
        // The division is integer, so the difference is truncated to whole days before round and
        // abs. Example: 129600 s gives 1.
        return String.valueOf(Math.round(Math.abs((unixTime1 - unixTime2)/scale)));
    }

    public String dateDiffHuman(String unixTime1, String tunit) {
        // Seconds since the epoch narrowed to int for the int overload.
        int unixTime2 = (int) (System.currentTimeMillis() / 1000L);
        return dateDiffHuman(Integer.valueOf(unixTime1), unixTime2, tunit);
    }

    public String dateDiffHuman(String unixTime1, String unixTime2, String tunit) {
        return dateDiffHuman(Integer.valueOf(unixTime1), Integer.valueOf(unixTime2), tunit);
    }

}
