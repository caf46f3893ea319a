package com.hp.indi.bdi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hp.indi.bdi.stub.BdiServerStandIn;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own without bdi_use_ssl (see pom.xml), where the stand-in serves https only
 * and the clients trust its keystore.
 */
@SuppressWarnings("deprecation")
class HttpsDefaultTest {

    @Test
    void httpsByDefault() throws Exception {
        BdiServerStandIn standIn = new BdiServerStandIn(0, "secret", null);
        String port = String.valueOf(standIn.getPort());
        try (BdiClient v1 = BdiClientFactory.getBdiClient("localhost", port);
             BdiClientV2 v2 = BdiClientFactory.getBdiClientV2("localhost", port)) {
            v1.post("https", "product", 1, "ws", "v1", new JSONObject().put("via", "V1"));
            v2.post("https", "product", 1, "ws", "v2", new JSONObject().put("via", "V2"), "secret");
            assertEquals("{\"via\":\"V1\"}", v2.getResult("https", "product", 1, "ws", "v1", "secret"));
            assertEquals("{\"via\":\"V2\"}", v1.getResult("https", "product", 1, "ws", "v2"));
        } finally {
            standIn.stop();
        }
    }
}
