// Stand-in for the cloud account server (model/server/api/ServiceApi): accounts, SMS codes (printed when issued,
// no SMS is sent), tokens, the user's devices (pointing at the running DeviceStandIn: lan_ip 127.0.0.1, its port,
// and an elink sid for the tunnel), binding, share codes, avatars (stored here, PUT to /oss/avatar, served from
// /avatar/<name>) and the sign-in-SDK login, whose token is the sign-in stand-in's (com.lenovo.lsf.lenovoid).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valmevan.lestorage.utils.HashingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class CloudStandIn extends StandIn {
    private static final String SIGNIN_SECRET = "local-signin-secret";
    private static final long SHARE_CODE_SECONDS = 1800;
    private final Map<String, User> users = new LinkedHashMap<>();
    /** Live access tokens (token to uid); the device reads them to accept the cloud's users. */
    final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String[]> smsCodes = new HashMap<>();
    private final Map<String, String> inbox = new HashMap<>();
    private final Map<String, Object[]> shareCodes = new HashMap<>();
    private final Map<String, DeviceStandIn> devices = new LinkedHashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private int nextUid = 10001;
    /** Seconds an access token lives (at_expired_at); the app refreshes one that ends within ten minutes. */
    public volatile long tokenSeconds = 7200;

    public void start(int port) throws java.io.IOException {
        listen(port);
    }

    public synchronized User addAccount(String phone, String psd, String nickname) {
        User user = new User();
        user.uid = String.valueOf(nextUid++);
        user.username = "u" + phone;
        user.phone = phone;
        user.nickname = nickname;
        user.avatar = "";
        user.psd = psd;
        users.put(user.uid, user);
        return user;
    }

    /** A device this server knows (made and registered); owner null leaves it unbound. */
    public synchronized void addDevice(DeviceStandIn device, User owner) {
        devices.put(device.sn, device);
        if (owner != null) {
            device.addUser(owner, 1);
        }
    }

    @Override
    MockResponse answer(String route, RecordedRequest request, JsonObject body) {
        String sign = HashingUtils.hmacSha256("FusionONE#" + APP_ID + "@" + request.getHeader("Timestamp"), APP_SECRET);
        if (route.startsWith("GET /avatar/")) {
            byte[] image = avatars.get(route.substring("GET /avatar/".length()));
            return image == null ? null : new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(image));
        } else if (route.equals("PUT /oss/avatar")) {
            String name = request.getRequestUrl().queryParameter("key");
            if (name == null || !HashingUtils.hmacSha256(name, APP_SECRET).equals(request.getHeader("X-Sign"))) {
                return new MockResponse().setResponseCode(403);
            }
            avatars.put(name, request.getBody().readByteArray());
            return new MockResponse();
        } else if (!sign.equals(request.getHeader("AppSign"))) {
            return reply(-1002, "Invalid sign", null);
        }
        switch (route) {
            case "POST /api/v1/user/sms/code":
                return sendSms(str(body, "phone"), body.has("action") ? body.get("action").getAsInt() : -1);
            case "POST /api/v1/user/register":
                return register(body);
            case "POST /api/v1/user/login":
                return login(body);
            case "POST /api/v1/user/refresh/token":
                String uid = refreshTokens.remove(String.valueOf(str(body, "refresh_token")));
                return uid == null ? reply(-1001, "Invalid refresh token", null) : ok(tokens(users.get(uid)));
            case "POST /api/v1/user/modify/psd":
                User user = byPhone(str(body, "phone"));
                int error = user == null ? -2000 : checkSms(body, "2");
                if (error != 0) {
                    return reply(error, "Cannot change password", null);
                }
                user.psd = str(body, "psd");
                return ok(null);
            case "POST /api/v1/user/oauth/lenovo":
                return signInLogin(body);
            default:
                String token = String.valueOf(request.getHeader("Authorization")).replaceFirst("^Bearer ", "");
                User me = users.get(String.valueOf(accessTokens.get(token)));
                if (me == null) {
                    return reply(-1001, "Invalid access token", null);
                }
                return answer(route, request, body, me, token);
        }
    }

    /** Calls that need a signed-in user. */
    private MockResponse answer(String route, RecordedRequest request, JsonObject body, User me, String token) {
        String sn = request.getRequestUrl().queryParameter("sn");
        if (sn == null && body.has("sn") && body.get("sn").isJsonPrimitive()) {
            sn = str(body, "sn");
        }
        DeviceStandIn device = devices.get(String.valueOf(sn));
        switch (route) {
            case "POST /api/v1/user/logout":
                accessTokens.remove(token);
                return ok(null);
            case "GET /api/v1/user/info":
                User other = users.get(String.valueOf(request.getRequestUrl().queryParameter("uid")));
                return ok(other != null ? other : me);
            case "POST /api/v1/user/info":
                if (body.has("nickname")) {
                    me.nickname = str(body, "nickname");
                }
                return ok(me);
            case "POST /api/v1/user/devices":
                List<Map<String, Object>> list = new ArrayList<>();
                for (DeviceStandIn d : devices.values()) {
                    if (role(d, me) >= 0) {
                        list.add(listed(d));
                    }
                }
                return ok(list);
            case "GET /api/v1/user/device/status":
                return role(device, me) < 0 ? reply(-1003, "No permission", null)
                        : ok(map("state", device.running ? 0 : 1));
            case "GET /api/v1/user/device/info":
                return role(device, me) < 0 ? reply(-1003, "No permission", null) : ok(listed(device));
            case "POST /api/v1/device/info":
                if (role(device, me) != 1) {
                    return reply(-1003, "No permission", null);
                }
                device.name = str(body, "name");
                return ok(null);
            case "GET /api/v1/device/users":
                return role(device, me) < 0 ? reply(-1003, "No permission", null) : ok(deviceUsers(device));
            case "POST /api/v1/device/share/code":
                if (role(device, me) < 0) {
                    return reply(-1003, "No permission", null);
                }
                return ok(map("code", shareCode(device.sn), "expires_in", SHARE_CODE_SECONDS));
            case "POST /api/v1/device/share/join":
                return join(me, str(body, "code"));
            case "POST /api/v1/user/bind/device":
                if (device == null) {
                    return reply(-1002, "Unknown device", null);
                }
                if (owner(device) != null && owner(device) != me) {
                    return reply(-4002, "Device is bound", null);
                }
                device.addUser(me, 1);
                return ok(null);
            case "POST /api/v1/device/bind/info":
                List<Map<String, Object>> infos = new ArrayList<>();
                for (JsonElement each : body.getAsJsonArray("sn")) {
                    DeviceStandIn d = devices.get(each.getAsString());
                    if (d != null) {
                        infos.add(map("sn", d.sn, "bind", owner(d) != null, "user", owner(d)));
                    }
                }
                return ok(infos);
            case "GET /api/v1/user/avatar/upload":
                String name = me.uid + "-" + randomId(4) + "." + request.getRequestUrl().queryParameter("ext");
                return ok(map("url", url() + "/oss/avatar", "querys", map("key", name),
                        "signed_headers", map("X-Sign", HashingUtils.hmacSha256(name, APP_SECRET)), "to_dir", "avatar/", "name", name));
            case "POST /api/v1/user/avatar":
                if (!"avatar/".equals(str(body, "to_dir")) || !avatars.containsKey(String.valueOf(str(body, "name")))) {
                    return reply(-1002, "No such upload", null);
                }
                me.avatar = url() + "/avatar/" + str(body, "name");
                return ok(null);
            default:
                return null;
        }
    }

    private MockResponse sendSms(String phone, int action) {
        boolean exists = byPhone(phone) != null;
        if (action == 1 && exists) {
            return reply(-1005, "User exists", null);
        } else if (action != 1 && !exists) {
            return reply(-2000, "User does not exist", null);
        }
        String sid = randomId(8);
        String code = digits(6);
        smsCodes.put(sid, new String[]{phone, code, String.valueOf(action)});
        inbox.put(phone, code);
        System.out.println("[cloud stand-in] SMS code for " + phone + ": " + code);
        return ok(map("sid", sid));
    }

    /** The last SMS code sent to the phone, as its owner reads it. */
    public synchronized String sms(String phone) {
        return inbox.get(phone);
    }

    /** 0 when sid, phone, action and code match (the sid is then used up), else the error code. */
    private int checkSms(JsonObject body, String action) {
        String[] sms = smsCodes.get(String.valueOf(str(body, "sid")));
        if (sms == null || !sms[0].equals(str(body, "phone")) || !sms[2].equals(action)) {
            return -2004;
        }
        if (!sms[1].equals(str(body, "code"))) {
            return -2003;
        }
        smsCodes.remove(str(body, "sid"));
        return 0;
    }

    private MockResponse register(JsonObject body) {
        int error = checkSms(body, "1");
        if (error != 0) {
            return reply(error, "Invalid code", null);
        }
        String phone = str(body, "phone");
        if (byPhone(phone) != null) {
            return reply(-1005, "User exists", null);
        }
        addAccount(phone, str(body, "psd"), "User" + phone.substring(Math.max(0, phone.length() - 4)));
        return ok(null);
    }

    private MockResponse login(JsonObject body) {
        User user = byPhone(str(body, "phone"));
        if (user == null) {
            return reply(-2000, "User does not exist", null);
        }
        if (body.has("psd")) {
            if (user.psd == null || !user.psd.equals(str(body, "psd"))) {
                return reply(-2002, "Wrong password", null);
            }
        } else {
            int error = checkSms(body, "0");
            if (error != 0) {
                return reply(error, "Invalid code", null);
            }
        }
        return ok(tokens(user));
    }

    /** The sign-in SDK's token for an account: "st-" + account + "-" + HMAC-SHA256(account, the SDK's key). */
    private MockResponse signInLogin(JsonObject body) {
        String phone = str(body, "phone");
        if (phone == null || !("st-" + phone + "-" + HashingUtils.hmacSha256(phone, SIGNIN_SECRET)).equals(str(body, "code"))) {
            return reply(-1002, "Invalid sign-in token", null);
        }
        User user = byPhone(phone);
        if (user == null) {
            user = addAccount(phone, null, str(body, "nickname"));
        }
        return ok(tokens(user));
    }

    /** A new invite code to the device, as its users ask for one (device/share/code). */
    public synchronized String shareCode(String sn) {
        String code = digits(8);
        shareCodes.put(code, new Object[]{sn, now() + SHARE_CODE_SECONDS, false});
        return code;
    }

    private MockResponse join(User me, String code) {
        Object[] share = shareCodes.get(String.valueOf(code));
        if (share == null) {
            return reply(-4101, "Invalid invite code", null);
        } else if ((Long) share[1] < now()) {
            return reply(-4102, "Invite code expired", null);
        } else if ((Boolean) share[2]) {
            return reply(-4103, "Invite code used", null);
        }
        DeviceStandIn device = devices.get((String) share[0]);
        if (role(device, me) >= 0) {
            return reply(-4104, "Already a user of the device", null);
        }
        share[2] = true;
        device.addUser(me, 0);
        return ok(null);
    }

    private Map<String, Object> tokens(User user) {
        String access = randomId(16);
        String refresh = randomId(16);
        accessTokens.put(access, user.uid);
        refreshTokens.put(refresh, user.uid);
        return map("access_token", access, "at_expired_at", now() + tokenSeconds, "refresh_token", refresh,
                "rt_expired_at", now() + 30 * 86400, "user", user);
    }

    private User byPhone(String phone) {
        for (User user : users.values()) {
            if (user.phone.equals(phone)) {
                return user;
            }
        }
        return null;
    }

    /** 1 admin, 0 user, -1 not a user (or no such device). */
    private static int role(DeviceStandIn device, User user) {
        if (device == null) {
            return -1;
        }
        synchronized (device) {
            DeviceStandIn.Member m = device.members.get(user.uid);
            return m == null ? -1 : m.admin;
        }
    }

    private static User owner(DeviceStandIn device) {
        synchronized (device) {
            for (DeviceStandIn.Member m : device.members.values()) {
                if (m.admin == 1) {
                    return m.user;
                }
            }
            return null;
        }
    }

    private Map<String, Object> listed(DeviceStandIn device) {
        Map<String, Object> info;
        synchronized (device) {
            info = device.info();
        }
        info.put("state", device.running ? 0 : 1);
        if (device.tunnel) {
            info.put("elink", map("sid", "pg-" + device.sn));
        }
        return info;
    }

    private static List<Map<String, Object>> deviceUsers(DeviceStandIn device) {
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (device) {
            for (DeviceStandIn.Member m : device.members.values()) {
                list.add(map("uid", m.user.uid, "sn", device.sn, "admin", m.admin, "access_at", m.accessAt, "user", m.user));
            }
        }
        return list;
    }
}
