// Stand-in replacement of the zkteco4j library, written for SMAttd from the project's own calls
// alone. It is not the original library.
package ps.purelogic.zkteco4j.terminal;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ps.purelogic.zkteco4j.commands.CommandReplyCode;
import ps.purelogic.zkteco4j.commands.GetTimeReply;
import ps.purelogic.zkteco4j.commands.ZKCommandReply;
import ps.purelogic.zkteco4j.model.AttendanceRecord;
import ps.purelogic.zkteco4j.model.BiometricTemplate;
import ps.purelogic.zkteco4j.model.DeviceUser;

/**
 * Client of one time clock at ip:port.
 *
 * <p>Wire format (this replacement's own): over a TCP connection the client sends one line per
 * request, {@code COMMAND arg arg ...}, and the device answers with one line: {@code OK tok tok ...}
 * (accepted), {@code NO} (refused: the methods return null or false), or {@code ERR text} (the
 * request was malformed: IOException). Any other first word raises a RuntimeException whose message
 * contains "Reply code not recognized". Every argument and token is URL-encoded (UTF-8), so it holds
 * no space; a record is one token made of URL-encoded fields joined by commas. Dates travel as epoch
 * milliseconds of the device's local time read in the JVM's default zone; templates as Base64.
 *
 * <p>The terminal keeps two independent sessions, each its own socket: the ordinary one
 * ({@link #connect()} / {@link #disconnect()}) and the TCP one ({@link #connectTcp()} /
 * {@link #disconnectTcp()}) that carries the bulk template and face commands. Commands of a session
 * that is not open fail with an IOException.
 */
public class ZKTerminal {

    private static final Logger logger = LoggerFactory.getLogger(ZKTerminal.class);

    /** Connect timeout of a session, in milliseconds. */
    private static final int CONNECT_TIMEOUT_MS = 4000;
    /** Read timeout of a reply, in milliseconds. */
    private static final int READ_TIMEOUT_MS = 15000;

    private final String ip;
    private final int port;
    /** The ordinary session (connect/disconnect). */
    private Session session;
    /** The second session (connectTcp/disconnectTcp). */
    private Session tcpSession;

    /** Creates a terminal for the device at ip:port. Opens nothing yet. */
    public ZKTerminal(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    // ---- sessions ----

    /** Opens the ordinary session. Null when the device refuses it. */
    public ZKCommandReply connect() throws IOException {
        closeQuietly(session);
        session = open();
        ZKCommandReply reply = ack(call(session, "CONNECT"));
        if (reply == null) {
            closeQuietly(session);
            session = null;
        }
        return reply;
    }

    /** Authenticates the ordinary session with the device's communication key. Null = refused. */
    public ZKCommandReply connectAuth(int commKey) throws IOException {
        return ack(call(session, "AUTH", String.valueOf(commKey)));
    }

    /** Closes the ordinary session. */
    public void disconnect() throws IOException {
        Session s = session;
        session = null;
        end(s);
    }

    /** Opens the second (TCP) session. Null when the device refuses it. */
    public ZKCommandReply connectTcp() throws IOException {
        closeQuietly(tcpSession);
        tcpSession = open();
        ZKCommandReply reply = ack(call(tcpSession, "CONNECT"));
        if (reply == null) {
            closeQuietly(tcpSession);
            tcpSession = null;
        }
        return reply;
    }

    /** Closes the second (TCP) session. */
    public void disconnectTcp() throws IOException {
        Session s = tcpSession;
        tcpSession = null;
        end(s);
    }

    // ---- device state ----

    public ZKCommandReply enableDevice() throws IOException {
        return ack(call(session, "ENABLE"));
    }

    public ZKCommandReply disableDevice() throws IOException {
        return ack(call(session, "DISABLE"));
    }

    /** Reads the device clock. */
    public GetTimeReply getDeviceTime() throws IOException, ParseException {
        String[] tokens = call(session, "TIME");
        if (tokens == null) {
            return null;
        }
        return new GetTimeReply(CommandReplyCode.CMD_ACK_OK, new Date(parseLong(token(tokens, 0))));
    }

    /** Sets the device clock. */
    public ZKCommandReply setDeviceTime(Date date) throws IOException {
        return ack(call(session, "SETTIME", String.valueOf(date.getTime())));
    }

    /**
     * Restarts the device. The device drops the link, which surfaces as an IOException whose
     * message contains "timeout"; both sessions are closed afterwards.
     */
    public ZKCommandReply restartDevice() throws IOException {
        if (session == null) {
            throw new IOException("Not connected to " + ip + ":" + port);
        }
        try {
            return ack(call(session, "RESTART"));
        } catch (EOFException | SocketException | SocketTimeoutException e) {
            throw new SocketTimeoutException("Receive timeout: device " + ip + ":" + port
                    + " dropped the link while restarting");
        } finally {
            closeQuietly(session);
            closeQuietly(tcpSession);
            session = null;
            tcpSession = null;
        }
    }

    public ZKCommandReply refreshData() throws IOException {
        return ack(call(session, "REFRESH"));
    }

    /** Firmware version text, or null when the device doesn't tell. */
    public String getFirmwareVersion() throws IOException {
        String[] tokens = call(session, "FIRMWARE");
        return tokens == null ? null : decode(token(tokens, 0));
    }

    /**
     * Storage figures: [0] user capacity, [1] fingerprint capacity, [2] log capacity, [3] face
     * capacity, [4] user count, [5] log count, [6] fingerprint count, [7] face count.
     */
    public int[] getDeviceInfo() throws IOException {
        String[] tokens = call(session, "INFO");
        if (tokens == null) {
            throw new IOException("Device " + ip + ":" + port + " refused the storage query");
        }
        int[] info = new int[tokens.length];
        try {
            for (int i = 0; i < tokens.length; i++) {
                info[i] = Integer.parseInt(decode(tokens[i]));
            }
        } catch (NumberFormatException e) {
            throw new IOException("Malformed storage reply: " + e.getMessage(), e);
        }
        return info;
    }

    public boolean writeLCD(int line, String msg) throws IOException {
        return call(session, "LCD", String.valueOf(line), msg) != null;
    }

    public boolean clearLCD() throws IOException {
        return call(session, "LCDCLEAR") != null;
    }

    /** An option's value, or null when the device doesn't know the option. */
    public String getOption(String name) throws IOException {
        String[] tokens = call(session, "GETOPT", name);
        return tokens == null ? null : decode(token(tokens, 0));
    }

    public boolean setOption(String name, String value) throws IOException {
        return call(session, "SETOPT", name, value) != null;
    }

    public boolean refreshOptions() throws IOException {
        return call(session, "REFRESHOPT") != null;
    }

    /**
     * The operations log: 16-byte entries, [0-3] u32 LE epoch seconds, [4] operation code,
     * [5-6] u16 LE user id, the rest zero. Never null.
     */
    public byte[] getOperationsLog() throws IOException {
        String[] tokens = call(session, "OPLOG");
        if (tokens == null || tokens.length == 0) {
            return new byte[0];
        }
        return decodeBase64(decode(tokens[0]));
    }

    public boolean clearOperationsLog() throws IOException {
        return call(session, "CLEAROPLOG") != null;
    }

    // ---- punches ----

    /** Every punch on the device. */
    public List<AttendanceRecord> getAttendanceRecords() throws IOException, ParseException {
        List<AttendanceRecord> records = new ArrayList<>();
        String[] tokens = call(session, "LOGS");
        if (tokens == null) {
            return records;
        }
        for (String token : tokens) {
            String[] f = fields(token, 4);
            records.add(new AttendanceRecord(f[0], new Date(parseLong(f[1])), parseInt(f[2]), parseInt(f[3])));
        }
        return records;
    }

    /** Deletes every punch. */
    public ZKCommandReply clearAttendanceLogs() throws IOException {
        return ack(call(session, "CLEARLOGS"));
    }

    // ---- users ----

    /** Every user record on the device. */
    public List<DeviceUser> getAllUsers() throws IOException, ParseException {
        List<DeviceUser> users = new ArrayList<>();
        String[] tokens = call(session, "USERS");
        if (tokens == null) {
            return users;
        }
        for (String token : tokens) {
            String[] f = fields(token, 7);
            DeviceUser user = new DeviceUser();
            user.setUid(parseInt(f[0]));
            user.setUserId(f[1]);
            user.setName(f[2]);
            user.setPassword(f[3]);
            user.setCardNumber(parseInt(f[4]));
            user.setPrivilege(parseInt(f[5]));
            user.setEnabled("1".equals(f[6]));
            users.add(user);
        }
        return users;
    }

    /**
     * Writes a user record. UID 0 makes the device reuse the UID of a user with the same userId or
     * else take the next free UID; a UID above 0 overwrites that record.
     */
    public ZKCommandReply setUser(DeviceUser user) throws IOException {
        return ack(call(session, "SETUSER",
                String.valueOf(user.getUid()),
                user.getUserId(),
                user.getName(),
                user.getPassword(),
                String.valueOf(user.getCardNumber()),
                String.valueOf(user.getPrivilege()),
                user.isEnabled() ? "1" : "0"));
    }

    /** Deletes a user record and its templates. Null when there is no such UID. */
    public ZKCommandReply deleteUser(int uid) throws IOException {
        return ack(call(session, "DELUSER", String.valueOf(uid)));
    }

    /** Wipes users, templates and punches. */
    public ZKCommandReply clearAllData() throws IOException {
        return ack(call(session, "CLEARALL"));
    }

    // ---- templates ----

    /**
     * Every fingerprint template on the device (TCP session). {@code getUserId()} is the device UID
     * as decimal text.
     */
    public List<BiometricTemplate> getBulkTemplates() throws IOException {
        List<BiometricTemplate> templates = new ArrayList<>();
        String[] tokens = call(tcpSession, "FPALL");
        if (tokens == null) {
            return templates;
        }
        try {
            for (String token : tokens) {
                String[] f = fields(token, 3);
                templates.add(template(f[0], parseInt(f[1]), f[2]));
            }
        } catch (ParseException e) {
            throw new IOException("Malformed template reply: " + e.getMessage(), e);
        }
        return templates;
    }

    /** The face-store template of a PIN at an index (TCP session); null when absent. */
    public BiometricTemplate getFaceTemplateTcp(String pin, int index) throws IOException {
        String[] tokens = call(tcpSession, "FACEGET", pin, String.valueOf(index));
        if (tokens == null) {
            return null;
        }
        return template(pin, index, decode(token(tokens, 0)));
    }

    /** Deletes the face-store template of a PIN at an index (TCP session). */
    public ZKCommandReply clearFaceTemplateTcp(String pin, int index) throws IOException {
        return ack(call(tcpSession, "FACECLEAR", pin, String.valueOf(index)));
    }

    /** The fingerprint templates of one UID; {@code getUserId()} is the user's PIN. */
    public List<BiometricTemplate> getUserTemplates(int uid) throws IOException, ParseException {
        List<BiometricTemplate> templates = new ArrayList<>();
        String[] tokens = call(session, "FPUSER", String.valueOf(uid));
        if (tokens == null) {
            return templates;
        }
        for (String token : tokens) {
            String[] f = fields(token, 3);
            templates.add(template(f[0], parseInt(f[1]), f[2]));
        }
        return templates;
    }

    /** The face templates of a PIN (may be empty); fingerId is the face-store index. */
    public List<BiometricTemplate> getFaceTemplatesSSR(String pin) throws IOException {
        List<BiometricTemplate> templates = new ArrayList<>();
        String[] tokens = call(session, "FACES", pin);
        if (tokens == null) {
            return templates;
        }
        try {
            for (String token : tokens) {
                String[] f = fields(token, 2);
                templates.add(template(pin, parseInt(f[0]), f[1]));
            }
        } catch (ParseException e) {
            throw new IOException("Malformed template reply: " + e.getMessage(), e);
        }
        return templates;
    }

    /**
     * Writes one user's templates (TCP session): finger IDs 0-9 go to the fingerprint store, higher
     * ones to the face store. True when the device accepted them; false when it has no such UID.
     */
    public boolean setBulkTemplates(int uid, String pin, String name, List<BiometricTemplate> templates)
            throws IOException {
        List<String> args = new ArrayList<>();
        args.add(encode(String.valueOf(uid)));
        args.add(encode(pin));
        args.add(encode(name));
        for (BiometricTemplate template : templates) {
            String data = base64Of(template);
            if (data != null) {
                args.add(encode(String.valueOf(template.getFingerId())) + "," + encode(data));
            }
        }
        return callRaw(tcpSession, "SETTPLS", args) != null;
    }

    /** Writes one template of a UID. Null when the device has no such UID. */
    public ZKCommandReply setUserTemplate(int uid, BiometricTemplate template) throws IOException {
        String data = base64Of(template);
        if (data == null) {
            throw new IllegalArgumentException("Template has no data");
        }
        return ack(call(session, "SETTPL", String.valueOf(uid), String.valueOf(template.getFingerId()), data));
    }

    // ---- transport ----

    /** One open socket with its line reader and writer. */
    private static final class Session {
        final Socket socket;
        final BufferedReader in;
        final Writer out;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }
    }

    private Session open() throws IOException {
        if (ip == null || ip.isBlank() || port <= 0 || port > 65535) {
            throw new IOException("Invalid device address " + ip + ":" + port);
        }
        // Every session here is a TCP socket carrying text lines, whereas zkteco4j's connect()
        // exchanges binary ZK protocol packets with the device over UDP.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(READ_TIMEOUT_MS);
            return new Session(socket);
        } catch (IOException | RuntimeException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // nothing more to release
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException("Cannot reach " + ip + ":" + port + ": " + e.getMessage(), e);
        }
    }

    /** Says goodbye on a session and closes it; a no-op for a closed session. */
    private void end(Session s) throws IOException {
        if (s == null) {
            return;
        }
        try {
            call(s, "EXIT");
        } catch (IOException | RuntimeException e) {
            logger.debug("EXIT to {}:{} failed: {}", ip, port, e.getMessage());
        } finally {
            s.socket.close();
        }
    }

    private static void closeQuietly(Session s) {
        if (s != null) {
            try {
                s.socket.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
    }

    /** Sends a command with plain arguments (each gets URL-encoded). */
    private String[] call(Session s, String command, String... args) throws IOException {
        List<String> encoded = new ArrayList<>();
        for (String arg : args) {
            encoded.add(encode(arg));
        }
        return callRaw(s, command, encoded);
    }

    /**
     * Sends one request line of already encoded arguments and reads one reply line.
     *
     * @return the reply's tokens (still encoded) after OK, or null for NO
     */
    private String[] callRaw(Session s, String command, List<String> encodedArgs) throws IOException {
        if (s == null || s.socket.isClosed()) {
            throw new IOException("Not connected to " + ip + ":" + port);
        }
        StringBuilder line = new StringBuilder(command);
        for (String arg : encodedArgs) {
            line.append(' ').append(arg);
        }
        String reply;
        synchronized (s) {
            try {
                s.out.write(line.append('\n').toString());
                s.out.flush();
                reply = s.in.readLine();
            } catch (IOException e) {
                closeQuietly(s);
                throw e;
            }
        }
        if (reply == null) {
            closeQuietly(s);
            throw new EOFException("Connection closed by device " + ip + ":" + port);
        }
        String[] parts = reply.split(" ", -1);
        String[] tokens = new String[parts.length - 1];
        System.arraycopy(parts, 1, tokens, 0, tokens.length);
        switch (parts[0]) {
            case "OK":
                return tokens;
            case "NO":
                logger.debug("Device {}:{} refused {}", ip, port, command);
                return null;
            case "ERR":
                throw new IOException("Device " + ip + ":" + port + " rejected " + command + ": "
                        + (tokens.length > 0 ? decode(tokens[0]) : ""));
            default:
                throw new RuntimeException("Reply code not recognized: " + parts[0]);
        }
    }

    private static ZKCommandReply ack(String[] tokens) {
        return tokens == null ? null : new ZKCommandReply(CommandReplyCode.CMD_ACK_OK);
    }

    private static String token(String[] tokens, int i) throws IOException {
        if (tokens.length <= i) {
            throw new IOException("Short reply from device");
        }
        return tokens[i];
    }

    private static String[] fields(String token, int count) throws ParseException {
        String[] raw = token.split(",", -1);
        if (raw.length < count) {
            throw new ParseException("Record has " + raw.length + " fields, expected " + count, 0);
        }
        String[] f = new String[raw.length];
        try {
            for (int i = 0; i < raw.length; i++) {
                f[i] = decode(raw[i]);
            }
        } catch (IllegalArgumentException e) {
            throw new ParseException("Malformed record: " + e.getMessage(), 0);
        }
        return f;
    }

    private static BiometricTemplate template(String userId, int index, String base64) throws IOException {
        BiometricTemplate template = new BiometricTemplate();
        template.setUserId(userId);
        template.setFingerId(index);
        template.setFlag(1);
        template.setTemplateBase64(base64);
        template.setTemplateData(decodeBase64(base64));
        return template;
    }

    private static String base64Of(BiometricTemplate template) {
        if (template.getTemplateBase64() != null && !template.getTemplateBase64().isEmpty()) {
            return template.getTemplateBase64();
        }
        if (template.getTemplateData() != null && template.getTemplateData().length > 0) {
            return Base64.getEncoder().encodeToString(template.getTemplateData());
        }
        return null;
    }

    private static byte[] decodeBase64(String base64) throws IOException {
        try {
            return Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new IOException("Malformed Base64 from device: " + e.getMessage(), e);
        }
    }

    private static int parseInt(String s) throws ParseException {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new ParseException("Not a number: " + s, 0);
        }
    }

    private static long parseLong(String s) throws ParseException {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new ParseException("Not a number: " + s, 0);
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
