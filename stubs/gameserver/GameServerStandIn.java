/*
 * Each exchange goes from handle to answer, which counts the request and works on one
 * insertion-ordered map under the object's lock, so seeding with put and the HTTP calls never
 * interleave. A GET listing keeps insertion order, which is why count=N takes the newest N, and
 * put removes before storing so a replaced document moves to the end. A body that is not valid
 * JSON, or any other exception, answers 400.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's server, which is not part of this project: an in-memory store of JSON
 * documents by path on 127.0.0.1, seeded by its caller with put. GET gives the document at a path,
 * or the array of the documents right under it (with ?count=N, the newest N); POST adds the body
 * under the path with the next id and returns it; PUT stores the body at the path; DELETE removes
 * the path and all under it and returns what it removed (the document, or the array of them).
 * A path holding nothing answers 404.
 */
public class GameServerStandIn {

    private final HttpServer server;
    private final Map<String, Object> documents = new LinkedHashMap<String, Object>();
    private int lastId;
    private int requests;

    public GameServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The service URL to give the SDK. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Seeds the store with a document. */
    public synchronized void put(String path, Object document) {
        documents.remove(path);
        documents.put(path, document);
    }

    /** What GET of the path answers, or null for nothing. */
    public synchronized Object get(String path, int count) {
        if (documents.containsKey(path))
            return documents.get(path);
        List<Object> under = new ArrayList<Object>();
        for (Map.Entry<String, Object> document : documents.entrySet()) {
            String name = document.getKey();
            if (name.startsWith(path + "/") && name.indexOf('/', path.length() + 1) < 0)
                under.add(document.getValue());
        }
        if (under.isEmpty())
            return null;
        return new JSONArray(under.subList(Math.max(0, under.size() - count), under.size()));
    }

    /** How many requests reached the server. */
    public synchronized int getRequestCount() {
        return requests;
    }

    private synchronized Object answer(String method, String path, String query, Object body)
            throws JSONException {
        requests++;
        switch (method) {
            case "GET":
                int count = query != null && query.startsWith("count=")
                        ? Integer.parseInt(query.substring("count=".length())) : Integer.MAX_VALUE;
                return get(path, count);
            case "POST":
                JSONObject added = (JSONObject) body;
                added.put("id", ++lastId);
                documents.put(path + "/" + lastId, added);
                return added;
            case "PUT":
                put(path, body);
                return body;
            case "DELETE":
                Object document = documents.remove(path);
                JSONArray removed = new JSONArray();
                for (Iterator<Map.Entry<String, Object>> i = documents.entrySet().iterator(); i.hasNext();) {
                    Map.Entry<String, Object> entry = i.next();
                    if (entry.getKey().startsWith(path + "/")) {
                        removed.put(entry.getValue());
                        i.remove();
                    }
                }
                return document != null ? document : removed.length() > 0 ? removed : null;
            default:
                return null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        String text;
        try {
            String body = read(exchange.getRequestBody());
            Object answer = answer(exchange.getRequestMethod(), path,
                    exchange.getRequestURI().getQuery(),
                    body.isEmpty() ? null : new JSONTokener(body).nextValue());
            if (answer == null) {
                status = 404;
                text = "{\"error\":\"Nothing at " + path + "\"}";
            } else {
                text = answer.toString();
            }
        } catch (Exception e) {
            status = 400;
            text = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;)
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
