/*
 * Stand-in for the data behind the book app's servers (store, cloud, payment, tracker, article), which
 * can't be had: the replacement server BookServer keeps it here, in memory, from seed.json. The books
 * (.bxp: a zip of book.bon, Texts/*.sbml, Images/, Audios/) are made at start from the seed's text.
 */
package stubs.bookapp.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

class BookStore {
    final JSONObject seed;
    final Map<String, JSONObject> users = new LinkedHashMap<>();      // user_id -> user (email, password md5, name, points, ...)
    final Map<String, String> sessions = new HashMap<>();             // session key -> user_id
    final Map<String, Map<String, JSONObject>> devices = new HashMap<>();
    final Map<String, Map<String, JSONObject>> owned = new HashMap<>(); // user -> product_id -> purchase_info
    final Map<String, Integer> itemListVersions = new HashMap<>();
    final Map<String, JSONObject> perItem = new HashMap<>();          // user/kind/item -> {list, version} or value
    final Map<String, byte[]> profileImages = new HashMap<>();
    final Map<String, String> deviceTokens = new HashMap<>();
    final List<JSONObject> tracks = new ArrayList<>();
    final List<JSONObject> purchaseLog = new ArrayList<>();
    final Map<String, Integer> likes = new HashMap<>();
    final Map<String, List<String>> likedBy = new HashMap<>();
    final Map<String, JSONObject> items = new LinkedHashMap<>();      // store item dicts made from the books
    final Map<String, byte[]> bookFiles = new HashMap<>();
    final Map<String, byte[]> articleFiles = new HashMap<>();

    BookStore(JSONObject seed) throws Exception {
        this.seed = seed;
        JSONArray seedUsers = seed.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject u = new JSONObject(seedUsers.getJSONObject(i).toString());
            u.put("password", md5(u.getString("password")));
            users.put(u.getString("user_id"), u);
        }
        JSONArray books = seed.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            JSONObject b = books.getJSONObject(i);
            String id = b.getString("id");
            JSONObject item = new JSONObject().put("title", b.getString("title")).put("type", "normal")
                    .put("version", "1.0.0").put("author", b.getString("author")).put("publisher", b.getString("publisher"))
                    .put("content-type", b.getString("content-type")).put("cover", id + "_cover.png")
                    .put("series", new JSONArray().put("S_0001")).put("product", "P_" + id);
            items.put(id, item);
            bookFiles.put(id, makeBook(b));
        }
        JSONObject articles = seed.getJSONObject("articles");
        for (Iterator<String> it = articles.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject a = articles.getJSONObject(id);
            JSONObject asBook = new JSONObject().put("id", id).put("content-type", "book").put("has-cover", "no").put("title", a.getString("title"))
                    .put("author", a.getString("author")).put("publisher", "잘사보")
                    .put("chapters", new JSONArray().put(new JSONObject().put("title", a.getString("title")).put("text", a.getJSONArray("text"))));
            articleFiles.put(id, makeBook(asBook));
        }
    }

    static BookStore load() throws Exception {
        InputStream in = BookStore.class.getResourceAsStream("seed.json");
        byte[] data;
        if (in != null) {
            try (InputStream s = in) { data = s.readAllBytes(); }
        } else {
            File file = null;
            for (String base : new String[] { "stubs", "../stubs" }) {
                File f = new File(base, "bookapp/java/stubs/bookapp/server/seed.json");
                if (f.isFile()) { file = f; break; }
            }
            if (file == null) throw new IllegalStateException("seed.json not found on the class path or under stubs/");
            data = Files.readAllBytes(file.toPath());
        }
        return new BookStore(new JSONObject(new String(data, StandardCharsets.UTF_8)));
    }

    // ---- users and sessions

    synchronized JSONObject userByEmail(String channel, String email) throws Exception {
        for (JSONObject u : users.values()) {
            if (u.optString("channel").equals(channel) && u.optString("email").equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    synchronized JSONObject addUser(String channel, String email, String passwordMd5, String name) throws Exception {
        String id = "u" + (1001 + users.size());
        while (users.containsKey(id)) id = id + "x";
        JSONObject points = new JSONObject();    // a record of each points product, none had yet
        for (Iterator<String> it = seed.getJSONObject("points").keys(); it.hasNext(); ) points.put(it.next(), 0);
        JSONObject u = new JSONObject().put("user_id", id).put("channel", channel).put("email", email == null ? "" : email)
                .put("password", passwordMd5 == null ? "" : passwordMd5).put("name", name == null ? "" : name)
                .put("adult", false).put("points", points);
        users.put(id, u);
        return u;
    }

    synchronized String openSession(String userId) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, userId);
        return key;
    }

    synchronized String userForSession(String key) {
        return key == null ? null : sessions.get(key);
    }

    // ---- ownership (free items handed out, purchases set only by tests)

    synchronized JSONObject grant(String userId, String productId, String how) throws Exception {
        Map<String, JSONObject> mine = owned.computeIfAbsent(userId, k -> new LinkedHashMap<>());
        JSONObject info = mine.get(productId);
        if (info == null) {
            long now = System.currentTimeMillis() / 1000;
            info = new JSONObject().put("receipt", "R-" + UUID.randomUUID()).put("type", "normal").put("source", how).put("store", "jalsavo").put("created_at", now);
            mine.put(productId, info);
            itemListVersions.merge(userId, 1, Integer::sum);
            JSONObject product = seed.getJSONObject("products").optJSONObject(productId);
            purchaseLog.add(new JSONObject().put("user_id", userId).put("product_id", productId).put("receipt", info.get("receipt"))
                    .put("type", how).put("created_at", now).put("otid", info.get("receipt"))
                    .put("price", product != null ? product.optLong("price") : 0).put("title", product != null ? product.optString("title") : productId));
        }
        return info;
    }

    synchronized boolean owns(String userId, String productId) throws Exception {
        return userId != null && owned.getOrDefault(userId, Map.of()).containsKey(productId);
    }

    boolean isFree(String productId) throws Exception {
        JSONObject p = seed.getJSONObject("products").optJSONObject(productId);
        return p != null && p.optBoolean("free-of-charge");
    }

    String productForItem(String itemId) throws Exception {
        JSONObject products = seed.getJSONObject("products");
        for (Iterator<String> it = products.keys(); it.hasNext(); ) {
            String pid = it.next();
            JSONArray list = products.getJSONObject(pid).optJSONArray("items");
            for (int i = 0; list != null && i < list.length(); i++) if (list.getString(i).equals(itemId)) return pid;
        }
        return null;
    }

    /** Per user and item data (marks, steps, location, review, user data): the value and its version. */
    synchronized JSONObject slot(String userId, String kind, String key) throws Exception {
        String id = userId + "/" + kind + "/" + key;
        if (!perItem.containsKey(id)) perItem.put(id, new JSONObject().put("version", 0));
        return perItem.get(id);
    }

    // ---- books

    /** A .bxp book: a zip of book.bon (the info the app reads), its text and its images or sounds. */
    static byte[] makeBook(JSONObject b) throws Exception {
        String type = b.getString("content-type");
        Map<String, byte[]> files = new LinkedHashMap<>();
        // the cover is the book's first page (has-cover "yes", unless the book says "no"); each part after it starts a page of its own
        boolean cover = !b.optString("has-cover").equals("no");
        // a book with a thumbnail word gives its cover page a toc picture of it too, so that each page has its tile
        boolean coverTile = cover && b.has("thumbnail");
        if (coverTile) files.put("Images/TOC/cover.png", png(new Color(0x2F4F6F), 120, 180, b.getString("thumbnail")));
        StringBuilder sbml = new StringBuilder(cover ? "<section>\n<section id=\"cover\"" + (coverTile ? " toc=\"cover.png\"" : "") + ">\n<sbml:image filename=\"cover.png\" width=\"300\" height=\"420\"/>\n</section>\n" : "<section>\n");
        if (b.has("chapters")) {
            JSONArray chapters = b.getJSONArray("chapters");
            for (int i = 0; i < chapters.length(); i++) {
                JSONObject c = chapters.getJSONObject(i);
                // a chapter with a thumbnail word: its toc names a picture of that word (Images/TOC), which the contents and thumbnails show
                String toc = c.has("thumbnail") ? String.format("ch%d.png", i + 1) : c.getString("title");
                if (c.has("thumbnail")) files.put("Images/TOC/" + toc, png(new Color(0x2F4F6F), 120, 180, c.getString("thumbnail")));
                sbml.append(String.format("<section id=\"ch%d\" toc=\"%s\" title=\"%s\" page-break=\"before\">\n<h1>%3$s</h1>\n", i + 1, xml(toc), xml(c.getString("title"))));
                JSONArray text = c.optJSONArray("text");
                for (int j = 0; text != null && j < text.length(); j++) sbml.append("<p>").append(xml(text.getString(j))).append("</p>\n");
                if (c.has("sbml")) sbml.append(c.getString("sbml")).append("\n");    // markup as the seed gives it (exams, recording)
                sbml.append("</section>\n");
            }
        }
        if (b.has("tracks")) {
            JSONArray tracks = b.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                String name = String.format("track%d.wav", i + 1);
                files.put("Audios/" + name, wav(t.getInt("seconds"), 330 + 110 * i));
                sbml.append(String.format("<section id=\"tr%d\" toc=\"%3$s\" page-break=\"before\" episode=\"ep%1$d\" episode-title=\"%3$s\" audio=\"%5$s\" audio-track=\"t%2$d\" title=\"%3$s\" artist=\"%4$s\" filename=\"%5$s\" begin-time=\"0\" end-time=\"%6$d\">\n<p>%7$s</p>\n</section>\n",
                        i + 1, i + 1, xml(t.getString("title")), xml(b.getString("author")), name, t.getInt("seconds"), xml(t.getString("text"))));
            }
        }
        if (b.has("pages")) {
            JSONArray pages = b.getJSONArray("pages");
            for (int i = 0; i < pages.length(); i++) {
                JSONObject p = pages.getJSONObject(i);
                String name = String.format("page%d.png", i + 1);
                files.put("Images/" + name, png(Color.decode(p.getString("color")), 600, 900));
                sbml.append(String.format("<section id=\"pg%d\" toc=\"%2$s\" title=\"%2$s\" page-break=\"before\">\n<sbml:image filename=\"%3$s\" width=\"100%%\"/>\n</section>\n",
                        i + 1, xml(p.getString("caption")), name));
            }
        }
        sbml.append("</section>\n");
        files.put("Texts/body.sbml", sbml.toString().getBytes(StandardCharsets.UTF_8));
        files.put("Images/cover.png", png(new Color(0x2F4F6F), 300, 420));
        JSONObject layout = new JSONObject().put("page-margin-top", "24").put("page-margin-bottom", "24")
                .put("page-margin-left", "20").put("page-margin-right", "20");
        JSONObject info = new JSONObject().put("title", b.getString("title")).put("author", b.getString("author"))
                .put("publisher", b.getString("publisher")).put("version", "1.0.0").put("sbml-version", "1.0")
                .put("type", "normal").put("format", "bxp").put("content-type", type).put("has-cover", cover ? "yes" : "no")
                .put("files", new JSONArray().put("Texts/body.sbml"))
                .put("layouts", new JSONObject().put("portrait", layout).put("landscape", layout));
        files.put("book.bon", info.toString(2).getBytes(StandardCharsets.UTF_8));
        return zip(files);
    }

    static byte[] zip(Map<String, byte[]> files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static byte[] png(Color color, int width, int height) throws Exception {
        return png(color, width, height, null);
    }

    /** A plain placeholder picture: one light rectangle on a solid ground, with the word (if any) in it. */
    static byte[] png(Color color, int width, int height, String word) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(width / 8, height / 8, width * 3 / 4, height / 5);
        if (word != null) {
            g.setColor(color);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 10));
            FontMetrics m = g.getFontMetrics();
            g.drawString(word, (width - m.stringWidth(word)) / 2, height / 8 + (height / 5 + m.getAscent() - m.getDescent()) / 2);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A short 8 kHz mono tone, as the sound of an audio track. */
    static byte[] wav(int seconds, int hertz) {
        int rate = 8000, n = rate * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF"); writeInt(out, 36 + n * 2, 4); writeAscii(out, "WAVEfmt ");
        writeInt(out, 16, 4); writeInt(out, 1, 2); writeInt(out, 1, 2); writeInt(out, rate, 4); writeInt(out, rate * 2, 4);
        writeInt(out, 2, 2); writeInt(out, 16, 2); writeAscii(out, "data"); writeInt(out, n * 2, 4);
        for (int i = 0; i < n; i++) writeInt(out, (int) (3000 * Math.sin(2 * Math.PI * hertz * i / rate)), 2);
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) { out.writeBytes(s.getBytes(StandardCharsets.US_ASCII)); }

    private static void writeInt(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((v >> (8 * i)) & 0xff);
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
