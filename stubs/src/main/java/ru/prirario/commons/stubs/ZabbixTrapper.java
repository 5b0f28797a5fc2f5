/*
 * Runs a loopback socket server on a daemon thread that decodes Zabbix sender frames one
 * connection at a time, keeps the accepted items for tests and answers with a success summary.
 */
package ru.prirario.commons.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for a Zabbix server's trapper (a Zabbix server cannot run here).
 * <p>
 * Listens on 127.0.0.1, reads {@code ZBXD\1} + 8-byte little-endian length + JSON
 * {@code {"request":"sender data","data":[...]}}, accepts the items that have host, key and value,
 * keeps them, and answers in the same framing with
 * {@code {"response":"success","info":"processed: N; failed: M; total: T; seconds spent: S"}}.
 * Start it from a test with {@link #start(int)} or as a program: {@code ZabbixTrapper <port>}.
 */
public class ZabbixTrapper implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(ZabbixTrapper.class);
    private static final byte[] SIGNATURE = {'Z', 'B', 'X', 'D', 1};

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final List<JsonNode> received = new CopyOnWriteArrayList<>();
    private final ServerSocket serverSocket;
    private Thread acceptor;

    private ZabbixTrapper(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /**
     * @param port port on 127.0.0.1, 0 for any free one
     */
    public static ZabbixTrapper start(int port) throws IOException {
        ZabbixTrapper trapper = new ZabbixTrapper(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        trapper.acceptor = new Thread(trapper::acceptLoop, "zabbix-trapper-" + trapper.getPort());
        trapper.acceptor.setDaemon(true);
        trapper.acceptor.start();
        return trapper;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * @return the items accepted so far, in the order received
     */
    public List<JsonNode> getReceived() {
        return received;
    }

    /**
     * Stops listening; returns once the port refuses connections.
     */
    @Override
    public void close() throws IOException {
        serverSocket.close();
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                handle(socket);
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    logger.warn("Zabbix trapper failed to handle a request", e);
                }
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        long started = System.nanoTime();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[SIGNATURE.length + 8];
        in.readFully(header);
        // Only flag byte 1 passes, so compressed requests, which a real Zabbix server accepts, are
        // refused here.
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (header[i] != SIGNATURE[i]) {
                throw new IOException("Not a Zabbix sender request");
            }
        }
        long length = ByteBuffer.wrap(header, SIGNATURE.length, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        byte[] body = new byte[Math.toIntExact(length)];
        in.readFully(body);

        JsonNode request = objectMapper.readTree(body);
        int total = 0;
        int processed = 0;
        for (JsonNode item : request.path("data")) {
            total++;
            // Any item with non-empty host, key and value counts as processed; a real Zabbix
            // server also needs a known host with a trapper item of that key, and counts other
            // items as failed.
            if (hasText(item, "host") && hasText(item, "key") && hasText(item, "value")) {
                processed++;
                received.add(item);
                System.out.println("zabbix trapper received: " + item);
            }
        }

        ObjectNode response = objectMapper.createObjectNode();
        response.put("response", "success");
        response.put("info", String.format(Locale.ROOT, "processed: %d; failed: %d; total: %d; seconds spent: %.6f",
                processed, total - processed, total, (System.nanoTime() - started) / 1e9));
        byte[] json = objectMapper.writeValueAsBytes(response);
        ByteBuffer answer = ByteBuffer.allocate(SIGNATURE.length + 8 + json.length).order(ByteOrder.LITTLE_ENDIAN);
        answer.put(SIGNATURE).putLong(json.length).put(json);
        OutputStream out = socket.getOutputStream();
        out.write(answer.array());
        out.flush();
    }

    private static boolean hasText(JsonNode item, String field) {
        return item.hasNonNull(field) && !item.get(field).asText().isEmpty();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10051;
        ZabbixTrapper trapper = start(port);
        System.out.println("Zabbix trapper stand-in listening on 127.0.0.1:" + trapper.getPort());
        Thread.currentThread().join();
    }
}
