/*
 * StandInServer: one local stand-in for every server the app talks to, none of which can be
 * reached here:
 *  - the data server  https://data.mobile-sdk.example/<DataKey>/...  (configuration.xml, menus,
 *    taxonomies.xml, posts.xml, post_N.xml, posts.zip built from the post_N.xml files, JS/CSS,
 *    images, PDFs), served from a site folder;
 *  - the manager API  https://manager.{mobile-sdk,sdk-vendor,vendor}.example/mobileApi/<call>:
 *    login (checked against the site's users.json), createToken (one key per token),
 *    subscribeCategory, unsubscribeCategory, iVoteThis and the read report markPostAsRead, each
 *    recorded in memory (calls()) and in <workDir>/calls.log;
 *  - the site itself (the host of WebSiteUrl in src/main/assets/torlerio.properties) and its
 *    external-posts JSON, served from the same site folder.
 * It is an HTTP proxy on 127.0.0.1 and a free port: a plain "GET http://host/path" is answered
 * directly, a "CONNECT host:443" by terminating TLS with a certificate made here with keytool for
 * those hosts. A JVM reaches it by settings alone (jvmProperties(): http(s).proxyHost/Port and a
 * trust store holding that certificate). Any other host, or any unknown path, gets 404.
 *
 * Run:  java stubs/StandInServer.java <siteDir> <workDir>    (prints the port, writes <workDir>/port)
 * Use:  StandInServer s = StandInServer.start(siteDir, workDir); s.port(); s.calls("iVoteThis"); s.stop();
 * It has no package and no dependencies, so tests may add stubs/ as a source root.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.*;
import java.util.zip.*;
import javax.net.ssl.*;

public final class StandInServer {

    /** One manager API call as received: the call's name, the host it was sent to, its fields. */
    public record Call(String endpoint, String host, Map<String, String> fields, Instant at) {}

    record Request(String method, String target, Map<String, String> headers, byte[] body) {}

    record Response(int status, String type, byte[] body) {
        static Response text(int status, String body) {
            return new Response(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static final String DATA_HOST = "data.mobile-sdk.example";
    public static final List<String> MANAGER_HOSTS =
            List.of("manager.mobile-sdk.example", "manager.sdk-vendor.example", "manager.vendor.example");
    private static final String PASSWORD = "standin";

    private final Path siteDir, workDir;
    private final String siteHost, dataKey;
    private final SSLContext tls;
    private final ServerSocket serverSocket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> tokenKeys = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private final AtomicInteger keyCounter = new AtomicInteger();

    /** Starts the stand-in on 127.0.0.1 and a free port; its certificate and trust store go to workDir. */
    public static StandInServer start(Path siteDir, Path workDir) throws IOException {
        return new StandInServer(siteDir, workDir);
    }

    private StandInServer(Path siteDir, Path workDir) throws IOException {
        this.siteDir = siteDir.toAbsolutePath().normalize();
        this.workDir = workDir.toAbsolutePath().normalize();
        Files.createDirectories(this.workDir);
        // The app's own properties name the site host and the data key; found from the working
        // directory, else from the repository that holds stubs/site.
        Properties props = new Properties();
        for (Path f : List.of(Path.of(System.getProperty("standin.properties", "src/main/assets/torlerio.properties")),
                this.siteDir.resolve("../../src/main/assets/torlerio.properties").normalize())) {
            if (Files.isRegularFile(f)) {
                try (Reader r = Files.newBufferedReader(f)) { props.load(r); }
                break;
            }
        }
        this.siteHost = URI.create(props.getProperty("WebSiteUrl", "https://www.douane-site.example").trim())
                .getHost().toLowerCase(Locale.ROOT);
        this.dataKey = props.getProperty("DataKey", "douane").trim();
        this.tls = makeTls();
        this.serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Files.writeString(this.workDir.resolve("port"), String.valueOf(port()));
        pool.execute(this::acceptLoop);
    }

    public int port() { return serverSocket.getLocalPort(); }
    public String trustStorePath() { return workDir.resolve("standin-trust.p12").toString(); }
    public String trustStorePassword() { return PASSWORD; }
    /** The certificate as PEM, for clients such as curl (--cacert). */
    public String certificatePath() { return workDir.resolve("standin-cert.pem").toString(); }
    public String siteHost() { return siteHost; }
    public String dataKey() { return dataKey; }

    /** The system properties that point a JVM at this stand-in. */
    public Map<String, String> jvmProperties() {
        Map<String, String> p = new LinkedHashMap<>();
        for (String scheme : List.of("http", "https")) {
            p.put(scheme + ".proxyHost", "127.0.0.1");
            p.put(scheme + ".proxyPort", String.valueOf(port()));
        }
        p.put("javax.net.ssl.trustStore", trustStorePath());
        p.put("javax.net.ssl.trustStorePassword", PASSWORD);
        p.put("javax.net.ssl.trustStoreType", "PKCS12");
        return p;
    }

    /** Every manager API call received, oldest first; or those of one call name. */
    public List<Call> calls() { return List.copyOf(calls); }
    public List<Call> calls(String endpoint) {
        return calls.stream().filter(c -> c.endpoint().equals(endpoint)).collect(Collectors.toList());
    }
    /** Every request answered, as "METHOD scheme://host/path -> status". */
    public List<String> requests() { return List.copyOf(requests); }
    /** The key createToken gave this token, or null. */
    public String keyForToken(String token) { return tokenKeys.get(token); }
    /** The categories (wp ids) this token is subscribed to, after the subscribe/unsubscribe calls so far. */
    public Set<String> subscriptions(String token) { return Set.copyOf(subscriptions.getOrDefault(token, Set.of())); }

    public void stop() {
        try { serverSocket.close(); } catch (IOException ignored) { }
        for (Socket s : openSockets) { try { s.close(); } catch (IOException ignored) { } }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/StandInServer.java <siteDir> <workDir>");
            System.exit(2);
        }
        StandInServer server = start(Path.of(args[0]), Path.of(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("StandInServer listening on 127.0.0.1:" + server.port());
        System.out.println("site host " + server.siteHost() + ", data key " + server.dataKey());
        System.out.println("certificate " + server.certificatePath());
        server.jvmProperties().forEach((k, v) -> System.out.println("-D" + k + "=" + v));
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---- TLS: a key pair and certificate made by keytool, and a trust store holding the certificate

    private List<String> hosts() {
        List<String> hosts = new ArrayList<>(List.of(DATA_HOST));
        hosts.addAll(MANAGER_HOSTS);
        if (!hosts.contains(siteHost)) hosts.add(siteHost);
        return hosts;
    }

    private SSLContext makeTls() throws IOException {
        Path keys = workDir.resolve("standin-keys.p12"), pem = Path.of(certificatePath());
        Path trust = Path.of(trustStorePath()), made = workDir.resolve("standin-hosts.txt");
        String wanted = String.join(",", hosts());
        // Made once per workDir and host list; kept across runs so a trust store stays valid.
        if (!Files.exists(keys) || !Files.exists(trust) || !Files.exists(made) || !Files.readString(made).equals(wanted)) {
            for (Path p : List.of(keys, trust, pem, made)) Files.deleteIfExists(p);
            String san = hosts().stream().map(h -> "dns:" + h).collect(Collectors.joining(","));
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=StandInServer", "-ext", "SAN=" + san, "-keystore", keys.toString(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keys.toString(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-file", pem.toString());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", pem.toString(),
                    "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            Files.writeString(made, wanted);
        }
        try (InputStream in = Files.newInputStream(keys)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IOException("cannot load " + keys, e);
        }
    }

    private static void keytool(String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
        } catch (InterruptedException e) {
            throw new InterruptedIOException("keytool interrupted");
        }
    }

    // ---- connections: proxy requests, CONNECT tunnels, HTTP/1.1 with keep-alive

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                openSockets.add(s);
                pool.execute(() -> serve(s));
            } catch (IOException | RejectedExecutionException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Socket tunnel = null;
        try (socket) {
            socket.setSoTimeout(120_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Request first = readRequest(in);
            if (first == null) return;
            if (!first.method().equals("CONNECT")) {
                exchange(in, out, "http", null, first);
                return;
            }
            String host = first.target().replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            if (!hosts().contains(host)) { // e.g. Google's hosts, which Firebase may try
                requests.add("CONNECT " + first.target() + " -> 404");
                write(out, Response.text(404, "unknown host " + host), true, false);
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
            openSockets.add(tunnel = ssl);
            ssl.setUseClientMode(false);
            ssl.startHandshake();
            exchange(new BufferedInputStream(ssl.getInputStream()), ssl.getOutputStream(), "https", host, null);
        } catch (IOException e) {
            // the client went away or the handshake failed: nothing left to answer
        } finally {
            openSockets.remove(socket);
            if (tunnel != null) openSockets.remove(tunnel);
        }
    }

    /** Answers requests on one connection until the client closes it or asks to. */
    private void exchange(InputStream in, OutputStream out, String scheme, String tunnelHost, Request req) throws IOException {
        for (req = req != null ? req : readRequest(in); req != null; req = readRequest(in)) {
            boolean close = "close".equalsIgnoreCase(req.headers().getOrDefault("connection", ""));
            String host = "", path = req.target();
            Response r;
            try {
                URI uri = URI.create(req.target().startsWith("/") ? "http://origin" + req.target() : req.target());
                host = tunnelHost != null ? tunnelHost
                        : req.target().startsWith("/") ? req.headers().getOrDefault("host", "").replaceFirst(":\\d+$", "")
                        : uri.getHost();
                host = host == null ? "" : host.toLowerCase(Locale.ROOT);
                path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                r = route(host, path, uri.getRawQuery(), req);
            } catch (RuntimeException e) {
                r = Response.text(400, "bad request: " + e.getMessage());
            }
            requests.add(req.method() + " " + scheme + "://" + host + path + " -> " + r.status());
            write(out, r, close, req.method().equals("HEAD"));
            if (close) return;
        }
    }

    private static Request readRequest(InputStream in) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) line = readLine(in);
        if (line == null) return null;
        String[] parts = line.split(" ");
        if (parts.length < 2) throw new IOException("bad request line: " + line);
        Map<String, String> headers = new HashMap<>();
        for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size; (size = Integer.parseInt(requireLine(in).split(";")[0].trim(), 16)) > 0; requireLine(in)) {
                body.write(in.readNBytes(size));
            }
            while (!requireLine(in).isEmpty()) { } // trailers
        } else if (headers.containsKey("content-length")) {
            body.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
        }
        return new Request(parts[0].toUpperCase(Locale.ROOT), parts[1], headers, body.toByteArray());
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') line.write(b);
        if (b == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.ISO_8859_1).replaceFirst("\r$", "");
    }

    private static String requireLine(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null) throw new EOFException("request cut short");
        return line;
    }

    private static void write(OutputStream out, Response r, boolean close, boolean head) throws IOException {
        String reason = switch (r.status()) {
            case 200 -> "OK"; case 400 -> "Bad Request"; case 401 -> "Unauthorized"; case 404 -> "Not Found";
            default -> "Internal Server Error";
        };
        String header = "HTTP/1.1 " + r.status() + " " + reason + "\r\nContent-Type: " + r.type()
                + "\r\nContent-Length: " + r.body().length + "\r\n" + (close ? "Connection: close\r\n" : "") + "\r\n";
        out.write(header.getBytes(StandardCharsets.ISO_8859_1));
        if (!head) out.write(r.body());
        out.flush();
    }

    // ---- routing by host

    private Response route(String host, String path, String query, Request req) {
        if (host.equals(DATA_HOST)) {
            String prefix = "/" + dataKey + "/";
            if (!path.startsWith(prefix)) return Response.text(404, "unknown data key");
            String file = path.substring(prefix.length());
            return file.equals("posts.zip") ? new Response(200, "application/zip", postsZip()) : siteFile(file);
        }
        if (MANAGER_HOSTS.contains(host)) {
            if (!path.startsWith("/mobileApi/")) return Response.text(404, "no such path");
            Map<String, String> fields = new LinkedHashMap<>(parseForm(query));
            fields.putAll(parseForm(new String(req.body(), StandardCharsets.UTF_8)));
            return manager(host, path.substring("/mobileApi/".length()), fields);
        }
        if (host.equals(siteHost)) return siteFile(path.substring(1)); // GET, or POST for the external JSON
        return Response.text(404, "unknown host " + host);
    }

    private Response siteFile(String rawPath) {
        String rel = URLDecoder.decode(rawPath, StandardCharsets.UTF_8);
        Path p = siteDir.resolve(rel).normalize();
        if (!p.startsWith(siteDir)) return Response.text(404, "outside the site");
        if (Files.isDirectory(p)) p = p.resolve("index.html");
        if (!Files.isRegularFile(p)) return Response.text(404, "no such file: " + rel);
        try {
            return new Response(200, contentType(p.getFileName().toString()), Files.readAllBytes(p));
        } catch (IOException e) {
            return Response.text(500, e.toString());
        }
    }

    private static String contentType(String name) {
        return switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
            case "xml" -> "text/xml; charset=utf-8";
            case "json" -> "application/json; charset=utf-8";
            case "html" -> "text/html; charset=utf-8";
            case "js" -> "application/javascript; charset=utf-8";
            case "css" -> "text/css; charset=utf-8";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "pdf" -> "application/pdf";
            default -> "application/octet-stream";
        };
    }

    /** The site's post_N.xml files in the order of N, each as a zip entry of the same name. */
    private byte[] postsZip() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (Stream<Path> files = Files.list(siteDir); ZipOutputStream zip = new ZipOutputStream(bytes)) {
            List<Path> posts = files.filter(f -> f.getFileName().toString().matches("post_\\d+\\.xml"))
                    .sorted(Comparator.comparingLong(f -> Long.parseLong(f.getFileName().toString().replaceAll("\\D", ""))))
                    .collect(Collectors.toList());
            for (Path post : posts) {
                zip.putNextEntry(new ZipEntry(post.getFileName().toString()));
                zip.write(Files.readAllBytes(post));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    // ---- the manager API: form fields in, a status and a body out (WebServicesUtils.post's String[]{status, body})

    private Response manager(String host, String endpoint, Map<String, String> f) {
        List<String> required = switch (endpoint) {
            case "login" -> List.of("user", "password");
            case "createToken" -> List.of("token");
            case "subscribeCategory", "unsubscribeCategory" -> List.of("token", "categoryWpId");
            case "iVoteThis" -> List.of("postId", "isYes", "identity");
            case "markPostAsRead" -> List.of();
            default -> null;
        };
        if (required == null) return Response.text(404, "no such call: " + endpoint);
        remember(new Call(endpoint, host, Collections.unmodifiableMap(f), Instant.now()));
        for (String field : required) {
            if (f.getOrDefault(field, "").isBlank()) return Response.text(400, "missing field: " + field);
        }
        switch (endpoint) {
            case "login":
                return login(f.get("user"), f.get("password"));
            case "createToken": // the same token always gets the same key
                return Response.text(200, tokenKeys.computeIfAbsent(f.get("token"), t -> "standin-key-" + keyCounter.incrementAndGet()));
            case "subscribeCategory":
                subscriptions.computeIfAbsent(f.get("token"), t -> ConcurrentHashMap.newKeySet()).add(f.get("categoryWpId"));
                return Response.text(200, "ok");
            case "unsubscribeCategory":
                subscriptions.getOrDefault(f.get("token"), new HashSet<>()).remove(f.get("categoryWpId"));
                return Response.text(200, "ok");
            default: // iVoteThis, markPostAsRead: recorded above
                return Response.text(200, "ok");
        }
    }

    /** users.json is {"users": [{"login": .., "password": .., "profile": {"token": .., ..}}]}; a match answers its profile. */
    @SuppressWarnings("unchecked")
    private Response login(String user, String password) {
        Map<String, Object> root;
        try {
            root = (Map<String, Object>) new Json(Files.readString(siteDir.resolve("users.json"))).value();
        } catch (IOException e) {
            return Response.text(500, "no users file");
        }
        for (Object o : (List<Object>) root.getOrDefault("users", List.of())) {
            Map<String, Object> u = (Map<String, Object>) o;
            if (user.equals(u.get("login")) && password.equals(u.get("password"))) {
                return new Response(200, "application/json; charset=utf-8", Json.write(u.get("profile")).getBytes(StandardCharsets.UTF_8));
            }
        }
        return new Response(401, "application/json; charset=utf-8",
                "{\"error\":\"unknown user or wrong password\"}".getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void remember(Call call) {
        calls.add(call);
        String fields = call.fields().entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        try {
            Files.writeString(workDir.resolve("calls.log"), call.at() + " " + call.host() + " " + call.endpoint() + " " + fields + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // the in-memory record is still there
        }
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Just enough JSON for users.json: objects, arrays, strings, numbers, true/false/null, read and written. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean object = c == '{';
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                for (i++, ws(); s.charAt(i) != (object ? '}' : ']'); ws()) {
                    if (object) {
                        String key = string();
                        ws();
                        i++; // ':'
                        map.put(key, value());
                    } else {
                        list.add(value());
                    }
                    ws();
                    if (s.charAt(i) == ',') i++;
                }
                i++;
                return object ? map : list;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            return switch (word) {
                case "null" -> null;
                case "true", "false" -> Boolean.valueOf(word);
                default -> new java.math.BigDecimal(word);
            };
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++; // the opening quote
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') {
                    b.append(c);
                } else if (s.charAt(i) == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 5;
                } else {
                    char e = s.charAt(i++);
                    b.append(switch (e) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> e; });
                }
            }
            return b.toString();
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        static String write(Object o) {
            if (o instanceof Map<?, ?> m) {
                return m.entrySet().stream().map(e -> write(String.valueOf(e.getKey())) + ":" + write(e.getValue()))
                        .collect(Collectors.joining(",", "{", "}"));
            }
            if (o instanceof List<?> l) return l.stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            if (!(o instanceof String str)) return String.valueOf(o); // numbers, booleans, null
            StringBuilder b = new StringBuilder("\"");
            for (char c : str.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
    }
}
