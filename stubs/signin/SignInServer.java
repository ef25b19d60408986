/* Stand-in for the sign-in service that LoginActivity posts its form to: not the real server. It listens on
 * 127.0.0.1 at PATH, checks the posted username and password against the accounts it is given, and answers in
 * the login reply format: Base64 of (5 characters + Base64 of [{"status", "message", "data"}] + 7 characters). */
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class SignInServer {
    public static final String PATH = "/login";
    private final HttpServer server;

    /** Starts serving; accounts maps each user id to its password. */
    public SignInServer(final Map<String, String> accounts) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = new HashMap<>();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    String[] field = pair.split("=", 2);
                    if (field.length == 2)
                        form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
                }
                String user = form.get("username");
                String json = accounts.containsKey(user) && accounts.get(user).equals(form.get("password"))
                        ? "[{\"status\":true,\"message\":\"Login successful.\",\"data\":{\"username\":" + JSONObject.quote(user) + "}}]"
                        : "[{\"status\":false,\"message\":\"Invalid User Id or Password.\"}]";
                Base64.Encoder base64 = Base64.getEncoder();
                byte[] reply = base64.encode(("login" + base64.encodeToString(json.getBytes(StandardCharsets.UTF_8)) + "success")
                        .getBytes(StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }
}
