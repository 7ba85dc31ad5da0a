package org.valrino.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import java.util.HashMap;

public class SendHttpRequestTaskTest extends AppServerTest {

    /** Sends a request and gives the body handed back, after checking its request type. */
    private String send(String api) throws InterruptedException {
        String[] received = new String[2];
        new SendHttpRequestTask((type, body) -> { received[0] = type; received[1] = body; }, "Probe")
                .execute(new HttpApi(HttpApi.POST, app.getString(R.string.app_server_url), api, new HashMap<>()));
        waitUntil(() -> received[1] != null);
        assertEquals("Probe", received[0]);
        return received[1];
    }

    @Test
    public void failuresArriveAsErrorJson() throws Exception {
        JsonHandler notFound = new JsonHandler(send("ap_jsws_unknown"));
        assertEquals("404", notFound.getKeyValue("httpErrorResponseCode"));
        assertEquals("Unknown API ap_jsws_unknown", notFound.getKeyValue("httpErrorResponseMessage"));

        server.stop();
        JsonHandler refused = new JsonHandler(send("ap_jsws_sign_in"));
        assertEquals("-1", refused.getKeyValue("httpErrorResponseCode"));
        assertNotNull(refused.getKeyValue("httpErrorResponseMessage"));
    }
}
