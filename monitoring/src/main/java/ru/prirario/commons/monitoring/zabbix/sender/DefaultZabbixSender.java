/*
 * Sends metrics to a Zabbix server over a new TCP connection for each call and turns the server's
 * reply into a SenderResult. Every send overload ends in the list-and-clock version, and the
 * overloads without a clock use the current Unix time in seconds. A request is a SenderRequest
 * serialized to UTF-8 JSON behind a 13-byte header made of a fixed signature, a little-endian
 * length and four zero bytes. The reply is checked for the same signature, and its JSON body is
 * read and parsed. The numbers in the reply's info text fill the result.
 */
package ru.prirario.commons.monitoring.zabbix.sender;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.Validate;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Отправка метрик в Zabbix
 */

public class DefaultZabbixSender implements ZabbixSender {

    private static final Logger logger = LoggerFactory.getLogger(DefaultZabbixSender.class);

    /**
     * Splits on any run of characters other than digits and dots, so only the numbers of the info
     * text remain.
     */
    private static final Pattern PATTERN = Pattern.compile("[^0-9\\.]+");
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final byte[] SIGNATURE = new byte[]{90, 66, 88, 68, 1};
    /**
     * Five signature bytes, a four-byte data length, then four more bytes that
     * convertRequestToBytes leaves as zero: 13 in all.
     */
    private static final int HEADER_LENGTH = SIGNATURE.length + 4 + 4;
    private final String host;
    private final int port;
    private final int connectTimeout;
    private final int readTimeout;
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Both timeouts are in milliseconds, as Socket expects, and zero means wait without limit.
     */
    public DefaultZabbixSender(String host, int port, int connectTimeout, int readTimeout) {
        this.host = host;
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    @Override
    public SenderResult send(Metric metric) throws IOException {
        // Integer division by 1000 drops the milliseconds, so 12345 ms becomes 12 s.
        return this.send(Collections.singletonList(metric), System.currentTimeMillis() / 1000);
    }

    @Override
    public SenderResult send(Metric metric, Long clockSeconds) throws IOException {
        return this.send(Collections.singletonList(metric), clockSeconds);
    }

    @Override
    public SenderResult send(List<Metric> metrics) throws IOException {
        return this.send(metrics, System.currentTimeMillis() / 1000);
    }

    /**
     * A null clockSeconds leaves the clock field out of the JSON, because of the NON_NULL rule on
     * SenderRequest.clock.
     */
    @Override
    public SenderResult send(List<Metric> metrics, Long clockSeconds) throws IOException {
        SenderResult senderResult = new SenderResult();
        try (Socket socket = new Socket()) {
            // The read timeout is set before connecting, so the wait for the reply is bounded and
            // a timeout surfaces as an IOException from the read.
            socket.setSoTimeout(this.readTimeout);
            socket.connect(new InetSocketAddress(this.host, this.port), this.connectTimeout);
            try (InputStream inputStream = socket.getInputStream(); OutputStream outputStream = socket.getOutputStream()) {
                SenderRequest senderRequest = new SenderRequest();
                senderRequest.setData(metrics);
                senderRequest.setClock(clockSeconds);
                byte[] request = this.convertRequestToBytes(senderRequest);
                logger.info("Base64 request: {}", Base64.encodeBase64String(request));
                outputStream.write(request);
                outputStream.flush();
                String jsonString = this.getResponseJson(inputStream);
                logger.info("JSON response: {}", jsonString);
                JsonNode jsonNode = this.objectMapper.readTree(jsonString);
                String info = jsonNode.get("info").asText();
                // For info such as "processed: 1; failed: 0; total: 1; seconds spent: 0.000055",
                // the split gives "", "1", "0", "1", "0.000055".
                String[] split = PATTERN.split(info);
                // Index 0 is the empty text before the first number, so the counts start at index
                // 1, and a reply with fewer than four numbers throws here.
                senderResult.setProcessed(Integer.parseInt(split[1]));
                senderResult.setFailed(Integer.parseInt(split[2]));
                senderResult.setTotal(Integer.parseInt(split[3]));
                senderResult.setSpentSeconds(Float.parseFloat(split[4]));
            }
        }

        logger.info("Zabbix notification success: {}", senderResult.isSuccess());
        return senderResult;
    }

    @NotNull
    private String getResponseJson(InputStream inputStream) throws IOException {
        byte[] responseSignature = new byte[SIGNATURE.length];
        // ByteStreams.read stops early only at end of stream, so a short count means the reply
        // ended inside the signature.
        int signatureBytesRead = ByteStreams.read(inputStream, responseSignature, 0, responseSignature.length);
        Validate.isTrue(signatureBytesRead == SIGNATURE.length, "Response signature is invalid");
        Validate.isTrue(Arrays.equals(SIGNATURE, responseSignature));
        // The length is assembled low byte first: bytes 44, 1, 0, 0 give 44 + 1 × 256 = 300.
        int length = 0;
        int lengthPart = inputStream.read();
        Validate.isTrue(lengthPart >= 0, "Failed to read length - unexpected EOF");
        length += lengthPart;
        lengthPart = inputStream.read();
        Validate.isTrue(lengthPart >= 0, "Failed to read length - unexpected EOF");
        length += lengthPart << 8;
        lengthPart = inputStream.read();
        Validate.isTrue(lengthPart >= 0, "Failed to read length - unexpected EOF");
        length += lengthPart << 16;
        lengthPart = inputStream.read();
        Validate.isTrue(lengthPart >= 0, "Failed to read length - unexpected EOF");
        length += lengthPart << 24;
        // This rejects a zero length and a top byte of 128 or more, which makes the int negative.
        Validate.isTrue(length > 0);
        // These four bytes follow the length in the header and are read only to skip past them.
        int terminatorBytesRead = ByteStreams.read(inputStream, new byte[4], 0, 4);
        Validate.isTrue(terminatorBytesRead == 4, "Failed to read '0' - unexpected EOF");
        byte[] jsonBuffer = new byte[length];
        int jsonBytesRead = ByteStreams.read(inputStream, jsonBuffer, 0, length);
        Validate.isTrue(jsonBytesRead == length, "Response unexpected EOF");
        return new String(jsonBuffer, UTF8);
    }

    private byte[] convertRequestToBytes(SenderRequest senderRequest) throws JsonProcessingException {
        byte[] jsonBytes = this.objectMapper.writeValueAsString(senderRequest).getBytes(UTF8);
        logger.info("JSON request: {}", new String(jsonBytes));
        // The new array is zero-filled, so the four bytes between the length and the JSON stay
        // zero.
        byte[] result = new byte[HEADER_LENGTH + jsonBytes.length];
        System.arraycopy(SIGNATURE, 0, result, 0, SIGNATURE.length);
        // The length is written low byte first, so a 300-byte JSON is written as 44, 1, 0, 0.
        result[SIGNATURE.length] = (byte) (jsonBytes.length & 255);
        result[SIGNATURE.length + 1] = (byte) (jsonBytes.length >>> 8 & 255);
        result[SIGNATURE.length + 2] = (byte) (jsonBytes.length >>> 16 & 255);
        result[SIGNATURE.length + 3] = (byte) (jsonBytes.length >>> 24 & 255);
        System.arraycopy(jsonBytes, 0, result, HEADER_LENGTH, jsonBytes.length);
        return result;
    }
}
