// Stand-in for the maker's chat server, the peer of com.elralio.net.UserClass (TCP 52510: login, friends, text and picture messages, commands; UDP 52550: position reports).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;

/**
 * Keeps users, friendships, pending requests, offline messages and files in memory and answers
 * UserClass the way its parser (UserClass.ProcessData) reads the replies. A frame is a 2-byte
 * little-endian length and the payload; "L" and "U" replies are GBK (UserClass decodes them so),
 * the others UTF-8. A user logs in with "L&lt;id&gt;|md5(P + rnd)" where P = md5(id + password).
 */
public class ChatServer {

    private static final Charset GBK = Charset.forName("GBK");
    /** Bytes per "FC" chunk, as UserClass sends them. */
    private static final int CHUNK = 30000;

    private enum Mode { LIVE, STORE, WAIT, SERVE }

    /** A picture (or file) from one user to another, relayed live or kept by the server. */
    private static class Transfer {
        final String from;
        final String to;
        String fid;
        /** "name|length|Tdate" as the sender's "FB" gave it (T: P picture, F file). */
        final String info;
        Mode mode;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Transfer(String from, String to, String fid, String info) {
            this.from = from;
            this.to = to;
            this.fid = fid;
            this.info = info;
        }
    }

    private final ServerSocket server;
    private final DatagramSocket udp;
    private final Function<String, String> passwords;
    private final Function<String, String> nicks;
    private final Set<Session> sessions = new HashSet<>();
    private final Map<String, Session> online = new HashMap<>();
    private final Map<String, Set<String>> friends = new HashMap<>();
    /** Target id to the ids that asked to be its friend. */
    private final Map<String, Set<String>> requests = new HashMap<>();
    /** Frames kept for a user until its next friend list has been sent. */
    private final Map<String, List<byte[]>> offline = new HashMap<>();
    /** Key from + ">" + to + "#" + fid. */
    private final Map<String, Transfer> files = new LinkedHashMap<>();
    /** Id to the ids that asked ("GG") for its position. */
    private final Map<String, Set<String>> watchers = new HashMap<>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private final Random random = new Random();
    private int fileSeq = 1000000;
    private volatile boolean stopped;

    private ChatServer(int tcpPort, int udpPort, Function<String, String> passwords,
                       Function<String, String> nicks) throws IOException {
        this.passwords = passwords;
        this.nicks = nicks;
        // Both sockets bind only the loopback address, so only clients on this machine reach the
        // server, unlike the chat server it stands for.
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(loopback, tcpPort));
        udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
        daemon(this::acceptLoop, "chat-accept").start();
        daemon(this::udpLoop, "chat-udp").start();
    }

    /**
     * Starts the server on 127.0.0.1. passwords gives the plain password of a user id (null: no
     * such user); nicks gives its nickname (null or a null result: the id).
     */
    public static ChatServer start(int tcpPort, int udpPort, Function<String, String> passwords,
                                   Function<String, String> nicks) {
        try {
            return new ChatServer(tcpPort, udpPort, passwords, nicks);
        } catch (IOException e) {
            throw new IllegalStateException("chat stand-in cannot listen on " + tcpPort + "/" + udpPort, e);
        }
    }

    public void stop() {
        stopped = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        udp.close();
        synchronized (this) {
            for (Session s : new ArrayList<>(sessions)) {
                s.close();
            }
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Session s = new Session(server.accept());
                synchronized (this) {
                    sessions.add(s);
                }
                daemon(s, "chat-session").start();
            } catch (IOException e) {
                if (stopped) {
                    return;
                }
            }
        }
    }

    /** One client connection: sends the challenge, then reads frames until the socket closes. */
    private class Session implements Runnable {
        final Socket socket;
        final String rnd = String.valueOf(100000 + random.nextInt(900000));
        String id;
        /** True once this session got its friend list ("UE"); UserClass needs the list first. */
        boolean listed;

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                send("R" + rnd);
                while (true) {
                    int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                    byte[] frame = new byte[length];
                    in.readFully(frame);
                    if (length > 0) {
                        handle(this, frame);
                    }
                }
            } catch (IOException e) {
                // closed by the peer or by stop()
            } finally {
                closed(this);
            }
        }

        void send(String text) {
            send(encode(text));
        }

        void send(byte[] payload) {
            byte[] frame = new byte[payload.length + 2];
            frame[0] = (byte) payload.length;
            frame[1] = (byte) (payload.length >> 8);
            System.arraycopy(payload, 0, frame, 2, payload.length);
            try {
                OutputStream out = socket.getOutputStream();
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        String ip() {
            return socket.getInetAddress().getHostAddress();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static byte[] encode(String text) {
        char c = text.charAt(0);
        return text.getBytes(c == 'L' || c == 'U' ? GBK : StandardCharsets.UTF_8);
    }

    private synchronized void handle(Session s, byte[] f) {
        String text = new String(f, StandardCharsets.UTF_8);
        char c = text.charAt(0);
        if (c == 'N') {
            s.send("N");
        } else if (c == 'L') {
            login(s, text.substring(1));
        } else if (s.id == null) {
            return;
        } else if (c == 'U' && text.length() > 1) {
            user(s, text.charAt(1), text.substring(2));
        } else if (c == 'M') {
            int bar = text.indexOf('|');
            String to = text.substring(1, bar < 0 ? text.length() : bar);
            // UserClass looks the sender up in its friend list, so only friends get a message.
            if (bar > 0 && friendsOf(to).contains(s.id)) {
                String time = timeFormat.format(new Date());
                deliver(to, encode("M" + s.id + "|" + time + text.substring(bar)));
            }
        } else if (c == '*') {
            int bar = text.indexOf('|');
            if (bar > 0) {
                for (String to : text.substring(1, bar).split(",")) {
                    Session peer = online.get(to);
                    if (peer != null) {
                        peer.send("*" + s.id + text.substring(bar));
                    }
                }
            }
        } else if (c == 'F' && text.length() > 2) {
            file(s, text.charAt(1), f, text);
        } else if (c == 'G' && text.length() > 2) {
            String who = text.substring(2).split("\\|")[0];
            if (text.charAt(1) == 'G') {
                watchers.computeIfAbsent(who, k -> new HashSet<>()).add(s.id);
            } else if (text.charAt(1) == 'E' && watchers.containsKey(who)) {
                watchers.get(who).remove(s.id);
            }
        }
    }

    private void login(Session s, String body) {
        int bar = body.indexOf('|');
        if (bar <= 0) {
            s.send("LE");
            return;
        }
        String id = body.substring(0, bar);
        String answer = body.substring(bar + 1);
        String password = passwords.apply(id);
        if (password == null) {
            s.send("LU");
            return;
        }
        if (!answer.equals(md5(md5(id + password) + s.rnd))) {
            s.send("LP");
            return;
        }
        Session old = online.put(id, s);
        if (old != null && old != s) {
            old.close();
        }
        s.id = id;
        s.listed = false;
        s.send("LO" + nick(id));
        for (String friend : friendsOf(id)) {
            Session peer = ready(friend);
            if (peer != null) {
                peer.send("UO" + id + "|" + s.ip());
            }
        }
    }

    private void user(Session s, char op, String other) {
        String me = s.id;
        switch (op) {
            case 'G':
                for (String friend : friendsOf(me)) {
                    s.send("UA" + friend + "|" + nick(friend));
                }
                for (String asker : asking(me)) {
                    s.send("UC" + asker + "|" + nick(asker));
                }
                s.send("UE");
                s.listed = true;
                for (String friend : friendsOf(me)) {
                    Session peer = online.get(friend);
                    if (peer != null) {
                        s.send("UO" + friend + "|" + peer.ip());
                    }
                }
                List<byte[]> kept = offline.remove(me);
                if (kept != null) {
                    for (byte[] frame : kept) {
                        s.send(frame);
                    }
                }
                for (Transfer t : new ArrayList<>(files.values())) {
                    if (t.to.equals(me) && t.mode == Mode.WAIT) {
                        serve(s, t);
                    }
                }
                break;
            case 'A':
                if (other.equals(me) || passwords.apply(other) == null) {
                    s.send("UX" + other);
                } else if (friendsOf(me).contains(other)) {
                    s.send("UZ" + other);
                } else if (asking(me).remove(other)) {
                    // the other asked first: this is the accept
                    friendsOf(me).add(other);
                    friendsOf(other).add(me);
                    added(s, other);
                    Session peer = ready(other);
                    if (peer != null) {
                        added(peer, me);
                    }
                } else {
                    asking(other).add(me);
                    Session peer = ready(other);
                    if (peer != null) {
                        peer.send("UC" + me + "|" + nick(me));
                    }
                }
                break;
            case 'N':
                if (asking(me).remove(other)) {
                    deliver(other, encode("UR" + me + "|" + nick(me)));
                }
                break;
            case 'D':
                boolean removed = friendsOf(me).remove(other) | friendsOf(other).remove(me)
                        | asking(me).remove(other)
                        | asking(other).remove(me);
                if (removed) {
                    // UserClass drops a friend from its list only on "UD", for the deleter too.
                    s.send("UD" + other);
                }
                s.send((removed ? "USY" : "USN") + other);
                Session peer = ready(other);
                if (removed && peer != null) {
                    peer.send("UD" + me);
                }
                break;
            default:
                break;
        }
    }

    /** Tells s that friend is now its friend: the list entry, its online state, then "UZ". */
    private void added(Session s, String friend) {
        s.send("UA" + friend + "|" + nick(friend));
        Session peer = online.get(friend);
        if (peer != null) {
            s.send("UO" + friend + "|" + peer.ip());
        }
        s.send("UZ" + friend);
    }

    /**
     * File commands. Sender: "FB to|fid|name|len|Tdate", "FC to|fid|" + bytes, "FE to|fid".
     * Receiver: "FO from|fid|received". The sender gets "FO fid|received" back (UserClass reads
     * the file id first there) or "FR to|fid" when the target is no friend.
     */
    private void file(Session s, char op, byte[] f, String text) {
        String me = s.id;
        String[] a = text.substring(2).split("\\|", -1);
        if (a.length < 2) {
            return;
        }
        String peerId = a[0];
        String fid = a[1];
        Session peer = ready(peerId);
        switch (op) {
            case 'B':
                if (a.length < 5 || !friendsOf(me).contains(peerId)) {
                    s.send("FR" + peerId + "|" + fid);
                    break;
                }
                Transfer t = new Transfer(me, peerId, fid, a[2] + "|" + a[3] + "|" + a[4]);
                files.put(key(t), t);
                if (peer != null) {
                    t.mode = Mode.LIVE;
                    peer.send("FB" + me + "|" + fid + "|" + t.info);
                } else {
                    t.mode = Mode.STORE;
                    s.send("FO" + fid + "|0");
                }
                break;
            case 'C':
                t = files.get(me + ">" + peerId + "#" + fid);
                int start = indexOf(f, indexOf(f, 2) + 1) + 1;
                if (t == null || start == 0) {
                    break;
                }
                if (t.mode == Mode.STORE) {
                    t.data.write(f, start, f.length - start);
                    s.send("FO" + fid + "|" + t.data.size());
                } else if (peer != null) {
                    peer.send(chunk(me, fid, f, start, f.length - start));
                }
                break;
            case 'E':
                t = files.remove(me + ">" + peerId + "#" + fid);
                if (t == null) {
                    break;
                }
                if (t.mode == Mode.STORE) {
                    t.fid = String.valueOf(++fileSeq);
                    t.mode = Mode.WAIT;
                    files.put(key(t), t);
                    if (peer != null) {
                        serve(peer, t);
                    }
                } else if (peer != null) {
                    peer.send("FE" + me + "|" + fid);
                }
                break;
            case 'O':
                t = files.get(peerId + ">" + me + "#" + fid);
                if (t == null || a.length < 3) {
                    break;
                }
                if (t.mode == Mode.SERVE) {
                    byte[] data = t.data.toByteArray();
                    int from = Integer.parseInt(a[2].trim());
                    if (from >= data.length) {
                        files.remove(key(t));
                        s.send("FE" + peerId + "|" + fid);
                    } else {
                        s.send(chunk(peerId, fid, data, from, Math.min(CHUNK, data.length - from)));
                    }
                } else if (t.mode == Mode.LIVE && online.containsKey(peerId)) {
                    online.get(peerId).send("FO" + fid + "|" + a[2]);
                }
                break;
            default:
                break;
        }
    }

    /** Offers a kept file to its receiver, which answers with "FO". */
    private void serve(Session s, Transfer t) {
        t.mode = Mode.SERVE;
        s.send("FB" + t.from + "|" + t.fid + "|" + t.info);
    }

    /** "FC from|fid|" and n bytes of data from offset. */
    private static byte[] chunk(String from, String fid, byte[] data, int offset, int n) {
        byte[] head = ("FC" + from + "|" + fid + "|").getBytes(StandardCharsets.UTF_8);
        byte[] out = Arrays.copyOf(head, head.length + n);
        System.arraycopy(data, offset, out, head.length, n);
        return out;
    }

    private static String key(Transfer t) {
        return t.from + ">" + t.to + "#" + t.fid;
    }

    private static int indexOf(byte[] f, int from) {
        for (int i = from; i < f.length; i++) {
            if (f[i] == '|') {
                return i;
            }
        }
        return -1;
    }

    private synchronized void closed(Session s) {
        sessions.remove(s);
        s.close();
        if (s.id == null || online.get(s.id) != s) {
            return;
        }
        online.remove(s.id);
        for (Iterator<Transfer> it = files.values().iterator(); it.hasNext(); ) {
            Transfer t = it.next();
            if (t.mode == Mode.LIVE && (t.from.equals(s.id) || t.to.equals(s.id))) {
                it.remove();
            } else if (t.mode == Mode.SERVE && t.to.equals(s.id)) {
                t.mode = Mode.WAIT;
            }
        }
        for (String friend : friendsOf(s.id)) {
            Session peer = ready(friend);
            if (peer != null) {
                peer.send("UF" + s.id);
            }
        }
    }

    /** Sends a frame now if the user has its friend list, else keeps it for its next login. */
    private void deliver(String to, byte[] frame) {
        Session peer = ready(to);
        if (peer != null) {
            peer.send(frame);
        } else {
            offline.computeIfAbsent(to, k -> new ArrayList<>()).add(frame);
        }
    }

    private Session ready(String id) {
        Session s = online.get(id);
        return s != null && s.listed ? s : null;
    }

    /** The ids that asked id to be their friend. */
    private Set<String> asking(String id) {
        return requests.computeIfAbsent(id, k -> new LinkedHashSet<>());
    }

    private Set<String> friendsOf(String id) {
        return friends.computeIfAbsent(id, k -> new LinkedHashSet<>());
    }

    private String nick(String id) {
        String nick = nicks == null ? null : nicks.apply(id);
        return nick == null ? id : nick;
    }

    /**
     * UDP: UserClass.sendGhostNewPos sends 60-byte "$" packets (id at 1-20). Each one goes to the
     * users that asked with "GG" as a TCP "G" frame: "G" + the packet + the time at 53 as a
     * day-count double (UTC+8), the layout UserClass reads.
     */
    private void udpLoop() {
        byte[] buf = new byte[1024];
        while (!stopped) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                return;
            }
            if (p.getLength() >= 52 && buf[0] == '$') {
                position(Arrays.copyOf(buf, p.getLength()));
            }
        }
    }

    private synchronized void position(byte[] packet) {
        String id = new String(packet, 1, 20, StandardCharsets.ISO_8859_1).trim();
        Set<String> who = watchers.get(id);
        if (who == null) {
            return;
        }
        byte[] g = new byte[61];
        g[0] = 'G';
        System.arraycopy(packet, 0, g, 1, 52);
        double days = (System.currentTimeMillis() + 28800000L) / 86400000.0 + 25569;
        long bits = Double.doubleToLongBits(days);
        for (int i = 0; i < 8; i++) {
            g[53 + i] = (byte) (bits >> (8 * i));
        }
        for (String watcher : who) {
            Session s = online.get(watcher);
            if (s != null) {
                s.send(g);
            }
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
