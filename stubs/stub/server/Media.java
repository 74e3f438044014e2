package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the stand-in server serves unencrypted, made in code: HLS master and media playlists,
 * MPEG-TS segments (H.264 video with SPS/PPS and ADTS AAC audio, no real picture or sound), WebVTT
 * subtitle segments, placeholder PNGs and the update package.
 */
final class Media {
    static final int SEG = 4;     // segment length in seconds
    static final int WINDOW = 6;  // segments in a live playlist
    // Video variants: width, height, bandwidth
    static final int[][] VARIANTS = {{1280, 720, 2500000}, {768, 432, 1200000}, {416, 240, 400000}};

    /** The master playlist: the video variants, and an audio/subtitle rendition per language. */
    static String master(List<String> languages, List<String> subtitles) {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-INDEPENDENT-SEGMENTS\n");
        for (String l : languages)
            b.append(rendition("AUDIO", "aud", l, "a-" + l, l.equals(languages.get(0))));
        for (String l : subtitles)
            b.append(rendition("SUBTITLES", "sub", l, "s-" + l, false));
        for (int i = 0; i < VARIANTS.length; i++) {
            b.append(String.format("#EXT-X-STREAM-INF:BANDWIDTH=%d,RESOLUTION=%dx%d,CODECS=\"avc1.42c01f,mp4a.40.2\"",
                    VARIANTS[i][2], VARIANTS[i][0], VARIANTS[i][1]));
            b.append(languages.isEmpty() ? "" : ",AUDIO=\"aud\"").append(subtitles.isEmpty() ? "" : ",SUBTITLES=\"sub\"");
            b.append("\nv").append(i).append(".m3u8\n");
        }
        return b.toString();
    }

    private static String rendition(String type, String group, String lang, String uri, boolean dflt) {
        return String.format("#EXT-X-MEDIA:TYPE=%s,GROUP-ID=\"%s\",LANGUAGE=\"%s\",NAME=\"%s\",DEFAULT=%s,AUTOSELECT=YES,URI=\"%s.m3u8\"\n",
                type, group, lang, lang.toUpperCase(), dflt ? "YES" : "NO", uri);
    }

    /** A media playlist of segments first..last of a rendition; type null is live, else VOD or EVENT. */
    static String playlist(String rendition, long first, long last, String type) {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEG + "\n");
        b.append(type == null ? "" : "#EXT-X-PLAYLIST-TYPE:" + type + "\n").append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        String ext = rendition.startsWith("s") ? ".vtt" : ".ts";
        for (long s = first; s <= last; s++)
            b.append("#EXTINF:").append(SEG).append(".000,\n").append(rendition).append('/').append(s).append(ext).append('\n');
        return b.append("VOD".equals(type) ? "#EXT-X-ENDLIST\n" : "").toString();
    }

    /** Segment seq of a rendition: "v<i>" video (with audio when muxed), "a..." audio, "s..." WebVTT. */
    static byte[] segment(String rendition, long seq, boolean muxedAudio) {
        long pts = (seq * SEG * 90000L) & 0x1FFFFFFFFL;
        if (rendition.startsWith("s"))
            return String.format("WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:%d,LOCAL:00:00:00.000\n\n00:00:00.500 --> 00:00:03.500\nLegenda %d (%s)\n",
                    pts, seq, rendition.substring(2)).getBytes();
        boolean video = rendition.startsWith("v");
        int[] v = video ? VARIANTS[Integer.parseInt(rendition.substring(1))] : null;
        return ts(v, !video || muxedAudio, pts);
    }

    // MPEG-TS: PAT, PMT, one PES of ADTS frames for the segment, one PES per video frame (2 fps).
    private static byte[] ts(int[] video, boolean audio, long pts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] cc = new int[4];
        packets(out, 0, cc, 0, psi(0x00, 1, new byte[]{0, 1, (byte) 0xF0, 0}));
        ByteArrayOutputStream pmt = new ByteArrayOutputStream();
        pmt.write(0xE1);
        pmt.write(0x00);
        pmt.write(0xF0);
        pmt.write(0);
        if (video != null)
            pmt.writeBytes(new byte[]{0x1B, (byte) 0xE1, 0x00, (byte) 0xF0, 0});
        if (audio)
            pmt.writeBytes(new byte[]{0x0F, (byte) 0xE1, 0x01, (byte) 0xF0, 0});
        packets(out, 0x1000, cc, 1, psi(0x02, 1, pmt.toByteArray()));
        if (audio) {
            int frames = SEG * 48000 / 1024 + 1;
            byte[] adts = new byte[frames * 9];
            for (int i = 0; i < frames; i++)  // AAC LC, 48 kHz, stereo, 2 zero bytes of payload
                System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x4C, (byte) 0x80, 0x01, 0x3F, (byte) 0xFC}, 0, adts, i * 9, 7);
            packets(out, 0x101, cc, 3, pes(0xC0, pts, adts));
        }
        if (video != null)
            for (int i = 0; i < SEG * 2; i++)
                packets(out, 0x100, cc, 2, pes(0xE0, (pts + i * 45000L) & 0x1FFFFFFFFL, frame(video, i)));
        return out.toByteArray();
    }

    // Cuts data into 188-byte packets of one PID; the last is filled with adaptation-field stuffing.
    private static void packets(ByteArrayOutputStream out, int pid, int[] cc, int counter, byte[] data) {
        for (int off = 0; off < data.length; off += 184) {
            int n = Math.min(184, data.length - off);
            out.write(0x47);
            out.write((off == 0 ? 0x40 : 0) | pid >> 8);
            out.write(pid & 0xFF);
            out.write((n < 184 ? 0x30 : 0x10) | (cc[counter]++ & 0x0F));
            if (n < 184) {
                out.write(183 - n);
                if (n < 183) {
                    out.write(0);
                    for (int i = 0; i < 182 - n; i++)
                        out.write(0xFF);
                }
            }
            out.write(data, off, n);
        }
    }

    // A PSI section (PAT or PMT) with its pointer field and CRC.
    private static byte[] psi(int tableId, int id, byte[] body) {
        int len = 5 + body.length + 4;
        byte[] s = new byte[4 + len];
        byte[] head = {0, (byte) tableId, (byte) (0xB0 | len >> 8), (byte) len, (byte) (id >> 8), (byte) id, (byte) 0xC1, 0, 0};
        System.arraycopy(head, 0, s, 0, head.length);
        System.arraycopy(body, 0, s, head.length, body.length);
        int crc = -1;
        for (int i = 1; i < s.length - 4; i++) {
            crc ^= (s[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++)
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        for (int i = 0; i < 4; i++)
            s[s.length - 4 + i] = (byte) (crc >> (24 - 8 * i));
        return s;
    }

    private static byte[] pes(int streamId, long pts, byte[] payload) {
        int len = 8 + payload.length;
        byte[] p = new byte[6 + len];
        byte[] head = {0, 0, 1, (byte) streamId, (byte) (len >> 8), (byte) len, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | (pts >> 29 & 0x0E)), (byte) (pts >> 22), (byte) (pts >> 14 | 1), (byte) (pts >> 7), (byte) (pts << 1 | 1)};
        System.arraycopy(head, 0, p, 0, head.length);
        System.arraycopy(payload, 0, p, head.length, payload.length);
        return p;
    }

    // An H.264 access unit: delimiter, then SPS + PPS + IDR slice for frame 0, else a P slice.
    private static byte[] frame(int[] size, int i) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[]{0, 0, 0, 1, 0x09, (byte) 0xF0});
        if (i == 0) {
            // baseline 3.1, frame_num 4 bits, poc type 2, 1 ref frame, size in macroblocks
            nal(o, 0x67, new Bits().u(8, 66).u(8, 0xC0).u(8, 31).ue(0).ue(0).ue(2).ue(1).u(1, 0)
                    .ue(size[0] / 16 - 1).ue(size[1] / 16 - 1).u(4, 0b1100));
            nal(o, 0x68, new Bits().ue(0).ue(0).u(2, 0).ue(0).ue(0).ue(0).u(3, 0).ue(0).ue(0).ue(0).u(3, 0b100));
            nal(o, 0x65, new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(0).u(2, 0).ue(0).u(2, 0b10));
        } else
            nal(o, 0x41, new Bits().ue(0).ue(5).ue(0).u(4, i).u(1, 0).u(1, 0).ue(0).u(2, 0b10));
        return o.toByteArray();
    }

    private static void nal(ByteArrayOutputStream o, int header, Bits rbsp) {
        o.writeBytes(new byte[]{0, 0, 0, 1, (byte) header});
        int zeros = 0;
        for (byte b : rbsp.finish()) {  // emulation prevention
            if (zeros >= 2 && (b & 0xFF) <= 3) {
                o.write(3);
                zeros = 0;
            }
            o.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
    }

    private static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int cur, n;

        Bits u(int bits, int v) {
            for (int k = bits - 1; k >= 0; k--) {
                cur = cur << 1 | (v >> k & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = n = 0;
                }
            }
            return this;
        }

        Bits ue(int v) {  // Exp-Golomb
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        byte[] finish() {  // stop bit and byte alignment
            u(1, 1);
            while (n != 0)
                u(1, 0);
            return out.toByteArray();
        }
    }

    /** A w x h PNG of one colour, with a darker band across the middle. */
    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, p = 0; y < h; y++) {
            raw[p++] = 0;
            int c = y > h / 3 && y < 2 * h / 3 ? (rgb >> 1) & 0x7F7F7F : rgb;
            for (int x = 0; x < w; x++, p += 3) {
                raw[p] = (byte) (c >> 16);
                raw[p + 1] = (byte) (c >> 8);
                raw[p + 2] = (byte) c;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(buf, d.deflate(buf));
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(o, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(o, "IDAT", idat);
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        o.writeBytes(int32(data.length));
        o.writeBytes(type.getBytes());
        o.writeBytes(data);
        o.writeBytes(int32(crc.getValue()));
    }

    private static byte[] int32(long v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** The update package: a zip holding the version and 128 KB of filler, so a download has length. */
    static byte[] updatePackage(int versionCode) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(o)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("versionCode=" + versionCode + "\n").getBytes());
            zip.putNextEntry(new ZipEntry("filler.bin"));
            byte[] filler = new byte[128 * 1024];
            new Random(versionCode).nextBytes(filler);
            zip.write(filler);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return o.toByteArray();
    }
}
