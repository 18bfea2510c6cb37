/*
 * Each request, on either port, goes through handle, which merges query, form or multipart fields
 * into one map, then through route, which picks the answer by path and file name, answers 404 for
 * anything it does not match, and answers 500 with the exception text if building the answer
 * throws. Issue data is reread from issues.json on every request, and a page id is the issue id
 * times 100 plus the page number, so issue 7's page 3 is 703. Portal state lives only in memory:
 * accounts by login, sessions by id, and the ended-session list that endSession fills.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the two servers the app talks to, which can't be had here:
 * the content server (http://epaper.hosting.example/dev_app/...) and the login portal
 * (https://epaper.newspaper.example/...: user login and device manager, a sign-in service).
 * Listens on 127.0.0.1:80 and :443; stubs/hosts points both names there. Every answer is computed
 * from the request and the data folder stubs/data; pages, pictures, PDFs and packages are made on
 * request. The portal has no accounts until a test's own call adds one (addAccount).
 */
public class StandInServer {

    static final int DEVICE_ALREADY_REGISTERED = 16, DEVICE_MAX_REACHED = 0x0011, USER_NOT_FOUND = 0x0100,
            REQUEST_SUCCESS = 0x0101, DEVICE_NOT_FOUND = 0x0110, DEVICE_BLOCKED = 0x0111, REQUEST_FAILURE = 0x1000;
    static final int SEARCH_PAGE = 5;
    static final String CONTENT = "http://epaper.hosting.example/dev_app/";
    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A portal account; tests add them with addAccount. */
    public static class Account {
        public final String login, password;
        public String givenname = "Erika", surname = "Muster", salutation = "Frau", custid, subscriptionnumber = "", email;
        public int accesslevel, maxDevices = 2, maxSessions = 1;
        public final Map<String, String> products = new LinkedHashMap<>();
        public final Map<String, String> devices = new LinkedHashMap<>(); // deviceID -> system
        public final List<String> blockedDevices = new ArrayList<>();
        final List<String> sessions = new ArrayList<>(); // oldest first; the last maxSessions are active

        Account(String login, String password, int accesslevel) {
            this.login = login;
            this.password = password;
            this.accesslevel = accesslevel;
            this.email = login;
            this.custid = String.valueOf(100000 + Math.abs(login.hashCode() % 900000));
        }
    }

    private static StandInServer running;

    private final Path data;
    private final HttpServer http;
    private final HttpsServer https;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final List<String> endedSessions = Collections.synchronizedList(new ArrayList<>());
    /** deviceRegister.php: device name -> push token, as the app sent them. */
    public final Map<String, String> pushDevices = new ConcurrentHashMap<>();
    /** What the contact form sent: its fields, and "picture" with the picture's size in bytes. */
    public final List<Map<String, String>> contactMessages = Collections.synchronizedList(new ArrayList<>());

    private StandInServer(Path data) throws Exception {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/server.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", this::handle);
            s.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
            s.start();
        }
    }

    /** Starts the server (one per JVM) on the data folder stubs/data. */
    public static synchronized StandInServer start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (running == null) {
            running = new StandInServer(Paths.get(System.getProperty("standin.data", "stubs/data")));
        }
        return running;
    }

    public synchronized void stop() {
        http.stop(0);
        https.stop(0);
        running = null;
    }

    // ------------------------------------------------------------------ test calls (portal accounts)

    public Account addAccount(String login, String password, int accesslevel) {
        Account a = new Account(login, password, accesslevel);
        accounts.put(login, a);
        return a;
    }

    /** Ends a session on the portal's side: evivaSessionValid then answers 5. */
    public void endSession(String sessionId) {
        endedSessions.add(sessionId);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                q.putAll(parseMultipart(body, type.substring(type.indexOf("boundary=") + 9)));
            } else {
                q.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            route(ex, path, q);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/dev_app/app/")) {
            switch (name) {
                case "getADData.php":
                    json(ex, new JSONObject(read("ads.json")));
                    return;
                case "deviceRegister.php":
                    boolean known = pushDevices.containsKey(q.get("name"));
                    pushDevices.put(q.get("name"), q.get("data"));
                    json(ex, new JSONObject().put("MSG", known ? "Gerät aktualisiert" : "Gerät registriert"));
                    return;
                case "getIssuesV3.php":
                    JSONArray list = new JSONArray();
                    for (JSONObject issue : issues()) list.put(issueJson(issue));
                    json(ex, new JSONObject().put("issues", list));
                    return;
                case "getHomepageConfig.php":
                    send(ex, 200, "application/json", read("homepage.json").getBytes(StandardCharsets.UTF_8));
                    return;
                case "getTicker.php":
                    json(ex, ticker());
                    return;
                case "getTitleImage.php":
                    JSONObject titleIssue = issue(Integer.parseInt(q.get("issueID")));
                    if (titleIssue == null) break;
                    send(ex, 200, "image/jpeg", pageJpeg(titleIssue, 0, "1".equals(q.get("blur"))));
                    return;
                case "getPackageV2.php":
                    JSONObject pkgIssue = issue(Integer.parseInt(q.get("issueid")));
                    json(ex, new JSONArray().put(pkgIssue == null ? new JSONObject().put("ERROR", "NOPACKAGEAVAILABLE")
                            : new JSONObject().put("packageName", "issue_" + pkgIssue.getInt("id") + "_" + q.get("packageType")).put("ERROR", JSONObject.NULL)));
                    return;
                case "SearchForElements.php":
                    json(ex, search(q));
                    return;
                case "getInfoDatav2.php":
                    Path info = data.resolve("info").resolve(q.get("info") + ".html");
                    if (!Files.exists(info)) break;
                    json(ex, new JSONObject().put("content", new String(Files.readAllBytes(info), StandardCharsets.UTF_8)));
                    return;
                case "getVideos.php":
                    json(ex, media("videos"));
                    return;
                case "getGalleries.php":
                    json(ex, media("galleries"));
                    return;
                case "getGalleryContent.php":
                    json(ex, galleryContent(q.get("mm"), q.get("ms")));
                    return;
                case "sendKontakt.php":
                    contactMessages.add(q);
                    json(ex, new JSONObject().put("MSG", "Nachricht erhalten"));
                    return;
            }
        } else if (path.startsWith("/dev_app/packagesV2/") && name.endsWith(".zip")) {
            String[] parts = name.replace(".zip", "").split("_");
            JSONObject issue = parts.length == 3 ? issue(Integer.parseInt(parts[1])) : null;
            if (issue != null) {
                send(ex, 200, "application/zip", packageZip(issue));
                return;
            }
        } else if (path.startsWith("/dev_app/pages/")) {
            // pages/<issue id>/<page id>.pdf|.jpg
            String[] parts = path.split("/");
            JSONObject issue = issue(Integer.parseInt(parts[3]));
            int page = issue == null ? -1 : Integer.parseInt(name.substring(0, name.indexOf('.'))) % 100 - 1;
            if (issue != null && page >= 0 && page < issue.getJSONArray("pages").length()) {
                if (name.endsWith(".pdf")) send(ex, 200, "application/pdf", pagePdf(issue, page));
                else send(ex, 200, "image/jpeg", pageJpeg(issue, page, false));
                return;
            }
        } else if (path.startsWith("/dev_app/images/")) {
            JSONObject element = element(Integer.parseInt(name.substring(0, name.indexOf('.'))));
            if (element != null) {
                send(ex, 200, "image/jpeg", pictureJpeg(element));
                return;
            }
        } else if (path.startsWith("/dev_app/media/") && name.endsWith(".jpg")) {
            // media/<title>.jpg: a video's or a gallery's picture
            send(ex, 200, "image/jpeg", pictureJpeg(new JSONObject().put("title", URLDecoder.decode(name.substring(0, name.length() - 4), StandardCharsets.UTF_8))));
            return;
        } else if (path.startsWith("/dev_app/ticker/")) {
            Path page = data.resolve("ticker").resolve(name);
            if (Files.exists(page)) {
                send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(page));
                return;
            }
        } else if (path.equals("/userlogin/portal/userlogin.php")) {
            send(ex, 200, "text/xml; charset=utf-8", login(q).getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.equals("/PortalDeviceManager/v2/request.php")) {
            json(ex, new JSONObject().put("response", deviceManager(q)));
            return;
        }
        send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ content

    private String read(String file) throws IOException {
        return new String(Files.readAllBytes(data.resolve(file)), StandardCharsets.UTF_8);
    }

    private List<JSONObject> issues() throws IOException, JSONException {
        JSONArray all = new JSONArray(read("issues.json"));
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) list.add(all.getJSONObject(i));
        return list;
    }

    private JSONObject issue(int id) throws IOException, JSONException {
        for (JSONObject issue : issues()) if (issue.getInt("id") == id) return issue;
        return null;
    }

    private JSONObject element(int id) throws IOException, JSONException {
        for (JSONObject issue : issues()) {
            JSONArray pages = issue.getJSONArray("pages");
            for (int p = 0; p < pages.length(); p++) {
                JSONArray elements = pages.getJSONObject(p).getJSONArray("elements");
                for (int e = 0; e < elements.length(); e++) {
                    if (elements.getJSONObject(e).getInt("id") == id) return elements.getJSONObject(e);
                }
            }
        }
        return null;
    }

    private static LocalDateTime pubdate(JSONObject issue) throws JSONException {
        return LocalDate.now().plusDays(issue.getInt("day")).atTime(5, 0);
    }

    private static String pageId(JSONObject issue, int page) throws JSONException {
        return String.valueOf(issue.getInt("id") * 100 + page + 1);
    }

    /** An issue as getIssuesV3.php and issuePageData.json list it. */
    private JSONObject issueJson(JSONObject issue) throws Exception {
        int id = issue.getInt("id");
        LocalDateTime pub = pubdate(issue);
        JSONArray beilagen = new JSONArray();
        for (int i = 0; i < issue.getJSONArray("beilagen").length(); i++) {
            beilagen.put(new JSONObject().put("id", issue.getJSONArray("beilagen").getInt(i)));
        }
        JSONArray pages = new JSONArray();
        for (int p = 0; p < issue.getJSONArray("pages").length(); p++) {
            String pid = pageId(issue, p);
            pages.put(new JSONObject().put("id", Integer.parseInt(pid))
                    .put("pdfFile", CONTENT + "pages/" + id + "/" + pid + ".pdf")
                    .put("jpegFile", CONTENT + "pages/" + id + "/" + pid + ".jpg")
                    .put("hash", md5(pagePdf(issue, p))).put("height", 297).put("width", 210).put("pageno", p + 1)
                    .put("section", issue.getJSONArray("pages").getJSONObject(p).getString("section")));
        }
        return new JSONObject().put("id", id).put("height", 297).put("width", 210).put("name", issue.getString("name"))
                .put("pubdate", pub.format(DATETIME))
                .put("valid", pub.toLocalDate().plusDays(issue.getInt("validDays")).atTime(23, 59, 59).format(DATETIME))
                .put("isBeilage", issue.getInt("issueType") == 1 ? 0 : 1).put("issueType", issue.getInt("issueType"))
                .put("beilagen", beilagen.toString()).put("paywall", issue.getBoolean("paywall")).put("pages", pages);
    }

    /** A page element with the fields of Models/PageElementModel (and SuchPage's pe_id). */
    private JSONObject elementJson(JSONObject issue, JSONObject e, int pageno, int weight) throws JSONException {
        String text = e.getString("text");
        String[] sentences = text.split("(?<=\\.) ");
        String image = e.optBoolean("image") ? CONTENT + "images/" + e.getInt("id") + ".jpg" : "";
        JSONArray box = e.getJSONArray("box");
        JSONObject json = new JSONObject().put("id", e.getInt("id")).put("pe_id", e.getInt("id"))
                .put("articleID", e.getInt("articleID")).put("onPageNo", pageno).put("weight", weight)
                .put("mmXBeg", box.getDouble(0)).put("mmYBeg", box.getDouble(1)).put("mmWidth", box.getDouble(2)).put("mmHeight", box.getDouble(3))
                .put("isAD", false).put("adTYPE", "").put("opttext", "")
                .put("elementimage", image).put("elementimagesize", image.isEmpty() ? "" : "400x300")
                .put("articletitle", "<p>" + e.getString("title") + "</p>").put("articlesubtitle", "<p>" + e.getString("subtitle") + "</p>")
                .put("articleteaser", sentences[0]).put("articlelargeteaser", sentences[0] + (sentences.length > 1 ? " " + sentences[1] : ""))
                .put("articletext", "<p>" + text + "</p>").put("rawtext", text)
                .put("editionpart", issue.getString("name")).put("section", e.getString("section")).put("editor", "Redaktion")
                .put("childelements", new JSONArray());
        if (!image.isEmpty()) {
            // the picture as a media child (articleID 0) for the article's gallery
            JSONObject media = new JSONObject(json.toString()).put("id", e.getInt("id") * 10 + 1).put("pe_id", e.getInt("id") * 10 + 1)
                    .put("articleID", 0).put("opttext", e.getString("title"));
            json.put("childelements", new JSONArray().put(media));
        }
        return json;
    }

    private byte[] packageZip(JSONObject issue) throws Exception {
        int id = issue.getInt("id");
        JSONObject sections = new JSONObject();
        JSONArray pages = issue.getJSONArray("pages");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int p = 0; p < pages.length(); p++) {
                put(zip, "PDFCache/" + id + "/" + pageId(issue, p) + ".pdf", pagePdf(issue, p));
                put(zip, "IMAGECache/" + id + "/" + pageId(issue, p) + ".jpg", pageJpeg(issue, p, false));
                JSONArray elements = pages.getJSONObject(p).getJSONArray("elements");
                for (int e = 0; e < elements.length(); e++) {
                    JSONObject element = elements.getJSONObject(e);
                    String section = element.getString("section");
                    if (!sections.has(section)) {
                        sections.put(section, new JSONObject().put("sort", sections.length() + 1).put("elements", new JSONArray()));
                    }
                    sections.getJSONObject(section).getJSONArray("elements").put(elementJson(issue, element, p + 1, e + 1));
                    if (element.optBoolean("image")) {
                        put(zip, "IMAGECache/" + id + "/" + element.getInt("id") + ".jpg", pictureJpeg(element));
                    }
                }
            }
            JSONObject issueJson = issueJson(issue);
            put(zip, "JSONCache/" + id + "/issuePageData.json",
                    new JSONObject().put("issues", new JSONArray().put(issueJson)).toString().getBytes(StandardCharsets.UTF_8));
            issueJson.remove("pages");
            put(zip, "JSONCache/" + id + "/issueArticleData.json",
                    issueJson.put("pageelements", sections).toString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    private JSONArray ticker() throws Exception {
        JSONArray source = new JSONArray(read("ticker.json"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject t = source.getJSONObject(i);
            LocalDateTime when = LocalDateTime.now().minusMinutes(t.getInt("minutesAgo"));
            list.put(new JSONObject().put("name", t.getString("name"))
                    .put("moddate", (int) when.atZone(java.time.ZoneId.systemDefault()).toEpochSecond())
                    .put("url", CONTENT + "ticker/" + t.getString("page"))
                    .put("date", when.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
                    .put("time", when.format(DateTimeFormatter.ofPattern("HH:mm")))
                    .put("datetime", when.format(DATETIME)));
        }
        return list;
    }

    /** The videos or galleries of media.json as the start page rows read them. */
    private JSONArray media(String kind) throws Exception {
        JSONArray source = new JSONObject(read("media.json")).getJSONArray(kind);
        JSONArray list = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject m = source.getJSONObject(i);
            JSONObject item = new JSONObject().put("guid", m.getString("guid")).put("name", m.getString("name"))
                    .put("description", m.getString("description")).put("img", picture(m.getString("name")));
            list.put(item.put("href", kind.equals("videos") ? m.getString("youtube")
                    : CONTENT + "galerie?mm=" + m.getString("mm") + "&ms=" + m.getString("ms")));
        }
        return list;
    }

    /** The pictures of the gallery with these keys. */
    private JSONArray galleryContent(String mm, String ms) throws Exception {
        JSONArray galleries = new JSONObject(read("media.json")).getJSONArray("galleries");
        JSONArray list = new JSONArray();
        for (int i = 0; i < galleries.length(); i++) {
            JSONObject g = galleries.getJSONObject(i);
            if (!g.getString("mm").equals(mm) || !g.getString("ms").equals(ms)) continue;
            JSONArray pictures = g.getJSONArray("pictures");
            for (int p = 0; p < pictures.length(); p++) {
                JSONObject picture = pictures.getJSONObject(p);
                list.put(new JSONObject().put("id", p + 1).put("title", picture.getString("title"))
                        .put("author", picture.getString("author")).put("url", picture(picture.getString("title"))));
            }
        }
        return list;
    }

    private static String picture(String title) {
        return CONTENT + "media/" + java.net.URLEncoder.encode(title, StandardCharsets.UTF_8).replace("+", "%20") + ".jpg";
    }

    /**
     * Searches title and text of every article (newest issue first) for the search text, within the
     * date range. Answers the window that starts at lastPageElementID (or at the first hit): one page
     * and the next hit; MOREAVAIL counts the hits after that page.
     */
    private JSONObject search(Map<String, String> q) throws Exception {
        String text = q.getOrDefault("searchtext", "").trim().toLowerCase(Locale.GERMAN);
        LocalDate from = q.containsKey("dateStart") ? LocalDate.parse(q.get("dateStart")) : LocalDate.MIN;
        LocalDate to = q.containsKey("dateEnd") ? LocalDate.parse(q.get("dateEnd")) : LocalDate.MAX;
        List<JSONObject> hits = new ArrayList<>();
        List<JSONObject> issues = issues();
        issues.sort((a, b) -> Integer.compare(b.optInt("day"), a.optInt("day")));
        for (JSONObject issue : issues) {
            LocalDate day = pubdate(issue).toLocalDate();
            if (text.isEmpty() || day.isBefore(from) || day.isAfter(to)) continue;
            JSONArray pages = issue.getJSONArray("pages");
            for (int p = 0; p < pages.length(); p++) {
                JSONArray elements = pages.getJSONObject(p).getJSONArray("elements");
                for (int e = 0; e < elements.length(); e++) {
                    JSONObject el = elements.getJSONObject(e);
                    if ((el.getString("title") + " " + el.getString("text")).toLowerCase(Locale.GERMAN).contains(text)) {
                        hits.add(elementJson(issue, el, p + 1, e + 1));
                    }
                }
            }
        }
        int start = 0;
        int anchor = (int) Double.parseDouble(q.getOrDefault("lastPageElementID", "0"));
        for (int i = 0; i < hits.size(); i++) if (hits.get(i).getInt("pe_id") == anchor) start = i;
        JSONArray window = new JSONArray();
        for (int i = start; i < Math.min(hits.size(), start + SEARCH_PAGE + 1); i++) window.put(hits.get(i));
        return new JSONObject().put("pageelements", window).put("MOREAVAIL", Math.max(0, hits.size() - start - SEARCH_PAGE));
    }

    // ------------------------------------------------------------------ made pictures and PDFs

    /** A page as the printed paper shows it: header, then a box with the title of each article. */
    private byte[] pageJpeg(JSONObject issue, int page, boolean blur) throws Exception {
        BufferedImage img = new BufferedImage(420, 594, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 420, 594);
        g.setColor(new Color(0x1565C0));
        g.fillRect(0, 0, 420, 40);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SERIF, Font.BOLD, 20));
        g.drawString(issue.getString("name") + "  " + (page + 1), 10, 28);
        JSONArray elements = issue.getJSONArray("pages").getJSONObject(page).getJSONArray("elements");
        g.setFont(new Font(Font.SERIF, Font.BOLD, 14));
        for (int e = 0; e < elements.length(); e++) {
            JSONArray box = elements.getJSONObject(e).getJSONArray("box");
            g.setColor(new Color(0xE3F2FD));
            g.fillRect(box.getInt(0) * 2, box.getInt(1) * 2, box.getInt(2) * 2, box.getInt(3) * 2);
            g.setColor(Color.BLACK);
            g.drawString(elements.getJSONObject(e).getString("title"), box.getInt(0) * 2 + 6, box.getInt(1) * 2 + 20);
        }
        g.dispose();
        if (blur) {
            BufferedImage small = new BufferedImage(42, 59, BufferedImage.TYPE_INT_RGB);
            small.createGraphics().drawImage(img, 0, 0, 42, 59, null);
            img.createGraphics().drawImage(small, 0, 0, 420, 594, null);
        }
        return jpeg(img);
    }

    private byte[] pictureJpeg(JSONObject element) throws Exception {
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x2E7D32));
        g.fillRect(0, 0, 400, 300);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.drawString(element.getString("title"), 12, 160);
        g.dispose();
        return jpeg(img);
    }

    private static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** A one-page PDF with the page's header and article titles. */
    private byte[] pagePdf(JSONObject issue, int page) throws Exception {
        StringBuilder text = new StringBuilder("BT /F1 18 Tf 40 800 Td (" + pdfText(issue.getString("name") + " - Seite " + (page + 1)) + ") Tj");
        JSONArray elements = issue.getJSONArray("pages").getJSONObject(page).getJSONArray("elements");
        for (int e = 0; e < elements.length(); e++) {
            text.append(" 0 -40 Td (").append(pdfText(elements.getJSONObject(e).getString("title"))).append(") Tj");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    // ------------------------------------------------------------------ portal: login

    private String login(Map<String, String> q) {
        Account account;
        String session;
        if ("get".equals(q.get("method"))) {
            session = q.get("sessionid");
            account = session == null ? null : sessions.get(session);
        } else {
            account = accounts.get(String.valueOf(q.get("username")));
            if (account == null || !account.password.equals(q.get("password"))) {
                account = null;
            }
            session = UUID.randomUUID().toString().replace("-", "");
            if (account != null) {
                sessions.put(session, account);
                account.sessions.add(session);
            }
        }
        if (account == null) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result code=\"401\"><message>Benutzername oder Passwort falsch</message></result>";
        }
        StringBuilder products = new StringBuilder();
        for (Map.Entry<String, String> p : account.products.entrySet()) {
            products.append("<product id=\"").append(xml(p.getKey())).append("\">").append(xml(p.getValue())).append("</product>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result code=\"200\">"
                + "<accesslevel>" + account.accesslevel + "</accesslevel><givenname>" + xml(account.givenname) + "</givenname>"
                + "<surname>" + xml(account.surname) + "</surname><salutation>" + xml(account.salutation) + "</salutation>"
                + "<custid>" + xml(account.custid) + "</custid><subscriptionnumber>" + xml(account.subscriptionnumber) + "</subscriptionnumber>"
                + "<login>" + xml(account.login) + "</login><email>" + xml(account.email) + "</email><session>" + session + "</session>"
                + "<products>" + products + "</products></result>";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ portal: device manager

    private JSONObject deviceManager(Map<String, String> q) throws JSONException {
        JSONObject args;
        try {
            args = new JSONObject(q.getOrDefault("args", "{}"));
        } catch (JSONException e) {
            return status(REQUEST_FAILURE);
        }
        String method = String.valueOf(q.get("methodName"));
        if (method.equals("getConfig")) {
            return status(REQUEST_SUCCESS).put("data", new JSONObject()
                    .put("lockTextA", "Dieses Gerät ist gesperrt.").put("lockTextB", "Bitte wenden Sie sich an den Leserservice.")
                    .put("callbackTextiOSBlocked", "Dieses Gerät ist für Ihr Konto gesperrt.")
                    .put("callbackTextiOSNoFree", "Die maximale Anzahl an Geräten für Ihr Konto ist erreicht.")
                    .put("callbackTextNoFreeSession", "Ihr Konto wird bereits auf einem anderen Gerät gelesen.")
                    .put("callbackTextSessionTransfer", "Die Sitzung wurde auf dieses Gerät übernommen."));
        }
        String sessionId = args.optString("sessionID");
        Account bySession = sessions.get(sessionId);
        switch (method) {
            case "evivaSessionValid":
                return status(REQUEST_SUCCESS).put("data", new JSONObject().put("statusValue",
                        bySession == null ? 2 : endedSessions.contains(sessionId) ? 5 : 1));
            case "evivaSessionResume":
                return status(bySession != null && !endedSessions.contains(sessionId) ? REQUEST_SUCCESS : REQUEST_FAILURE);
            case "epubValid":
                if (bySession == null || !bySession.login.equals(args.optString("username"))) return status(REQUEST_FAILURE);
                synchronized (bySession) {
                    int active = bySession.sessions.size() - bySession.sessions.indexOf(sessionId);
                    return status(active <= bySession.maxSessions ? REQUEST_SUCCESS : REQUEST_FAILURE);
                }
            case "evivaSessionTransfer":
                if (bySession == null || !bySession.login.equals(args.optString("username"))) return status(REQUEST_FAILURE);
                synchronized (bySession) {
                    bySession.sessions.remove(sessionId);
                    bySession.sessions.add(sessionId);
                }
                return status(REQUEST_SUCCESS);
        }
        Account account = accounts.get(args.optString("login"));
        if (account == null) return status(USER_NOT_FOUND);
        String device = args.optString("deviceID");
        synchronized (account) {
            switch (method) {
                case "isDeviceRegistered":
                    if (!account.devices.containsKey(device)) return status(DEVICE_NOT_FOUND);
                    return status(account.blockedDevices.contains(device) ? DEVICE_BLOCKED : REQUEST_SUCCESS);
                case "getNumDevicesLeft":
                    return status(REQUEST_SUCCESS).put("data", new JSONObject().put("numberOfDevicesLeft", Math.max(0, account.maxDevices - account.devices.size())));
                case "registerDevice":
                    if (account.devices.containsKey(device)) return status(DEVICE_ALREADY_REGISTERED);
                    if (account.devices.size() >= account.maxDevices) return status(DEVICE_MAX_REACHED);
                    account.devices.put(device, args.optString("deviceType"));
                    return status(REQUEST_SUCCESS);
                case "unregisterDevice":
                case "deleteDevice":
                    return status(account.devices.remove(device) != null ? REQUEST_SUCCESS : DEVICE_NOT_FOUND);
                case "getDevicesForUser":
                    JSONArray devices = new JSONArray();
                    for (Map.Entry<String, String> d : account.devices.entrySet()) {
                        devices.put(new JSONObject().put("deviceID", d.getKey()).put("system", d.getValue()));
                    }
                    return status(REQUEST_SUCCESS).put("data", new JSONObject().put("devices", devices));
            }
        }
        return status(REQUEST_FAILURE);
    }

    private static JSONObject status(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    // ------------------------------------------------------------------ helpers

    private static void json(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** multipart/form-data: text fields as they are, a file part as its size in bytes. */
    private static Map<String, String> parseMultipart(byte[] body, String boundary) {
        Map<String, String> map = new HashMap<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (head < 0 || nameAt < 0 || nameAt > head) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(head + 4, part.length() - 2);
            boolean file = part.substring(0, head).contains("filename=");
            map.put(name, file ? String.valueOf(value.length()) : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }
}
