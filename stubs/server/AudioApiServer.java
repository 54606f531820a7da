package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the audio API server and the ad network's click endpoint, which can't be had here.
 * It serves the audio files of one folder; a file's name less its extension is its audio id.
 * GET /1.2/audio/KEY/AUDIO_ID/ answers, as its plain-text body, the URL at which the file of that
 * id is served (GET /files/NAME, with its length), or 404 when the folder has no such file.
 * HEAD /1.2/click/KEY/DEVICE/PACKAGE/TYPE/ answers 200 and prints the click.
 * Run: java -cp target/classes server.AudioApiServer FOLDER [PORT]; the port is 80 by default,
 * the one the app's URLs imply.
 */
public class AudioApiServer {

    public static void main(String[] args) throws IOException {
        start(args.length > 1 ? Integer.parseInt(args[1]) : 80, new File(args[0]));
    }

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/1.2/audio/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            File file = parts.length > 4 ? audioFile(folder, parts[4]) : null;
            if (file == null) {
                send(exchange, 404, new byte[0]);
            } else {
                String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + file.getName();
                send(exchange, 200, url.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/files/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
        server.createContext("/1.2/click/", exchange -> {
            System.out.println("Click: " + exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static File audioFile(File folder, String audioId) {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().replaceFirst("\\.[^.]*$", "").equals(audioId)) {
                return file;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
