// Stand-in for the app's server (app.example) and badge host (badges.example), which can't be had
// here: an in-process HTTPS server on 127.0.0.1:443 that answers from the data files beside it.
// Tests and the start run it; stubs/hosts points both names here and drept.p12 holds its key.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Server {
    private static HttpsServer server;
    // Answers of each account, oldest first, kept in memory only.
    private static final Map<String, List<JSONObject>> answers = new HashMap<>();
    private static int lastId = 0;
    // The badge images by their served name, badge-media/<sha256>.png, with the file's name as title;
    // hashed once, as the files don't change while it runs.
    private static Map<String, File> images;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        images = images();
        char[] password = "drept-stub".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/drept.p12")) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Server::handle);
        server.start();
    }

    private static JSONObject data(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File("stubs", name).toPath()), StandardCharsets.UTF_8));
    }

    private static Map<String, File> images() throws Exception {
        Map<String, File> found = new TreeMap<>();
        for (File file : new File("stubs/badges").listFiles()) {
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) hash.append(String.format("%02x", b & 255));
            found.put("badge-media/" + hash + ".png", file);
        }
        return found;
    }

    private static void handle(HttpExchange x) throws IOException {
        String host = x.getRequestHeaders().getFirst("Host"), path = x.getRequestURI().getPath();
        String query = x.getRequestURI().getQuery() == null ? "" : x.getRequestURI().getQuery();
        int status = 200;
        Object body;
        try {
            if (host.startsWith("badges.example")) {
                File image = path.startsWith("/demo/") ? images.get(path.substring(6)) : null;
                body = image == null ? null : Files.readAllBytes(image.toPath());
                status = image == null ? 404 : 200;
            } else if (path.matches("/(questions|lessons|dictionary)\\.json")) {
                body = data(path.substring(1));
            } else if (path.equals("/badges.json")) {
                JSONArray badges = new JSONArray();
                for (Map.Entry<String, File> image : images.entrySet()) badges.put(new JSONObject()
                    .put("title", image.getValue().getName().replace(".png", ""))
                    .put("image", image.getKey()).put("imageBytes", image.getValue().length()));
                body = new JSONObject().put("schemaVersion", 1).put("revision", 1).put("badges", badges);
            } else if (path.equals("/api/v1.php")) {
                String auth = x.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
                JSONObject accounts = data("accounts.json");
                List<JSONObject> mine = accounts.has(token) ? answers.computeIfAbsent(token, t -> new ArrayList<>()) : null;
                if (mine == null) {
                    status = 401;
                    body = new JSONObject().put("error", "Cheie de acces necunoscută.");
                } else if (query.equals("action=me")) {
                    int correct = 0;
                    for (JSONObject answer : mine) if (answer.getBoolean("correct")) correct++;
                    body = new JSONObject().put("name", accounts.getString(token))
                        .put("answered", mine.size()).put("correct", correct);
                } else if (query.equals("action=answer") && x.getRequestMethod().equals("POST")) {
                    JSONObject sent = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    JSONObject question = null;
                    JSONArray questions = data("questions.json").getJSONArray("questions");
                    for (int i = 0; i < questions.length(); i++)
                        if (questions.getJSONObject(i).getInt("id") == sent.optInt("question", -1)) question = questions.getJSONObject(i);
                    if (question == null) throw new IllegalArgumentException("Întrebare necunoscută.");
                    boolean correct = question.getInt("answer") == sent.getInt("choice");
                    mine.add(new JSONObject().put("id", ++lastId).put("question", question.getInt("id"))
                        .put("choice", sent.getInt("choice")).put("correct", correct));
                    body = new JSONObject().put("correct", correct);
                } else if (query.matches("action=history(&before=[0-9]+)?")) {
                    long before = query.contains("&before=") ? Long.parseLong(query.substring(query.lastIndexOf('=') + 1)) : Long.MAX_VALUE;
                    JSONArray list = new JSONArray();
                    for (int i = mine.size() - 1; i >= 0 && list.length() < 20; i--)
                        if (mine.get(i).getLong("id") < before) list.put(mine.get(i));
                    body = new JSONObject().put("answers", list);
                } else throw new IllegalArgumentException("Acțiune necunoscută.");
            } else {
                status = 404;
                body = new JSONObject().put("error", "Negăsit.");
            }
        } catch (Exception error) {
            status = 400;
            body = "{\"error\":" + JSONObject.quote(error.getMessage()) + "}";
        }
        byte[] bytes = body == null ? new byte[0] : body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }
}
