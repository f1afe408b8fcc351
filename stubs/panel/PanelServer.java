// Stand-in for the app owner's remote-config panel (not reachable from here): serves the JSON file
// app-config.json of its first folder at /api/app-config.php, and any other file of its folders
// by name (an extractor script to update to). "${panel}" in a JSON file becomes the server's own
// address. Run: java -cp target/classes panel.PanelServer PORT FOLDER...
package panel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class PanelServer {
    private PanelServer() {}

    public static HttpServer start(int port, File... folders) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String name = path.equals("/api/app-config.php") ? "app-config.json" : new File(path).getName();
            File file = null;
            for (File folder : folders) if (file == null && new File(folder, name).isFile()) file = new File(folder, name);
            byte[] body = file == null ? "Not found".getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file.toPath());
            if (name.endsWith(".json")) body = new String(body, StandardCharsets.UTF_8).replace("${panel}", base).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json" : "application/octet-stream");
            exchange.sendResponseHeaders(file == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        File[] folders = new File[args.length - 1];
        for (int i = 1; i < args.length; i++) folders[i - 1] = new File(args[i]);
        HttpServer s = start(Integer.parseInt(args[0]), folders);
        System.out.println("Panel stand-in at http://127.0.0.1:" + s.getAddress().getPort() + "/api/app-config.php");
    }
}
