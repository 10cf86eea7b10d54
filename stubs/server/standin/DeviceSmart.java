// Stand-in for the device's smart album (smartalbum/*, album/map/*): it recognises nothing; it groups the pictures it
// holds by the person id, scene and place that tag(...) gives each picture path, and keeps the on/off state, person
// names and hidden people.
package standin;

import static standin.StandIn.map;
import static standin.StandIn.ok;
import static standin.StandIn.reply;
import static standin.StandIn.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class DeviceSmart implements DeviceStandIn.Area {
    private String state = "on";
    /** Device path of a picture to its person id, scene and place. */
    private final Map<String, String[]> tags = new LinkedHashMap<>();
    private final Map<String, String> names = new HashMap<>();
    private final Set<String> hidden = new HashSet<>();
    private static final int PERSON = 0, SCENE = 1, CITY = 2, PROVINCE = 3, COUNTRY = 4;

    /** What the device knows of the picture at this path (any part may be null). */
    public synchronized void tag(String path, String person, String scene, String city, String province, String country) {
        tags.put(path, new String[]{person, scene, city, province, country});
    }

    @Override
    public synchronized MockResponse answer(DeviceStandIn device, DeviceStandIn.Member me, String route,
                                            RecordedRequest request, JsonObject body) {
        String cid = str(body, "cid");
        switch (route) {
            case "POST /api/v1/smartalbum/manage":
                String cmd = str(body, "cmd");
                if ("on".equals(cmd) || "off".equals(cmd)) {
                    state = cmd;
                } else if (!"state".equals(cmd)) {
                    return reply(-1002, "Unknown cmd", null);
                }
                return ok(map("state", state));
            case "POST /api/v1/smartalbum/progress":
                List<File> pictures = new ArrayList<>();
                for (String area : new String[]{"public", "share", "home/" + me.user.uid}) {
                    pictures(new File(device.folder, area), pictures);
                }
                return ok(map("total", pictures.size(), "progress", pictures(device, me).size()));
            case "POST /api/v1/smartalbum/person/list":
                return ok(map("list", page(groups(device, me, PERSON), body)));
            case "POST /api/v1/smartalbum/scene/list":
                return ok(page(groups(device, me, SCENE), body));
            case "GET /api/v1/album/map/address":
                List<Map<String, Object>> places = new ArrayList<>();
                for (List<Map<String, Object>> place : grouped(device, me, this::place).values()) {
                    String cover = (String) place.get(0).get("path");
                    String[] t = tags.get(cover);
                    places.add(map("country", t[COUNTRY], "province", t[PROVINCE], "city", t[CITY], "cover", cover));
                }
                return ok(places);
            case "POST /api/v1/smartalbum/person/images":
                return ok(images(grouped(device, me, t -> t[PERSON]).get(cid), body));
            case "POST /api/v1/smartalbum/scene/images":
                return ok(images(grouped(device, me, t -> t[SCENE]).get(cid), body));
            case "POST /api/v1/album/map/address/images":
                String[] asked = {null, null, str(body, "city"), str(body, "province"), str(body, "country")};
                return ok(images(grouped(device, me, this::place).get(place(asked)), body));
            case "POST /api/v1/smartalbum/person/images/remove":
                return remove(device, me, PERSON, cid, body.get("fids"));
            case "POST /api/v1/smartalbum/scene/images/remove":
                return remove(device, me, SCENE, cid, body.get("fids"));
            case "POST /api/v1/smartalbum/person/rename":
                String name = str(body, "name");
                if (!grouped(device, me, t -> t[PERSON]).containsKey(cid) || name == null || name.isEmpty()) {
                    return reply(-1002, "Unknown person or empty name", null);
                }
                names.put(cid, name);
                return ok(map("cid", cid, "name", name));
            case "POST /api/v1/smartalbum/person/hidden":
                if (!grouped(device, me, t -> t[PERSON]).containsKey(cid) || body.get("hidden") == null) {
                    return reply(-1002, "Unknown person", null);
                }
                if (body.get("hidden").getAsInt() == 1) {
                    hidden.add(cid);
                } else {
                    hidden.remove(cid);
                }
                return ok(map("cid", cid, "hidden", body.get("hidden").getAsInt()));
            case "GET /api/v1/smartalbum/person/download/thumb": // a person's face: the stand-in crops none
                String path = request.getRequestUrl().queryParameter("path");
                File face = path == null || !tags.containsKey(path) ? null : device.file(me.user.uid, path);
                try {
                    if (face != null && face.isFile()) {
                        return new MockResponse().setHeader("Content-Type", "image/jpeg")
                                .setBody(new Buffer().write(Files.readAllBytes(face.toPath())));
                    }
                } catch (IOException e) {
                    // answered as missing
                }
                return reply(-5101, "No such picture", null).setResponseCode(404);
            default:
                return null;
        }
    }

    private String place(String[] t) {
        return t[CITY] == null && t[PROVINCE] == null && t[COUNTRY] == null ? null
                : t[COUNTRY] + "/" + t[PROVINCE] + "/" + t[CITY];
    }

    /** The tagged pictures this user holds, newest first, as file entries. */
    private List<Map<String, Object>> pictures(DeviceStandIn device, DeviceStandIn.Member me) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String path : tags.keySet()) {
            File file = device.file(me.user.uid, path);
            if (file.isFile()) {
                list.add(DeviceFiles.entry(file, path));
            }
        }
        list.sort(Comparator.comparing((Map<String, Object> f) -> (Long) f.get("st_time")).reversed());
        return list;
    }

    private static void pictures(File dir, List<File> into) {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.getName().startsWith(".")) {
                continue; // bins and thumbnails
            } else if (child.isDirectory()) {
                pictures(child, into);
            } else if ("pic".equals(DeviceFiles.entry(child, child.getName()).get("type"))) {
                into.add(child);
            }
        }
    }

    /** The user's pictures grouped by a key of their tag (pictures without one left out), largest group first. */
    private Map<String, List<Map<String, Object>>> grouped(DeviceStandIn device, DeviceStandIn.Member me,
                                                          Function<String[], String> key) {
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> picture : pictures(device, me)) {
            String k = key.apply(tags.get((String) picture.get("path")));
            if (k != null) {
                groups.computeIfAbsent(k, x -> new ArrayList<>()).add(picture);
            }
        }
        List<Map.Entry<String, List<Map<String, Object>>>> entries = new ArrayList<>(groups.entrySet());
        entries.sort((a, b) -> b.getValue().size() - a.getValue().size());
        Map<String, List<Map<String, Object>>> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> e : entries) {
            sorted.put(e.getKey(), e.getValue());
        }
        return sorted;
    }

    /** People (not hidden) or scenes as the list beans: cid, name, avatar (cover path) and cover fid. */
    private List<Map<String, Object>> groups(DeviceStandIn device, DeviceStandIn.Member me, int kind) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> g : grouped(device, me, t -> t[kind]).entrySet()) {
            if (kind == SCENE || !hidden.contains(g.getKey())) {
                Map<String, Object> cover = g.getValue().get(0);
                list.add(map("cid", g.getKey(), "name", kind == SCENE ? g.getKey() : names.getOrDefault(g.getKey(), ""),
                        "avatar", cover.get("path"), "fid", cover.get("fid")));
            }
        }
        return list;
    }

    private static <T> List<T> page(List<T> list, JsonObject body) {
        int offset = Math.min(body.has("offset") ? body.get("offset").getAsInt() : 0, list.size());
        int count = body.has("count") ? body.get("count").getAsInt() : list.size();
        return list.subList(offset, Math.min(list.size(), offset + count));
    }

    private static Map<String, Object> images(List<Map<String, Object>> group, JsonObject body) {
        List<Map<String, Object>> all = group == null ? new ArrayList<>() : group;
        List<Map<String, Object>> page = page(all, body);
        int offset = body.has("offset") ? body.get("offset").getAsInt() : 0;
        return map("offset", offset, "has_more", offset + page.size() < all.size(), "list", page);
    }

    private MockResponse remove(DeviceStandIn device, DeviceStandIn.Member me, int kind, String cid, JsonElement fids) {
        List<Map<String, Object>> group = grouped(device, me, t -> t[kind]).get(cid);
        if (group == null || fids == null || !fids.isJsonArray() || fids.getAsJsonArray().size() == 0) {
            return reply(-1002, "Unknown group or no files", null);
        }
        Set<String> asked = new HashSet<>();
        fids.getAsJsonArray().forEach(fid -> asked.add(fid.getAsString()));
        int removed = 0;
        for (Map<String, Object> picture : group) {
            if (asked.contains((String) picture.get("fid"))) {
                tags.get((String) picture.get("path"))[kind] = null;
                removed++;
            }
        }
        return ok(map("cid", cid, "removed", removed));
    }
}
