// Stand-in for the device's tools: the Samba, Time Machine (netatalk) and WebDAV services it switches (app/manage,
// app/stat), duplicate files found by content hash (file/redundant/*), SD card and USB volumes kept as the folders
// under sdcard/ and usbdisk/ (sys/usb/*) with their quick backup into the admin's "/<AREA> backup/<volume>/"
// (file/sync/*, copied for real on a thread), and the USB (Type-C) mode partition, the folder extdisk/usbmode/.
package standin;

import static standin.StandIn.map;
import static standin.StandIn.ok;
import static standin.StandIn.reply;
import static standin.StandIn.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class DeviceTools implements DeviceStandIn.Area {
    static final long GB = 1L << 30;
    static final String TYPEC_PATH = "extdisk/usbmode/";
    /** A computer has the USB-mode partition in use: the device then refuses to change it. */
    public volatile boolean typecBusy;
    private final Map<String, String> apps = new HashMap<>();
    private final Set<String> ejected = new HashSet<>();
    private final Map<String, Sync> syncs = new HashMap<>();
    private final Map<String, long[]> cleanTasks = new HashMap<>();
    private String typecMode = "0", typecType;
    private int typecSize;

    /** A quick backup: status 4 scanning, 2 copying, 3 paused, 8 done, -1 failed; state 1 running, 0 waiting to run
     * (after a run), -1 stopped (also after a failed run). */
    private static class Sync {
        final String id, area, uid;
        volatile int status, state, files, done, runs;
        volatile long size, doneSize;
        volatile String error;

        Sync(String id, String area, String uid) {
            this.id = id;
            this.area = area;
            this.uid = uid;
        }
    }

    DeviceTools() {
        for (String app : new String[]{"samba", "netatalk", "webdav"}) {
            apps.put(app, "off");
        }
    }

    /** The tools area of a device stand-in. */
    public static DeviceTools of(DeviceStandIn device) {
        for (DeviceStandIn.Area area : device.areas) {
            if (area instanceof DeviceTools) {
                return (DeviceTools) area;
            }
        }
        return null;
    }

    @Override
    public synchronized MockResponse answer(DeviceStandIn device, DeviceStandIn.Member me, String route,
                                            RecordedRequest request, JsonObject body) {
        boolean admin = me.admin == 1;
        String id = request.getRequestUrl().queryParameter("id");
        switch (route) {
            case "POST /api/v1/app/manage":
                id = str(body, "id");
                String cmd = str(body, "cmd");
                if (!admin) {
                    return reply(-1003, "No permission", null);
                } else if (!apps.containsKey(id) || !"on".equals(cmd) && !"off".equals(cmd)) {
                    return reply(-1002, "Bad app or command", null);
                }
                // Switching an app only records "on" or "off" in the map; no Samba, netatalk or
                // WebDAV service is started or stopped.
                apps.put(id, cmd);
                return ok(map("id", id, "state", cmd));
            case "GET /api/v1/app/stat":
                return apps.containsKey(id) ? ok(map("id", id, "state", apps.get(id))) : reply(-1002, "No such app", null);
            case "GET /api/v1/sys/usb/info":
                List<Map<String, Object>> list = new ArrayList<>();
                for (File volume : volumes(device, request.getRequestUrl().queryParameter("area"))) {
                    // The total comes from File.getTotalSpace, the size of the host file system
                    // that holds the folder, and not the capacity of a card or stick.
                    list.add(space(volume.getName(), path(volume), volume, volume.getTotalSpace()));
                }
                return ok(list);
            case "POST /api/v1/sys/usb/umount":
                List<File> volumes = volumes(device, str(body, "area"));
                if (!admin) {
                    return reply(-1003, "No permission", null);
                } else if (volumes.isEmpty()) {
                    return reply(-1002, "Nothing mounted there", null);
                }
                for (File volume : volumes) {
                    // Unmounting only hides the volume's folder from later listings. The folder
                    // and its files stay on disk, and nothing in this area brings an ejected
                    // volume back.
                    ejected.add(volume.getPath());
                }
                return ok(null);
            case "POST /api/v1/file/sync/create/quickly":
            case "POST /api/v1/file/sync/start":
            case "POST /api/v1/file/sync/stop":
            case "POST /api/v1/file/sync/delete":
                return admin ? sync(device, me.user.uid, route.substring(route.lastIndexOf('/') + 1), str(body, "sync_id"))
                        : reply(-1003, "No permission", null);
            case "GET /api/v1/file/sync/info":
                Sync sync = syncs.get(request.getRequestUrl().queryParameter("sync_id"));
                return sync == null ? reply(-1004, "No such task", null) : ok(info(sync));
            case "GET /api/v1/sys/typec/state":
                return ok(typec(device));
            case "POST /api/v1/sys/typec/conf":
                return admin ? conf(device, str(body, "mode"), str(body, "type"), str(body, "size"))
                        : reply(-1003, "No permission", null);
            case "POST /api/v1/sys/typec/reset":
                if (!admin || typecBusy) {
                    return admin ? reply(-1022, "USB mode busy", null) : reply(-1003, "No permission", null);
                }
                // Resetting deletes the partition folder and its files on the host disk; no
                // partition is removed.
                remove(new File(device.folder, TYPEC_PATH));
                typecType = null;
                typecMode = "0";
                return ok(null);
            case "POST /api/v1/file/redundant/list":
                return redundantList(device, me.user.uid, body);
            case "POST /api/v1/file/redundant/clean":
                return clean(device, me.user.uid, body);
            case "GET /api/v1/file/redundant/task":
                long[] task = cleanTasks.get(id);
                return task == null ? reply(-1002, "No such task", null)
                        : ok(map("state", (int) task[0], "total", task[1], "length", task[2]));
            default:
                return null;
        }
    }

    // ---- SD card and USB volumes, and their quick backup

    /** The mounted volumes of an area (SDCARD, USBDISK): the folders under sdcard/ or usbdisk/, by name. */
    private List<File> volumes(DeviceStandIn device, String area) {
        List<File> list = new ArrayList<>();
        File[] dirs = "SDCARD".equals(area) || "USBDISK".equals(area)
                ? new File(device.folder, area.toLowerCase()).listFiles(File::isDirectory) : null;
        for (File dir : dirs == null ? new File[0] : dirs) {
            if (!ejected.contains(dir.getPath())) {
                list.add(dir);
            }
        }
        list.sort(Comparator.comparing(File::getName));
        return list;
    }

    private static String path(File volume) {
        return volume.getParentFile().getName() + "/" + volume.getName() + "/";
    }

    /** A SpaceInfo. */
    private static Map<String, Object> space(String name, String path, File dir, long total) {
        return map("name", name, "path", path, "space", map("total", total, "used", DeviceStandIn.used(dir)));
    }

    private MockResponse sync(DeviceStandIn device, String uid, String action, String id) {
        String area = areaOf(id);
        Sync sync = syncs.get(id);
        if (area == null || sync == null && !action.equals("quickly")) {
            return reply(area == null ? -1002 : -1004, area == null ? "Bad sync id" : "No such task", null);
        }
        switch (action) {
            case "quickly":
                if (volumes(device, area).isEmpty()) {
                    return reply(-1002, "Nothing mounted there", null);
                } else if (sync == null) {
                    sync = new Sync(id, area, uid);
                    syncs.put(id, sync);
                }
                // falls through: a new task starts at once
            case "start":
                if (sync.state != 1) {
                    run(device, sync);
                }
                return ok(null);
            case "stop":
                if (sync.state == 1) {
                    sync.status = 3;
                }
                sync.state = -1;
                return ok(null);
            default:
                sync.state = -1;
                syncs.remove(id);
                return ok(null);
        }
    }

    private static String areaOf(String syncId) {
        return "fsync-quick-sdcard-to-nas".equals(syncId) ? "SDCARD"
                : "fsync-quick-usbdisk-to-nas".equals(syncId) ? "USBDISK" : null;
    }

    /** Copies every file of the area's volumes that the backup lacks (or holds at another size), one by one. */
    private void run(DeviceStandIn device, Sync sync) {
        List<File> volumes = volumes(device, sync.area);
        sync.state = 1;
        sync.status = 4;
        sync.error = null;
        int mine = ++sync.runs;
        // The backup copies real files on a daemon thread. A file counts as already backed up when
        // a file of the same length exists at the target, and contents are not compared.
        Thread copier = new Thread(() -> {
            List<File[]> todo = new ArrayList<>();
            long size = 0;
            for (File volume : volumes) {
                for (File file : files(volume, new ArrayList<>())) {
                    String relative = volume.toPath().relativize(file.toPath()).toString();
                    todo.add(new File[]{file, device.file(sync.uid, backupPath(sync) + volume.getName() + "/" + relative)});
                    size += file.length();
                }
            }
            sync.files = todo.size();
            sync.size = size;
            sync.done = 0;
            sync.doneSize = 0;
            sync.status = 2;
            for (File[] pair : todo) {
                if (sync.state != 1 || sync.runs != mine) {
                    return;
                }
                try {
                    if (pair[1].length() != pair[0].length() || !pair[1].isFile()) {
                        Files.createDirectories(pair[1].getParentFile().toPath());
                        Files.copy(pair[0].toPath(), pair[1].toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    sync.error = "Cannot copy " + pair[0].getName() + ": " + e;
                    sync.status = -1;
                    sync.state = -1;
                    return;
                }
                sync.done++;
                sync.doneSize += pair[0].length();
            }
            sync.status = 8;
            sync.state = 0;
        }, "device-sync-" + sync.id);
        copier.setDaemon(true);
        copier.start();
    }

    private static String backupPath(Sync sync) {
        return "/" + sync.area + " backup/";
    }

    /** An ExtBackupTask. */
    private static Map<String, Object> info(Sync sync) {
        Map<String, Object> record = map("total", map("files", sync.files, "size", sync.size),
                "done", map("files", sync.done, "size", sync.doneSize),
                "todo", map("files", sync.files - sync.done, "size", sync.size - sync.doneSize));
        if (sync.error != null) {
            record.put("error", map("code", -1, "msg", sync.error));
        }
        return map("sync_id", sync.id, "src_path", sync.area.toLowerCase() + "/", "dst_path", backupPath(sync),
                "status", sync.status, "state", sync.state, "record", record);
    }

    // ---- USB (Type-C) mode

    private Map<String, Object> typec(DeviceStandIn device) {
        Map<String, Object> state = map("set", typecType != null, "busy", typecBusy, "mode", typecMode);
        if (typecType != null) {
            state.put("type", typecType);
            state.put("size", typecSize + "GB");
            state.put("path", TYPEC_PATH);
            state.put("info", Arrays.asList(space("usbmode", TYPEC_PATH, new File(device.folder, TYPEC_PATH), typecSize * GB)));
        }
        return state;
    }

    /** Sets the partition up (type and size, at most 80% of the free space) or switches it on ("1") and off ("0"). */
    private MockResponse conf(DeviceStandIn device, String mode, String type, String size) {
        if (typecBusy) {
            return reply(-1022, "USB mode busy", null);
        } else if (!"0".equals(mode) && !"1".equals(mode)) {
            return reply(-1002, "Bad mode", null);
        }
        if (typecType == null) {
            // Free space is the host file system's total size minus what the device folder holds,
            // so other data on that host disk is not subtracted.
            long free = device.folder.getTotalSpace() - DeviceStandIn.used(device.folder);
            int gb = size != null && size.matches("[0-9]{1,6}GB") ? Integer.parseInt(size.substring(0, size.length() - 2)) : 0;
            if (type == null || !Arrays.asList("EXFAT", "FAT32", "NTFS").contains(type.toUpperCase())
                    || gb < 1 || gb > free * 0.8 / GB) {
                return reply(-1002, "Bad type or size", null);
            }
            // Setting the partition up only creates a folder. The size reported later is the
            // requested figure and is not enforced on what the folder may hold.
            new File(device.folder, TYPEC_PATH).mkdirs();
            typecType = type.toUpperCase();
            typecSize = gb;
        }
        typecMode = mode;
        return ok(null);
    }

    // ---- duplicate files

    /** The files under a folder, in name order, leaving out hidden ones (and the bins). */
    private static List<File> files(File dir, List<File> into) {
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.getName().startsWith(".")) {
                    continue;
                } else if (child.isDirectory()) {
                    files(child, into);
                } else {
                    into.add(child);
                }
            }
        }
        return into;
    }

    /** The groups (two files or more of the same content) under the paths: hash to the files' entries. */
    private static Map<String, List<Map<String, Object>>> groups(DeviceStandIn device, String uid, List<String> paths,
                                                                  Set<String> types) throws IOException {
        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        Map<String, List<Map<String, Object>>> byHash = new LinkedHashMap<>();
        Set<File> seen = new HashSet<>();
        for (String path : paths) {
            String root = path.endsWith("/") ? path : path + "/";
            File dir = device.file(uid, root);
            for (File file : files(dir, new ArrayList<>())) {
                Map<String, Object> entry = DeviceFiles.entry(file, root + dir.toPath().relativize(file.toPath()));
                if (seen.add(file) && (types == null || types.contains(entry.get("type")))) {
                    String hash = new BigInteger(1, sha256.digest(Files.readAllBytes(file.toPath()))).toString(16);
                    byHash.computeIfAbsent(hash, h -> new ArrayList<>()).add(entry);
                }
            }
        }
        byHash.values().removeIf(files -> files.size() < 2);
        return byHash;
    }

    private static List<String> strings(JsonObject body, String key) {
        List<String> list = new ArrayList<>();
        JsonElement value = body.get(key);
        if (value != null && value.isJsonArray()) {
            for (JsonElement e : value.getAsJsonArray()) {
                list.add(e.getAsString());
            }
        }
        return list;
    }

    private static MockResponse redundantList(DeviceStandIn device, String uid, JsonObject body) {
        List<String> paths = strings(body, "path");
        List<String> types = strings(body, "type");
        if (paths.isEmpty()) {
            return reply(-1002, "No path", null);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            for (Map.Entry<String, List<Map<String, Object>>> group
                    : groups(device, uid, paths, types.isEmpty() ? null : new HashSet<>(types)).entrySet()) {
                list.add(map("hash", group.getKey(), "total", group.getValue().size(), "files", group.getValue()));
            }
        } catch (IOException e) {
            return reply(-1002, "Cannot read: " + e.getMessage(), null);
        }
        int offset = body.has("offset") ? Math.max(0, body.get("offset").getAsInt()) : 0;
        int end = Math.min(list.size(), offset + (body.has("count") ? Math.max(1, body.get("count").getAsInt()) : 20));
        return ok(map("offset", offset, "has_more", end < list.size(),
                "list", offset < end ? new ArrayList<>(list.subList(offset, end)) : new ArrayList<>()));
    }

    /** Keeps one file of each group by the pattern (clean_name|path_long|short, clean_time_old|new) and deletes the rest. */
    private MockResponse clean(DeviceStandIn device, String uid, JsonObject body) {
        String pattern = str(body, "pattern");
        List<String> keys = Arrays.asList("clean_name_long", "clean_name_short", "clean_path_long", "clean_path_short",
                "clean_time_old", "clean_time_new");
        List<String> paths = strings(body, "path");
        if (!keys.contains(pattern) || paths.isEmpty()) {
            return reply(-1002, "Bad pattern or path", null);
        }
        String field = pattern.contains("name") ? "name" : pattern.contains("path") ? "path" : "md_time";
        boolean most = pattern.endsWith("long") || pattern.endsWith("new");
        long[] task = {1, 0, 0};
        String id = StandIn.randomId(8);
        cleanTasks.put(id, task);
        Thread cleaner = new Thread(() -> {
            synchronized (DeviceTools.this) {
                clean(device, uid, paths, field, most, task);
            }
        }, "device-redundant-clean");
        cleaner.setDaemon(true);
        cleaner.start();
        return ok(map("id", id));
    }

    private static void clean(DeviceStandIn device, String uid, List<String> paths, String field, boolean most, long[] task) {
        try {
            for (List<Map<String, Object>> files : groups(device, uid, paths, null).values()) {
                Comparator<Map<String, Object>> by = field.equals("md_time")
                        ? Comparator.comparing(m -> (Long) m.get(field))
                        : Comparator.comparing(m -> ((String) m.get(field)).length());
                Map<String, Object> keep = most ? files.stream().max(by).get() : files.stream().min(by).get();
                for (Map<String, Object> file : files) {
                    // Deleting works on the host files directly, with no bin, and a file whose
                    // delete fails is skipped without counting it or failing the task.
                    if (file != keep && device.file(uid, (String) file.get("path")).delete()) {
                        task[1]++;
                        task[2] += (Long) file.get("size");
                    }
                }
            }
            task[0] = 8;
        } catch (IOException e) {
            task[0] = -1;
        }
    }

    private static void remove(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            remove(child);
        }
        file.delete();
    }
}
