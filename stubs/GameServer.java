// Stand-in for the app's game server, which is not rebuilt here: a plain HTTP server for tries and tests.
// Start: java stubs/GameServer.java PORT STORIES
// It serves on 127.0.0.1:PORT; the app reaches it through http.proxyHost=127.0.0.1 and http.proxyPort=PORT,
// its requests keeping their URL. STORIES holds reply lines, story after story: a "6|..." line, then that
// story's "3|state|name" and "2|statemap_id|from|to|event|p1|p2|p3|action|actparm|expected_time" lines.
// It answers the request's type (gamelist, login, event) with plain lines, ending with "999", and prints one
// line for each event that the app reports.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    private static final int EVENT_STATE = 6;
    private static final String EVENT_ABORT = "999";

    private final Map<String, String> gameLines = new LinkedHashMap<>();        // game -> its "6|" line
    private final Map<String, List<String>> storyLines = new HashMap<>();       // game -> its "3|" and "2|" lines
    private final Map<String, String> holders = new HashMap<>();                // game -> udid of the device playing it
    private int lastPlayerId = 0;

    GameServer(List<String> stories) {
        String game = null;
        for (String line : stories) {
            String[] token = line.split("\\|", -1);
            if (token[0].equals("6")) {
                game = token[1];
                gameLines.put(game, line);
                storyLines.put(game, new ArrayList<>());
            } else if (game != null && (token[0].equals("2") || token[0].equals("3"))) {
                storyLines.get(game).add(line);
            }
        }
    }

    synchronized String answer(Map<String, String> q) {
        StringBuilder reply = new StringBuilder();
        String game = q.getOrDefault("game", "");
        String udid = q.getOrDefault("udid", "");
        switch (q.getOrDefault("type", "")) {
            case "gamelist":
                for (String line : gameLines.values()) reply.append(line).append('\n');
                break;
            case "login":
                if (!storyLines.containsKey(game)) break;
                String holder = holders.get(game);
                if (holder != null && !holder.equals(udid)) {
                    reply.append("0|999|Story ").append(game).append(" is being played on another device\n");
                    break;
                }
                holders.put(game, udid);
                reply.append("1|").append(++lastPlayerId).append('\n');
                for (String line : storyLines.get(game)) reply.append(line).append('\n');
                break;
            case "event":
                String state = q.getOrDefault("state", "");
                System.out.println("event game=" + game + " state=" + state + " player=" + q.get("player")
                        + " event=" + q.get("event") + " parm1=" + q.get("parm1") + " parm2=" + q.get("parm2")
                        + " lat=" + q.get("lat") + " lon=" + q.get("lon") + " reason=" + q.get("reason"));
                if (state.equals("2") || EVENT_ABORT.equals(q.get("event"))) {
                    holders.remove(game, udid);
                }
                if (game.equals("-1")) holders.values().removeIf(udid::equals);   // the app reports a story's end after resetting it
                for (String line : storyLines.getOrDefault(game, List.of())) {
                    String[] token = line.split("\\|", -1);
                    if (token[0].equals("2") && token[2].equals(state) && Integer.parseInt(token[4]) == EVENT_STATE) {
                        reply.append("4|").append(token[1]).append('\n');
                    }
                }
                break;
            default:
                break;
        }
        return reply.append("999\n").toString();
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery == null) return q;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = answer(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/GameServer.java PORT STORIES");
            System.exit(2);
        }
        GameServer gameServer = new GameServer(Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", gameServer::handle);
        server.start();
        System.out.println("GameServer listening on 127.0.0.1:" + args[0]);
    }
}
