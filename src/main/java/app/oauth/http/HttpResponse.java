package app.oauth.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;

/**
 * Class for Http Response.
 */
public class HttpResponse {

    public static final String TAG = "c";


    /**
     * The HttpURLConnection of this response.
     */
    public HttpURLConnection connection = null;

    /** HTTP Status code (ex. 200 : Successful) */
    public int statusCode = 0;

    /** Response body of HTTP Request */
    public String body = "";

    /** Response headers of HTTP Request */
    public HeaderMap headers = new HeaderMap();

    /** Response message of HTTP Request */
    public String message = "";

    /** Timestamp got HTTP response */
    public long receivedAt = 0L;

    /**
     * Resets the status code, body, message and headers.
     */
    public HttpResponse() {
        this.statusCode = 0;
        this.body = "";
        this.message = "";
        this.headers = new HeaderMap();
    }

    /**
     * Read given input stream as String.
     * @param in, input stream source.
     * @return String body from in.
     */
    public final String readStream(InputStream in) throws IOException {
        // Reads until read() returns -1; a zero-length read simply writes nothing.
        String body = "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedInputStream inBuffer = new BufferedInputStream(in);
        byte[] buffer = new byte[8096];
        int read = 0;

        // for each buffers
        while( (read = inBuffer.read(buffer)) >= 0){
            out.write(buffer, 0, read);
        }
        // ByteArrayOutputStream.toString() decodes with the platform default charset.
        body = out.toString();

        // Closing the buffered wrapper also closes the caller's stream.
        inBuffer.close();
        out.close();

        return body;
    }

    /**
     * Extract response headers from HttpURLConnection.
     */
    public final HeaderMap extractHeaders(HttpURLConnection conn) {
        // HttpURLConnection reports the status line under a null key, which HashMap accepts.
        Map responseHeaders = conn.getHeaderFields();
        Iterator<String> keys = responseHeaders.keySet().iterator();
        HeaderMap headers = new HeaderMap();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value is the List's toString, e.g. "[no-cache]" or "[a, b]" for repeated
            // headers.
            headers.put(key, responseHeaders.get(key).toString());
        }
        return headers;
    }
}
