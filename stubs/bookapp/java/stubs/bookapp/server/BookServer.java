/*
 * Stand-in for the book app's servers (store, cloud, payment, tracker, article, the web payment page,
 * YouTube, Facebook, the LMS commit and the SNS login pages), which can't be had. One HTTP server on
 * 127.0.0.1 answers every path that the app's *Request classes use, from BookStore's data (seed.json).
 * The app reaches store, cloud, payment and tracker over https (their requests allow nothing else) and
 * the rest over http, all on the same port: the front socket hands TLS connections through a
 * self-signed certificate made at start, which start() also makes this JVM trust.
 * Payment and app-store purchases answer unpaid (402); free items are handed out; a product priced in
 * points is paid from the user's balance; only a test's own call to setPurchase() may give a paid product.
 */
package stubs.bookapp.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookServer {
    private static BookServer sRunning;

    private final BookStore mStore;
    private final HttpServer mHttp;
    private final ServerSocket mFront;
    private final ExecutorService mThreads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "BookServer");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean mStopped;

    /** An answer other than JSON: a status, a body and its headers. */
    private static final class Reply {
        final int status; final byte[] body; final Map<String, String> headers = new LinkedHashMap<>();
        Reply(int status, byte[] body, String type) { this.status = status; this.body = body; headers.put("Content-Type", type); }
    }

    private BookServer(int port) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        mStore = BookStore.load();
        SSLContext tls = makeTls();
        mFront = new ServerSocket(port, 50, loopback);
        mHttp = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mHttp.createContext("/", this::handle);
        mHttp.setExecutor(mThreads);
        mHttp.start();
        Thread accept = new Thread(() -> acceptLoop(tls), "BookServer-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the server on 127.0.0.1:port and returns it running. */
    public static synchronized BookServer start(int port) {
        try {
            BookServer server = new BookServer(port);
            sRunning = server;
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("BookServer could not start on port " + port, e);
        }
    }

    public void stop() {
        mStopped = true;
        try { mFront.close(); } catch (Exception e) { }
        mHttp.stop(0);
        mThreads.shutdownNow();
        synchronized (BookServer.class) { if (sRunning == this) sRunning = null; }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("bookapp.port", 18282);
        start(port);
        System.out.println("BookServer listening on 127.0.0.1:" + port + " (http and https)");
        Thread.currentThread().join();
    }

    /** For tests only: gives the user the product as bought, as the real payment server would after a payment. */
    public static void setPurchase(String userId, String productId) throws Exception {
        sRunning.mStore.grant(userId, productId, "normal");
    }

    // ------------------------------------------------------------------ sockets, TLS

    private void acceptLoop(SSLContext tls) {
        while (!mStopped) {
            try {
                Socket client = mFront.accept();
                mThreads.execute(() -> relay(client, tls));
            } catch (Exception e) {
                if (mStopped) return;
            }
        }
    }

    /** Hands one connection to the HTTP server, through TLS when the client opens with a TLS record. */
    private void relay(Socket client, SSLContext tls) {
        try (Socket inner = new Socket("127.0.0.1", mHttp.getAddress().getPort())) {
            PushbackInputStream peek = new PushbackInputStream(client.getInputStream(), 1);
            int first = peek.read();
            if (first < 0) { client.close(); return; }
            Socket outer = client;
            InputStream in;
            if (first == 0x16) {
                peek.unread(first);
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(new Peeked(client, peek), "127.0.0.1", client.getPort(), true);
                ssl.setUseClientMode(false);
                outer = ssl;
                in = ssl.getInputStream();
            } else {
                peek.unread(first);
                in = peek;
            }
            final Socket out = outer;
            mThreads.execute(() -> copy(in, inner, true));
            copy(inner.getInputStream(), out, false);
            out.close();
        } catch (Exception e) {
            try { client.close(); } catch (Exception ignored) { }
        }
    }

    /** The client's socket with the byte read to tell TLS from plain HTTP put back in front. */
    private static final class Peeked extends Socket {
        private final Socket mSocket; private final InputStream mIn;
        Peeked(Socket socket, InputStream in) { mSocket = socket; mIn = in; }
        @Override public InputStream getInputStream() { return mIn; }
        @Override public OutputStream getOutputStream() throws java.io.IOException { return mSocket.getOutputStream(); }
        @Override public boolean isConnected() { return true; }
        @Override public boolean isClosed() { return mSocket.isClosed(); }
        @Override public InetAddress getInetAddress() { return mSocket.getInetAddress(); }
        @Override public int getPort() { return mSocket.getPort(); }
        @Override public java.net.SocketAddress getRemoteSocketAddress() { return mSocket.getRemoteSocketAddress(); }
        @Override public InetAddress getLocalAddress() { return mSocket.getLocalAddress(); }
        @Override public int getLocalPort() { return mSocket.getLocalPort(); }
        @Override public java.net.SocketAddress getLocalSocketAddress() { return mSocket.getLocalSocketAddress(); }
        @Override public int getSoTimeout() throws java.net.SocketException { return mSocket.getSoTimeout(); }
        @Override public void setSoTimeout(int timeout) throws java.net.SocketException { mSocket.setSoTimeout(timeout); }
        @Override public void shutdownOutput() throws java.io.IOException { mSocket.shutdownOutput(); }
        @Override public void shutdownInput() throws java.io.IOException { mSocket.shutdownInput(); }
        @Override public synchronized void close() throws java.io.IOException { mSocket.close(); }
    }

    private static void copy(InputStream in, Socket to, boolean shutdownOutput) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) { out.write(buffer, 0, n); out.flush(); }
            if (shutdownOutput) to.shutdownOutput();
        } catch (Exception e) {
        }
    }

    private static X509Certificate sCertificate;
    private static KeyStore sKeyStore;

    /**
     * A self-signed certificate for 127.0.0.1, made once per JVM with the JDK's keytool; this JVM is made to trust it.
     * TLS itself comes from the first provider (under Robolectric that is Conscrypt, which breaks the JDK's own).
     */
    private static synchronized SSLContext makeTls() throws Exception {
        char[] pass = "bookserver".toCharArray();
        if (sKeyStore == null) {
            File dir = Files.createTempDirectory("bookserver").toFile();
            File file = new File(dir, "key.p12");
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "bookserver", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "bookserver", "-keypass", "bookserver")
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(file)) { ks.load(in, pass); }
            file.delete();
            dir.delete();
            sKeyStore = ks;
            sCertificate = (X509Certificate) ks.getCertificate("bookserver");
            trustInThisJvm(sCertificate);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(sKeyStore, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Clients in this JVM accept the server's own certificate besides the usual ones. */
    private static void trustInThisJvm(X509Certificate own) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        X509TrustManager system = (X509TrustManager) tmf.getTrustManagers()[0];
        X509TrustManager both = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String auth) throws java.security.cert.CertificateException { system.checkClientTrusted(chain, auth); }
            public void checkServerTrusted(X509Certificate[] chain, String auth) throws java.security.cert.CertificateException {
                if (chain.length > 0 && chain[0].equals(own)) return;
                system.checkServerTrusted(chain, auth);
            }
            public X509Certificate[] getAcceptedIssuers() { return system.getAcceptedIssuers(); }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { both }, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) {
        Object answer;
        try {
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            JSONObject q = new JSONObject();
            parseForm(ex.getRequestURI().getRawQuery(), q);
            if (body.length > 0 && type.startsWith("application/json")) {
                JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                for (Iterator<String> it = json.keys(); it.hasNext(); ) { String k = it.next(); q.put(k, json.get(k)); }
            } else if (body.length > 0 && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), q);
            }
            List<String> p = new ArrayList<>(Arrays.asList(ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/")));
            String family = p.remove(0);
            String user = mStore.userForSession(ex.getRequestHeaders().getFirst("Session-Key"));
            Request r = new Request(method, p, q, user, ex, body);
            synchronized (mStore) {
                answer = route(family, r);
            }
        } catch (Exception e) {
            answer = new Reply(500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        try {
            Reply reply = answer instanceof Reply ? (Reply) answer
                    : new Reply(200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            // the JDK's server closes after a request that asks "Connection: close" without saying so; said, the client keeps no dead connection for its next request
            if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection"))) ex.getResponseHeaders().set("Connection", "close");
            if (Boolean.getBoolean("bookserver.log")) System.out.println("[BookServer] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
            boolean empty = reply.body == null || reply.body.length == 0 || reply.status == 304;
            ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
            if (!empty) ex.getResponseBody().write(reply.body);
        } catch (Exception e) {
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String text, JSONObject into) throws Exception {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static final class Request {
        final String method; final List<String> p; final JSONObject q; final String user; final HttpExchange ex; final byte[] body;
        Request(String method, List<String> p, JSONObject q, String user, HttpExchange ex, byte[] body) {
            this.method = method; this.p = p; this.q = q; this.user = user; this.ex = ex; this.body = body;
        }
        String at(int i) { return i < p.size() ? p.get(i) : ""; }
        int size() { return p.size(); }
        String header(String name) { return ex.getRequestHeaders().getFirst(name); }
    }

    private static Reply status(int code) throws Exception {
        return new Reply(code, ("{\"status\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static Reply html(String title, String body) throws Exception {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + BookStore.xml(title) + "</title></head><body><h1>"
                + BookStore.xml(title) + "</h1>" + body + "</body></html>";
        return new Reply(200, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private static Reply file(byte[] data, String name, String type, long offset) throws Exception {
        int from = (int) Math.max(0, Math.min(offset, data.length));
        Reply r = new Reply(200, Arrays.copyOfRange(data, from, data.length), type);
        r.headers.put("Content-Disposition", "attachment; filename=" + name);
        return r;
    }

    private Object route(String family, Request r) throws Exception {
        // every family but the plain pages has a version segment first ("v1", "v3", "v2.8")
        if (r.size() > 0 && r.at(0).matches("v[0-9.]+")) r.p.remove(0);
        switch (family) {
            case "store": return store(r);
            case "cloud": return cloud(r);
            case "payment": return payment(r);
            case "tracker": return tracker(r);
            case "article": return article(r);
            case "webpay": return webPayment(r);
            case "youtube": return youtube(r);
            case "facebook": return facebook(r);
            case "sns": return snsPage(r);
            case "mgns": case "usr": case "Jalsavo": return lms(family, r);
            default: return status(404);
        }
    }

    // ------------------------------------------------------------------ store

    private JSONObject seed(String key) throws Exception { return mStore.seed.getJSONObject(key); }

    /** Answers {"<kind>": {id: dict, ...}} for the ids asked, leaving out unknown ones. */
    private JSONObject dicts(String kind, JSONArray ids) throws Exception {
        JSONObject all = kind.equals("items") ? new JSONObject(mStore.items) : seed(kind), out = new JSONObject();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject d = all.optJSONObject(ids.getString(i));
            if (d != null) out.put(ids.getString(i), productView(kind, ids.getString(i), d));
        }
        return new JSONObject().put(kind, out);
    }

    private JSONObject productView(String kind, String id, JSONObject d) throws Exception {
        if (!kind.equals("products")) return d;
        JSONObject p = new JSONObject(d.toString()).put("stores", new JSONArray().put("jalsavo"));
        p.put("cover", d.optString("main-item") + "_cover.png");
        JSONArray pays = new JSONArray().put(new JSONObject().put("price", d.optLong("price")).put("payment_type", "normal").put("points_id", ""));
        JSONObject inPoints = d.optJSONObject("points-prices");    // {points id: price}: the product also sells for those points
        for (Iterator<String> it = inPoints != null ? inPoints.keys() : List.<String>of().iterator(); it.hasNext(); ) {
            String pid = it.next();
            pays.put(new JSONObject().put("points_id", pid).put("price", inPoints.getLong(pid)).put("payment_type", "points")
                    .put("points_name", seed("points").getJSONObject(pid).optString("title")));
        }
        p.put("payments", pays);
        return p;
    }

    private JSONObject displayEntry(String itemId) throws Exception {
        JSONObject item = mStore.items.get(itemId);
        JSONObject e = new JSONObject().put("id", itemId).put("item", itemId).put("product", "P_" + itemId)
                .put("title", item.getString("title")).put("author", item.getString("author")).put("cover", item.getString("cover"))
                .put("content-type", item.getString("content-type")).put("free-of-charge", mStore.isFree("P_" + itemId))
                .put("owners", String.valueOf(owners(itemId)));
        JSONArray cats = mStore.seed.getJSONObject("categories").optJSONArray(itemId);
        if (cats != null) e.put("categories", cats);
        return e;
    }

    /** How many users own the book's product: what the chart showcase ranks by. */
    private long owners(String itemId) {
        return mStore.owned.values().stream().filter(m -> m.containsKey("P_" + itemId)).count();
    }

    private Object showcase(Request r, String key, String name) throws Exception {
        JSONArray quiz = seed("quizzes").optJSONArray(name);   // a quiz collection: its questions as the seed gives them
        List<JSONObject> entries = new ArrayList<>();
        for (int i = 0; quiz != null && i < quiz.length(); i++) entries.add(quiz.getJSONObject(i));
        if (quiz == null) {
            JSONArray ids = seed("showcases").optJSONArray(name);
            List<String> list = new ArrayList<>();
            if (ids != null) for (int i = 0; i < ids.length(); i++) list.add(ids.getString(i));
            else list.addAll(mStore.items.keySet());      // a showcase the seed does not name shows every book
            if (name.equals("chart")) list.sort((a, b) -> Long.compare(owners(b), owners(a)));   // the chart: most owned first
            JSONObject notices = seed("notifications");    // a showcase may list the seed's notices besides books
            for (String id : list) entries.add(notices.has(id) ? new JSONObject(notices.getJSONObject(id).toString()).put("id", id) : displayEntry(id));
        }
        String category = r.q.optString("category", ""), query = r.q.optString("query", r.q.optString("keyword", ""));
        JSONArray out = new JSONArray();
        int location = r.q.optInt("location", 0), length = r.q.optInt("length", 1000), index = 0;
        for (JSONObject e : entries) {
            if (!category.isEmpty() && !String.valueOf(e.optJSONArray("categories")).contains("\"" + category + "\"")) continue;
            if (!query.isEmpty() && !(e.getString("title") + e.getString("author")).contains(query)) continue;
            if (index++ >= location && out.length() < length) out.put(e);
        }
        return new JSONObject().put(key, new JSONObject().put(name, out));
    }

    private Object store(Request r) throws Exception {
        String head = r.at(0), id = r.at(1);
        switch (head) {
            case "catalogs":
                return r.size() == 2 ? catalogFile(id.substring(0, Math.max(0, id.lastIndexOf('.'))), r.q.optString("version", null))
                        : new JSONObject().put(r.at(2), new JSONObject().put("id", r.at(2)).put("title", r.at(2)));
            case "showcases": case "collections": return showcase(r, "showcases", r.at(2));
            case "banners": {
                JSONArray list = seed("banners").optJSONArray(r.at(2));
                return new JSONObject().put("banners", new JSONObject().put(r.at(2), list != null ? list : new JSONArray()));
            }
            case "items":
                if (r.size() == 3 && r.at(2).equals("download")) return downloadItem(r, id);
                if (r.size() == 2) return dicts("items", new JSONArray().put(id));
                if (r.q.has("query")) {
                    JSONObject product = seed("products").optJSONObject(r.q.getString("query"));
                    return dicts("items", product != null ? product.optJSONArray("items") : new JSONArray());
                }
                return dicts("items", r.q.optJSONArray("items"));
            case "products": case "series": case "memberships": case "points": case "events": case "notifications": case "apps": case "ads":
                if (head.equals("apps") && r.at(2).equals("icon")) return file(BookStore.png(new java.awt.Color(0x2F4F6F), 96, 96), id + "_icon.png", "image/png", 0);
                if (head.equals("apps") && r.at(2).equals("home") && seed("apps").has(id))    // the app's web page
                    return html(seed("apps").getJSONObject(id).getString("title"), "<p>잘사보 서점의 책과 소식을 앱에서 만나 보세요.</p>");
                if (head.equals("events") && r.method.equals("POST")) return submitEvent(r, id);
                if (r.size() == 2) return dicts(head, new JSONArray().put(id));
                return dicts(head, r.q.optJSONArray(head));
            case "covers": case "images":
                return file(BookStore.png(new java.awt.Color(0x2F4F6F), 300, 420), id.endsWith(".png") ? id : id + "_cover.png", "image/png", 0);
            case "tokens":
                if (id.equals("register")) mStore.deviceTokens.put(r.q.optString("token"), String.valueOf(r.header("Device-Identifier")));
                else mStore.deviceTokens.remove(r.q.optString("token"));
                return new JSONObject().put("token", r.q.optString("token"));
            case "devices":
                return new JSONObject().put("old_device_id", r.q.optString("old_device_id"));
            case "coupons":
                return html("쿠폰 등록", "<form method=\"post\" action=\"/store/v1/coupons/form\"><input name=\"coupon_code\"/><button>등록</button></form>");
            default:    // GenericDataRequest: a form of the catalog posted to a store path; it is kept as the user's data
                mStore.slot(String.valueOf(r.user), "form", String.join("/", r.p)).put("data", r.q);
                return new JSONObject().put("status", "ok");
        }
    }

    private Object submitEvent(Request r, String action) throws Exception {
        JSONObject event = seed("events").optJSONObject(r.q.optString("event_id"));
        if (event == null) return status(404);
        if (!action.equals("submit")) return new JSONObject();
        if (r.user == null && event.optBoolean("login-required")) return status(401);
        JSONObject used = mStore.slot(String.valueOf(r.user), "event", r.q.getString("event_id"));
        if (used.has("token") && !event.optBoolean("duplicatable")) return status(409);
        String token = "T-" + java.util.UUID.randomUUID();
        used.put("token", token).put("product", event.optString("product"));
        mStore.slot("tokens", "event", token).put("product", event.optString("product"));
        return new JSONObject().put("token", token);
    }

    /** The catalog as a zip of the app's own catalog folder, when the app's copy is older than this one. */
    private Object catalogFile(String name, String version) throws Exception {
        File dir = null;
        for (String base : new String[] { "src/main/assets/catalogs", "bookapp/src/main/assets/catalogs", "../bookapp/src/main/assets/catalogs" }) {
            File f = new File(base, name);
            if (new File(f, "catalog.bon").isFile()) { dir = f; break; }
        }
        if (dir == null) return status(404);
        String current = new JSONObject(new String(Files.readAllBytes(new File(dir, "catalog.bon").toPath()), StandardCharsets.UTF_8)).optString("version");
        if (version != null && version.equals(current)) return status(304);
        Map<String, byte[]> files = new LinkedHashMap<>();
        addFiles(dir, "", files);
        return file(BookStore.zip(files), name + ".zip", "application/zip", 0);
    }

    private static void addFiles(File dir, String prefix, Map<String, byte[]> into) throws Exception {
        File[] list = dir.listFiles();
        if (list == null) return;
        Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) addFiles(f, prefix + f.getName() + "/", into);
            else into.put(prefix + f.getName(), Files.readAllBytes(f.toPath()));
        }
    }

    /** A book is handed out when its product is free (it then becomes the user's) or the user owns it. */
    private Object downloadItem(Request r, String itemId) throws Exception {
        byte[] book = mStore.bookFiles.get(itemId);
        String product = mStore.productForItem(itemId);
        if (book == null || product == null) return status(404);
        if (!mStore.owns(r.user, product)) {
            if (!mStore.isFree(product)) return status(402);
            if (r.user != null) mStore.grant(r.user, product, "free");
        }
        return file(book, itemId + ".bxp", "application/octet-stream", r.q.optLong("offset", 0));
    }

    // ------------------------------------------------------------------ cloud

    private JSONObject sessionAnswer(JSONObject u, String deviceId) throws Exception {
        String key = mStore.openSession(u.getString("user_id"));
        JSONObject device = mStore.devices.getOrDefault(u.getString("user_id"), Map.of()).get(deviceId);
        JSONArray linked = new JSONArray();
        if (u.has("external_id")) linked.put(new JSONObject().put("channel", u.getString("channel")).put("user_id", u.getString("external_id")));
        return new JSONObject().put("user_id", u.getString("user_id")).put("session_key", key).put("name", u.optString("name"))
                .put("email", u.optString("email")).put("session_expired", System.currentTimeMillis() / 1000 + 30 * 86400)
                .put("activated", u.optBoolean("activated", true)).put("device_status", device != null ? "normal" : "unregistered")
                .put("email_status", "verified").put("external_id", u.optString("external_id")).put("linked", linked)
                .put("channel_data", new JSONObject());
    }

    private Object cloud(Request r) throws Exception {
        String head = r.at(0);
        JSONObject q = r.q;
        String channel = q.optString("channel", "email");
        if (channel.equals("jalsavo")) channel = "email";    // the app's own accounts (its default channel)
        switch (head) {
            case "register": {
                if (channel.equals("email") && (q.optString("email").isEmpty() || q.optString("password").isEmpty())) return status(400);
                if (mStore.userByEmail(channel, q.optString("email")) != null) return status(409);
                JSONObject u = mStore.addUser(channel, q.optString("email"), q.optString("password"), q.optString("name"));
                return new JSONObject().put("user_id", u.getString("user_id"));
            }
            case "login": {
                JSONObject u;
                if (channel.equals("email")) {
                    u = mStore.userByEmail("email", q.optString("email"));
                    if (u == null) return status(404);    // the app offers sign-up on 404, says "wrong password" on 403
                    String given = q.optString("password");    // sign-up sends the md5, the login form the plain text
                    if (!u.getString("password").equalsIgnoreCase(given) && !u.getString("password").equals(BookStore.md5(given))) return status(403);
                } else {    // SNS channels log in with the code that the stand-in login page gave out
                    JSONObject code = mStore.slot("sns", channel, q.optString("code", q.optString("access_token")));
                    if (!code.has("external_id")) return status(401);
                    u = mStore.userByEmail(channel, code.getString("external_id"));
                    if (u == null) u = mStore.addUser(channel, code.getString("external_id"), null, code.optString("name")).put("external_id", code.getString("external_id"));
                }
                return sessionAnswer(u, String.valueOf(r.header("Device-Identifier")));
            }
            case "verify": return r.user != null || !q.optString("email").isEmpty() ? new JSONObject().put("status", "ok") : status(401);
            case "password":
                return mStore.userByEmail("email", q.optString("email")) != null ? new JSONObject().put("email", q.optString("email")) : status(404);
            case "auth":    // SNS login pages on the cloud host (e.g. auth/naver/<app id>)
                return snsLoginPage(r.at(1), q.optString("redirect_uri", "jalsavo://auth"));
            case "assets": {
                byte[] image = mStore.profileImages.get(r.at(3));
                return image != null ? file(image, "profile.jpg", "image/jpeg", 0) : status(404);
            }
        }
        if (r.user == null || !head.equals(r.user)) return status(401);
        JSONObject u = mStore.users.get(r.user);
        String what = r.at(1), id = r.at(2);
        boolean write = r.method.equals("PUT") || r.method.equals("POST");
        switch (what) {
            case "info":
                if (write) { u.put("name", q.optString("name", u.optString("name"))).put("email", q.optString("email", u.optString("email"))); }
                return new JSONObject().put("name", u.optString("name")).put("email", u.optString("email"));
            case "apps": return new JSONArray().put(q.optString("app_id", "net.jalsavo.bookapp"));
            case "activate": u.put("activated", true); return new JSONObject().put("activated", true);
            case "devices": return devices(r, u, id);
            case "items": {
                if (!id.isEmpty()) { mStore.slot(r.user, "action", id).put("action", q.optString("action")); return new JSONObject(); }
                JSONArray list = new JSONArray();
                for (Map.Entry<String, JSONObject> e : mStore.owned.getOrDefault(r.user, Map.of()).entrySet()) {
                    JSONObject product = seed("products").optJSONObject(e.getKey());
                    JSONArray ids = product != null ? product.optJSONArray("items") : null;
                    for (int i = 0; ids != null && i < ids.length(); i++) {
                        JSONObject item = mStore.items.get(ids.getString(i));
                        if (q.optString("filter").equals("mark")) {    // the items whose marks the cloud keeps (readings sync)
                            JSONObject marks = mStore.slot(r.user, "mark", ids.getString(i));
                            if (marks.optJSONArray("list") == null || marks.getJSONArray("list").length() == 0) continue;
                        } else if (q.has("filter") && !q.getString("filter").isEmpty() && !q.getString("filter").equals(item.optString("content-type"))) continue;
                        list.put(new JSONObject().put("item_id", ids.getString(i)).put("title", item.getString("title")).put("product_id", e.getKey()));
                    }
                }
                return new JSONObject().put("items", list).put("item_list_version", mStore.itemListVersions.getOrDefault(r.user, 0));
            }
            case "purchases": {
                if (r.method.equals("PUT")) {    // the app's own list: only receipts this server gave count
                    JSONObject errors = new JSONObject();
                    JSONArray list = q.optJSONArray("purchases");
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject e = list.getJSONObject(i);
                        JSONObject mine = mStore.owned.getOrDefault(r.user, Map.of()).get(e.optString("product_id"));
                        String receipt = e.optJSONObject("purchase_info") != null ? e.getJSONObject("purchase_info").optString("receipt") : "";
                        if (mine == null || !mine.optString("receipt").equals(receipt)) errors.put(e.optString("product_id"), 402);
                    }
                    return new JSONObject().put("errors", errors);
                }
                String product = mStore.productForItem(q.optString("from_item_id"));
                if (product == null || !mStore.owns(r.user, product)) return status(404);
                return new JSONObject().put("product_id", product).put("purchase_info", mStore.owned.get(r.user).get(product));
            }
            case "location": {
                JSONObject slot = mStore.slot(r.user, "location", id + "/" + r.at(3));
                if (r.method.equals("PUT")) slot.put("location", q.optLong("location")).put("volume", q.optLong("volume")).put("updated_at", System.currentTimeMillis() / 1000);
                return slot.has("updated_at") ? slot : status(404);
            }
            case "reviews": {
                JSONObject slot = mStore.slot(r.user, "review", id);
                if (r.method.equals("PUT")) slot.put("review", q.opt("review")).put("updated_at", System.currentTimeMillis() / 1000);
                return slot.has("review") ? new JSONObject().put("review", slot.get("review")) : status(404);
            }
            case "marks": case "steps": {
                String kind = what.equals("marks") ? "mark" : "step";
                JSONObject slot = mStore.slot(r.user, kind, id);
                if (r.method.equals("PUT")) {    // the app sends its merged list: it replaces the stored one
                    slot.put("list", q.optJSONArray(what) != null ? q.getJSONArray(what) : new JSONArray()).put("version", slot.getInt("version") + 1);
                }
                return new JSONObject().put(what, slot.optJSONArray("list") != null ? slot.getJSONArray("list") : new JSONArray())
                        .put(kind + "_list_version", slot.getInt("version"));
            }
            case "data": {
                JSONObject slot = mStore.slot(r.user, "data", id);
                if (r.method.equals("PUT")) slot.put("data", q.opt("data"));
                return slot.has("data") ? new JSONObject().put("data", slot.get("data")) : new JSONObject().put("data", new JSONObject());
            }
            case "profile": {
                byte[] image = multipartFile(r.body, String.valueOf(r.header("Content-Type")));
                if (image == null) return status(400);
                mStore.profileImages.put(r.user, image);
                return new JSONObject().put("status", "ok");
            }
            case "cs": {
                mStore.slot(r.user, "inquiry", String.valueOf(System.nanoTime())).put("inquiry", q);
                return new JSONObject().put("status", "ok");
            }
            default: return status(404);
        }
    }

    private Object devices(Request r, JSONObject u, String id) throws Exception {
        Map<String, JSONObject> mine = mStore.devices.computeIfAbsent(r.user, k -> new LinkedHashMap<>());
        long now = System.currentTimeMillis() / 1000;
        if (id.isEmpty()) return new JSONObject().put("devices", new JSONArray(mine.values()));
        if (id.equals("repair")) {
            JSONObject old = mine.remove(r.q.optString("old_device_id"));
            String current = String.valueOf(r.header("Device-Identifier"));
            if (old != null) mine.put(current, old.put("device_id", current));
            return new JSONObject().put("status", "ok");
        }
        switch (r.method) {
            case "PUT":
                mine.put(id, new JSONObject().put("device_id", id).put("device_name", r.q.optString("device_name"))
                        .put("device_type", String.valueOf(r.header("Device-Type"))).put("os_version", String.valueOf(r.header("OS-Version")))
                        .put("status", "normal").put("login_at", now).put("updated_at", now));
                return mine.get(id);
            case "DELETE":
                return mine.remove(id) != null ? new JSONObject().put("device_id", id) : status(404);
            default:
                return mine.containsKey(id) ? mine.get(id) : new JSONObject().put("device_id", id).put("status", "unregistered");
        }
    }

    /** The bytes of the first file part of a multipart/form-data body. */
    private static byte[] multipartFile(byte[] body, String contentType) throws Exception {
        int b = contentType.indexOf("boundary=");
        if (b < 0) return null;
        byte[] boundary = ("--" + contentType.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String sep = new String(boundary, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(sep))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0 || !part.substring(0, headEnd).contains("filename")) continue;
            String data = part.substring(headEnd + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            return data.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    // ------------------------------------------------------------------ payment

    private JSONObject purchased(String user, String product) throws Exception {
        return new JSONObject().put("product_id", product).put("purchase_info", mStore.owned.get(user).get(product));
    }

    private JSONArray pointsOf(JSONObject u) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject points = u.optJSONObject("points");
        for (Iterator<String> it = points != null ? points.keys() : List.<String>of().iterator(); it.hasNext(); ) {
            String id = it.next();
            long amount = points.getLong(id);
            out.put(new JSONObject().put("points_id", id).put("product_id", id).put("status", "active")
                    .put("points_info", new JSONObject().put("amount", amount).put("total_amount", amount)));
        }
        return out;
    }

    private Object payment(Request r) throws Exception {
        String head = r.at(0);
        JSONObject q = r.q;
        switch (head) {
            case "infos": return new JSONObject().put("timestamp", System.currentTimeMillis() / 1000);
            case "products": {
                JSONArray out = new JSONArray(), ids = q.optJSONArray("products");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject p = seed("products").optJSONObject(ids.getString(i));
                    out.put(p == null ? new JSONObject().put("product_id", ids.getString(i)).put("invalid", true)
                            : productView("products", ids.getString(i), p).put("product_id", ids.getString(i)).put("invalid", false));
                }
                return new JSONObject().put("products", out);
            }
        }
        if (r.user == null) return status(401);
        JSONObject u = mStore.users.get(r.user);
        switch (head) {
            case "verify": return new JSONObject().put("adult", u.optBoolean("adult"));
            case "purchases": case "multi_purchases": {
                List<String> wanted = new ArrayList<>();
                if (q.has("product_id")) wanted.add(q.getString("product_id"));
                JSONArray list = q.optJSONArray("products");
                for (int i = 0; list != null && i < list.length(); i++) {
                    Object e = list.get(i);
                    wanted.add(e instanceof JSONObject ? ((JSONObject) e).optString("product_id") : String.valueOf(e));
                }
                String pid = q.optString("points_id");    // paid with the user's points: their price in those points is taken from the balance
                long cost = 0;
                for (String p : wanted) {
                    if (mStore.isFree(p) || mStore.owns(r.user, p)) continue;
                    JSONObject sp = seed("products").optJSONObject(p), prices = sp != null ? sp.optJSONObject("points-prices") : null;
                    if (prices == null || !prices.has(pid)) return status(402);   // unpaid
                    cost += prices.getLong(pid);
                }
                JSONObject balance = u.getJSONObject("points");
                if (cost > balance.optLong(pid)) return status(493);    // the app's code for points too few
                if (cost > 0) balance.put(pid, balance.getLong(pid) - cost);
                JSONArray out = new JSONArray();
                for (String p : wanted) { mStore.grant(r.user, p, cost > 0 ? "points" : "free"); out.put(purchased(r.user, p)); }
                return new JSONObject().put("products", out).put("memberships", new JSONArray()).put("points", pointsOf(u));
            }
            case "restore": case "logs": {
                JSONArray out = new JSONArray();
                if (head.equals("restore")) {
                    for (String p : mStore.owned.getOrDefault(r.user, Map.of()).keySet()) out.put(purchased(r.user, p));
                    return new JSONObject().put("products", out);
                }
                for (JSONObject e : mStore.purchaseLog) if (e.getString("user_id").equals(r.user)) out.put(e);
                return new JSONObject().put("purchases", out);
            }
            case "exchanges": {    // an event token becomes its product
                JSONObject token = mStore.slot("tokens", "event", q.optString("token"));
                if (!token.has("product") || token.has("used")) return status(404);
                token.put("used", true);
                mStore.grant(r.user, token.getString("product"), "event");
                return new JSONObject().put("products", new JSONArray().put(purchased(r.user, token.getString("product"))));
            }
            case "coupons": return coupon(r, u, q.optString("coupon_code"), true);    // coupons/exchanges
        }
        if (!head.equals(r.user)) return status(401);
        switch (r.at(1)) {
            case "coupons": {
                if (r.size() > 2) return coupon(r, u, r.at(2), false);
                JSONArray out = new JSONArray();
                JSONObject seedCoupons = seed("coupons");
                int location = q.optInt("location", 0), length = q.optInt("length", 1000), index = 0;    // the page the list asks for
                for (Iterator<String> it = seedCoupons.keys(); it.hasNext(); ) {
                    String code = it.next();
                    JSONObject used = mStore.slot(r.user, "coupon", code);
                    if (!used.has("registered_at") || index++ < location || out.length() >= length) continue;
                    JSONObject e = new JSONObject(seedCoupons.getJSONObject(code).toString()).put("coupon_code", code).put("created_at", used.getLong("registered_at"));
                    out.put(used.has("exchanged_at") ? e.put("status", "exchanged").put("exchanged_at", used.getLong("exchanged_at")) : e.put("status", "registered"));
                }
                return out;
            }
            case "memberships": return new JSONObject().put("memberships", new JSONArray());
            case "points": {
                if (r.method.equals("PUT")) {
                    JSONObject spend = q.optJSONObject("points");
                    String id = spend != null ? spend.optString("points_id") : "";
                    long amount = spend != null ? spend.optLong("amount") : 0;
                    JSONObject balance = u.getJSONObject("points");
                    if (!balance.has(id) || balance.getLong(id) < amount) return status(402);
                    balance.put(id, balance.getLong(id) - amount);
                }
                if (r.size() > 2) {    // one points product asked: its balance, 0 where the user has none
                    if (!seed("points").has(r.at(2))) return status(404);
                    JSONObject one = new JSONObject().put(r.at(2), u.getJSONObject("points").optLong(r.at(2)));
                    return new JSONObject().put("points", pointsOf(new JSONObject().put("points", one)));
                }
                return new JSONObject().put("points", pointsOf(u));
            }
            default: return status(404);
        }
    }

    /** Registers (exchange false) or exchanges the coupon; a "held" one is kept in the user's coupons at registering, its product given at exchanging. */
    private Object coupon(Request r, JSONObject u, String code, boolean exchange) throws Exception {
        JSONObject c = seed("coupons").optJSONObject(code);
        if (c == null) return status(404);
        JSONObject used = mStore.slot(r.user, "coupon", code);
        boolean held = c.optBoolean("held");
        if (exchange && held && !used.has("registered_at")) return status(404);    // not among the user's coupons
        if (used.has(exchange ? "exchanged_at" : "registered_at")) return status(450);    // the app's code for a coupon already registered (exchanged)
        long now = System.currentTimeMillis() / 1000;
        used.put(exchange ? "exchanged_at" : "registered_at", now);
        if (held && !exchange) return new JSONObject().put("products", new JSONArray()).put("memberships", new JSONArray()).put("points", pointsOf(u));
        used.put("exchanged_at", now);
        mStore.grant(r.user, c.getString("product_id"), "coupon");
        return new JSONObject().put("products", new JSONArray().put(purchased(r.user, c.getString("product_id"))))
                .put("memberships", new JSONArray()).put("points", pointsOf(u));
    }

    /** The web payment page: it takes no payment; its one link hands the app's bridge (WebViewBridge.sendResult) the unpaid answer. */
    private Object webPayment(Request r) throws Exception {
        String product = r.q.optString("product_id", r.q.optString("product", ""));
        if (r.user != null && mStore.owns(r.user, product)) {    // a test's own setPurchase stands for the payment
            JSONObject p = seed("products").optJSONObject(product), u = mStore.users.get(r.user);
            if (p != null && p.has("points-id")) {    // a recharge: its points are credited and the product is used up
                JSONObject balance = u.getJSONObject("points");
                balance.put(p.getString("points-id"), balance.optLong(p.getString("points-id")) + p.getLong("points-amount"));
            }
            JSONObject result = new JSONObject().put("status_code", "200").put("products", new JSONArray().put(purchased(r.user, product)))
                    .put("memberships", new JSONArray()).put("points", pointsOf(u));
            if (p != null && p.has("points-id")) mStore.owned.get(r.user).remove(product);
            return html("결제", "<p>" + BookStore.xml(product) + "</p><a id=\"done\" href=\"#\" data-result='" + BookStore.xml(result.toString())
                    + "' onclick=\"WebViewBridge.sendResult(encodeURIComponent(this.dataset.result))\">완료</a>");
        }
        return html("결제", "<p>" + BookStore.xml(product) + "</p><p>이 서버는 결제를 받지 않습니다.</p>"
                + "<a id=\"cancel\" href=\"#\" data-result='{\"status_code\":\"402\"}' onclick=\"WebViewBridge.sendResult(encodeURIComponent(this.dataset.result))\">돌아가기</a>");
    }

    // ------------------------------------------------------------------ tracker, article

    private Object tracker(Request r) throws Exception {
        if (r.at(0).equals("tracks")) {
            JSONArray list = r.q.optJSONArray("tracks");
            for (int i = 0; list != null && i < list.length(); i++) {
                mStore.tracks.add(new JSONObject().put("user_id", String.valueOf(r.user)).put("track", list.get(i)));
            }
            return new JSONObject().put("count", list != null ? list.length() : 0);
        }
        if (r.at(0).equals("stats")) {
            String user = r.at(2);
            int count = 0;
            for (JSONObject t : mStore.tracks) if (t.getString("user_id").equals(user)) count++;
            return new JSONObject().put("period", r.q.optString("period")).put("user_id", user).put("tracks", count);
        }
        return status(404);
    }

    private Object article(Request r) throws Exception {
        String id = r.q.optString("article_id");
        byte[] data = mStore.articleFiles.get(id);
        if (data == null) return status(404);
        String device = r.q.optString("device_id");
        List<String> liked = mStore.likedBy.computeIfAbsent(id, k -> new ArrayList<>());
        switch (r.at(0)) {
            case "article": return file(data, id + ".bxp", "application/octet-stream", r.q.optLong("offset", 0));
            case "like":
                if (!liked.contains(device)) { liked.add(device); mStore.likes.merge(id, 1, Integer::sum); }
                return new JSONObject().put("article_id", id).put("likes", mStore.likes.getOrDefault(id, 0));
            case "status":
                return new JSONObject().put("article_id", id).put("likes", mStore.likes.getOrDefault(id, 0)).put("liked", liked.contains(device));
            case "recommend": {
                JSONArray out = new JSONArray();
                JSONObject articles = seed("articles");
                for (Iterator<String> it = articles.keys(); it.hasNext(); ) {
                    String other = it.next();
                    if (!other.equals(id)) out.put(new JSONObject().put("article_id", other).put("title", articles.getJSONObject(other).getString("title")));
                }
                return out;
            }
            default: return status(404);
        }
    }

    // ------------------------------------------------------------------ YouTube, Facebook, LMS, SNS pages

    private Object youtube(Request r) throws Exception {
        JSONArray videos = mStore.seed.getJSONArray("videos"), items = new JSONArray();
        // When type is not given, search here looks only at videos, whereas the real search
        // endpoint defaults to videos, channels and playlists together. The q filter is a plain
        // substring match on the title, not the real service's relevance search.
        String kind = r.at(0), q = r.q.optString("q", ""), type = r.q.optString("type", "video");
        List<String> ids = r.q.has("id") ? Arrays.asList(r.q.getString("id").split(",")) : null;
        if (kind.equals("videos") || (kind.equals("search") && type.equals("video")) || kind.equals("playlistItems")) {
            for (int i = 0; i < videos.length(); i++) {
                JSONObject v = videos.getJSONObject(i);
                if (ids != null && !ids.contains(v.getString("id"))) continue;
                if (!q.isEmpty() && !v.getString("title").contains(q)) continue;
                if (r.q.has("playlistId") && !r.q.getString("playlistId").equals(v.getString("playlist"))) continue;
                JSONObject snippet = new JSONObject().put("title", v.getString("title")).put("channelId", v.getString("channel"))
                        .put("thumbnails", new JSONObject().put("default", new JSONObject().put("url", "http://127.0.0.1:" + mFront.getLocalPort() + "/store/v1/images/" + v.getString("id") + ".png")));
                if (kind.equals("playlistItems")) snippet.put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", v.getString("id")));
                items.put(new JSONObject().put("kind", "youtube#" + (kind.equals("playlistItems") ? "playlistItem" : "video"))
                        .put("id", kind.equals("search") ? new JSONObject().put("kind", "youtube#video").put("videoId", v.getString("id")) : v.getString("id"))
                        .put("snippet", snippet));
            }
        } else {
            boolean channels = kind.equals("channels") || type.equals("channel");
            JSONObject all = seed(channels ? "channels" : "playlists");
            for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                String id = it.next();
                if (ids != null && !ids.contains(id)) continue;
                String k = channels ? "channel" : "playlist";
                items.put(new JSONObject().put("kind", "youtube#" + k)
                        .put("id", kind.equals("search") ? new JSONObject().put("kind", "youtube#" + k).put(k + "Id", id) : id)
                        .put("snippet", new JSONObject().put("title", all.getJSONObject(id).getString("title"))));
            }
        }
        return new JSONObject().put("items", items).put("pageInfo", new JSONObject().put("totalResults", items.length()).put("resultsPerPage", items.length()));
    }

    /**
     * Unlike the Graph API, which pages posts with a limit and cursors under paging, this stub
     * returns all of the page's seed posts at once with an empty paging object. An attachments
     * request always answers one photo entry whose title is the page id and whose media is empty,
     * whatever the post holds.
     */
    private Object facebook(Request r) throws Exception {
        String page = r.at(0);
        JSONArray posts = seed("pages").optJSONArray(page), data = new JSONArray();
        if (r.at(1).equals("posts")) {
            for (int i = 0; posts != null && i < posts.length(); i++) data.put(posts.get(i));
        } else if (r.at(1).equals("attachments")) {
            data.put(new JSONObject().put("type", "photo").put("title", page).put("media", new JSONObject()));
        }
        return new JSONObject().put("data", data).put("paging", new JSONObject());
    }

    /** The LMS commit: each study record is kept per learner. */
    private Object lms(String family, Request r) throws Exception {
        String learner = r.q.optString("Sid", "unknown");
        mStore.slot("lms", learner, String.valueOf(System.nanoTime())).put("path", family + "/" + String.join("/", r.p)).put("params", r.q);
        return new JSONObject().put("result", "success").put("Sid", learner);
    }

    private Object snsPage(Request r) throws Exception {
        return snsLoginPage(r.at(0), r.q.optString("redirect_uri", "jalsavo://auth"));
    }

    /** A stand-in SNS login page: its link hands the app a one-time code that the cloud login takes. */
    private Reply snsLoginPage(String channel, String redirect) throws Exception {
        String code = Long.toHexString(Double.doubleToLongBits(Math.random()));
        mStore.slot("sns", channel, code).put("external_id", channel + "-" + code).put("name", channel + " user");
        String link = redirect + (redirect.contains("?") ? "&" : "?") + "channel=" + channel + "&code=" + code;
        return html(channel + " 로그인", "<a id=\"login\" href=\"" + BookStore.xml(link) + "\">로그인</a>");
    }
}
