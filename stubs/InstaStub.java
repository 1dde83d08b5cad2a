// Stand-in for Instagram's web API on this machine, for runs and tests of the app: accounts, who
// follows whom and each account's story files come from stubs/instagram.txt; a right login opens a
// fresh session, unknown sessions are refused. Run alone: java stubs/InstaStub.java PORT
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstaStub {
    private static final Pattern REEL = Pattern.compile("/api/v1/feed/user/(\\d+)/reel_media/");
    private static final Pattern SESSION = Pattern.compile("sessionid=([^;]*)");

    private final List<String[]> accounts = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    public final HttpServer server;

    public static void main(String[] args) throws IOException {
        InstaStub stub = new InstaStub(Integer.parseInt(args[0]));
        System.out.println("Instagram stand-in on " + stub.url());
    }

    public InstaStub(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs", "instagram.txt"))) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] account = line.trim().split("\\s+");
            accounts.add(account);
            files.put(account[0] + ".jpg", account[3].getBytes(StandardCharsets.UTF_8));
            for (String story : stories(account)) {
                String[] file = story.split(":", 2);
                if (file.length == 2) files.put(file[0], file[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static List<String> stories(String[] account) {
        return account[5].equals("-") ? new ArrayList<>() : Arrays.asList(account[5].split(","));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher session = SESSION.matcher(cookie == null ? "" : cookie);
        Integer pk = session.find() ? sessions.get(session.group(1)) : null;
        Matcher reel = REEL.matcher(path);
        byte[] body = null;
        int code = 200;
        if (path.equals("/accounts/login/ajax/")) {
            body = login(exchange).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/files/")) {
            body = files.get(path.substring("/files/".length()));
        } else if (pk == null) {
            code = 403;
        } else if (path.equals("/api/v1/feed/reels_tray/")) {
            StringBuilder tray = new StringBuilder();
            for (String followed : accounts.get(pk - 1)[4].split(",")) {
                int id = pkOf(followed);
                if (id == 0 || stories(accounts.get(id - 1)).isEmpty()) continue;
                String[] user = accounts.get(id - 1);
                tray.append(tray.length() == 0 ? "" : ",").append("{\"user\":{\"pk\":").append(id)
                        .append(",\"username\":").append(quote(user[0]))
                        .append(",\"full_name\":").append(quote(user[2]))
                        .append(",\"profile_pic_url\":").append(quote(base + user[0] + ".jpg")).append("}}");
            }
            body = ("{\"tray\":[" + tray + "]}").getBytes(StandardCharsets.UTF_8);
        } else if (reel.matches() && Integer.parseInt(reel.group(1)) <= accounts.size()) {
            StringBuilder items = new StringBuilder();
            for (String story : stories(accounts.get(Integer.parseInt(reel.group(1)) - 1))) {
                String name = story.split(":")[0], url = "[{\"url\":" + quote(base + name) + "}]";
                // Each item gets a single video version or image candidate, whereas Instagram
                // lists several sizes of each, so here the app's choice of entry 0 is the only
                // file there is.
                items.append(items.length() == 0 ? "{" : ",{").append(name.endsWith(".mp4")
                        ? "\"video_versions\":" + url : "\"image_versions2\":{\"candidates\":" + url + "}").append("}");
            }
            body = ("{\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            exchange.sendResponseHeaders(code == 200 ? 404 : code, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /**
     * Checks the form's user name and password; a right pair opens a new session, sent as cookies.
     */
    private String login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        int pk = pkOf(form.get("username"));
        boolean authenticated = pk != 0 && accounts.get(pk - 1)[1].equals(form.get("password"));
        if (authenticated) {
            String id = UUID.randomUUID().toString().replace("-", "");
            sessions.put(id, pk);
            exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + id + "; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "ds_user_id=" + pk + "; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
        }
        return "{\"user\":" + (pk != 0) + ",\"authenticated\":" + authenticated + "}";
    }

    /** The account number of a user name, 0 when there is no such account. */
    private int pkOf(String username) {
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i)[0].equals(username)) return i + 1;
        }
        return 0;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
