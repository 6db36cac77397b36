// Stand-in for the maker's web API server: accounts, validation codes, profiles and portraits, flight totals, app releases, device reports and file downloads, over HTTP.
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds its state in memory and computes every reply from it. The app's EhHttpUtils sends its
 * values as one field "params" = AuthCodeUtil.authCode(a, b, c); that encoding joins the values
 * with nothing between them, so each endpoint splits them again with what it knows (user names,
 * ids, pending codes, fixed-format values) and refuses, with a log line, where they can't be told
 * apart. Endpoints (params are the decoded values in call order):
 * <ul>
 * <li>/version/check: params type, versionCode, lang ("0" Chinese, "1" other). "1" when the app
 * is current, else VersionInfo JSON of the release in folder/release.properties (keys type,
 * versionCode, version, apk, forced, update, content, content.0, content.1).<br>
 * A firmware check: params type, firmware version (a float), "" lang; field "" the boot loader
 * version. "1" when the firmware is current, else VersionInfo JSON of the firmware release in
 * folder/firmware.properties (keys type, versionCode, version, url, bootload, blVersion, content),
 * naming the boot loader only when the copter's is older.</li>
 * <li>/user/validate: params name, purpose ("1" register, "2" new password), "1". Prints the code
 * to System.out. "1", "0", "-1" (bad name format), "-2" (no such user).</li>
 * <li>/user/register: params name, password, code. UserBean JSON, or "0", "-2" (taken), "-3" (wrong
 * code), "-4" (expired), "-5" (password not 6-18 chars).</li>
 * <li>/user/findpw: params name, new password, code. "1", or "0" (also: password not 6-18 chars),
 * "-2", "-3", "-4", "-6" (no code was sent); never "-5" (this phone has more than two verified
 * accounts: no phones here).</li>
 * <li>/user/login: params name, password. UserBean JSON {id, password = md5(id + password), what
 * the chat server takes}, or "0", "-2" (no user), "-3" (wrong password).</li>
 * <li>/user/search: params term, own id. JSON list of FriendBean {id, nick, ico, location}.</li>
 * <li>/user/profile: params id[, lang]. ProfileBean JSON or "-2".</li>
 * <li>/user/profile/update: multipart, params id, sex; fields nick, loc, file ico. "1", "0", "-2".
 * The portrait goes to folder/portrait/ and folder/ico/ under one name, profile.ico.</li>
 * <li>/user/icons: params id. JSON list of UserIcoBean {id, nick, ico} of the other users with a
 * portrait (friendships live in the chat server).</li>
 * <li>/flight/set: params distance, seconds, height; field id. Adds to the user's totals. "1", "0",
 * "-2".</li>
 * <li>/flight/get: params id. JSON {distance, seconds, height} as strings.</li>
 * <li>/device/report: field info, kept. "1".</li>
 * <li>/files/NAME: folder/NAME (Range "bytes=N-" honoured). /social/NAME: a small page.</li>
 * </ul>
 */
public class WebApiServer {

    /** How long a validation code stays good. */
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    /** An int as String.valueOf writes it. */
    private static final Pattern INT = Pattern.compile("0|-?[1-9][0-9]{0,9}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9]{5,15}");
    private static final List<String> SEXES = Arrays.asList("1", "2", "-1");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final Gson gson = new Gson();
    private final Random random = new SecureRandom();

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final List<Code> codes = new ArrayList<Code>();
    private final Map<String, String> lastCodes = new HashMap<String, String>();
    private final List<String> deviceReports = new ArrayList<String>();
    private int nextId = 10001;

    private static class User {
        String id, name, password, nick, location, ico, lastTime;
        /** 1 female, 2 male, -1 unset. */
        int sex = -1;
        /** Portraits uploaded so far, to name the next one. */
        int portraits;
        long distance, seconds, height;
    }

    /** A validation code sent to a name, for registering (1) or for a new password (2). */
    private static class Code {
        String name, code;
        int purpose;
        long sentAt;
    }

    private WebApiServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Serves on 127.0.0.1:port; files/NAME comes from folder/NAME, uploads are saved there too. */
    public static WebApiServer start(int port, File folder) {
        try {
            folder.mkdirs();
            WebApiServer s = new WebApiServer(port, folder);
            log("serving " + folder.getAbsolutePath() + " on http://127.0.0.1:" + port + "/");
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last validation code sent to the user name (as printed in the log), or null. */
    public synchronized String lastCode(String user) {
        return lastCodes.get(user);
    }

    /** The password of the user id, or null: what the chat server checks a login against. */
    public synchronized String passwordOf(String id) {
        User u = users.get(id);
        return u == null ? null : u.password;
    }

    /** The nickname of the user id from its profile, or null: what the chat server names it by. */
    public synchronized String nickOf(String id) {
        User u = users.get(id);
        return u == null ? null : u.nick;
    }

    private static void log(String message) {
        System.out.println("[WebApiServer] " + message);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            Map<String, String> fields = new HashMap<String, String>();
            Map<String, byte[]> files = new HashMap<String, byte[]>();
            parseForm(ex.getRequestURI().getRawQuery(), fields);
            readBody(ex, fields, files);
            String reply;
            synchronized (this) {
                reply = route(path, fields, files);
            }
            if (reply == null) {
                send(ex, 404, "text/plain; charset=UTF-8", ("no such endpoint: " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                String type = reply.startsWith("<") ? "text/html" : reply.startsWith("[") || reply.startsWith("{") ? "application/json" : "text/plain";
                send(ex, 200, type + "; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private String route(String path, Map<String, String> fields, Map<String, byte[]> files) throws IOException {
        switch (path) {
            case "/version/check":
                return checkVersion(params(path, fields), fields.get(""));
            case "/user/validate":
                return validate(params(path, fields));
            case "/user/register":
                return register(params(path, fields));
            case "/user/findpw":
                return findPassword(params(path, fields));
            case "/user/login":
                return login(params(path, fields));
            case "/user/search":
                return search(params(path, fields));
            case "/user/profile":
                return profile(params(path, fields));
            case "/user/profile/update":
                return updateProfile(params(path, fields), fields, files);
            case "/user/icons":
                return icons(params(path, fields));
            case "/flight/set":
                return setFlight(params(path, fields), fields.get("id"));
            case "/flight/get":
                return getFlight(params(path, fields));
            case "/device/report":
                deviceReports.add(fields.get("info"));
                log("device report: " + fields.get("info"));
                return "1";
            default:
                if (path.startsWith("/social/") && path.length() > "/social/".length()) {
                    String name = path.substring("/social/".length()).replaceAll("[^A-Za-z0-9_-]", "");
                    return "<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1></body></html>";
                }
                return null;
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        File root = folder.getCanonicalFile();
        File file = new File(root, URLDecoder.decode(name, "UTF-8")).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            log("no file " + name);
            send(ex, 404, "text/plain; charset=UTF-8", ("no file " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = file.length();
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (from >= length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        String type = Files.probeContentType(file.toPath());
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(from > 0 ? 206 : 200, length - from);
        try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skip(from);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        }
    }

    /** Url-encoded and multipart bodies; text parts go to fields, file parts to files. */
    private static void readBody(HttpExchange ex, Map<String, String> fields, Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) {
            buf.write(b, 0, n);
        }
        byte[] body = buf.toByteArray();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (type != null && type.startsWith("multipart/form-data") && m.find()) {
            parseMultipart(body, m.group(1), fields, files);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), fields);
        }
    }

    private static void parseForm(String form, Map<String, String> fields) throws UnsupportedEncodingException {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no CRLF before it.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        if (pos >= 0) {
            pos += delimiter.length - 2;
        }
        while (pos >= 0 && pos + 2 <= body.length && body[pos] == '\r') {
            int headEnd = indexOf(body, blank, pos);
            int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd + 4);
            if (next < 0) {
                return;
            }
            String head = new String(body, pos + 2, headEnd - pos - 2, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next);
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (name != null && fileName != null) {
                files.put(name, data);
            } else if (name != null) {
                fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next + delimiter.length;
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- params decoding

    /**
     * Undoes AuthCodeUtil.authCode: md5key4 (4 chars) + base64(RC4(md5key5, "0000000000" + checksum16
     * + values)), key "" and no separators. Returns the joined values, or null (logged).
     */
    private static String params(String path, Map<String, String> fields) {
        String value = fields.get("params");
        if (value == null || value.length() < 5) {
            log(path + ": no params field");
            return null;
        }
        String key1 = md5("");
        String key2 = md5(key1.substring(0, 16));
        String key3 = md5(key1.substring(16, 32));
        String key5 = key2 + md5(key2 + value.substring(0, 4));
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(value.substring(4));
        } catch (IllegalArgumentException e) {
            log(path + ": params is not base64: " + e.getMessage());
            return null;
        }
        String plain = new String(rc4(key5, data), StandardCharsets.ISO_8859_1);
        if (plain.length() < 26 || !plain.startsWith("0000000000")
                || !md5(plain.substring(26) + key3).substring(0, 16).equals(plain.substring(10, 26))) {
            log(path + ": params fails its checksum (not encoded with the app's key)");
            return null;
        }
        return plain.substring(26);
    }

    private static byte[] rc4(String key, byte[] data) {
        int[] box = new int[256];
        for (int i = 0; i < 256; i++) {
            box[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + box[i] + key.charAt(i % key.length())) % 256;
            int tmp = box[i];
            box[i] = box[j];
            box[j] = tmp;
        }
        byte[] out = new byte[data.length];
        for (int a = 0, i = 0, j = 0; a < data.length; a++) {
            i = (i + 1) % 256;
            j = (j + box[i]) % 256;
            int tmp = box[i];
            box[i] = box[j];
            box[j] = tmp;
            out[a] = (byte) (data[a] ^ box[(box[i] + box[j]) % 256]);
        }
        return out;
    }

    private static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- endpoints

    private String checkVersion(String p, String blVersion) throws IOException {
        Properties firmware = release("firmware.properties");
        String firmwareType = firmware == null ? "" : firmware.getProperty("type", "");
        if (p != null && !firmwareType.isEmpty() && p.startsWith(firmwareType)) {
            return checkFirmware(firmware, p.substring(firmwareType.length()), blVersion);
        }
        Properties release = release("release.properties");
        if (release == null) {
            log("version/check: no release.properties, nothing to offer");
            return "1";
        }
        String type = release.getProperty("type", "");
        if (p == null || type.isEmpty() || !p.startsWith(type) || p.length() < type.length() + 2
                || "01".indexOf(p.charAt(p.length() - 1)) < 0) {
            log("version/check: params don't start with the release type '" + type + "' and end with a lang digit; can't split");
            return "1";
        }
        String versionCode = p.substring(type.length(), p.length() - 1);
        String lang = p.substring(p.length() - 1);
        int latest = Integer.parseInt(release.getProperty("versionCode").trim());
        if (versionCode.matches("[0-9]{1,9}") && Integer.parseInt(versionCode) >= latest) {
            return "1";
        }
        File apk = new File(folder, release.getProperty("apk"));
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("version", release.getProperty("version"));
        info.put("url", release.getProperty("apk"));
        info.put("forced", Integer.parseInt(release.getProperty("forced", "0").trim()));
        info.put("update", release.getProperty("update", new SimpleDateFormat("yyyy-MM-dd").format(new Date(apk.lastModified()))));
        info.put("content", release.getProperty("content." + lang, release.getProperty("content")));
        info.put("size", Math.round(apk.length() * 100f / (1024 * 1024)) / 100f);
        log("version/check: app has " + versionCode + ", offering " + latest);
        return gson.toJson(info);
    }

    /** The release described in folder/name, or null when there is none. */
    private Properties release(String name) throws IOException {
        File file = new File(folder, name);
        if (!file.isFile()) {
            return null;
        }
        Properties release = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            release.load(reader);
        }
        return release;
    }

    private String checkFirmware(Properties release, String version, String blVersion) throws IOException {
        float current, bootLoader;
        try {
            current = Float.parseFloat(version);
            bootLoader = Float.parseFloat(blVersion);
        } catch (NumberFormatException | NullPointerException e) {
            log("version/check: firmware '" + version + "' or boot loader '" + blVersion + "' is not a number");
            return "1";
        }
        if (current >= Float.parseFloat(release.getProperty("versionCode").trim())) {
            return "1";
        }
        File firmware = new File(folder, release.getProperty("url"));
        File boot = new File(folder, release.getProperty("bootload"));
        boolean newBoot = bootLoader < Float.parseFloat(release.getProperty("blVersion").trim());
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("version", release.getProperty("version"));
        info.put("url", firmware.getName());
        info.put("fwmd5", md5(Files.readAllBytes(firmware.toPath())));
        info.put("bootload", newBoot ? boot.getName() : "");
        info.put("btmd5", newBoot ? md5(Files.readAllBytes(boot.toPath())) : null);
        info.put("update", new SimpleDateFormat("yyyy-MM-dd").format(new Date(firmware.lastModified())));
        info.put("content", release.getProperty("content"));
        info.put("size", firmware.length() / (1024f * 1024f));
        log("version/check: copter has firmware " + current + ", offering " + release.getProperty("versionCode").trim());
        return gson.toJson(info);
    }

    private String validate(String p) {
        if (p == null) {
            return "0";
        }
        int n = p.length();
        if (n < 3 || p.charAt(n - 1) != '1' || "12".indexOf(p.charAt(n - 2)) < 0) {
            log("user/validate: params don't end with a purpose digit and \"1\"; can't tell the name");
            return "0";
        }
        String name = p.substring(0, n - 2);
        int purpose = p.charAt(n - 2) - '0';
        if (!EMAIL.matcher(name).matches() && !PHONE.matcher(name).matches()) {
            return "-1";
        }
        if (purpose == 2 && userByName(name) == null) {
            return "-2";
        }
        codes.removeIf(c -> c.name.equals(name) && c.purpose == purpose);
        Code code = new Code();
        code.name = name;
        code.purpose = purpose;
        code.code = String.format("%06d", random.nextInt(1000000));
        code.sentAt = System.currentTimeMillis();
        codes.add(code);
        lastCodes.put(name, code.code);
        log("validation code for " + name + (purpose == 1 ? " (register): " : " (new password): ") + code.code);
        return "1";
    }

    private String register(String p) {
        if (p == null) {
            return "0";
        }
        List<Code> found = new ArrayList<Code>();
        boolean named = false;
        for (Code c : codes) {
            if (c.purpose == 1 && p.startsWith(c.name)) {
                named = true;
                if (p.length() > c.name.length() + c.code.length() && p.endsWith(c.code)) {
                    found.add(c);
                }
            }
        }
        if (found.size() != 1) {
            log("user/register: " + (found.size() > 1 ? found.size() + " pending codes fit the params; keeping nothing"
                    : named ? "the code sent to that name does not end the params"
                    : "no name with a pending code starts the params; can't split name, password and code"));
            return found.size() > 1 ? "0" : "-3";
        }
        Code c = found.get(0);
        String password = p.substring(c.name.length(), p.length() - c.code.length());
        if (System.currentTimeMillis() - c.sentAt > CODE_LIFETIME_MS) {
            codes.remove(c);
            return "-4";
        }
        if (userByName(c.name) != null) {
            return "-2";
        }
        if (password.length() < 6 || password.length() > 18) {
            return "-5";
        }
        codes.remove(c);
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.name = c.name;
        u.password = password;
        users.put(u.id, u);
        log("registered " + u.name + " as id " + u.id);
        return userJson(u);
    }

    private String findPassword(String p) {
        if (p == null) {
            return "0";
        }
        List<Code> found = new ArrayList<Code>();
        boolean named = false;
        boolean pending = false;
        for (User u : users.values()) {
            if (!p.startsWith(u.name)) {
                continue;
            }
            named = true;
            for (Code c : codes) {
                if (c.purpose == 2 && c.name.equals(u.name)) {
                    pending = true;
                    if (p.length() > c.name.length() + c.code.length() && p.endsWith(c.code)) {
                        found.add(c);
                    }
                }
            }
        }
        if (found.size() != 1) {
            log("user/findpw: " + (found.size() > 1 ? found.size() + " pending codes fit the params; keeping nothing"
                    : !named ? "no user name starts the params"
                    : pending ? "the code sent to that name does not end the params" : "no code was sent to that name"));
            return found.size() > 1 ? "0" : !named ? "-2" : pending ? "-3" : "-6";
        }
        Code c = found.get(0);
        String password = p.substring(c.name.length(), p.length() - c.code.length());
        if (System.currentTimeMillis() - c.sentAt > CODE_LIFETIME_MS) {
            codes.remove(c);
            return "-4";
        }
        if (password.length() < 6 || password.length() > 18) {
            return "0";
        }
        codes.remove(c);
        userByName(c.name).password = password;
        log("new password for " + c.name);
        return "1";
    }

    private String login(String p) {
        if (p == null) {
            return "0";
        }
        List<User> matched = new ArrayList<User>();
        boolean named = false;
        for (User u : users.values()) {
            if (p.startsWith(u.name)) {
                named = true;
                if (p.substring(u.name.length()).equals(u.password)) {
                    matched.add(u);
                }
            }
        }
        if (matched.size() != 1) {
            log("user/login: " + (matched.size() > 1 ? matched.size() + " users fit the params; keeping nothing"
                    : named ? "wrong password" : "no user name starts the params"));
            return matched.size() > 1 ? "0" : named ? "-3" : "-2";
        }
        User u = matched.get(0);
        u.lastTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        log("login " + u.name + " (id " + u.id + ")");
        return userJson(u);
    }

    private String search(String p) {
        if (p == null) {
            return "[]";
        }
        List<User> searchers = new ArrayList<User>();
        for (User u : users.values()) {
            if (p.endsWith(u.id)) {
                searchers.add(u);
            }
        }
        if (searchers.size() > 1) {
            log("user/search: " + searchers.size() + " ids end the params; keeping nothing");
            return "[]";
        }
        String me = searchers.isEmpty() ? null : searchers.get(0).id;
        String term = (me == null ? p : p.substring(0, p.length() - me.length())).toLowerCase();
        if (me == null) {
            log("user/search: no known id ends the params; taking them all as the search term");
        }
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (User u : users.values()) {
            if (!term.isEmpty() && !u.id.equals(me) && (u.name.toLowerCase().contains(term)
                    || u.nick != null && u.nick.toLowerCase().contains(term))) {
                Map<String, Object> friend = new LinkedHashMap<String, Object>();
                friend.put("id", u.id);
                friend.put("nick", u.nick != null && !u.nick.isEmpty() ? u.nick : u.name);
                friend.put("ico", u.ico);
                friend.put("location", u.location);
                list.add(friend);
            }
        }
        return gson.toJson(list);
    }

    /** Params are an id, then "" or "1" for the language (ignored: no field is translated). */
    private String profile(String p) {
        if (p == null) {
            return "-2";
        }
        User whole = users.get(p);
        User lessOne = p.endsWith("1") ? users.get(p.substring(0, p.length() - 1)) : null;
        if (whole != null && lessOne != null) {
            log("user/profile: ids " + whole.id + " and " + lessOne.id + " both fit the params; keeping nothing");
            return "-2";
        }
        User u = whole != null ? whole : lessOne;
        if (u == null) {
            log("user/profile: no user with id " + p);
            return "-2";
        }
        Map<String, Object> profile = new LinkedHashMap<String, Object>();
        profile.put("id", u.id);
        profile.put("account", u.name);
        profile.put("nick", u.nick);
        profile.put("sex", u.sex);
        profile.put("location", u.location);
        profile.put("ico", u.ico);
        profile.put("last_time", u.lastTime);
        return gson.toJson(profile);
    }

    private String updateProfile(String p, Map<String, String> fields, Map<String, byte[]> files) throws IOException {
        if (p == null) {
            return "0";
        }
        List<User> found = new ArrayList<User>();
        for (User u : users.values()) {
            if (p.startsWith(u.id) && SEXES.contains(p.substring(u.id.length()))) {
                found.add(u);
            }
        }
        if (found.size() != 1) {
            log("user/profile/update: " + (found.isEmpty() ? "no known id followed by a sex code makes the params"
                    : found.size() + " ids fit the params; keeping nothing"));
            return found.isEmpty() ? "-2" : "0";
        }
        User u = found.get(0);
        u.sex = Integer.parseInt(p.substring(u.id.length()));
        if (fields.containsKey("nick")) {
            u.nick = fields.get("nick");
        }
        if (fields.containsKey("loc")) {
            u.location = fields.get("loc");
        }
        byte[] picture = files.get("ico");
        if (picture != null && picture.length > 0) {
            String old = u.ico;
            // A new name each time, so that cached images of the old one are not shown.
            u.ico = u.id + "_" + (++u.portraits) + ".jpg";
            for (String dir : new String[]{"portrait", "ico"}) {
                File d = new File(folder, dir);
                d.mkdirs();
                Files.write(new File(d, u.ico).toPath(), picture);
                if (old != null) {
                    new File(d, old).delete();
                }
            }
        }
        log("profile of " + u.id + ": nick " + u.nick + ", sex " + u.sex + ", location " + u.location + ", ico " + u.ico);
        return "1";
    }

    private String icons(String p) {
        if (p == null || !users.containsKey(p)) {
            log("user/icons: no user with id " + p);
            return "[]";
        }
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (User u : users.values()) {
            if (u.ico != null && !u.id.equals(p)) {
                Map<String, Object> icon = new LinkedHashMap<String, Object>();
                icon.put("id", Integer.parseInt(u.id));
                icon.put("nick", u.nick);
                icon.put("ico", u.ico);
                list.add(icon);
            }
        }
        return gson.toJson(list);
    }

    private String setFlight(String p, String id) {
        User u = id == null ? null : users.get(id);
        if (u == null) {
            log("flight/set: no user with id " + id);
            return "-2";
        }
        if (p == null) {
            return "0";
        }
        List<long[]> splits = new ArrayList<long[]>();
        for (int i = 1; i < p.length() - 1; i++) {
            for (int j = i + 1; j < p.length(); j++) {
                String a = p.substring(0, i);
                String b = p.substring(i, j);
                String c = p.substring(j);
                if (isInt(a) && isInt(b) && isInt(c)) {
                    splits.add(new long[]{Long.parseLong(a), Long.parseLong(b), Long.parseLong(c)});
                }
            }
        }
        if (splits.size() != 1) {
            log("flight/set: '" + p + "' splits into " + splits.size() + " different distance/time/height triples; keeping nothing");
            return "0";
        }
        long[] flight = splits.get(0);
        u.distance += flight[0];
        u.seconds += flight[1];
        u.height += flight[2];
        log("flight of " + u.id + ": " + flight[0] + " m, " + flight[1] + " s, " + flight[2] + " m high");
        return "1";
    }

    private String getFlight(String p) {
        User u = p == null ? null : users.get(p);
        if (u == null) {
            log("flight/get: no user with id " + p + ", so no flights");
            u = new User();
        }
        Map<String, String> totals = new LinkedHashMap<String, String>();
        totals.put("distance", String.valueOf(u.distance));
        totals.put("seconds", String.valueOf(u.seconds));
        totals.put("height", String.valueOf(u.height));
        return gson.toJson(totals);
    }

    private static boolean isInt(String s) {
        return INT.matcher(s).matches() && Long.parseLong(s) >= Integer.MIN_VALUE && Long.parseLong(s) <= Integer.MAX_VALUE;
    }

    private User userByName(String name) {
        for (User u : users.values()) {
            if (u.name.equals(name)) {
                return u;
            }
        }
        return null;
    }

    private String userJson(User u) {
        Map<String, String> bean = new LinkedHashMap<String, String>();
        bean.put("id", u.id);
        bean.put("password", md5(u.id + u.password));
        return gson.toJson(bean);
    }
}
