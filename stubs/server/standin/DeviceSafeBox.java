// Stand-in for the device's safe box (DeviceAPI safebox/info, create, access: one per user, its files under
// safebox/<uid>/, its key kept as a SHA-256) and account deletion (user/logoff: the user leaves the device).
package standin;

import com.google.gson.JsonObject;
import com.valmevan.lestorage.utils.HashingUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class DeviceSafeBox implements DeviceStandIn.Area {
    /** uid to {SHA-256 of the key, hint}. */
    private final Map<String, String[]> boxes = new HashMap<>();

    @Override
    public MockResponse answer(DeviceStandIn device, DeviceStandIn.Member me, String route, RecordedRequest request, JsonObject body) {
        String[] box = boxes.get(me.user.uid);
        String key = StandIn.str(body, "key");
        switch (route) {
            case "GET /api/v1/safebox/info":
                return box == null ? StandIn.reply(-5200, "Safe box not created", null)
                        : StandIn.ok(StandIn.map("state", 0, "hint", box[1]));
            case "POST /api/v1/safebox/create":
                if (box != null) {
                    return StandIn.reply(-5201, "Safe box exists", null);
                } else if (key == null || key.isEmpty()) {
                    return StandIn.reply(-1002, "No key", null);
                }
                boxes.put(me.user.uid, new String[]{HashingUtils.sha256(key), StandIn.str(body, "hint")});
                device.file(me.user.uid, "safebox/").mkdirs();
                return StandIn.ok(StandIn.map("state", 0, "hint", StandIn.str(body, "hint")));
            case "POST /api/v1/safebox/access":
                if (box == null) {
                    return StandIn.reply(-5200, "Safe box not created", null);
                } else if (key == null || !box[0].equals(HashingUtils.sha256(key))) {
                    return StandIn.reply(-5202, "Wrong safe box key", StandIn.map("state", 0, "hint", box[1]));
                }
                return StandIn.ok(StandIn.map("state", 0, "hint", box[1]));
            case "POST /api/v1/user/logoff":
                boxes.remove(me.user.uid);
                device.members.remove(me.user.uid);
                delete(device.file(me.user.uid, "safebox/"));
                delete(device.file(me.user.uid, ""));
                return StandIn.ok(null);
            default:
                return null;
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }
}
