package com.hp.indi.bdi.client;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Runs every job of both clients against a BDI server, for example the stand-in in stubs/.
 * Arguments: host port accessToken.
 */
public class BdiExample {

    @SuppressWarnings("deprecation")
    public static void main(String[] args) throws Exception {
        String host = args[0];
        String port = args[1];
        String token = args[2];
        File file = File.createTempFile("bdi-example", ".txt");
        file.deleteOnExit();
        StringBuilder text = new StringBuilder();
        while (text.length() <= 2048) {
            text.append("a line of the example file\n");
        }
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));

        try (BdiClient v1 = BdiClientFactory.getBdiClient(host, port)) {
            v1.post("example", "product", 1, "ws", "first", new JSONObject().put("name", "first V1"));
            v1.post("example", "product", 1, "ws", "second", new JSONObject().put("name", "second V1"),
                    Collections.singletonMap("origin", "example"));
            v1.post("example", "product", 1, "ws", "file", file);
            System.out.println("V1 result: " + v1.getResult("example", "product", 1, "ws", "first"));
            System.out.println("V1 bulk: " + v1.getBulkResult("example", "product", 1, "ws", Arrays.asList("first", "second")));
            System.out.println("V1 history: " + v1.getData("example", "product", 1, "ws", "second", 0, 10, "second"));
            System.out.println("V1 file read back unchanged: " + v1.getResult("example", "product", 1, "ws", "file").equals(text.toString()));
        }
        try (BdiClientV2 v2 = BdiClientFactory.getBdiClientV2(host, port)) {
            v2.post("example", "product", 1, "ws", "first", new JSONObject().put("name", "first V2"), token);
            v2.post("example", "product", 1, "ws", "second", new JSONObject().put("name", "second V2"), token,
                    Collections.singletonMap("origin", "example"));
            v2.post("example", "product", 1, "ws", "file", file, token);
            System.out.println("V2 result: " + v2.getResult("example", "product", 1, "ws", "first", token));
            System.out.println("V2 bulk: " + v2.getBulkResult("example", "product", 1, "ws", Arrays.asList("first", "second"), token));
            System.out.println("V2 history: " + v2.getData("example", "product", 1, "ws", "second", 0, 10, "second", token));
            System.out.println("V2 file read back unchanged: " + v2.getResult("example", "product", 1, "ws", "file", token).equals(text.toString()));
        }
    }
}
