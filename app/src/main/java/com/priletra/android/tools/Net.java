package com.priletra.android.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Blocking HTTP(S) helpers over HttpURLConnection; call them off the main thread. A request that
 * fails (no connection, HTTP status 400 or above, timeout) throws IOException.
 */
public class Net {

    static final int CONNECT_TIMEOUT_MS = 15000;
    static final int READ_TIMEOUT_MS = 30000;

    /**
     * GET of the URL when formParams is null; otherwise POST of the pairs as an
     * application/x-www-form-urlencoded body. Returns the answer's text.
     */
    public static String getStringFromUrl(String url, List<StrPair> formParams) throws IOException {
        HttpURLConnection connection = open(url, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
        try {
            if (formParams != null) {
                send(connection, "POST", "application/x-www-form-urlencoded; charset=UTF-8", formBody(formParams));
            }
            return readText(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /** GET of the URL with the given timeouts in ms (0 = no limit). Returns the answer's text. */
    public static String getStringFromUrl(String url, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = open(url, connectTimeoutMs, readTimeoutMs);
        try {
            return readText(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /** Sends the JSON body with the given method (POST, PUT, DELETE). Returns the answer's text. */
    public static String getStringFromUrl(String url, String body, String method) throws IOException {
        HttpURLConnection connection = open(url, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
        try {
            send(connection, method, "application/json; charset=UTF-8", body);
            return readText(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends the JSON body with the given method and returns the connection, whose status the
     * caller checks before reading the answer with {@link #getStringFrom(HttpURLConnection)}.
     * Null when the request could not be sent.
     */
    public static HttpURLConnection getHttpURLConnection(String url, String body, String method) {
        try {
            HttpURLConnection connection = open(url, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
            send(connection, method, "application/json; charset=UTF-8", body);
            return connection;
        } catch (IOException e) {
            Util.log("Request " + method + " " + url + " failed: " + e, Util.LogType.ERROR);
            return null;
        }
    }

    /** Text of the answer of a sent connection; the connection is closed afterwards. */
    public static String getStringFrom(HttpURLConnection connection) throws IOException {
        try {
            return readText(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stream of the body of an https:// resource (an image), which the caller reads; null when it
     * can not be loaded.
     */
    public static InputStream getHttpsInputStream(String url) {
        try {
            return open(url, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS).getInputStream();
        } catch (IOException e) {
            Util.log("Can not load " + url + ": " + e, Util.LogType.ERROR);
            return null;
        }
    }

    private static HttpURLConnection open(String url, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        return connection;
    }

    private static void send(HttpURLConnection connection, String method, String contentType, String body) throws IOException {
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setDoOutput(true);
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
    }

    static String formBody(List<StrPair> pairs) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (StrPair pair : pairs) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
            if (pair.getValue() != null) {
                sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /** The UTF-8 text of the stream, which it closes. */
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
