/*
 * A plain stand-in of a Targetmax time clock on TCP 5005, for tries and tests.
 *
 * It serves users and punches read from a small text file and answers exactly the commands
 * TargetmaxAdapter sends: handshake (0x80, 0x13), count (0xB4), log data (0xA4), user table
 * (0x97) and one user's name (0x91). It listens on 127.0.0.1 only and keeps nothing it is told:
 * the data stays as the file says. A connection whose frames do not start with 55 AA (e.g. a
 * ZKTeco client on the wrong port) is closed.
 *
 * Run:   java standin.TargetmaxStandIn dataFile [port, default 5005]
 * Tests: try (TargetmaxStandIn device = TargetmaxStandIn.start(file, 5005)) { ... }
 *        (TargetmaxAdapter always connects to port 5005.)
 *
 * Data file, one entry a line, '#' starts a comment line, fields separated by '|':
 *   user|6307|Budi Santoso|0                   user id | name | privilege (optional, default 0)
 *   punch|6307|2024-03-15 08:30:10|1|0|0       user id | yyyy-MM-dd HH:mm:ss | verify mode
 *                                              (default 1) | in/out (default 0) | work code (default 0)
 * User ids are 1..4294967295; punch years 2011..2138. The wire keeps seconds in 2-second steps,
 * so an odd second comes back one lower.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetmaxStandIn implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(TargetmaxStandIn.class);

    public static final int DEFAULT_PORT = 5005;

    private static final int FRAME_SIZE = 16;
    private static final int HEADER_SIZE = 12;
    private static final int TRAILER_SIZE = 4;
    private static final int CHUNK_DATA_SIZE = 1024;
    private static final int LOG_RECORD_SIZE = 12;
    private static final int USER_RECORD_SIZE = 8;
    private static final int YEAR_BASE = 2011;
    /** p32 of the 0xB4 count command: 8 asks for punches, 2 for users. */
    private static final int COUNT_LOGS = 8;
    private static final int COUNT_USERS = 2;

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss")
            .withResolverStyle(ResolverStyle.STRICT);

    private final ServerSocket server;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    /** Punches as the device stores them: N x 12-byte records. */
    private final byte[] logStream;
    private final int logCount;
    /** User table: U x 8-byte records. */
    private final byte[] userTable;
    private final int userCount;
    /** User id -> name, for 0x91. */
    private final ConcurrentHashMap<Long, String> names = new ConcurrentHashMap<>();
    private volatile boolean closed;

    private TargetmaxStandIn(ServerSocket server, Path dataFile) throws IOException {
        this.server = server;
        ByteArrayOutputStream logs = new ByteArrayOutputStream();
        ByteArrayOutputStream users = new ByteArrayOutputStream();
        int punches = 0;
        List<String> lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String where = dataFile + ":" + (i + 1);
            String[] f = line.split("\\|", -1);
            for (int j = 0; j < f.length; j++) {
                f[j] = f[j].trim();
            }
            try {
                if (f[0].equals("user") && (f.length == 3 || f.length == 4)) {
                    long id = parseId(f[1]);
                    int privilege = f.length == 4 ? Integer.parseInt(f[3]) : 0;
                    users.write(userRecord(id, privilege));
                    names.put(id, f[2]);
                } else if (f[0].equals("punch") && f.length >= 3 && f.length <= 6) {
                    long id = parseId(f[1]);
                    LocalDateTime time = LocalDateTime.parse(f[2], DATE_TIME);
                    int verify = f.length > 3 ? Integer.parseInt(f[3]) : 1;
                    int inOut = f.length > 4 ? Integer.parseInt(f[4]) : 0;
                    int workCode = f.length > 5 ? Integer.parseInt(f[5]) : 0;
                    logs.write(logRecord(id, time, verify, inOut, workCode));
                    punches++;
                } else {
                    throw new IllegalArgumentException("expected user|id|name[|privilege] or "
                            + "punch|id|yyyy-MM-dd HH:mm:ss[|verify|inout|workcode]");
                }
            } catch (IllegalArgumentException | DateTimeParseException e) {
                throw new IOException(where + ": " + e.getMessage() + ": " + line, e);
            }
        }
        logStream = logs.toByteArray();
        logCount = punches;
        userTable = users.toByteArray();
        userCount = userTable.length / USER_RECORD_SIZE;
    }

    /**
     * Load the data file and listen on 127.0.0.1.
     *
     * @param dataFile users and punches, format as in the top comment
     * @param port TCP port; 0 picks a free one (see {@link #getPort()})
     */
    public static TargetmaxStandIn start(Path dataFile, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        TargetmaxStandIn device;
        try {
            server.setReuseAddress(true);
            device = new TargetmaxStandIn(server, dataFile);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException | RuntimeException e) {
            server.close();
            throw e;
        }
        Thread acceptor = new Thread(device::acceptLoop, "targetmax-standin-" + device.getPort());
        acceptor.setDaemon(true);
        acceptor.start();
        logger.info("Targetmax stand-in on 127.0.0.1:{} with {} users and {} punches from {}",
                device.getPort(), device.userCount, device.logCount, dataFile);
        return device;
    }

    /** The port actually listened on. */
    public int getPort() {
        return server.getLocalPort();
    }

    /** Stop listening and drop all open connections. */
    @Override
    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException e) {
            logger.warn("Error closing Targetmax stand-in: {}", e.getMessage());
        }
        for (Socket s : connections) {
            closeQuietly(s);
        }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = server.accept();
                connections.add(s);
                Thread t = new Thread(() -> serve(s), "targetmax-standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) {
                    logger.warn("Targetmax stand-in accept failed: {}", e.getMessage());
                }
            }
        }
    }

    /** Answer 16-byte commands on one connection until the client closes it. */
    private void serve(Socket s) {
        logger.debug("Connection from {}", s.getRemoteSocketAddress());
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] cmd = new byte[FRAME_SIZE];
            while (true) {
                try {
                    in.readFully(cmd, 0, 2);
                } catch (EOFException e) {
                    return;
                }
                if ((cmd[0] & 0xFF) != 0x55 || (cmd[1] & 0xFF) != 0xAA) {
                    logger.info("Closing connection from {}: not a Targetmax frame", s.getRemoteSocketAddress());
                    return;
                }
                in.readFully(cmd, 2, FRAME_SIZE - 2);
                // One write per reply: the client reads a reply as one read plus what is available.
                out.write(answer(cmd));
                out.flush();
            }
        } catch (SocketException | EOFException e) {
            // client went away or close() dropped the connection
        } catch (IOException e) {
            logger.warn("Targetmax stand-in connection error: {}", e.getMessage());
        } finally {
            connections.remove(s);
        }
    }

    private byte[] answer(byte[] cmd) {
        int op = cmd[3] & 0xFF;
        long p32 = u32(cmd, 4);
        int w8 = u16(cmd, 8);
        int wA = u16(cmd, 10);
        int seq = u16(cmd, 14);
        switch (op) {
            case 0x80:
            case 0x13:
                return reply(op, 0, seq, new byte[0]);
            case 0xB4:
                long count = p32 == COUNT_LOGS ? logCount : p32 == COUNT_USERS ? userCount : 0;
                return reply(op, count, seq, new byte[0]);
            case 0xA4: {
                // Chunk 0 carries the record count in bytes 8-11, later chunks their index in 10-11.
                int chunk = u32(cmd, 8) == logCount ? 0 : wA;
                byte[] data = new byte[CHUNK_DATA_SIZE];
                int from = chunk * CHUNK_DATA_SIZE;
                if (from < logStream.length) {
                    System.arraycopy(logStream, from, data, 0, Math.min(CHUNK_DATA_SIZE, logStream.length - from));
                }
                return reply(op, chunk, seq, data);
            }
            case 0x97: {
                int from = Math.min(wA * CHUNK_DATA_SIZE, userTable.length);
                int to = Math.min(from + CHUNK_DATA_SIZE, userTable.length);
                byte[] data = new byte[to - from];
                System.arraycopy(userTable, from, data, 0, data.length);
                return reply(op, wA, seq, data);
            }
            case 0x91: {
                // Echoed user id, 4 unused bytes, then the name in UTF-16LE ending 00 00.
                String name = names.getOrDefault(p32, "");
                byte[] utf16 = name.getBytes(StandardCharsets.UTF_16LE);
                byte[] data = new byte[8 + utf16.length + 2];
                putU32(data, 0, p32);
                System.arraycopy(utf16, 0, data, 8, utf16.length);
                return reply(op, p32, seq, data);
            }
            default:
                logger.info("Targetmax stand-in: unknown op 0x{} (w8={}), plain ack", Integer.toHexString(op), w8);
                return reply(op, 0, seq, new byte[0]);
        }
    }

    /**
     * Reply frame: 12-byte header, data, 4-byte trailer. The header layout is this stand-in's own
     * (AA 55 01 op, u32 value, u16 data length, u16 seq) and the trailer a byte sum; the client
     * reads neither except the count at bytes 4-7 of a 0xB4 reply.
     */
    private static byte[] reply(int op, long value, int seq, byte[] data) {
        byte[] frame = new byte[HEADER_SIZE + data.length + TRAILER_SIZE];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) 0x55;
        frame[2] = 0x01;
        frame[3] = (byte) op;
        putU32(frame, 4, value);
        frame[8] = (byte) data.length;
        frame[9] = (byte) (data.length >> 8);
        frame[10] = (byte) seq;
        frame[11] = (byte) (seq >> 8);
        System.arraycopy(data, 0, frame, HEADER_SIZE, data.length);
        long sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        putU32(frame, HEADER_SIZE + data.length, sum);
        return frame;
    }

    /** 12-byte punch record; see the wire note for the packed date and time. */
    private static byte[] logRecord(long id, LocalDateTime t, int verify, int inOut, int workCode) {
        int years = t.getYear() - YEAR_BASE;
        if (years < 0 || years > 0x7F) {
            throw new IllegalArgumentException("year must be 2011..2138");
        }
        int date = t.getDayOfMonth() | years << 5 | t.getMonthValue() << 12;
        int time = t.getSecond() / 2 | t.getHour() << 5 | t.getMinute() << 10;
        byte[] r = new byte[LOG_RECORD_SIZE];
        putU32(r, 0, id);
        r[4] = (byte) verify;
        r[6] = (byte) inOut;
        r[7] = (byte) workCode;
        r[8] = (byte) date;
        r[9] = (byte) (date >> 8);
        r[10] = (byte) time;
        r[11] = (byte) (time >> 8);
        return r;
    }

    /** 8-byte user table record: id, 2 unused bytes, privilege. */
    private static byte[] userRecord(long id, int privilege) {
        byte[] r = new byte[USER_RECORD_SIZE];
        putU32(r, 0, id);
        r[6] = (byte) privilege;
        r[7] = (byte) (privilege >> 8);
        return r;
    }

    private static long parseId(String s) {
        long id = Long.parseLong(s);
        if (id <= 0 || id > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("user id must be 1..4294967295");
        }
        return id;
    }

    private static long u32(byte[] b, int off) {
        return (b[off] & 0xFFL) | (b[off + 1] & 0xFFL) << 8 | (b[off + 2] & 0xFFL) << 16 | (b[off + 3] & 0xFFL) << 24;
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    private static void putU32(byte[] b, int off, long v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** Usage: TargetmaxStandIn dataFile [port, default 5005]. Runs until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: java standin.TargetmaxStandIn dataFile [port, default " + DEFAULT_PORT + "]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        TargetmaxStandIn device = start(Paths.get(args[0]), port);
        Runtime.getRuntime().addShutdownHook(new Thread(device::close));
        System.out.println("Targetmax stand-in listening on 127.0.0.1:" + device.getPort() + " (Ctrl+C to stop)");
        Thread.currentThread().join();
    }
}
