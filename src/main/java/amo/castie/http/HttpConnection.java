/*
 * Wraps one HttpURLConnection request. The setters store the method, timeouts, redirect policy,
 * headers and an optional body, and execute() opens the connection, applies them, sends the body
 * and buffers the whole response as a string. Read getResponseCode and getResponseString only
 * after execute(); before that they return 0 and "".
 */
package amo.castie.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request: set it up, execute(), then read the response code and body.
 */
public class HttpConnection {

    public enum Method {GET, POST}

    private final URI uri;
    private Method method = Method.GET;
    /**
     * Both start at 0, which HttpURLConnection treats as no timeout, unless they are set by the
     * three-argument newInstance or by setConnectTimeout.
     */
    private int connectTimeout, readTimeout;
    private boolean followRedirects = true;
    private String payload;
    /**
     * Insertion-ordered; setting the same name again replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private int responseCode;
    private String response = "";

    private HttpConnection(URI uri) {
        this.uri = uri;
    }

    public static HttpConnection newInstance(URI uri) {
        return new HttpConnection(uri);
    }

    /** Timeouts in milliseconds. */
    public static HttpConnection newInstance(URI uri, int connectTimeout, int readTimeout) {
        HttpConnection con = new HttpConnection(uri);
        con.connectTimeout = connectTimeout;
        con.readTimeout = readTimeout;
        return con;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public void setConnectTimeout(int ms) {
        connectTimeout = ms;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /** The body is "" when the server answers with an error or it cannot be read. */
    public void execute() throws IOException {
        // Failures before a status arrives, such as a refused connection or a timeout, propagate
        // as IOException, and the finally block still disconnects.
        HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
        try {
            c.setRequestMethod(method.name());
            c.setInstanceFollowRedirects(followRedirects);
            c.setConnectTimeout(connectTimeout);
            c.setReadTimeout(readTimeout);
            for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            // A body turns on output and is sent as UTF-8 bytes; with no payload nothing is
            // written.
            if (payload != null) {
                c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                out.write(payload.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            responseCode = c.getResponseCode();
            try {
                // HttpURLConnection throws here for error statuses such as 404, so these leave the
                // body as "" while responseCode keeps the status.
                InputStream in = c.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                in.close();
                // Decoded as UTF-8 whatever charset the server declares.
                response = body.toString("UTF-8");
            } catch (IOException e) {
                response = "";
            }
        } finally {
            c.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseString() {
        return response;
    }
}
