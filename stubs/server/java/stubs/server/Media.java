/*
 * Stand-in for the picture servers (server-api.md H1-H5) and the DASH media server (G2).
 *  /img/<logo|avatar>/<id>.png, /img/<poster|banner>/<id>: small images drawn in a colour taken
 *    from the path (not fetched).
 *  /pix/live/<channel>/YYYY/MM/DD/HH/mm/ss(s).jpg: live pix frames (UTC fields of time +
 *    timeShiftPIX), only for channels with pix and times inside their archive.
 *  /media/<quality>/output.mpd: clear (no DRM) static DASH manifest, duration from the data, one
 *    video and one audio set per language, and a WebVTT text set per "subtitles" language (its
 *    file is not served); <rep>/init.mp4 and <rep>/<n>.m4s: minimal fragmented MP4
 *    (H.264 / AAC boxes with placeholder sample bytes: they parse, they do not decode to a picture).
 *  /media/<quality>/pix/info.json and pix/<seconds>(s).(jpeg|webp): VOD pix (H2/H3). Frames are JPEG,
 *    also when .webp is asked for (ImageIO has no WebP writer), so info.json lists "jpeg" only.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Media {

    /** Paths of the live pix frames served (StubServer.livePixServed()). */
    final List<String> livePixServed = Collections.synchronizedList(new ArrayList<String>());

    private static final Pattern LIVE_PIX = Pattern.compile("/pix/live/(\\d+)/(\\d{4})/(\\d\\d)/(\\d\\d)/(\\d\\d)/(\\d\\d)/(\\d\\d)(s?)\\.jpg");
    private static final Pattern MEDIA = Pattern.compile("/media/(\\d+)/(.+)");
    private static final Pattern SEGMENT = Pattern.compile("(v|a-[a-z]+)/(init\\.mp4|(\\d+)\\.m4s)");
    private static final Pattern VOD_PIX = Pattern.compile("pix/(\\d+)(s?)\\.(jpeg|jpg|webp)");
    private static final int SEGMENT_MS = 10000;

    void handle(StubServer.Req r) throws IOException {
        String p = r.path;
        Matcher m;
        if (p.startsWith("/img/")) {
            String[] parts = p.split("/");
            if (parts.length != 4 || parts[3].isEmpty()) {
                notFound(r);
            } else if (parts[2].equals("logo") || parts[2].equals("avatar")) {
                StubServer.send(r.ex, 200, "image/png", image(p, 64, 64, "png"));
            } else if (parts[2].equals("poster") || parts[2].equals("banner")) {
                boolean poster = parts[2].equals("poster");
                StubServer.send(r.ex, 200, "image/jpeg", image(p, poster ? 60 : 160, 90, "jpg"));
            } else {
                notFound(r);
            }
        } else if ((m = LIVE_PIX.matcher(p)).matches()) {
            livePix(r, m);
        } else if ((m = MEDIA.matcher(p)).matches()) {
            int qualityId = Integer.parseInt(m.group(1));
            JsonObject q = StubServer.vod.quality(qualityId);
            if (q == null) {
                notFound(r);
                return;
            }
            vodMedia(r, qualityId, q, m.group(2));
        } else {
            notFound(r);
        }
    }

    private static void notFound(StubServer.Req r) throws IOException {
        StubServer.send(r.ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void livePix(StubServer.Req r, Matcher m) throws IOException {
        JsonObject channel = null;
        for (com.google.gson.JsonElement e : StubServer.channels.getAsJsonArray("channels")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(m.group(1))) channel = e.getAsJsonObject();
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) - 1, Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)), Integer.parseInt(m.group(7)));
        long time = c.getTimeInMillis() - StubServer.configLong("timeShiftPIX");
        long now = System.currentTimeMillis();
        if (channel == null || !channel.get("pix").getAsBoolean() || time > now + 60000L
                || time < now - channel.get("archiveHours").getAsLong() * 3600000L) {
            notFound(r);
            return;
        }
        boolean small = !m.group(8).isEmpty();
        StubServer.media.livePixServed.add(r.path);
        StubServer.send(r.ex, 200, "image/jpeg", image(r.path, small ? 80 : 320, small ? 45 : 180, "jpg"));
    }

    private static void vodMedia(StubServer.Req r, int qualityId, JsonObject q, String rest) throws IOException {
        int length = q.get("length").getAsInt();
        boolean hd = q.get("type").getAsInt() == 2;
        String[] audios = q.get("audios").getAsString().split(",");
        String[] subtitles = q.has("subtitles") ? q.get("subtitles").getAsString().split(",") : new String[0];
        Matcher m;
        if (rest.equals("output.mpd")) {
            StubServer.send(r.ex, 200, "application/dash+xml", mpd(length, hd, audios, subtitles).getBytes(StandardCharsets.UTF_8));
        } else if (rest.equals("pix/info.json")) {
            JsonObject info = new JsonObject();
            JsonArray formats = new JsonArray();
            formats.add("jpeg");
            info.add("formats", formats);
            JsonArray sizes = new JsonArray();
            for (String name : new String[]{"Small", "Large"}) {
                JsonObject s = new JsonObject();
                s.addProperty("name", name);
                sizes.add(s);
            }
            info.add("size", sizes);
            StubServer.json(r.ex, 200, info);
        } else if ((m = VOD_PIX.matcher(rest)).matches() && Integer.parseInt(m.group(1)) <= length) {
            boolean small = !m.group(2).isEmpty();
            StubServer.send(r.ex, 200, "image/jpeg", image(r.path.replaceAll("s?\\.[a-z]+$", "") + qualityId, small ? 80 : 320, small ? 45 : 180, "jpg"));
        } else if ((m = SEGMENT.matcher(rest)).matches()) {
            boolean video = m.group(1).equals("v");
            if (!video && !java.util.Arrays.asList(audios).contains(m.group(1).substring(2))) {
                notFound(r);
            } else if (m.group(3) == null) {
                StubServer.send(r.ex, 200, video ? "video/mp4" : "audio/mp4", Mp4.init(video, hd ? 1280 : 320, hd ? 720 : 176));
            } else {
                int n = Integer.parseInt(m.group(3));
                long start = (long) (n - 1) * SEGMENT_MS;
                if (n < 1 || start >= length * 1000L) {
                    notFound(r);
                } else {
                    StubServer.send(r.ex, 200, video ? "video/mp4" : "audio/mp4",
                            Mp4.segment(video, n, start, (int) Math.min(SEGMENT_MS, length * 1000L - start)));
                }
            }
        } else {
            notFound(r);
        }
    }

    private static String mpd(int length, boolean hd, String[] audios, String[] subtitles) {
        String template = "<SegmentTemplate timescale=\"1000\" duration=\"" + SEGMENT_MS
                + "\" startNumber=\"1\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Number$.m4s\"/>";
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" type=\"static\"")
                .append(" minBufferTime=\"PT2S\" mediaPresentationDuration=\"PT").append(length).append("S\">\n");
        sb.append(" <Period id=\"0\" start=\"PT0S\">\n");
        sb.append("  <AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\">\n   ")
                .append(template).append("\n   <Representation id=\"v\" codecs=\"avc1.42C01E\" bandwidth=\"").append(hd ? 3000000 : 800000)
                .append("\" width=\"").append(hd ? 1280 : 320).append("\" height=\"").append(hd ? 720 : 176).append("\"/>\n  </AdaptationSet>\n");
        for (int i = 0; i < audios.length; i++) {
            String lang = audios[i].trim();
            sb.append("  <AdaptationSet id=\"").append(i + 1).append("\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"").append(lang)
                    .append("\" segmentAlignment=\"true\">\n   ").append(template)
                    .append("\n   <Representation id=\"a-").append(lang).append("\" codecs=\"mp4a.40.2\" bandwidth=\"64000\" audioSamplingRate=\"44100\">\n")
                    .append("    <AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"2\"/>\n")
                    .append("   </Representation>\n  </AdaptationSet>\n");
        }
        for (String s : subtitles) {
            String lang = s.trim();
            sb.append("  <AdaptationSet contentType=\"text\" mimeType=\"text/vtt\" lang=\"").append(lang).append("\">\n")
                    .append("   <Representation id=\"t-").append(lang).append("\" bandwidth=\"1000\"><BaseURL>t-").append(lang)
                    .append(".vtt</BaseURL></Representation>\n  </AdaptationSet>\n");
        }
        return sb.append(" </Period>\n</MPD>\n").toString();
    }

    /** A small image in a colour taken from the key, with a lighter band so frames differ visibly. */
    private static byte[] image(String key, int w, int h, String format) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int rgb = key.hashCode() * 0x9E3779B1;
        Color color = new Color(rgb & 0xFFFFFF);
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(color.brighter().brighter());
        g.fillRect(0, h / 3, Math.max(1, Math.abs(rgb >> 8) % w), h / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}
