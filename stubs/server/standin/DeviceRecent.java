// Stand-in for the device's recent list (file/recent/list|delete|clean, file/recent?rid=) and its copy/move task list
// (file/task/list|stat|manage), both kept from what the device's file endpoints did (DeviceStandIn.happened). Copies
// and moves run in the background (DeviceFiles) as tasks listed running until they end; file/task/manage cancels them.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

class DeviceRecent implements DeviceStandIn.Area {
    /** Uploads into the same folder within this many seconds join one recent entry, as one batch. */
    private static final long BATCH_SECONDS = 60;
    private final List<Entry> entries = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();

    private static class Entry {
        final String rid = StandIn.randomId(8);
        String uid, action, toDir;
        long updateAt;
        final List<String> paths = new ArrayList<>();
    }

    /** A copy or move: state 1 while it runs, then 4 done, -1 failed or 3 cancelled (as OtherTransferElement reads
     * them); size the sources' bytes, length those done. */
    static class Task {
        final String pid = StandIn.randomId(8);
        String uid, action, toDir;
        List<String> paths, results;
        long size;
        volatile int state = 1;
        volatile long length;
    }

    /** A transfer the file endpoints finished: action upload|download|copy|move, the sources' device paths, the folder. */
    synchronized void record(DeviceStandIn device, String uid, String action, List<String> sources, String toDir, boolean ok) {
        if (action.equals("copy") || action.equals("move")) {
            end(start(device, uid, action, sources, toDir), ok);
        } else if (ok) {
            remember(uid, action, results(action, sources, toDir), toDir);
        }
    }

    /** A copy or move starting: listed running until end. */
    synchronized Task start(DeviceStandIn device, String uid, String action, List<String> sources, String toDir) {
        Task task = new Task();
        task.uid = uid;
        task.action = action;
        task.paths = new ArrayList<>(sources);
        task.toDir = toDir;
        task.results = results(action, sources, toDir);
        for (String source : sources) {
            task.size += DeviceStandIn.used(device.file(uid, source));
        }
        tasks.add(task);
        return task;
    }

    /** The task ended, done (its files join the recent list) or failed; a cancelled one stays cancelled. */
    synchronized void end(Task task, boolean ok) {
        if (task.state != 1) {
            return;
        }
        task.state = ok ? 4 : -1;
        if (ok) {
            task.length = task.size;
            remember(task.uid, task.action, task.results, task.toDir);
        }
    }

    private static List<String> results(String action, List<String> sources, String toDir) {
        List<String> results = new ArrayList<>();
        for (String source : sources) {
            results.add("download".equals(action) ? source : toDir + new File(source).getName());
        }
        return results;
    }

    private void remember(String uid, String action, List<String> results, String toDir) {
        Entry last = entries.isEmpty() ? null : entries.get(entries.size() - 1);
        if (last == null || !last.uid.equals(uid) || !last.action.equals(action) || !toDir.equals(last.toDir)
                || StandIn.now() - last.updateAt > BATCH_SECONDS || !action.equals("upload")) {
            last = new Entry();
            last.uid = uid;
            last.action = action;
            last.toDir = toDir;
            entries.add(last);
        }
        last.updateAt = StandIn.now();
        last.paths.removeAll(results);
        last.paths.addAll(results);
    }

    @Override
    public synchronized MockResponse answer(DeviceStandIn device, DeviceStandIn.Member me, String route, RecordedRequest request, JsonObject body) {
        String uid = me.user.uid;
        switch (route) {
            case "POST /api/v1/file/recent/list":
                return list(device, uid, num(body, "offset", 0), num(body, "count", 20), num(body, "fcount", 6));
            case "GET /api/v1/file/recent": {
                Entry entry = entry(uid, request.getRequestUrl().queryParameter("rid"));
                return entry == null ? StandIn.reply(-1002, "No such recent record", null) : StandIn.ok(files(device, uid, entry.paths));
            }
            case "POST /api/v1/file/recent/delete": {
                List<String> rids = strings(body, "rid");
                if (rids.isEmpty()) {
                    return StandIn.reply(-1002, "No record given", null);
                }
                for (String rid : rids) {
                    entries.remove(entry(uid, rid));
                }
                return StandIn.ok(null);
            }
            case "POST /api/v1/file/recent/clean":
                entries.removeIf(e -> e.uid.equals(uid));
                return StandIn.ok(null);
            case "POST /api/v1/file/task/list":
                return StandIn.ok(tasks(uid, strings(body, "type"), strings(body, "status")));
            case "POST /api/v1/file/task/stat":
                return StandIn.ok(StandIn.map("total", tasks(uid, strings(body, "type"), strings(body, "status")).size()));
            case "POST /api/v1/file/task/manage":
                return manage(uid, strings(body, "pid"), StandIn.str(body, "cmd"));
            default:
                return null;
        }
    }

    private MockResponse list(DeviceStandIn device, String uid, int offset, int count, int fcount) {
        List<Map<String, Object>> all = new ArrayList<>();
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            List<Map<String, Object>> files = e.uid.equals(uid) ? files(device, uid, e.paths) : null;
            if (files == null || files.isEmpty()) {
                continue; // another user's, or its files are all gone
            }
            boolean pictures = true;
            for (Map<String, Object> f : files) {
                pictures &= "pic".equals(f.get("type"));
            }
            all.add(StandIn.map("rid", e.rid, "type", pictures ? "pic" : "file", "action", e.action, "platform", "android",
                    "update_at", e.updateAt, "count", files.size(), "files", files.subList(0, Math.min(fcount, files.size()))));
        }
        List<Map<String, Object>> page = all.subList(Math.min(offset, all.size()), Math.min(offset + count, all.size()));
        return StandIn.ok(StandIn.map("offset", offset, "has_more", offset + count < all.size(), "list", page));
    }

    private List<Map<String, Object>> tasks(String uid, List<String> types, List<String> states) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Task t : tasks) {
            String type = t.action.equals("copy") ? "cp" : "mv";
            if (t.uid.equals(uid) && (types.isEmpty() || types.contains(type))
                    && (states.isEmpty() || states.contains(String.valueOf(t.state)))) {
                list.add(StandIn.map("pid", t.pid, "type", type, "state", t.state, "path", t.paths, "to_dir", t.toDir,
                        "total", t.paths.size(), "size", t.size, "length", t.length));
            }
        }
        return list;
    }

    private MockResponse manage(String uid, List<String> pids, String cmd) {
        List<Task> chosen = new ArrayList<>();
        for (Task t : tasks) {
            if (t.uid.equals(uid) && pids.contains(t.pid)) {
                chosen.add(t);
            }
        }
        if (chosen.isEmpty() || !("cancel".equals(cmd) || "delete".equals(cmd))) {
            return StandIn.reply(-1002, "No such task or command", null);
        } else if (cmd.equals("cancel")) {
            chosen.removeIf(t -> t.state != 1);
            chosen.forEach(t -> t.state = 3); // the copier stops at its next chunk
            return chosen.isEmpty() ? StandIn.reply(-1002, "Task already ended", null) : StandIn.ok(null);
        }
        tasks.removeAll(chosen);
        return StandIn.ok(null);
    }

    private Entry entry(String uid, String rid) {
        for (Entry e : entries) {
            if (e.uid.equals(uid) && e.rid.equals(rid)) {
                return e;
            }
        }
        return null;
    }

    /** OneOSFile fields of the paths whose files still exist. */
    private static List<Map<String, Object>> files(DeviceStandIn device, String uid, List<String> paths) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String path : paths) {
            File file = device.file(uid, path);
            if (file.exists()) {
                list.add(DeviceFiles.entry(file, path));
            }
        }
        return list;
    }

    private static int num(JsonObject body, String key, int otherwise) {
        return body.has(key) ? body.get(key).getAsInt() : otherwise;
    }

    private static List<String> strings(JsonObject body, String key) {
        List<String> list = new ArrayList<>();
        JsonElement value = body.get(key);
        if (value instanceof JsonArray) {
            for (JsonElement e : (JsonArray) value) {
                list.add(e.getAsString());
            }
        }
        return list;
    }
}
