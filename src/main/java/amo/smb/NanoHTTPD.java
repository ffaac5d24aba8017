/*
 * Wraps a nanohttpd 2.3.1 server. Each request is turned into the 1.x call serve(uri, method,
 * Properties...), and the Response that call returns is converted back by send. The default serve
 * maps the URI onto a file under the root directory and answers it whole or as one byte range.
 * Running state goes out through setRunning: true once the constructor has bound the port, and
 * false when the accept loop ends, which stop() brings about.
 */
package amo.smb;

import amo.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * The NanoHTTPD 1.x API the proxies are written against: the constructor binds and starts the server,
 * serve() answers each request with a Response carrying a string status. The HTTP work is handed on to
 * nanohttpd 2.3.1 (fi.iki.elonen).
 */
public class NanoHTTPD {
    /**
     * Each status string begins with its three-digit code, and send parses those first three
     * characters into the numeric status, so any new value must keep that form.
     */
    public static final String HTTP_OK = "200 OK", HTTP_PARTIALCONTENT = "206 Partial Content",
            HTTP_FORBIDDEN = "403 Forbidden", HTTP_NOTFOUND = "404 Not Found",
            HTTP_RANGE_NOT_SATISFIABLE = "416 Requested Range Not Satisfiable";
    public static final String MIME_PLAINTEXT = "text/plain", MIME_DEFAULT_BINARY = "application/octet-stream";

    /** File extension to MIME type, from nanohttpd's table. */
    protected static Hashtable<String, String> theMimeTypes =
            new Hashtable<String, String>(fi.iki.elonen.NanoHTTPD.mimeTypes());

    private final fi.iki.elonen.NanoHTTPD server;
    private final File myRootDir;
    /**
     * Set only after server.start returns; volatile because the accept thread reads it when its
     * loop ends.
     */
    private volatile boolean started;

    /** Binds port and starts answering on daemon threads; throws when the port cannot be bound. */
    public NanoHTTPD(int port, File wwwroot) throws IOException {
        myRootDir = wwwroot;
        server = new fi.iki.elonen.NanoHTTPD(port) {
            @Override
            public Response serve(String uri, Method method, Map<String, String> headers,
                                  Map<String, String> parms, Map<String, String> files) {
                return send(NanoHTTPD.this.serve(uri, method.name(), props(headers), props(parms), props(files)));
            }

            @Override
            protected boolean useGzipWhenAccepted(Response r) {
                // Responses go out uncompressed, so the bytes sent match the Content-Length and
                // Content-Range that serveFile declares.
                return false;
            }

            @Override
            protected ServerRunnable createServerRunnable(int timeout) {
                return new ServerRunnable(timeout) {
                    @Override
                    public void run() {
                        super.run();
                        // Runs when the accept loop ends, as after stop(). If binding failed, the
                        // loop ends before started is set, so no false is reported for a server
                        // that never reported true.
                        if (started) setRunning(false);
                    }
                };
            }
        };
        // The true flag makes the server threads daemons, so they do not keep the JVM alive.
        server.start(fi.iki.elonen.NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        started = true;
        setRunning(true);
    }

    /** Told when the server has started and when its accept loop has ended. */
    protected void setRunning(boolean running) {
        SambaProxyService.setRunning(running);
    }

    public void stop() {
        // Closing the server ends its accept loop, which then reports false through setRunning.
        server.stop();
    }

    /** uri is percent-decoded; header names are lower case; parms holds the query and form values. */
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        // Ignores the method, parameters and files; overriding serve replaces this mapping onto
        // myRootDir.
        return serveFile(uri, header, myRootDir, true);
    }

    /** Serves a file under homeDir, with single byte ranges (200, 206, 416, 404, 403). */
    public Response serveFile(String uri, Properties header, File homeDir, boolean allowDirectoryListing) {
        // Only these literal sequences are refused: a path such as /a/../b is forbidden, while a
        // name such as /a/..b passes.
        if (uri.startsWith("..") || uri.endsWith("..") || uri.contains("../"))
            return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Won't serve ../ for security reasons.");
        File f = new File(homeDir, uri);
        if (!f.isFile())
            return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
        try {
            String mime = null;
            int dot = f.getName().lastIndexOf('.');
            // The extension after the last dot is looked up in lower case, so Movie.MKV uses mkv.
            // A miss falls back to Utils.getMime, and an empty result from it becomes
            // octet-stream.
            if (dot >= 0) mime = theMimeTypes.get(f.getName().substring(dot + 1).toLowerCase());
            if (mime == null) mime = Utils.getMime(f.getName());
            if (mime.equals("")) mime = MIME_DEFAULT_BINARY;

            // The hex form of the hash of path, modification time and length joined as text, so it
            // changes when any of the three changes.
            String etag = Integer.toHexString((f.getAbsolutePath() + f.lastModified() + f.length()).hashCode());
            long startFrom = 0, endAt = -1, fileLen = f.length();
            String range = header.getProperty("range");
            if (range != null && range.startsWith("bytes=")) {
                String r = range.substring("bytes=".length());
                int minus = r.indexOf('-');
                try {
                    // Only a start before the dash is parsed. For bytes=100- the start becomes 100
                    // and the empty end throws, which leaves endAt at -1; a form such as
                    // bytes=-500 leaves both defaults.
                    if (minus > 0) {
                        startFrom = Long.parseLong(r.substring(0, minus));
                        endAt = Long.parseLong(r.substring(minus + 1));
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            Response res;
            // A start at or past the end, such as bytes=1000- on a 1000-byte file, gets 416 with
            // an empty body.
            if (range != null && startFrom >= fileLen) {
                res = new Response(HTTP_RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
            } else {
                // An open or too large end is clamped to the last byte: bytes=100- on a 1000-byte
                // file serves 100-999 with Content-Length 900.
                if (endAt < 0 || endAt >= fileLen) endAt = fileLen - 1;
                res = new Response(range != null ? HTTP_PARTIALCONTENT : HTTP_OK, mime, openFile(f, startFrom));
                // Math.max keeps the length at 0 when the end lies before the start, as with
                // bytes=500-100.
                res.addHeader("Content-Length", "" + Math.max(0, endAt - startFrom + 1));
                if (range != null) res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
            }
            res.addHeader("ETag", etag);
            return res;
        } catch (IOException ioe) {
            return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
        }
    }

    /** Opens f at byte start. */
    protected InputStream openFile(File f, long start) throws IOException {
        InputStream in = new FileInputStream(f);
        // Protected so that a subclass can supply the bytes from another source; serveFile relies
        // on the returned stream already standing at start.
        in.skip(start);
        return in;
    }

    private static Properties props(Map<String, String> m) {
        Properties p = new Properties();
        // Properties extends Hashtable, which rejects null keys and values, so such entries are
        // dropped.
        for (Map.Entry<String, String> e : m.entrySet())
            if (e.getKey() != null && e.getValue() != null) p.put(e.getKey(), e.getValue());
        return p;
    }

    // The sent length is the Content-Length header when there is one, else the text's length; a stream
    // without either goes out chunked.
    private static fi.iki.elonen.NanoHTTPD.Response send(Response r) {
        final String status = r.status;
        // Removed from the headers so that it is handed to nanohttpd as the body length instead of
        // being copied as a plain header.
        String len = (String) r.header.remove("Content-Length");
        fi.iki.elonen.NanoHTTPD.Response res = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(
                new fi.iki.elonen.NanoHTTPD.Response.IStatus() {
                    public String getDescription() {
                        return status;
                    }

                    public int getRequestStatus() {
                        // For 206 Partial Content this returns 206.
                        return Integer.parseInt(status.substring(0, 3));
                    }
                }, r.mimeType, r.data, len != null ? Long.parseLong(len) : r.length);
        for (String name : r.header.stringPropertyNames()) res.addHeader(name, r.header.getProperty(name));
        return res;
    }

    /** An answer: status such as "206 Partial Content", MIME type, body and headers. */
    public class Response {
        String status, mimeType;
        InputStream data;
        long length = -1;
        Properties header = new Properties();

        public Response(String status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        public Response(String status, String mimeType, String txt) {
            this(status, mimeType, new ByteArrayInputStream(txt.getBytes(StandardCharsets.UTF_8)));
            // The UTF-8 byte count of the text, such as 26 for the 404 message; stream responses
            // keep -1.
            length = ((ByteArrayInputStream) data).available();
        }

        public void addHeader(String name, String value) {
            header.put(name, value);
        }
    }
}
