/*
 * Builds a multipart/form-data POST as it goes. The constructor opens the connection and its
 * output stream. Each addFormField or addFilePart writes one boundary-delimited part straight to
 * that stream. finish() writes the closing boundary, reads the reply and disconnects, and it must
 * be called last and only once because it closes the writer the other methods use. Text goes
 * through the PrintWriter in the given charset while file bytes go to the raw stream, so the
 * writer is flushed before any bytes bypass it.
 */
package net.talrolor.panic.button.image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends a multipart/form-data POST. finish() returns the reply body on HTTP 2xx; any other status
 * throws an IOException whose message is the server's reply body.
 */
public class MultipartUtility {

    /**
     * Multipart lines end with CRLF, whatever the platform's own line separator is.
     */
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final String charset;
    private HttpURLConnection httpConn;
    private OutputStream outputStream;
    private PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // The current time makes the boundary differ between requests; the boundary text must not
        // occur inside any part's content.
        boundary = "----ProtechBoundary" + System.currentTimeMillis();
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream connects, so every request header has to be set before this
        // point.
        outputStream = httpConn.getOutputStream();
        // Autoflush acts only on println, printf and format, never on append, which is why each
        // method flushes explicitly.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        // The value is written unchanged, so a CRLF followed by the boundary inside it would end
        // the part early.
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            String fileName = uploadFile.getName();
            writer.append("--").append(boundary).append(LINE_FEED);
            writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                    .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
            // The type is guessed from the file name's extension; an unknown type is sent as
            // application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(fileName);
            writer.append("Content-Type: ").append(type != null ? type : "application/octet-stream").append(LINE_FEED);
            writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
            writer.append(LINE_FEED);
            // Pushes the header text out before the raw bytes, keeping the two in order on the
            // stream.
            writer.flush();
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            // This CRLF ends the file data, ahead of the next boundary line.
            writer.append(LINE_FEED);
            writer.flush();
        } finally {
            inputStream.close();
        }
    }

    public String finish() throws IOException {
        // The closing boundary carries trailing double dashes. close() also closes the underlying
        // stream, which ends the request body.
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        writer.close();
        try {
            // getResponseCode sends the request and blocks until the status line arrives.
            int status = httpConn.getResponseCode();
            if (status >= 200 && status < 300) {
                return read(httpConn.getInputStream());
            }
            // For a status outside 2xx, the error body becomes the exception message; with no
            // error stream the message is empty.
            throw new IOException(read(httpConn.getErrorStream()));
        } finally {
            // Runs after either the return or the throw, so the connection is released on both
            // paths.
            httpConn.disconnect();
        }
    }

    private String read(InputStream in) throws IOException {
        // getErrorStream can return null, for example when there is no body, and that case reads
        // as an empty string.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decodes using the charset given to the constructor.
        return out.toString(charset);
    }
}
