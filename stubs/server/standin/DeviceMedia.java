// Stand-in for the device's media services: the AI audio summaries (ai/nlp/chat/*: tasks and their states) and the
// player on its HDMI port (app/player/*: what plays on the TV, position, volume, mute).
package standin;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Answers the AI audio-summary and HDMI player routes from in-memory state, with no real
 * recognition or playback. A task's speech is read from the .txt file beside its audio, and its
 * summary is the text up to the first sentence end. The task moves one status step each time info
 * or latest is asked for, and fails on the look after step 1 when no text was read; list and limit
 * only read the status. The player keeps no clock of its own: position is worked out from the last
 * start, seek or control time and capped at the duration read from the MP4 mvhd box, while volume
 * and mute are only stored.
 */
public class DeviceMedia implements DeviceStandIn.Area {
    /** Whether a TV is on the HDMI port (app/player/hdmi status 1). */
    public volatile boolean hdmi = true;
    /** How many AI tasks the device runs at once (chat/limit). */
    private static final int CHAT_LIMIT = 1;
    private final DeviceStandIn device;
    private final List<Chat> chats = new ArrayList<>();
    // The HDMI player: path "" when nothing plays; status 1 playing, 2 paused; positions in seconds.
    private String playing = "";
    private int status, volume = 50;
    private long position, since, duration;
    private boolean mute;

    /**
     * An AI task on an audio file. The recognizer's stand-in reads the speech as the text file beside the audio
     * (same name, .txt); the summary is its first sentence. Each look at a running task moves it one step on
     * (0-1 uploading, 2 analysing, 3 summarising, 4 done, -1 failed: no speech found).
     */
    private static class Chat {
        final String id;
        final Map<String, Object> file;
        final String speech;
        int status;

        Chat(String id, Map<String, Object> file, String speech) {
            this.id = id;
            this.file = file;
            this.speech = speech;
        }
    }

    DeviceMedia(DeviceStandIn device) {
        this.device = device;
    }

    /** Starts an AI task on the audio at this device path (public/ or share/), as an upload does. */
    public synchronized String addChat(String path) {
        return chat(device.file(null, path), path).id;
    }

    private Chat chat(File audio, String path) {
        File text = new File(audio.getParentFile(), audio.getName().replaceAll("\\.[^.]*$", "") + ".txt");
        String speech = null;
        try {
            speech = text.isFile() ? new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            // no speech found
        }
        String dir = path.substring(0, path.lastIndexOf('/') + 1);
        Chat chat = new Chat(String.valueOf(chats.size() + 1), StandIn.map("name", audio.getName(), "path", path,
                "dir", dir, "type", "audio", "size", audio.length(), "ct_time", audio.lastModified() / 1000,
                "md_time", audio.lastModified() / 1000), speech);
        chats.add(chat);
        return chat;
    }

    @Override
    public synchronized MockResponse answer(DeviceStandIn device, DeviceStandIn.Member me, String route,
                                            RecordedRequest request, JsonObject body) {
        switch (route) {
            case "GET /api/v1/ai/nlp/chat/limit":
                int running = 0;
                for (Chat c : chats) {
                    running += c.status >= 0 && c.status < 4 ? 1 : 0;
                }
                return StandIn.ok(StandIn.map("limit", CHAT_LIMIT, "progress", running));
            case "GET /api/v1/ai/nlp/chat/list":
                List<Map<String, Object>> list = new ArrayList<>();
                for (int i = chats.size() - 1; i >= 0; i--) {
                    list.add(item(chats.get(i), false));
                }
                return StandIn.ok(StandIn.map("list", list));
            case "GET /api/v1/ai/nlp/chat/latest":
                return StandIn.ok(chats.isEmpty() ? null : item(chats.get(chats.size() - 1), true));
            case "GET /api/v1/ai/nlp/chat/info":
                for (Chat c : chats) {
                    if (c.id.equals(request.getRequestUrl().queryParameter("id"))) {
                        return StandIn.ok(item(c, true));
                    }
                }
                return StandIn.reply(-1002, "No such chat", null);
            case "POST /api/v1/ai/nlp/chat/audio":
                return upload(me, request);
            case "GET /api/v1/app/player/hdmi":
                return StandIn.ok(StandIn.map("status", hdmi ? 1 : 0));
            case "GET /api/v1/app/player/state":
                return StandIn.ok(state());
            case "POST /api/v1/app/player/start":
                return start(me, StandIn.str(body, "path"));
            case "POST /api/v1/app/player/control":
                return control(StandIn.str(body, "cmd"));
            case "POST /api/v1/app/player/seek":
                return seek(body.has("position") ? body.get("position").getAsLong() : -1);
            case "POST /api/v1/app/player/volume":
                int v = body.has("volume") ? body.get("volume").getAsInt() : -1;
                if (playing.isEmpty() || v < 0 || v > 100) {
                    return StandIn.reply(-1002, "Invalid volume", null);
                }
                volume = v;
                return StandIn.ok(null);
            case "POST /api/v1/app/player/mute":
                String cmd = StandIn.str(body, "cmd");
                if (playing.isEmpty() || !"on".equals(cmd) && !"off".equals(cmd)) {
                    return StandIn.reply(-1002, "Invalid mute", null);
                }
                mute = "on".equals(cmd);
                return StandIn.ok(null);
            default:
                return null;
        }
    }

    private Map<String, Object> item(Chat c, boolean look) {
        if (look && c.status >= 0 && c.status < 4) {
            c.status = c.status == 1 && c.speech == null ? -1 : c.status + 1;
        }
        boolean done = c.status == 4;
        return StandIn.map("id", c.id, "file", c.file, "request", done ? c.speech : "",
                "response", done ? c.speech.split("(?<=[.!?])\\s")[0] : "", "status", c.status);
    }

    /** The multipart upload (part "file" with the audio): kept in the user's /AI/ folder, then a task on it. */
    private MockResponse upload(DeviceStandIn.Member me, RecordedRequest request) {
        String type = request.getHeader("Content-Type");
        try (MultipartReader reader = new MultipartReader(request.getBody(), type.substring(type.indexOf("boundary=") + 9))) {
            for (MultipartReader.Part part = reader.nextPart(); part != null; part = reader.nextPart()) {
                String disposition = part.headers().get("Content-Disposition");
                if (disposition != null && disposition.contains("name=\"file\"") && disposition.contains("filename=\"")) {
                    String name = disposition.replaceAll(".*filename=\"([^\"]*)\".*", "$1");
                    File audio = device.file(me.user.uid, "/AI/" + name);
                    audio.getParentFile().mkdirs();
                    Files.write(audio.toPath(), part.body().readByteArray());
                    return StandIn.ok(StandIn.map("id", chat(audio, "/AI/" + name).id));
                }
            }
        } catch (IOException | RuntimeException e) {
            return StandIn.reply(-1002, "Bad upload", null);
        }
        return StandIn.reply(-1002, "No audio", null);
    }

    private Map<String, Object> state() {
        long at = position;
        if (status == 1) {
            at = Math.min(duration, position + (System.currentTimeMillis() - since) / 1000);
        }
        String name = playing.substring(playing.lastIndexOf('/') + 1);
        return StandIn.map("path", playing, "name", name, "status", status,
                "status_info", playing.isEmpty() ? "Stopped" : status == 1 ? "Playing" : "Paused",
                "position", at, "duration", duration, "volume", volume, "mute", mute);
    }

    private MockResponse start(DeviceStandIn.Member me, String path) {
        File file = path == null ? null : device.file(me.user.uid, path);
        if (!hdmi) {
            return StandIn.reply(-1002, "No TV on HDMI", null);
        }
        if (file == null || !file.isFile()) {
            return StandIn.reply(-1002, "No such file", null);
        }
        playing = path;
        duration = seconds(file);
        position = 0;
        since = System.currentTimeMillis();
        status = 1;
        return StandIn.ok(null);
    }

    private MockResponse control(String cmd) {
        if (playing.isEmpty()) {
            return StandIn.reply(-1002, "Nothing plays", null);
        }
        position = (Long) state().get("position");
        since = System.currentTimeMillis();
        if ("pause".equals(cmd)) {
            status = 2;
        } else if ("resume".equals(cmd)) {
            status = 1;
        } else if ("stop".equals(cmd)) {
            playing = "";
            status = 0;
            position = duration = 0;
        } else {
            return StandIn.reply(-1002, "Unknown cmd", null);
        }
        return StandIn.ok(null);
    }

    private MockResponse seek(long to) {
        if (playing.isEmpty() || to < 0 || to > duration) {
            return StandIn.reply(-1002, "Invalid position", null);
        }
        position = to;
        since = System.currentTimeMillis();
        return StandIn.ok(null);
    }

    /** Length in seconds of an MP4 file (its mvhd box), 0 when unknown. */
    static long seconds(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] all = new byte[(int) Math.min(in.length(), 1 << 20)];
            in.readFully(all);
            String text = new String(all, StandardCharsets.ISO_8859_1);
            int at = text.indexOf("mvhd") + 4;
            if (at < 4) {
                return 0;
            }
            java.nio.ByteBuffer box = java.nio.ByteBuffer.wrap(all, at, all.length - at);
            boolean v1 = box.getInt() >>> 24 == 1;
            box.position(box.position() + (v1 ? 16 : 8));
            long scale = box.getInt() & 0xffffffffL;
            long length = v1 ? box.getLong() : box.getInt() & 0xffffffffL;
            return scale == 0 ? 0 : length / scale;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}
