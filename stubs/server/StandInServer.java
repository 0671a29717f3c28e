// Stand-in for the servers the app talks to, which cannot be had here: the book API
// (https://www.ebook-store.example/api/...), the content server (https://www.ebook-service.example/sws12/...:
// book info, file list, files; /sbv/binbapp/getRegistedCoreVer.php and the reader-core zip) and the sign-in
// provider's user-info endpoint (https://userinfo.yahooapis.jp/yconnect/v2/attribute).
// One small HTTPS server (JDK com.sun.net.httpserver) on 127.0.0.1:443 answers under those host names (hosts file
// and certificate from build/stand-in-cert.sh). Every answer is computed from the request and the small data below.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    // ---------------------------------------------------------------- data

    /** A user of the book API. password is the plain text a test types; the API only knows its salted hash.
     *  guid is the sign-in provider's sub; accessToken is the provider's access token for this user (what a test
     *  puts in the redirect). books are the ids the user owns. */
    public record Account(String email, String password, String id, String name, String guid, String accessToken,
                          List<String> books) {
    }

    /** A book. pages > 0: the content server holds files for it (that many pages). plan: the month id or null. */
    public record Book(String id, String title, String author, String originalAuthor, String release, String purchase,
                       String expiry, String direction, int contentType, String plan, int pages) {
    }

    public record Plan(String id, String name) {
    }

    /** Salt appended to the password before hashing, as app/login/fragment/LoginFragment.kt does. */
    static final String PASSWORD_SALT = "PASSWORD_SALT";
    /** Version of the reader core this server offers (the app bundles 1.0). */
    public static final String CORE_VERSION = "1.1";
    /** An access token the sign-in provider knows (user info answers) whose sub no book-API user has. */
    public static final String GUEST_ACCESS_TOKEN = "yj-at-guest";
    static final String GUEST_SUB = "SUB-GUEST-0000";

    public static final List<Plan> PLANS = List.of(
            new Plan("202401", "2024年1月コース"),
            new Plan("202402", "2024年2月コース"),
            new Plan("202403", "2024年3月コース"));

    public static final List<Book> BOOKS = books();

    public static final List<Account> ACCOUNTS = List.of(
            new Account("hanako@example.com", "hanako123", "1001", "山田 花子", "SUB-HANAKO-7Q2M", "yj-at-hanako",
                    ids("bk", 1, 12)),
            new Account("taro@example.com", "taro123", "1002", "佐藤 太郎", "SUB-TARO-4K8P", "yj-at-taro",
                    Stream.concat(Stream.of("bk001", "bk003", "bk006"), ids("sr", 1, 36).stream()).toList()),
            new Account("jiro@example.com", "jiro123", "1003", "鈴木 次郎", "SUB-JIRO-9X1C", "yj-at-jiro", List.of()));

    private static List<Book> books() {
        List<Book> list = new ArrayList<>(List.of(
                new Book("bk001", "吾輩は猫である", "夏目漱石", "夏目漱石", "2023-04-01", "2024-01-10T10:00:00",
                        "2030-12-31T23:59:59", "rtl", 0, "202401", 4),
                new Book("bk002", "坊っちゃん", "夏目漱石", "夏目漱石", "2023-05-01", "2024-01-11T10:00:00",
                        "2030-12-31T23:59:59", "rtl", 1, "202401", 3),
                new Book("bk003", "こころ", "夏目漱石", "夏目漱石", "2023-06-01", "2021-02-01T09:30:00",
                        "2021-03-31T23:59:59", "rtl", 0, null, 0),
                new Book("bk004", "羅生門", "芥川龍之介", "芥川龍之介", "2023-07-01", "2024-02-01T12:00:00",
                        "2029-06-30T23:59:59", "rtl", 0, "202402", 2),
                new Book("bk005", "蜘蛛の糸", "芥川龍之介", "芥川龍之介", "2023-08-01", "2024-02-02T12:00:00",
                        "2029-06-30T23:59:59", "rtl", 0, "202402", 0),
                new Book("bk006", "銀河鉄道の夜", "宮沢賢治", "宮沢賢治", "2023-09-01", "2024-03-01T08:00:00",
                        null, "rtl", 0, "202403", 0),
                new Book("bk007", "注文の多い料理店", "宮沢賢治", "宮沢賢治", "2022-10-01", "2022-03-01T08:00:00",
                        "2022-09-30T23:59:59", "rtl", 0, null, 0),
                new Book("bk008", "走れメロス まんが版", "青木まんが", "太宰治", "2023-10-01", "2024-03-05T15:00:00",
                        "2031-03-31T23:59:59", "ltr", 0, null, 0),
                new Book("bk009", "人間失格", "太宰治", "太宰治", "2023-11-01", "2024-03-06T15:00:00",
                        "2031-03-31T23:59:59", "rtl", 0, "202403", 0),
                new Book("bk010", "山月記", "中島敦", "中島敦", "2023-12-01", "2023-12-24T20:00:00",
                        "2030-12-31T23:59:59", "rtl", 0, null, 0),
                new Book("bk011", "舞姫", "森鴎外", "森鴎外", "2024-01-01", "2024-01-02T07:00:00",
                        "2030-12-31T23:59:59", "rtl", 0, null, 0),
                new Book("bk012", "高瀬舟 まんが版", "赤井まんが", "森鴎外", "2024-02-01", "2024-02-14T18:00:00",
                        "2030-12-31T23:59:59", "ltr", 0, "202401", 0)));
        // a long series, so one user owns more than a page (30) of books
        for (int i = 1; i <= 36; i++) {
            list.add(new Book(String.format("sr%03d", i), "ドリル 第" + i + "巻", "練習太郎", "練習太郎",
                    String.format("%d-%02d-01", 2021 + (i - 1) / 12, (i - 1) % 12 + 1),
                    String.format("2023-%02d-%02dT10:00:00", (i - 1) % 12 + 1, (i - 1) / 12 + 1),
                    "2031-12-31T23:59:59", "ltr", 0, null, 0));
        }
        return List.copyOf(list);
    }

    private static List<String> ids(String prefix, int from, int to) {
        List<String> list = new ArrayList<>();
        for (int i = from; i <= to; i++) list.add(String.format("%s%03d", prefix, i));
        return list;
    }

    // ---------------------------------------------------------------- start / stop

    /** Where the running server is kept: the system properties are shared by every class loader of the JVM
     *  (Robolectric loads this class once per sandbox), and port 443 can be bound only once. */
    private static final String RUNNING = "standin.server";

    private final HttpServer server;
    /** Book-API tokens issued at login or user lookup -> account. */
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    /** Content files per readable book id, path -> bytes. */
    private final Map<String, Map<String, byte[]>> contents = new HashMap<>();
    private final byte[] coreZip;

    private StandInServer(HttpServer server) {
        this.server = server;
        this.coreZip = null;
    }

    private StandInServer() throws Exception {
        for (Book b : BOOKS) if (b.pages() > 0) contents.put(b.id(), bookFiles(b));
        coreZip = coreZip();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        https.createContext("/", this::handle);
        server = https;
    }

    /** Starts the server once per JVM; later calls return the running one. */
    public static StandInServer start() {
        Properties props = System.getProperties();
        synchronized (props) {
            Object running = props.get(RUNNING);
            if (running != null) return new StandInServer((HttpServer) running);
            try {
                StandInServer created = new StandInServer();
                // started from a daemon thread, so the server's dispatcher thread is a daemon too and never keeps
                // a test JVM alive
                Thread starter = new Thread(created.server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                props.put(RUNNING, created.server);
                return created;
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
    }

    public void stop() {
        Properties props = System.getProperties();
        synchronized (props) {
            if (props.get(RUNNING) == server) {
                server.stop(0);
                props.remove(RUNNING);
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in servers on https://127.0.0.1:443 (www.ebook-store.example, "
                + "www.ebook-service.example, userinfo.yahooapis.jp)");
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("standin.keystore");
        if (path == null) throw new IllegalStateException("set -Dstandin.keystore (made by build/stand-in-cert.sh)");
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            switch (path) {
                case "/api/login" -> login(ex, q);
                case "/api/user" -> user(ex, q);
                case "/api/books/search" -> search(ex, q);
                case "/api/plans" -> plans(ex, q);
                case "/api/logout" -> logout(ex, q);
                case "/yconnect/v2/attribute" -> userInfo(ex);
                case "/sws12/bibGetCntntInfo.php" -> contentInfo(ex, q);
                case "/sws12/sbc/sbcChkDlCntnt.php" -> fileList(ex, q);
                case "/sws12/sbc/sbcGetDlCntnt.php" -> file(ex, q);
                case "/sbv/binbapp/getRegistedCoreVer.php" -> coreVersion(ex);
                default -> {
                    if (path.equals("/sbv/binbapp/" + coreFileName())) {
                        send(ex, 200, "application/zip", coreZip);
                    } else if (path.startsWith("/covers/") && path.endsWith(".png") && book(path.substring(8,
                            path.length() - 4)) != null) {
                        send(ex, 200, "image/png", image("png", path, 120, 170));
                    } else {
                        error(ex, 404, "no such path: " + path);
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }

    // ---------------------------------------------------------------- book API

    private void login(HttpExchange ex, Map<String, String> q) throws IOException {
        Account account = ACCOUNTS.stream()
                .filter(a -> a.email().equals(q.get("email")) && hash(a.password()).equals(q.get("password")))
                .findFirst().orElse(null);
        if (account == null) {
            error(ex, 401, "wrong email or password");
        } else {
            json(ex, 200, Map.of("user", userJson(account, issueToken(account))));
        }
    }

    /** Lookup by the sign-in provider's sub; this is the sign-in provider's login, so it issues a token too. */
    private void user(HttpExchange ex, Map<String, String> q) throws IOException {
        Account account = ACCOUNTS.stream().filter(a -> a.guid().equals(q.get("guid"))).findFirst().orElse(null);
        if (account == null) {
            error(ex, 404, "no user with guid " + q.get("guid"));
        } else {
            json(ex, 200, Map.of("user", userJson(account, issueToken(account))));
        }
    }

    /** Books of the token's user: book_ids (comma list) or month_id (empty: any plan) narrow them, keyword matches
     *  a part of the title, sort_by/sort_order order them, book_count/page (from 1) cut a page. */
    private void search(HttpExchange ex, Map<String, String> q) throws IOException {
        Account account = tokens.get(q.getOrDefault("token", ""));
        if (account == null) {
            error(ex, 401, "unknown token");
            return;
        }
        List<String> ids = q.containsKey("book_ids") ? Arrays.asList(q.get("book_ids").split(",")) : null;
        String month = q.get("month_id");
        String keyword = q.getOrDefault("keyword", "").toLowerCase();
        List<Book> found = new ArrayList<>();
        for (String id : account.books()) {
            Book b = book(id);
            if ((ids == null || ids.contains(id))
                    && (month == null || (month.isEmpty() ? b.plan() != null : month.equals(b.plan())))
                    && b.title().toLowerCase().contains(keyword)) {
                found.add(b);
            }
        }
        Comparator<Book> order = Comparator.comparing(sortKey(q.getOrDefault("sort_by", "release")),
                Comparator.nullsLast(Comparator.<String>naturalOrder()));
        if ("desc".equalsIgnoreCase(q.get("sort_order"))) order = order.reversed();
        found.sort(order.thenComparing(Book::id));
        if (q.containsKey("book_count")) {
            int count = Integer.parseInt(q.get("book_count"));
            int page = Math.max(Integer.parseInt(q.getOrDefault("page", "1")), 1);
            int from = Math.min((page - 1) * count, found.size());
            found = found.subList(from, Math.min(from + count, found.size()));
        }
        List<Object> books = new ArrayList<>();
        for (Book b : found) books.add(bookJson(b, host(ex)));
        json(ex, 200, Map.of("books", books));
    }

    private static Function<Book, String> sortKey(String sortBy) {
        return switch (sortBy) {
            case "purchase", "download" -> Book::purchase; // the server knows no download dates
            case "expiry" -> Book::expiry;
            case "title" -> Book::title;
            case "writer" -> Book::originalAuthor;
            case "author" -> Book::author;
            default -> Book::release;
        };
    }

    private void plans(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!tokens.containsKey(q.getOrDefault("token", ""))) {
            error(ex, 401, "unknown token");
            return;
        }
        List<Object> months = new ArrayList<>();
        for (Plan p : PLANS) months.add(map("id", p.id(), "name", p.name()));
        json(ex, 200, Map.of("months", months));
    }

    private void logout(HttpExchange ex, Map<String, String> q) throws IOException {
        if (tokens.remove(q.getOrDefault("token", "")) == null) {
            error(ex, 401, "unknown token");
        } else {
            json(ex, 200, Map.of());
        }
    }

    private String issueToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return token;
    }

    private static Map<String, Object> userJson(Account a, String token) {
        return map("email", a.email(), "id", a.id(), "name", a.name(), "token", token);
    }

    private static Map<String, Object> bookJson(Book b, String host) {
        return map("id", b.id(), "author", List.of(b.author()), "created", b.purchase(), "direction", b.direction(),
                "expiry", b.expiry(), "image", "https://" + host + "/covers/" + b.id() + ".png",
                "original-author", List.of(b.originalAuthor()), "purchase", b.purchase(), "release", b.release(),
                "title", b.title(), "contentType", b.contentType());
    }

    // ---------------------------------------------------------------- sign-in provider: user info

    /** Bearer token -> sub: a user's fixed provider access token, a book-API token the server issued, or the guest's
     *  token (a sub the book API does not know). Anything else is refused. */
    private void userInfo(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        // Besides the provider's own access tokens, a token this server issued for the book API is
        // accepted too, which the real user-info endpoint, knowing only its own provider's tokens,
        // would refuse.
        Account account = ACCOUNTS.stream().filter(a -> a.accessToken().equals(token)).findFirst()
                .orElse(tokens.get(token));
        if (account != null) {
            json(ex, 200, map("sub", account.guid(), "name", account.name(), "email", account.email()));
        } else if (token.equals(GUEST_ACCESS_TOKEN)) {
            json(ex, 200, map("sub", GUEST_SUB, "name", "ゲスト"));
        } else {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            error(ex, 401, "invalid_token");
        }
    }

    // ---------------------------------------------------------------- content server

    /** Book info by cid (the plain content id; k is ReaderConfig.encode(cid), not needed to find the book).
     *  A book without content gets result 0, which the downloader takes as failure. */
    private void contentInfo(HttpExchange ex, Map<String, String> q) throws IOException {
        Book b = book(q.getOrDefault("cid", ""));
        if (b == null || !contents.containsKey(b.id())) {
            json(ex, 200, map("result", 0, "items", List.of()));
            return;
        }
        Map<String, Object> item = map("ContentID", b.id(), "Title", b.title(), "Authors", List.of(b.author()),
                "p", pageCode(b.id()), "ContentDate", b.release().replace("-", "") + "000000",
                "ContentsServer", "sbc");
        json(ex, 200, map("result", 1, "ShopUserID", "shop-" + b.id(), "items", List.of(item)));
    }

    /** The book's file list, when cid and p (the page code from the book info) match. */
    private void fileList(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, byte[]> files = filesFor(q);
        if (files == null) {
            json(ex, 200, map("result", 0));
            return;
        }
        CRC32 crc = new CRC32();
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            list.add(map("path", f.getKey(), "size", f.getValue().length));
            crc.update(f.getKey().getBytes(StandardCharsets.UTF_8));
            crc.update(f.getValue());
        }
        json(ex, 200, map("result", 1, "version", Long.toHexString(crc.getValue()), "files", list));
    }

    /** One file of a book (src = its path in the list). */
    private void file(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, byte[]> files = filesFor(q);
        byte[] data = files == null ? null : files.get(q.getOrDefault("src", ""));
        if (data == null) {
            error(ex, 404, "no such file");
        } else {
            send(ex, 200, "application/octet-stream", data);
        }
    }

    private Map<String, byte[]> filesFor(Map<String, String> q) {
        String cid = q.getOrDefault("cid", "");
        return pageCode(cid).equals(q.get("p")) ? contents.get(cid) : null;
    }

    /** The page code a book's info hands out and its file requests must carry. */
    private static String pageCode(String cid) {
        return sha256Hex("page:" + cid).substring(0, 16);
    }

    private void coreVersion(HttpExchange ex) throws IOException {
        json(ex, 200, map("latest_ver", CORE_VERSION, "dl_url", coreFileName(), "core_file_size", coreZip.length));
    }

    private static String coreFileName() {
        return "binbcore_v" + CORE_VERSION + ".zip";
    }

    /** A book's files. Top level: the start-up files a book needs to be readable (ActivityUtils.findRequiredFiles:
     *  a .ttx and a .prop in the book folder) and content.js; per page a text (text/0001.ttx) and an image in its
     *  own folder (img/0001.png/M.png, img/0002.jpg/M.jpg, which the downloader stores as M_H.png / M_H.jpg); a style
     *  sheet; img/.index, which the downloader skips. */
    private static Map<String, byte[]> bookFiles(Book b) {
        Map<String, byte[]> files = new TreeMap<>();
        StringBuilder toc = new StringBuilder();
        StringBuilder index = new StringBuilder();
        for (int page = 1; page <= b.pages(); page++) {
            String n = String.format("%04d", page);
            String image = "img/" + n + (page % 2 == 1 ? ".png/M.png" : ".jpg/M.jpg");
            // the page refers to its image by the name the downloader stores it under
            files.put("text/" + n + ".ttx", utf8(html(b.title() + " " + page, "<p>" + b.title() + "（" + b.author()
                    + "）" + page + "ページ</p><img src=\"../" + image.replace("/M.", "/M_H.") + "\">")));
            files.put(image, image(page % 2 == 1 ? "png" : "jpg", b.id() + page, 16, 24));
            toc.append("<li><a href=\"text/").append(n).append(".ttx\">").append(page).append("</a></li>");
            index.append(image).append('\n');
        }
        files.put("img/.index", utf8(index.toString()));
        files.put("book.ttx", utf8(html(b.title(), "<h1>" + b.title() + "</h1><ol>" + toc + "</ol>")));
        files.put("book.prop", utf8("id=" + b.id() + "\ntitle=" + b.title() + "\nauthor=" + b.author()
                + "\ndirection=" + b.direction() + "\npages=" + b.pages() + "\n"));
        files.put("content.js", utf8("var BinBContent = " + toJson(map("id", b.id(), "title", b.title(),
                "author", b.author(), "direction", b.direction(), "pages", b.pages())) + ";\n"));
        files.put("style/book.css", utf8("body { writing-mode: "
                + ("rtl".equals(b.direction()) ? "vertical-rl" : "horizontal-tb") + "; }\n"));
        return files;
    }

    /** The reader core offered for download: the bundled core's layout (assets/binbcore_v1.0.zip), newer version. */
    private static byte[] coreZip() throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("v" + CORE_VERSION + ".cinfo", "");
        entries.put("main.html", html("reader", "<p>Reader core placeholder (main) v" + CORE_VERSION + "</p>"));
        entries.put("core/binbReader.html", html("reader", "<p>Reader core placeholder (core) v" + CORE_VERSION
                + "</p>"));
        entries.put("speed/speed.html", html("reader", "<div id=\"content\" data-info=\"../php/apis/bibGetCntntInfo"
                + ".php\"></div>\n<p>Reader core placeholder (speed) v" + CORE_VERSION + "</p>"));
        entries.put("speed/blank.html", html("blank", ""));
        entries.put("book/", "");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(utf8(e.getValue()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + title
                + "</title>\n</head>\n<body>\n" + body + "\n</body>\n</html>\n";
    }

    /** A small image of one colour, the colour taken from seed. */
    private static byte[] image(String format, String seed, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((seed.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    private static Book book(String id) {
        return BOOKS.stream().filter(b -> b.id().equals(id)).findFirst().orElse(null);
    }

    /** SHA-256 hex of password + salt, as LoginFragment sends it. */
    static String hash(String password) {
        return sha256Hex(password + PASSWORD_SALT);
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(utf8(text))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null ? host : "www.ebook-store.example";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** An ordered map from key, value pairs (values may be null, unlike Map.of). */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", utf8(toJson(body)));
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        json(ex, status, map("error", message));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** JSON text of maps, collections, strings, numbers, booleans and null. */
    static String toJson(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map<?, ?> m) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(toJson(e.getKey().toString())).append(':').append(toJson(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof Collection<?> c) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : c) sb.append(sb.length() > 1 ? "," : "").append(toJson(o));
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : v.toString().toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                default -> sb.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        return sb.append('"').toString();
    }
}
