// Common part of the two stand-in servers (DeviceStandIn for the storage device, CloudStandIn for the cloud
// account server): a MockWebServer on 127.0.0.1 whose Dispatcher computes every answer from the request and the
// stand-in's state, in the {code, msg, data} envelope the app reads (repository/Retrofit/BaseResponse).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Answers HTTP on a local MockWebServer: the synchronized dispatch, so one request at a time,
 * keeps the body only when the Content-Type mentions json and it parses to an object, passes
 * "METHOD /path" to the subclass's answer, and turns a null answer into a 404 with code -1002;
 * helpers build the envelope, read string fields, and make random hex ids, digit strings and times
 * in seconds.
 */
abstract class StandIn extends Dispatcher {
    static final String APP_ID = "YOUR_APP_ID";
    static final String APP_SECRET = "YOUR_APP_SECRET";
    static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    final MockWebServer server = new MockWebServer();

    /** An account as both servers show it (RespDataUser); the password stays on the cloud. */
    static class User {
        String uid, username, phone, nickname, avatar;
        transient String psd;
    }

    void listen(int port) throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public int port() {
        return server.getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        JsonObject body = new JsonObject();
        String type = request.getHeader("Content-Type");
        if (type != null && type.contains("json")) {
            JsonElement parsed = JsonParser.parseString(request.getBody().clone().readUtf8());
            if (parsed.isJsonObject()) {
                body = parsed.getAsJsonObject();
            }
        }
        MockResponse response = answer(request.getMethod() + " " + request.getRequestUrl().encodedPath(), request, body);
        return response != null ? response : reply(-1002, "Unknown api", null).setResponseCode(404);
    }

    /** The answer to "METHOD /path", or null for an unknown path. */
    abstract MockResponse answer(String route, RecordedRequest request, JsonObject body);

    static MockResponse reply(int code, String msg, Object data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("msg", msg);
        envelope.add("data", GSON.toJsonTree(data));
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(envelope.toString());
    }

    static MockResponse ok(Object data) {
        return reply(0, "ok", data);
    }

    static String str(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String randomId(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x & 0xff));
        }
        return hex.toString();
    }

    static String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(RANDOM.nextInt(10));
        }
        return s.toString();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
