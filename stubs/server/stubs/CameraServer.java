// Stand-in for the Wi-Fi camera (a device): serves a folder's file list, files, video thumbnails and deletes over HTTP under /DCIM/.
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GET /DCIM/ gives {"files":[names]} (CameraResult's shape; the app prepends CAMERA_GET_RESOURCE_URL
 * to each name). GET /DCIM/NAME gives the file, NAME?act=thm its thumbnail (the sibling file with
 * the extension .THM if present, else 404) and NAME?act=rm deletes it.
 */
public class CameraServer {

    private static final String BASE = "/DCIM/";
    /** Extension of the thumbnail files kept beside the videos; they are not listed. */
    private static final String THUMB_EXT = ".THM";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private CameraServer(int port, File folder) throws IOException {
        this.folder = folder;
        // Binds only the loopback address, so only clients on this machine reach it, unlike the
        // camera, which serves its clients over Wi-Fi.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static CameraServer start(int port, File folder) {
        try {
            return new CameraServer(port, folder);
        } catch (IOException e) {
            throw new IllegalStateException("camera stand-in cannot listen on " + port, e);
        }
    }

    /** The requests it has had, oldest first, as NAME or NAME?QUERY ("" for the list). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring(BASE.length());
            String query = ex.getRequestURI().getQuery();
            requests.add(query == null ? name : name + "?" + query);
            if (name.isEmpty()) {
                send(ex, 200, "application/json; charset=utf-8", listJson());
                return;
            }
            File file = new File(folder, name);
            if (name.contains("/") || !file.isFile()) {
                send(ex, 404, "text/plain", new byte[0]);
            } else if ("act=rm".equals(query)) {
                Files.delete(file.toPath());
                new File(folder, thumbName(name)).delete();
                send(ex, 200, "text/plain", new byte[0]);
            } else if ("act=thm".equals(query)) {
                File thumb = new File(folder, thumbName(name));
                send(ex, thumb.isFile() ? 200 : 404, "image/jpeg", thumb.isFile() ? Files.readAllBytes(thumb.toPath()) : new byte[0]);
            } else {
                ex.getResponseHeaders().set("Content-Type", contentType(name));
                ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
        } finally {
            ex.close();
        }
    }

    /** The folder's plain files, by name, without hidden files and thumbnails. */
    private byte[] listJson() {
        List<String> names = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && !f.getName().startsWith(".") && !f.getName().toUpperCase().endsWith(THUMB_EXT)) {
                    names.add(f.getName());
                }
            }
        }
        Collections.sort(names);
        return new Gson().toJson(Collections.singletonMap("files", names)).getBytes(StandardCharsets.UTF_8);
    }

    private static String thumbName(String name) {
        int dot = name.lastIndexOf('.');
        return (dot < 0 ? name : name.substring(0, dot)) + THUMB_EXT;
    }

    private static String contentType(String name) {
        String type = URLConnection.guessContentTypeFromName(name.toLowerCase());
        if (type == null && name.toUpperCase().endsWith(".MOV")) {
            type = "video/quicktime";
        }
        return type == null ? "application/octet-stream" : type;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
