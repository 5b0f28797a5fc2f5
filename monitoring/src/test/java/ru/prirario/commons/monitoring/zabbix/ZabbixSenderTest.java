/*
 * Exercises DefaultZabbixSender against the ZabbixTrapper stub and a hand-written socket peer,
 * along with DummyZabbixSender and the retrying ZabbixSenderService. It checks the counts for each
 * send, the clock field, partial refusals, an IOException after the peer closes, a response split
 * across writes, and the retry count and argument checks of the service.
 */
package ru.prirario.commons.monitoring.zabbix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import ru.prirario.commons.monitoring.zabbix.sender.DefaultZabbixSender;
import ru.prirario.commons.monitoring.zabbix.sender.DummyZabbixSender;
import ru.prirario.commons.monitoring.zabbix.sender.Metric;
import ru.prirario.commons.monitoring.zabbix.sender.SenderResult;
import ru.prirario.commons.monitoring.zabbix.sender.ZabbixSender;
import ru.prirario.commons.monitoring.zabbix.service.ZabbixSenderService;
import ru.prirario.commons.stubs.ZabbixTrapper;

public class ZabbixSenderTest {

    /**
     * The host is always "app", and withClock decides whether the serialized item carries a clock.
     */
    private static Metric metric(String key, String value, boolean withClock) {
        return Metric.builder().host("app").key(key).value(value).withClock(withClock).build();
    }

    @Test
    public void sendsMetricsToTrapper() throws Exception {
        try (ZabbixTrapper trapper = ZabbixTrapper.start(0)) {
            ZabbixSender sender = new DefaultZabbixSender("127.0.0.1", trapper.getPort(), 1000, 2000);

            SenderResult one = sender.send(metric("cpu", "5", false));
            assertTrue(one.isSuccess());
            assertEquals(1, one.getProcessed());
            assertEquals(1, one.getTotal());

            // The trapper's received list grows across sends: index 0 is cpu, 1 is mem and 2 is
            // disk, and only mem was built with a clock.
            SenderResult list = sender.send(Arrays.asList(metric("mem", "6", true), metric("disk", "7", false)), null);
            assertEquals(2, list.getProcessed());
            JsonNode withClock = trapper.getReceived().get(1);
            assertEquals("mem", withClock.get("key").asText());
            assertTrue(withClock.get("clock").asLong() > 0);
            assertFalse(trapper.getReceived().get(2).has("clock"));

            // The item with a null value is refused: processed 1, failed 1, total 2 makes
            // isSuccess false, and only net is added to the received list, bringing it to 4.
            SenderResult refused = sender.send(Arrays.asList(metric("net", "8", false), metric("bad", null, false)));
            assertFalse(refused.isSuccess());
            assertEquals(1, refused.getProcessed());
            assertEquals(1, refused.getFailed());
            assertEquals(2, refused.getTotal());
            assertEquals(4, trapper.getReceived().size());

            // The dummy sender reports success without touching the network, so the trapper still
            // holds 4 items.
            SenderResult dummy = new DummyZabbixSender().send(Collections.singletonList(metric("cpu", "1", false)));
            assertTrue(dummy.isSuccess());
            assertEquals(1, dummy.getProcessed());
            assertEquals(4, trapper.getReceived().size());

            // Once the trapper is closed, a send must throw IOException.
            trapper.close();
            assertThrows(IOException.class, () -> sender.send(metric("cpu", "5", false)));
        }
    }

    @Test
    public void readsResponseArrivingInPieces() throws Exception {
        // The reply body that the sender parses into the processed, failed, total and seconds
        // counts.
        byte[] json = "{\"response\":\"success\",\"info\":\"processed: 1; failed: 0; total: 1; seconds spent: 0.5\"}"
                .getBytes(StandardCharsets.UTF_8);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // The header is 13 bytes: a 5-byte prefix, then an 8-byte little-endian
                    // length. The peer reads the low 4 bytes of that length and consumes exactly
                    // that many body bytes.
                    byte[] header = new byte[13];
                    in.readFully(header);
                    in.readFully(new byte[ByteBuffer.wrap(header, 5, 8).order(ByteOrder.LITTLE_ENDIAN).getInt()]);
                    // Sends back the same prefix followed by the body length as an 8-byte
                    // little-endian long.
                    out.write(ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                            .put("ZBXD\1".getBytes(StandardCharsets.US_ASCII)).putLong(json.length).array());
                    // Writes 10 bytes, flushes, waits 200 ms and then sends the rest, so the
                    // sender must keep reading until the declared length has arrived.
                    out.write(json, 0, 10);
                    out.flush();
                    Thread.sleep(200);
                    out.write(json, 10, json.length - 10);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            peer.start();
            SenderResult result = new DefaultZabbixSender("127.0.0.1", server.getLocalPort(), 1000, 2000)
                    .send(metric("cpu", "5", false));
            peer.join();
            assertTrue(result.isSuccess());
            assertEquals(1, result.getProcessed());
        }
    }

    @Test
    public void senderServiceRetriesUnsuccessfulResults() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        // Every call reports failed 1 of total 1, so isSuccess is false each time.
        ZabbixSender failing = new DummyZabbixSender() {
            @Override
            public SenderResult send(Metric metric, Long clockSeconds) {
                attempts.incrementAndGet();
                SenderResult result = new SenderResult();
                result.setFailed(1);
                result.setTotal(1);
                return result;
            }
        };
        // The test polls until 3 attempts are seen, then waits 200 ms more, so a fourth retry
        // would be caught.
        new ZabbixSenderService(failing, 3, 10).sendAsync("app", "cpu", "1");
        long deadline = System.currentTimeMillis() + 5000;
        while (attempts.get() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertEquals(3, attempts.get());

        try (ZabbixTrapper trapper = ZabbixTrapper.start(0)) {
            // On the success path the first attempt delivers value 42 to the trapper.
            new ZabbixSenderService(new DefaultZabbixSender("127.0.0.1", trapper.getPort(), 1000, 2000), 3, 10)
                    .sendAsync("app", "cpu", "42");
            deadline = System.currentTimeMillis() + 5000;
            while (trapper.getReceived().isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals("42", trapper.getReceived().get(0).get("value").asText());
        }

        // A zero for either number and a null sender are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new ZabbixSenderService(failing, 0, 10));
        assertThrows(IllegalArgumentException.class, () -> new ZabbixSenderService(failing, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> new ZabbixSenderService(null, 1, 1));
    }
}
