/*
 * Runs a request in the background and passes the reply to a ResultCallback in onPostExecute. With
 * two arguments (path, list) it posts a form through ImMessageApi.postForm. With any other count
 * it GETs the first argument through ApiRequest.getFromServer, so both paths are relative to
 * PushService.server. A null second or first argument gives "".
 */
package com.ralnozo.sdkjar.http;

import android.os.AsyncTask;

import java.util.List;

public class RequestTask extends AsyncTask<Object, Void, String> {
    private ResultCallback callback;

    public RequestTask(ResultCallback resultCallback) {
        callback = resultCallback;
    }

    protected String request(Object... params) {
        if (params.length == 2) {
            if (params[1] != null && params[1] != "") {
                String url = params[0].toString();
                List<NameValuePair> list = (List<NameValuePair>) params[1];

                return ImMessageApi.postForm(url, list);
            }
        } else {
            // Any arguments after the first are ignored here. Calling with no arguments throws
            // ArrayIndexOutOfBoundsException.
            if (params[0] != null && params[0] != "") {
                String url = params[0].toString();

                return ApiRequest.getFromServer(url);
            }
        }

        return "";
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
        return this.request(params);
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
