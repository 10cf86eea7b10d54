/*
 * Writes minimal media files for the player tests and tells Robolectric's MediaPlayer how long
 * they are. wav writes the standard 44-byte header followed by 8000 silent bytes per second. mp4
 * assembles ISO boxes with box and ints, and places the chunk offset so that it points into mdat.
 * hostLearns reads a WAV header back through the device URL the app plays.
 */
package com.valmevan.lestorage.ui.media;

import com.valmevan.lestorage.constant.DeviceURLs;
import com.valmevan.lestorage.model.LoginManage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Media files the players stream from the device stand-in. */
final class Media {
    private Media() {
    }

    /** An MP4 file whose one video track (MPEG-1, 320x240, a sample of the given bytes a second) lasts the seconds. */
    static File mp4(File file, int seconds, int sampleBytes) throws IOException {
        // ftyp comes first in the file, so its length is part of the offset where the samples
        // begin.
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(0x200), "isomiso2mp41".getBytes(StandardCharsets.US_ASCII));
        // The first pass uses offset 0 only to learn moov's size, which does not depend on the
        // offset, since the offset is a fixed four bytes. The second pass points stco past ftyp,
        // moov and mdat's 8-byte header.
        byte[] moov = moov(seconds, sampleBytes, 0);
        moov = moov(seconds, sampleBytes, ftyp.length + moov.length + 8);
        file.getParentFile().mkdirs();
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            out.write(ftyp);
            out.write(moov);
            // The payload is seconds times sampleBytes; for 100 s of 8-byte samples that is 800
            // bytes.
            out.write(box("mdat", new byte[sampleBytes * seconds]));
        }
        return file;
    }

    /** An 8-bit PCM WAV file (mono, 8000 Hz) of the given seconds. */
    static File wav(File file, int seconds) throws IOException {
        // 90 seconds gives 44 + 720000 bytes; WAV fields are little-endian.
        ByteBuffer b = ByteBuffer.allocate(44 + 8000 * seconds).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 plus the data size. The fmt chunk is 16 bytes: PCM (1), mono, 8000 Hz,
        // 8000 bytes a second, 1-byte blocks, 8 bits.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 8000 * seconds).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(8000 * seconds);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), b.array());
        return file;
    }

    /**
     * Robolectric's MediaPlayer decodes nothing: it is told the length of the WAV at the device path, which the
     * header its URL streams (the URL the app plays, as the logged-in user) gives.
     */
    static void hostLearns(String path) throws IOException {
        // This is the same URL the app plays, so the data source registered here matches the one
        // its player opens.
        String url = DeviceURLs.genOpenUrl(LoginManage.getInstance().getDeviceInfo().getDeviceUrl(),
                LoginManage.getInstance().getUserInfo().getSession(), path);
        try (InputStream in = new URL(url).openStream()) {
            // Offset 40 holds the data size and offset 28 the byte rate. For 90 s, 720000 × 1000 /
            // 8000 = 90000 ms; the long multiply avoids int overflow for files over about 268 s.
            ByteBuffer header = ByteBuffer.wrap(in.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                    new ShadowMediaPlayer.MediaInfo((int) (header.getInt(40) * 1000L / header.getInt(28)), 0));
        }
    }

    private static byte[] moov(int seconds, int sampleBytes, int offset) throws IOException {
        // With a timescale of 1000, d is in milliseconds.
        int d = seconds * 1000;
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        // stts has one run of one sample per second, each lasting 1000 ticks. stsc puts every
        // sample in one chunk, stsz gives them a fixed size, and stco holds that chunk's offset.
        return box("moov",
                box("mvhd", ints(0, 0, 0, 1000, d, 0x10000, 0x1000000), new byte[8], matrix, new byte[24], ints(2)),
                box("trak",
                        box("tkhd", ints(7, 0, 0, 1, 0, d, 0, 0, 0, 0), matrix, ints(320 << 16, 240 << 16)),
                        box("mdia",
                                box("mdhd", ints(0, 0, 0, 1000, d, 0x55c40000)),
                                box("hdlr", ints(0, 0), "vide".getBytes(StandardCharsets.US_ASCII), new byte[13]),
                                box("minf", box("stbl",
                                        box("stsd", ints(0, 1), box("m1v ", ints(0, 1, 0, 0, 0, 0, 320 << 16 | 240,
                                                0x480000, 0x480000, 0), new byte[2 + 32], ints(0x18ffff))),
                                        box("stts", ints(0, 1, seconds, 1000)),
                                        box("stsc", ints(0, 1, 1, seconds, 1)),
                                        box("stsz", ints(0, sampleBytes, seconds)),
                                        box("stco", ints(0, 1, offset)))))));
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Four zero bytes keep room for the size, which is written once the whole box is known.
        out.write(new byte[4]);
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        for (byte[] part : parts) {
            out.write(part);
        }
        byte[] box = out.toByteArray();
        // ByteBuffer defaults to big-endian, the byte order ISO box sizes use.
        ByteBuffer.wrap(box).putInt(box.length);
        return box;
    }

    private static byte[] ints(int... values) {
        // Big-endian as well, like every field in the boxes.
        ByteBuffer b = ByteBuffer.allocate(4 * values.length);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }
}
