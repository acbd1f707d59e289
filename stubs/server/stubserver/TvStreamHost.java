/*
 * Stand-in for the stream host of the TV channels (http://streams.radio-backend.example/tv/<id>/index.m3u8, the
 * stream URLs in stubs/data/backend/radios.json that ui/PlayerVideoViewActivity plays): for each TV channel of the
 * data a live HLS media playlist whose window of three 2-second segments moves with the clock, and the segments as
 * packed audio (MPEG-1 Layer III frames of silence), so that the player reaches its ready state. Channels that are
 * not in the data answer 404. The host also streams the radios (/live/...): register() puts this host in front of
 * the one registered before it for that name (if any), which keeps every other path.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

class TvStreamHost implements StubServer.Host {

    static final String HOST = "streams.radio-backend.example";

    private static final Pattern PLAYLIST = Pattern.compile("/tv/(\\d+)/index\\.m3u8");
    private static final Pattern SEGMENT = Pattern.compile("/tv/(\\d+)/seg(\\d+)\\.mp3");
    private static final int SEGMENT_SECONDS = 2;
    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, joint stereo: 417 bytes and 1152 samples a frame. */
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0x64};
    private static final int FRAME_BYTES = 417;

    private final StubServer server;
    /** The host that served the name before: the radio streams. */
    private StubServer.Host others;

    private TvStreamHost(StubServer server) {
        this.server = server;
    }

    static void register(StubServer server) {
        TvStreamHost tv = new TvStreamHost(server);
        tv.others = server.register(HOST, tv);
    }

    @Override
    public StubServer.Response handle(StubServer.Request request) throws Exception {
        if (PLAYLIST.matcher(request.path).matches() && isChannel(request.path)) {
            long first = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS;
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                    .append(SEGMENT_SECONDS).append("\n#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
            for (long n = first; n < first + 3; n++)
                playlist.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nseg").append(n).append(".mp3\n");
            return new StubServer.Response(200, "application/vnd.apple.mpegurl",
                    playlist.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (SEGMENT.matcher(request.path).matches()
                && isChannel(request.path.replaceAll("seg\\d+\\.mp3$", "index.m3u8"))) {
            int frames = SEGMENT_SECONDS * 44100 / 1152;
            byte[] segment = new byte[frames * FRAME_BYTES];
            for (int f = 0; f < frames; f++)
                System.arraycopy(FRAME_HEADER, 0, segment, f * FRAME_BYTES, FRAME_HEADER.length);
            return new StubServer.Response(200, "audio/mpeg", segment);
        }
        if (others != null && !request.path.startsWith("/tv/"))
            return others.handle(request);
        return StubServer.Response.text(404, "Not found");
    }

    /** Whether a TV channel of the data streams from this path. */
    private boolean isChannel(String path) throws Exception {
        for (JsonElement e : JsonParser.parseString(server.readData("backend/radios.json")).getAsJsonArray()) {
            JsonObject radio = e.getAsJsonObject();
            if (!radio.get("tv").getAsBoolean())
                continue;
            for (JsonElement stream : radio.getAsJsonArray("streams"))
                if (stream.getAsJsonObject().get("url").getAsString().equals("http://" + HOST + path))
                    return true;
        }
        return false;
    }
}
