package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the four servers the app calls (membership portal, website, event API, visitor
 * API), on one loopback port that answers plain HTTP and TLS alike: the first byte of each
 * connection decides (0x16 starts a TLS handshake).
 *
 * <p>Data comes from {@code seed.json} beside this folder's {@code stubserver} package
 * ({@code stubs/server/seed.json}); the TLS key is {@code stubs/server/localhost.p12}, a
 * self-signed certificate for localhost / 127.0.0.1 with the password {@link #KEYSTORE_PASSWORD}.
 * The folder is found through the system property {@code stubserver.home}, or by looking for
 * {@code stubs/server/seed.json} from the working directory upwards.
 */
public final class StubServer {

    /** Password of localhost.p12 (store and key). */
    public static final String KEYSTORE_PASSWORD = "stubpass";

    /** Server parts that {@link #setDown} and {@link #setUnreachable} accept. */
    public static final List<String> PARTS =
            Collections.unmodifiableList(java.util.Arrays.asList("portal", "website", "event", "visitor"));

    /** One request as the server saw it, for tests. */
    public static final class Recorded {
        public final String method;
        public final String path;
        public final String query;
        /** Came over TLS (https://). */
        public final boolean secure;
        public final Map<String, String> headers;
        /** Body fields: urlencoded form or top-level JSON members. */
        public final Map<String, String> fields;
        /** Multipart file part names. */
        public final List<String> files;

        Recorded(Http.Request r) {
            method = r.method;
            path = r.path;
            query = r.rawQuery;
            secure = r.secure;
            headers = Collections.unmodifiableMap(new LinkedHashMap<>(r.headers));
            fields = Collections.unmodifiableMap(r.fields());
            files = Collections.unmodifiableList(new ArrayList<>(r.files.keySet()));
        }
    }

    private final Path home;
    private final ServerSocket serverSocket;
    private final SSLSocketFactory sslFactory;
    private final ExecutorService pool;
    private final State state;
    private final Set<String> down = ConcurrentHashMap.newKeySet();
    private final Set<String> unreachable = ConcurrentHashMap.newKeySet();
    private final List<Recorded> recorded = Collections.synchronizedList(new ArrayList<>());
    private volatile String paymentHost;

    private StubServer(int port, Path home) throws Exception {
        this.home = home;
        this.state = new State(home.resolve("seed.json"));
        this.sslFactory = serverSslContext(home.resolve("localhost.p12")).getSocketFactory();
        this.serverSocket = new ServerSocket();
        this.serverSocket.setReuseAddress(true);
        this.serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        AtomicInteger n = new AtomicInteger();
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        Thread acceptor = new Thread(this::acceptLoop, "stubserver-accept-" + port());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    // ================================================================ public API

    /** Starts a server on 127.0.0.1:port (0 = any free port), data found as described above. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port, findHome());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start: " + e, e);
        }
    }

    /** Runs the server alone: {@code java -cp <classes>:gson.jar stubserver.StubServer [port]}. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        StubServer server = start(port);
        System.out.println(server.port());
        System.out.println("stub server on http and https at 127.0.0.1:" + server.port() + " (data: " + server.home + ")");
        System.out.flush();
        Thread.currentThread().join();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** Puts all state back to the seed (accounts, tokens, requests, surveys...). */
    public void reset() {
        state.reset();
        recorded.clear();
        down.clear();
        unreachable.clear();
        paymentHost = null;
    }

    /** A part ("portal", "website", "event", "visitor") answers 500 {"message":\u2026} while down. */
    public void setDown(String part, boolean isDown) {
        checkPart(part);
        if (isDown) {
            down.add(part);
        } else {
            down.remove(part);
        }
    }

    /** A part closes each connection without answering while unreachable (the client sees an I/O error). */
    public void setUnreachable(String part, boolean isUnreachable) {
        checkPart(part);
        if (isUnreachable) {
            unreachable.add(part);
        } else {
            unreachable.remove(part);
        }
    }

    /** The version that /api/app/version reports as supported. */
    public void setSupportedVersion(String version) {
        state.setSupportedVersion(version);
    }

    /**
     * Payment URLs are https://&lt;Host header&gt;/dragonpay/pay?\u2026; this replaces the host:port part
     * (e.g. a name whose host holds "dragonpay", for code that checks the host). null = Host header.
     */
    public void setPaymentHost(String hostPort) {
        this.paymentHost = hostPort;
    }

    /** Requests seen so far, oldest first. */
    public List<Recorded> requests() {
        synchronized (recorded) {
            return new ArrayList<>(recorded);
        }
    }

    /** A fresh token for a member account, as the login would issue it (null if no such e-mail). */
    public String issueToken(String email) {
        return state.issueToken(email);
    }

    /** The stored member (raw fields; image fields are server paths), or null. */
    public Map<String, String> member(String email) {
        return state.memberFields(email);
    }

    /** The member's current password, or null. */
    public String memberPassword(String email) {
        return state.memberPassword(email);
    }

    /** The member answers carry for this account, as JSON (image URLs built for host "host:port"). */
    public JsonObject memberJson(String email, String hostPort) {
        return state.memberJson(email, hostPort);
    }

    /** Bytes of the member's last upload for a field (avatar, signature, bsee, pee, ree, rme), or null. */
    public byte[] upload(String memberNumber, String field) {
        return state.lastUpload(memberNumber, field);
    }

    /** A visitor account of the visitor API (stored fields, password excluded), or null. */
    public Map<String, String> visitor(String email) {
        return state.visitorFields(email);
    }

    public int visitorCount() {
        return state.visitorCount();
    }

    /** Stored topic survey answers: memberNumber, comment, dateCreated. */
    public List<Map<String, String>> topicSurveys() {
        return state.topicSurveys();
    }

    /** Stored speaker ratings: memberNumber, speakerId, comment, rate, dateCreated. */
    public List<Map<String, String>> speakerSurveys() {
        return state.speakerSurveys();
    }

    /** The member's e-card requests, newest first, as the API lists them. */
    public JsonArray ecardRequests(String memberNumber) {
        return state.ecardRequestsJson(memberNumber);
    }

    /** The member's transactions, newest first, as GET /api/transactions lists them. */
    public JsonArray transactions(String memberNumber) {
        return state.transactionsJson(memberNumber);
    }

    /** An SSLContext (TLS 1.2) that trusts only this server's certificate, for test clients. */
    public static SSLContext clientSslContext() {
        try {
            KeyStore ks = loadKeyStore(findHome().resolve("localhost.p12"));
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            int i = 0;
            for (String alias : Collections.list(ks.aliases())) {
                Certificate c = ks.getCertificate(alias);
                if (c != null) {
                    trust.setCertificateEntry("stub" + (i++), c);
                }
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException("cannot build a client SSLContext: " + e, e);
        }
    }

    /** The data folder this class would use (stubs/server). */
    public static Path findHome() {
        String prop = System.getProperty("stubserver.home");
        if (prop != null && !prop.isEmpty()) {
            return Paths.get(prop).toAbsolutePath();
        }
        for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
            Path candidate = p.resolve("stubs").resolve("server");
            if (Files.isRegularFile(candidate.resolve("seed.json"))) {
                return candidate;
            }
        }
        throw new IllegalStateException("stubs/server/seed.json not found; set -Dstubserver.home=<dir>");
    }

    // ================================================================ networking

    private static void checkPart(String part) {
        if (!PARTS.contains(part)) {
            throw new IllegalArgumentException("unknown part " + part + ", expected one of " + PARTS);
        }
    }

    private static KeyStore loadKeyStore(Path p12) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        return ks;
    }

    private static SSLContext serverSslContext(Path p12) throws Exception {
        KeyStore ks = loadKeyStore(p12);
        // The JDK provider by name, so that a provider installed in front (e.g. Conscrypt
        // under Robolectric) does not serve this side.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        SSLContext ctx = SSLContext.getInstance("TLSv1.2", "SunJSSE");
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket s = serverSocket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException | RuntimeException e) {
                // keep accepting
            }
        }
    }

    private void serve(Socket raw) {
        Socket socket = raw;
        try {
            raw.setSoTimeout(30000);
            raw.setTcpNoDelay(true);
            PushbackInputStream peek = new PushbackInputStream(raw.getInputStream(), 1);
            int first = peek.read();
            if (first < 0) {
                return;
            }
            boolean secure = first == 0x16;
            InputStream in;
            OutputStream out;
            if (secure) {
                SSLSocket ssl = (SSLSocket) sslFactory.createSocket(raw,
                        new ByteArrayInputStream(new byte[]{0x16}), true);
                ssl.setUseClientMode(false);
                ssl.setEnabledProtocols(new String[]{"TLSv1.2"});
                ssl.startHandshake();
                socket = ssl;
                in = ssl.getInputStream();
                out = ssl.getOutputStream();
            } else {
                peek.unread(first);
                in = peek;
                out = raw.getOutputStream();
            }
            in = new java.io.BufferedInputStream(in);
            out = new java.io.BufferedOutputStream(out);
            Http.Request req;
            Http.Response res;
            try {
                req = Http.read(in);
                if (req == null) {
                    return;
                }
                req.secure = secure;
            } catch (IOException | RuntimeException e) {
                Http.write(out, Http.Response.json(400,
                        Json.obj("message", "Bad request: " + e.getMessage()).toString()));
                return;
            }
            try {
                res = handle(req);
            } catch (RuntimeException e) {
                e.printStackTrace();
                res = Http.Response.json(500, Json.obj("message", "Server error: " + e).toString());
            }
            if (res.drop) {
                return;
            }
            Http.write(out, res);
        } catch (IOException ignored) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    // ================================================================ routing

    /** Which server a path belongs to; null for shared helpers (placeholder images). */
    static String partOf(String path) {
        if (path.startsWith("/api/visitors/")) {
            return "visitor";
        }
        if (path.startsWith("/api/app/") || path.startsWith("/api/event/") || path.equals("/api/exhibitor")
                || path.equals("/api/speaker") || path.equals("/api/schedule") || path.startsWith("/api/survey/")) {
            return "event";
        }
        if (path.startsWith("/api/web/") || path.startsWith("/news/") || path.startsWith("/files/")) {
            return "website";
        }
        if (path.startsWith("/img/")) {
            return null;
        }
        return "portal";
    }

    Http.Response handle(Http.Request req) {
        recorded.add(new Recorded(req));
        String path = req.path;
        String part = partOf(path);
        if (part != null && unreachable.contains(part)) {
            return Http.Response.dropped();
        }
        if (part != null && down.contains(part)) {
            return Http.Response.json(500, Json.obj("message",
                    "The " + part + " service is unavailable. Please try again later.").toString());
        }
        String host = req.host(port());
        Routes routes = new Routes(state, req, host, paymentHost != null ? paymentHost : host);
        return routes.dispatch(path);
    }

    /** Tiny JSON helpers shared by the server classes. */
    static final class Json {
        private Json() {
        }

        static JsonObject obj(String... kv) {
            JsonObject o = new JsonObject();
            for (int i = 0; i + 1 < kv.length; i += 2) {
                o.addProperty(kv[i], kv[i + 1]);
            }
            return o;
        }

        static String str(JsonObject o, String key, String dflt) {
            if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
                return dflt;
            }
            JsonElement e = o.get(key);
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        static int integer(JsonObject o, String key, int dflt) {
            if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
                return dflt;
            }
            try {
                return o.get(key).getAsInt();
            } catch (RuntimeException e) {
                return dflt;
            }
        }
    }
}
