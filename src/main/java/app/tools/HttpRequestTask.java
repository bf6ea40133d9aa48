/*
 * Runs one HTTP GET or POST on a background thread and hands the outcome to a ResultCallback on
 * the main thread. The static entry points pack url, method, body and "name:value" headers into a
 * string array, and doInBackground unpacks it, sends the request and encodes the response as one
 * string. onPostExecute then splits that string back into an integer code and a body for the
 * callback. If the connection ends on a different host than requested, the final URL is opened in
 * a browser instead, and the callback gets code 0 and null data.
 */
package app.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequestTask extends AsyncTask<String, Void, String> {

    private static final String TAG = HttpRequestTask.class.getName();

    /**
     * Applied to both the connect and the read phase, so a request can wait up to 7000 ms for
     * each.
     */
    private static int timeoutMillis = 7000;

    ResultCallback<String> callback = null;

    Context context;

    HttpRequestTask(Context cxt, ResultCallback<String> callback) {
        this.callback = callback;
        this.context = cxt;
    }

    public static void post(Context cxt, String url, String data, ResultCallback<String> callback) {
        postWithHeaders(cxt, url, data, null, callback);
    }

    /**
     * On API 11 and later, tasks run on the shared thread pool so several requests can run at
     * once; older releases use plain execute().
     */
    private static void runTask(HttpRequestTask task, String[] param) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        else
            task.execute(param);
    }

    public static void postWithHeaders(Context cxt, String url, String data, String[] headers,
            ResultCallback<String> callback) {
        int headerCount = headers == null ? 0 : headers.length;
        // Slots 0 to 2 hold url, method and body, and headers follow; for example, two headers
        // give an array of length 5.
        String[] param = new String[3 + headerCount];
        HttpRequestTask task = new HttpRequestTask(cxt, callback);
        param[0] = url;
        param[1] = "POST";
        param[2] = data;

        // Headers are passed as "name:value" entries after the url, method and body.
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                param[i + 3] = headers[i];
            }
        }

        runTask(task, param);
    }

    public static void get(Context cxt, String url, ResultCallback<String> callback) {
        String[] param = new String[3];
        param[0] = url;
        param[1] = "GET";
        // A null body makes doInBackground skip the output stream, so no request body is sent.
        param[2] = null;

        HttpRequestTask task = new HttpRequestTask(cxt, callback);
        runTask(task, param);
    }

    @Override
    protected String doInBackground(String... param) {

        String str = null;
        try {
            URL url = new URL(param[0]);
            String method = param[1];
            // Guards against callers that pass only url and method.
            String data = param.length > 2 ? param[2] : null;

            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            try {
                http.setConnectTimeout(timeoutMillis);
                http.setReadTimeout(timeoutMillis);
                http.setRequestMethod(method);
                http.setDoInput(true);

                if (param.length > 3) {
                    for (int i = 3; i < param.length; i++) {
                        String headerNameValue = param[i];
                        // Splits at the first colon, so "Accept:text/plain" becomes name "Accept"
                        // and value "text/plain", and later colons stay in the value. Nothing is
                        // trimmed, so "Accept: x" gives the value " x". An entry without a colon
                        // throws and is caught below, so the result is null.
                        int index = headerNameValue.indexOf(':');
                        if (index < 0) {
                            throw new RuntimeException("Invalid http request property "
                                    + headerNameValue);
                        }
                        String name = headerNameValue.substring(0, index);
                        String value = headerNameValue.substring(index + 1);
                        http.setRequestProperty(name, value);
                    }
                }

                // Output is enabled only for a non-empty body; a POST with "" sends no body.
                if (data != null && data.length() > 0) {
                    http.setDoOutput(true);

                    OutputStream outputStream = http.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(outputStream, "UTF-8"));
                    writer.write(data);
                    writer.flush();
                    writer.close();
                    outputStream.close();
                }

                http.connect();

                int ret = http.getResponseCode();

                // getResponseCode has already followed any redirects, so getURL() is the final
                // URL; a host change leaves str null.
                if (!url.getHost().equals(http.getURL().getHost())) {
                    // redirected to another host: open the final url in a browser
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(http.getURL().toString()));
                    if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(browserIntent);
                    }
                } else {
                    InputStream is = null;
                    // Only 200 reads the normal stream; every other code reads the error stream,
                    // which may be null.
                    if (ret == 200)
                        is = http.getInputStream();
                    else
                        is = http.getErrorStream();

                    // result is the three-digit response code, optionally followed by a space and the body
                    if (is != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder tmpStr = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            // Lines are joined without separators, so line breaks in the body are
                            // lost.
                            tmpStr.append(line);
                        }
                        // Code and body are joined by one space, e.g. 404 with body "x" gives "404
                        // x"; %3d pads codes below 100 to three characters.
                        str = String.format("%3d %s", ret, tmpStr.toString());
                    } else {
                        str = String.format("%3d", ret);
                    }
                }
            } finally {
                http.disconnect();
            }
        } catch (IOException e) {
            // Any failure leaves str null, which onPostExecute reports as code 0.
            Log.e(TAG, "Post error " + e.toString() + ":" + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Post error: " + e.toString());
            e.printStackTrace();
        }
        return str;
    }

    @Override
    protected void onPostExecute(String result) {
        if (callback != null) {
            int code = 0;
            // A null result keeps code 0 and passes null data.
            if (result != null) {
                if (result.length() >= 3) {
                    String codeStr = result.substring(0, 3);
                    // trim removes the padding that %3d adds for short codes.
                    code = Integer.parseInt(codeStr.trim());
                    if (result.length() > 3) {
                        // Skips the code and the space, e.g. "200 " becomes "", which is then
                        // turned into null.
                        result = result.substring(4);
                    } else {
                        result = null;
                    }
                }
                if (TextUtils.isEmpty(result)) {
                    result = null;
                }
            }
            // The callback runs on the main thread, since onPostExecute is called there.
            callback.onResult(code, result);
        }
    }
}
