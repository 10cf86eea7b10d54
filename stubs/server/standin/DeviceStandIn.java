// Stand-in for the storage device: its HTTP API (model/device/api, constant/DeviceURLs) over a folder it serves,
// the event WebSocket /api/v1/event/ws/sub (events as EventMsgManager reads them) and the LAN scan responder on
// UDP 127.0.0.1:7979 ("scan"/"jscan" as UdpScanDeviceTask parses). Device paths map to sub-folders: public/,
// share/ and the volumes (sdcard/, usbdisk/, extdisk/) as they are, safebox/ to safebox/<uid>/, "/" and /.recycle/
// to home/<uid>/. Users come from the cloud's binding (addUser); the device accepts the cloud's access tokens and
// its own (offline login) at /user/access, and then only the session it hands out, signed as HeaderInterceptor
// signs it.
package standin;

import com.google.gson.JsonObject;
import com.valmevan.lestorage.utils.HashingUtils;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class DeviceStandIn extends StandIn {
    public final String sn;
    public final String mac = "02:00:00:00:00:01";
    public final String model = "FNAS-ONE";
    public String name;
    public String version = "1.0.0";
    /** The firmware /upgrade/device/check offers (DeviceVersionInfo fields), null when up to date. */
    public Map<String, Object> upgrade;
    public boolean formatted = true;
    /** Whether the device is reachable through the P2P tunnel (the cloud lists its elink sid). */
    public boolean tunnel = true;
    volatile boolean running;
    final File folder;
    final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, String> cloudTokens;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private DatagramSocket udp;
    /** The endpoint groups of each area, in files of their own; the first answer that is not null wins. */
    final List<Area> areas = new ArrayList<>();
    final DeviceRecent recent = new DeviceRecent();
    /** The AI audio summaries and the HDMI player (their state is public to the tests). */
    public final DeviceMedia media = new DeviceMedia(this);
    public final DeviceSmart smart = new DeviceSmart();

    interface Area {
        MockResponse answer(DeviceStandIn device, Member me, String route, RecordedRequest request, JsonObject body);
    }

    static class Member {
        final User user;
        int admin;
        String offlinePsd;
        long passMdAt;
        long accessAt;

        Member(User user, int admin) {
            this.user = user;
            this.admin = admin;
        }
    }

    private static class Session {
        final String uid;
        final long expireAt;

        Session(String uid, long expireAt) {
            this.uid = uid;
            this.expireAt = expireAt;
        }
    }

    /** cloudTokens: the cloud's live access tokens (token to uid), which the device trusts; may be null. */
    public DeviceStandIn(File folder, String sn, String name, Map<String, String> cloudTokens) {
        this.folder = folder;
        this.sn = sn;
        this.name = name;
        this.cloudTokens = cloudTokens;
        areas.add(recent);
        areas.add(media);
        for (String area : new String[]{"public", "share", "safebox", "home"}) {
            new File(folder, area).mkdirs();
        }
        areas.add(smart);
        areas.add(new DeviceSystem());
        areas.add(new DeviceFiles());
        areas.add(new DeviceSafeBox());
        areas.add(new DeviceTools());
    }

    public void start(int port) throws IOException {
        listen(port);
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true); // test runs side by side on one machine each have a device
        udp.bind(new InetSocketAddress("127.0.0.1", 7979));
        Thread responder = new Thread(this::answerScans, "device-scan-responder");
        responder.setDaemon(true);
        responder.start();
        running = true;
    }

    @Override
    public void stop() throws IOException {
        running = false;
        udp.close();
        super.stop();
    }

    public synchronized void addUser(User user, int admin) {
        members.putIfAbsent(user.uid, new Member(user, admin));
    }

    public synchronized void setOfflinePassword(String uid, String psd) {
        Member m = members.get(uid);
        m.offlinePsd = psd;
        m.passMdAt = now();
    }

    /** Sends an event ({channel, action, content}) to every open event channel. */
    public void push(String channel, String action, Object content) {
        String text = GSON.toJson(map("channel", channel, "action", action, "content", content));
        for (WebSocket socket : sockets) {
            socket.send(text);
        }
    }

    /** What a file transfer did (action upload|download|copy|move, the sources' device paths, the folder they went to):
     *  the file endpoints report it here for the recent list and the copy/move task list (a copy or move listed as a
     *  task that ended so; the device's own run as tasks, DeviceRecent.start). */
    public void happened(String uid, String action, List<String> sources, String toDir, boolean ok) {
        recent.record(this, uid, action, sources, toDir, ok);
    }

    /** The folder a device path names for the user. */
    File file(String uid, String path) {
        if (path.startsWith("public/") || path.startsWith("share/") || path.startsWith("sdcard/")
                || path.startsWith("usbdisk/") || path.startsWith("extdisk/")) {
            return new File(folder, path);
        }
        if (path.startsWith("safebox/")) {
            return new File(folder, "safebox/" + uid + "/" + path.substring("safebox/".length()));
        }
        return new File(folder, "home/" + uid + "/" + path);
    }

    Map<String, Object> info() {
        return map("sn", sn, "name", name, "mac", mac, "product", "PSSD", "model", model, "version", version,
                "lan_ip", "127.0.0.1", "api_port", String.valueOf(port()), "state", 0);
    }

    @Override
    MockResponse answer(String route, RecordedRequest request, JsonObject body) {
        if (route.equals("POST /api/v1/user/login")) {
            return login(str(body, "username"), str(body, "password"));
        } else if (route.equals("POST /api/v1/user/access")) {
            return access(request.getHeader("Authorization"));
        } else if (route.equals("GET /api/v1/event/ws/sub")) {
            return caller(request, APP_SECRET + "@") == null ? new MockResponse().setResponseCode(401) : eventChannel();
        }
        Member me = caller(request, "FusionOne#" + APP_ID + "@");
        if (me == null) {
            return reply(-1001, "Invalid session", null);
        }
        switch (route) {
            case "GET /api/v1/sys/info":
                return ok(info());
            case "GET /api/v1/sys/pssd/drive":
                return ok(drives());
            case "GET /api/v1/sys/disk/info":
                return ok(map("space", map("total", folder.getTotalSpace(), "used", used(folder))));
            case "GET /api/v1/sys/disk/mode":
                return ok(map("errno", formatted ? 0 : 1));
            case "POST /api/v1/user/native":
                return nativeMode(me, str(body, "action"), str(body, "password"));
            default:
                for (Area area : areas) {
                    MockResponse response = area.answer(this, me, route, request, body);
                    if (response != null) {
                        return response;
                    }
                }
                return null;
        }
    }

    private MockResponse login(String username, String password) {
        for (Member m : members.values()) {
            if (username != null && (username.equals(m.user.phone) || username.equals(m.user.username))) {
                if (m.offlinePsd == null || !m.offlinePsd.equals(password)) {
                    return reply(-2002, "Wrong password", null);
                }
                String token = randomId(16);
                tokens.put(token, m.user.uid);
                return ok(map("access_token", token, "at_expired_at", now() + 7200, "refresh_token", randomId(16),
                        "rt_expired_at", now() + 30 * 86400, "user", m.user));
            }
        }
        return reply(-2000, "User does not exist", null);
    }

    private MockResponse access(String token) {
        String uid = token == null ? null : tokens.get(token);
        if (uid == null && token != null && cloudTokens != null) {
            uid = cloudTokens.get(token);
        }
        if (uid == null) {
            return reply(-1001, "Invalid access token", null);
        }
        Member m = members.get(uid);
        if (m == null) {
            return reply(-1003, "Not a user of this device", null);
        }
        String session = randomId(16);
        Session s = new Session(uid, now() + 86400);
        sessions.put(session, s);
        m.accessAt = now();
        return ok(map("session", session, "expire_at", s.expireAt, "admin", m.admin));
    }

    /** The member whose live session signs this request (AppSign = HMAC(prefix + Timestamp, SHA-256(session))). */
    private Member caller(RecordedRequest request, String signPrefix) {
        String session = request.getHeader("Authorization");
        String vt = request.getRequestUrl().queryParameter("vt"); // file URLs (DeviceURLs) carry the session unsigned
        Session s = session == null ? vt == null ? null : sessions.get(vt) : sessions.get(session);
        if (s == null || s.expireAt < now()) {
            return null;
        } else if (session == null) {
            return members.get(s.uid);
        }
        String sign = HashingUtils.hmacSha256(signPrefix + request.getHeader("Timestamp"), HashingUtils.sha256(session));
        return sign.equals(request.getHeader("AppSign")) ? members.get(s.uid) : null;
    }

    private MockResponse nativeMode(Member me, String action, String password) {
        if ("close".equals(action)) {
            me.offlinePsd = null;
        } else if ("open".equals(action) && password != null && !password.isEmpty()) {
            setOfflinePassword(me.user.uid, password);
        } else if (!"status".equals(action)) {
            return reply(-1002, "Unknown action", null);
        }
        return ok(map("native_mode", me.offlinePsd != null ? 1 : 0, "pass_md_at", me.passMdAt));
    }

    private List<Map<String, Object>> drives() {
        List<Map<String, Object>> list = new ArrayList<>();
        File[] dirs = new File(folder, "public").listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                list.add(map("name", dir.getName(), "path", "public/" + dir.getName() + "/"));
            }
        }
        return list;
    }

    static long used(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long sum = 0;
        for (File child : children) {
            sum += used(child);
        }
        return sum;
    }

    private MockResponse eventChannel() {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                sockets.add(webSocket);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                sockets.remove(webSocket);
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                sockets.remove(webSocket);
            }
        });
    }

    private void answerScans() {
        byte[] buffer = new byte[200];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String ask = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
                String answer = ask.equals("jscan") ? GSON.toJson(map("sn", sn, "mac", mac, "model", model, "name", name))
                        : ask.equals("scan") ? mac + " " + sn + " " + version + " " + model : null;
                if (answer != null) {
                    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }
}
