/*
 * Stand-in for the remote hosts the app and its libraries call (backend API, polls, covers, sessions,
 * push registry, data collector, music web API, session-recording server). Not part of the app: one small
 * HTTP server on a free localhost port that the JVM reaches through the standard proxy settings, so no URL in
 * the code changes. Plain HTTP comes as absolute-URI requests; HTTPS comes as CONNECT, answered with TLS under
 * a certificate made at run time with keytool and trusted through javax.net.ssl.trustStore.
 * Each replaced host is a Host registered by name; its answers are computed from the request and from the
 * data files under stubs/data.
 */
package stubserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.*;

public class StubServer {

    /** One replaced host: answers the requests sent to it. */
    public interface Host {
        Response handle(Request request) throws Exception;
    }

    public static class Request {
        public String method, host, path, query = "";
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body = new byte[0];
        /** True when the request came through a CONNECT tunnel (HTTPS). */
        public boolean tls;

        public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
        public String bodyText() { return new String(body, StandardCharsets.UTF_8); }

        /** Query parameters, and form parameters of a urlencoded body. */
        public Map<String, String> params() {
            Map<String, String> map = new LinkedHashMap<>();
            parseForm(query, map);
            String type = header("content-type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseForm(bodyText(), map);
            return map;
        }

        private static void parseForm(String text, Map<String, String> into) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    public static class Response {
        public final int status;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            if (contentType != null) headers.put("Content-Type", contentType);
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static StubServer running;

    private final Map<String, Host> hosts = new ConcurrentHashMap<>();
    private final Path dataDir;
    private ServerSocket serverSocket;
    private SSLContext tls;

    public StubServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts the server with every replaced host once per class loader, and points the JVM's proxy settings at it. */
    public static synchronized StubServer startForJvm() throws Exception {
        // each Robolectric sandbox loads its own copy of this class: the JVM's proxy goes to this copy's server
        StubServer server = running != null ? running : new StubServer(Paths.get("stubs", "data"));
        if (running == null) {
            Hosts.registerAll(server);
            server.start(Paths.get("target", "stub-tls"));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        System.setProperty("http.nonProxyHosts", "");
        running = server;
        return server;
    }

    /** Serves a host name with the given host; returns the one that served it before. */
    public Host register(String hostName, Host host) {
        return hosts.put(hostName.toLowerCase(Locale.ROOT), host);
    }

    public Path data(String name) {
        return dataDir.resolve(name);
    }

    public String readData(String name) throws IOException {
        return new String(Files.readAllBytes(data(name)), StandardCharsets.UTF_8);
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void start(Path tlsDir) throws Exception {
        tls = makeTls(tlsDir);
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread t = new Thread(() -> serve(socket), "stub-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stub-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** A self-signed certificate for every registered host name, made with keytool, and a trust store with it. */
    private SSLContext makeTls(Path dir) throws Exception {
        Files.createDirectories(dir);
        List<String> names = new ArrayList<>(new TreeSet<>(hosts.keySet()));
        String san = "dns:localhost";
        for (String n : names) san += ",dns:" + n;
        Path keys = dir.resolve("server.p12"), cert = dir.resolve("server.cer"), trust = dir.resolve("trust.p12");
        Path sanFile = dir.resolve("san.txt");
        boolean fresh = Files.exists(keys) && Files.exists(trust) && Files.exists(sanFile)
                && Files.readString(sanFile).equals(san);
        if (!fresh) {
            for (Path p : List.of(keys, cert, trust)) Files.deleteIfExists(p);
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stub server", "-ext", "SAN=" + san, "-keystore", keys.toString(),
                    "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
            keytool("-exportcert", "-alias", "stub", "-keystore", keys.toString(), "-storepass", "changeit",
                    "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(), "-keystore",
                    trust.toString(), "-storetype", "PKCS12", "-storepass", "changeit");
            Files.writeString(sanFile, san);
        }
        System.setProperty("javax.net.ssl.trustStore", trust.toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS sets up its curves once; under Robolectric, Conscrypt (first provider) can't describe them,
        // so that set-up runs with Conscrypt briefly out of the way.
        java.security.Provider first = java.security.Security.getProviders()[0];
        boolean conscrypt = first.getName().equals("Conscrypt");
        if (conscrypt) java.security.Security.removeProvider(first.getName());
        try {
            ctx.createSSLEngine();
        } finally {
            if (conscrypt) java.security.Security.insertProviderAt(first, 1);
        }
        return ctx;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null) return;
            if (line.startsWith("CONNECT ")) {
                String authority = line.split(" ")[1];
                while (!readLine(in).isEmpty()) { }
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, in, true);
                ssl.setUseClientMode(false);
                InputStream sin = new BufferedInputStream(ssl.getInputStream());
                String host = authority.substring(0, authority.lastIndexOf(':'));
                String first;
                while ((first = readLine(sin)) != null && !first.isEmpty()) {
                    if (!exchange(first, sin, ssl.getOutputStream(), host)) break;
                }
                ssl.close();
            } else {
                String first = line;
                while (first != null && !first.isEmpty()) {
                    if (!exchange(first, in, s.getOutputStream(), null)) break;
                    first = readLine(in);
                }
            }
        } catch (IOException ignored) {
        }
    }

    /** Reads one request after its request line, answers it; false when the connection is to close. */
    private boolean exchange(String requestLine, InputStream in, OutputStream out, String tlsHost) throws IOException {
        String[] parts = requestLine.split(" ");
        Request req = new Request();
        req.method = parts[0];
        req.tls = tlsHost != null;
        String target = parts[1];
        String h;
        while (!(h = readLine(in)).isEmpty()) {
            int colon = h.indexOf(':');
            req.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
        }
        if (req.header("content-length") != null) {
            req.body = in.readNBytes(Integer.parseInt(req.header("content-length")));
        } else if ("chunked".equalsIgnoreCase(req.header("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int size;
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            while (!readLine(in).isEmpty()) { }
            req.body = body.toByteArray();
        }
        URI uri = URI.create(target.startsWith("/") ? "http://" + (tlsHost != null ? tlsHost : req.header("host")) + target : target);
        req.host = (tlsHost != null ? tlsHost : uri.getHost()).toLowerCase(Locale.ROOT);
        req.path = uri.getRawPath();
        req.query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        Response res;
        Host host = hosts.get(req.host);
        try {
            res = host == null ? Response.text(502, "no stub for host " + req.host) : host.handle(req);
        } catch (Exception e) {
            res = Response.text(500, String.valueOf(e));
        }
        boolean close = "close".equalsIgnoreCase(req.header("connection"));
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(res.status).append(' ')
                .append(res.status < 400 ? "OK" : "Error").append("\r\n");
        for (Map.Entry<String, String> e : res.headers.entrySet())
            head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        head.append("Content-Length: ").append(res.body.length).append("\r\n");
        if (close) head.append("Connection: close\r\n");
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(req.method)) out.write(res.body);
        out.flush();
        return !close;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') return sb.toString();
            if (c != '\r') sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
