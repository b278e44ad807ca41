package org.test.flashtest.minecraft;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test host: a stand-in for the game-talk board server that the Minecraft tool names (its list
 * and write pages), on a loopback port. The device's HTTP proxy setting (the http.proxyHost and
 * http.proxyPort properties, which Android sets from its proxy configuration) points the tool's
 * requests at it. It keeps the posts it is given: the list page answers them newest first, ten a
 * page, notices (btype 1) apart from the other posts (btype 0); the write page adds one.
 */
public class BoardServer {

    private final HttpServer server;
    private final List<Map<String, String>> posts = new ArrayList<>();

    public BoardServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/board/board_list_json.php", this::list);
        server.createContext("/board/board_writeProc_json.php", this::write);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Adds a post as the board's keeper would. */
    public synchronized void post(boolean notice, String title, String text, String writer) {
        Map<String, String> post = new HashMap<>();
        post.put("IDX", String.valueOf(posts.size() + 1));
        post.put("btype", notice ? "1" : "0");
        post.put("MTITLE", title);
        post.put("MCONT", text);
        post.put("MINSERTUSER", writer);
        post.put("MINSERTDATE", "2024-05-17");
        posts.add(0, post);
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    private void list(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        JSONArray items = new JSONArray();
        int first = (Integer.parseInt(form.get("page")) - 1) * 10;
        int total = 0;
        synchronized (this) {
            for (Map<String, String> post : posts) {
                if (post.get("btype").equals(form.get("btype")) && total++ >= first && items.length() < 10) {
                    items.put(new JSONObject(post));
                }
            }
        }
        try {
            JSONObject page = new JSONObject().put("now_page", form.get("page")).put("total_list", total)
                    .put("view_list", items.length()).put("items", items);
            answer(exchange, page.toString());
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private void write(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        post(false, form.get("MTITLE"), form.get("MCONT"), form.get("MINSERTUSER"));
        answer(exchange, "{\"result\":\"SUCCESS\"}");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
