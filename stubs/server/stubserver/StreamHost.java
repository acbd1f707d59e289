/*
 * Stand-in for the radio stream host (http://streams.radio-backend.example/live/<radio id>.mp3, the stream URLs of
 * stubs/data/backend/radios.json). Sends a few seconds of silent MP3 frames; a client that asks for ICY metadata
 * (Icy-MetaData: 1) gets icy-metaint and, after every icy-metaint bytes of audio, a metadata block whose
 * StreamTitle ('Artist - Title') is the song on air now. What is on air comes from stubs/data/onair/playlists.json
 * and the clock: each radio's songs follow each other with their length in seconds (short, so that the title
 * changes during a run), the same that CoverHost reports.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StreamHost implements StubServer.Host {

    static final String HOST = "streams.radio-backend.example";
    /** Audio bytes between two metadata blocks. */
    static final int META_INT = 8192;

    private static final Pattern LIVE = Pattern.compile("/live/(\\d+)\\.mp3");
    /** One silent MPEG-1 layer III frame, 128 kbit/s, 44.1 kHz, no padding (417 bytes). */
    private static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x64;
    }

    private final StubServer server;

    StreamHost(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Response handle(StubServer.Request request) throws Exception {
        Matcher m = LIVE.matcher(request.path);
        JsonObject radio = m.matches() ? radio(server, Integer.parseInt(m.group(1))) : null;
        if (radio == null)
            return StubServer.Response.text(404, "no such stream");
        JsonObject stream = radio.getAsJsonArray("streams").get(0).getAsJsonObject();
        boolean icy = "1".equals(request.header("icy-metadata"));
        JsonObject song = nowPlaying(server, radio.get("id").getAsInt(), System.currentTimeMillis());
        String title = song == null ? "" : song.get("artist").getAsString() + " - " + song.get("title").getAsString();

        // about two seconds of audio at 128 kbit/s: four metadata intervals
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int sent = 0;
        for (int block = 0; block < 4; block++) {
            for (int i = 0; i < META_INT; i++, sent++)
                body.write(FRAME[sent % FRAME.length]);
            if (icy)
                body.write(metadataBlock(block == 0 ? title : null));
        }
        StubServer.Response response = new StubServer.Response(200, "audio/mpeg", body.toByteArray());
        response.headers.put("icy-name", radio.get("name").getAsString());
        response.headers.put("icy-br", stream.has("bitrate") ? stream.get("bitrate").getAsString() : "128");
        if (icy)
            response.headers.put("icy-metaint", String.valueOf(META_INT));
        return response;
    }

    /** A metadata block: its length in 16-byte units, then StreamTitle padded with zeros (empty when unchanged). */
    static byte[] metadataBlock(String title) {
        if (title == null)
            return new byte[]{0};
        byte[] text = ("StreamTitle='" + title + "';StreamUrl='';").getBytes(StandardCharsets.ISO_8859_1);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    static JsonObject radio(StubServer server, int id) throws Exception {
        for (JsonElement e : JsonParser.parseString(server.readData("backend/radios.json")).getAsJsonArray())
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    /** The radio's programme and playlist from stubs/data/onair/playlists.json, or null. */
    static JsonObject playlist(StubServer server, int id) throws Exception {
        JsonObject all = JsonParser.parseString(server.readData("onair/playlists.json")).getAsJsonObject();
        return all.has(String.valueOf(id)) ? all.getAsJsonObject(String.valueOf(id)) : null;
    }

    /** The song on air at the given time: the playlist repeats from the epoch, each song for its seconds. */
    static JsonObject nowPlaying(StubServer server, int id, long millis) throws Exception {
        JsonObject playlist = playlist(server, id);
        if (playlist == null)
            return null;
        JsonArray songs = playlist.getAsJsonArray("songs");
        long cycle = 0;
        for (JsonElement s : songs)
            cycle += s.getAsJsonObject().get("seconds").getAsLong();
        long at = (millis / 1000) % cycle;
        for (JsonElement s : songs) {
            at -= s.getAsJsonObject().get("seconds").getAsLong();
            if (at < 0)
                return s.getAsJsonObject();
        }
        return null;
    }
}
