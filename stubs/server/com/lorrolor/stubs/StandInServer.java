/*
 * Stand-in content server: it stands in, on this machine, for every outside service the app reads, so that
 * runs and tests work without the network.
 *  - The platform's own content server (addresses in the string resources; the path is the string's name):
 *    url_getBlogs (blogs RSS carrying the channel settings), url_getLatestBlogID and url_latest_blogid (latest
 *    post id), url_latest_blogdetails, url_getCategories, url_getRadioList, url_getLinks, url_getLiveEvents,
 *    /events (events JSON, https), url_appHome (the launcher's home JSON), url_radioStations, url_contrabandRadio,
 *    loginUrl, url_collector_regid (push-token collector), searchURL (JSON feed and search), url_getPhotos,
 *    url_getVideoChannels, url_youtubeEmbed, listenlive and VideoLiveURL (the default live stream) and the plain
 *    web pages the link settings name (site, buymusic, web_tab_url, ...).
 *  - Third-party services: an Audiomack-style API (/audiomack/v1/: track lists, play URLs), the YouTube Data API's
 *    playlistItems (/youtube/v3/, https), a SoundCloud-style API (/soundcloud/: token, resolve, user tracks, stream
 *    redirects), a Twitter-style timeline (url_getTwitterTimeline), Spreaker-style shows (/spreaker/show/<show>/episodes
 *    JSON and .../episodes/feed podcast RSS), Shoutcast-style live radio with ICY metadata (/stream/<station>), and the
 *    images and audio all of these name.
 * Every answer is computed from the request (account id and username, source slug, page, search term, track id,
 * playlist and page token, station, screen name) over the tables in data/ (tab-separated; {base} and {tls} in a
 * cell stand for this server's http and https address).
 * It listens on 127.0.0.1 only: http on 18080, https on 18443 with the self-signed certificate in standin.p12
 * (password "standin", SAN localhost and 127.0.0.1). Tests and the start command call startOnce(), which also makes
 * the JVM trust that certificate; stop() ends it; main() runs it alone until killed. -Dstandin.log=true prints each
 * request; -Dstandin.root=<dir> names the folder holding data/ and standin.p12 (default: stubs/server above the
 * working directory).
 */
package com.lorrolor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads every .tsv table under data/ and the tone audio into memory once, when the instance is
 * made, and then answers both loopback listeners through one dispatcher: Req splits the path into
 * decoded segments and merges query and form parameters, route chooses a handler by the first
 * segment, and the handler returns a Resp for send to write, or writes the answer itself and
 * returns null, as the live stream does. Handlers only read the loaded tables; the only shared
 * state a request writes is the push-token map, which all request threads share. The static fields
 * hold the single running instance and the single TLS context, which serves the https listener and
 * which startOnce installs for this JVM's https clients unless the standin.trusted property
 * already says yes. The volatile stopped flag, set by stop, ends open live streams.
 */
public final class StandInServer {
    public static final int HTTP_PORT = 18080;
    public static final int HTTPS_PORT = 18443;
    public static final String BASE = "http://localhost:" + HTTP_PORT;
    public static final String TLS_BASE = "https://localhost:" + HTTPS_PORT;
    private static final String MARKER = "stand-in content server";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final int BYTES_PER_SECOND = 4000; // data/audio/tone.mp3 is 32 kbit/s
    private static final int METAINT = 4000;          // ICY metadata after every second of audio
    private static final int PAGE_SIZE = 20;

    private static StandInServer running;
    private static SSLContext tls;

    private final Path root;
    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final byte[] tone;
    private HttpServer http;
    private HttpsServer https;
    private volatile boolean stopped;

    // ------------------------------------------------------------------ start, stop, trust

    /** Starts the server once per JVM (later calls do nothing) and makes the JVM trust its certificate. */
    public static synchronized void startOnce() {
        try {
            Path root = root();
            trustOwnCertificate(root);
            if (running != null) {
                return;
            }
            StandInServer server = new StandInServer(root);
            try {
                server.start();
                running = server;
            } catch (BindException e) {
                // another class loader of this JVM (a Robolectric sandbox) or another process serves it already
                if (!alreadyServing()) {
                    throw e;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.stopped = true;
            running.http.stop(0);
            running.https.stop(0);
            running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println(MARKER + " on " + BASE + "/ and " + TLS_BASE + "/ (data: " + root().resolve("data") + ")");
        Thread.currentThread().join();
    }

    private StandInServer(Path root) throws IOException {
        this.root = root;
        try (Stream<Path> files = Files.list(root.resolve("data"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".tsv")).collect(Collectors.toList())) {
                tables.put(file.getFileName().toString().replace(".tsv", ""), readTable(file));
            }
        }
        tone = Files.readAllBytes(root.resolve("data/audio/tone.mp3"));
    }

    // The servers are made on a daemon thread, so that their dispatcher threads do not keep a JVM alive
    private void start() throws Exception {
        Exception[] failure = new Exception[1];
        SSLContext context = tls(root); // here: the starter thread can't take the class lock startOnce holds
        Thread starter = new Thread(() -> {
            try {
                InetAddress loopback = InetAddress.getLoopbackAddress();
                http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 50);
                try {
                    https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 50);
                    https.setHttpsConfigurator(new HttpsConfigurator(context));
                } catch (Exception e) {
                    http.stop(0);
                    throw e;
                }
                java.util.concurrent.Executor pool = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stand-in request");
                    t.setDaemon(true);
                    return t;
                });
                for (HttpServer s : Arrays.asList(http, https)) {
                    s.createContext("/", this::handle);
                    s.setExecutor(pool);
                    s.start();
                }
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "stand-in start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private static boolean alreadyServing() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(MARKER);
            }
        } catch (IOException e) {
            return false;
        }
    }

    private static Path root() {
        String configured = System.getProperty("standin.root");
        if (configured != null) {
            return Paths.get(configured);
        }
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            if (Files.isDirectory(dir.resolve("stubs/server/data"))) {
                return dir.resolve("stubs/server");
            }
        }
        throw new IllegalStateException("stubs/server/data not found from " + Paths.get("").toAbsolutePath());
    }

    // One TLS context serves the https listener (its key) and this JVM's clients (trust in it besides the JVM's authorities)
    private static SSLContext tls(Path root) throws Exception {
        if (tls == null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(root.resolve("standin.p12"))) {
                ks.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            KeyStore own = KeyStore.getInstance(KeyStore.getDefaultType());
            own.load(null, null);
            own.setCertificateEntry("standin", ks.getCertificate("standin"));
            X509TrustManager mine = trustManager(own);
            X509TrustManager system = trustManager(null);
            X509TrustManager both = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    system.checkClientTrusted(chain, authType);
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        mine.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        system.checkServerTrusted(chain, authType);
                    }
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return Stream.concat(Arrays.stream(mine.getAcceptedIssuers()), Arrays.stream(system.getAcceptedIssuers()))
                            .toArray(X509Certificate[]::new);
                }
            };
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), new TrustManager[]{both}, null);
        }
        return tls;
    }

    // Makes HttpsURLConnection (and the default context) trust this server, and accept the name localhost
    private static void trustOwnCertificate(Path root) throws Exception {
        if ("yes".equals(System.getProperty("standin.trusted"))) {
            return;
        }
        SSLContext context = tls(root);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HostnameVerifier previous = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) ->
                host.equals("localhost") || host.equals("127.0.0.1") || previous.verify(host, session));
        System.setProperty("standin.trusted", "yes");
    }

    private static X509TrustManager trustManager(KeyStore ks) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    // ------------------------------------------------------------------ requests

    private static final class Req {
        final HttpExchange ex;
        final String method;
        final List<String> path = new ArrayList<>();
        final Map<String, String> params = new LinkedHashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.US);
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    path.add(decode(s));
                }
            }
            parse(ex.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            if (method.equals("POST") && !type.contains("json")) {
                parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
            }
        }

        private void parse(String query) {
            if (query == null) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.putIfAbsent(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }

        String seg(int i) {
            return i < path.size() ? path.get(i) : "";
        }

        String p(String... names) {
            for (String n : names) {
                String v = params.get(n);
                if (v != null && !v.isEmpty()) {
                    return v;
                }
            }
            return "";
        }

        int num(String name, int fallback) {
            try {
                return Integer.parseInt(p(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        boolean signed() {
            return header("Authorization").startsWith("OAuth ");
        }
    }

    private static final class Resp {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        Resp(int code, String type, String body) {
            this(code, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Resp with(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private void handle(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            if (Boolean.getBoolean("standin.log")) {
                System.out.println("[stand-in] " + r.method + " " + ex.getRequestURI());
            }
            Resp res = route(r);
            if (res != null) {
                send(r, res);
            }
        } catch (Exception e) {
            try {
                byte[] b = ("stand-in error: " + e).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(500, b.length);
                ex.getResponseBody().write(b);
            } catch (IOException ignored) {
                // headers already sent or client gone
            }
        } finally {
            ex.close();
        }
    }

    private static void send(Req r, Resp res) throws IOException {
        res.headers.forEach((k, v) -> r.ex.getResponseHeaders().set(k, v));
        if (res.type != null) {
            r.ex.getResponseHeaders().set("Content-Type", res.type);
        }
        if (r.method.equals("HEAD")) {
            r.ex.getResponseHeaders().set("Content-Length", String.valueOf(res.body.length));
            r.ex.sendResponseHeaders(res.code, -1);
        } else {
            r.ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
            r.ex.getResponseBody().write(res.body);
        }
    }

    private Resp route(Req r) throws Exception {
        switch (r.seg(0)) {
            case "": return new Resp(200, "text/plain; charset=utf-8", index());
            case "url_getBlogs": return blogs(r);
            case "url_getLatestBlogID":
            case "url_latest_blogid": return latestBlogId(r);
            case "url_latest_blogdetails": return blogDetails(r);
            case "url_getCategories": return categories(r);
            case "url_getRadioList": return radioList(r);
            case "url_getLinks": return links(r);
            case "url_getLiveEvents": return liveEvents(r);
            case "events": return events(r);
            case "url_appHome": return appHome(r);
            case "url_radioStations": return radioStations(r);
            case "url_contrabandRadio": return contrabandRadio(r);
            case "loginUrl": return login(r);
            case "url_collector_regid": return pushToken(r);
            case "searchURL": return search(r);
            case "url_getPhotos": return photos(r);
            case "url_getVideoChannels": return videoChannels(r);
            case "url_youtubeEmbed": return youtubeEmbed(r.seg(1));
            case "url_getTwitterTimeline": return timeline(r);
            case "audiomack": return audiomack(r);
            case "youtube": return youtube(r);
            case "soundcloud": return soundcloud(r);
            case "mixcloud": return mixcloud(r);
            case "spreaker": return spreaker(r);
            case "audio": return audio(r, r.seg(1).replaceAll("\\.[a-z0-9]+$", ""));
            case "images": return image(r.seg(1));
            case "news": return newsPage(r.seg(1));
            case "song": return songPage(r.seg(2));
            case "vi": return videoThumbnail(r.seg(1));
            case "stream": return stream(r, row("stations", "id", r.seg(1)));
            case "listenlive":
            case "VideoLiveURL": return stream(r, first(rows("stations", s -> has(s.get("lists"), "radiolist"))));
            default: return page(r.seg(0));
        }
    }

    private String index() {
        return MARKER + "\n"
                + "platform: /url_getBlogs /url_getLatestBlogID /url_latest_blogid /url_latest_blogdetails /url_getCategories"
                + " /url_getRadioList /url_getLinks /url_getLiveEvents /events (https) /url_appHome /url_radioStations"
                + " /url_contrabandRadio /loginUrl /url_collector_regid /searchURL /url_getPhotos /url_getVideoChannels"
                + " /url_youtubeEmbed/<videoId> /listenlive /VideoLiveURL /news/<blogid> /song/<artist>/<slug> /<page name>\n"
                + "third party: /audiomack/v1/artist/<slug>/uploads?page= /audiomack/v1/music/play/<id>"
                + " /youtube/v3/playlistItems (https) /soundcloud/{oauth2/token,resolve,users/<id>/tracks,tracks/<id>/stream}"
                + " /mixcloud/<user>/cloudcasts/"
                + " /url_getTwitterTimeline?screen_name= /spreaker/show/<show>/episodes[/feed] /stream/<station>\n"
                + "files: /images/<name> /vi/<videoId>/default.jpg /audio/<id>.mp3\n";
    }

    // ------------------------------------------------------------------ platform: XML feeds

    /** The account named by the request (id and/or username), or null. */
    private String owner(Req r) {
        String id = r.p("id", "userid", "user_id");
        String name = r.p("username");
        if (id.isEmpty() && name.isEmpty()) {
            return null;
        }
        Map<String, String> user = first(rows("users", u ->
                (id.isEmpty() || id.equals(u.get("userid"))) && (name.isEmpty() || name.equalsIgnoreCase(u.get("username")))));
        return user == null ? null : user.get("username");
    }

    private static Resp noAccount(Req r) {
        return new Resp(404, "text/plain", "no account id=" + r.p("id") + " username=" + r.p("username"));
    }

    private List<Map<String, String>> blogRows(String owner) {
        List<Map<String, String>> list = rows("blogs", b -> owner.equals(b.get("username")));
        list.sort(Comparator.comparingInt((Map<String, String> b) -> Integer.parseInt(b.get("blogid"))).reversed());
        return list;
    }

    private Resp blogs(Req r) {
        String owner = owner(r);
        if (owner == null) {
            return noAccount(r);
        }
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
        Map<String, String> values = new LinkedHashMap<>();
        Map<String, StringBuilder> attrs = new HashMap<>();
        for (Map<String, String> s : rows("channel", c -> owner.equals(c.get("username")))) {
            String[] key = s.get("key").split(":", 2);
            values.putIfAbsent(key[0], "");
            if (key.length == 2) {
                attrs.computeIfAbsent(key[0], k -> new StringBuilder())
                        .append(' ').append(key[1]).append("=\"").append(esc(s.get("value"))).append('"');
            } else {
                values.put(key[0], s.get("value"));
            }
        }
        values.forEach((elem, value) -> x.append('<').append(elem).append(attrs.getOrDefault(elem, new StringBuilder()))
                .append('>').append(esc(value)).append("</").append(elem).append(">\n"));
        for (Map<String, String> b : blogRows(owner)) {
            x.append("<item>");
            for (String k : new String[]{"blogid", "title", "link", "pubDate"}) {
                element(x, k, b.get(k));
            }
            element(x, "description", b.get("description")); // escaped, not CDATA: kxml calls CDATA-only text whitespace
            element(x, "image", b.get("image"));
            element(x, "categoryid", b.get("categoryid"));
            x.append("</item>\n");
        }
        return xml(x.append("</channel>\n</rss>\n"));
    }

    private Resp latestBlogId(Req r) {
        String owner = owner(r);
        if (owner == null) {
            return noAccount(r);
        }
        List<Map<String, String>> list = blogRows(owner);
        return new Resp(200, "text/plain", list.isEmpty() ? "0" : list.get(0).get("blogid"));
    }

    // "title;;;text" of the post named by blogid (the newest one without it)
    private Resp blogDetails(Req r) {
        String owner = owner(r);
        if (owner == null) {
            return noAccount(r);
        }
        List<Map<String, String>> list = blogRows(owner);
        Map<String, String> b = r.p("blogid").isEmpty() ? first(list) : first(list.stream()
                .filter(x -> x.get("blogid").equals(r.p("blogid"))).collect(Collectors.toList()));
        if (b == null) {
            return new Resp(404, "text/plain", "no post " + r.p("blogid"));
        }
        String text = b.get("description").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return new Resp(200, "text/plain; charset=utf-8", b.get("title") + ";;;" + text);
    }

    private Resp categories(Req r) {
        String owner = owner(r);
        if (owner == null) {
            return noAccount(r);
        }
        StringBuilder x = rssStart("Categories");
        for (Map<String, String> c : rows("categories", c -> owner.equals(c.get("username")))) {
            x.append("<item>");
            element(x, "categoryid", c.get("categoryid"));
            element(x, "category", c.get("category"));
            x.append("</item>\n");
        }
        return xml(rssEnd(x));
    }

    private Resp radioList(Req r) {
        String owner = owner(r);
        if (owner == null) {
            return noAccount(r);
        }
        StringBuilder x = rssStart("Radio");
        for (Map<String, String> s : stations(owner, "radiolist")) {
            x.append("<item>");
            element(x, "id", s.get("id"));
            element(x, "name", s.get("name"));
            element(x, "streamurl", BASE + "/stream/" + s.get("id"));
            element(x, "pic", BASE + "/images/" + s.get("image") + "-s.jpg");
            x.append("</item>\n");
        }
        return xml(rssEnd(x));
    }

    private Resp links(Req r) {
        String owner = owner(r);
        if (owner == null) {
            return noAccount(r);
        }
        List<Map<String, String>> list = rows("links", l -> owner.equals(l.get("username")));
        list.sort(Comparator.comparing((Map<String, String> l) -> parseDate(l.get("lastmod"))).reversed());
        StringBuilder x = rssStart("Links");
        for (Map<String, String> l : list) {
            x.append("<item>");
            element(x, "linkid", l.get("linkid"));
            element(x, "links", l.get("links"));
            element(x, "lastmod", l.get("lastmod"));
            element(x, "linkslabel", l.get("linkslabel"));
            x.append("</item>\n");
        }
        return xml(rssEnd(x));
    }

    // Live events not yet ended, soonest first; each item's elements are the keys of the app's event map
    private Resp liveEvents(Req r) {
        String owner = owner(r);
        if (owner == null) {
            return noAccount(r);
        }
        long now = System.currentTimeMillis();
        List<Map<String, String>> list = rows("liveevents", e -> owner.equals(e.get("username")) && when(e.get("event_end"), now) > now);
        list.sort(Comparator.comparingLong(e -> when(e.get("event_start"), now)));
        StringBuilder x = rssStart("Live events");
        for (Map<String, String> e : list) {
            x.append("<item>");
            for (String k : new String[]{"id", "event_name", "event_desc", "event_pic", "event_background", "event_text_color", "event_url"}) {
                element(x, k, e.get(k));
            }
            element(x, "event_start", date("EEE, d MMM yyyy HH:mm:ss z", when(e.get("event_start"), now)));
            element(x, "event_end", date("EEE, d MMM yyyy HH:mm:ss z", when(e.get("event_end"), now)));
            x.append("</item>\n");
        }
        return xml(rssEnd(x));
    }

    // ------------------------------------------------------------------ platform: JSON

    // Upcoming events of the account, soonest first: {"response":{"events":[...]}}
    private Resp events(Req r) {
        String owner = owner(r);
        if (owner == null) {
            return noAccount(r);
        }
        long now = System.currentTimeMillis();
        List<Map<String, String>> list = rows("events", e -> owner.equals(e.get("username")) && when(e.get("event_start"), now) > now);
        list.sort(Comparator.comparingLong(e -> when(e.get("event_start"), now)));
        List<Object> events = new ArrayList<>();
        for (Map<String, String> e : list) {
            events.add(obj("event_title", e.get("event_title"),
                    "event_start", date("EEE, d MMM yyyy HH:mm z", when(e.get("event_start"), now)),
                    "event_location", e.get("event_location"), "event_phone", e.get("event_phone"),
                    "event_image", e.get("event_image"), "event_desc", e.get("event_desc")));
        }
        return json(200, obj("response", obj("events", events)));
    }

    // The launcher's home: slides and buttons composed from the tracks, videos and stations they name
    private Resp appHome(Req r) {
        if (!r.signed()) {
            return json(401, obj("error", "OAuth header required"));
        }
        Map<String, Object> home = obj("main", new ArrayList<>(), "buttons", new ArrayList<>(), "radio", new ArrayList<>());
        for (Map<String, String> h : table("apphome")) {
            @SuppressWarnings("unchecked")
            List<Object> section = (List<Object>) home.get(h.get("section"));
            String type = h.get("type");
            String art = BASE + "/images/" + h.get("image") + ".png";
            if (h.get("section").equals("buttons")) {
                section.add(obj("id", Integer.parseInt(type), "title", h.get("title"), "artwork_url", art));
                continue;
            }
            Map<String, Object> slide = obj("type", type, "artwork_url", art, "slider_title", h.get("title"));
            if (type.equals("1") || type.equals("2")) {
                Map<String, String> t = row("tracks", "id", h.get("ref"));
                if (t == null) {
                    continue;
                }
                slide.putAll(obj("value", t.get("id"), "title", t.get("title"), "artist_name", t.get("artist"),
                        "track_type", t.get("songs").isEmpty() ? "0" : "1"));
                if (!t.get("songs").isEmpty()) {
                    slide.put("tracks", songs(t));
                }
            } else if (type.equals("3")) {
                Map<String, String> v = row("videos", "videoId", h.get("ref"));
                if (v == null) {
                    continue;
                }
                slide.putAll(obj("value", v.get("videoId"), "title", v.get("title")));
            } else if (type.equals("5")) {
                Map<String, String> s = row("stations", "id", h.get("ref"));
                if (s == null) {
                    continue;
                }
                slide.putAll(obj("value", BASE + "/stream/" + s.get("id"), "id", s.get("id"), "title", s.get("name")));
            } else {
                slide.put("value", h.get("ref"));
            }
            section.add(slide);
        }
        return json(200, home);
    }

    // Affiliate stations (of the account, when the request names one): {"response":{"radiolist":[...]}}
    private Resp radioStations(Req r) {
        String owner = owner(r);
        List<Object> list = new ArrayList<>();
        for (Map<String, String> s : stations(owner, "affiliate")) {
            list.add(obj("rid", s.get("id"), "name", s.get("name"), "streamurl", BASE + "/stream/" + s.get("id"),
                    "radio_image", BASE + "/images/" + s.get("image") + ".png"));
        }
        return json(200, obj("response", obj("radiolist", list)));
    }

    // The radio rotation, starting with the track of the current hour: {"results":[...]}
    private Resp contrabandRadio(Req r) {
        List<Map<String, String>> list = rows("tracks", t -> has(t.get("lists"), "contraband-radio"));
        List<Object> results = new ArrayList<>();
        int start = list.isEmpty() ? 0 : (int) (System.currentTimeMillis() / 3_600_000L % list.size());
        for (int i = 0; i < list.size(); i++) {
            results.add(feedItem(list.get((start + i) % list.size())));
        }
        return json(200, obj("results", results));
    }

    private Resp login(Req r) throws Exception {
        if (!r.method.equals("POST")) {
            return json(405, obj("result", "failure", "message", "POST username and password"));
        }
        Map<String, String> u = first(rows("users", x ->
                x.get("username").equalsIgnoreCase(r.p("username")) && x.get("password").equals(r.p("password"))));
        if (u == null) {
            return json(200, obj("result", "failure", "message", "Invalid username or password"));
        }
        return json(200, obj("result", "success", "ID", u.get("userid"), "token", sha1(u.get("userid") + ":" + u.get("username"))));
    }

    // Collects a device's push token (form deviceid, regid, userid; header BVAPPNAME); a GET with the same
    // header and deviceid, userid answers the token collected for that device
    private Resp pushToken(Req r) {
        String device = r.header("BVAPPNAME") + "/" + r.p("userid") + "/" + r.p("deviceid");
        if (r.method.equals("GET") && pushTokens.containsKey(device)) {
            return new Resp(200, "text/plain", pushTokens.get(device));
        }
        if (!r.method.equals("POST") || r.p("deviceid").isEmpty() || r.p("regid").isEmpty()) {
            return json(400, obj("result", "failure", "message", "POST deviceid and regid"));
        }
        pushTokens.put(device, r.p("regid"));
        return json(200, obj("result", "success", "devices", pushTokens.size()));
    }

    // JSON feed over the catalogue: track_id (a track, or the tape holding that song), q/search/term, source; page, limit
    private Resp search(Req r) {
        String id = r.p("track_id", "id");
        String q = r.p("q", "search", "term", "query").toLowerCase(Locale.US);
        String source = r.p("source", "list");
        List<Map<String, String>> list = rows("tracks", t ->
                (id.isEmpty() || id.equals(t.get("id")) || has(t.get("songs").replaceAll(":[^|]*", "").replace('|', ','), id))
                        && (q.isEmpty() || (t.get("title") + " " + t.get("artist") + " " + t.get("songs")).toLowerCase(Locale.US).contains(q))
                        && (source.isEmpty() || has(t.get("lists"), source)));
        list.sort(Comparator.comparingLong((Map<String, String> t) -> Long.parseLong(t.get("released"))).reversed());
        List<Object> results = new ArrayList<>();
        for (Map<String, String> t : page(list, r.num("page", 1), r.num("limit", PAGE_SIZE))) {
            results.add(feedItem(t));
        }
        return json(200, obj("results", results));
    }

    // Photo gallery: {"photos":[{"title","url"}]} (of the account, when the request names one)
    private Resp photos(Req r) {
        String owner = owner(r);
        List<Object> list = new ArrayList<>();
        for (Map<String, String> p : rows("photos", x -> owner == null || owner.equals(x.get("username")))) {
            list.add(obj("title", p.get("title"), "url", BASE + "/images/" + p.get("image") + ".png"));
        }
        return json(200, obj("photos", list));
    }

    // Video channels: {"channels":[{"title","playlistId"}]}, the playlists that hold videos
    private Resp videoChannels(Req r) {
        String owner = owner(r);
        List<Object> list = new ArrayList<>();
        for (Map<String, String> p : rows("playlists", x -> (owner == null || owner.equals(x.get("username")))
                && row("videos", "playlist", x.get("playlistId")) != null)) {
            list.add(obj("title", p.get("title"), "playlistId", p.get("playlistId")));
        }
        return json(200, obj("channels", list));
    }

    // The embedded player page of a video (its poster, title and description)
    private Resp youtubeEmbed(String videoId) {
        Map<String, String> v = row("videos", "videoId", videoId);
        if (v == null) {
            return new Resp(404, "text/plain", "no video " + videoId);
        }
        // The YouTube embed page plays the video, but this page has no player: it shows only the
        // poster image, the title and the description, so nothing plays.
        return new Resp(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + esc(v.get("title"))
                + "</title></head><body style=\"margin:0;background:#000;color:#fff\"><img style=\"width:100%\" src=\"" + BASE + "/vi/"
                + esc(videoId) + "/hqdefault.jpg\"><h3>" + esc(v.get("title")) + "</h3><p>" + esc(v.get("description")) + "</p></body></html>");
    }

    // An account's tweets, newest first (screen_name, count): [{"id_str","created_at","text","user"}]
    private Resp timeline(Req r) {
        // Only the "OAuth " prefix of the Authorization header is checked, so any signature
        // passes, unlike the Twitter API, which rejects a request whose OAuth signature does not
        // verify.
        if (!r.signed()) {
            return json(401, obj("errors", List.of(obj("code", 215, "message", "Bad Authentication data."))));
        }
        String name = r.p("screen_name");
        List<Map<String, String>> list = rows("tweets", t -> t.get("screen_name").equalsIgnoreCase(name));
        if (list.isEmpty()) {
            return json(404, obj("errors", List.of(obj("code", 34, "message", "Sorry, that page does not exist."))));
        }
        List<Object> tweets = new ArrayList<>();
        // count is taken as given with no upper bound, unlike the Twitter timeline API, which
        // returns at most 200 tweets per request.
        for (Map<String, String> t : list.subList(0, Math.min(list.size(), r.num("count", 20)))) {
            tweets.add(obj("id_str", t.get("id"), "created_at", t.get("created_at"), "text", t.get("text"),
                    "user", obj("screen_name", t.get("screen_name"))));
        }
        return json(200, tweets);
    }

    // ------------------------------------------------------------------ third party

    // Audiomack-style (/audiomack/v1/): GET artist/<slug>/uploads?page=N ({"results":[]} past the end), POST music/play/<id> (a JSON string)
    private Resp audiomack(Req r) {
        // As with the Twitter-style timeline, only the "OAuth " prefix is checked and no signature
        // is verified, whereas the Audiomack API rejects a request that is not properly signed.
        if (!r.signed()) {
            return json(401, obj("errorcode", 1001, "message", "OAuth header required"));
        }
        if (r.seg(2).equals("artist") && r.seg(4).equals("uploads")) {
            String slug = r.seg(3);
            List<Map<String, String>> list = rows("tracks", t -> has(t.get("lists"), slug));
            if (list.isEmpty() && row("artists", "slug", slug) == null) {
                return json(404, obj("errorcode", 1004, "message", "Artist not found: " + slug));
            }
            List<Object> results = new ArrayList<>();
            for (Map<String, String> t : page(list, r.num("page", 1), r.num("limit", PAGE_SIZE))) {
                Map<String, String> a = artist(t.get("uploader"));
                Map<String, Object> item = obj("id", t.get("id"), "title", t.get("title"), "artist", t.get("artist"),
                        "image", img(t), "url_slug", t.get("url_slug"), "duration", t.get("duration"),
                        "released", t.get("released"), "updated", t.get("released"), "uploaded", t.get("released"),
                        "buy_link", t.get("buy_link"),
                        "uploader", obj("image", BASE + "/images/" + a.get("image") + ".png", "name", a.get("name"), "url_slug", a.get("slug")));
                if (!t.get("songs").isEmpty()) {
                    item.put("tracks", songs(t));
                }
                results.add(item);
            }
            return json(200, obj("results", results));
        }
        if (r.seg(2).equals("music") && r.seg(3).equals("play")) {
            if (!r.method.equals("POST")) {
                return json(405, obj("errorcode", 1002, "message", "POST required"));
            }
            if (!isAudio(r.seg(4))) {
                return json(404, obj("errorcode", 1004, "message", "Song not found: " + r.seg(4)));
            }
            return json(200, BASE + "/audio/" + r.seg(4) + ".mp3");
        }
        return json(404, obj("errorcode", 1000, "message", "Unknown method " + r.path));
    }

    // YouTube Data API (/youtube/v3/) playlistItems: playlistId, maxResults (default 5, at most 50), pageToken
    private Resp youtube(Req r) {
        if (!r.seg(2).equals("playlistItems")) {
            return json(404, obj("error", obj("code", 404, "message", "Not found")));
        }
        // Any non-empty key passes, unlike the YouTube Data API, which rejects a key it does not
        // recognise.
        if (r.p("key").isEmpty()) {
            return json(403, obj("error", obj("code", 403, "message", "The request is missing a valid API key.")));
        }
        String playlist = r.p("playlistId");
        List<Map<String, String>> list = rows("videos", v -> v.get("playlist").equals(playlist));
        if (list.isEmpty()) {
            return json(404, obj("error", obj("code", 404, "message", "The playlist identified with the request's playlistId parameter cannot be found.")));
        }
        // Out-of-range values are clamped here, so maxResults=0 gives one item (max(1, min(50, 0))
        // = 1), although the YouTube Data API accepts 0. An unparsable value falls back to the
        // default of 5.
        int max = Math.max(1, Math.min(50, r.num("maxResults", 5)));
        // Page tokens here are "P" followed by the zero-based offset of the first item, so P10
        // starts at item 10 and any other token starts at item 0. The YouTube Data API hands out
        // opaque tokens instead.
        int offset = r.p("pageToken").matches("P\\d+") ? Integer.parseInt(r.p("pageToken").substring(1)) : 0;
        List<Object> items = new ArrayList<>();
        for (int i = offset; i < Math.min(list.size(), offset + max); i++) {
            Map<String, String> v = list.get(i);
            String thumbs = BASE + "/vi/" + v.get("videoId") + "/";
            items.add(obj("kind", "youtube#playlistItem", "id", playlist + "." + i,
                    "snippet", obj("publishedAt", v.get("publishedAt"), "title", v.get("title"), "description", v.get("description"),
                            "thumbnails", obj("default", obj("url", thumbs + "default.jpg", "width", 120, "height", 90),
                                    "medium", obj("url", thumbs + "mqdefault.jpg", "width", 320, "height", 180),
                                    "high", obj("url", thumbs + "hqdefault.jpg", "width", 480, "height", 360)),
                            "playlistId", playlist, "position", i,
                            "resourceId", obj("kind", "youtube#video", "videoId", v.get("videoId")))));
        }
        Map<String, Object> answer = obj("kind", "youtube#playlistItemListResponse");
        if (offset + max < list.size()) {
            answer.put("nextPageToken", "P" + (offset + max));
        }
        if (offset > 0) {
            answer.put("prevPageToken", "P" + Math.max(0, offset - max));
        }
        answer.put("pageInfo", obj("totalResults", list.size(), "resultsPerPage", max));
        answer.put("items", items);
        return json(200, answer);
    }

    // SoundCloud-style (/soundcloud/): POST oauth2/token, resolve?url=, users/<id>/tracks?limit=, tracks/<id>/stream (302 to the audio)
    private Resp soundcloud(Req r) throws Exception {
        String what = r.seg(1);
        if (what.equals("tracks") && r.seg(3).equals("stream")) {
            if (!isAudio(r.seg(2))) {
                return json(404, obj("errors", List.of(obj("error_message", "404 - Not Found"))));
            }
            return new Resp(302, "application/json", "{}").with("Location", BASE + "/audio/" + r.seg(2) + ".mp3");
        }
        if (what.equals("oauth2") && r.seg(2).equals("token")) {
            if (!r.method.equals("POST") || r.p("client_id").isEmpty()) {
                return json(401, obj("error", "invalid_client"));
            }
            // No client secret or grant type is checked, and the token depends only on the client
            // id, so the same id always gets the same "sc-" token. The SoundCloud token endpoint
            // requires the client secret and the grant type.
            return json(200, obj("access_token", token(r.p("client_id")), "expires_in", 3600, "scope", "",
                    "refresh_token", sha1("refresh:" + r.p("client_id"))));
        }
        String auth = r.header("Authorization").replaceFirst("^OAuth ", "");
        // No token is looked up: any "sc-" text with at least one more character, after an
        // optional "OAuth " prefix, is accepted, as is any non-empty client_id. SoundCloud accepts
        // only tokens it has issued.
        if (r.p("client_id").isEmpty() && !(auth.startsWith("sc-") && auth.length() > 3)) {
            return json(401, obj("errors", List.of(obj("error_message", "401 - Unauthorized"))));
        }
        if (what.equals("resolve")) {
            String slug = r.p("url").replaceFirst("^https?://(www\\.)?soundcloud\\.com/", "").replaceAll("/.*", "");
            Map<String, String> a = row("artists", "slug", slug);
            return a == null ? json(404, obj("errors", List.of(obj("error_message", "404 - Not Found")))) : json(200, scUser(a));
        }
        if (what.equals("users")) {
            Map<String, String> a = row("artists", "id", r.seg(2));
            if (a == null) {
                return json(404, obj("errors", List.of(obj("error_message", "404 - Not Found"))));
            }
            if (!r.seg(3).equals("tracks")) {
                return json(200, scUser(a));
            }
            List<Map<String, String>> list = rows("tracks", t -> t.get("uploader").equals(a.get("slug")));
            list.sort(Comparator.comparingLong((Map<String, String> t) -> Long.parseLong(t.get("released"))).reversed());
            List<Object> tracks = new ArrayList<>();
            for (Map<String, String> t : list.subList(0, Math.min(list.size(), r.num("limit", 50)))) {
                // Every track is marked downloadable and streamable and gets an empty description,
                // whatever its row holds. On SoundCloud, these values are the uploader's settings.
                tracks.add(obj("id", Long.parseLong(t.get("id")), "kind", "track", "title", t.get("title"), "description", "",
                        "duration", Long.parseLong(t.get("duration")) * 1000, "artwork_url", BASE + "/images/" + t.get("image") + "-large.jpg",
                        "user", scUser(a), "purchase_url", t.get("buy_link"),
                        "created_at", date("yyyy/MM/dd HH:mm:ss +0000", Long.parseLong(t.get("released")) * 1000),
                        "permalink_url", "http://soundcloud.com/" + a.get("slug") + "/" + t.get("url_slug"),
                        "stream_url", BASE + "/soundcloud/tracks/" + t.get("id") + "/stream",
                        "download_url", BASE + "/audio/" + t.get("id") + ".mp3", "downloadable", true, "streamable", true));
            }
            return json(200, tracks);
        }
        return json(404, obj("errors", List.of(obj("error_message", "404 - Not Found"))));
    }

    // Mixcloud-style (/mixcloud/): <user>/cloudcasts/ = the shows the artist uploaded, newest first: {"data":[...]}
    private Resp mixcloud(Req r) {
        Map<String, String> a = row("artists", "slug", r.seg(1));
        if (a == null || !r.seg(2).equals("cloudcasts")) {
            return json(404, obj("error", obj("type", "NotFoundError", "message", "The requested object does not exist")));
        }
        List<Map<String, String>> list = rows("tracks", t -> t.get("uploader").equals(a.get("slug")));
        list.sort(Comparator.comparingLong((Map<String, String> t) -> Long.parseLong(t.get("released"))).reversed());
        String avatar = BASE + "/images/" + a.get("image") + ".png";
        Map<String, Object> user = obj("key", "/" + a.get("slug") + "/", "username", a.get("slug"), "name", a.get("name"),
                "pictures", obj("thumbnail", avatar, "320wx320h", avatar, "640wx640h", avatar));
        List<Object> data = new ArrayList<>();
        // The offset is rounded down to a whole page and limit is ignored. For example, offset=25
        // becomes page 25/20+1 = 2, so the answer holds items 20 to 39, while Mixcloud would start
        // at item 25 and honour limit. No paging links are returned either.
        for (Map<String, String> t : page(list, r.num("offset", 0) / PAGE_SIZE + 1, PAGE_SIZE)) {
            String art = img(t);
            data.add(obj("key", "/" + a.get("slug") + "/" + t.get("url_slug") + "/", "url", "https://www.mixcloud.com/" + a.get("slug") + "/" + t.get("url_slug") + "/",
                    "slug", t.get("url_slug"), "name", t.get("title"), "audio_length", Long.parseLong(t.get("duration")),
                    "created_time", date("yyyy-MM-dd'T'HH:mm:ss'Z'", Long.parseLong(t.get("released")) * 1000),
                    "user", user, "pictures", obj("thumbnail", art, "320wx320h", art, "640wx640h", art)));
        }
        return json(200, obj("data", data));
    }

    // Spreaker-style show: show/<show>/episodes (JSON, live first, then newest) and show/<show>/episodes/feed (podcast RSS)
    private Resp spreaker(Req r) {
        String show = r.seg(2);
        List<Map<String, String>> list = rows("spreaker", e -> e.get("show").equals(show));
        if (!r.seg(1).equals("show") || !r.seg(3).equals("episodes") || list.isEmpty()) {
            return json(404, obj("response", obj("error", obj("code", 404, "messages", List.of("Not found")))));
        }
        list.sort(Comparator.comparing((Map<String, String> e) -> !e.get("type").equals("LIVE"))
                .thenComparing(e -> parseDate(e.get("published")), Comparator.reverseOrder()));
        if (r.seg(4).equals("feed")) {
            StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\""
                    + " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n<channel>\n");
            element(x, "title", list.get(0).get("show_title") + " | Spreaker");
            element(x, "link", BASE + "/spreaker/show/" + show);
            x.append("<itunes:image href=\"").append(BASE).append("/images/header-radio.png\"/>\n");
            for (Map<String, String> e : list) {
                if (e.get("type").equals("LIVE")) {
                    continue; // not recorded yet
                }
                String audio = BASE + "/audio/" + e.get("episode_id") + ".mp3";
                x.append("<item>");
                element(x, "title", e.get("title"));
                element(x, "link", BASE + "/spreaker/episode/" + e.get("episode_id"));
                element(x, "guid", BASE + "/spreaker/episode/" + e.get("episode_id"));
                element(x, "pubDate", e.get("published"));
                element(x, "dc:creator", e.get("show_title"));
                element(x, "itunes:author", e.get("show_title"));
                element(x, "itunes:duration", e.get("duration"));
                x.append("<itunes:image href=\"").append(BASE).append("/images/art-radio.png\"/>");
                x.append("<enclosure url=\"").append(audio).append("\" length=\"").append(tone.length).append("\" type=\"audio/mpeg\"/>");
                x.append("</item>\n");
            }
            return xml(x.append("</channel>\n</rss>\n"));
        }
        List<Object> results = new ArrayList<>();
        for (Map<String, String> e : list) {
            results.add(obj("episode_id", Long.parseLong(e.get("episode_id")), "type", e.get("type"), "title", e.get("title"),
                    "duration", Long.parseLong(e.get("duration")) * 1000,
                    "published_at", date("yyyy-MM-dd HH:mm:ss", parseDate(e.get("published")).getTime()),
                    "author", obj("fullname", e.get("show_title"), "description", e.get("author_description")),
                    "playback_url", BASE + "/audio/" + e.get("episode_id") + ".mp3"));
        }
        // next_url is always null, so every episode of the show comes back in one page, while
        // Spreaker splits long episode lists into pages and links to the next one.
        return json(200, obj("response", obj("pager", obj("results", results, "next_url", null))));
    }

    // ------------------------------------------------------------------ media

    // Live radio: endless mp3 at its bit rate (after a 2 s burst); with "Icy-MetaData: 1" a StreamTitle block every METAINT bytes
    private Resp stream(Req r, Map<String, String> station) throws IOException {
        if (station == null) {
            return new Resp(404, "text/plain", "no station " + r.seg(1));
        }
        // Every station loops the same tone bytes; stations differ only in their icy-name and in
        // the StreamTitle from their own playlist. A Shoutcast server sends each station's own
        // audio.
        boolean icy = r.header("Icy-MetaData").equals("1");
        r.ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        r.ex.getResponseHeaders().set("icy-name", station.get("name"));
        r.ex.getResponseHeaders().set("icy-br", "32");
        r.ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (icy) {
            r.ex.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        }
        if (r.method.equals("HEAD")) {
            r.ex.sendResponseHeaders(200, -1);
            return null;
        }
        r.ex.sendResponseHeaders(200, 0);
        OutputStream out = r.ex.getResponseBody();
        long started = System.currentTimeMillis();
        long sent = 0;
        int pos = 0;
        int untilMeta = METAINT;
        try {
            while (!stopped) {
                int n = Math.min(Math.min(1000, tone.length - pos), icy ? untilMeta : 1000);
                out.write(tone, pos, n);
                pos = (pos + n) % tone.length;
                sent += n;
                untilMeta -= n;
                if (icy && untilMeta == 0) {
                    out.write(icyBlock(nowPlaying(station)));
                    untilMeta = METAINT;
                }
                out.flush();
                long ahead = (sent - 2L * BYTES_PER_SECOND) * 1000 / BYTES_PER_SECOND - (System.currentTimeMillis() - started);
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        } catch (IOException | InterruptedException e) {
            // listener went away or server stopped
        }
        return null;
    }

    private static String nowPlaying(Map<String, String> station) {
        String[] list = station.get("playlist").split("\\|");
        long slot = System.currentTimeMillis() / 1000 / Long.parseLong(station.get("slot_seconds"));
        return list[(int) (slot % list.length)];
    }

    private static byte[] icyBlock(String title) {
        byte[] text = ("StreamTitle='" + title.replace("'", "") + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    // The audio of a track, song or episode (byte ranges honoured); headers as a storage host sends them
    private Resp audio(Req r, String id) {
        // Every known id gets the same tone bytes, so the length, ETag, duration and bit-rate
        // headers and the podcast enclosure length are the same for all tracks, songs and
        // episodes. A storage host serves each file's own bytes.
        if (!isAudio(id)) {
            return new Resp(404, "text/plain", "no audio " + id);
        }
        int from = 0;
        int to = tone.length - 1;
        java.util.regex.Matcher range = java.util.regex.Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(r.header("Range"));
        boolean partial = range.matches() && !(range.group(1).isEmpty() && range.group(2).isEmpty());
        if (partial) {
            if (range.group(1).isEmpty()) {
                from = Math.max(0, tone.length - Integer.parseInt(range.group(2)));
            } else {
                from = Integer.parseInt(range.group(1));
                to = range.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(range.group(2)));
            }
            if (from > to) {
                return new Resp(416, "text/plain", "").with("Content-Range", "bytes */" + tone.length);
            }
        }
        Resp res = new Resp(partial ? 206 : 200, "audio/mpeg", Arrays.copyOfRange(tone, from, to + 1))
                .with("Accept-Ranges", "bytes").with("ETag", "\"tone-" + tone.length + "\"")
                .with("Last-Modified", "Mon, 02 Sep 2024 10:00:00 GMT")
                .with("x-amz-meta-duration", "3000").with("x-amz-meta-bitrate", "32");
        return partial ? res.with("Content-Range", "bytes " + from + "-" + to + "/" + tone.length) : res;
    }

    private boolean isAudio(String id) {
        return !id.isEmpty() && (row("tracks", "id", id) != null || row("spreaker", "episode_id", id) != null
                || !rows("tracks", t -> has(t.get("songs").replaceAll(":[^|]*", "").replace('|', ','), id)).isEmpty());
    }

    // images/<name>[-s|-large|...].<ext> -> data/images/<name>.png (size suffixes fall back to the one picture)
    private Resp image(String file) throws IOException {
        String name = file.replaceAll("\\.[A-Za-z]+$", "");
        while (!name.isEmpty()) {
            Path png = root.resolve("data/images").resolve(name + ".png").normalize();
            if (png.startsWith(root.resolve("data/images")) && Files.isRegularFile(png)) {
                return new Resp(200, "image/png", Files.readAllBytes(png)).with("Cache-Control", "max-age=3600");
            }
            name = name.contains("-") ? name.substring(0, name.lastIndexOf('-')) : "";
        }
        return new Resp(404, "text/plain", "no image " + file);
    }

    private Resp videoThumbnail(String videoId) throws IOException {
        Map<String, String> v = row("videos", "videoId", videoId);
        // Only the video id segment is read, so default.jpg, mqdefault.jpg and hqdefault.jpg all
        // return the same picture, while YouTube serves each size at its own resolution.
        return v == null ? new Resp(404, "text/plain", "no video " + videoId) : image(v.get("image"));
    }

    // The plain web pages that link settings (site, buymusic, ...) point at
    private Resp page(String name) {
        Map<String, String> p = row("pages", "name", name);
        if (p == null) {
            return new Resp(404, "text/plain", "not found: " + name);
        }
        return html(p.get("title"), p.get("html"));
    }

    private static Resp html(String title, String body) {
        return new Resp(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    // A post's web page (the <link> of a blogs feed item)
    private Resp newsPage(String blogid) {
        Map<String, String> b = row("blogs", "blogid", blogid);
        return b == null ? new Resp(404, "text/plain", "no post " + blogid) : html(b.get("title"), "<p>" + esc(b.get("pubDate")) + "</p>" + b.get("description"));
    }

    // A track's web page (its permalink): artwork, artist and the audio
    private Resp songPage(String slug) {
        Map<String, String> t = row("tracks", "url_slug", slug);
        return t == null ? new Resp(404, "text/plain", "no song " + slug) : html(t.get("title"), "<img src=\"" + img(t) + "\"><p>"
                + esc(t.get("artist")) + "</p><audio controls src=\"" + BASE + "/audio/" + t.get("id") + ".mp3\"></audio>");
    }

    // ------------------------------------------------------------------ shared shapes

    private Map<String, Object> feedItem(Map<String, String> t) {
        Map<String, String> a = artist(t.get("uploader"));
        Map<String, Object> item = obj("id", t.get("id"), "title", t.get("title"), "artist", t.get("artist"),
                "artist_name", t.get("artist"), "artwork_url", img(t),
                "permalink_url", BASE + "/song/" + t.get("uploader") + "/" + t.get("url_slug"),
                "buy_link", t.get("buy_link"), "released", t.get("released"),
                "duration", Long.parseLong(t.get("duration")) * 1000, "streaming_url", BASE + "/audio/" + t.get("id") + ".mp3",
                "track_type", t.get("songs").isEmpty() ? "0" : "1",
                "user", obj("avatar_url", BASE + "/images/" + a.get("image") + ".png"));
        if (!t.get("songs").isEmpty()) {
            item.put("tracks", songs(t));
        }
        return item;
    }

    private static List<Object> songs(Map<String, String> t) {
        List<Object> list = new ArrayList<>();
        for (String s : t.get("songs").split("\\|")) {
            String[] p = s.split(":", 2);
            list.add(obj("song_id", p[0], "title", p[1]));
        }
        return list;
    }

    private static String img(Map<String, String> t) {
        return BASE + "/images/" + t.get("image") + ".png";
    }

    private Map<String, String> artist(String slug) {
        Map<String, String> a = row("artists", "slug", slug);
        return a != null ? a : Map.of("id", "0", "slug", slug, "name", slug, "image", "avatar");
    }

    private static Map<String, Object> scUser(Map<String, String> a) {
        return obj("id", Long.parseLong(a.get("id")), "kind", "user", "username", a.get("name"), "permalink", a.get("slug"),
                "permalink_url", "http://soundcloud.com/" + a.get("slug"), "avatar_url", BASE + "/images/" + a.get("image") + "-large.jpg");
    }

    private List<Map<String, String>> stations(String owner, String list) {
        return rows("stations", s -> (owner == null || owner.equals(s.get("username"))) && has(s.get("lists"), list));
    }

    private static String token(String clientId) throws Exception {
        return "sc-" + sha1("token:" + clientId).substring(0, 24);
    }

    // ------------------------------------------------------------------ tables and formats

    private static List<Map<String, String>> readTable(Path file) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            if (header == null) {
                header = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                row.put(header[i], i < cells.length ? cells[i].replace("{base}", BASE).replace("{tls}", TLS_BASE) : "");
            }
            rows.add(row);
        }
        return rows;
    }

    private List<Map<String, String>> table(String name) {
        return tables.getOrDefault(name, List.of());
    }

    private List<Map<String, String>> rows(String name, Predicate<Map<String, String>> which) {
        return table(name).stream().filter(which).collect(Collectors.toList());
    }

    private Map<String, String> row(String name, String column, String value) {
        return first(rows(name, x -> value.equals(x.get(column))));
    }

    private static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    private static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.max(0, (page - 1) * Math.max(1, size));
        return from >= list.size() ? List.of() : list.subList(from, Math.min(list.size(), from + Math.max(1, size)));
    }

    private static boolean has(String commaList, String value) {
        return Arrays.asList(commaList.split(",")).contains(value);
    }

    // "@+N" / "@-N" = now plus/minus N minutes; otherwise an RSS date
    private static long when(String value, long now) {
        return value.startsWith("@") ? now / 60_000L * 60_000L + Long.parseLong(value.substring(1).replace("+", "")) * 60_000L
                : parseDate(value).getTime();
    }

    private static Date parseDate(String rssDate) {
        String pattern = rssDate.matches(".*\\d:\\d\\d:\\d\\d .*") ? "EEE, d MMM yyyy HH:mm:ss z" : "EEE, d MMM yyyy HH:mm z";
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(rssDate);
        } catch (java.text.ParseException e) {
            return new Date(0);
        }
    }

    private static String date(String pattern, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    private static String sha1(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static StringBuilder rssStart(String title) {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n<title>")
                .append(esc(title)).append("</title>\n");
    }

    private static StringBuilder rssEnd(StringBuilder x) {
        return x.append("</channel>\n</rss>\n");
    }

    private static void element(StringBuilder x, String name, String value) {
        x.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Resp xml(StringBuilder x) {
        return new Resp(200, "text/xml; charset=utf-8", x.toString());
    }

    private static Resp json(int code, Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(out, value);
        return new Resp(code, "application/json; charset=utf-8", out.toString());
    }

    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    // JSON as a PHP backend writes it (slashes escaped as "\/")
    private static void writeJson(StringBuilder out, Object v) {
        if (v instanceof Map) {
            out.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                out.append(sep);
                writeJson(out, String.valueOf(e.getKey()));
                out.append(':');
                writeJson(out, e.getValue());
                sep = ",";
            }
            out.append('}');
        } else if (v instanceof List) {
            out.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                out.append(sep);
                writeJson(out, o);
                sep = ",";
            }
            out.append(']');
        } else if (v instanceof String) {
            out.append('"');
            for (char c : ((String) v).toCharArray()) {
                switch (c) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '/': out.append("\\/"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\t': out.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            out.append(String.format("\\u%04x", (int) c));
                        } else {
                            out.append(c);
                        }
                }
            }
            out.append('"');
        } else {
            out.append(v); // numbers, booleans, null
        }
    }
}
