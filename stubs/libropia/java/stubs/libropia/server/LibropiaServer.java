/*
 * Stand-in for Libropia's library web service (outside code that can't be had): a small HTTP server on 127.0.0.1
 * that answers the app's serviceName=MB_..._SERVICE requests (url_libropia_web, url_lottery_web), the e-book
 * platform (url_libropia_ebook_server), the links it hands out itself, the notice XML and the library-list DB,
 * from its own in-memory data (LibropiaStore, loaded from seed.json).
 */
package stubs.libropia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import static stubs.libropia.server.LibropiaStore.obj;
import static stubs.libropia.server.LibropiaStore.set;

public class LibropiaServer {

    private static final String DAY = "yyyy-MM-dd";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    private final HttpServer http;
    private final ExecutorService pool;
    private final LibropiaStore db;
    private final String base;
    private final Random random = new Random();

    private LibropiaServer(int port, LibropiaStore db) throws IOException {
        this.db = db;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        datesFromOffsets();
    }

    /** Loads the seed data and serves it on 127.0.0.1:port (0 picks a free port). */
    public static LibropiaServer start(int port) throws IOException {
        LibropiaServer s = new LibropiaServer(port, LibropiaStore.load());
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The last SMS or e-mail (auth numbers, call-number pushes) that the service sent to that address, or null. */
    public synchronized String lastMessage(String to) {
        List<JSONObject> r = db.rows("outbox", "to", to);
        return r.isEmpty() ? null : r.get(r.size() - 1).optString("text");
    }

    /** The records that it answers from, for a test to set up a case that the seed does not hold. */
    public LibropiaStore store() {
        return db;
    }

    public static void main(String[] args) throws IOException {
        LibropiaServer s = start(Integer.getInteger("libropia.port", 18181));
        System.out.println("Libropia service replacement on " + s.base + "/service.do? (Ctrl-C to stop)");
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                parse(new String(LibropiaStore.readAll(ex.getRequestBody()), "UTF-8"), p);
            }
            String path = ex.getRequestURI().getPath();
            Object body;
            synchronized (this) {
                body = route(path, p);
            }
            if (body == null) {
                send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            } else if (body instanceof byte[]) {
                send(ex, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", (byte[]) body);
            } else if (path.endsWith(".xml")) {
                send(ex, 200, "text/xml; charset=UTF-8", body.toString().getBytes("UTF-8"));
            } else if (path.endsWith(".html") || path.endsWith(".jsp")) {
                send(ex, 200, "text/html; charset=UTF-8", body.toString().getBytes("UTF-8"));
            } else {
                send(ex, 200, "application/json; charset=UTF-8", body.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream o = ex.getResponseBody();
        o.write(data);
        o.close();
    }

    private static void parse(String q, Map<String, String> p) throws UnsupportedEncodingException {
        if (q == null) {
            return;
        }
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (kv.isEmpty() || i == 0) {
                continue;
            }
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            try {
                v = URLDecoder.decode(v, "UTF-8");
            } catch (IllegalArgumentException e) {
                // a stray '%' stays as sent
            }
            if (!p.containsKey(k) || p.get(k).isEmpty()) {
                p.put(k, v.trim());
            }
        }
    }

    private Object route(String path, Map<String, String> p) throws Exception {
        if (path.equals("/service.do") || path.equals("/")) {
            return service(s(p, "serviceName"), p);
        }
        if ((path.startsWith("/lib/") && !path.endsWith(".html")) || path.startsWith("/ebook/")) {
            if (path.equals("/ebook/download.do")) {
                return ebookFile(p);
            }
            return service(path.substring(1, path.length() - (path.endsWith(".do") ? 3 : 0)), p);
        }
        if (path.equals("/store/apps/details")) { // the app store's page, where the intro reads the newest version
            return "<html><body><div class=\"xyOfqd\"><div class=\"hAyfc\"></div><div class=\"hAyfc\"></div><div class=\"hAyfc\"></div>"
                    + "<div class=\"hAyfc\"><span class=\"htlgb\">" + db.setting("storeVersion") + "</span></div></div></body></html>";
        }
        if (path.equals("/notice.xml")) {
            return noticeXml();
        }
        if (path.equals("/portal_web/portal/lib/cityNotify.jsp")) {
            return cityNotify(s(p, "portalId"), false);
        }
        if (path.equals("/settings/notice.html")) {     // the settings' 공지사항: the same notices
            return cityNotify(s(p, "userId"), true);
        }
        if (path.startsWith("/db/")) {
            File f = LibropiaStore.findFile(db.setting("dbFile"));
            return f == null ? null : Files.readAllBytes(f.toPath());
        }
        if (path.startsWith("/img/") && path.endsWith(".png")) {
            return Placeholder.png(path);
        }
        if (path.startsWith("/profile/")) {
            JSONObject m = db.row("members", "imageKey", path.substring(9));
            return m == null ? null : Base64.getMimeDecoder().decode(m.optString("image"));
        }
        if (path.endsWith(".html")) {
            // a library's info page (the home's loan state before the library login) and the settings pages (of the
            // seed's first library) carry the library's links, in the forms that the app's web view clients take
            JSONObject l = path.matches("/lib/[^/]+/lib_info.html") ? lib(path.split("/")[2])
                    : path.startsWith("/settings/") ? db.table("libraries").optJSONObject(0) : null;
            return "<html><head><meta charset=\"UTF-8\"></head><body><h3>리브로피아</h3><p>" + path + "</p>"
                    + (l == null ? "" : libLinks(l, path.startsWith("/settings/"))) + "</body></html>";
        }
        return null;
    }

    /** map:NAME/ADDRESS|LAT,LNG (LibMapActivity: the name, the address, the place), tel:, mailto:, homepage:NAME|URL;
     *  a settings page (LibWebViewClient) also libweb:NAME|URL and goback:. */
    private String libLinks(JSONObject l, boolean settings) {
        String name = l.optString("LibraryName");
        String home = base + "/lib/" + l.optString("LibraryCode") + "/homepage.html";
        return "<p>" + name + "<br>" + l.optString("address") + "<br>" + l.optString("tel") + " " + l.optString("email") + "</p>"
                + "<a href=\"map:" + name + "/" + l.optString("address") + "|" + l.optString("LibraryLatitude") + ","
                + l.optString("LibraryLongitude") + "\">길 안내</a> <a href=\"tel:" + l.optString("tel") + "\">전화</a> "
                + "<a href=\"mailto:" + l.optString("email") + "\">메일</a> <a href=\"homepage:" + name + "|" + home + "\">홈페이지</a>"
                + (settings ? " <a href=\"libweb:" + name + "|" + home + "\">모바일 홈페이지</a> <a href=\"goback:\">이전으로</a>" : "");
    }

    // ------------------------------------------------------------------ envelope

    /** A data answer: no message (an empty list's screen shows its own no-data text). */
    private static JSONObject ok(JSONObject contents) {
        return obj("Result", obj("ResultCode", "Y", "ResultMessage", ""),
                "Contents", contents == null ? new JSONObject() : contents);
    }

    private static JSONObject done(String msg) {
        return obj("Result", obj("ResultCode", "Y", "ResultMessage", msg), "Contents", new JSONObject());
    }

    private static JSONObject fail(String msg) {
        return obj("Result", obj("ResultCode", "N", "ResultMessage", msg));
    }

    /** The envelope of the e-book platform: lower-case keys, the data beside "result". */
    private static JSONObject eok(Object... kv) {
        JSONObject o = obj(kv);
        set(o, "result", obj("result_code", "Y", "result_message", "OK"));
        return o;
    }

    private static JSONObject efail(String msg) {
        return obj("result", obj("result_code", "N", "result_message", msg));
    }

    private static JSONObject list(String name, List<JSONObject> rows, int total) {
        JSONArray a = new JSONArray();
        for (JSONObject r : rows) {
            a.put(r);
        }
        return obj("TotalCount", String.valueOf(total), name, a);
    }

    /** One page of rows: currentCount is the page number from 1, pageCount the page size. */
    private static JSONObject page(String name, List<JSONObject> rows, Map<String, String> p) {
        int size = Math.max(1, num(s(p, "pageCount"), 10));
        int from = (Math.max(1, num(s(p, "currentCount"), 1)) - 1) * size;
        return list(name, rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size())), rows.size());
    }

    // ------------------------------------------------------------------ dispatch

    private Object service(String name, Map<String, String> p) throws Exception {
        switch (name) {
            // members
            case "MB_01_01_01_SERVICE": return p.containsKey("userEmail") ? entry(p) : sync(p);
            case "MB_04_01_01_SERVICE": return signUp(p);
            case "MB_04_01_02_SERVICE":
            case "MB_04_01_13_SERVICE": return login(p);
            case "MB_04_01_03_SERVICE":
            case "MB_25_03_01_SERVICE": return pushRegister(p);
            case "MB_04_01_04_SERVICE": return logout(p);
            case "MB_04_01_05_SERVICE": return changePassword(p);
            case "MB_04_01_06_SERVICE": return changeNickName(p);
            case "MB_04_01_07_SERVICE": return profileImage(p);
            case "MB_04_01_08_SERVICE": return memberInfo(p);
            case "MB_04_01_09_SERVICE": return leave(p);
            case "MB_04_01_10_SERVICE": return sendAuthMail(p);
            case "MB_04_01_11_SERVICE": return checkAuthMail(p);
            case "MB_04_01_12_SERVICE": return resetPassword(p);
            case "MB_04_02_01_SERVICE": return agreement(p);
            case "MB_23_02_01_SERVICE": return ok(obj("SystemVersionInfo", db.setting("appVersion")));
            case "MB_22_01_01_SERVICE": return ok(obj("CurrentVersion", db.setting("dbVersion"),
                    "CurrentVersionAddress", "/db/" + new File(db.setting("dbFile")).getName()));
            // libraries
            case "MB_01_02_01_SERVICE":
            case "MB_01_02_03_SERVICE": return libSearch(p);
            case "lib/add": return libAdd(p);
            case "MB_01_01_03_SERVICE": return libRemove(p);
            case "MB_01_01_08_SERVICE": return unitedLibs(p);
            case "MB_01_01_09_SERVICE": return libLocations();
            case "MB_12_01_01_SERVICE": return lastLibrary(p);
            case "MB_15_02_01_SERVICE": return libNotice(p);
            case "MB_04_03_01_SERVICE":
            case "MB_04_03_02_SERVICE":
            case "MB_04_03_03_SERVICE":
            case "MB_04_03_04_SERVICE":
            case "MB_14_01_01_SERVICE":
            case "MB_14_01_02_SERVICE": return libLogin(name, p);
            case "MB_04_07_01_SERVICE": return sendSms(p);
            case "MB_04_04_01_SERVICE":
            case "MB_04_04_02_SERVICE":
            case "MB_04_04_03_SERVICE": return card(p);
            case "MB_04_05_01_SERVICE": return familyAdd(p);
            case "MB_04_05_02_SERVICE": return familyRemove(p);
            case "MB_04_05_03_SERVICE": return familyCards(p);
            case "MB_04_06_01_SERVICE": return deskTop(p);
            case "MB_20_01_01_SERVICE": return userCheck(p);
            case "MB_23_01_01_SERVICE": return userQuery(p);
            // books
            case "MB_01_03_01_SERVICE":
            case "MB_01_03_02_SERVICE":
            case "MB_01_03_06_SERVICE": return bookSearch(name, p);
            case "lib/book": return bookDetail(p);
            case "MB_01_03_03_SERVICE": return libNewBooks(p);
            case "MB_09_01_01_SERVICE": return bestBooks(p);
            case "MB_01_05_01_SERVICE": return keywords(p);
            case "MB_01_05_02_SERVICE": return keywordDelete(p);
            case "MB_02_01_01_SERVICE": return loans(p);
            case "lib/renew": return renew(p);
            case "MB_02_02_01_SERVICE":
            case "MB_02_02_02_SERVICE": return loanHistory(p);
            case "lib/reserve": return reserve(p);
            case "MB_02_03_01_SERVICE": return reservations(p);
            case "lib/reserveCancel": return reserveCancel(p);
            case "MB_13_01_01_SERVICE":
            case "MB_13_03_01_SERVICE": return illLibraries(p);
            case "MB_13_01_02_SERVICE":
            case "MB_13_03_02_SERVICE": return illRequest(p);
            case "MB_13_02_01_SERVICE": return unmannedInfo(p);
            case "MB_13_02_02_SERVICE": return unmannedReserve(p);
            case "MB_20_03_01_SERVICE": return nfcBook(p);
            case "MB_20_04_01_SERVICE": return nfcLoan(p);
            case "MB_25_04_01_SERVICE": return appMarkAdd(p);
            case "MB_25_04_02_SERVICE": return appMarks(p);
            case "lib/markDelete": return appMarkDelete(p);
            // my library
            case "MB_03_01_24_SERVICE": return shelves(p);
            case "MB_03_01_07_SERVICE":
            case "MB_03_01_08_SERVICE": return shelfSave(p);
            case "MB_03_01_09_SERVICE": return shelfDelete(p);
            case "MB_03_01_12_SERVICE":
            case "MB_03_01_13_SERVICE": return shelfBookAdd(p);
            case "MB_03_01_14_SERVICE":
            case "MB_03_01_15_SERVICE": return shelfBookDelete(p);
            case "MB_03_01_16_SERVICE":
            case "MB_03_01_17_SERVICE": return shelfBookMove(p);
            case "MB_03_01_18_SERVICE": return shelfBooks(p);
            case "MB_03_01_19_SERVICE":
            case "MB_03_01_20_SERVICE": return shelfBookDetail(p);
            case "MB_03_01_22_SERVICE":
            case "MB_03_01_23_SERVICE": return shelfBookModify(p);
            // web search and purchase requests
            case "MB_06_01_01_SERVICE":
            case "MB_06_01_03_SERVICE": return webSearch(p);
            case "MB_06_01_02_SERVICE": return webBookDetail(p);
            case "MB_08_01_01_SERVICE": return wishAdd(p);
            case "MB_08_01_02_SERVICE": return wishLibraries(p);
            case "MB_08_01_03_SERVICE": return wishes(p);
            case "MB_08_01_04_SERVICE": return wishCancel(p);
            case "MB_08_01_05_SERVICE": return ok(obj("FirstLoanReserveUseYn",
                    lib(s(p, "libCode")) == null ? "N" : lib(s(p, "libCode")).optString("IsSmartLibYn", "N")));
            // new books
            case "MB_07_01_01_SERVICE": return newBookMain();
            case "MB_07_01_02_SERVICE": return newBookList("NewBookSimpleList", p);
            case "MB_07_01_04_SERVICE": return newBookList("NewBookSearchList", p);
            case "MB_07_01_03_SERVICE": return newBookDetail(p);
            // reviews, comments, favourites
            case "MB_03_02_01_SERVICE":
            case "MB_03_02_02_SERVICE": return reviews(p);
            case "MB_03_02_03_SERVICE":
            case "MB_03_02_04_SERVICE": return reviewWrite(p);
            case "MB_03_02_05_SERVICE":
            case "MB_03_02_06_SERVICE": return reviewDelete(p);
            case "MB_21_01_01_SERVICE":
            case "MB_21_02_01_SERVICE": return commentWrite(p);
            case "MB_21_01_02_SERVICE":
            case "MB_21_02_02_SERVICE": return comments(p);
            case "MB_21_01_03_SERVICE":
            case "MB_21_02_03_SERVICE": return commentDelete(p);
            case "MB_21_01_04_SERVICE":
            case "MB_21_02_04_SERVICE": return commentBooks(name, p);
            case "MB_21_03_01_SERVICE":
            case "MB_21_03_03_SERVICE": return like(p);
            case "MB_21_04_01_SERVICE": return ok(social(s(p, "bookIsbn"), s(p, "comCode"), s(p, "comKey"), obj()));
            // beacons and seats
            case "MB_25_03_05_SERVICE":
            case "MB_25_03_02_SERVICE": return beaconMove(name, p);
            case "MB_25_03_03_SERVICE": return beaconLog(p);
            case "MB_25_01_12_SERVICE": return seat(p);
            case "MB_25_01_10_SERVICE": return seatExtend(p);
            case "MB_25_01_11_SERVICE": return seatReturn(p);
            // e-book platform
            case "ebook/platform": return ebookPlatform(p);
            case "ebook/main": return ebookMain(p);
            case "ebook/category": return ebookCategories(p);
            case "ebook/list": return ebookList(p);
            case "ebook/search": return ebookSearch(p);
            case "ebook/detail": return ebookDetail(p);
            case "ebook/lend": return ebookLend(p);
            case "ebook/mylist": return ebookMyList(p);
            case "ebook/return": return ebookReturn(p);
            default: return fail("지원하지 않는 서비스입니다: " + name);
        }
    }

    // ------------------------------------------------------------------ members

    private JSONObject member(Map<String, String> p) {
        return memberById(s(p, "userId"));
    }

    private JSONObject memberById(String raw) {
        if (raw.isEmpty()) {
            return null;
        }
        JSONObject m = db.row("members", "userId", raw);
        String d = dec(raw);
        return m != null || d == null ? m : db.row("members", "userId", d);
    }

    /** The value as the app sent it: decrypted when it is an encrypted one (PasswordCrypt's recipe). */
    private static String plain(String v) {
        String d = dec(v);
        return d == null ? v : d;
    }

    private static boolean same(String stored, String sent) {
        return !stored.isEmpty() && (stored.equals(sent) || stored.equals(dec(sent)));
    }

    private JSONObject entry(Map<String, String> p) {
        String email = s(p, "userEmail");
        if (s(p, "userName").isEmpty() || s(p, "userTel").isEmpty() || email.isEmpty()) {
            return fail("응모 정보를 모두 입력해 주세요.");
        }
        if (db.row("entries", "userEmail", email) != null || db.row("entries", "userTel", s(p, "userTel")) != null) {
            return fail("이미 응모하셨습니다.");
        }
        db.add("entries", obj("entryKey", db.nextKey("EN"), "userName", s(p, "userName"), "userTel", s(p, "userTel"),
                "userEmail", email, "userLibName", s(p, "userLibName"), "date", now(TIME)));
        return done("응모가 완료되었습니다.");
    }

    private JSONObject sync(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("회원 정보가 없습니다.");
        }
        JSONArray out = new JSONArray();
        JSONArray libs = m.optJSONArray("libs");
        for (int i = 0; libs != null && i < libs.length(); i++) {
            JSONObject ml = libs.optJSONObject(i);
            JSONObject l = lib(ml.optString("libCode"));
            if (l == null) {
                continue;
            }
            JSONObject r = libInfo(l);
            JSONObject pa = db.row("patrons", "libUserNo", ml.optString("libUserNo"), "libCode", l.optString("LibraryCode"));
            boolean certified = pa != null && !ml.optString("libUserNo").isEmpty();
            set(r, "LibraryUserId", certified ? pa.optString("libUserId") : "");
            set(r, "LibraryUserPw", certified ? pa.optString("libUserPw") : "");
            set(r, "LibraryUserNo", certified ? pa.optString("libUserNo") : "");
            set(r, "IsUserCertifyYn", certified ? "Y" : "N");
            set(r, "IsBaseLiraryYn", ml.optString("base", "N"));
            set(r, "EbookId", ml.optString("ebookId"));
            set(r, "EbookPw", ml.optString("ebookPw"));
            set(r, "LibraryMenuInfoList", menus(l));
            out.put(r);
        }
        return ok(obj("UserLibraryInfoList", out));
    }

    private JSONObject signUp(Map<String, String> p) {
        String id = plain(s(p, "userId"));
        String pw = s(p, "userPassword");
        if ("Y".equalsIgnoreCase(s(p, "encryptYn"))) {
            pw = plain(pw);
        }
        if (!id.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail("이메일 주소가 올바르지 않습니다.");
        }
        if (pw.length() < 4) {
            return fail("비밀번호가 너무 짧습니다.");
        }
        if (db.row("members", "userId", id) != null) {
            return fail("이미 가입된 아이디입니다.");
        }
        String nick = s(p, "userNickName").isEmpty() ? id.substring(0, id.indexOf('@')) : s(p, "userNickName");
        if (db.row("members", "nickName", nick) != null) {
            return fail("이미 사용 중인 닉네임입니다.");
        }
        JSONObject m = db.add("members", obj("userId", id, "password", pw, "nickName", nick, "sex", "", "push", "Y",
                "agree", "Y", "image", "", "libs", new JSONArray(), "joined", now(DAY)));
        device(m, p);
        db.add("shelves", obj("StudyId", db.nextKey("ST"), "UserId", id, "StudyName", "기본 서재", "StudyDescript", "",
                "ParentStudyId", "0", "ShowYn", "Y", "IsDefaultStudyYn", "Y", "StudySortNo", "1"));
        return done("회원 가입이 완료되었습니다.");
    }

    private JSONObject login(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null || !same(m.optString("password"), s(p, "userPassword"))) {
            return fail("아이디 또는 비밀번호가 일치하지 않습니다.");
        }
        device(m, p);
        return ok(obj("UserNickName", m.optString("nickName"), "UserSex", m.optString("sex"),
                "IsPushSendYn", m.optString("push", "Y")));
    }

    private void device(JSONObject m, Map<String, String> p) {
        String dev = s(p, "deviceNumber");
        if (!dev.isEmpty() && db.row("devices", "deviceNumber", dev, "userId", m.optString("userId")) == null) {
            db.add("devices", obj("deviceNumber", dev, "userId", m.optString("userId"), "pushTokenId", s(p, "pushSerialNo"),
                    "deviceType", s(p, "deviceType")));
        }
    }

    private JSONObject pushRegister(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("회원 정보가 없습니다.");
        }
        if (!s(p, "isPushUseYn").isEmpty()) {
            set(m, "push", s(p, "isPushUseYn").toUpperCase());
        }
        String dev = s(p, "deviceNumber");
        JSONObject d = db.row("devices", "deviceNumber", dev, "userId", m.optString("userId"));
        if (d == null) {
            d = db.add("devices", obj("deviceNumber", dev, "userId", m.optString("userId")));
        }
        String token = s(p, "pushTokenId").isEmpty() ? s(p, "pushSerialNo") : s(p, "pushTokenId");
        if (!token.isEmpty()) {
            set(d, "pushTokenId", token);
        }
        if (!s(p, "libCode").isEmpty()) {
            set(d, "libCode", s(p, "libCode"));
            set(d, "userNo", s(p, "userNo"));
        }
        return done("OK");
    }

    private JSONObject logout(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("회원 정보가 없습니다.");
        }
        for (JSONObject d : db.rows("devices", "userId", m.optString("userId"), "deviceNumber", s(p, "deviceNumber"))) {
            db.remove("devices", d);
        }
        return done("로그아웃 되었습니다.");
    }

    private JSONObject changePassword(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("회원 정보가 없습니다.");
        }
        if (!same(m.optString("password"), s(p, "currentPassword"))) {
            return fail("현재 비밀번호가 일치하지 않습니다.");
        }
        String pw = "Y".equalsIgnoreCase(s(p, "encryptYn")) ? plain(s(p, "changePassword")) : s(p, "changePassword");
        if (pw.length() < 4) {
            return fail("비밀번호가 너무 짧습니다.");
        }
        set(m, "password", pw);
        return done("비밀번호가 변경되었습니다.");
    }

    private JSONObject changeNickName(Map<String, String> p) {
        JSONObject m = member(p);
        String nick = s(p, "changeNickName");
        if (m == null) {
            return fail("회원 정보가 없습니다.");
        }
        if (nick.isEmpty()) {
            return fail("닉네임을 입력해 주세요.");
        }
        JSONObject other = db.row("members", "nickName", nick);
        if (other != null && other != m) {
            return fail("이미 사용 중인 닉네임입니다.");
        }
        set(m, "nickName", nick);
        return done("닉네임이 변경되었습니다.");
    }

    private JSONObject profileImage(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("회원 정보가 없습니다.");
        }
        set(m, "image", s(p, "userImage").replace(' ', '+'));
        set(m, "imageKey", m.optString("image").isEmpty() ? "" : db.nextKey("U") + ".png");
        return ok(obj("UserProfileImageURL", imageUrl(m)));
    }

    private String imageUrl(JSONObject m) {
        return m == null || m.optString("imageKey").isEmpty() ? "" : base + "/profile/" + m.optString("imageKey");
    }

    private JSONObject memberInfo(Map<String, String> p) {
        JSONObject m = member(p);
        return m == null ? fail("회원 정보가 없습니다.") : ok(obj("UserProfileImageURL", imageUrl(m),
                "UserNickName", m.optString("nickName"), "UserSex", m.optString("sex")));
    }

    private JSONObject leave(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null || !same(m.optString("password"), s(p, "userPassword"))) {
            return fail("비밀번호가 일치하지 않습니다.");
        }
        String id = m.optString("userId");
        db.remove("members", m);
        for (String t : new String[]{"devices", "shelves", "shelfBooks", "keywords", "likes", "wishes", "appMarks"}) {
            for (JSONObject r : db.rows(t)) {
                if (id.equals(r.optString("userId", r.optString("UserId")))) {
                    db.remove(t, r);
                }
            }
        }
        return done("탈퇴 처리되었습니다.");
    }

    private JSONObject sendAuthMail(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("가입되지 않은 이메일입니다.");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        set(m, "authNum", code);
        message(m.optString("userId"), code);
        return done("인증번호를 이메일로 보냈습니다.");
    }

    private JSONObject checkAuthMail(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("가입되지 않은 이메일입니다.");
        }
        return same(m.optString("authNum"), s(p, "authNum")) ? done("인증되었습니다.") : fail("인증번호가 일치하지 않습니다.");
    }

    private JSONObject resetPassword(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null || !same(m.optString("authNum"), s(p, "authNum"))) {
            return fail("인증번호가 일치하지 않습니다.");
        }
        String pw = s(p, "userPass");
        if (pw.length() < 4) {
            return fail("비밀번호가 너무 짧습니다.");
        }
        set(m, "password", pw);
        set(m, "authNum", "");
        return done("비밀번호가 변경되었습니다.");
    }

    private JSONObject agreement(Map<String, String> p) {
        JSONObject m = member(p);
        return ok(obj("UserAgreementYn", m == null ? "N" : m.optString("agree", "N"),
                "ServiceUseAgreement", db.setting("agreeService"), "PrivateInfoPolicy", db.setting("agreePrivate"),
                "GpsServiceUseAgreement", db.setting("agreeGps")));
    }

    /**
     * Messages only go into the outbox table, which lastMessage reads back, and to standard
     * output. No SMS, e-mail or push leaves this server, unlike the service it stands in for,
     * which delivers auth numbers by mail or text.
     */
    private void message(String to, String text) {
        db.add("outbox", obj("to", to, "text", text, "date", now(TIME)));
        System.out.println("[LibropiaServer] message to " + to + ": " + text);
    }

    // ------------------------------------------------------------------ libraries

    private JSONObject lib(String code) {
        return code.isEmpty() ? null : db.row("libraries", "LibraryCode", code);
    }

    private String libName(String code) {
        JSONObject l = lib(code);
        return l == null ? "" : l.optString("LibraryName");
    }

    private static final String[] LIB_FIELDS = {"LibraryName", "LibraryCode", "LibraryLatitude", "LibraryLongitude",
            "CertifyKindId", "IsSearchYn", "IsUnitedYn", "IsSeatServiceYn", "IsEbookServiceYn", "IsJoinYn",
            "IsEbookCertifyYn", "IsWifiCertifyYn", "IsTempCardUseYn", "IsSmsAuthUseYn", "IsKyoboEbookUseYn",
            "IsSmartLibYn", "AssocMemberUseYn"};

    private static JSONObject libInfo(JSONObject l) {
        JSONObject r = new JSONObject();
        for (String f : LIB_FIELDS) {
            set(r, f, l.optString(f));
        }
        return r;
    }

    private JSONArray menus(JSONObject l) {
        JSONArray out = new JSONArray();
        JSONArray ids = l.optJSONArray("menus");
        JSONObject icons = db.root().optJSONObject("menuIcons");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.optString(i);
            String link = id.equals("HOMEPAGE") || id.equals("SMART_LIBRARY")
                    ? base + "/lib/" + l.optString("LibraryCode") + "/" + id.toLowerCase() + ".html?user_no=##user_no##&portal_id=##portal_id##"
                    : id.equals("NFC_LOAN") ? l.optString("nfcTagType") // the NFC menu's link is its tag type
                    // the barcode search's link: the page that a scanned code's product_key and lib_code fill in
                    : id.equals("BARCODE") ? obj("APP_LINK_TYPE", "APP_VIEW", "MENU_DESC", "바코드 검색", "PAGE_LINK_PATH",
                            base + "/ebook/detail.do?id=##product_key##&lib_code=##lib_code##&user_id=##portal_id##").toString() : "";
            out.put(obj("LibraryMenuId", id, "LibraryMenuIconId", icons == null ? "" : icons.optString(id),
                    "LibraryMenuSeq", String.valueOf(i + 1), "PageLinkPath", link, "DataLinkageInfo", ""));
        }
        // LIB_INFO: the library's own row (no icon); the app's card, login and family screens join on it.
        out.put(obj("LibraryMenuId", "LIB_INFO", "LibraryMenuIconId", "", "LibraryMenuSeq", "0",
                "PageLinkPath", base + "/lib/" + l.optString("LibraryCode") + "/lib_info.html", "DataLinkageInfo", ""));
        return out;
    }

    private JSONObject memberLib(JSONObject m, String libCode) {
        JSONArray libs = m == null ? null : m.optJSONArray("libs");
        for (int i = 0; libs != null && i < libs.length(); i++) {
            if (libCode.equals(libs.optJSONObject(i).optString("libCode"))) {
                return libs.optJSONObject(i);
            }
        }
        return null;
    }

    /** The library member record of this app member at that library (after a library login), or null. */
    private JSONObject patron(JSONObject m, String libCode) {
        JSONObject ml = memberLib(m, libCode);
        return ml == null ? null : db.row("patrons", "libUserNo", ml.optString("libUserNo"), "libCode", libCode);
    }

    /** The library member: by libUserNo when sent, else the app member's own at libCode. */
    private JSONObject patron(Map<String, String> p) {
        String no = s(p, "libUserNo").isEmpty() ? s(p, "userNo") : s(p, "libUserNo");
        no = "Y".equalsIgnoreCase(s(p, "encryptYn")) ? plain(no) : no; // a temporary card's number comes encrypted
        String libCode = s(p, "libCode");
        if (!no.isEmpty()) {
            JSONObject pa = db.row("patrons", "libUserNo", no, "libCode", libCode.isEmpty() ? null : libCode);
            if (pa != null) {
                return pa;
            }
        }
        return patron(member(p), libCode);
    }

    private JSONObject libSearch(Map<String, String> p) throws UnsupportedEncodingException {
        String key = s(p, "searchKeyword").isEmpty() ? s(p, "address") : s(p, "searchKeyword");
        String field = s(p, "searchKeyword").isEmpty() ? "address" : "LibraryName";
        JSONObject m = member(p);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : db.rows("libraries")) {
            if (!contains(l.optString(field), key) && !contains(l.optString("address"), key)) {
                continue;
            }
            JSONObject r = libInfo(l);
            set(r, "LibraryDistance", "");
            set(r, "LibraryAddUrl", base + "/lib/add.do?libCode=" + l.optString("LibraryCode") + "&userId=" + enc(m));
            out.add(r);
        }
        return out.isEmpty() ? fail("검색 결과가 없습니다.") : ok(list("LibrarySearchList", out, out.size()));
    }

    private JSONObject libAdd(Map<String, String> p) {
        JSONObject m = member(p);
        JSONObject l = lib(s(p, "libCode"));
        if (m == null || l == null) {
            return fail("도서관을 추가할 수 없습니다.");
        }
        if (memberLib(m, l.optString("LibraryCode")) == null) {
            JSONArray libs = m.optJSONArray("libs");
            libs.put(obj("libCode", l.optString("LibraryCode"), "libUserNo", "", "base", libs.length() == 0 ? "Y" : "N"));
        }
        return ok(obj("LibraryLatitude", l.optString("LibraryLatitude"), "LibraryLongitude", l.optString("LibraryLongitude"),
                "LibraryMenuInfoList", menus(l)));
    }

    private JSONObject libRemove(Map<String, String> p) {
        JSONObject m = member(p);
        JSONArray libs = m == null ? null : m.optJSONArray("libs");
        for (int i = 0; libs != null && i < libs.length(); i++) {
            if (s(p, "libCode").equals(libs.optJSONObject(i).optString("libCode"))) {
                libs.remove(i);
                return done("도서관이 삭제되었습니다.");
            }
        }
        return fail("등록된 도서관이 아닙니다.");
    }

    private JSONObject unitedLibs(Map<String, String> p) {
        JSONObject l = lib(s(p, "libCode"));
        if (l == null) {
            return fail("도서관 정보가 없습니다.");
        }
        JSONArray subs = l.optJSONArray("subLibs");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < (subs == null ? 1 : subs.length()); i++) {
            JSONObject s = subs == null ? l : lib(subs.optString(i));
            if (s != null) {
                out.add(obj("LibraryName", s.optString("LibraryName"), "LibraryCode", s.optString("LibraryCode"),
                        "SmartLibUse", s.optString("SmartLibUse", "N")));
            }
        }
        return ok(list("LibraryInfoList", out, out.size()));
    }

    private JSONObject libLocations() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : db.rows("libraries")) {
            out.add(libInfo(l));
        }
        return ok(list("LibraryInfoList", out, out.size()));
    }

    private JSONObject lastLibrary(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("회원 정보가 없습니다.");
        }
        set(m, "lastLibCode", s(p, "libCode"));
        return done("OK");
    }

    private JSONObject libNotice(Map<String, String> p) {
        String today = now(DAY);
        for (JSONObject n : db.rows("libNotices", "libCode", s(p, "libCode"))) {
            if (n.optString("NoticeStartDate").compareTo(today) <= 0 && n.optString("NoticeEndDate").compareTo(today) >= 0) {
                JSONObject c = new JSONObject();
                for (String f : new String[]{"NoticeTitle", "NoticeContents", "NoticeStartDate", "NoticeEndDate",
                        "NoticeImageURL", "NoticeViewSort"}) {
                    set(c, f, n.optString(f));
                }
                return ok(c);
            }
        }
        return fail("공지사항이 없습니다.");
    }

    private JSONObject libLogin(String name, Map<String, String> p) {
        JSONObject m = member(p);
        JSONObject l = lib(s(p, "libCode"));
        if (m == null || l == null) {
            return fail("회원 정보가 없습니다.");
        }
        boolean ebook = name.startsWith("MB_14");
        String id = ebook ? s(p, "ebookId") : s(p, "libUserId");
        String pw = ebook ? s(p, "ebookPw") : s(p, "libUserPw");
        if (id.isEmpty() || pw.isEmpty()) {
            return fail("아이디와 비밀번호를 입력해 주세요.");
        }
        JSONObject pa = null;
        for (JSONObject c : db.rows("patrons", "libCode", l.optString("LibraryCode"))) {
            if ((id.equals(c.optString("libUserId")) || id.equals(c.optString("libUserNo"))) && same(c.optString("libUserPw"), pw)) {
                pa = c;
            }
        }
        if (pa == null) {
            return fail("도서관 회원 정보가 일치하지 않습니다.");
        }
        if (!ebook && "IDPWCARD".equals(l.optString("CertifyKindId")) && !pa.optString("libCardPw").equals(s(p, "libCardPw"))) {
            return fail("회원증 비밀번호가 일치하지 않습니다.");
        }
        if (!ebook && "Y".equals(l.optString("IsSmsAuthUseYn"))) {
            String phone = s(p, "handPhone");
            if (!phone.equals(pa.optString("phone")) || !s(p, "authNum").equals(lastMessage(phone))) {
                return fail("휴대폰 인증번호가 일치하지 않습니다.");
            }
        }
        JSONObject ml = memberLib(m, l.optString("LibraryCode"));
        if (ml == null) {
            JSONArray libs = m.optJSONArray("libs");
            ml = obj("libCode", l.optString("LibraryCode"), "libUserNo", "", "base", libs.length() == 0 ? "Y" : "N");
            libs.put(ml);
        }
        set(ml, "libUserNo", pa.optString("libUserNo"));
        set(ml, "ebookId", pa.optString("libUserId"));
        set(ml, "ebookPw", pa.optString("libUserPw"));
        return ok(obj("EbookId", pa.optString("libUserId"), "EbookPw", pa.optString("libUserPw"),
                "LibraryUserNo", pa.optString("libUserNo")));
    }

    private JSONObject sendSms(Map<String, String> p) {
        String to = s(p, "receiver");
        if (!to.matches("01[0-9]{8,9}")) {
            return fail("휴대폰 번호가 올바르지 않습니다.");
        }
        // The code is not texted to the phone. libLogin takes it back from the outbox through
        // lastMessage(phone) to check authNum.
        message(to, String.format("%06d", random.nextInt(1000000)));
        return done("인증번호를 보냈습니다.");
    }

    private JSONObject cardOf(JSONObject pa) {
        String no = pa.optString("libUserNo");
        int loans = db.rows("loans", "libUserNo", no, "returned", "").size();
        int res = db.rows("reservations", "libUserNo", no).size();
        String stop = "";
        for (JSONObject l : db.rows("loans", "libUserNo", no, "returned", "")) {
            if (l.optString("due").compareTo(now(DAY)) < 0) {
                stop = "반납 후 연체일수만큼";
            }
        }
        return obj("UserLoanCount", String.valueOf(loans), "UserBookAppendLoanCount", "0", "UserReservCount", String.valueOf(res),
                "UserStatus", stop.isEmpty() ? pa.optString("status", "정상") : "대출정지",
                "MemberQrCodeCard", code(no, BarcodeFormat.QR_CODE, 150, 150), "MemberBarCodeCard", code(no, BarcodeFormat.CODE_128, 300, 80),
                "LibraryUserName", pa.optString("name"), "IsLibUserNoShowYn", "Y",
                "LoanStopDate", stop, "KlMemberYn", "N", "IllMemberYn", "Y", "LibraryUserNo", no);
    }

    /** The member number as a card image: a Base64 PNG of its barcode or QR code, as the app decodes it. */
    private static String code(String no, BarcodeFormat format, int w, int h) {
        try {
            BitMatrix m = new MultiFormatWriter().encode(no, format, w, h);
            int[] rgb = new int[m.getWidth() * m.getHeight()];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = m.get(i % m.getWidth(), i / m.getWidth()) ? 0x000000 : 0xffffff;
            }
            return Base64.getEncoder().encodeToString(Placeholder.png(m.getWidth(), m.getHeight(), rgb));
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject card(Map<String, String> p) {
        JSONObject pa = patron(p);
        return pa == null ? fail("도서관 회원 인증 후 이용해 주세요.") : ok(cardOf(pa));
    }

    private JSONObject familyCards(Map<String, String> p) {
        JSONObject pa = patron(member(p), s(p, "libCode"));
        if (pa == null) {
            return fail("도서관 회원 인증 후 이용해 주세요.");
        }
        List<JSONObject> out = new ArrayList<>();
        JSONObject own = cardOf(pa);
        set(own, "IsDefaultUserYn", "Y");
        out.add(own);
        for (JSONObject f : db.rows("patrons", "head", pa.optString("libUserNo"), "libCode", pa.optString("libCode"))) {
            if (f != pa) {
                JSONObject c = cardOf(f);
                set(c, "IsDefaultUserYn", "N");
                out.add(c);
            }
        }
        return ok(list("FamilyMemberCardTotalList", out, out.size()));
    }

    private JSONObject familyAdd(Map<String, String> p) {
        JSONObject own = patron(member(p), s(p, "libCode"));
        if (own == null) {
            return fail("도서관 회원 인증 후 이용해 주세요.");
        }
        for (JSONObject c : db.rows("patrons", "libCode", s(p, "libCode"))) {
            if ((s(p, "libUserId").equals(c.optString("libUserId")) || s(p, "libUserId").equals(c.optString("libUserNo")))
                    && same(c.optString("libUserPw"), s(p, "libUserPw"))) {
                if (c == own || own.optString("libUserNo").equals(c.optString("head"))) {
                    return fail("이미 등록된 가족입니다.");
                }
                set(c, "head", own.optString("libUserNo"));
                return done("가족 회원이 등록되었습니다.");
            }
        }
        return fail("도서관 회원 정보가 일치하지 않습니다.");
    }

    private JSONObject familyRemove(Map<String, String> p) {
        JSONObject own = patron(member(p), s(p, "libCode"));
        JSONObject c = db.row("patrons", "libUserNo", s(p, "libUserNo"), "libCode", s(p, "libCode"));
        if (own == null || c == null || c == own || !own.optString("libUserNo").equals(c.optString("head"))) {
            return fail("등록된 가족이 아닙니다.");
        }
        set(c, "head", "");
        return done("가족 회원이 삭제되었습니다.");
    }

    private JSONObject deskTop(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null || lib(s(p, "choiceLibCode")) == null || s(p, "deskTopBarcode").isEmpty()) {
            return fail("회원증을 보낼 수 없습니다.");
        }
        if (db.row("libraryPcs", "libCode", s(p, "choiceLibCode"), "deskTop", s(p, "deskTopBarcode")) == null) {
            return fail("이 도서관 PC의 인증 코드가 아닙니다.");     // only the library's PCs' codes (seed: as the app sends them)
        }
        JSONObject pa = patron(m, s(p, "choiceLibCode"));
        db.add("desktop", obj("libCode", s(p, "choiceLibCode"), "deskTop", s(p, "deskTopBarcode"), "userId", m.optString("userId"),
                "userBarcode", s(p, "userBarcode").isEmpty() && pa != null ? pa.optString("libUserNo") : s(p, "userBarcode"),
                "date", now(TIME)));
        return done("회원증을 보냈습니다.");
    }

    private JSONObject userCheck(Map<String, String> p) {
        JSONObject pa = db.row("patrons", "libUserNo", s(p, "libUserNo"), "libCode", s(p, "libCode"));
        return pa != null && "정상".equals(pa.optString("status")) ? done("OK") : fail("이용자 정보를 확인할 수 없습니다.");
    }

    /** The one query the app sends: "select user_id, password from ... where user_no='X'". */
    private JSONObject userQuery(Map<String, String> p) {
        Matcher q = Pattern.compile("(?is)select\\s+user_id\\s*,\\s*password\\s+from\\s+\\S+\\s+where\\s+user_no\\s*=\\s*'((?:[^']|'')*)'\\s*")
                .matcher(s(p, "query"));
        if (!q.matches()) {
            return fail("지원하지 않는 조회입니다.");
        }
        JSONObject pa = db.row("patrons", "libUserNo", q.group(1).replace("''", "'"), "libCode", s(p, "libCode"));
        List<JSONObject> rows = new ArrayList<>();
        if (pa != null) {
            rows.add(obj("COLUMN0", pa.optString("libUserId"), "COLUMN1", pa.optString("libUserPw")));
        }
        return ok(list("SelectResultList", rows, rows.size()));
    }

    // ------------------------------------------------------------------ books, loans, reservations

    private JSONObject activeLoan(JSONObject b) {
        return db.row("loans", "BookKey", b.optString("BookKey"), "returned", "");
    }

    private String status(JSONObject b) {
        if (activeLoan(b) != null) {
            return "대출중";
        }
        return db.row("reservations", "BookKey", b.optString("BookKey")) != null ? "예약중" : "대출가능";
    }

    private static final String[] BOOK_FIELDS = {"BookKey", "BookSpeciesKey", "BookRegNo", "BookTitle", "BookAuthor",
            "BookPublisher", "BookPublisherYear", "BookISBN", "BookCallNo", "LibraryBookLocationRoom", "BookPage"};

    private JSONObject book(JSONObject b, JSONObject m) {
        JSONObject r = new JSONObject();
        for (String f : BOOK_FIELDS) {
            set(r, f, b.optString(f));
        }
        set(r, "LibraryCode", b.optString("libCode"));
        set(r, "LibraryName", libName(b.optString("libCode")));
        set(r, "BookThumbnailURL", thumb(b.optString("BookISBN")));
        set(r, "BookWorkingStatus", status(b));
        set(r, "LibrarySearchDetailURL", base + "/lib/book.do?libCode=" + b.optString("libCode") + "&bookKey="
                + b.optString("BookKey") + "&userId=" + enc(m));
        return r;
    }

    private String thumb(String key) {
        return base + "/img/" + key + ".png";
    }

    private JSONObject bookSearch(String name, Map<String, String> p) {
        JSONObject m = member(p);
        String key = s(p, "searchKeyword");
        if (key.isEmpty()) {
            return fail("검색어를 입력해 주세요.");
        }
        if (m != null) {
            for (JSONObject k : db.rows("keywords", "userId", m.optString("userId"), "SearchWord", key, "LibraryCode", s(p, "libCode"))) {
                db.remove("keywords", k);
            }
            db.add("keywords", obj("userId", m.optString("userId"), "SearchWord", key, "InputDate", now(DAY),
                    "LibraryCode", s(p, "libCode")));
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : libBooks(s(p, "libCode"))) {
            boolean hit = name.equals("MB_01_03_02_SERVICE") ? key.equals(b.optString("BookISBN"))
                    || key.equals(isbn10(b.optString("BookISBN")))
                    : contains(b.optString("BookTitle"), key) || contains(b.optString("BookAuthor"), key)
                    || contains(b.optString("BookPublisher"), key) || key.equals(b.optString("BookISBN"));
            if (hit && (!name.equals("MB_01_03_06_SERVICE") || contains(b.optString("LibraryBookLocationRoom"), "E-CO"))) {
                out.add(book(b, m));
            }
        }
        JSONObject r = ok(page("LibraryDataSearchList", out, p));    // no hit: an empty list, with the message the app shows for it
        if (out.isEmpty()) set(r.optJSONObject("Result"), "ResultMessage", "검색 결과가 없습니다.");
        return r;
    }

    private static String isbn10(String isbn13) {
        return isbn13.length() == 13 ? isbn13.substring(3, 12) : isbn13;
    }

    /** The books of a library, or of its member libraries when it is a united one. */
    private List<JSONObject> libBooks(String libCode) {
        JSONObject l = lib(libCode);
        JSONArray subs = l == null ? null : l.optJSONArray("subLibs");
        if (subs == null) {
            return db.rows("books", "libCode", libCode);
        }
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < subs.length(); i++) {
            out.addAll(db.rows("books", "libCode", subs.optString(i)));
        }
        return out;
    }

    private JSONObject bookDetail(Map<String, String> p) {
        JSONObject b = db.row("books", "BookKey", s(p, "bookKey"));
        if (b == null) {
            return fail("자료 정보가 없습니다.");
        }
        JSONObject m = member(p);
        JSONObject r = book(b, m);
        JSONObject loan = activeLoan(b);
        JSONObject pa = patron(m, b.optString("libCode"));
        boolean canReserve = loan != null && pa != null && !pa.optString("libUserNo").equals(loan.optString("libUserNo"))
                && db.row("reservations", "BookKey", b.optString("BookKey"), "libUserNo", pa.optString("libUserNo")) == null;
        set(r, "ReturnPlanDate", loan == null ? "" : loan.optString("due"));
        set(r, "ReservationUserCount", String.valueOf(db.rows("reservations", "BookKey", b.optString("BookKey")).size()));
        set(r, "IsReservationUseYn", canReserve ? "Y" : "N");
        set(r, "ReservationServiceURL", canReserve ? base + "/lib/reserve.do?libCode=" + b.optString("libCode") + "&bookKey="
                + b.optString("BookKey") + "&userId=" + enc(m) : "");
        set(r, "IsUnmanReservationUseYn", loan == null && contains(b.optString("LibraryBookLocationRoom"), "E-CO") ? "Y" : "N");
        set(r, "IsIllTransUseYn", "Y");
        set(r, "IsLIllTransUseYn", "Y");
        set(r, "BookAppendixLoanUseYn", "N");
        set(r, "BookAppendixLillUseYn", "N");
        set(r, "SpeciesKey", b.optString("BookSpeciesKey"));
        for (String f : new String[]{"BookPrice", "BookMatCode", "BookFormCode", "BookRegNo"}) {
            set(r, f, b.optString(f));
        }
        set(r, "BookRegCode", b.optString("BookRegNo").replaceAll("[0-9]", ""));
        set(r, "BookSeparateShelf", "");
        set(r, "AladinOnlineStoreURL", "");
        set(r, "SavePositionInfo", "도서관자료");
        JSONObject e = db.row("ebooks", "ISBN", b.optString("BookISBN"));
        set(r, "EbookYn", e == null ? "N" : "Y");
        set(r, "EbookLendingYn", e == null ? "N" : (freeCopies(e) > 0 ? "Y" : "N"));
        set(r, "EbookLentServiceUrl", e == null ? "" : base + "/ebook/lend.do?id=" + e.optString("id") + "&lib_code=000000&user_id=" + enc(m));
        return ok(social(b.optString("BookISBN"), "", "", r));
    }

    private JSONObject reserve(Map<String, String> p) {
        JSONObject b = db.row("books", "BookKey", s(p, "bookKey"), "libCode", s(p, "libCode"));
        JSONObject pa = patron(member(p), s(p, "libCode"));
        if (b == null || pa == null) {
            return fail("도서관 회원 인증 후 예약할 수 있습니다.");
        }
        JSONObject loan = activeLoan(b);
        if (loan == null) {
            return fail("대출 가능한 자료는 예약할 수 없습니다.");
        }
        if (pa.optString("libUserNo").equals(loan.optString("libUserNo"))) {
            return fail("대출 중인 본인 자료는 예약할 수 없습니다.");
        }
        if (db.row("reservations", "BookKey", b.optString("BookKey"), "libUserNo", pa.optString("libUserNo")) != null) {
            return fail("이미 예약한 자료입니다.");
        }
        db.add("reservations", obj("ResKey", db.nextKey("R"), "libCode", b.optString("libCode"), "libUserNo", pa.optString("libUserNo"),
                "BookKey", b.optString("BookKey"), "date", now(DAY), "kind", "예약"));
        return done("예약되었습니다.");
    }

    private JSONObject loanRow(JSONObject l, JSONObject m) {
        JSONObject b = db.row("books", "BookKey", l.optString("BookKey"));
        JSONObject r = b == null ? new JSONObject() : book(b, m);
        JSONObject pa = db.row("patrons", "libUserNo", l.optString("libUserNo"));
        set(r, "LoanKey", l.optString("LoanKey"));
        set(r, "BookLoanDate", l.optString("loan"));
        set(r, "ReturnPlanDate", l.optString("due"));
        set(r, "BookReturnDate", l.optString("returned"));
        set(r, "LoanUserName", pa == null ? "" : pa.optString("name"));
        set(r, "BookLoanCount", b == null ? "0" : b.optString("loanCount", "0"));
        return r;
    }

    private JSONObject loans(Map<String, String> p) {
        JSONObject m = member(p);
        JSONObject pa = patron(m, s(p, "libCode"));
        if (pa == null) {
            return fail("도서관 회원 인증 후 이용해 주세요.");
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : db.rows("loans", "libUserNo", pa.optString("libUserNo"), "returned", "")) {
            JSONObject r = loanRow(l, m);
            boolean overdue = l.optString("due").compareTo(now(DAY)) < 0;
            boolean can = !overdue && num(l.optString("renewed"), 0) < num(db.setting("maxRenew"), 1)
                    && db.row("reservations", "BookKey", l.optString("BookKey")) == null;
            set(r, "BookWorkingStatus", overdue ? "연체" : "대출중");
            set(r, "IsReturnDelayUseYn", can ? "Y" : "N");
            set(r, "LoanDataReturnDelayURL", base + "/lib/renew.do?loanKey=" + l.optString("LoanKey") + "&userId=" + enc(m));
            out.add(r);
        }
        JSONObject c = page("UserLoanStateList", out, p);
        set(c, "UserLoanCount", String.valueOf(out.size()));
        set(c, "UserBookAppendLoanCount", "0");
        return ok(c);
    }

    private JSONObject renew(Map<String, String> p) {
        JSONObject l = db.row("loans", "LoanKey", s(p, "loanKey"), "returned", "");
        JSONObject m = member(p);
        JSONObject pa = l == null ? null : patron(m, l.optString("libCode"));
        if (l == null || pa == null || !pa.optString("libUserNo").equals(l.optString("libUserNo"))) {
            return fail("대출 정보가 없습니다.");
        }
        if (l.optString("due").compareTo(now(DAY)) < 0) {
            return fail("연체 중인 자료는 연장할 수 없습니다.");
        }
        if (num(l.optString("renewed"), 0) >= num(db.setting("maxRenew"), 1)) {
            return fail("이미 반납 연기한 자료입니다.");
        }
        if (db.row("reservations", "BookKey", l.optString("BookKey")) != null) {
            return fail("예약된 자료는 연장할 수 없습니다.");
        }
        set(l, "due", day(l.optString("due"), num(db.setting("renewDays"), 7)));
        set(l, "renewed", String.valueOf(num(l.optString("renewed"), 0) + 1));
        return done("반납 예정일이 " + l.optString("due") + "(으)로 연기되었습니다.");
    }

    private JSONObject loanHistory(Map<String, String> p) {
        JSONObject m = member(p);
        JSONObject pa = patron(m, s(p, "libCode"));
        if (pa == null) {
            return fail("도서관 회원 인증 후 이용해 주세요.");
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : db.rows("loans", "libUserNo", pa.optString("libUserNo"))) {
            JSONObject r = loanRow(l, m);
            if (!l.optString("returned").isEmpty() && (s(p, "searchKeyword").isEmpty()
                    || contains(r.optString("BookTitle"), s(p, "searchKeyword")) || contains(r.optString("BookAuthor"), s(p, "searchKeyword")))) {
                set(r, "BookWorkingStatus", "반납");
                out.add(r);
            }
        }
        sortDesc(out, "BookLoanDate");
        return out.isEmpty() ? fail("대출 이력이 없습니다.") : ok(page("UserLoanHistoryList", out, p));
    }

    private JSONObject reservations(Map<String, String> p) {
        JSONObject m = member(p);
        JSONObject pa = patron(m, s(p, "libCode"));
        if (pa == null) {
            return fail("도서관 회원 인증 후 이용해 주세요.");
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject res : db.rows("reservations", "libUserNo", pa.optString("libUserNo"))) {
            JSONObject b = db.row("books", "BookKey", res.optString("BookKey"));
            if (b == null) {
                continue;
            }
            JSONObject r = book(b, m);
            JSONObject loan = activeLoan(b);
            set(r, "LoanKey", res.optString("ResKey"));
            set(r, "ReservationDate", res.optString("date"));
            set(r, "ReservationExpireDate", day(loan == null ? now(DAY) : loan.optString("due"), num(db.setting("reserveDays"), 3)));
            set(r, "BookWorkingStatus", res.optString("kind", "예약") + (loan == null ? " (도서 도착)" : " (대출중)"));
            set(r, "LoanUserName", pa.optString("name"));
            set(r, "ReservationCancelUseYn", "Y");
            set(r, "ReservationCancelURL", base + "/lib/reserveCancel.do?resKey=" + res.optString("ResKey") + "&userId=" + enc(m));
            // a plain reservation can be switched to an inter-library loan (another library in the group) or to the E-CO Box
            boolean plain = res.optString("kind", "예약").equals("예약");
            JSONObject home = lib(b.optString("libCode"));
            set(r, "SwitchBookDanbiUseYn", plain && home != null
                    && db.rows("libraries", "IllTransGroupNo", home.optString("IllTransGroupNo")).size() > 1 ? "Y" : "N");
            set(r, "SwitchBookUnmanUseYn", plain && contains(b.optString("LibraryBookLocationRoom"), "E-CO") ? "Y" : "N");
            out.add(r);
        }
        return out.isEmpty() ? fail("예약 내역이 없습니다.") : ok(page("UserReservStateList", out, p));
    }

    private JSONObject reserveCancel(Map<String, String> p) {
        JSONObject res = db.row("reservations", "ResKey", s(p, "resKey"));
        JSONObject pa = res == null ? null : patron(member(p), res.optString("libCode"));
        if (pa == null || !pa.optString("libUserNo").equals(res.optString("libUserNo"))) {
            return fail("예약 정보가 없습니다.");
        }
        db.remove("reservations", res);
        return done("예약이 취소되었습니다.");
    }

    private JSONObject illLibraries(Map<String, String> p) {
        JSONObject b = db.row("books", "BookKey", s(p, "bookKey"));
        JSONObject home = lib(b == null ? s(p, "libCode") : b.optString("libCode"));
        if (home == null) {
            return fail("자료 정보가 없습니다.");
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : db.rows("libraries", "IllTransGroupNo", home.optString("IllTransGroupNo"))) {
            if (l != home) {
                out.add(obj("LibraryName", l.optString("LibraryName"), "LibraryCode", l.optString("LibraryCode"),
                        "IllTransGroupNo", l.optString("IllTransGroupNo")));
            }
        }
        return out.isEmpty() ? fail("상호대차를 신청할 수 있는 도서관이 없습니다.") : ok(list("LibraryList", out, out.size()));
    }

    private JSONObject illRequest(Map<String, String> p) {
        JSONObject b = db.row("books", "BookKey", s(p, "bookKey"));
        String to = s(p, "requestLibcode");
        JSONObject pa = patron(member(p), to);
        if (b == null || pa == null) {
            return fail("받을 도서관의 회원 인증 후 신청할 수 있습니다.");
        }
        JSONObject own = db.row("reservations", "BookKey", b.optString("BookKey"), "libUserNo", pa.optString("libUserNo"));
        if (own != null && !s(p, "switchBookDanbiYn").equals("Y")) {
            return fail("이미 신청한 자료입니다.");
        }
        if (own != null) { // the reservation switched to an inter-library loan
            db.remove("reservations", own);
        }
        db.add("reservations", obj("ResKey", db.nextKey("I"), "libCode", to, "libUserNo", pa.optString("libUserNo"),
                "BookKey", b.optString("BookKey"), "date", now(DAY), "kind", "상호대차", "provideLibcode", s(p, "provideLibcode")));
        return done("상호대차 신청이 완료되었습니다.");
    }

    private JSONObject unmannedInfo(Map<String, String> p) {
        JSONObject pa = patron(member(p), s(p, "libCode"));
        if (pa == null) {
            return fail("도서관 회원 인증 후 이용해 주세요.");
        }
        JSONArray places = new JSONArray().put(obj("UnmandResrvDeviceKey", "D1", "UnmandResrvDeviceName", "E-CO Box 1호기"));
        JSONArray guide = new JSONArray().put(obj("UserGuide", "예약 도서는 3일 안에 찾아가세요."));
        return ok(obj("UserHandPhoneNum", pa.optString("phone"), "UnmandResrvRequestName", "무인예약 신청", // the apply button's label
                "IsUserGuideDisplayYn", "Y", "ResrvTakePlaceList", places, "UserGuideList", guide));
    }

    private JSONObject unmannedReserve(Map<String, String> p) {
        JSONObject b = db.row("books", "BookKey", s(p, "bookKey"), "libCode", s(p, "libCode"));
        JSONObject pa = patron(member(p), s(p, "libCode"));
        if (b == null || pa == null) {
            return fail("도서관 회원 인증 후 이용해 주세요.");
        }
        JSONObject own = db.row("reservations", "BookKey", b.optString("BookKey"), "libUserNo", pa.optString("libUserNo"));
        if (own != null && s(p, "switchBookDanbiYn").equals("Y")) { // the reservation switched to the box
            db.remove("reservations", own);
        } else if (activeLoan(b) != null || db.row("reservations", "BookKey", b.optString("BookKey")) != null) {
            return fail("무인예약할 수 없는 자료입니다.");
        }
        db.add("reservations", obj("ResKey", db.nextKey("U"), "libCode", b.optString("libCode"), "libUserNo", pa.optString("libUserNo"),
                "BookKey", b.optString("BookKey"), "date", now(DAY), "kind", "무인예약", "deviceKey", s(p, "deviceKey")));
        return done("무인예약이 완료되었습니다.");
    }

    private JSONObject nfcBook(Map<String, String> p) {
        JSONObject b = db.row("books", "BookRegNo", s(p, "regNo"), "libCode", s(p, "libCode"));
        if (b == null) {
            return fail("등록번호에 해당하는 자료가 없습니다.");
        }
        JSONObject r = book(b, null);
        String cause = activeLoan(b) != null ? "대출 중인 자료입니다."
                : db.row("reservations", "BookKey", b.optString("BookKey")) != null ? "예약된 자료입니다." : "";
        set(r, "BookMatCode", b.optString("BookMatCode"));
        set(r, "LoanImpossibleCause", cause);
        set(r, "LibraryLoanUseYn", cause.isEmpty() ? "Y" : "N");
        set(r, "LibraryUserKey", s(p, "libUserNo"));
        set(r, "IsIllMemberYn", "N");
        set(r, "SavePositionInfo", "도서관자료");
        return ok(social(b.optString("BookISBN"), "", "", r));
    }

    private JSONObject nfcLoan(Map<String, String> p) {
        JSONObject b = db.row("books", "BookKey", s(p, "bookKey"), "libCode", s(p, "libCode"));
        String no = s(p, "libUserNo").isEmpty() ? s(p, "userKey") : s(p, "libUserNo");
        JSONObject pa = db.row("patrons", "libUserNo", no, "libCode", s(p, "libCode"));
        if (b == null || pa == null) {
            return fail("대출할 수 없습니다.");
        }
        if (activeLoan(b) != null || db.row("reservations", "BookKey", b.optString("BookKey")) != null) {
            return fail("대출할 수 없는 자료입니다.");
        }
        db.add("loans", obj("LoanKey", db.nextKey("L"), "libCode", b.optString("libCode"), "libUserNo", no, "BookKey",
                b.optString("BookKey"), "loan", now(DAY), "due", day(now(DAY), num(db.setting("loanDays"), 14)),
                "renewed", "0", "returned", ""));
        set(b, "loanCount", String.valueOf(num(b.optString("loanCount"), 0) + 1));
        return done("대출되었습니다.");
    }

    private JSONObject libNewBooks(Map<String, String> p) {
        String from = date8(s(p, "startDate"));
        String to = date8(s(p, "endDate"));
        if (from.isEmpty()) {
            from = day(now(DAY), -Math.max(1, num(s(p, "periodDate"), 30)));
        }
        if (to.isEmpty()) {
            to = now(DAY);
        }
        JSONObject m = member(p);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : libBooks(s(p, "libCode"))) {
            String d = b.optString("RegDate");
            if (d.compareTo(from) >= 0 && d.compareTo(to) <= 0) {
                JSONObject r = book(b, m);
                set(r, "RegDate", d);
                out.add(r);
            }
        }
        sortDesc(out, "RegDate");
        return out.isEmpty() ? fail("신착 자료가 없습니다.") : ok(page("LibraryDataSearchList", out, p));
    }

    private JSONObject bestBooks(Map<String, String> p) {
        JSONObject m = member(p);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : libBooks(s(p, "libCode"))) {
            JSONObject r = book(b, m);
            set(r, "BookLoanCount", b.optString("loanCount", "0"));
            out.add(r);
        }
        Collections.sort(out, (a, c) -> num(c.optString("BookLoanCount"), 0) - num(a.optString("BookLoanCount"), 0));
        return out.isEmpty() ? fail("대출 베스트가 없습니다.") : ok(page("LibraryLoanBestList", out, p));
    }

    private JSONObject keywords(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("회원 정보가 없습니다.");
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject k : db.rows("keywords", "userId", m.optString("userId"))) {
            out.add(0, obj("SearchWord", k.optString("SearchWord"), "InputDate", k.optString("InputDate"),
                    "LibraryCode", k.optString("LibraryCode")));
        }
        return ok(list("LibraryUserSearchWordList", out, out.size()));
    }

    private JSONObject keywordDelete(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("회원 정보가 없습니다.");
        }
        String w = s(p, "searchKeyword");
        for (JSONObject k : db.rows("keywords", "userId", m.optString("userId"), "SearchWord", w.isEmpty() ? null : w)) {
            db.remove("keywords", k);
        }
        return done("검색어가 삭제되었습니다.");
    }

    private JSONObject appMarkAdd(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("회원 정보가 없습니다.");
        }
        String callNo = s(p, "callNo");
        db.add("appMarks", obj("MarkKey", db.nextKey("M"), "userId", m.optString("userId"), "libCode", s(p, "libCode"),
                "BookTitle", s(p, "bookTitle"), "BookAuthor", s(p, "bookAuthor"), "BookPublisher", s(p, "bookPublisher"),
                "BookPublisherYear", s(p, "bookPublisherYear"), "BookISBN", s(p, "bookISBN"),
                "BookThumbnailURL", s(p, "bookThumbnailURL"), "LibraryBookLocationRoom", s(p, "libraryBookLocationRoom"),
                "CallNo", callNo, "CallNoSendPushDate", now(TIME)));
        if (!s(p, "handPhoneNo").isEmpty()) {
            message(s(p, "handPhoneNo"), "[" + libName(s(p, "libCode")) + "] " + s(p, "bookTitle") + " / "
                    + s(p, "libraryBookLocationRoom") + " " + callNo);
        }
        return done("청구기호를 보냈습니다.");
    }

    private JSONObject appMarks(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("회원 정보가 없습니다.");
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : db.rows("appMarks", "userId", m.optString("userId"), "libCode", s(p, "libCode"))) {
            JSONObject r = copy(a);
            set(r, "CallNoHistoryDeleteServiceUrl", base + "/lib/markDelete.do?key=" + a.optString("MarkKey") + "&userId=" + enc(m));
            out.add(0, r);
        }
        JSONObject r = ok(page("CallNoPushHistoryList", out, p));    // none: an empty list, with the message the app shows for it
        if (out.isEmpty()) set(r.optJSONObject("Result"), "ResultMessage", "앱마크 내역이 없습니다.");
        return r;
    }

    private JSONObject appMarkDelete(Map<String, String> p) {
        JSONObject m = member(p);
        JSONObject a = m == null ? null : db.row("appMarks", "MarkKey", s(p, "key"), "userId", m.optString("userId"));
        if (a == null) {
            return fail("앱마크 내역이 없습니다.");
        }
        db.remove("appMarks", a);
        return done("삭제되었습니다.");
    }

    // ------------------------------------------------------------------ my library shelves

    private JSONObject shelves(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("회원 정보가 없습니다.");
        }
        List<JSONObject> out = new ArrayList<>();
        int i = 0;
        for (JSONObject s : db.rows("shelves", "UserId", m.optString("userId"))) {
            JSONObject r = copy(s);
            set(r, "StudyIndex", String.valueOf(i++));
            set(r, "StudyBookCount", String.valueOf(db.rows("shelfBooks", "StudyId", s.optString("StudyId")).size()));
            out.add(r);
        }
        return ok(list("StudyList", out, out.size()));
    }

    private JSONObject shelfSave(Map<String, String> p) {
        String name = s(p, "studyName");
        if (name.isEmpty()) {
            return fail("서재 이름을 입력해 주세요.");
        }
        JSONObject m = member(p);
        if (m == null) {
            JSONObject s = db.row("shelves", "StudyId", s(p, "studyId"));
            if (s == null) {
                return fail("서재 정보가 없습니다.");
            }
            set(s, "StudyName", name);
            if (p.containsKey("studyDescript")) {
                set(s, "StudyDescript", s(p, "studyDescript"));
            }
            return done("서재가 수정되었습니다.");
        }
        if (db.row("shelves", "UserId", m.optString("userId"), "StudyName", name) != null) {
            return fail("같은 이름의 서재가 있습니다.");
        }
        String parent = s(p, "parentStudyId").isEmpty() ? "0" : s(p, "parentStudyId");
        db.add("shelves", obj("StudyId", db.nextKey("ST"), "UserId", m.optString("userId"), "StudyName", name,
                "StudyDescript", s(p, "studyDescript"), "ParentStudyId", parent, "ShowYn", "Y", "IsDefaultStudyYn", "N",
                "StudySortNo", String.valueOf(db.rows("shelves", "UserId", m.optString("userId")).size() + 1)));
        return done("서재가 추가되었습니다.");
    }

    private JSONObject shelfDelete(Map<String, String> p) {
        JSONObject s = db.row("shelves", "StudyId", s(p, "studyId"));
        if (s == null) {
            return fail("서재 정보가 없습니다.");
        }
        if ("Y".equals(s.optString("IsDefaultStudyYn"))) {
            return fail("기본 서재는 삭제할 수 없습니다.");
        }
        for (JSONObject b : db.rows("shelfBooks", "StudyId", s.optString("StudyId"))) {
            db.remove("shelfBooks", b);
        }
        db.remove("shelves", s);
        return done("서재가 삭제되었습니다.");
    }

    private JSONObject shelfBook(Map<String, String> p, String studyId) {
        return db.row("shelfBooks", "StudyId", studyId, "BookISBN", s(p, "bookIsbn"),
                "comKey", s(p, "comKey").isEmpty() ? null : s(p, "comKey"));
    }

    private JSONObject shelfBookAdd(Map<String, String> p) {
        JSONObject s = db.row("shelves", "StudyId", s(p, "studyId"));
        if (s == null || s(p, "bookIsbn").isEmpty() && s(p, "comKey").isEmpty()) {
            return fail("서재 정보가 없습니다.");
        }
        if (shelfBook(p, s.optString("StudyId")) != null) {
            return fail("이미 서재에 담긴 책입니다.");
        }
        String cls = !s(p, "comCode").isEmpty() ? "전자책자료" : !s(p, "saveInfo").isEmpty() ? s(p, "saveInfo")
                : db.row("books", "BookISBN", s(p, "bookIsbn")) != null ? "도서관자료"
                : db.row("newBooks", "BookISBN", s(p, "bookIsbn")) != null ? "신간도서자료" : "웹검색자료";
        db.add("shelfBooks", obj("StudyId", s.optString("StudyId"), "UserId", s.optString("UserId"), "BookISBN", s(p, "bookIsbn"),
                "comCode", s(p, "comCode"), "comKey", s(p, "comKey"), "BookClassCode", cls, "libCode", s(p, "libCode"),
                "ReadYn", s(p, "readYn"), "OwnYn", s(p, "ownYn"), "ShowYn", "Y", "StarPoint", s(p, "starPoint"),
                "Log", s(p, "log"), "added", now(TIME)));
        return done("서재에 담았습니다.");
    }

    private JSONObject shelfBookDelete(Map<String, String> p) {
        JSONObject b = shelfBook(p, s(p, "studyId"));
        if (b == null) {
            return fail("서재에 없는 책입니다.");
        }
        db.remove("shelfBooks", b);
        return done("삭제되었습니다.");
    }

    private JSONObject shelfBookMove(Map<String, String> p) {
        JSONObject b = shelfBook(p, s(p, "originalStudyId"));
        JSONObject to = db.row("shelves", "StudyId", s(p, "changeStudyId"));
        if (b == null || to == null) {
            return fail("서재 정보가 없습니다.");
        }
        if (shelfBook(p, to.optString("StudyId")) != null) {
            return fail("옮길 서재에 이미 있는 책입니다.");
        }
        set(b, "StudyId", to.optString("StudyId"));
        return done("서재를 옮겼습니다.");
    }

    /** Title, author, publisher and cover of an ISBN (or e-book) from whichever table holds it. */
    private JSONObject catalog(String isbn, String comKey) {
        JSONObject e = comKey.isEmpty() ? null : db.row("ebooks", "id", comKey);
        if (e == null && !isbn.isEmpty()) {
            e = db.row("ebooks", "ISBN", isbn);
            JSONObject b = db.row("books", "BookISBN", isbn);
            if (b == null) {
                b = db.row("newBooks", "BookISBN", isbn);
            }
            if (b != null && comKey.isEmpty()) {
                return obj("BookISBN", isbn, "BookTitle", b.optString("BookTitle"), "BookAuthor", b.optString("BookAuthor"),
                        "BookPublisher", b.optString("BookPublisher"), "BookPublisherYear", b.optString("BookPublisherYear"),
                        "BookPrice", b.optString("BookPrice"), "BookThumbnailURL", thumb(isbn));
            }
        }
        if (e == null) {
            return obj("BookISBN", isbn, "BookTitle", "", "BookAuthor", "", "BookPublisher", "", "BookPublisherYear", "",
                    "BookPrice", "", "BookThumbnailURL", thumb(isbn));
        }
        return obj("BookISBN", e.optString("ISBN"), "BookTitle", e.optString("title"), "BookAuthor", e.optString("author"),
                "BookPublisher", e.optString("publisher"), "BookPublisherYear", e.optString("pub_date").replaceAll("-.*", ""),
                "BookPrice", "", "BookThumbnailURL", thumb(e.optString("id")));
    }

    private JSONObject shelfBookRow(JSONObject sb) {
        JSONObject r = catalog(sb.optString("BookISBN"), sb.optString("comKey"));
        boolean ebook = !sb.optString("comCode").isEmpty();
        set(r, "IsEbookYn", ebook ? "Y" : "N");
        set(r, "EbookComCode", sb.optString("comCode"));
        set(r, "EbookComKey", sb.optString("comKey"));
        set(r, "StudyId", sb.optString("StudyId"));
        set(r, "StudySortNo", "");
        set(r, "BookClassCode", sb.optString("BookClassCode"));
        set(r, "DisplayYn", sb.optString("ShowYn", "Y"));
        set(r, "LibraryGuideMessage", "");
        return r;
    }

    private JSONObject shelfBooks(Map<String, String> p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject sb : db.rows("shelfBooks", "StudyId", s(p, "studyId"))) {
            JSONObject r = shelfBookRow(sb);
            set(r, "added", sb.optString("added"));
            out.add(r);
        }
        final String key = "1".equals(s(p, "sortOption")) ? "BookTitle" : "2".equals(s(p, "sortOption")) ? "BookAuthor" : "added";
        Collections.sort(out, (a, b) -> key.equals("added") ? b.optString(key).compareTo(a.optString(key))
                : a.optString(key).compareTo(b.optString(key)));
        for (int i = 0; i < out.size(); i++) {
            set(out.get(i), "StudySortNo", String.valueOf(i + 1));
        }
        return ok(list("StudyBookInfoList", out, out.size()));
    }

    private JSONObject shelfBookDetail(Map<String, String> p) {
        JSONObject sb = shelfBook(p, s(p, "studyId"));
        if (sb == null) {
            return fail("서재에 없는 책입니다.");
        }
        JSONObject r = shelfBookRow(sb);
        set(r, "ReadYn", sb.optString("ReadYn"));
        set(r, "OwnYn", sb.optString("OwnYn"));
        set(r, "UserId", sb.optString("UserId"));
        set(r, "MyReviewStarPoint", sb.optString("StarPoint"));
        return ok(social(sb.optString("BookISBN"), sb.optString("comCode"), sb.optString("comKey"), r));
    }

    private JSONObject shelfBookModify(Map<String, String> p) {
        JSONObject sb = shelfBook(p, s(p, "studyId"));
        if (sb == null) {
            return fail("서재에 없는 책입니다.");
        }
        for (String[] f : new String[][]{{"readYn", "ReadYn"}, {"ownYn", "OwnYn"}, {"showYn", "ShowYn"}, {"starPoint", "StarPoint"}}) {
            if (!s(p, f[0]).isEmpty()) {
                set(sb, f[1], f[0].equals("showYn") ? yn(s(p, f[0])) : s(p, f[0])); // read and own states are the app's codes
            }
        }
        return done("수정되었습니다.");
    }

    // ------------------------------------------------------------------ web search, purchase requests

    private List<JSONObject> catalogAll() {
        Map<String, JSONObject> all = new LinkedHashMap<>();
        for (String t : new String[]{"newBooks", "books"}) {
            for (JSONObject b : db.rows(t)) {
                if (!all.containsKey(b.optString("BookISBN"))) {
                    all.put(b.optString("BookISBN"), catalog(b.optString("BookISBN"), ""));
                }
            }
        }
        return new ArrayList<>(all.values());
    }

    private JSONObject webSearch(Map<String, String> p) {
        String key = s(p, "searchKeyword");
        if (key.isEmpty()) {
            return fail("검색어를 입력해 주세요.");
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : catalogAll()) {
            if (contains(b.optString("BookTitle"), key) || contains(b.optString("BookAuthor"), key)
                    || contains(b.optString("BookPublisher"), key) || key.equals(b.optString("BookISBN"))) {
                set(b, "WebSearchDetailServiceURL", base + "/service.do?serviceName=MB_06_01_02_SERVICE&bookIsbn=" + b.optString("BookISBN"));
                out.add(b);
            }
        }
        return out.isEmpty() ? fail("검색 결과가 없습니다.") : ok(page("WebSearchList", out, p));
    }

    private JSONObject webBookDetail(Map<String, String> p) {
        String isbn = s(p, "bookIsbn");
        JSONObject r = catalog(isbn, "");
        if (r.optString("BookTitle").isEmpty()) {
            return fail("도서 정보가 없습니다.");
        }
        JSONObject nb = db.row("newBooks", "BookISBN", isbn);
        set(r, "BookContents", nb == null ? "" : nb.optString("BookContents"));
        set(r, "BookAbstracts", nb == null ? "" : nb.optString("BookAbstracts"));
        set(r, "BookAuthorIntro", nb == null ? "" : nb.optString("BookAuthorIntro"));
        set(r, "AladinOnlineStoreURL", "");
        set(r, "SavePositionInfo", "웹검색자료");
        return ok(social(isbn, "", "", r));
    }

    private JSONObject wishAdd(Map<String, String> p) {
        JSONObject m = member(p);
        JSONObject l = lib(s(p, "libCode"));
        if (m == null || l == null) {
            return fail("신청할 도서관을 선택해 주세요.");
        }
        if (s(p, "bookTitle").isEmpty()) {
            return fail("도서 정보가 없습니다.");
        }
        String isbn = s(p, "bookIsbn");
        if (!isbn.isEmpty() && db.row("books", "BookISBN", isbn, "libCode", l.optString("LibraryCode")) != null) {
            return fail("도서관에 이미 소장 중인 자료입니다.");
        }
        if (!isbn.isEmpty() && db.row("wishes", "BookISBN", isbn, "libCode", l.optString("LibraryCode"), "FurnishStatus", "신청중") != null) {
            return fail("이미 신청된 자료입니다.");
        }
        db.add("wishes", obj("ApplicantKey", db.nextKey("W"), "UserId", m.optString("userId"), "libCode", l.optString("LibraryCode"),
                "BookTitle", s(p, "bookTitle"), "BookAuthor", s(p, "bookAuthor"), "BookPublisher", s(p, "bookPublisher"),
                "BookPublisherYear", s(p, "bookPubYear"), "BookISBN", isbn, "BookPrice", s(p, "bookPrice"),
                "FurnishStatus", "신청중", "ApplicantDate", now(DAY), "CancelReason", "", "requestReason", s(p, "requestReason"),
                "smsReceiveYn", s(p, "smsReceiveYn"), "firstLoanUseYn", s(p, "firstLoanUseYn")));
        return done("희망도서 신청이 완료되었습니다.");
    }

    private JSONObject wishLibraries(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("회원 정보가 없습니다.");
        }
        List<JSONObject> out = new ArrayList<>();
        JSONArray libs = m.optJSONArray("libs");
        for (int i = 0; libs != null && i < libs.length(); i++) {
            JSONObject l = lib(libs.optJSONObject(i).optString("libCode"));
            if (l != null && !libs.optJSONObject(i).optString("libUserNo").isEmpty()) {
                out.add(obj("LibraryName", l.optString("LibraryName"), "LibraryCode", l.optString("LibraryCode"),
                        "DisplayYn", "Y", "LibraryGuideMessage", l.optString("wishGuide")));
            }
        }
        return out.isEmpty() ? fail("회원 인증된 도서관이 없습니다.") : ok(list("LibraryInfoList", out, out.size()));
    }

    private JSONObject wishes(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("회원 정보가 없습니다.");
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject w : db.rows("wishes", "UserId", m.optString("userId"), "libCode", s(p, "libCode").isEmpty() ? null : s(p, "libCode"))) {
            JSONObject r = copy(w);
            set(r, "LibraryName", libName(w.optString("libCode")));
            set(r, "BookThumbnailURL", thumb(w.optString("BookISBN")));
            set(r, "BookWorkingStatus", w.optString("FurnishStatus"));
            set(r, "BookSpeciesKey", "");
            set(r, "ApplicantName", m.optString("nickName"));
            set(r, "FurnishBookCancelURL", "신청중".equals(w.optString("FurnishStatus")) ? base + "/service.do?serviceName=MB_08_01_04_SERVICE" : "");
            out.add(0, r);
        }
        return out.isEmpty() ? fail("신청 내역이 없습니다.") : ok(page("UserFurnishStateList", out, p));
    }

    private JSONObject wishCancel(Map<String, String> p) {
        JSONObject w = db.row("wishes", "ApplicantKey", s(p, "applicantKey"), "libCode", s(p, "libCode"));
        if (w == null) {
            return fail("신청 내역이 없습니다.");
        }
        if (!"신청중".equals(w.optString("FurnishStatus"))) {
            return fail("처리 중인 신청은 취소할 수 없습니다.");
        }
        set(w, "FurnishStatus", "취소");
        set(w, "CancelReason", "신청자 취소");
        return done("신청이 취소되었습니다.");
    }

    // ------------------------------------------------------------------ new books

    private JSONObject newBookMain() {
        Map<String, List<JSONObject>> weeks = new LinkedHashMap<>();
        List<JSONObject> all = db.rows("newBooks");
        sortDesc(all, "RegDate");
        for (JSONObject b : all) {
            weeks.computeIfAbsent(weekStart(b.optString("RegDate")), k -> new ArrayList<>()).add(b);
        }
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<String, List<JSONObject>> w : weeks.entrySet()) {
            JSONObject b = w.getValue().get(0);
            out.add(obj("BookTitle", b.optString("BookTitle"), "BookAuthor", b.optString("BookAuthor"),
                    "StartPeriodDate", w.getKey(), "EndPeriodDate", day(w.getKey(), 6),
                    "BookThumbnailURL", thumb(b.optString("BookISBN")), "TotalCount", String.valueOf(w.getValue().size())));
        }
        return out.isEmpty() ? fail("신간 도서가 없습니다.") : ok(list("NewBookPreviewList", out, out.size()));
    }

    private JSONObject newBookList(String name, Map<String, String> p) {
        String from = date8(s(p, "startDate"));
        String to = date8(s(p, "endDate"));
        String key = s(p, "searchKeyword");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : db.rows("newBooks")) {
            String d = b.optString("RegDate");
            boolean inPeriod = (from.isEmpty() || d.compareTo(from) >= 0) && (to.isEmpty() || d.compareTo(to) <= 0);
            String field = "2".equals(s(p, "searchOption")) ? "BookAuthor" : "3".equals(s(p, "searchOption")) ? "BookPublisher" : "BookTitle";
            boolean hit = key.isEmpty() || ("4".equals(s(p, "searchOption")) ? key.equals(b.optString("BookISBN"))
                    : contains(b.optString(field), key) || contains(b.optString("BookTitle"), key) || contains(b.optString("BookAuthor"), key));
            if (inPeriod && hit) {
                JSONObject r = catalog(b.optString("BookISBN"), "");
                set(r, "RegDate", d);
                out.add(r);
            }
        }
        sortDesc(out, "RegDate");
        return out.isEmpty() ? fail("검색 결과가 없습니다.") : ok(page(name, out, p));
    }

    private JSONObject newBookDetail(Map<String, String> p) {
        JSONObject b = db.row("newBooks", "BookISBN", s(p, "bookIsbn"));
        if (b == null) {
            return fail("도서 정보가 없습니다.");
        }
        JSONObject r = catalog(b.optString("BookISBN"), "");
        for (String f : new String[]{"BookContents", "BookAbstracts", "BookAuthorIntro", "RegDate"}) {
            set(r, f, b.optString(f));
        }
        set(r, "AladinOnlineStoreURL", "");
        set(r, "SavePositionInfo", "신간도서자료");
        return ok(social(b.optString("BookISBN"), "", "", r));
    }

    // ------------------------------------------------------------------ reviews, comments, favourites

    private List<JSONObject> about(String table, String isbn, String comCode, String comKey) {
        return comKey.isEmpty() ? db.rows(table, "isbn", isbn, "comKey", "") : db.rows(table, "comCode", comCode, "comKey", comKey);
    }

    /** Adds the review/comment/like counts and the average star point of a book to r. */
    private JSONObject social(String isbn, String comCode, String comKey, JSONObject r) {
        List<JSONObject> rev = about("reviews", isbn, comCode, comKey);
        List<JSONObject> com = about("comments", isbn, comCode, comKey);
        double sum = 0;
        int n = 0;
        for (JSONObject c : com) {
            sum += num(c.optString("StarPoint"), 0);
            n++;
        }
        for (JSONObject c : rev) {
            sum += num(c.optString("BookStarPoint"), 0);
            n++;
        }
        set(r, "BookReviewsCount", String.valueOf(rev.size()));
        set(r, "BookCommentCount", String.valueOf(com.size()));
        set(r, "UsersCountILikeIt", String.valueOf(about("likes", isbn, comCode, comKey).size()));
        set(r, "BookStarPoint", n == 0 ? "0" : String.format("%.1f", sum / n));
        return r;
    }

    private JSONObject reviews(Map<String, String> p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject v : about("reviews", s(p, "bookIsbn"), s(p, "comCode"), s(p, "comKey"))) {
            JSONObject m = db.row("members", "userId", v.optString("UserId"));
            out.add(0, obj("ActId", v.optString("ActId"), "UserId", v.optString("UserId"), "Log", v.optString("Log"),
                    "UserName", m == null ? "" : m.optString("nickName"), "UserNickName", m == null ? "탈퇴회원" : m.optString("nickName"),
                    "UserSex", m == null ? "" : m.optString("sex"), "UserProfileImageURL", imageUrl(m),
                    "LogDate", v.optString("LogDate"), "BookStarPoint", v.optString("BookStarPoint")));
        }
        return out.isEmpty() ? fail("등록된 리뷰가 없습니다.") : ok(list("UserBookReviewList", out, out.size()));
    }

    private JSONObject reviewWrite(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("로그인 후 이용해 주세요.");
        }
        if (s(p, "log").isEmpty()) {
            return fail("리뷰 내용을 입력해 주세요.");
        }
        db.add("reviews", obj("ActId", db.nextKey("R"), "isbn", s(p, "bookIsbn"), "comCode", s(p, "comCode"), "comKey", s(p, "comKey"),
                "UserId", m.optString("userId"), "Log", s(p, "log"), "BookStarPoint", s(p, "starPoing").isEmpty() ? s(p, "starPoint") : s(p, "starPoing"),
                "LogDate", now(TIME)));
        return done("리뷰가 등록되었습니다.");
    }

    private JSONObject reviewDelete(Map<String, String> p) {
        JSONObject m = member(p);
        JSONObject v = db.row("reviews", "ActId", s(p, "actId"));
        if (v == null || m == null || !m.optString("userId").equals(v.optString("UserId"))) {
            return fail("본인이 쓴 리뷰만 삭제할 수 있습니다.");
        }
        db.remove("reviews", v);
        return done("리뷰가 삭제되었습니다.");
    }

    private JSONObject commentWrite(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("로그인 후 이용해 주세요.");
        }
        if (s(p, "comment").isEmpty()) {
            return fail("한줄평을 입력해 주세요.");
        }
        db.add("comments", obj("isbn", s(p, "bookIsbn"), "comCode", s(p, "comCode"), "comKey", s(p, "comKey"),
                "UserId", m.optString("userId"), "CommentBody", s(p, "comment"), "StarPoint", s(p, "starPoint"),
                "UserWriteDate", now(TIME)));
        return done("한줄평이 등록되었습니다.");
    }

    private JSONObject comments(Map<String, String> p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : about("comments", s(p, "bookIsbn"), s(p, "comCode"), s(p, "comKey"))) {
            JSONObject m = db.row("members", "userId", c.optString("UserId"));
            out.add(0, obj("CommentBody", c.optString("CommentBody"), "UserId", c.optString("UserId"), "StarPoint", c.optString("StarPoint"),
                    "CommentWriter", m == null ? "탈퇴회원" : m.optString("nickName"), "UserWriteDate", c.optString("UserWriteDate"),
                    "UserProfileImageURL", imageUrl(m)));
        }
        return out.isEmpty() ? fail("등록된 한줄평이 없습니다.") : ok(page("UserCommentList", out, p));
    }

    private JSONObject commentDelete(Map<String, String> p) {
        JSONObject m = member(p);
        JSONObject c = m == null ? null : db.row("comments", "UserId", m.optString("userId"), "UserWriteDate", s(p, "writeDate"));
        if (c == null) {
            return fail("본인이 쓴 한줄평만 삭제할 수 있습니다.");
        }
        db.remove("comments", c);
        return done("한줄평이 삭제되었습니다.");
    }

    private JSONObject commentBooks(String name, Map<String, String> p) {
        boolean ebook = name.startsWith("MB_21_02");
        Map<String, JSONObject> books = new LinkedHashMap<>();
        List<JSONObject> all = db.rows("comments");
        sortDesc(all, "UserWriteDate");
        for (JSONObject c : all) {
            if (ebook == c.optString("comKey").isEmpty()) {
                continue;
            }
            String k = c.optString("isbn") + "|" + c.optString("comKey");
            if (!books.containsKey(k)) {
                JSONObject r = catalog(c.optString("isbn"), c.optString("comKey"));
                social(c.optString("isbn"), c.optString("comCode"), c.optString("comKey"), r);
                set(r, "TotalCommentCount", r.optString("BookCommentCount"));
                set(r, "StarPoint", r.optString("BookStarPoint"));
                set(r, "EbookComCode", c.optString("comCode"));
                set(r, "EbookComKey", c.optString("comKey"));
                set(r, "AddFromWhereLocation", ebook ? "전자책" : "도서관");
                books.put(k, r);
            }
        }
        List<JSONObject> out = new ArrayList<>(books.values());
        if ("2".equals(s(p, "searchType"))) {
            Collections.sort(out, (a, b) -> num(b.optString("TotalCommentCount"), 0) - num(a.optString("TotalCommentCount"), 0));
        }
        return out.isEmpty() ? fail("한줄평이 없습니다.") : ok(page("UserCommentBookList", out, p));
    }

    private JSONObject like(Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("로그인 후 이용해 주세요.");
        }
        String isbn = s(p, "bookIsbn"), cc = s(p, "comCode"), ck = s(p, "comKey");
        for (JSONObject l : about("likes", isbn, cc, ck)) {
            if (m.optString("userId").equals(l.optString("UserId"))) {
                return fail("이미 좋아요를 누른 책입니다.");
            }
        }
        db.add("likes", obj("isbn", isbn, "comCode", cc, "comKey", ck, "UserId", m.optString("userId")));
        return ok(obj("UsersCountILikeIt", String.valueOf(about("likes", isbn, cc, ck).size())));
    }

    // ------------------------------------------------------------------ beacons and seats

    private JSONObject beaconMove(String name, Map<String, String> p) {
        JSONObject m = member(p);
        if (m == null) {
            return fail("회원 정보가 없습니다.");
        }
        String before = m.optString("inOut", "OUT");
        String now = name.equals("MB_25_03_05_SERVICE") ? "IN" : ("IN".equals(before) ? "OUT" : "IN");
        set(m, "inOut", now);
        db.add("devices", obj("beaconLog", now, "userId", m.optString("userId"), "libCode", s(p, "libCode"), "date", now(TIME)));
        return ok(obj("MoveInOut", now));
    }

    private JSONObject beaconLog(Map<String, String> p) {
        if (s(p, "uuid").isEmpty()) {
            return fail("비콘 정보가 없습니다.");
        }
        db.add("devices", obj("beacon", s(p, "uuid") + "/" + s(p, "major") + "/" + s(p, "minor"), "deviceNumber", s(p, "deviceNumber"),
                "rssi", s(p, "rssi"), "libCode", s(p, "libCode"), "date", now(TIME)));
        return done("OK");
    }

    private JSONObject seatOf(Map<String, String> p) {
        JSONObject pa = patron(p);
        return pa == null ? null : db.row("seats", "libUserNo", pa.optString("libUserNo"), "libCode", pa.optString("libCode"));
    }

    private JSONObject seat(Map<String, String> p) {
        JSONObject s = seatOf(p);
        if (s == null) {
            return fail("배정된 좌석이 없습니다.");
        }
        String q = "libCode=" + s.optString("libCode") + "&userNo=" + s.optString("libUserNo") + "&roomNo=" + s.optString("RoomNo")
                + "&seatNo=" + s.optString("SeatNo");
        return ok(obj("RoomNo", s.optString("RoomNo"), "RoomName", s.optString("RoomName"), "SeatName", s.optString("SeatName"),
                "SeatNo", s.optString("SeatNo"), "AllotStartTime", s.optString("start"), "AllotEndTime", s.optString("end"),
                "SeatExtendServiceUrl", base + "/service.do?serviceName=MB_25_01_10_SERVICE&" + q,
                "SeatOutServiceUrl", base + "/service.do?serviceName=MB_25_01_11_SERVICE&" + q));
    }

    private JSONObject seatExtend(Map<String, String> p) {
        JSONObject s = seatOf(p);
        if (s == null) {
            return fail("배정된 좌석이 없습니다.");
        }
        set(s, "end", hours(s.optString("end"), 2));
        return done("좌석 이용 시간이 " + s.optString("end") + "까지 연장되었습니다.");
    }

    private JSONObject seatReturn(Map<String, String> p) {
        JSONObject s = seatOf(p);
        if (s == null) {
            return fail("배정된 좌석이 없습니다.");
        }
        db.remove("seats", s);
        return done("좌석이 반납되었습니다.");
    }

    // ------------------------------------------------------------------ e-book platform

    private String ebookLibName(String code) {
        return code.equals("000000") ? "리브로피아 전자도서관" : libName(code);
    }

    private int freeCopies(JSONObject e) {
        return num(e.optString("copies"), 1) - db.rows("ebookLoans", "id", e.optString("id")).size();
    }

    private String euser(Map<String, String> p) throws UnsupportedEncodingException {
        return URLEncoder.encode(s(p, "user_id"), "UTF-8");
    }

    private JSONObject ebookPlatform(Map<String, String> p) throws UnsupportedEncodingException {
        String u = euser(p);
        JSONArray libs = new JSONArray();
        List<String> codes = new ArrayList<>();
        codes.add("000000");
        for (JSONObject l : db.rows("libraries", "IsEbookServiceYn", "Y")) {
            codes.add(l.optString("LibraryCode"));
        }
        for (String c : codes) {
            String q = "lib_code=" + c + "&user_id=" + u;
            libs.put(obj("lib_code", c, "lib_name", ebookLibName(c), "platform_type", "BOOKJAM", "attached", "Y",
                    "main_data_link", base + "/ebook/main.do?" + q, "category_link", base + "/ebook/category.do?" + q,
                    "recommend_link", base + "/ebook/list.do?sort=best&" + q, "new_link", base + "/ebook/list.do?sort=new&" + q,
                    "best_link", base + "/ebook/list.do?sort=best&" + q, "search_link", base + "/ebook/search.do?keyword=##keyword##&" + q,
                    "lent_list_link", base + "/ebook/mylist.do?user_id=" + u, "return_list_link", base + "/ebook/mylist.do?user_id=" + u,
                    "platform_drm", "", "platform_url", base, "platform_url_add", ""));
        }
        return eok("mylibrary_total_link", base + "/ebook/mylist.do?user_id=" + u,
                "total_search_link", obj("Authentication_N", base + "/ebook/search.do?keyword=##keyword##&user_id=" + u,
                        "Authentication_Y", base + "/ebook/search.do?keyword=##keyword##&user_id=" + u),
                "platform_list", libs);
    }

    private JSONObject ebookItem(JSONObject e, String libCode, String u) {
        return obj("id", e.optString("id"), "title", e.optString("title"), "author", e.optString("author"),
                "publisher", e.optString("publisher"), "file_type", e.optString("file_type"), "volume_cnt", "1",
                "lib_code", libCode, "comcode", e.optString("comcode"), "thumbnail", thumb(e.optString("id")),
                "lent_cnt", String.valueOf(db.rows("ebookLoans", "id", e.optString("id")).size()),
                "reserve_cnt", String.valueOf(db.rows("ebookReserves", "id", e.optString("id")).size()),
                "reserve_flag", freeCopies(e) > 0 ? "N" : "Y",
                "book_info_link", base + "/ebook/detail.do?id=" + e.optString("id") + "&lib_code=" + libCode + "&user_id=" + u);
    }

    private List<JSONObject> ebooks(String sort, String category) {
        List<JSONObject> all = db.rows("ebooks", "category", category.isEmpty() ? null : category);
        if ("best".equals(sort)) {
            Collections.sort(all, (a, b) -> num(b.optString("best"), 0) - num(a.optString("best"), 0));
        } else if ("new".equals(sort)) {
            sortDesc(all, "pub_date");
        }
        return all;
    }

    private JSONArray items(List<JSONObject> rows, String libCode, String u) {
        JSONArray a = new JSONArray();
        for (JSONObject e : rows) {
            a.put(ebookItem(e, libCode, u));
        }
        return a;
    }

    private JSONObject ebookMain(Map<String, String> p) throws UnsupportedEncodingException {
        String lc = s(p, "lib_code"), u = euser(p);
        List<JSONObject> best = ebooks("best", "");
        List<JSONObject> fresh = ebooks("new", "");
        return eok("best_data", items(best.subList(0, Math.min(4, best.size())), lc, u),
                "new_data", items(fresh.subList(0, Math.min(4, fresh.size())), lc, u),
                "recommend", items(best.subList(Math.min(1, best.size()), Math.min(5, best.size())), lc, u));
    }

    private JSONObject ebookCategories(Map<String, String> p) throws UnsupportedEncodingException {
        String q = "lib_code=" + s(p, "lib_code") + "&user_id=" + euser(p);
        JSONArray a = new JSONArray();
        String parent = s(p, "parent"); // the app's list is two-level: a category opens its sub-categories (here: all of it)
        for (JSONObject c : db.rows("ebookCategories")) {
            if (!parent.isEmpty() && !parent.equals(c.optString("id"))) {
                continue;
            }
            a.put(obj("id", c.optString("id"), "title", c.optString("title") + (parent.isEmpty() ? "" : " 전체"), "summary", c.optString("summary"),
                    "thumbnail", thumb(c.optString("id")), "platform_type", "BOOKJAM",
                    "sub_cat_link", parent.isEmpty() ? base + "/ebook/category.do?parent=" + c.optString("id") + "&" + q : "",
                    "book_list_link", base + "/ebook/list.do?category=" + c.optString("id") + "&" + q));
        }
        return eok("entry_data", a);
    }

    private JSONObject ebookList(Map<String, String> p) throws UnsupportedEncodingException {
        List<JSONObject> all = ebooks(s(p, "sort"), s(p, "category"));
        int pg = Math.max(1, num(s(p, "page"), 1)), size = 10;
        List<JSONObject> part = all.subList(Math.min((pg - 1) * size, all.size()), Math.min(pg * size, all.size()));
        String next = pg * size < all.size() ? base + "/ebook/list.do?sort=" + s(p, "sort") + "&category=" + s(p, "category")
                + "&lib_code=" + s(p, "lib_code") + "&user_id=" + euser(p) + "&page=" + (pg + 1) : "";
        JSONObject r = eok("entry_data", items(part, s(p, "lib_code"), euser(p)));
        if (!next.isEmpty()) {
            set(r, "next_page", next);
        }
        return r;
    }

    private JSONObject ebookSearch(Map<String, String> p) throws UnsupportedEncodingException {
        String key = s(p, "keyword"), u = euser(p);
        if (key.isEmpty()) {
            return efail("검색어를 입력해 주세요.");
        }
        JSONArray a = new JSONArray();
        String lc = s(p, "lib_code").isEmpty() ? "000000" : s(p, "lib_code");
        for (JSONObject e : db.rows("ebooks")) {
            if (contains(e.optString("title"), key) || contains(e.optString("author"), key) || contains(e.optString("publisher"), key)) {
                JSONObject it = ebookItem(e, lc, u);
                set(it, "lib_info", new JSONArray().put(obj("lib_code", lc, "lib_name", ebookLibName(lc),
                        "book_info_link", it.optString("book_info_link"))));
                a.put(it);
            }
        }
        return eok("entry_data", a);
    }

    private JSONObject ebookDetail(Map<String, String> p) throws UnsupportedEncodingException {
        JSONObject e = db.row("ebooks", "id", s(p, "id"));
        if (e == null) {
            return efail("전자책 정보가 없습니다.");
        }
        String lc = s(p, "lib_code"), u = euser(p);
        JSONObject d = ebookItem(e, lc, u);
        for (String f : new String[]{"summary", "book_index", "author_info", "pub_date"}) {
            set(d, f, e.optString(f));
        }
        set(d, "ISBN", e.optString("ISBN"));
        set(d, "platform_type", "BOOKJAM");
        set(d, "ebook_lib_name", ebookLibName(lc));
        set(d, "lending_flag", freeCopies(e) > 0 ? "Y" : "N");
        set(d, "lent_link", base + "/ebook/lend.do?id=" + e.optString("id") + "&lib_code=" + lc + "&user_id=" + u);
        set(d, "lent_list_link", base + "/ebook/mylist.do?user_id=" + u);
        set(d, "reg_member_link", "");
        set(d, "download_link", "");
        return eok("entry_data", new JSONArray().put(d));
    }

    private JSONObject ebookLend(Map<String, String> p) {
        JSONObject e = db.row("ebooks", "id", s(p, "id"));
        String id = s(p, "user_id").isEmpty() ? s(p, "userId") : s(p, "user_id");
        JSONObject m = memberById(id);
        if (e == null || m == null) {
            return efail("로그인 후 대출할 수 있습니다.");
        }
        String uid = m.optString("userId");
        if (db.row("ebookLoans", "id", e.optString("id"), "userId", uid) != null) {
            return efail("이미 대출 중인 전자책입니다.");
        }
        if (freeCopies(e) <= 0) {
            return efail("대출 가능한 권수가 없습니다.");
        }
        String lc = s(p, "lib_code").isEmpty() ? "000000" : s(p, "lib_code");
        db.add("ebookLoans", obj("lent_key", db.nextKey("EL"), "id", e.optString("id"), "userId", uid, "lib_code", lc,
                "lending_date", now(DAY), "lending_expired_date", day(now(DAY), num(db.setting("ebookLoanDays"), 7))));
        return eok();
    }

    private JSONObject ebookMyList(Map<String, String> p) throws UnsupportedEncodingException {
        JSONObject m = memberById(s(p, "user_id"));
        if (m == null) {
            return efail("로그인 후 이용해 주세요.");
        }
        String u = euser(p);
        JSONArray a = new JSONArray();
        for (JSONObject l : db.rows("ebookLoans", "userId", m.optString("userId"))) {
            JSONObject e = db.row("ebooks", "id", l.optString("id"));
            if (e == null) {
                continue;
            }
            JSONObject it = ebookItem(e, l.optString("lib_code"), u);
            for (String f : new String[]{"lent_key", "lending_date", "lending_expired_date"}) {
                set(it, f, l.optString(f));
            }
            set(it, "ISBN", e.optString("ISBN"));
            set(it, "lib_name", ebookLibName(l.optString("lib_code")));
            set(it, "ebook_lib_name", ebookLibName(l.optString("lib_code")));
            set(it, "drm_key", l.optString("lent_key"));
            set(it, "download_link", base + "/ebook/download.do?lent_key=" + l.optString("lent_key"));
            set(it, "return_link", base + "/ebook/return.do?lent_key=" + l.optString("lent_key") + "&user_id=" + u);
            a.put(it);
        }
        return eok("entry_data", a);
    }

    private JSONObject ebookReturn(Map<String, String> p) {
        JSONObject m = memberById(s(p, "user_id"));
        JSONObject l = m == null ? null : db.row("ebookLoans", "lent_key", s(p, "lent_key"), "userId", m.optString("userId"));
        if (l == null) {
            return efail("대출 정보가 없습니다.");
        }
        db.remove("ebookLoans", l);
        return eok();
    }

    /** The lent book's file: a small text file of the title and summary. */
    /** The loaned e-book as a .bxp, the book app's format: a zip of book.bon, the text in sbml and a cover. */
    private byte[] ebookFile(Map<String, String> p) throws IOException, org.json.JSONException {
        JSONObject l = db.row("ebookLoans", "lent_key", s(p, "lent_key"));
        JSONObject e = l == null ? null : db.row("ebooks", "id", l.optString("id"));
        if (e == null) {
            return null;
        }
        JSONObject layout = obj("page-margin-top", "24", "page-margin-bottom", "24", "page-margin-left", "20", "page-margin-right", "20");
        JSONObject info = obj("title", e.optString("title"), "author", e.optString("author"), "publisher", e.optString("publisher"),
                "version", "1.0.0", "sbml-version", "1.0", "type", "normal", "format", "bxp", "content-type", "book", "has-cover", "yes",
                "files", new JSONArray().put("Texts/body.sbml"), "layouts", obj("portrait", layout, "landscape", layout));
        StringBuilder sbml = new StringBuilder("<section>\n<section id=\"ch1\" toc=\"yes\" title=\"").append(xml(e.optString("title")))
                .append("\">\n<h1>").append(xml(e.optString("title"))).append("</h1>\n");
        for (String t : new String[]{e.optString("author"), e.optString("summary"), e.optString("book_index")}) {
            sbml.append("<p>").append(xml(t)).append("</p>\n");
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            zip.setLevel(java.util.zip.Deflater.NO_COMPRESSION); // the app takes no book file under 1000 bytes
            for (Object[] f : new Object[][]{{"book.bon", info.toString(2).getBytes("UTF-8")},
                    {"Texts/body.sbml", sbml.append("</section>\n</section>\n").toString().getBytes("UTF-8")},
                    {"Images/cover.png", Placeholder.png(e.optString("id"))}}) {
                zip.putNextEntry(new java.util.zip.ZipEntry((String) f[0]));
                zip.write((byte[]) f[1]);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static String xml(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ notice XML

    private String noticeXml() {
        JSONObject n = db.root().optJSONObject("libropiaNotice");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<NOTICE>\n");
        for (String k : new String[]{"ENABLED", "ID", "TITLE", "CONTENT", "TYPE", "DONTSHOWAGAIN", "ANDROIDVERSION", "ANDROIDURL", "RUNAPP"}) {
            String v = n == null ? "" : n.optString(k);
            v = k.equals("CONTENT") && v.startsWith("/") ? base + v : v; // the notice page, on this server
            sb.append("  <").append(k).append('>').append(v.replace("&", "&amp;").replace("<", "&lt;")).append("</").append(k).append(">\n");
        }
        return sb.append("</NOTICE>\n").toString();
    }

    /** The page that a push with pushType opens (cityNotify.jsp?portalId=) and the settings' notice page (?userId=, with
     *  the settings pages' back link): the current notices of the member's libraries. */
    private String cityNotify(String userId, boolean settings) {
        JSONObject m = memberById(userId);
        if (m == null) {
            return null;
        }
        String today = now(DAY);
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body><h3>도서관 알림</h3><ul>");
        JSONArray libs = m.optJSONArray("libs");
        for (int i = 0; libs != null && i < libs.length(); i++) {
            String code = libs.optJSONObject(i).optString("libCode");
            for (JSONObject n : db.rows("libNotices", "libCode", code)) {
                if (n.optString("NoticeStartDate").compareTo(today) <= 0 && n.optString("NoticeEndDate").compareTo(today) >= 0) {
                    sb.append("<li>").append(libName(code)).append(": ").append(n.optString("NoticeTitle")).append("</li>");
                }
            }
        }
        return sb.append("</ul>").append(settings ? "<a href=\"goback:\">이전으로</a>" : "").append("</body></html>").toString();
    }

    // ------------------------------------------------------------------ small helpers

    private static JSONObject copy(JSONObject o) {
        JSONObject c = new JSONObject();
        for (java.util.Iterator<String> k = o.keys(); k.hasNext(); ) {
            String n = k.next();
            set(c, n, o.opt(n));
        }
        return c;
    }

    private static String s(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    private static int num(String v, int dflt) {
        try {
            return (int) Math.round(Double.parseDouble(v.trim()));
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static String yn(String v) {
        return v.equalsIgnoreCase("Y") ? "Y" : "N";
    }

    private static boolean contains(String text, String key) {
        return !key.isEmpty() && text.toLowerCase().replace(" ", "").contains(key.toLowerCase().replace(" ", ""));
    }

    private static void sortDesc(List<JSONObject> rows, final String key) {
        Collections.sort(rows, (a, b) -> b.optString(key).compareTo(a.optString(key)));
    }

    private static String enc(JSONObject m) {
        try {
            return m == null ? "" : URLEncoder.encode(m.optString("userId"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private static String now(String fmt) {
        return new SimpleDateFormat(fmt).format(new Date());
    }

    /** date (yyyy-MM-dd) plus days. */
    private static String day(String date, int days) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat(DAY).parse(date));
            c.add(Calendar.DATE, days);
            return new SimpleDateFormat(DAY).format(c.getTime());
        } catch (java.text.ParseException e) {
            return date;
        }
    }

    private static String hours(String time, int hours) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time));
            c.add(Calendar.HOUR_OF_DAY, hours);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime());
        } catch (java.text.ParseException e) {
            return time;
        }
    }

    private static String weekStart(String date) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat(DAY).parse(date));
            c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
            return new SimpleDateFormat(DAY).format(c.getTime());
        } catch (java.text.ParseException e) {
            return date;
        }
    }

    /** yyyyMMdd, yyyy.MM.dd or yyyy-MM-dd as yyyy-MM-dd; "" when not a date. */
    private static String date8(String v) {
        String d = v.replaceAll("[^0-9]", "");
        return d.length() == 8 ? d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6) : "";
    }

    /** Seed dates are day offsets from today ("-5"), seat times hour offsets: made real dates once at start. */
    private void datesFromOffsets() {
        String[] fields = {"RegDate", "loan", "due", "returned", "ApplicantDate", "LogDate", "UserWriteDate",
                "NoticeStartDate", "NoticeEndDate", "added"};
        for (String t : new String[]{"books", "loans", "newBooks", "wishes", "reviews", "comments", "libNotices", "shelfBooks"}) {
            for (JSONObject r : db.rows(t)) {
                for (String f : fields) {
                    if (r.optString(f).matches("-?[0-9]{1,4}")) {
                        set(r, f, day(now(DAY), Integer.parseInt(r.optString(f))));
                    }
                }
            }
        }
        for (JSONObject s : db.rows("seats")) {
            String start = hours(now("yyyy-MM-dd HH:00"), num(s.optString("start"), 0));
            set(s, "start", start);
            set(s, "end", hours(start, num(s.optString("hours"), 4)));
        }
    }

    // ------------------------------------------------------------------ the app's PasswordCrypt, read back

    private static volatile Cipher decrypt;

    /**
     * Decrypts a value that the app encrypted with PasswordCrypt (AES/CBC/PKCS5Padding, key and IV the two halves
     * of the SHA-256 of the app's package name, Base64); null when it is not such a value.
     */
    static String dec(String v) {
        if (v == null || v.length() < 24 || v.length() % 4 != 0 && v.indexOf(' ') < 0) {
            return null;
        }
        try {
            byte[] raw = Base64.getDecoder().decode(v.replace(' ', '+'));
            if (raw.length == 0 || raw.length % 16 != 0) {
                return null;
            }
            synchronized (LibropiaServer.class) {
                if (decrypt == null) {
                    byte[] h = MessageDigest.getInstance("SHA-256")
                            .digest(System.getProperty("libropia.package", "eco.app.libropia.v2").getBytes("UTF-8"));
                    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(h, 0, 16, "AES"), new IvParameterSpec(h, 16, 16));
                    decrypt = c;
                }
                return new String(decrypt.doFinal(raw), "UTF-8");
            }
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ cover placeholders

    /** Plain PNG covers: one solid colour a key, drawn without AWT; and the PNG writer of the card images. */
    static final class Placeholder {
        static byte[] png(String key) throws IOException {
            int w = 60, h = 84, c = key.hashCode();
            int[] rgb = new int[w * h];
            java.util.Arrays.fill(rgb, ((90 + (c & 0x7f)) << 16) | ((90 + ((c >> 8) & 0x7f)) << 8) | (90 + ((c >> 16) & 0x7f)));
            return png(w, h, rgb);
        }

        /** A PNG of w x h pixels given as 0xRRGGBB, row by row. */
        static byte[] png(int w, int h, int[] rgb) throws IOException {
            byte[] rows = new byte[h * (1 + w * 3)];
            for (int y = 0, i = 0; y < h; y++) {
                rows[i++] = 0;
                for (int x = 0; x < w; x++) {
                    int c = rgb[y * w + x];
                    rows[i++] = (byte) (c >> 16);
                    rows[i++] = (byte) (c >> 8);
                    rows[i++] = (byte) c;
                }
            }
            java.io.ByteArrayOutputStream z = new java.io.ByteArrayOutputStream();
            java.util.zip.DeflaterOutputStream d = new java.util.zip.DeflaterOutputStream(z);
            d.write(rows);
            d.close();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                    .put((byte) 0).put((byte) 0).put((byte) 0);
            chunk(out, "IHDR", ihdr.array());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        }

        private static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] data) throws IOException {
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(type.getBytes("US-ASCII"));
            crc.update(data);
            out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
            out.write(type.getBytes("US-ASCII"));
            out.write(data);
            out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
        }
    }
}
