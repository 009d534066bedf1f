package com.dorlera.browserlock.commons.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.testsupport.RecordingServer;

import java.util.Map;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpClientUtilityTest {

    private static RecordingServer server;
    private static String url;

    private final HttpClientUtility http = new HttpClientUtility();

    @BeforeAll
    static void startServer() throws Exception {
        server = RecordingServer.http();
        url = "http://127.0.0.1:" + server.port() + "/SecureDeliveryService";
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @Test
    void answersKeepTheirStatusWithTheBodyAsTextOrReadFromJson() {
        // A non-2xx answer completes normally with its status and its body as text.
        server.answer(404, "No GET /x");
        ResponseEntity<String> text = http.getForEntity(url + "/x", String.class, "a.b c", Map.of("client", "VMOK")).join();
        assertEquals(404, text.getResponseCode());
        assertEquals("No GET /x", text.getBody());
        assertEquals("client=VMOK", server.requests.getLast().uri().getQuery());
        // The token goes out URL-encoded, so the space becomes +.
        assertEquals("a.b+c", server.requests.getLast().authorization(), "the token is sent URL-encoded");
        http.getForEntity(url + "/x", String.class, "t", Map.of("client", "VM OK")).join();
        // getRawQuery shows the query before decoding, which proves the space was encoded on
        // sending.
        assertEquals("client=VM+OK", server.requests.getLast().uri().getRawQuery(), "parameters are sent URL-encoded");

        server.answer(200, "{\"traits\": {\"is_anonymous\": true}}");
        // A JSON answer is read into the requested type, with nested objects as nested maps.
        ResponseEntity<Map> json = http.getForEntity(url, Map.class, "t", null).join();
        assertEquals(Map.of("traits", Map.of("is_anonymous", true)), json.getBody());
    }

    @Test
    void failuresComeBackAsCompletedResponses() throws Exception {
        // An answer that is no JSON keeps its status; the body becomes the error text, not the asked type.
        server.answer(200, "<html>maintenance</html>");
        ResponseEntity<?> unreadable = http.getForEntity(url, Map.class, "t", null).join();
        assertEquals(200, unreadable.getResponseCode());
        assertInstanceOf(String.class, unreadable.getBody());

        // Nothing listening: 500 with the cause's text, for GET and POST alike.
        String down = RecordingServer.refusingUrl() + "/SecureDeliveryService/processLog";
        // Both verbs complete with 500 instead of failing the future.
        for (ResponseEntity<String> refused : new ResponseEntity[] {http.getForEntity(down, String.class, "t", null).join(),
                http.postForEntity(down, "{}", String.class, "t", null).join()}) {
            assertEquals(500, refused.getResponseCode());
            assertNotNull(refused.getBody());
        }

        // A null request body fails before anything is sent, and join wraps the
        // IllegalArgumentException in a CompletionException.
        CompletionException nothing = org.junit.jupiter.api.Assertions.assertThrows(CompletionException.class,
                () -> http.postForEntity(url, null, String.class, "t", null).join());
        assertInstanceOf(IllegalArgumentException.class, nothing.getCause());
        assertTrue(server.requests.stream().noneMatch(r -> "POST".equals(r.method())), "a null request is not sent");
    }
}
