/*
 * Stand-in for the school's API server, which can't be had here. It serves the endpoints that the
 * app calls on 127.0.0.1, working out each answer from its accounts file and from what it is sent,
 * and serves files (school logos, attachments) from a folder. Run alone with:
 * java apiserver/ApiServer.java <accounts.json> <files folder> [port]  (Gson on the class path).
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {
    private static final String API = "/Prod/api/";
    private final JsonObject data;
    private final Path files;
    private final HttpServer server;
    private final Map<String, JsonObject> accountByToken = new ConcurrentHashMap<>();
    private final Map<JsonObject, String> pins = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public ApiServer(File accounts, File filesDir, int port) throws IOException {
        data = JsonParser.parseString(Files.readString(accounts.toPath())).getAsJsonObject();
        files = filesDir.toPath().toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(new File(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("API server at " + server.base());
    }

    /** The address to put in the app's api.base setting. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                sendFile(exchange, path.substring("/files/".length()));
                return;
            }
            JsonObject body = "POST".equals(exchange.getRequestMethod())
                    ? JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
            switch (path.startsWith(API) ? path.substring(API.length()) : path) {
                case "Version/KriyoAndroid":
                    send(exchange, 200, answer(true, "details", data.get("version")));
                    break;
                case "parent_Login":
                    login(exchange, body);
                    break;
                case "ParentForgotPassword":
                    forgotPassword(exchange, body);
                    break;
                case "sms":
                    sms(exchange, query(exchange));
                    break;
                case "Refreshing_Parent_Account":
                    refresh(exchange, body);
                    break;
                case "Parent_Flag_Invalid":
                    accountByToken.remove(string(body, "token"));
                    send(exchange, 200, answer(true, "message", "Device flagged"));
                    break;
                default:
                    send(exchange, 404, answer(false, "message", "Not found"));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, answer(false, "message", "Bad request: " + e.getMessage()));
        }
    }

    private void login(HttpExchange exchange, JsonObject body) throws IOException {
        JsonObject account = account(string(body, "countryCode"), string(body, "mobile"));
        if (account == null || !string(account, "password").equals(string(body, "password"))) {
            JsonObject answer = answer(false, "token", "");
            answer.addProperty("mesaage", "Mobile number or password is incorrect");
            send(exchange, 200, answer);
        } else if (account.has("movedTo")) {
            JsonObject moved = account.getAsJsonObject("movedTo");
            JsonObject link = new JsonObject();
            link.add("appLink", moved.get("appLink"));
            JsonArray details = new JsonArray();
            details.add(link);
            JsonObject answer = answer(false, "message", string(moved, "message"));
            answer.add("details", details);
            send(exchange, 499, answer);
        } else {
            String token = UUID.randomUUID().toString();
            accountByToken.put(token, account);
            JsonObject answer = answer(true, "token", token);
            answer.add("details", details(account));
            send(exchange, 200, answer);
        }
    }

    /** A new PIN, sent the way the account's "pinBy" says: sms, email or office. */
    private void forgotPassword(HttpExchange exchange, JsonObject body) throws IOException {
        String countryCode = string(body, "countryCode");
        String mobile = string(body, "mobile");
        JsonObject account = account(countryCode, mobile);
        JsonObject answer = answer(true, "url", "");
        if (account == null) {
            answer.addProperty("message", "No account is registered with this number");
        } else {
            pins.put(account, String.format("%04d", random.nextInt(10000)));
            String pinBy = string(account, "pinBy");
            if (pinBy.equals("sms")) {
                answer.addProperty("url", base() + API + "sms?countryCode=" + countryCode.replace("+", "%2B") + "&mobile=" + mobile);
                answer.addProperty("message", "A PIN has been sent by SMS");
            } else if (pinBy.equals("email")) {
                answer.add("email", account.get("email"));
                answer.addProperty("message", "A PIN has been sent by e-mail");
            } else {
                answer.addProperty("message", "Please collect your new PIN from the school office");
            }
        }
        send(exchange, 200, answer);
    }

    private void sms(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonObject account = account(query.get("countryCode"), query.get("mobile"));
        if (account == null || !pins.containsKey(account)) {
            send(exchange, 404, answer(false, "message", "No PIN to send"));
            return;
        }
        System.out.println("SMS to " + query.get("countryCode") + " " + query.get("mobile") + ": your PIN is " + pins.get(account));
        send(exchange, 200, answer(true, "message", "SMS sent"));
    }

    private void refresh(HttpExchange exchange, JsonObject body) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("token");
        JsonObject account = token == null ? null : accountByToken.get(token);
        if (account == null) {
            send(exchange, 498, answer(false, "message", "Session expired"));
        } else if (!string(account, "password").equals(string(body, "password"))) {
            JsonObject answer = answer(false, "message", "");
            answer.addProperty("mesaage", "Your password has changed. Please sign in again");
            send(exchange, 200, answer);
        } else {
            JsonObject answer = answer(true, "message", "");
            answer.add("details", details(account));
            send(exchange, 200, answer);
        }
    }

    private JsonObject account(String countryCode, String mobile) {
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (string(account, "countryCode").equals(countryCode) && string(account, "mobile").equals(mobile)) {
                return account;
            }
        }
        return null;
    }

    /** The account's children, with each school logo as an address of this server. */
    private JsonArray details(JsonObject account) {
        JsonArray details = account.getAsJsonArray("details").deepCopy();
        for (JsonElement child : details) {
            JsonObject object = child.getAsJsonObject();
            object.addProperty("schoollogo", base() + "/files/" + string(object, "schoollogo"));
        }
        return details;
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        Path file = files.resolve(URLDecoder.decode(name, StandardCharsets.UTF_8)).normalize();
        if (!file.startsWith(files) || !Files.isRegularFile(file)) {
            send(exchange, 404, answer(false, "message", "No such file"));
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject answer(boolean status, String key, Object value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.add(key, new Gson().toJsonTree(value));
        return answer;
    }

    private static void send(HttpExchange exchange, int code, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
