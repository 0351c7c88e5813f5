/*
 * Runs a form POST to an absolute URL off the main thread and hands the reply to a ResultCallback
 * in onPostExecute. The arguments are a URL and a NameValuePair list. Any other argument count, or
 * a null list, gives "" without a request.
 */
package com.ralnozo.sdkjar.http;

import android.os.AsyncTask;

import java.util.List;

public class PostListTask extends AsyncTask<Object, Void, String> {
    private ResultCallback callback;

    public PostListTask(ResultCallback resultCallback) {
        callback = resultCallback;
    }

    protected String postList(Object... params) {
        if (params.length == 2 && params[1] != null && params[1] != "") {
            String url = params[0].toString();
            // This is an unchecked cast: a second argument that is not a list throws
            // ClassCastException on the background thread.
            List<NameValuePair> list = (List<NameValuePair>) params[1];

            return ImMessageApi.postAbsoluteForm(url, list);
        } else {
            return "";
        }
    }

    protected void deliver(String result) {
        super.onPostExecute(result);
        if (this.isCancelled()) {
            this.cancel(true);
        }

        callback.onResult(result);
    }

    @Override
    protected String doInBackground(Object... params) {
        return this.postList(params);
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
