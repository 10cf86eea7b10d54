// Stand-in for the device's file API (DeviceAPI file/*: list, search, change, recycle bins, download, previews, upload, and
// sys/pc) over the folders of DeviceStandIn.file(uid, path). Deleting with shift 0 moves an entry into its area's bin
// (public/.recycle/ for public/, /.recycle/ otherwise; safebox/ and the bins delete for good); restore puts it back.
// Uploads arrive in chunks (UploadFileAPI) into a part file named by the pid the first chunk gets. Copies and moves
// answer at once and run on a thread of their own, a task of DeviceRecent's list that file/task/manage can cancel.
package standin;

import static standin.StandIn.map;
import static standin.StandIn.ok;
import static standin.StandIn.reply;
import static standin.StandIn.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valmevan.lestorage.utils.HashingUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class DeviceFiles implements DeviceStandIn.Area {
    /** The model of the PC the device is plugged into (sys/pc): this machine. */
    private final String pcModel = System.getProperty("os.name") + " " + System.getProperty("os.arch");
    /** Copies run a chunk at a time, at most one per CHUNK_MILLIS (20 MB/s), so that a large one can be cancelled. */
    private static final int CHUNK = 1 << 20, CHUNK_MILLIS = 50;
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final String[][] TYPES = {
            {"pic", "png", "jpg", "jpeg", "gif", "bmp", "heic", "heif", "tif", "dng", "raw"},
            {"video", "mp4", "avi", "rmvb", "3gp", "rm", "asf", "wmv", "flv", "mov", "mkv", "webm"},
            {"audio", "mp3", "m4a", "wav", "amr", "wma", "ogg", "flac", "ape", "aac"},
            {"pdf", "pdf"}, {"doc", "doc", "docx"}, {"xls", "xls", "xlsx", "xlsm", "csv"}, {"ppt", "ppt", "pptx"},
            {"txt", "txt"}, {"zip", "zip", "rar", "7z", "gz", "tar"}};
    /** Entries in a bin, to the device path they were deleted from (copies and moves replace files on their thread). */
    private final Map<String, String> recycled = new ConcurrentHashMap<>();
    /** Uploads under way: pid to part file. */
    private final Map<String, File> uploads = new HashMap<>();
    /** When each user last downloaded each path. */
    private final Map<String, Long> downloads = new HashMap<>();

    @Override
    public synchronized MockResponse answer(DeviceStandIn device, DeviceStandIn.Member me, String route,
                                            RecordedRequest request, JsonObject body) {
        String uid = me.user.uid;
        try {
            switch (route) {
                case "GET /api/v1/sys/pc":
                    return ok(map("model", pcModel));
                case "POST /api/v1/file/list/dir":
                    return listDir(device, uid, body);
                case "POST /api/v1/file/list/type": {
                    String path = str(body, "path");
                    return walk(device, uid, path != null ? path : "SHARE".equals(str(body, "area")) ? "share/" : "public/",
                            body, null);
                }
                case "POST /api/v1/file/search/db": {
                    String keyword = str(body, "keyword");
                    if (keyword == null || keyword.trim().isEmpty()) {
                        return reply(-1002, "No keyword", null);
                    }
                    return walk(device, uid, str(body, "path"), body, keyword.trim().toLowerCase(Locale.ROOT));
                }
                case "POST /api/v1/file/mkdir":
                    return mkdir(device, uid, str(body, "path"));
                case "POST /api/v1/file/rename":
                    return rename(device, uid, str(body, "path"), str(body, "name"));
                case "POST /api/v1/file/delete":
                    return delete(device, uid, paths(body), body.has("shift") && body.get("shift").getAsInt() == 1);
                case "POST /api/v1/file/restore":
                    return restore(device, uid, paths(body));
                case "POST /api/v1/file/clean":
                    return clean(device, uid, paths(body));
                case "POST /api/v1/file/attr":
                    return attr(device, uid, str(body, "path"));
                case "POST /api/v1/file/copy":
                case "POST /api/v1/file/move":
                    return copyOrMove(device, uid, paths(body), str(body, "to_dir"),
                            body.has("overwrite") ? body.get("overwrite").getAsInt() : 2, route.endsWith("move"));
                case "GET /api/v1/file/download":
                    return download(device, uid, request);
                case "POST /api/v1/file/upload":
                    return upload(device, uid, request);
                case "POST /api/v1/file/upload/thumb":
                    return thumb(device, uid, request);
                case "GET /api/v1/file/download/thumb":
                    return preview(device, uid, request.getRequestUrl().queryParameter("path"),
                            request.getRequestUrl().queryParameter("fid"));
                default:
                    return null;
            }
        } catch (IOException e) {
            return reply(-1002, "Failed: " + e.getMessage(), null);
        }
    }

    // The folder a device path names, or null for a path that climbs out of it.
    private static File resolve(DeviceStandIn device, String uid, String path) {
        return path == null || path.isEmpty() || ("/" + path + "/").contains("/../") ? null : device.file(uid, path);
    }

    private static String parent(String path) {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(0, p.lastIndexOf('/') + 1);
    }

    private static String type(File file) {
        if (file.isDirectory()) {
            return "dir";
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        for (String[] type : TYPES) {
            for (int i = 1; i < type.length; i++) {
                if (type[i].equals(ext) && name.contains(".")) {
                    return type[0];
                }
            }
        }
        return "other";
    }

    /** A file entry (OneOSFile) for the file at this device path. */
    static Map<String, Object> entry(File file, String path) {
        long md = file.lastModified() / 1000;
        long ct = md;
        try {
            ct = Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis() / 1000;
        } catch (IOException ignored) {
            // keeps the modification time
        }
        return map("fid", HashingUtils.sha256(file.getPath()).substring(0, 16), "name", file.getName(), "path", path,
                "dir", parent(path), "type", type(file), "size", file.isDirectory() ? 0L : file.length(),
                "ct_time", ct, "md_time", md, "up_time", ct, "st_time", md);
    }

    private static List<String> paths(JsonObject body) {
        List<String> list = new ArrayList<>();
        JsonElement paths = body.get("path");
        if (paths != null && paths.isJsonArray()) {
            for (JsonElement path : paths.getAsJsonArray()) {
                list.add(path.getAsString());
            }
        }
        return list;
    }

    /** The types asked for (type[]), null for all. */
    private static Set<String> types(JsonObject body) {
        JsonElement type = body.get("type");
        if (type == null || !type.isJsonArray() || type.getAsJsonArray().size() == 0) {
            return null;
        }
        Set<String> set = new HashSet<>();
        for (JsonElement t : (JsonArray) type) {
            set.add(t.getAsString());
        }
        return set.contains("all") ? null : set;
    }

    private static int number(JsonObject body, String key, int otherwise) {
        return body.has(key) ? body.get(key).getAsInt() : otherwise;
    }

    /** Sorts by the order asked for (name|md_time|ct_time|st_time|size _asc|_desc), folders first, and cuts the page. */
    private static MockResponse page(List<Map<String, Object>> all, JsonObject body) {
        String order = str(body, "order") == null ? "name_asc" : str(body, "order");
        String key = order.startsWith("name") ? "name" : order.startsWith("size") ? "size"
                : order.startsWith("ct") ? "ct_time" : order.startsWith("st") ? "st_time" : "md_time";
        Comparator<Map<String, Object>> byName = Comparator.comparing(m -> ((String) m.get("name")).toLowerCase(Locale.ROOT));
        Comparator<Map<String, Object>> by = key.equals("name") ? byName : Comparator.comparing(m -> (Long) m.get(key));
        all.sort(Comparator.comparing((Map<String, Object> m) -> !"dir".equals(m.get("type")))
                .thenComparing(order.endsWith("desc") ? by.reversed() : by).thenComparing(byName));
        int offset = Math.max(0, number(body, "offset", 0));
        int end = Math.min(all.size(), offset + Math.max(1, number(body, "count", 50)));
        return ok(map("offset", offset, "has_more", end < all.size(),
                "list", offset < end ? new ArrayList<>(all.subList(offset, end)) : new ArrayList<>()));
    }

    private MockResponse listDir(DeviceStandIn device, String uid, JsonObject body) {
        String path = str(body, "path");
        path = path == null || path.endsWith("/") ? path : path + "/";
        File dir = resolve(device, uid, path);
        if (dir == null) {
            return reply(-1002, "Bad path", null);
        }
        if (path.endsWith("/.recycle/")) {
            dir.mkdirs();
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return reply(-5101, "No such folder", null);
        }
        boolean hidden = number(body, "show_hidden", 0) == 1;
        Set<String> types = types(body);
        List<Map<String, Object>> list = new ArrayList<>();
        for (File child : children) {
            if ((hidden || !child.getName().startsWith(".")) && (types == null || types.contains(type(child)))) {
                list.add(entry(child, path + child.getName() + (child.isDirectory() ? "/" : "")));
            }
        }
        return page(list, body);
    }

    /** Everything under the path: the files of the types asked for (list/type), or what matches the keyword (search). */
    private MockResponse walk(DeviceStandIn device, String uid, String path, JsonObject body, String keyword) {
        path = path == null || path.endsWith("/") ? path : path + "/";
        File root = resolve(device, uid, path);
        if (root == null || !root.isDirectory()) {
            return reply(-5101, "No such folder", null);
        }
        Set<String> types = keyword == null ? types(body) : null;
        List<Map<String, Object>> list = new ArrayList<>();
        walk(root, path, list, types, keyword);
        return page(list, body);
    }

    private static void walk(File dir, String path, List<Map<String, Object>> into, Set<String> types, String keyword) {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            String childPath = path + child.getName() + (child.isDirectory() ? "/" : "");
            boolean match = keyword != null ? child.getName().toLowerCase(Locale.ROOT).contains(keyword)
                    : child.isFile() && (types == null || types.contains(type(child)));
            if (match) {
                into.add(entry(child, childPath));
            }
            if (child.isDirectory()) {
                walk(child, childPath, into, types, keyword);
            }
        }
    }

    private static boolean badName(String name) {
        return name == null || name.trim().isEmpty() || name.contains("/") || name.equals(".") || name.equals("..");
    }

    private static MockResponse mkdir(DeviceStandIn device, String uid, String path) {
        File dir = resolve(device, uid, path);
        if (dir == null || badName(dir.getName())) {
            return reply(-1002, "Bad path", null);
        } else if (parent(path).equals("public/")) {
            return reply(-1012, "Only drives stand in public/", null);
        } else if (dir.exists()) {
            return reply(-5103, "Name exists", null);
        } else if (!dir.getParentFile().isDirectory()) {
            return reply(-5101, "No such folder", null);
        }
        return dir.mkdir() ? ok(null) : reply(-1002, "Cannot create", null);
    }

    private static MockResponse rename(DeviceStandIn device, String uid, String path, String name) {
        File file = resolve(device, uid, path);
        if (file == null || badName(name)) {
            return reply(-1002, "Bad name", null);
        } else if (parent(path).equals("public/")) {
            return reply(-1012, "Drives keep their names", null);
        } else if (!file.exists()) {
            return reply(-5101, "No such file", null);
        }
        File to = new File(file.getParentFile(), name);
        if (to.exists()) {
            return reply(-5103, "Name exists", null);
        }
        return file.renameTo(to) ? ok(null) : reply(-1002, "Cannot rename", null);
    }

    private MockResponse delete(DeviceStandIn device, String uid, List<String> paths, boolean forGood) {
        List<File> files = new ArrayList<>();
        for (String path : paths) {
            File file = resolve(device, uid, path);
            if (file == null || parent(path).equals("public/")) {
                return reply(file == null ? -1002 : -1012, "Cannot delete " + path, null);
            } else if (!file.exists()) {
                return reply(-5101, "No such file: " + path, null);
            }
            files.add(file);
        }
        if (paths.isEmpty()) {
            return reply(-1002, "No path", null);
        }
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            File file = files.get(i);
            if (forGood || path.startsWith("safebox/") || path.contains("/.recycle/")) {
                remove(file);
            } else {
                File bin = device.file(uid, path.startsWith("public/") ? "public/.recycle/" : "/.recycle/");
                bin.mkdirs();
                File to = free(bin, file.getName());
                if (!file.renameTo(to)) {
                    return reply(-1002, "Cannot delete " + path, null);
                }
                recycled.put(to.getPath(), path);
            }
        }
        return ok(null);
    }

    private MockResponse restore(DeviceStandIn device, String uid, List<String> paths) {
        for (String path : paths) {
            File file = resolve(device, uid, path);
            String origin = file == null ? null : recycled.get(file.getPath());
            if (origin == null || !file.exists()) {
                return reply(-5101, "Not in a bin: " + path, null);
            }
            File to = device.file(uid, origin);
            to.getParentFile().mkdirs();
            if (!file.renameTo(free(to.getParentFile(), to.getName()))) {
                return reply(-1002, "Cannot restore " + path, null);
            }
            recycled.remove(file.getPath());
        }
        return paths.isEmpty() ? reply(-1002, "No path", null) : ok(null);
    }

    private MockResponse clean(DeviceStandIn device, String uid, List<String> paths) {
        for (String path : paths) {
            File dir = resolve(device, uid, path);
            File[] children = dir == null ? null : dir.listFiles();
            if (children == null) {
                return reply(-5101, "No such folder: " + path, null);
            }
            for (File child : children) {
                remove(child);
            }
        }
        return paths.isEmpty() ? reply(-1002, "No path", null) : ok(null);
    }

    private void remove(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            remove(child);
        }
        file.delete();
        recycled.remove(file.getPath());
    }

    /** The name in the folder, or "name (n).ext" when it is taken. */
    private static File free(File dir, String name) {
        File to = new File(dir, name);
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        for (int n = 1; to.exists(); n++) {
            to = new File(dir, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        return to;
    }

    private static MockResponse attr(DeviceStandIn device, String uid, String path) {
        File file = resolve(device, uid, path);
        if (file == null || !file.exists()) {
            return reply(-5101, "No such file", null);
        }
        long[] sub = new long[3];
        count(file, sub);
        return ok(map("file", entry(file, path), "sub_info", map("size", sub[0], "files", sub[1], "dirs", sub[2])));
    }

    // size, files, dirs below a folder
    private static void count(File dir, long[] sub) {
        File[] children = dir.listFiles();
        if (children == null) {
            sub[0] += dir.length();
            return;
        }
        for (File child : children) {
            sub[child.isDirectory() ? 2 : 1]++;
            count(child, sub);
        }
    }

    /** overwrite: 0 keeps what is there, 1 replaces it, else the new one gets a free name. */
    private MockResponse copyOrMove(DeviceStandIn device, String uid, List<String> paths, String toDir,
                                           int overwrite, boolean move) {
        File dir = resolve(device, uid, toDir);
        if (dir == null || paths.isEmpty()) {
            return reply(-1002, "Bad path", null);
        } else if (toDir.equals("public/")) {
            return reply(-1012, "Only drives stand in public/", null);
        } else if (!dir.isDirectory()) {
            return reply(-5101, "No such folder", null);
        }
        for (String path : paths) {
            File file = resolve(device, uid, path);
            if (file == null || !file.exists()) {
                return reply(-5101, "No such file: " + path, null);
            } else if ((dir.getPath() + "/").startsWith(file.getPath() + "/") || move && parent(path).equals("public/")) {
                return reply(-1002, "Cannot put " + path + " there", null);
            }
        }
        DeviceRecent.Task task = device.recent.start(device, uid, move ? "move" : "copy", paths,
                toDir.endsWith("/") ? toDir : toDir + "/");
        Thread worker = new Thread(() -> {
            boolean ok = true;
            try {
                for (int i = 0; i < paths.size() && ok && task.state == 1; i++) {
                    File file = resolve(device, uid, paths.get(i));
                    File to = new File(dir, file.getName());
                    if (to.equals(file) && move || to.exists() && overwrite == 0) {
                        continue;
                    } else if (to.exists() && overwrite == 1 && !to.equals(file)) {
                        remove(to);
                    }
                    to = free(dir, file.getName());
                    if (move) {
                        ok = file.renameTo(to);
                        task.length += DeviceStandIn.used(to);
                    } else {
                        ok = copy(file, to, task);
                    }
                }
            } catch (IOException | InterruptedException e) {
                ok = false;
            }
            device.recent.end(task, ok);
        }, "device-" + task.action + "-" + task.pid);
        worker.setDaemon(true);
        worker.start();
        return ok(null);
    }

    /** Copies chunk by chunk; false, the file it was copying removed, once the task is no longer running. */
    private static boolean copy(File from, File to, DeviceRecent.Task task) throws IOException, InterruptedException {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] children = from.listFiles();
            for (File child : children == null ? new File[0] : children) {
                if (!copy(child, new File(to, child.getName()), task)) {
                    return false;
                }
            }
            return true;
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] chunk = new byte[CHUNK];
            for (int n = in.read(chunk); n > 0 && task.state == 1; n = in.read(chunk)) {
                out.write(chunk, 0, n);
                task.length += n;
                Thread.sleep(CHUNK_MILLIS);
            }
        }
        if (task.state != 1) {
            to.delete();
            return false;
        }
        return true;
    }

    /** The file's bytes from the Range start ("bytes=N-"), as DownloadFileAPI and DownloadView ask. */
    private MockResponse download(DeviceStandIn device, String uid, RecordedRequest request) throws IOException {
        String path = request.getRequestUrl().queryParameter("path");
        File file = resolve(device, uid, path);
        if (file == null || !file.isFile()) {
            return reply(-5101, "No such file", null).setResponseCode(404);
        }
        long length = file.length();
        long start = 0;
        String range = request.getHeader("Range");
        if (range != null && range.startsWith("bytes=")) {
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
        }
        if (start > length) {
            return new MockResponse().setResponseCode(416);
        }
        Buffer bytes = new Buffer();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[(int) (length - start)];
            in.seek(start);
            in.readFully(data);
            bytes.write(data);
        }
        MockResponse response = new MockResponse().setResponseCode(start > 0 ? 206 : 200)
                .setHeader("Content-Type", "application/octet-stream").setBody(bytes);
        if (start > 0) {
            response.setHeader("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        if ("download".equals(request.getRequestUrl().queryParameter("action"))) {
            // DownloadFileAPI asks twice at once (once for the length): one recent entry
            if (StandIn.now() - downloads.getOrDefault(uid + path, 0L) > 5) {
                device.happened(uid, "download", Collections.singletonList(path), parent(path), true);
            }
            downloads.put(uid + path, StandIn.now());
            response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        }
        return response;
    }

    /** The parts of a multipart request: text fields, and the bytes of the one named "file" under "". */
    private static Map<String, Object> parts(RecordedRequest request) throws IOException {
        Map<String, Object> parts = new HashMap<>();
        String type = request.getHeader("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        try (MultipartReader reader = new MultipartReader(request.getBody().clone(),
                type.substring(type.indexOf("boundary=") + 9))) {
            for (MultipartReader.Part part = reader.nextPart(); part != null; part = reader.nextPart()) {
                Matcher name = PART_NAME.matcher(String.valueOf(part.headers().get("Content-Disposition")));
                if (name.find()) {
                    parts.put(name.group(1).equals("file") ? "" : name.group(1),
                            name.group(1).equals("file") ? part.body().readByteArray() : part.body().readUtf8());
                }
            }
        }
        return parts;
    }

    /** One chunk of an upload: written at its offset into the part file, which becomes to_dir/name after the last. */
    private MockResponse upload(DeviceStandIn device, String uid, RecordedRequest request) throws IOException {
        Map<String, Object> parts = parts(request);
        String name = (String) parts.get("name");
        String toDir = (String) parts.get("to_dir");
        byte[] data = (byte[]) parts.get("");
        File dir = resolve(device, uid, toDir);
        if (dir == null || badName(name) || data == null || parts.get("size") == null) {
            return reply(-1002, "Bad upload", null);
        } else if (toDir.equals("public/")) {
            return reply(-1012, "Only drives stand in public/", null);
        }
        long offset = Long.parseLong((String) parts.getOrDefault("offset", "0"));
        long size = Long.parseLong((String) parts.get("size"));
        String pid = (String) parts.get("pid");
        File part = pid == null ? null : uploads.get(pid);
        if (part == null) {
            if (offset > 0) {
                return reply(-1002, "Unknown upload", null);
            }
            pid = StandIn.randomId(8);
            part = new File(device.folder, ".uploads/" + pid);
            part.getParentFile().mkdirs();
            uploads.put(pid, part);
        }
        try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
            out.seek(offset);
            out.write(data);
        }
        if (offset + data.length >= size) {
            uploads.remove(pid);
            dir.mkdirs();
            File to = new File(dir, name);
            String overwrite = (String) parts.get("overwrite");
            if (to.exists() && "0".equals(overwrite)) {
                part.delete();
                return ok(map("pid", pid));
            } else if (to.exists() && "1".equals(overwrite)) {
                remove(to);
            }
            to = free(dir, name);
            part.renameTo(to);
            toDir = toDir.endsWith("/") ? toDir : toDir + "/";
            device.happened(uid, "upload", Collections.singletonList(toDir + to.getName()), toDir, true);
            if (parts.get("st_time") != null) {
                to.setLastModified(Long.parseLong((String) parts.get("st_time")) * 1000);
            }
        }
        return ok(map("pid", pid));
    }

    /** A thumbnail of an uploaded file (UploadThumbAPI: file, path, size), kept as thumbOf(path's file). */
    private static MockResponse thumb(DeviceStandIn device, String uid, RecordedRequest request) throws IOException {
        Map<String, Object> parts = parts(request);
        File file = resolve(device, uid, (String) parts.get("path"));
        if (file == null || !file.isFile() || parts.get("") == null) {
            return reply(-5101, "No such file", null);
        }
        File thumb = thumbOf(device, file);
        thumb.getParentFile().mkdirs();
        Files.write(thumb.toPath(), (byte[]) parts.get(""));
        return ok(null);
    }

    /** A preview (DeviceURLs: by path, or by fid): the thumbnail kept for the file, else the file itself. */
    private static MockResponse preview(DeviceStandIn device, String uid, String path, String fid) throws IOException {
        File file = null;
        if (path != null) {
            file = resolve(device, uid, path);
        } else if (fid != null) {
            for (String root : new String[]{"public/", "share/", "sdcard/", "usbdisk/", "extdisk/", "safebox/", "/"}) {
                file = file == null ? byFid(device.file(uid, root), fid) : file;
            }
        }
        if (file == null || !file.isFile()) {
            return reply(-5101, "No such file", null).setResponseCode(404);
        }
        File thumb = thumbOf(device, file);
        return new MockResponse().setHeader("Content-Type", "application/octet-stream")
                .setBody(new Buffer().write(Files.readAllBytes((thumb.isFile() ? thumb : file).toPath())));
    }

    /** The file below this folder whose entry has this fid. */
    private static File byFid(File dir, String fid) {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            File found = child.isDirectory() ? byFid(child, fid)
                    : HashingUtils.sha256(child.getPath()).substring(0, 16).equals(fid) ? child : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Where the thumbnail of a device file is kept: .thumbs/ plus its place in the device's folder. */
    static File thumbOf(DeviceStandIn device, File file) {
        return new File(device.folder, ".thumbs/" + device.folder.toPath().relativize(file.toPath()));
    }
}
