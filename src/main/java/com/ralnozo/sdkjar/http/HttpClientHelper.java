/*
 * Sends all HTTP traffic through one OkHttpClient that is built lazily with 5-second connect and
 * read timeouts. get, postFile and both upload methods go through post, which calls execute with
 * logging on. postForm builds a form body, calls execute with logging off and logs the parameters
 * itself. execute returns the response body only for a 2xx status, and "" for any other status, an
 * empty body or any exception, so callers cannot tell these cases apart. Upload forms are signed
 * with the MD5 of the app id followed by a timestamp.
 */
package com.ralnozo.sdkjar.http;

import com.ralnozo.sdkjar.SdkAuthenticator;
import com.ralnozo.sdkjar.data.AuthStore;
import com.ralnozo.sdkjar.im.SdkUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class HttpClientHelper {
    /**
     * Shared by every call and built on first use by getClient.
     */
    private static OkHttpClient client;

    /**
     * A null body makes execute send a GET.
     */
    public static String get(String url) {
        return post(url, null);
    }

    public static String uploadFile(String url, String filePath) {
        return uploadFileWithProgress(url, filePath, null);
    }

    /**
     * The body is a multipart form with appid, timestamp, sign and the file part; with a
     * callback, the file part reports its progress.
     */
    public static String uploadFileWithProgress( String url, String filePath, ProgressCallback progressCallback ) {
        RequestBody requestBody = null;

        // The sign is the MD5 of the app id followed by this millisecond timestamp. The same
        // timestamp is also sent as its own form field.
        long timestamp = System.currentTimeMillis();
        String appId = AuthStore.getAppId(SdkAuthenticator.appContext);
        String sign = SdkUtils.md5(appId + timestamp);

        File file = new File(filePath);

        // This is a plain body over the whole file. It is swapped for the counting body only when
        // a callback is given.
        RequestBody filePart = RequestBody.create(MediaType.parse("file/*"), file);
        if (progressCallback != null) {
            filePart = createProgressBody(MediaType.parse("file/*"), file, progressCallback);
        }
        requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("appid", AuthStore.getAppId(SdkAuthenticator.appContext))
                .addFormDataPart("timestamp", "" + timestamp)
                .addFormDataPart("sign", sign)
                .addFormDataPart("bbb", file.getName())
                .addFormDataPart("aaa", file.getName(), filePart)
                .build();

        return post(url, requestBody);
    }

    /**
     * Any exception, such as a null list or a null name or value, yields "". The parameters are
     * logged here, so execute is told not to log again.
     */
    public static String postForm(String url, List<NameValuePair> list) {
        long requestTime = System.currentTimeMillis();

        String result = "";

        try {
            FormBody.Builder builder = new FormBody.Builder();

            // A null list throws a NullPointerException here, and the catch below turns it into
            // "".
            for (int j = 0; j < list.size(); j++) {
                NameValuePair nameValuePair = list.get(j);
                builder.add(nameValuePair.getName(), nameValuePair.getValue());
            }

            RequestBody requestBody = builder.build();

            result = execute( url, requestBody, false );
        } catch (Exception e) {
            e.getMessage();
            result = "";
        }

        // The elapsed time covers building the form and the whole call. The parameters are logged
        // even when the result is empty.
        requestTime = System.currentTimeMillis() - requestTime;
        RequestLogger.logRequestParams( url, list, requestTime, result );

        return result;
    }

    private static String post( String url, RequestBody body ) {
        return execute( url, body, true );
    }

    private static String execute(String url, RequestBody body, boolean logging) {
        long requestTime = System.currentTimeMillis();

        String result = "";

        try {
            OkHttpClient client = getClient();
            // Request.Builder.url throws on a URL that is not HTTP or HTTPS, and the catch below
            // turns that into "".
            Request.Builder builder = new Request.Builder().url(url);

            if (body != null) {
                builder.post(body);
            }

            Request request = builder.build();

            Call call = client.newCall(request);
            Response response = call.execute();

            // A non-2xx status leaves the result as "" even when the server sent a body.
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    result = response.body().string();
                }
            }
            // Releases the response. On success, string() has already read the body.
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (logging) {
            requestTime = System.currentTimeMillis() - requestTime;
            RequestLogger.logResult( url, requestTime, result );
        }

        return result;
    }

    private static OkHttpClient getClient() {
        // The 5000 ms limits apply to the connect and to each read, not to the call as a whole.
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(5000, TimeUnit.MILLISECONDS)
                    .readTimeout(5000, TimeUnit.MILLISECONDS)
                    .build();
        }

        return client;
    }

    // Streams the file in 2048-byte chunks and reports the percentage written after each chunk
    private static RequestBody createProgressBody(final MediaType mediaType, final File file, final ProgressCallback progressCallback) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) {
                try {
                    Source source = Okio.source(file);
                    Buffer buf = new Buffer();
                    // Progress is the share of bytes written so far. For a 5000-byte file the
                    // callback gets 40, 81 and then 100, because integer division drops the
                    // fraction (2048*100/5000 = 40).
                    Long total = contentLength();

                    Long remaining = total;

                    long readCount;
                    long progress1 = 0;

                    // An empty file never enters the loop, so no progress is reported and the zero
                    // length is never used as a divisor.
                    while ((readCount = source.read(buf, 2048)) != -1) {
                        sink.write(buf, readCount);
                        long length = contentLength();
                        remaining -= readCount;

                        progress1 = (length - remaining) * 100 / contentLength();

                        progressCallback.onProgress( progress1, file.getAbsolutePath() );
                    }
                    source.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Sends the file as the raw request body, with no multipart fields and no sign.
     */
    public static String postFile(String url, String filePath) {
        RequestBody requestBody = null;

        File file = new File(filePath);

        requestBody = RequestBody.create(MediaType.parse("file/*"), file);

        return post(url, requestBody);
    }
}
