/*
 * Stand-in for the storage endpoint that the session-recording library (com.jalvibex.library)
 * uploads its bundles to (an S3 bucket with pre-signed PUT URLs, handed out by JalvibexApi). It
 * takes a bundle only for a known issue with the right signature, checks it is a zip whose
 * manifest.json lists files that are all in it, keeps it with the issue and writes it under
 * target/stub-uploads/jalvibex/.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JalvibexStorage implements StubServer.Host {

    public static final String HOST = "jalvibex-bundles.s3.amazonaws.com";

    @Override
    public StubServer.Response handle(StubServer.Request request) throws Exception {
        String[] parts = request.path.split("/");
        if (!"PUT".equals(request.method) || parts.length != 3 || !parts[2].endsWith(".zip")) {
            return StubServer.Response.text(405, "MethodNotAllowed");
        }
        JalvibexApi.Issue issue = JalvibexApi.ISSUES.get(parts[1]);
        String signature = request.params().get("signature");
        if (issue == null || !parts[2].equals(issue.recordingId + ".zip")
                || !JalvibexApi.signature(issue).equals(signature)) {
            return StubServer.Response.text(403, "SignatureDoesNotMatch");
        }

        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(request.body))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        if (!entries.containsKey("manifest.json")) {
            return StubServer.Response.text(400, "Bundle without manifest.json");
        }
        JsonObject manifest = JsonParser.parseString(new String(entries.get("manifest.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement file : manifest.getAsJsonArray("files")) {
            String name = file.getAsJsonObject().get("filename").getAsString();
            if (!entries.containsKey(name)) {
                return StubServer.Response.text(400, "Manifest names " + name + ", which the bundle lacks");
            }
        }

        issue.bundle = request.body;
        Path dir = Paths.get("target", "stub-uploads", "jalvibex");
        Files.createDirectories(dir);
        Files.write(dir.resolve(issue.id + ".zip"), request.body);
        return new StubServer.Response(200, null, new byte[0]);
    }
}
