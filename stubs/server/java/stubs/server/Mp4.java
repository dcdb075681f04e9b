/*
 * Part of the DASH media server stand-in (server-api.md G2): writes the minimal fragmented MP4
 * boxes the manifest points at. Init segment: ftyp + moov (one H.264 'avc1' track with a real SPS/PPS
 * for the size, or one AAC-LC 'mp4a' track, timescale 1000) + mvex. Media segment: moof (mfhd, traf:
 * tfhd, tfdt, trun) + mdat holding one sync sample of placeholder bytes for the whole segment.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;

/**
 * Each helper returns a finished byte array, and box() counts its children's lengths before
 * writing the size and type header, so nesting is done by building the innermost boxes first and
 * passing them outward. Bits writes the H.264 parameter sets bit by bit, and Bytes writes
 * big-endian fields. segment() builds the moof twice: first with a data offset of 0 to learn its
 * length, then with that length plus the 8-byte mdat header, so the trun offset points at the
 * sample's first byte.
 */
final class Mp4 {

    private Mp4() {
    }

    private static final class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes u8(int v) {
            out.write(v);
            return this;
        }

        Bytes u16(int v) {
            return u8(v >> 8).u8(v);
        }

        Bytes u32(long v) {
            return u16((int) (v >> 16)).u16((int) v);
        }

        Bytes zeros(int n) {
            for (int i = 0; i < n; i++) out.write(0);
            return this;
        }

        Bytes add(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        Bytes text(String s) {
            for (char c : s.toCharArray()) out.write(c);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    private static byte[] box(String type, byte[]... parts) {
        int size = 8;
        for (byte[] p : parts) size += p.length;
        Bytes b = new Bytes().u32(size).text(type);
        for (byte[] p : parts) b.add(p);
        return b.bytes();
    }

    private static byte[] full(String type, int version, int flags, byte[]... parts) {
        byte[][] all = new byte[parts.length + 1][];
        all[0] = new Bytes().u8(version).u8(flags >> 16).u16(flags).bytes();
        System.arraycopy(parts, 0, all, 1, parts.length);
        return box(type, all);
    }

    private static byte[] matrix() {
        return new Bytes().u32(0x10000).zeros(12).u32(0x10000).zeros(12).u32(0x40000000).bytes();
    }

    static byte[] init(boolean video, int width, int height) {
        byte[] ftyp = box("ftyp", new Bytes().text("iso6").u32(0).text("iso6dashmp41").bytes());
        byte[] mvhd = full("mvhd", 0, 0, new Bytes().u32(0).u32(0).u32(1000).u32(0).u32(0x10000).u16(0x100).zeros(10)
                .add(matrix()).zeros(24).u32(2).bytes());
        byte[] tkhd = full("tkhd", 0, 3, new Bytes().u32(0).u32(0).u32(1).u32(0).u32(0).zeros(8).u16(0).u16(0)
                .u16(video ? 0 : 0x100).u16(0).add(matrix()).u32(video ? (long) width << 16 : 0).u32(video ? (long) height << 16 : 0).bytes());
        byte[] mdhd = full("mdhd", 0, 0, new Bytes().u32(0).u32(0).u32(1000).u32(0).u16(0x55C4).u16(0).bytes());
        byte[] hdlr = full("hdlr", 0, 0, new Bytes().u32(0).text(video ? "vide" : "soun").zeros(12).text("stub").u8(0).bytes());
        byte[] header = video ? full("vmhd", 0, 1, new Bytes().zeros(8).bytes()) : full("smhd", 0, 0, new Bytes().zeros(4).bytes());
        byte[] dinf = box("dinf", full("dref", 0, 0, new Bytes().u32(1).bytes(), full("url ", 0, 1)));
        byte[] entry = video ? avc1(width, height) : mp4a();
        byte[] stbl = box("stbl", full("stsd", 0, 0, new Bytes().u32(1).bytes(), entry),
                full("stts", 0, 0, new Bytes().u32(0).bytes()), full("stsc", 0, 0, new Bytes().u32(0).bytes()),
                full("stsz", 0, 0, new Bytes().u32(0).u32(0).bytes()), full("stco", 0, 0, new Bytes().u32(0).bytes()));
        byte[] trak = box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", header, dinf, stbl)));
        byte[] mvex = box("mvex", full("trex", 0, 0, new Bytes().u32(1).u32(1).u32(0).u32(0).u32(0).bytes()));
        return new Bytes().add(ftyp).add(box("moov", mvhd, trak, mvex)).bytes();
    }

    private static byte[] avc1(int width, int height) {
        byte[] sps = new Bits().u(0x67, 8).u(66, 8).u(0xC0, 8).u(30, 8).ue(0).ue(0).ue(2).ue(1).u(0, 1)
                .ue(width / 16 - 1).ue(height / 16 - 1).u(1, 1).u(1, 1).u(0, 1).u(0, 1).stop();
        byte[] pps = new Bits().u(0x68, 8).ue(0).ue(0).u(0, 1).u(0, 1).ue(0).ue(0).ue(0).u(0, 1).u(0, 2)
                .ue(0).ue(0).ue(0).u(1, 1).u(0, 1).u(0, 1).stop();
        byte[] avcC = box("avcC", new Bytes().u8(1).u8(sps[1]).u8(sps[2]).u8(sps[3]).u8(0xFF).u8(0xE1).u16(sps.length).add(sps)
                .u8(1).u16(pps.length).add(pps).bytes());
        return box("avc1", new Bytes().zeros(6).u16(1).zeros(16).u16(width).u16(height).u32(0x480000).u32(0x480000).u32(0).u16(1)
                .zeros(32).u16(0x18).u16(0xFFFF).add(avcC).bytes());
    }

    private static byte[] mp4a() {
        byte[] dsi = descriptor(5, new byte[]{0x12, 0x10});
        byte[] dcd = descriptor(4, new Bytes().u8(0x40).u8(0x15).u8(0).u16(0).u32(128000).u32(128000).add(dsi).bytes());
        byte[] es = descriptor(3, new Bytes().u16(1).u8(0).add(dcd).add(descriptor(6, new byte[]{2})).bytes());
        return box("mp4a", new Bytes().zeros(6).u16(1).zeros(8).u16(2).u16(16).u16(0).u16(0).u32(44100L << 16).bytes(),
                full("esds", 0, 0, es));
    }

    private static byte[] descriptor(int tag, byte[] content) {
        return new Bytes().u8(tag).u8(content.length).add(content).bytes();
    }

    static byte[] segment(boolean video, int number, long startMs, int durationMs) {
        byte[] sample = video ? new byte[]{0, 0, 0, 4, 0x65, (byte) 0x88, (byte) 0x84, 0x00} : new byte[]{0x21, 0x10, 0x04, 0x60, (byte) 0x8C, 0x1C};
        byte[] moof = moof(number, startMs, durationMs, sample.length, 0);
        moof = moof(number, startMs, durationMs, sample.length, moof.length + 8);
        return new Bytes().add(moof).add(box("mdat", sample)).bytes();
    }

    private static byte[] moof(int number, long startMs, int durationMs, int size, int dataOffset) {
        return box("moof", full("mfhd", 0, 0, new Bytes().u32(number).bytes()),
                box("traf", full("tfhd", 0, 0x020000, new Bytes().u32(1).bytes()),
                        full("tfdt", 1, 0, new Bytes().u32(startMs >>> 32).u32(startMs).bytes()),
                        full("trun", 0, 0x000301, new Bytes().u32(1).u32(dataOffset).u32(durationMs).u32(size).bytes())));
    }

    /** Bit writer for the H.264 parameter sets (fixed bits and Exp-Golomb codes). */
    private static final class Bits {
        private final StringBuilder bits = new StringBuilder();

        Bits u(int v, int n) {
            for (int i = n - 1; i >= 0; i--) bits.append((v >> i) & 1);
            return this;
        }

        Bits ue(int v) {
            int n = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(0, n - 1).u(v + 1, n);
        }

        byte[] stop() {
            bits.append('1');
            while (bits.length() % 8 != 0) bits.append('0');
            byte[] b = new byte[bits.length() / 8];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
            return b;
        }
    }
}
