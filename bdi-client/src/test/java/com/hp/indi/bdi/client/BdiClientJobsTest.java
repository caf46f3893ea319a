package com.hp.indi.bdi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.indi.bdi.stub.BdiServerStandIn;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each job of both clients, made by {@link BdiClientFactory}, against the stand-in BDI
 * server, over plain http (bdi_use_ssl=false, see pom.xml). The stand-in asks V1 for the client
 * certificate and V2 for the access token.
 */
@SuppressWarnings("deprecation")
class BdiClientJobsTest {

    private static final String TOKEN = "secret";
    private static final String PEM = "-----BEGIN CERTIFICATE-----\nMIIBclientcertificate\n-----END CERTIFICATE-----\n";
    private static final Map<String, String> ORIGIN = Collections.singletonMap("origin", "test");

    @TempDir
    static Path dir;
    private static BdiServerStandIn standIn;
    private static String port;
    private static volatile String lastContentEncoding;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new BdiServerStandIn(0, TOKEN, write("client.pem", PEM).getPath());
        standIn.context.getFilters().add(new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                lastContentEncoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
                chain.doFilter(exchange);
            }

            @Override
            public String description() {
                return "records the Content-Encoding of each request";
            }
        });
        port = String.valueOf(standIn.getPort());
        System.setProperty("pem_file_content", PEM);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    private static File write(String name, String text) throws IOException {
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    private static JSONObject json(int n) {
        return new JSONObject().put("n", n);
    }

    @Test
    void storeJson() throws IOException {
        try (BdiClient v1 = BdiClientFactory.getBdiClient("localhost", port);
             BdiClientV2 v2 = BdiClientFactory.getBdiClientV2("localhost", port)) {
            v1.post("storeJson", "product", 1, "ws", "id", json(1));
            v1.post("storeJson", "product", 1, "ws", "id", json(2), ORIGIN);
            v2.post("storeJson", "product", 1, "ws", "id", json(3).put("name", "\u03a9mega"), TOKEN);
            v2.post("storeJson", "product", 1, "ws", "id", json(4), TOKEN, ORIGIN);

            JSONArray history = new JSONArray(v1.getData("storeJson", "product", 1, "ws", "id", 0, 10, null));
            assertEquals(4, history.length());
            for (int i = 0; i < 4; i++) {
                JSONObject entry = history.getJSONObject(i);
                assertEquals(4 - i, new JSONObject(entry.getString("body")).getInt("n"));
                assertEquals(i % 2 == 0 ? ORIGIN : Collections.emptyMap(), entry.getJSONObject("params").toMap());
            }
            assertEquals("\u03a9mega", new JSONObject(history.getJSONObject(1).getString("body")).getString("name"));
        }
    }

    @Test
    void uploadFile() throws IOException {
        try (BdiClient v1 = BdiClientFactory.getBdiClient("localhost", port);
             BdiClientV2 v2 = BdiClientFactory.getBdiClientV2("localhost", port)) {
            for (int size : new int[]{1024, 1025}) {
                char[] chars = new char[size];
                Arrays.fill(chars, 'x');
                String text = new String(chars);
                File file = write("upload" + size, text);

                v1.post("uploadFile", "product", 1, "ws", "v1-" + size, file);
                assertEquals(size > 1024 ? "gzip" : null, lastContentEncoding);
                v2.post("uploadFile", "product", 1, "ws", "v2-" + size, file, TOKEN, ORIGIN);
                assertEquals(size > 1024 ? "gzip" : null, lastContentEncoding);

                assertEquals(text, v2.getResult("uploadFile", "product", 1, "ws", "v1-" + size, TOKEN));
                assertEquals(text, v1.getResult("uploadFile", "product", 1, "ws", "v2-" + size));
            }
        }
    }

    @Test
    void readResult() throws IOException {
        try (BdiClient v1 = BdiClientFactory.getBdiClient("localhost", port);
             BdiClientV2 v2 = BdiClientFactory.getBdiClientV2("localhost", port)) {
            v1.post("readResult", "product", 7, "ws", "id", json(1));
            v2.post("readResult", "product", 7, "ws", "id", json(2), TOKEN);
            v2.post("readResult", "product", 8, "ws", "id", json(3), TOKEN);

            assertEquals("{\"n\":2}", v1.getResult("readResult", "product", 7, "ws", "id"));
            assertEquals("{\"n\":2}", v2.getResult("readResult", "product", 7, "ws", "id", TOKEN));

            v1.post("readResult", "product", 7, "my ws", "a&b", json(4));
            assertEquals("{\"n\":4}", v2.getResult("readResult", "product", 7, "my ws", "a&b", TOKEN));
        }
    }

    @Test
    void readBulkResult() throws IOException {
        try (BdiClient v1 = BdiClientFactory.getBdiClient("localhost", port);
             BdiClientV2 v2 = BdiClientFactory.getBdiClientV2("localhost", port)) {
            v1.post("readBulkResult", "product", 1, "ws", "a", json(1));
            v2.post("readBulkResult", "product", 1, "ws", "b", json(2), TOKEN);
            String expected = "{\"a\":\"{\\\"n\\\":1}\",\"b\":\"{\\\"n\\\":2}\"}";

            assertEquals(expected, v1.getBulkResult("readBulkResult", "product", 1, "ws", Arrays.asList("a", "b", "none")));
            assertEquals(expected, v2.getBulkResult("readBulkResult", "product", 1, "ws", Arrays.asList("a", "b", "none"), TOKEN));
        }
    }

    @Test
    void readHistoryPage() throws IOException {
        try (BdiClient v1 = BdiClientFactory.getBdiClient("localhost", port);
             BdiClientV2 v2 = BdiClientFactory.getBdiClientV2("localhost", port)) {
            for (int n = 0; n < 5; n++) {
                v1.post("readHistoryPage", "product", 1, "ws", "id", new JSONObject().put("entry", n));
            }
            v2.post("readHistoryPage", "product", 1, "ws", "id", new JSONObject().put("other", 5), TOKEN);

            String searchedPage = v1.getData("readHistoryPage", "product", 1, "ws", "id", 1, 2, "entry");
            assertEquals(searchedPage, v2.getData("readHistoryPage", "product", 1, "ws", "id", 1, 2, "entry", TOKEN));
            JSONArray searched = new JSONArray(searchedPage);
            assertEquals(2, searched.length());
            assertEquals("{\"entry\":3}", searched.getJSONObject(0).getString("body"));
            assertEquals("{\"entry\":2}", searched.getJSONObject(1).getString("body"));

            JSONArray page = new JSONArray(v2.getData("readHistoryPage", "product", 1, "ws", "id", 0, 2, null, TOKEN));
            assertEquals(2, page.length());
            assertEquals("{\"other\":5}", page.getJSONObject(0).getString("body"));
        }
    }

    @Test
    void authenticate() throws IOException {
        File wrongPem = write("wrong.pem", "-----BEGIN CERTIFICATE-----\nanother\n-----END CERTIFICATE-----\n");
        try (BdiClientV2 v2 = BdiClientFactory.getBdiClientV2("localhost", port)) {
            v2.post("authenticate", "product", 1, "ws", "id", json(1), TOKEN);
            System.setProperty("pem_file", dir.resolve("client.pem").toString());
            try (BdiClient v1 = BdiClientFactory.getBdiClient("localhost", port)) {
                assertEquals("{\"n\":1}", v1.getResult("authenticate", "product", 1, "ws", "id"));
            }
            // pem_file is read before pem_file_content, which the stand-in would accept
            System.setProperty("pem_file", wrongPem.getPath());
            try (BdiClient v1 = BdiClientFactory.getBdiClient("localhost", port)) {
                ClientException e = assertThrows(ClientException.class, () -> v1.getResult("authenticate", "product", 1, "ws", "id"));
                assertTrue(e.getMessage().contains("Response status: 401"), e.getMessage());
            }

            assertThrows(AuthenticationException.class, () -> v2.getResult("authenticate", "product", 1, "ws", "id", "wrong"));
            assertThrows(AuthenticationException.class, () -> v2.post("authenticate", "product", 1, "ws", "id", json(2), "wrong"));
            assertThrows(AuthenticationException.class, () -> v2.post("authenticate", "product", 1, "ws", "id", wrongPem, "wrong"));
        } finally {
            System.clearProperty("pem_file");
        }
    }

    @Test
    void reachThroughProxy() throws Exception {
        int proxyPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            proxyPort = socket.getLocalPort();
        }
        File config = write("tinyproxy.conf", "Port " + proxyPort + "\nListen 127.0.0.1\nBasicAuth proxyuser proxypass\n");
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", config.getPath())
                .redirectErrorStream(true).redirectOutput(dir.resolve("tinyproxy.log").toFile()).start();
        try {
            awaitListening(proxyPort);
            BdiProxyConfiguration withCredentials = new BdiProxyConfiguration("127.0.0.1", proxyPort, "proxyuser", "proxypass");
            BdiProxyConfiguration withoutCredentials = new BdiProxyConfiguration("127.0.0.1", proxyPort, "proxyuser", "");
            try (BdiClient v1 = BdiClientFactory.getBdiClient("localhost", port, withCredentials);
                 BdiClientV2 v2 = BdiClientFactory.getBdiClientV2("localhost", port, withCredentials)) {
                v1.post("reachThroughProxy", "product", 1, "ws", "id", json(1));
                assertEquals("{\"n\":1}", v2.getResult("reachThroughProxy", "product", 1, "ws", "id", TOKEN));
            }
            try (BdiClient v1 = BdiClientFactory.getBdiClient("localhost", port, withoutCredentials);
                 BdiClientV2 v2 = BdiClientFactory.getBdiClientV2("localhost", port, withoutCredentials)) {
                ClientException e = assertThrows(ClientException.class, () -> v1.getResult("reachThroughProxy", "product", 1, "ws", "id"));
                assertTrue(e.getMessage().contains("Response status: 407"), e.getMessage());
                e = assertThrows(ClientException.class, () -> v2.getResult("reachThroughProxy", "product", 1, "ws", "id", TOKEN));
                assertTrue(e.getCause().getMessage().contains("Response status: 407"), e.getCause().getMessage());
            }
        } finally {
            proxy.destroy();
        }
    }

    private static void awaitListening(int proxyPort) throws InterruptedException {
        for (int attempt = 0; ; attempt++) {
            try (Socket ignored = new Socket("127.0.0.1", proxyPort)) {
                return;
            } catch (IOException e) {
                if (attempt == 50) {
                    throw new AssertionError("tinyproxy did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    void reportFailures() throws IOException {
        try (BdiClient v1 = BdiClientFactory.getBdiClient("localhost", port);
             BdiClientV2 v2 = BdiClientFactory.getBdiClientV2("localhost", port)) {
            assertThrows(IllegalArgumentException.class, () -> v1.getResult("reportFailures", "product", 1, "ws", ""));
            assertThrows(IllegalArgumentException.class, () -> v1.post("reportFailures", "product", 1, " ", "id", json(1)));
            assertThrows(IllegalArgumentException.class, () -> v1.getBulkResult("reportFailures", null, 1, "ws", Collections.singletonList("id")));

            ClientException e = assertThrows(ClientException.class, () -> v1.getResult("reportFailures", "product", 1, "ws", "none"));
            assertTrue(e.getMessage().contains("Response status: 404, response message: no data for none"), e.getMessage());
            e = assertThrows(ClientException.class, () -> v2.getResult("reportFailures", "product", 1, "ws", "none", TOKEN));
            assertTrue(e.getCause().getMessage().contains("Response status: 404, Response message: no data for none"), e.getCause().getMessage());
        }
    }

    @Test
    void close() throws IOException {
        BdiClient v1 = BdiClientFactory.getBdiClient("localhost", port);
        BdiClientV2 v2 = BdiClientFactory.getBdiClientV2("localhost", port);
        v1.post("close", "product", 1, "ws", "id", json(1));
        v1.close();
        v2.close();

        assertThrows(IllegalStateException.class, () -> v1.getResult("close", "product", 1, "ws", "id"));
        ClientException e = assertThrows(ClientException.class, () -> v2.getResult("close", "product", 1, "ws", "id", TOKEN));
        assertTrue(e.getCause() instanceof IllegalStateException, String.valueOf(e.getCause()));
    }
}
