/*
 * Stand-in for the app's HTTP backend (the host and port of the app's server_host / server_port
 * strings): the 57 JSON endpoints under /v1 that MHealthApi calls, plus the web pages the app
 * loads from the same host (knowledge articles, the survey form, the survey result and the shop
 * goods pages), and the object store of the app's public image address (ObjectStore: requests whose Host is
 * a bucket of its endpoint). State is kept in memory (Store), seeded from stubserver/seed.json.
 *
 * Run alone:  java -cp <gson.jar>:<classes and resources> stubserver.StubServer [port]
 *             (stubs/server/run.sh does this); without a port it reads server_port from
 *             src/main/res/values/strings.xml under the working directory.
 * In tests:   StubServer s = StubServer.start(port); ... s.stop();
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern ARTICLE = Pattern.compile("/k/detail/(\\d+)\\.html");
    private static final Pattern GOODS = Pattern.compile("/shop/goods/(\\d+)\\.html");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store = new Store();

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Binds 127.0.0.1:port and serves on daemon threads. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on 127.0.0.1:" + port, e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else {
            Path values = Paths.get("src/main/res/values/strings.xml");
            Matcher m = Pattern.compile("<string\\s+name=\"server_port\"[^>]*>\\s*(\\d+)\\s*</string>")
                    .matcher(Files.exists(values) ? Files.readString(values) : "");
            if (!m.find()) {
                System.err.println("usage: StubServer [port]  (no port given and no server_port in " + values.toAbsolutePath() + ")");
                System.exit(2);
                return;
            }
            port = Integer.parseInt(m.group(1));
        }
        start(port);
        System.out.println("[stubserver] listening on http://127.0.0.1:" + port + "/v1/");
        try {
            Thread.currentThread().join();   // the server threads are daemons
        } catch (InterruptedException ignored) {
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (store.objects.serves(ex.getRequestHeaders().getFirst("Host"))) {
                store.objects.handle(ex);
                return;
            }
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            // The body is read as UTF-8 whatever Content-Type / Content-Encoding say (the app sends application/json).
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null && !host.isEmpty() ? host : "127.0.0.1:" + port());
            if (path.startsWith("/v1/")) {
                send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(callApi(path.substring(3), query, body, base)));
            } else {
                page(ex, path, query, body, base);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", "internal error: " + t);
        } finally {
            ex.close();
        }
    }

    private JsonObject callApi(String route, Map<String, String> query, String body, String base) {
        JsonObject reply = new JsonObject();
        Function<Store.Req, JsonObject> op = store.api.get(route);
        try {
            if (op == null) throw new Store.ApiError(Store.NOT_FOUND, "未知接口 " + route);
            JsonElement json = body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
            if (!json.isJsonObject()) throw new Store.ApiError(Store.BAD_PARAM, "请求体不是 JSON 对象");
            JsonObject data;
            synchronized (store) {
                data = op.apply(new Store.Req(query, json.getAsJsonObject(), base));
            }
            reply.addProperty("result", 0);
            reply.addProperty("msg", "");
            reply.add("data", data);
        } catch (Store.ApiError e) {
            reply.addProperty("result", e.code);
            reply.addProperty("msg", e.getMessage());
            reply.add("data", new JsonObject());
        } catch (com.google.gson.JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            reply.addProperty("result", Store.BAD_PARAM);
            reply.addProperty("msg", "请求格式错误: " + e.getMessage());
            reply.add("data", new JsonObject());
        }
        return reply;
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(k), decode(v));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    // ------------------------------------------------------------------ web pages (no /v1)

    private void page(HttpExchange ex, String path, Map<String, String> query, String body, String base) throws IOException {
        String html;
        synchronized (store) {
            Matcher article = ARTICLE.matcher(path), goods = GOODS.matcher(path);
            if (article.matches()) {
                html = articlePage(store.knowledge(Integer.parseInt(article.group(1))));
            } else if (goods.matches()) {
                html = goodsPage(store.goods(Integer.parseInt(goods.group(1))));
            } else if (path.equals("/qa/user/surveyDetail.html")) {
                if (ex.getRequestMethod().equalsIgnoreCase("POST")) query.putAll(parseForm(body));
                html = surveyPage(query, ex.getRequestMethod().equalsIgnoreCase("POST"));
            } else if (path.equals("/qa/user/surveyResult.html")) {
                html = resultPage(query);
            } else {
                html = null;
            }
        }
        if (html == null) send(ex, 404, "text/html; charset=UTF-8", doc("页面不存在", "<p>页面不存在。</p>"));
        else send(ex, 200, "text/html; charset=UTF-8", html);
    }

    private String articlePage(JsonObject k) {
        if (k == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("<h2>").append(esc(Store.t(k, "title"))).append("</h2><p class=\"meta\">").append(esc(Store.t(k, "create_time")))
          .append("</p><img src=\"").append(esc(store.imageUrl("k", Store.t(k, "thumb_url")))).append("\" alt=\"\">");
        for (String p : Store.texts(k.getAsJsonArray("content"))) sb.append("<p>").append(esc(p)).append("</p>");
        return doc(Store.t(k, "title"), sb.toString());
    }

    private String goodsPage(JsonObject g) {
        if (g == null) return null;
        return doc(Store.t(g, "name"), "<h2>" + esc(Store.t(g, "name")) + "</h2><img src=\""
                + esc(store.imageUrl("ad", Store.t(g, "icon"))) + "\" alt=\"\"><p class=\"price\">￥"
                + esc(Store.t(g, "price")) + "</p><p>" + esc(Store.t(g, "desc")) + "</p>");
    }

    /** GET: the survey's questions as a form. POST (the form's submit): score and store it, then call QASurvey.commit(). */
    private String surveyPage(Map<String, String> q, boolean submitted) {
        JsonObject s = store.survey(intOf(q.get("survey_id")));
        if (s == null) return null;
        int uid = intOf(q.get("user_id"));
        List<JsonObject> questions = Store.objs(s, "questions");
        String error = "";
        if (submitted) {
            List<Integer> answers = new ArrayList<>();
            for (int i = 0; i < questions.size(); i++) answers.add(q.containsKey("q" + i) ? intOf(q.get("q" + i)) : null);
            Store.Record r = store.submitSurvey(uid, s, answers);
            if (r != null) {
                return doc(Store.t(s, "name"), "<h2>" + esc(Store.t(s, "name")) + "</h2>" + resultHtml(r)
                        + "<script>if (window.QASurvey) { window.QASurvey.commit(); }</script>");
            }
            error = "<p class=\"error\">请回答全部问题。</p>";
        }
        StringBuilder sb = new StringBuilder("<h2>").append(esc(Store.t(s, "name"))).append("</h2>");
        if (!"gone".equals(q.get("tv_desc"))) sb.append("<p class=\"meta\">").append(esc(Store.t(s, "desc"))).append("</p>");
        sb.append(error).append("<form method=\"post\" action=\"/qa/user/surveyDetail.html\">");
        for (String k : new String[]{"user_id", "survey_id", "app_id", "token", "btn_back", "tv_desc"})
            if (q.get(k) != null) sb.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(q.get(k))).append("\">");
        for (int i = 0; i < questions.size(); i++) {
            JsonObject qu = questions.get(i);
            sb.append("<div class=\"q\"><p>").append(i + 1).append(". ").append(esc(Store.t(qu, "q"))).append("</p>");
            List<JsonObject> opts = Store.objs(qu, "options");
            for (int o = 0; o < opts.size(); o++) {
                boolean checked = String.valueOf(o).equals(q.get("q" + i));
                sb.append("<label><input type=\"radio\" name=\"q").append(i).append("\" value=\"").append(o).append('"')
                  .append(checked ? " checked" : "").append(" required> ").append(esc(Store.t(opts.get(o), "text"))).append("</label>");
            }
            sb.append("</div>");
        }
        sb.append("<button type=\"submit\">提交</button>");
        if (!"gone".equals(q.get("btn_back")))
            sb.append("<button type=\"button\" onclick=\"if (window.QASurvey) { window.QASurvey.back(); } else { history.back(); }\">返回</button>");
        return doc(Store.t(s, "name"), sb.append("</form>").toString());
    }

    private String resultPage(Map<String, String> q) {
        JsonObject s = store.survey(intOf(q.get("survey_id")));
        if (s == null) return null;
        Store.Record r = store.latestRecord(intOf(q.get("user_id")), Store.n(s, "id"));
        return doc(Store.t(s, "name"), "<h2>" + esc(Store.t(s, "name")) + "</h2>"
                + (r == null ? "<p>还没有测试结果。</p>" : resultHtml(r)));
    }

    private static String resultHtml(Store.Record r) {
        return "<p class=\"meta\">" + esc(r.time) + "</p>" + (r.score == null ? "" : "<p class=\"score\">得分：" + r.score + "</p>")
                + "<p>" + esc(r.desc) + "</p>";
    }

    private static String doc(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:16px;line-height:1.6;color:#333}img{max-width:100%}"
                + ".meta{color:#888;font-size:13px}.q{margin:12px 0}label{display:block;padding:4px 0}"
                + "button{margin:12px 8px 0 0;padding:8px 24px}.error{color:#c00}.score,.price{font-size:20px;color:#e4393c}</style>"
                + "</head><body>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static int intOf(String v) {
        try {
            return v == null ? 0 : (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
