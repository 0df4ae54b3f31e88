/*
 * CloudStandIn: a plain stand-in for the device cloud's endpoints, which are not rebuilt here:
 * the UAA sign-in service and the cloud's upload and log endpoints. JDK only, one file.
 *
 *   GET  /oauth/authorize?client_id=X&response_type=code&redirect_uri=U
 *        makes a new random code for client X and redirects (302) to U?code=<code>.
 *   POST /oauth/token   (form: grant_type, code, redirect_uri, client_id; Authorization: Basic)
 *        trades a code handed out to the same client (Basic user, else form client_id) once
 *        for a new random bearer token (200, JSON); anything else gets 401.
 *   POST /upload        stores the first part of a multipart body (or a plain body as is)
 *        in <folder>/uploads/<yyyyMMdd-HHmmss-SSS>-<part filename or upload.bin>.
 *   PUT  <any path>     stores the body the same way in <folder>/logs/<timestamp>-<last path segment or log>.
 *   Anything else: 404 (405 for a wrong method on a known path).
 *
 * Run: java stubs/cloud/CloudStandIn.java [port] [folder]   (defaults: 8090 and runtime/target/cloud)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class CloudStandIn {
    /** Codes handed out by /oauth/authorize, mapped to the client they were made for. */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static Path folder;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        folder = Path.of(args.length > 1 ? args[1] : "runtime/target/cloud").toAbsolutePath();
        Files.createDirectories(folder.resolve("uploads"));
        Files.createDirectories(folder.resolve("logs"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CloudStandIn::handle);
        server.start();
        System.out.println("CloudStandIn listening on http://127.0.0.1:" + port + ", writing to " + folder);
    }

    /** Routes one request and prints one line about it. */
    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String result;
        try {
            if (method.equals("PUT")) {
                String last = path.substring(path.lastIndexOf('/') + 1);
                result = store(ex, "logs", body, last.isEmpty() ? "log" : last);
            } else if (method.equals("GET") && path.equals("/oauth/authorize")) {
                result = authorize(ex);
            } else if (method.equals("POST") && path.equals("/oauth/token")) {
                result = token(ex, body);
            } else if (method.equals("POST") && path.equals("/upload")) {
                result = store(ex, "uploads", body, null);
            } else if (List.of("/oauth/authorize", "/oauth/token", "/upload").contains(path)) {
                result = reply(ex, 405, "text/plain", "method not allowed");
            } else {
                result = reply(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            result = reply(ex, 400, "text/plain", "bad request: " + e);
        }
        System.out.println(method + " " + path + " -> " + result);
        ex.close();
    }

    /** Remembers a new code for the client and redirects to redirect_uri with it. */
    private static String authorize(HttpExchange ex) throws IOException {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String client = query.get("client_id"), redirect = query.get("redirect_uri");
        if (client == null || redirect == null) {
            return reply(ex, 400, "text/plain", "client_id and redirect_uri are required");
        }
        String code = UUID.randomUUID().toString();
        CODES.put(code, client);
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        return "302 Location: " + location;
    }

    /** Trades a code made for the same client, once, for a new bearer token. */
    private static String token(HttpExchange ex, byte[] body) throws IOException {
        Map<String, String> params = form(new String(body, UTF_8));
        String client = params.get("client_id"), code = params.get("code");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            client = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8).split(":", 2)[0];
        }
        if (code == null || client == null || !CODES.remove(code, client)) {
            return reply(ex, 401, "application/json", "{\"error\":\"invalid_grant\"}");
        }
        return reply(ex, 200, "application/json",
                "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
    }

    /** Stores the body, or its first part if multipart, in the kind folder (name null: the part's filename). */
    private static String store(HttpExchange ex, String kind, byte[] body, String name) throws IOException {
        byte[] content = body;
        int eol = indexOf(body, "\r\n".getBytes(UTF_8), 0);
        int start = eol < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(UTF_8), eol);
        if (body.length > 1 && body[0] == '-' && body[1] == '-' && start >= 0) {
            byte[] delimiter = ("\r\n" + new String(body, 0, eol, UTF_8)).getBytes(UTF_8);
            int end = indexOf(body, delimiter, start + 4);
            content = Arrays.copyOfRange(body, start + 4, end < 0 ? body.length : end);
            Matcher m = FILENAME.matcher(new String(body, eol, start - eol, UTF_8));
            name = name == null && m.find() && !m.group(1).isEmpty() ? m.group(1) : name;
        }
        name = (name == null ? "upload.bin" : name).replaceAll("[^A-Za-z0-9._-]", "_");
        Path file = folder.resolve(kind).resolve(LocalDateTime.now().format(STAMP) + "-" + name);
        Files.write(file, content);
        String stored = kind + "/" + file.getFileName() + " (" + content.length + " bytes)";
        return reply(ex, 200, "text/plain", "stored " + stored);
    }

    /** Sends a text answer and returns a short description of it. */
    private static String reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        return status + " " + text;
    }

    /** Parses a URL-encoded query or form body. */
    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return map;
    }

    /** First index of what in data at or after from, or -1. */
    private static int indexOf(byte[] data, byte[] what, int from) {
        for (int i = from; i <= data.length - what.length; i++) {
            if (Arrays.equals(data, i, i + what.length, what, 0, what.length)) return i;
        }
        return -1;
    }
}
