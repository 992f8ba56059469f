package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * REPLACEMENT for the VPN service's API server, on this machine's loopback only. It keeps the
 * accounts it creates (in memory, while it runs) and serves the server list of
 * stubs/server/servers.csv (name,country,gateway a line). Calls, each with login and password:
 * account/create (code 20 when the login exists), account/get (code 5 for an unknown login or a
 * wrong password) and servers (code 16 for an unknown account). Success answers code 0.
 * Run: java stubs/server/apiserver/ApiServer.java [port], from the project's folder.
 */
public class ApiServer {
    public static final int PORT = 8089;

    /** Password of each login. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    private ApiServer(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        byte[] body = answer(exchange.getRequestURI().getPath(), query.get("login"), query.get("password"))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String path, String login, String password) throws IOException {
        if (login == null || password == null)
            return error(2, "Login and password are needed");
        boolean known = password.equals(accounts.get(login));
        switch (path) {
            case "/account/create":
                if (accounts.putIfAbsent(login, password) != null)
                    return error(20, "Login exists");
                return account(login, password);
            case "/account/get":
                return known ? account(login, password) : error(5, "Bad login or password");
            case "/servers":
                if (!known)
                    return error(16, "No such account");
                StringBuilder list = new StringBuilder();
                List<String> lines = Files.readAllLines(Paths.get("stubs/server/servers.csv"), StandardCharsets.UTF_8);
                for (String line : lines) {
                    String[] f = line.split(",");
                    if (f.length < 3)
                        continue;
                    list.append(list.length() == 0 ? "" : ",").append("{\"name\":").append(quote(f[0]))
                            .append(",\"country\":").append(quote(f[1])).append(",\"gateway\":").append(quote(f[2])).append('}');
                }
                return "{\"code\":0,\"servers\":[" + list + "]}";
            default:
                return error(1, "Unknown call " + path);
        }
    }

    private static String account(String login, String password) {
        return "{\"code\":0,\"login\":" + quote(login) + ",\"password\":" + quote(password) + "}";
    }

    private static String error(int code, String description) {
        return "{\"code\":" + code + ",\"description\":" + quote(description) + "}";
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
