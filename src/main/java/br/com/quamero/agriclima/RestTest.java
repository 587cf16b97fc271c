/*
 * Background task whose work step does nothing and returns null.
 */
package br.com.quamero.agriclima;

import android.os.AsyncTask;

public class RestTest extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... arg0) {
        return null;
    }
}
