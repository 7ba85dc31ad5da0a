/*
 * Builds a form string from the request's parameters and sends it on a background thread, as a
 * POST body or as a GET query. onPostExecute then hands the resulting string to the callback
 * together with requestType. Non-2xx statuses and IOExceptions are turned into small JSON objects
 * by getErrorResponse, so the callback gets a string in each case.
 */
package org.valrino.tracker;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends one HttpApi request off the main thread and hands the response body to the caller's
 * onHttpResponseReceived on the main thread, tagged with the request type given here. A non-2xx
 * answer, or a connection that fails, arrives as
 * {"httpErrorResponseCode": "<status>", "httpErrorResponseMessage": "<text>"}; a failed
 * connection has the status -1.
 */
public class SendHttpRequestTask extends AsyncTask<HttpApi, Void, String> {
    private final OnHttpResponseReceived callback;
    private final String requestType;

    public SendHttpRequestTask(OnHttpResponseReceived callback, String requestType) {
        this.callback = callback;
        this.requestType = requestType;
    }

    @Override
    protected String doInBackground(HttpApi... httpApis) {
        // Only the first request is used; callers pass exactly one to execute.
        HttpApi httpApi = httpApis[0];

        // The callers have already percent-encoded the values
        StringBuilder form = new StringBuilder();
        // For example, {emailAddress=a%40b} becomes "emailAddress=a%40b". Several pairs are joined
        // with "&" in HashMap iteration order.
        for (Map.Entry<String, String> parameter : httpApi.getParameters().entrySet()) {
            if (form.length() > 0)
                form.append("&");
            form.append(parameter.getKey()).append("=").append(parameter.getValue());
        }

        try {
            boolean isPost = httpApi.getMethod() == HttpApi.POST;
            // For GET, "?" and the form are appended only when the form is non-empty. For POST,
            // the URL stays bare and the form goes in the body.
            URL url = new URL(httpApi.getUrl() + (isPost || form.length() == 0 ? "" : "?" + form));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                if (isPost) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Closing the output stream finishes the body before getResponseCode sends the
                    // request and reads the status.
                    try (OutputStream outputStream = connection.getOutputStream()) {
                        outputStream.write(form.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }

                int responseCode = connection.getResponseCode();
                if (responseCode >= 200 && responseCode < 300)
                    return readAll(connection.getInputStream());

                Log.d(getClass().getSimpleName(), "HTTP " + responseCode + " from " + httpApi.getUrl());
                // getErrorStream can return null; readAll turns that into "".
                return getErrorResponse(String.valueOf(responseCode), readAll(connection.getErrorStream()));
            } finally {
                // Runs on both return paths after the body has been read, and also when an
                // IOException is on its way to the catch.
                connection.disconnect();
            }
        } catch (IOException exception) {
            Log.d(getClass().getSimpleName(), "Request failed: " + exception);
            // String.valueOf turns a null exception message into the text "null".
            return getErrorResponse("-1", String.valueOf(exception.getMessage()));
        }
    }

    @Override
    protected void onPostExecute(String httpResponse) {
        // Runs on the main thread, so the callback may touch views.
        callback.onHttpResponseReceived(requestType, httpResponse);
    }

    private static String getErrorResponse(String httpErrorResponseCode, String httpErrorResponseMessage) {
        HashMap<String, String> error = new HashMap<>();
        error.put("httpErrorResponseCode", httpErrorResponseCode);
        error.put("httpErrorResponseMessage", httpErrorResponseMessage);
        // JSONObject escapes quotes and newlines in the message, so the result always parses.
        return new JSONObject(error).toString();
    }

    private static String readAll(InputStream inputStream) throws IOException {
        if (inputStream == null)
            return "";
        try (InputStream in = inputStream) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Bytes are gathered until -1 and decoded only at the end. This keeps multi-byte UTF-8
            // characters intact even when a buffer boundary splits them.
            for (int count; (count = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, count);
            return bytes.toString("UTF-8");
        }
    }
}
