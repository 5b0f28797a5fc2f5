/*
 * Starts an embedded Jetty server on a loopback port and sends real POST requests through
 * HttpURLConnection to check two servlet filters. ValidationFilter guards "/validated", whose
 * servlet never reads parameters. WrapMultipartFilter guards "/upload", where EchoServlet reports
 * whether the request arrived as a MultipartHttpServletRequest and records where the upload was
 * stored. All tests share one server, started once before them and stopped once after.
 */
package ru.prirario.commons.spring.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.util.StreamUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

public class FiltersTest {

    private static Server server;
    /**
     * The Jetty request thread writes this field and the test thread reads it, hence volatile. It
     * holds the disk location of the last multipart upload.
     */
    private static volatile File storedUpload;
    private static String baseUrl;

    @BeforeClass
    public static void startJetty() throws Exception {
        server = new Server();
        // No port is set, so the connector binds a free one, and getLocalPort after start gives
        // the actual port.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addFilter(ValidationFilter.class, "/validated", EnumSet.of(DispatcherType.REQUEST));
        handler.addFilter(WrapMultipartFilter.class, "/upload", EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new EchoServlet()), "/*");
        // reads no parameters: only the filter can reject a badly encoded form
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print("passed");
            }
        }), "/validated");
        server.setHandler(handler);
        server.start();
        baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterClass
    public static void stopJetty() throws Exception {
        server.stop();
    }

    @Test
    public void validationFilterRejectsUnparsableForm() throws Exception {
        assertEquals("200 passed", post("/validated", "application/x-www-form-urlencoded", "amount=100"));
        // "%zz" is not a valid percent escape, so the form cannot be decoded. The filter is
        // expected to answer 400, and post turns a non-200 body into an empty string.
        assertEquals("400 ", post("/validated", "application/x-www-form-urlencoded", "amount=%zz"));
    }

    @Test
    public void wrapMultipartFilterWrapsUploads() throws Exception {
        String body = "--XYZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello\r\n--XYZ--\r\n";
        assertEquals("200 multipart:hello", post("/upload", "multipart/form-data; boundary=XYZ", body));
        // A urlencoded body passes the upload filter unwrapped, so EchoServlet takes the parameter
        // branch.
        assertEquals("200 params:amount=1", post("/upload", "application/x-www-form-urlencoded", "amount=1"));

        // Builds 20,000 'x' characters by replacing the NUL chars of a new char array. The test
        // expects an upload this large to be kept in a file on disk, so getStoreLocation gives a
        // non-null location.
        String large = new String(new char[20_000]).replace('\0', 'x');
        post("/upload", "multipart/form-data; boundary=XYZ", body.replace("hello", large));
        assertNotNull(storedUpload);
        // The upload's temporary file is expected to be gone once the request has finished.
        assertFalse(storedUpload.exists());
    }

    private static String post(String path, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // Only a 200 body is read, because HttpURLConnection.getInputStream throws for error
        // codes.
        String text = status == 200
                ? StreamUtils.copyToString(connection.getInputStream(), StandardCharsets.UTF_8) : "";
        return status + " " + text;
    }

    static class EchoServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            if (req instanceof MultipartHttpServletRequest) {
                MultipartFile file = ((MultipartHttpServletRequest) req).getFile("file");
                // The casts assume commons-fileupload disk-backed items behind the MultipartFile;
                // any other implementation would throw ClassCastException here.
                storedUpload = ((DiskFileItem) ((CommonsMultipartFile) file).getFileItem()).getStoreLocation();
                resp.getWriter().print("multipart:" + new String(file.getBytes(), StandardCharsets.UTF_8));
            } else {
                resp.getWriter().print("params:amount=" + req.getParameter("amount"));
            }
        }
    }
}
