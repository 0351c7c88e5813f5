/*
 * Fetches an absolute URL with a GET in the background through ApiRequest.get. It passes the body,
 * or "" on failure, to the ResultCallback in onPostExecute.
 */
package com.ralnozo.sdkjar.http;

import android.os.AsyncTask;

public class SimpleGetTask extends AsyncTask<String, Void, String> {
    private ResultCallback callback;

    public SimpleGetTask(ResultCallback resultCallback) {
        callback = resultCallback;
    }

    protected String fetch(String... params) {
        // Only the first argument is used; executing with none throws
        // ArrayIndexOutOfBoundsException.
        return ApiRequest.get(params[0]);
    }

    protected void deliver(String result) {
        super.onPostExecute(result);
        if (this.isCancelled()) {
            this.cancel(true);
        }

        callback.onResult(result);
    }

    @Override
    protected String doInBackground(String... params) {
        return this.fetch(params);
    }

    @Override
    protected void onPostExecute(String result) {
        this.deliver(result);
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
    }
}
