// Stand-in for the app's own servers (feed mirrors, stats, push, update check, blocklist file and
// the Remote Config values), which cannot be had here: one local HTTP server doing their work from
// the data folder (stubs/server-data). The app's host names stay in its resources; runs point the
// JVM's http.proxyHost/http.proxyPort at this server, which answers the proxy-form requests.
//   GET  /f/<name>, /feedapp?url=<feed>   a feed's RSS 2.0 file as the app's feed JSON (404 if none)
//   POST /as                               records a stats event
//   GET  /pa?app=..&f=<feed>..             the feeds' articles, scored by the recorded events naming them
//   POST /token                            records a push registration or report
//   GET  /appver?appname=..&api=..          the version code in settings.properties (app.version)
//   GET  /urls_blacklist                   the blocklist file, sorted
//   GET  /remote-config                    remote_config.json: the Remote Config values
//   GET  /_records                         every request and body received, in order
// A host listed in settings.properties' down.hosts answers 503, so the next mirror is tried.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NewsServer {
    private final File data;
    public final Properties settings = new Properties();
    /** Every request received: method, URI and body, in order. */
    public final List<JSONObject> records = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public NewsServer(File data, int port) throws IOException {
        this.data = data;
        File props = new File(data, "settings.properties");
        if (props.exists()) {
            try (InputStream in = new FileInputStream(props)) {
                settings.load(in);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The events recorded at one path, as their JSON bodies. */
    public List<JSONObject> bodies(String path) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        synchronized (records) {
            for (JSONObject r : records) {
                if (r.optString("path").equals(path) && r.optString("body").startsWith("{")) {
                    out.add(new JSONObject(r.optString("body")));
                }
            }
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        String path = uri.getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            records.add(new JSONObject().put("method", ex.getRequestMethod()).put("host", host).put("path", path)
                    .put("query", uri.getRawQuery()).put("body", body));
            if (Arrays.asList(settings.getProperty("down.hosts", "").split(",")).contains(host)) {
                send(ex, 503, "text/plain", "down");
            } else if (path.startsWith("/f/") || path.equals("/feedapp")) {
                File feed = feedFile(path.equals("/feedapp") ? query(uri, "url").get(0) : path.substring(3));
                if (feed == null) {
                    send(ex, 404, "text/plain", "unknown feed");
                } else {
                    send(ex, 200, "application/json", new JSONObject().put("feed", readFeed(feed))
                            .put("returnCode", 0).put("returnMessage", "OK").toString());
                }
            } else if (path.equals("/pa")) {
                send(ex, 200, "application/json", scored(query(uri, "f")).toString());
            } else if (path.equals("/as") || path.equals("/token")) {
                send(ex, 200, "application/json", "{\"returnCode\":0}");
            } else if (path.equals("/appver")) {
                send(ex, 200, "text/plain", settings.getProperty("app.version", "1"));
            } else if (path.equals("/urls_blacklist")) {
                List<String> hosts = new ArrayList<>(Files.readAllLines(new File(data, "urls_blacklist").toPath()));
                hosts.removeIf(String::isEmpty);
                Collections.sort(hosts);
                send(ex, 200, "text/plain", String.join("\n", hosts) + "\n");
            } else if (path.equals("/remote-config")) {
                send(ex, 200, "application/json", new String(Files.readAllBytes(new File(data, "remote_config.json").toPath()), StandardCharsets.UTF_8));
            } else if (path.equals("/_records")) {
                send(ex, 200, "application/json", new JSONArray(new ArrayList<>(records)).toString(2));
            } else if (path.startsWith("/img/") && new File(data, path).isFile()) {
                ex.sendResponseHeaders(200, 0);
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(new File(data, path).toPath(), out);
                }
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private static List<String> query(URI uri, String name) {
        List<String> values = new ArrayList<>();
        for (String pair : (uri.getRawQuery() == null ? "" : uri.getRawQuery()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                values.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** A feed named by its path ("world") or its address (the file named after its host). */
    private File feedFile(String feed) {
        String name = feed.startsWith("http") ? URI.create(feed).getHost() : feed;
        File f = new File(data, "feeds/" + name + ".xml");
        return f.isFile() ? f : null;
    }

    private JSONArray readFeed(File file) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        NodeList items = doc.getElementsByTagName("item");
        String channel = text((Element) doc.getElementsByTagName("channel").item(0), "title");
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        JSONArray feed = new JSONArray();
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            JSONObject entry = new JSONObject().put("title", text(item, "title")).put("link", text(item, "link"))
                    .put("summary", text(item, "description")).put("feedname", channel);
            if (!text(item, "pubDate").isEmpty()) {
                entry.put("pubdate", String.valueOf(rfc822.parse(text(item, "pubDate")).getTime() / 1000));
            }
            NodeList enclosure = item.getElementsByTagName("enclosure");
            if (enclosure.getLength() > 0) {
                entry.put("img", ((Element) enclosure.item(0)).getAttribute("url"));
            }
            if (!text(item, "comments").isEmpty()) {
                entry.put("mlink", text(item, "comments"));
            }
            feed.put(entry);
        }
        return feed;
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent == null ? null : parent.getElementsByTagName(tag);
        return nodes == null || nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /** Articles of the requested feeds, each scored by the /as events that name its link. */
    private JSONArray scored(List<String> feeds) throws Exception {
        JSONArray out = new JSONArray();
        for (String name : feeds) {
            File file = feedFile(name);
            JSONArray feed = file == null ? new JSONArray() : readFeed(file);
            for (int i = 0; i < feed.length(); i++) {
                JSONObject entry = feed.getJSONObject(i);
                int score = 0;
                for (JSONObject event : bodies("/as")) {
                    if (entry.getString("link").equals(event.optString("link"))) {
                        score++;
                    }
                }
                out.put(new JSONObject().put("link", entry.getString("link")).put("title", entry.getString("title"))
                        .put("date", entry.optLong("pubdate", 0)).put("imageUrl", entry.optString("img", null))
                        .put("source", entry.optString("feedname")).put("newsfeed", name).put("score", score));
            }
        }
        return out;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
