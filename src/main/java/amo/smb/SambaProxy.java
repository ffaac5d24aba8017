package amo.smb;

import amo.castie.app.Constants;
import amo.utils.ServerSecurity;
import amo.utils.Utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * HTTP server that services samba content
 */
public class SambaProxy extends NanoHTTPD {
    private int counter = 0;

    /**
     * Constructs an HTTP server on port 8091.
     */
    public SambaProxy() throws IOException {
        // The port is fixed. An IOException from this constructor reaches the caller, and
        // SambaProxyService treats it as a failed start and retries.
        super(8091, new File("/sdcard/"));

        Log.i("CastieSP", "Started");
    }

    @Override
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        // A stream.smb/ path carries the PIN of every LAN URL the app hands out; a UUID path is its own token.
        if (uri.contains("stream.smb/") && !Utils.getWifiPIN().equals(parms.getProperty("pin")))
            return addStreamHeaders(new Response("403 Forbidden", "text/plain", "FORBIDDEN: Wrong PIN."), uri);
        // The home directory passed here plays no part in choosing the SMB file.
        return serveFile(uri, header, new File("/sdcard/"), true);
    }

    /**
     * Serves the requested Samba file over HTTP, with simple byte-range support.
     */
    @Override
    public Response serveFile(String uri, Properties header, File homeDir,
                              boolean allowDirectoryListing) {
        boolean isSMB = false;

        // A stream.smb/ path carries the SMB location itself, run through Utils.doDecode, e.g.
        // /stream.smb/host/share/film.mkv becomes /host/share/film.mkv.
        if (uri.contains("stream.smb/")) {
            isSMB = true;
            uri = uri.replace("stream.smb/", "");
            uri = Utils.doDecode(uri);
        } else {
            // A favicon request on a non-SMB path gets a 404 at once, without the stream headers
            // added at the end.
            if (uri.contains("favicon.ico")) {
                return new Response("404 Not Found", "text/plain",
                        "Error 404, file not found.");
            }
        }

        if (uri.startsWith("/")) {
            uri = uri.substring(uri.indexOf("/") + 1);
        }

        // Without the stream.smb/ marker, the path must contain a registered UUID, or the answer
        // is a bare 404 with no stream headers.
        if (!isSMB) {
            boolean uuidFound = false;

            // only the first matching UUID is replaced by its source address
            for (ServerSecurity serverSecurity : Utils.getServerSecurity()) {
                if (!uri.contains(serverSecurity.getUUID())) continue;

                uri = uri.replace(serverSecurity.getUUID(), serverSecurity.getSourceIP());
                uuidFound = true;
                if (Constants.isDebug) Log.i("CastieSP", "SSEC MATCH D: " + uri);

                break;
            }

            if (!uuidFound) {
                return new Response("404 Not Found", "text/plain",
                        "Error 404, file not found.");
            }
        }

        String sambaLoc = "smb://" + uri;

        SmbFile child = null;

        Response sambaResponse = null;

        try {
            // The host is the text before the first slash, e.g. host/share/film.mkv gives host; a
            // path with no slash is all host.
            String Domain = uri.replace("smb://", "");

            int domainLayer = Domain.indexOf("/");

            if (domainLayer >= 0) {
                Domain = Domain.substring(0, domainLayer);
            }

            String uname = "";
            String pword = "";
            // Entries whose username or password is empty are skipped. With no match, both stay
            // empty.
            for (SambaServers smbServ : Utils.getSambaServers()) {
                if (!smbServ.getSourceIP().equals(Domain)) continue;

                if (smbServ.getUsername().equals("") || smbServ.getPassword().equals(""))
                    continue;

                uname = smbServ.getUsername();
                pword = smbServ.getPassword();

                if (Constants.isDebug) Log.i("CastieSP", "Using auth for " + uname);

                break;
            }

            // Authentication is built only when host, username and password are all filled in;
            // otherwise the SmbFile gets a null authentication.
            NtlmPasswordAuthentication auth = (Domain != "" && uname != "" && pword != "") ? new NtlmPasswordAuthentication(Domain, uname, pword) : null;

            child = new SmbFile(sambaLoc, auth);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            Log.i("CastieSP", "Not Found");
            sambaResponse = new Response("404 Not Found", "text/plain",
                    "Error 404, file not found.");
            child = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i("CastieSP", "Other Error");
            sambaResponse = new Response("404 Not Found", "text/plain",
                    "Error 404, file not found.");
            child = null;
        }

        try {
            // The short-circuit keeps exists() from being called on a null child. A missing file
            // gets a 404 with its own message.
            if (sambaResponse == null && !child.exists()) {
                sambaResponse = new Response("404 Not Found", "text/plain",
                        "Error 1 Samba file not found.");
            }
        } catch (SmbException e1) {

            if (Constants.isDebug) Log.i("CastieSP", "Not Found Samba");

            e1.printStackTrace();
        }

        if (sambaResponse == null && child != null) // Samba file
        {
            try {
                // Get MIME type from file name extension, if possible
                String mime = null;
                // The MIME type comes from the lower-cased text after the last dot in the
                // canonical path, e.g. Film.MKV looks up mkv in theMimeTypes. No dot, or no entry,
                // falls back to application/octet-stream.
                int dot = child.getCanonicalPath().lastIndexOf('.');
                if (dot >= 0)
                    mime = theMimeTypes.get(child.getCanonicalPath()
                            .substring(dot + 1).toLowerCase());
                if (mime == null)
                    mime = "application/octet-stream";


                // Support (simple) skipping:
                long startFrom = 0;
                long endAt = -1;
                String range = header.getProperty("range");

                // The ETag hashes path, modification time and length together, so rewriting or
                // resizing the file changes it.
                String ETag = Integer.toHexString((child.getCanonicalPath() +
                        child.lastModified() +
                        child.length()).hashCode());

                if (range != null) {
                    if (Constants.isDebug) Log.i("CastieSP", "R:" + range);

                    // Only forms with a start before the dash are parsed. bytes=100- sets
                    // startFrom to 100, then parsing the empty end throws and endAt stays -1. A
                    // suffix form like bytes=-500 has its dash at index 0 and leaves startFrom at
                    // 0.
                    if (range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length());
                        int minus = range.indexOf('-');
                        try {
                            if (minus > 0) {
                                startFrom = Long.parseLong(range.substring(0, minus));
                                endAt = Long.parseLong(range.substring(minus + 1));
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
                // Change return code and add Content-Range header when skipping is requested
                long fileLen = child.length();

                if (Constants.isDebug) Log.i("CastieSP", "FL:" + fileLen + " SF:" + startFrom);

                // A Range header that isn't bytes= or can't be parsed still takes this branch with
                // startFrom 0, so the whole file goes out as a 206.
                if (range != null && startFrom >= 0) {
                    // A start at or past the end gets a 416, e.g. bytes=1000- on a 1000-byte file,
                    // and no body stream is opened.
                    if (startFrom >= fileLen) {
                        if (Constants.isDebug) Log.i("CastieSP", "NOT SATISFIED");

                        sambaResponse = new Response("416 Requested Range Not Satisfiable", "text/plain", "");
                        sambaResponse.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                        sambaResponse.addHeader("ETag", ETag);
                    } else {
                        // An open range, or one past the end, ends at the file's last byte.
                        if (endAt < 0 || endAt >= fileLen)
                            endAt = fileLen - 1;
                        // Worked example: a 1000-byte file with bytes=100- gives endAt 999 and
                        // newLen 900, sent as Content-Range bytes 100-999/1000. An end before the
                        // start clamps the length to 0.
                        long newLen = endAt - startFrom + 1;
                        if (newLen < 0) newLen = 0;

                        final long dataLen = newLen;
                        // available() reports the range length, capped at Integer.MAX_VALUE, and
                        // the value stays the same however many bytes have been read.
                        SmbFileInputStream fis = new SmbFileInputStream(child) {
                            @Override
                            public final int available() throws IOException {
                                return (int) Math.min(dataLen, Integer.MAX_VALUE);
                            }
                        };

                        // If skipping to the start fails, the stream is closed before the
                        // exception reaches the outer catch, which turns it into a 403.
                        try {
                            fis.skip(startFrom);
                        } catch (IOException e) {
                            fis.close();
                            throw e;
                        }


                        sambaResponse = new Response("206 Partial Content", mime, fis);

                        sambaResponse.addHeader("Content-Length", "" + dataLen);
                        sambaResponse.addHeader("Content-Range", "bytes " + startFrom + "-" +
                                endAt + "/" + fileLen);
                        sambaResponse.addHeader("ETag", ETag);
                    }
                } else {
                    // Without a Range header, the full file goes out as a 200, with the same fixed
                    // available() value.
                    final long dataLen = child.length();
                    SmbFileInputStream fis = new SmbFileInputStream(child) {
                        @Override
                        public final int available() throws IOException {
                            return (int) Math.min(dataLen, Integer.MAX_VALUE);
                        }
                    };

                    sambaResponse = new Response("200 OK", mime, fis);
                    sambaResponse.addHeader("Content-Length", "" + fileLen);
                    sambaResponse.addHeader("ETag", ETag);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                Log.e("CastieSP", "Log: " + uri);
                // An I/O failure while probing or opening the file becomes a 403 text answer.
                sambaResponse = new Response("403 Forbidden", "text/plain",
                        "FORBIDDEN: Reading file failed.");
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }

        return addStreamHeaders(sambaResponse, uri);
    }

    /** The server, DLNA, CORS and range headers both proxies (this and LocalProxy) give every answer. */
    public static Response addStreamHeaders(Response sambaResponse, String uri) {
        sambaResponse.addHeader("Server", "Castie/0.9.8");

        // The image check finds the extension anywhere in the uri, not only at its end. Images get
        // the Interactive DLNA transfer mode and everything else gets Streaming.
        if (uri.contains(".png") || uri.contains(".bmp") || uri.contains(".gif") || uri.contains(".jpg") || uri.contains(".jpeg"))
            sambaResponse.addHeader("TransferMode.DLNA.ORG", "Interactive");
        else
            sambaResponse.addHeader("TransferMode.DLNA.ORG", "Streaming");

        // Subtitle files get Access-Control-Allow-Origin * so a page on another origin can fetch
        // them.
        if (uri.contains(".srt") || uri.contains(".vtt"))
            sambaResponse.addHeader("Access-Control-Allow-Origin", "*");

        // The DLNA content-features string and Accept-Ranges: bytes go on every answer passed in,
        // error answers included.
        sambaResponse.addHeader("contentFeatures.dlna.org", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
        sambaResponse.addHeader("Accept-Ranges", "bytes");

        return sambaResponse;
    }
}
