/*
 * A plain stand-in of a ZKTeco time clock for tries and tests. It is no real device and knows no
 * real device protocol: it answers the stand-in replacement of the zkteco4j library in
 * stubs/zkteco4j (ps.purelogic.zkteco4j.terminal.ZKTerminal) over that replacement's own line
 * format, and keeps its users, templates, punches, clock, options and logs in a plain text file.
 *
 * Run: java -cp target/test-classes:target/classes:<slf4j jars> standin.ZKTecoStandIn dataFile [port]
 * (port defaults to 4370; it listens on 127.0.0.1 only). In a test:
 * ZKTecoStandIn.start(dataFile, 0) ... getPort() ... close().
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stand-in ZKTeco time clock listening on 127.0.0.1.
 *
 * <p>Data file, one record a line, fields split by {@code |}; blank lines and lines starting with
 * {@code #} are skipped. In text fields {@code %}, {@code |}, CR and LF are written as {@code %25},
 * {@code %7C}, {@code %0D}, {@code %0A}. Times are device local time, {@code yyyy-MM-dd HH:mm:ss}.
 * <pre>
 * device|firmware|Ver 6.60 Stand-in          (also userCapacity, fingerCapacity, faceCapacity,
 *                                              logCapacity, commKey, clockOffset = seconds the
 *                                              device clock runs ahead of the computer's)
 * option|name|value
 * user|uid|pin|name|password|card|privilege|enabled(1/0)
 * template|pin|finger 0-9|base64             fingerprint store
 * face|pin|index|base64                      face store (50 = face; 0 = legacy slot)
 * punch|pin|yyyy-MM-dd HH:mm:ss|verify|inout  verify 0 password, 1 finger, 2 card, 15 face
 * lcd|line|text
 * oplog|yyyy-MM-dd HH:mm:ss|code 0-8|uid
 * </pre>
 * The file is written back after every change (comments are not kept).
 */
public final class ZKTecoStandIn implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(ZKTecoStandIn.class);

    /** Default port of a ZKTeco time clock. */
    public static final int DEFAULT_PORT = 4370;

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // Operation codes of the operations log.
    private static final int OP_POWER_ON = 0;
    private static final int OP_POWER_OFF = 1;
    private static final int OP_USER_ENROLLED = 2;
    private static final int OP_USER_DELETED = 3;
    private static final int OP_TEMPLATE_ENROLLED = 4;
    private static final int OP_TEMPLATE_DELETED = 5;
    private static final int OP_CONFIG_CHANGED = 6;
    private static final int OP_DATA_CLEARED = 7;
    private static final int OP_LOG_CLEARED = 8;

    /** A user record. */
    private static final class User {
        int uid;
        String pin;
        String name;
        String password;
        int card;
        int privilege;
        boolean enabled;
    }

    /** A punch; the time is device local time. */
    private static final class Punch {
        String pin;
        LocalDateTime time;
        int verify;
        int inout;
    }

    /** An operations-log entry; the time is device local time. */
    private static final class OpEntry {
        LocalDateTime time;
        int code;
        int uid;
    }

    private final Path dataFile;
    private final ServerSocket server;
    private final Thread acceptThread;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;

    // Device state, guarded by this.
    private String firmware = "Ver 6.60 Stand-in";
    private int userCapacity = 3000;
    private int fingerCapacity = 3000;
    private int faceCapacity = 400;
    private int logCapacity = 100000;
    private int commKey = 0;
    private long clockOffsetMillis = 0;
    private boolean enabled = true;
    private final Map<String, String> options = new LinkedHashMap<>();
    private final TreeMap<Integer, User> users = new TreeMap<>();
    /** uid → finger index → Base64. */
    private final Map<Integer, TreeMap<Integer, String>> fingers = new TreeMap<>();
    /** uid → face index → Base64. */
    private final Map<Integer, TreeMap<Integer, String>> faces = new TreeMap<>();
    /**
     * Punches come only from the data file: no command adds one, unlike a real clock, which
     * records a punch each time a user verifies at it.
     */
    private final List<Punch> punches = new ArrayList<>();
    private final TreeMap<Integer, String> lcd = new TreeMap<>();
    private final List<OpEntry> opLog = new ArrayList<>();

    private ZKTecoStandIn(Path dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        load();
        this.server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.acceptThread = new Thread(this::acceptLoop, "zkteco-standin-" + server.getLocalPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
        logger.info("ZKTeco stand-in listening on 127.0.0.1:{} with data file {}", getPort(), dataFile);
    }

    /**
     * Starts a stand-in in this JVM.
     *
     * @param dataFile the data file; read now (a missing file means an empty device) and written
     *     back after every change
     * @param port the port on 127.0.0.1, or 0 to pick a free one (see {@link #getPort()})
     */
    public static ZKTecoStandIn start(Path dataFile, int port) throws IOException {
        return new ZKTecoStandIn(dataFile, port);
    }

    /** The port it listens on. */
    public int getPort() {
        return server.getLocalPort();
    }

    /** The data file it reads and writes. */
    public Path getDataFile() {
        return dataFile;
    }

    /** Stops listening and drops every connection. */
    @Override
    public void close() {
        running = false;
        try {
            server.close();
        } catch (IOException e) {
            logger.debug("Closing the listener: {}", e.getMessage());
        }
        dropClients();
        try {
            acceptThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        logger.info("ZKTeco stand-in on port {} stopped", server.getLocalPort());
    }

    /** Runs a stand-in until the process ends: args = dataFile [port, default 4370]. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: ZKTecoStandIn dataFile [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        ZKTecoStandIn standIn = start(Paths.get(args[0]), port);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
        System.out.println("ZKTeco stand-in listening on 127.0.0.1:" + standIn.getPort());
        standIn.acceptThread.join();
    }

    // ---- connections ----

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = server.accept();
                clients.add(socket);
                Thread t = new Thread(() -> serve(socket), "zkteco-standin-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    logger.warn("Accept failed: {}", e.getMessage());
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (socket;
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.split(" ", -1);
                String command = parts[0];
                if ("RESTART".equals(command)) {
                    restart();
                    return;
                }
                String reply;
                try {
                    reply = handle(command, parts);
                } catch (RuntimeException e) {
                    reply = "ERR " + enc(String.valueOf(e.getMessage()));
                }
                out.write(reply + "\n");
                out.flush();
                if ("EXIT".equals(command)) {
                    return;
                }
            }
        } catch (IOException e) {
            logger.debug("Client connection ended: {}", e.getMessage());
        } finally {
            clients.remove(socket);
        }
    }

    private void dropClients() {
        for (Socket socket : clients) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        clients.clear();
    }

    /** A restart: logs power off and on, then drops every link without a reply. */
    private void restart() {
        // A restart here is instant: the listener stays open and new connections are accepted at
        // once, unlike a real clock, which cannot be reached while it reboots.
        synchronized (this) {
            logger.info("Restart requested: dropping all connections");
            enabled = true;
            addOp(OP_POWER_OFF, 0);
            addOp(OP_POWER_ON, 0);
            save();
        }
        dropClients();
    }

    // ---- commands ----

    /**
     * Handles one request; returns the reply line. Arguments are URL-encoded; list replies hold
     * one record per token, fields URL-encoded and joined by commas.
     */
    private synchronized String handle(String command, String[] parts) {
        switch (command) {
            case "CONNECT":
            case "EXIT":
            case "REFRESH":
            case "REFRESHOPT":
                return "OK";
            case "AUTH":
                return Integer.parseInt(arg(parts, 1)) == commKey ? "OK" : "NO";
            case "ENABLE":
                enabled = true;
                return "OK";
            case "DISABLE":
                enabled = false;
                return "OK";
            case "TIME":
                // Device time is the computer's clock plus a fixed offset, so changing the
                // computer's clock moves this device clock with it, whereas a real clock keeps its
                // own time.
                return ok(String.valueOf(System.currentTimeMillis() + clockOffsetMillis));
            case "SETTIME":
                clockOffsetMillis = Long.parseLong(arg(parts, 1)) - System.currentTimeMillis();
                addOp(OP_CONFIG_CHANGED, 0);
                save();
                return "OK";
            case "FIRMWARE":
                return firmware == null || firmware.isEmpty() ? "NO" : ok(firmware);
            case "INFO":
                return ok(String.valueOf(userCapacity), String.valueOf(fingerCapacity),
                        String.valueOf(logCapacity), String.valueOf(faceCapacity),
                        String.valueOf(users.size()), String.valueOf(punches.size()),
                        String.valueOf(count(fingers)), String.valueOf(count(faces)));
            case "LCD": {
                int line = Integer.parseInt(arg(parts, 1));
                if (line < 0 || line > 9) {
                    return "NO";
                }
                lcd.put(line, arg(parts, 2));
                save();
                return "OK";
            }
            case "LCDCLEAR":
                lcd.clear();
                save();
                return "OK";
            case "GETOPT": {
                String value = options.get(arg(parts, 1));
                return value == null ? "NO" : ok(value);
            }
            case "SETOPT":
                options.put(arg(parts, 1), arg(parts, 2));
                addOp(OP_CONFIG_CHANGED, 0);
                save();
                return "OK";
            case "OPLOG":
                return ok(Base64.getEncoder().encodeToString(opLogBytes()));
            case "CLEAROPLOG":
                opLog.clear();
                save();
                return "OK";
            case "LOGS": {
                StringBuilder sb = new StringBuilder("OK");
                for (Punch p : punches) {
                    sb.append(' ').append(record(p.pin, String.valueOf(toMillis(p.time)),
                            String.valueOf(p.verify), String.valueOf(p.inout)));
                }
                return sb.toString();
            }
            case "CLEARLOGS":
                punches.clear();
                addOp(OP_LOG_CLEARED, 0);
                save();
                return "OK";
            case "USERS": {
                StringBuilder sb = new StringBuilder("OK");
                for (User u : users.values()) {
                    sb.append(' ').append(record(String.valueOf(u.uid), u.pin, u.name, u.password,
                            String.valueOf(u.card), String.valueOf(u.privilege), u.enabled ? "1" : "0"));
                }
                return sb.toString();
            }
            case "SETUSER":
                return setUser(parts);
            case "DELUSER": {
                int uid = Integer.parseInt(arg(parts, 1));
                if (users.remove(uid) == null) {
                    return "NO";
                }
                fingers.remove(uid);
                faces.remove(uid);
                addOp(OP_USER_DELETED, uid);
                save();
                return "OK";
            }
            case "CLEARALL":
                users.clear();
                fingers.clear();
                faces.clear();
                punches.clear();
                addOp(OP_DATA_CLEARED, 0);
                save();
                return "OK";
            case "FPALL": {
                StringBuilder sb = new StringBuilder("OK");
                for (Map.Entry<Integer, TreeMap<Integer, String>> e : fingers.entrySet()) {
                    for (Map.Entry<Integer, String> t : e.getValue().entrySet()) {
                        sb.append(' ').append(record(String.valueOf(e.getKey()), String.valueOf(t.getKey()),
                                t.getValue()));
                    }
                }
                return sb.toString();
            }
            case "FPUSER": {
                int uid = Integer.parseInt(arg(parts, 1));
                User u = users.get(uid);
                StringBuilder sb = new StringBuilder("OK");
                if (u != null) {
                    for (Map.Entry<Integer, String> t : fingers.getOrDefault(uid, new TreeMap<>()).entrySet()) {
                        sb.append(' ').append(record(u.pin, String.valueOf(t.getKey()), t.getValue()));
                    }
                }
                return sb.toString();
            }
            case "FACES": {
                User u = userByPin(arg(parts, 1));
                StringBuilder sb = new StringBuilder("OK");
                if (u != null) {
                    for (Map.Entry<Integer, String> t : faces.getOrDefault(u.uid, new TreeMap<>()).entrySet()) {
                        sb.append(' ').append(record(String.valueOf(t.getKey()), t.getValue()));
                    }
                }
                return sb.toString();
            }
            case "FACEGET": {
                User u = userByPin(arg(parts, 1));
                int index = Integer.parseInt(arg(parts, 2));
                String data = u == null ? null : faces.getOrDefault(u.uid, new TreeMap<>()).get(index);
                return data == null ? "NO" : ok(data);
            }
            case "FACECLEAR": {
                User u = userByPin(arg(parts, 1));
                int index = Integer.parseInt(arg(parts, 2));
                TreeMap<Integer, String> slots = u == null ? null : faces.get(u.uid);
                if (slots != null && slots.remove(index) != null) {
                    if (slots.isEmpty()) {
                        faces.remove(u.uid);
                    }
                    addOp(OP_TEMPLATE_DELETED, u.uid);
                    save();
                }
                return "OK";
            }
            case "SETTPLS": {
                int uid = Integer.parseInt(arg(parts, 1));
                if (!users.containsKey(uid)) {
                    return "NO";
                }
                Map<Integer, String> incoming = new LinkedHashMap<>();
                for (int i = 4; i < parts.length; i++) {
                    String[] f = parts[i].split(",", -1);
                    if (f.length != 2) {
                        throw new IllegalArgumentException("bad template record");
                    }
                    incoming.put(Integer.parseInt(dec(f[0])), checkedBase64(dec(f[1])));
                }
                for (Map.Entry<Integer, String> t : incoming.entrySet()) {
                    storeTemplate(uid, t.getKey(), t.getValue());
                }
                addOp(OP_TEMPLATE_ENROLLED, uid);
                save();
                return "OK";
            }
            case "SETTPL": {
                int uid = Integer.parseInt(arg(parts, 1));
                if (!users.containsKey(uid)) {
                    return "NO";
                }
                storeTemplate(uid, Integer.parseInt(arg(parts, 2)), checkedBase64(arg(parts, 3)));
                addOp(OP_TEMPLATE_ENROLLED, uid);
                save();
                return "OK";
            }
            default:
                return "ERR " + enc("unknown command " + command);
        }
    }

    /** SETUSER uid pin name password card privilege enabled → OK uid. */
    private String setUser(String[] parts) {
        int uid = Integer.parseInt(arg(parts, 1));
        String pin = arg(parts, 2);
        if (pin.isEmpty() || uid < 0) {
            return "NO";
        }
        if (uid == 0) {
            User same = userByPin(pin);
            uid = same != null ? same.uid : (users.isEmpty() ? 1 : users.lastKey() + 1);
        }
        // Only the user count is held to its capacity; fingerCapacity, faceCapacity and
        // logCapacity are just reported by INFO and never checked, while a real clock's storage is
        // limited.
        if (!users.containsKey(uid) && users.size() >= userCapacity) {
            return "NO";
        }
        User u = new User();
        u.uid = uid;
        u.pin = pin;
        u.name = arg(parts, 3);
        u.password = arg(parts, 4);
        u.card = Integer.parseInt(arg(parts, 5));
        u.privilege = Integer.parseInt(arg(parts, 6));
        u.enabled = "1".equals(arg(parts, 7));
        users.put(uid, u);
        addOp(OP_USER_ENROLLED, uid);
        save();
        return ok(String.valueOf(uid));
    }

    private void storeTemplate(int uid, int index, String base64) {
        Map<Integer, TreeMap<Integer, String>> store = index < 10 ? fingers : faces;
        store.computeIfAbsent(uid, k -> new TreeMap<>()).put(index, base64);
    }

    private static String checkedBase64(String base64) {
        Base64.getDecoder().decode(base64); // throws IllegalArgumentException → ERR reply
        if (base64.isEmpty()) {
            throw new IllegalArgumentException("empty template");
        }
        return base64;
    }

    private User userByPin(String pin) {
        for (User u : users.values()) {
            if (u.pin.equals(pin)) {
                return u;
            }
        }
        return null;
    }

    private static int count(Map<Integer, TreeMap<Integer, String>> store) {
        int n = 0;
        for (TreeMap<Integer, String> slots : store.values()) {
            n += slots.size();
        }
        return n;
    }

    private LocalDateTime deviceNow() {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis() + clockOffsetMillis),
                ZoneId.systemDefault());
    }

    private void addOp(int code, int uid) {
        OpEntry e = new OpEntry();
        e.time = deviceNow().withNano(0);
        e.code = code;
        e.uid = uid;
        opLog.add(e);
    }

    /** 16-byte entries: [0-3] u32 LE epoch seconds, [4] code, [5-6] u16 LE uid, rest zero. */
    private byte[] opLogBytes() {
        byte[] bytes = new byte[opLog.size() * 16];
        int offset = 0;
        for (OpEntry e : opLog) {
            long seconds = toMillis(e.time) / 1000L;
            bytes[offset] = (byte) seconds;
            bytes[offset + 1] = (byte) (seconds >> 8);
            bytes[offset + 2] = (byte) (seconds >> 16);
            bytes[offset + 3] = (byte) (seconds >> 24);
            bytes[offset + 4] = (byte) e.code;
            bytes[offset + 5] = (byte) e.uid;
            bytes[offset + 6] = (byte) (e.uid >> 8);
            offset += 16;
        }
        return bytes;
    }

    private static long toMillis(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String arg(String[] parts, int i) {
        if (i >= parts.length) {
            throw new IllegalArgumentException("missing argument " + i);
        }
        return dec(parts[i]);
    }

    private static String ok(String... values) {
        StringBuilder sb = new StringBuilder("OK");
        for (String v : values) {
            sb.append(' ').append(enc(v));
        }
        return sb.toString();
    }

    private static String record(String... fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(enc(fields[i]));
        }
        return sb.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---- data file ----

    private synchronized void load() throws IOException {
        if (!Files.exists(dataFile)) {
            logger.info("Data file {} does not exist yet: starting with an empty device", dataFile);
            return;
        }
        List<String[]> templateLines = new ArrayList<>();
        int lineNo = 0;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = unescape(f[i]);
            }
            try {
                switch (f[0].trim()) {
                    case "device":
                        setDeviceFigure(f[1].trim(), f[2].trim());
                        break;
                    case "option":
                        options.put(f[1], f[2]);
                        break;
                    case "user": {
                        User u = new User();
                        u.uid = Integer.parseInt(f[1].trim());
                        u.pin = f[2];
                        u.name = f[3];
                        u.password = f[4];
                        u.card = f[5].isBlank() ? 0 : Integer.parseInt(f[5].trim());
                        u.privilege = f[6].isBlank() ? 0 : Integer.parseInt(f[6].trim());
                        u.enabled = f.length < 8 || f[7].trim().equals("1") || f[7].trim().equalsIgnoreCase("true");
                        users.put(u.uid, u);
                        break;
                    }
                    case "template":
                    case "face":
                        templateLines.add(f);
                        break;
                    case "punch": {
                        Punch p = new Punch();
                        p.pin = f[1];
                        p.time = LocalDateTime.parse(f[2].trim(), TIME_FORMAT);
                        p.verify = Integer.parseInt(f[3].trim());
                        p.inout = Integer.parseInt(f[4].trim());
                        punches.add(p);
                        break;
                    }
                    case "lcd":
                        lcd.put(Integer.parseInt(f[1].trim()), f[2]);
                        break;
                    case "oplog": {
                        OpEntry e = new OpEntry();
                        e.time = LocalDateTime.parse(f[1].trim(), TIME_FORMAT);
                        e.code = Integer.parseInt(f[2].trim());
                        e.uid = Integer.parseInt(f[3].trim());
                        opLog.add(e);
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("unknown record kind " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(dataFile + " line " + lineNo + ": " + e.getMessage(), e);
            }
        }
        // Templates name their user by PIN; they are kept by UID like on a device.
        for (String[] f : templateLines) {
            User u = userByPin(f[1]);
            if (u == null) {
                logger.warn("Data file: template for unknown PIN {} skipped", f[1]);
                continue;
            }
            int index = Integer.parseInt(f[2].trim());
            String base64 = f[3].trim();
            ("face".equals(f[0].trim()) ? faces : fingers)
                    .computeIfAbsent(u.uid, k -> new TreeMap<>()).put(index, base64);
        }
        logger.info("Loaded {} users, {} fingerprints, {} faces, {} punches from {}",
                users.size(), count(fingers), count(faces), punches.size(), dataFile);
    }

    private void setDeviceFigure(String name, String value) {
        switch (name) {
            case "firmware":
                firmware = value;
                break;
            case "userCapacity":
                userCapacity = Integer.parseInt(value);
                break;
            case "fingerCapacity":
                fingerCapacity = Integer.parseInt(value);
                break;
            case "faceCapacity":
                faceCapacity = Integer.parseInt(value);
                break;
            case "logCapacity":
                logCapacity = Integer.parseInt(value);
                break;
            case "commKey":
                commKey = Integer.parseInt(value);
                break;
            case "clockOffset":
                clockOffsetMillis = Long.parseLong(value) * 1000L;
                break;
            default:
                throw new IllegalArgumentException("unknown device figure " + name);
        }
    }

    /** Writes the whole state back to the data file (through a temporary file). */
    private void save() {
        StringBuilder sb = new StringBuilder();
        sb.append("# ZKTeco stand-in data file (written by standin.ZKTecoStandIn; format in its javadoc)\n");
        line(sb, "device", "firmware", firmware);
        line(sb, "device", "userCapacity", String.valueOf(userCapacity));
        line(sb, "device", "fingerCapacity", String.valueOf(fingerCapacity));
        line(sb, "device", "faceCapacity", String.valueOf(faceCapacity));
        line(sb, "device", "logCapacity", String.valueOf(logCapacity));
        line(sb, "device", "commKey", String.valueOf(commKey));
        line(sb, "device", "clockOffset", String.valueOf(Math.round(clockOffsetMillis / 1000.0)));
        for (Map.Entry<String, String> o : options.entrySet()) {
            line(sb, "option", o.getKey(), o.getValue());
        }
        for (User u : users.values()) {
            line(sb, "user", String.valueOf(u.uid), u.pin, u.name, u.password, String.valueOf(u.card),
                    String.valueOf(u.privilege), u.enabled ? "1" : "0");
        }
        templateLines(sb, "template", fingers);
        templateLines(sb, "face", faces);
        for (Punch p : punches) {
            line(sb, "punch", p.pin, TIME_FORMAT.format(p.time), String.valueOf(p.verify), String.valueOf(p.inout));
        }
        for (Map.Entry<Integer, String> l : lcd.entrySet()) {
            line(sb, "lcd", String.valueOf(l.getKey()), l.getValue());
        }
        for (OpEntry e : opLog) {
            line(sb, "oplog", TIME_FORMAT.format(e.time), String.valueOf(e.code), String.valueOf(e.uid));
        }
        try {
            Path dir = dataFile.toAbsolutePath().getParent();
            Path tmp = Files.createTempFile(dir, "zkteco-standin", ".tmp");
            Files.writeString(tmp, sb.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, dataFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.error("Cannot write data file {}", dataFile, e);
        }
    }

    private void templateLines(StringBuilder sb, String kind, Map<Integer, TreeMap<Integer, String>> store) {
        for (Map.Entry<Integer, TreeMap<Integer, String>> e : store.entrySet()) {
            User u = users.get(e.getKey());
            if (u == null) {
                continue;
            }
            for (Map.Entry<Integer, String> t : e.getValue().entrySet()) {
                line(sb, kind, u.pin, String.valueOf(t.getKey()), t.getValue());
            }
        }
    }

    private static void line(StringBuilder sb, String... fields) {
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append('|');
            }
            sb.append(escape(fields[i]));
        }
        sb.append('\n');
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("%", "%25").replace("|", "%7C").replace("\r", "%0D").replace("\n", "%0A");
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                String code = s.substring(i + 1, i + 3).toUpperCase();
                String plain = null;
                switch (code) {
                    case "25":
                        plain = "%";
                        break;
                    case "7C":
                        plain = "|";
                        break;
                    case "0D":
                        plain = "\r";
                        break;
                    case "0A":
                        plain = "\n";
                        break;
                    default:
                        break;
                }
                if (plain != null) {
                    sb.append(plain);
                    i += 2;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
