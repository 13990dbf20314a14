/*
 * Stand-in for the IPTV panel that the app logs in to, which can't be had here: a small HTTP server
 * for the one account of its catalogue file (stubs/panel/catalogue.txt). It answers
 *   /player_api.php?username=&password=&action=get_live_streams or get_vod_streams, as JSON;
 *   /xmltv.php?username=&password=, as XMLTV;
 *   /timeshift/<user>/<password>/<duration>/<start>/<id>.<ext>, with the channel's archive file;
 *   /series/<user>/<password>/<id>.<ext>, with the episode's file.
 * A wrong login gets 401 and an unknown id 404.
 * Start: java stubs/panel/panel/PanelServer.java [port] [catalogue]
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PanelServer {
    private final File folder;
    private String username = "", password = "";
    private final Map<String, String[]> channels = new LinkedHashMap<>();
    private final Map<String, String[]> vod = new LinkedHashMap<>();
    private final Map<String, String[]> episodes = new LinkedHashMap<>();
    private final List<String[]> programmes = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/panel/catalogue.txt"));
        System.out.println("Panel on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Starts the panel on this machine's port (0 for any free one) with the catalogue. */
    public static HttpServer start(int port, File catalogue) throws IOException, InterruptedException {
        PanelServer panel = new PanelServer(catalogue);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", panel::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private PanelServer(File catalogue) throws IOException, InterruptedException {
        folder = catalogue.getAbsoluteFile().getParentFile();
        for (String line : Files.readAllLines(catalogue.toPath(), UTF_8)) {
            String[] fields = line.split("\\|");
            switch (fields[0]) {
                case "account":
                    username = fields[1];
                    password = fields[2];
                    break;
                case "channel":
                    channels.put(fields[1], fields);
                    makeMedia(fields[4]);
                    break;
                case "vod":
                    vod.put(fields[1], fields);
                    break;
                case "episode":
                    episodes.put(fields[1], fields);
                    makeMedia(fields[4]);
                    break;
                case "programme":
                    programmes.add(fields);
                    break;
                default:
                    break;
            }
        }
    }

    private void makeMedia(String name) throws IOException, InterruptedException {
        File file = new File(folder, name);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=60:size=160x120:rate=10",
                    "-f", "lavfi", "-i", "sine=duration=60", "-b:v", "100k", "-ac", "1", "-b:a", "32k", file.getPath()).inheritIO().start().waitFor();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int status = 404;
        byte[] body = new byte[0];
        if (path[0].equals("player_api.php") || path[0].equals("xmltv.php")) {
            String action = String.valueOf(query.get("action"));
            if (!loggedIn(query.get("username"), query.get("password"))) {
                status = 401;
            } else if (path[0].equals("xmltv.php")) {
                status = 200;
                body = xmltv().getBytes(UTF_8);
            } else if (action.equals("get_live_streams") || action.equals("get_vod_streams")) {
                status = 200;
                body = streams(action.equals("get_live_streams") ? channels : vod).getBytes(UTF_8);
            }
        } else if (path[0].equals("timeshift") && path.length == 6 || path[0].equals("series") && path.length == 4) {
            String[] entry = (path[0].equals("timeshift") ? channels : episodes).get(path[path.length - 1].split("\\.")[0]);
            if (!loggedIn(path[1], path[2])) {
                status = 401;
            } else if (entry != null) {
                status = 200;
                body = Files.readAllBytes(new File(folder, entry[4]).toPath());
            }
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = status == 200 && range != null && range.matches("bytes=\\d+-\\d*") ? Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1")) : 0;
        if (from > 0 && from < body.length) {
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        } else {
            from = 0;
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        System.out.println(status + " " + exchange.getRequestURI());
        exchange.sendResponseHeaders(status, body.length - from == 0 ? -1 : body.length - from);
        exchange.getResponseBody().write(body, from, body.length - from);
        exchange.close();
    }

    private boolean loggedIn(String user, String pass) {
        return username.equals(user) && password.equals(pass);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
        }
        return query;
    }

    /** Channels as {"stream_id", "name", "category_name"}, VOD as {"stream_id", "name", "container_extension"}. */
    private static String streams(Map<String, String[]> entries) {
        StringBuilder json = new StringBuilder("[");
        for (String[] entry : entries.values()) {
            json.append(json.length() > 1 ? "," : "").append("{\"stream_id\":").append(entry[1])
                    .append(",\"name\":").append(quote(entry[2]))
                    .append(entry[0].equals("channel") ? ",\"category_name\":" : ",\"container_extension\":")
                    .append(quote(entry[3])).append('}');
        }
        return json.append(']').toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private String xmltv() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (String[] channel : channels.values()) {
            xml.append("<channel id=\"").append(channel[1]).append("\"><display-name>").append(escape(channel[2]))
                    .append("</display-name></channel>\n");
        }
        for (String[] programme : programmes) {
            xml.append("<programme start=\"").append(programme[2]).append("\" stop=\"").append(programme[3])
                    .append("\" channel=\"").append(programme[1]).append("\"><title>").append(escape(programme[4]))
                    .append("</title></programme>\n");
        }
        return xml.append("</tv>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
