// Stand-in for the app's remote hosts (iTunes search, the app's content host, GitHub's licence API and
// raw licence texts, podcast feed and media hosts): one local server, plain HTTP on 127.0.0.1:80 and
// HTTPS on 127.0.0.1:443, that picks the answer by the request's Host header. Clients reach it through
// -Djdk.net.hosts.file=stubs/hosts and trust its certificate through -Djavax.net.ssl.trustStore.
//
// Run: java stubs/server/StubServer.java <dataDir> <keystore.p12> <storepass>
//
// Data layout (dataDir, normally stubs/server/data):
//   catalogue.json                {"results":[iTunes result objects]} searched by itunes.apple.com/search
//   content/<name>.json           served as content-host.example/json/<name>.json (editor_picks, collections,
//                                 one file per collection, named as the app asks: lower-cased title)
//   licenses/<author>_<repo>.txt  licence text: api.github.com/repos/<author>/<repo>/license answers JSON
//                                 whose download_url is raw.githubusercontent.com/<author>/<repo>/master/LICENSE,
//                                 which answers this text; no file means 404 on both
//   files/<host>/<path>           any other host (feeds.example, media.example, ...) serves these files;
//                                 HEAD and single byte ranges ("Range: bytes=a-b") are supported
// Anything else answers 404. One line per request is logged to stdout.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

    private final Path data;

    StubServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        char[] pass = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(args[1]))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        StubServer handler = new StubServer(Paths.get(args[0]).toAbsolutePath().normalize());
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : Arrays.asList(http, https)) {
            server.createContext("/", handler);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("StubServer: serving " + handler.data + " on 127.0.0.1:80 and 127.0.0.1:443");
    }

    /** A status, a content type and a body. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    static final Reply NOT_FOUND = new Reply(404, "application/json; charset=utf-8", "{\"message\":\"Not Found\"}");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath();
        Reply reply;
        try {
            reply = route(host, path, ex.getRequestURI().getRawQuery());
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", e.toString());
        }
        if (reply == null) {
            reply = NOT_FOUND;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int start = 0;
        int end = reply.body.length;
        int status = reply.status;
        // Unlike the Range handling in RFC 9110, a suffix range ("bytes=-500") or a list of ranges
        // is ignored here and the whole body goes back with 200, and a start past the end gives an
        // empty 206 instead of 416.
        if (range != null && status == 200 && range.matches("bytes=\\d+-\\d*")) {
            String[] ends = range.substring(6).split("-", -1);
            start = Math.min(Integer.parseInt(ends[0]), end);
            end = ends[1].isEmpty() ? end : Math.max(start, Math.min(Integer.parseInt(ends[1]) + 1, end));
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (end - 1) + "/" + reply.body.length);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) {
            // HttpServer sends no body for HEAD; the length is told in the header alone.
            ex.getResponseHeaders().set("Content-Length", String.valueOf(end - start));
        }
        ex.sendResponseHeaders(status, head || end == start ? -1 : end - start);
        if (!head && end > start) {
            OutputStream out = ex.getResponseBody();
            out.write(reply.body, start, end - start);
            out.close();
        }
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + (ex.getHttpContext().getServer() instanceof HttpsServer ? "https" : "http")
                + "://" + host + ex.getRequestURI() + " -> " + status + " " + (end - start) + " bytes");
    }

    private Reply route(String host, String path, String query) throws IOException {
        if (host.equals("itunes.apple.com")) {
            // The real iTunes Search API also honours parameters such as media, entity, limit and
            // country; this stub reads only term and returns every catalogue entry whose name,
            // author and genre text contains all its words.
            return path.equals("/search") ? search(param(query, "term")) : null;
        }
        if (host.equals("content-host.example")) {
            return path.startsWith("/json/") ? file(data.resolve("content"), path.substring(6)) : null;
        }
        if (host.equals("api.github.com")) {
            String[] parts = path.split("/");  // "", "repos", author, repo, "license"
            if (parts.length != 5 || !parts[1].equals("repos") || !parts[4].equals("license")
                    || licence(parts[2], parts[3]) == null) {
                return null;
            }
            String url = "https://raw.githubusercontent.com/" + parts[2] + "/" + parts[3] + "/master/LICENSE";
            // GitHub's real licence endpoint also returns fields such as the base64 content, sha,
            // html_url and a license object; this stub answers only name, path and download_url.
            // It always builds the URL with the master branch rather than the repository's actual
            // default branch.
            return new Reply(200, "application/json; charset=utf-8", toJson(map("name", "LICENSE", "path", "LICENSE",
                    "download_url", url)));
        }
        if (host.equals("raw.githubusercontent.com")) {
            String[] parts = path.split("/");  // "", author, repo, branch, "LICENSE"
            Path text = parts.length == 5 && parts[4].equals("LICENSE") ? licence(parts[1], parts[2]) : null;
            // The branch segment (parts[3]) is never checked, so any branch name serves the same
            // text. The real raw.githubusercontent.com host answers 404 for a branch that does not
            // exist.
            return text == null ? null : new Reply(200, "text/plain; charset=utf-8", Files.readAllBytes(text));
        }
        return file(data.resolve("files").resolve(host), path);
    }

    /**
     * Searches the catalogue: every word of the term must occur in the name, the author or the genre.
     * A raw (unencoded) space ends the URI in HttpServer's request line, so then only the first word arrives.
     */
    @SuppressWarnings("unchecked")
    private Reply search(String term) throws IOException {
        String catalogue = new String(Files.readAllBytes(data.resolve("catalogue.json")), StandardCharsets.UTF_8);
        List<Object> found = new ArrayList<Object>();
        String[] words = term == null ? new String[0] : term.trim().toLowerCase(Locale.ROOT).split("\\s+");
        for (Object o : (List<Object>) ((Map<String, Object>) new Json(catalogue).value()).get("results")) {
            Map<String, Object> result = (Map<String, Object>) o;
            String text = (result.get("collectionName") + "\n" + result.get("artistName") + "\n"
                    + result.get("primaryGenreName")).toLowerCase(Locale.ROOT);
            boolean all = !words[0].isEmpty();
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                found.add(result);
            }
        }
        return new Reply(200, "text/javascript; charset=utf-8",
                toJson(map("resultCount", found.size(), "results", found)) + "\n");
    }

    /** The licence text file of a repository, or null when the data has none. */
    private Path licence(String author, String repo) {
        Path text = data.resolve("licenses").resolve(author + "_" + repo + ".txt").normalize();
        return text.startsWith(data) && Files.isRegularFile(text) ? text : null;
    }

    /** The file at base/relative, or null (404) when there is none or the path leaves base. */
    private static Reply file(Path base, String relative) throws IOException {
        Path file = base.resolve(relative.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            return null;
        }
        String name = file.getFileName().toString();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = ext.equals("xml") ? "application/rss+xml; charset=utf-8"
                : ext.equals("json") ? "application/json; charset=utf-8"
                : ext.equals("png") ? "image/png"
                : ext.equals("wav") ? "audio/wav"
                : ext.equals("txt") ? "text/plain; charset=utf-8"
                : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(file));
    }

    /** A decoded query parameter ('+' and %20 are spaces), or null. */
    private static String param(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder s = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                s.append(s.length() > 1 ? "," : "").append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
            }
            return s.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder s = new StringBuilder("[");
            for (Object o : (List<?>) value) {
                s.append(s.length() > 1 ? "," : "").append(toJson(o));
            }
            return s.append(']').toString();
        }
        if (value instanceof String) {
            StringBuilder s = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return s.append('"').toString();
        }
        return String.valueOf(value);
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers doubles. */
    static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    String key = (String) value();
                    next();  // ':'
                    map.put(key, value());
                } while (next() == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<Object>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                } while (next() == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        d = s.charAt(++i);
                        if (d == 'u') {
                            d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else {
                            d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
                        }
                    }
                    b.append(d);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE
                    : word.equals("null") ? null : Double.valueOf(word);
        }

        /** Skips white space and returns the next character, consuming it. */
        private char next() {
            skip();
            return s.charAt(i++);
        }

        private void skip() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
