/*
 * Wraps an HTTP servlet request so that its body can be read any number of times. The constructor
 * drains the wrapped request's input stream into a byte array once. After that, each
 * getInputStream or getReader call builds a fresh stream over that array, starting from the first
 * byte. Text access decodes the bytes with the request's declared character encoding, or with the
 * JVM default charset when none is declared.
 */
package ru.prirario.commons.stream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.poi.util.IOUtils;

/**
 * Request wrapper that buffers the body so it can be read more than once.
 */
public class MultiReadHttpServletRequest extends HttpServletRequestWrapper {

    /**
     * The whole request body, held in memory for the lifetime of the wrapper.
     */
    private final byte[] body;

    public MultiReadHttpServletRequest(HttpServletRequest request) throws IOException {
        super(request);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads the wrapped stream to its end here, so the original stream is consumed before any
        // caller sees this wrapper.
        IOUtils.copy(request.getInputStream(), bos);
        body = bos.toByteArray();
    }

    @Override
    public ServletInputStream getInputStream() {
        // Each call returns a new stream positioned at the first byte, so every reader sees the
        // full body.
        return new ServletInputStream() {
            private InputStream is = new ByteArrayInputStream(body);
            private boolean isFinished = false;

            @Override
            public int read() throws IOException {

                int result = is.read();
                // Marks the stream finished only once a read has actually returned end of stream,
                // not merely when the last byte has been read.
                if (result==-1){
                    isFinished = true;
                }
                return result;
            }

            @Override
            public boolean isFinished() {
                return isFinished;
            }

            @Override
            public boolean isReady() {
                // The data is already in memory, so a read never blocks.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Non-blocking reads with a listener are not offered; callers must read
                // synchronously.
                throw new UnsupportedOperationException("readListener not supported");
            }
        };
    }

    public byte[] toByteArray() {
        // Returns the buffered array itself, so changes made to it show up in every later read.
        return body;
    }
    public String getRequestBody() throws IOException {
        return new String(body, characterEncoding());
    }

    @Override
    public BufferedReader getReader() throws IOException {

        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body), characterEncoding()));
    }

    private String characterEncoding() {
        String encoding = getCharacterEncoding();
        // Falls back to the JVM default charset when the request declares no encoding.
        return encoding != null ? encoding : Charset.defaultCharset().name();
    }
}
