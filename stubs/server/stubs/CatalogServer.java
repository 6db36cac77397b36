// Stand-in for the product catalogue hosts (catalog.copter.example, prod-server.example, test.lease.example, port 8082).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Serves the catalogue from a folder: /NAME.php gives NAME.xml, /NAME.php?...&m=M gives NAME/M.xml
 * (xmlproductlist, xmlproductdetail, xmlproductcharge); any other path gives the file at that path
 * (the pictures).
 */
public class CatalogServer {

    private final HttpServer server;
    private final File folder;

    private CatalogServer(int port, File folder) throws IOException {
        this.folder = folder;
        // Binds only the loopback address, so only clients on this machine reach it, unlike the
        // remote catalogue hosts it stands for.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static CatalogServer start(int port, File folder) {
        try {
            return new CatalogServer(port, folder);
        } catch (IOException e) {
            throw new IllegalStateException("catalogue stand-in cannot listen on " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String model = param(ex.getRequestURI().getQuery(), "m");
            File file;
            if (path.endsWith(".php")) {
                String name = path.substring(1, path.length() - ".php".length());
                file = model == null ? new File(folder, name + ".xml") : new File(new File(folder, name), model + ".xml");
            } else {
                file = new File(folder, path);
            }
            if (path.contains("..") || (model != null && model.contains("/")) || !file.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName().toLowerCase());
            ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } finally {
            ex.close();
        }
    }

    private static String param(String query, String key) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return pair.substring(key.length() + 1);
                }
            }
        }
        return null;
    }
}
