// Stand-in for the station's web API (NowPlaying, History and their images), for this machine only.
// Run: java stubs/StationStub.java <play log> [port]. The play log holds one track a line,
// "Artist - Title" or a bare title; it is read on every request: the last line plays now, the lines
// before it, newest first, are the history. Artwork and the logo are generated one-colour PNGs.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class StationStub {

    static Path playLog;
    static String base;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        playLog = Paths.get(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8642;
        base = "http://localhost:" + port + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", StationStub::handle);
        server.start();
        System.out.println("station stand-in on " + base);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<String> tracks = new ArrayList<>();
        for (String line : Files.readAllLines(playLog, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                tracks.add(line);
            }
        }
        int last = tracks.size() - 1;
        if (path.equals("/NowPlaying") && last >= 0) {
            send(exchange, "application/json", ("{\"current_track\":{\"title\":" + quote(tracks.get(last))
                    + ",\"artwork_url_large\":\"" + base + "art/" + last + ".png\"}}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/History")) {
            StringBuilder json = new StringBuilder("{\"tracks\":[");
            for (int i = last - 1; i >= 0; i--) {
                json.append(i < last - 1 ? "," : "").append("{\"title\":").append(quote(tracks.get(i)))
                        .append(",\"artwork_url\":\"").append(base).append("art/").append(i).append(".png\"}");
            }
            send(exchange, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/art/\\d+\\.png")) {
            int track = Integer.parseInt(path.replaceAll("\\D", ""));
            send(exchange, "image/png", png(Color.getHSBColor(track * 0.13f % 1, 0.8f, 0.9f)));
        } else if (path.equals("/logo.png")) {
            send(exchange, "image/png", png(Color.DARK_GRAY));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }

    static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
