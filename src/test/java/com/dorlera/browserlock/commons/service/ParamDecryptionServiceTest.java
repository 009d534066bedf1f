package com.dorlera.browserlock.commons.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorlera.browserlock.commons.http.HttpClientUtility;
import com.dorlera.browserlock.commons.util.PropertyReader;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.testsupport.RecordingServer;
import com.dorlera.testsupport.RecordingServer.Request;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** -PARAM: the blob is taken from the arguments and sent to the SDS, whose answer is the argument list. */
class ParamDecryptionServiceTest {

    private static final String APP = "BROWSERLOCKWIN";

    @Test
    void blobIsTakenFromTheArgumentsAndTheSdsAnswerIsTheArgumentList() throws Exception {
        String secret = PropertyReader.getSecretKey();
        ParamDecryptionService service = new ParamDecryptionService(APP, secret, new HttpClientUtility());
        // Only the value after -param is taken, under the key encryptedText. The other arguments
        // stay out of the map.
        Map<String, String> values = service.parseOnvueParamData("session",
                new ConfigurationService(APP, secret, new HttpClientUtility()), new WinBrowserLockConfig(),
                "-param", "aGVsbG8=", "-c", "VMOK");
        assertEquals(Map.of("encryptedText", "aGVsbG8="), values, "without -ls there is no SDS to ask");

        try (RecordingServer server = RecordingServer.http()) {
            String base = "http://127.0.0.1:" + server.port() + "/SecureDeliveryService";
            String arguments = "[\"-u\",\"https://exam.delivery.example/launch\",\"-c\",\"VMOK\"]";
            server.answer(200, arguments);

            // The answer body comes back as text, here a JSON array of arguments; it is not parsed
            // into a list.
            assertEquals(arguments, service.getDecryptParam(base, "aGVsbG8="));
            Request request = server.requests.getLast();
            assertEquals("POST", request.method());
            assertEquals("/SecureDeliveryService/decryptParam", request.uri().getPath());
            assertEquals("application=BROWSERLOCKWIN", request.uri().getQuery());
            // The blob is the raw POST body; the application name goes only in the query.
            assertEquals("aGVsbG8=", request.body());
            // Unlike the other SDS calls, the token names the full decrypt URL.
            assertEquals(base + "/decryptParam?application=BROWSERLOCKWIN", RecordingServer.claims(request).get("url"));

            server.answer(400, "Cannot decrypt the parameters");
            // A 400 answer gives null, not the error text.
            assertNull(service.getDecryptParam(base, "bm90IGEgYmxvYg=="), "a refused blob gives no arguments");
        }
    }
}
