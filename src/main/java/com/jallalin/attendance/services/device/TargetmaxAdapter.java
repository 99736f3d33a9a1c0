package com.jallalin.attendance.services.device;

import com.jallalin.attendance.models.AttendanceLog;
import com.jallalin.attendance.models.UserInfo;
import com.jallalin.attendance.utils.AttendanceLogValidator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetmaxAdapter {
    
    private static final Logger logger = LoggerFactory.getLogger(TargetmaxAdapter.class);
    
    // Default port for Targetmax devices
    public static final int TARGETMAX_PORT = 5005;
    
    // Record size in bytes (fixed)
    private static final int RECORD_SIZE = 12;
    
    // Data chunks are 1024 bytes; each record is a 12-byte fixed structure
    private static final int CHUNK_DATA_SIZE = 1024;       // Data bytes per chunk
    private static final int CHUNK_TOTAL_SIZE = 1040;      // Total chunk size with header
    
    // Connection parameters
    private static final int SOCKET_TIMEOUT_MS = 10000;
    
    // Protocol constants
    private static final int HEADER_SIZE = 12;             // Bytes before record data in each chunk
    private static final int TRAILER_SIZE = 4;             // Bytes after record data in each chunk
    // Year encoded = year - YEAR_BASE (e.g. 2024 -> 13)
    private static final int YEAR_BASE = 2011;
    
    // Handshake commands
    private static final byte[] CMD1_INIT =
        hexToBytes("55aa01800000000061c4ffff00000100");
    private static final byte[] CMD2_CONFIG_SHORT =
        hexToBytes("55aa0113000000000000000030000200");
    private static final byte[] CMD3_CONFIG_FULL =
        hexToBytes("55aa011301000000a664000000040300");
    // Log count is extracted from the reply (reply[4-7] as uint32 LE)
    private static final byte[] CMD4_GET_LOG_COUNT =
        hexToBytes("55aa01b4080000000000ffff00000500");
    
    // User enumeration.
    // Op-codes: 0xb4/180 = get user's struct quantity, 0x97/151 = read user
    // information block, 0x91/145 = read one user's data (incl. name).
    // Commands share the 16-byte frame format; multi-byte words are little-endian.
    // Size of one user-info record inside the 0x97 response
    private static final int USER_RECORD_SIZE = 8;
    // Parameter sent with the 0xb4 user count command
    private static final int CMD_USER_COUNT_PARAM = 2;
    // Idle window that ends a multi-frame (chunked) response
    private static final int FRAME_IDLE_TIMEOUT_MS = 60;
    // Byte offsets inside a 0x91 reply frame (12-byte header + data)
    private static final int USER_ID_OFFSET = 12;   // uint32 LE, echoes the requested ID
    private static final int USER_NAME_OFFSET = 20; // UTF-16LE, null-terminated
    
    private final String ipAddress;
    private Socket socket;
    private OutputStream out;
    private InputStream in;
    
    /**
     * Create a Targetmax adapter for the given IP address.
     * 
     * @param ipAddress IP address of the Targetmax device
     */
    public TargetmaxAdapter(String ipAddress) {
        this.ipAddress = ipAddress;
    }
    
    /**
     * Download all attendance logs from the device.
     * 
     * @return List of attendance log records
     * @throws IOException on connection or protocol errors
     */
    public List<AttendanceLog> downloadAttendanceLogs() throws IOException {
        List<AttendanceLog> logs = new ArrayList<>();
        
        try {
            connect();
            performHandshake();
            
            // A failed or short count reply comes back as 0, so the download returns an empty list
            // instead of throwing.
            int recordCount = getLogRecordCount();
            if (recordCount <= 0) {
                logger.info("Targetmax device at {} reports 0 attendance records.", ipAddress);
                return logs;
            }
            
            logger.info("Targetmax device at {} reports {} attendance records.", ipAddress, recordCount);
            
            byte[] allData = fetchAllDataChunks(recordCount);
            logs = parseRecords(allData, recordCount);
            
            logger.info("Successfully parsed {} attendance records from Targetmax device at {}.", 
                    logs.size(), ipAddress);
            
        } finally {
            // The socket is closed on every path, including early returns and exceptions. The
            // fields are nulled, so no further command can be sent on this connection.
            disconnect();
        }
        
        return logs;
    }
    
    /**
     * Connect to the Targetmax device.
     * 
     * @throws IOException on connection errors
     */
    private void connect() throws IOException {
        logger.info("Connecting to Targetmax device at {}:{}", ipAddress, TARGETMAX_PORT);
        
        // The read timeout set below does not limit the connect itself. That wait depends on the
        // platform default.
        socket = new Socket(ipAddress, TARGETMAX_PORT);
        socket.setSoTimeout(SOCKET_TIMEOUT_MS);
        out = socket.getOutputStream();
        in = socket.getInputStream();
        
        logger.info("Connected to Targetmax device at {}:{}", ipAddress, TARGETMAX_PORT);
    }
    
    /**
     * Disconnect from the Targetmax device.
     */
    private void disconnect() {
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
                logger.info("Disconnected from Targetmax device at {}", ipAddress);
            } catch (IOException e) {
                logger.warn("Error closing connection to Targetmax device at {}: {}", 
                        ipAddress, e.getMessage());
            }
        }
        // Nulling the fields makes disconnect() idempotent and lets a later connect() start fresh.
        socket = null;
        out = null;
        in = null;
    }
    
    /**
     * Perform the three-step handshake sequence.
     * 
     * This establishes the session and configures the device for data download.
     * 
     * @throws IOException on handshake errors
     */
    private void performHandshake() throws IOException {
        // Step 1: Send init command
        sendCommand(CMD1_INIT);
        byte[] reply1 = readResponse();
        logger.debug("Handshake step 1: received {} bytes", reply1.length);
        
        // Step 2: Send short config
        sendCommand(CMD2_CONFIG_SHORT);
        byte[] reply2 = readResponse();
        logger.debug("Handshake step 2: received {} bytes", reply2.length);
        
        // Step 3: Send full config
        sendCommand(CMD3_CONFIG_FULL);
        byte[] reply3 = readResponse();
        logger.debug("Handshake step 3: received {} bytes", reply3.length);
        
        logger.info("Targetmax handshake completed successfully for {}", ipAddress);
    }
    
    /**
     * Get the total number of attendance records stored on the device.
     * 
     * @return Number of records
     * @throws IOException on protocol errors
     */
    private int getLogRecordCount() throws IOException {
        sendCommand(CMD4_GET_LOG_COUNT);
        byte[] reply = readResponse();
        
        // Parse uint32 LE from reply bytes 4-7
        if (reply.length < 10) {
            logger.error("Unexpected reply length {} when getting log count from {}", 
                    reply.length, ipAddress);
            return 0;
        }
        
        // The count is read into a signed int, so a value with the top bit set comes back
        // negative. downloadAttendanceLogs treats that as no records.
        int count = (reply[4] & 0xFF)
                  | ((reply[5] & 0xFF) << 8)
                  | ((reply[6] & 0xFF) << 16)
                  | ((reply[7] & 0xFF) << 24);
        
        logger.info("Targetmax device at {} has {} attendance records", ipAddress, count);
        return count;
    }
    
    /**
     * Download all data chunks from the device.
     * 
     * The download follows this protocol:
     * 1. Send read command with increasing sequence numbers
     * 2. The chunk 0 request carries the total record count
     * 3. Chunks contain up to 1024 bytes of payload
     * 4. Last chunk may be smaller
     * 
     * @param totalRecords Total number of records to download
     * @return Concatenated raw data bytes
     * @throws IOException on protocol errors
     */
    private byte[] fetchAllDataChunks(int totalRecords) throws IOException {
        // Calculate total data bytes
        int totalDataBytes = checkedByteCount(totalRecords, RECORD_SIZE);
        
        // Calculate number of chunks needed
        // Each chunk contains 1024 bytes of record data
        int fullChunks = totalDataBytes / CHUNK_DATA_SIZE;
        // Example: 200 records give 2400 bytes, which is 2 full chunks plus 352 bytes, so 3 chunks
        // are requested.
        int remainderBytes = totalDataBytes % CHUNK_DATA_SIZE;
        int totalChunks = fullChunks + (remainderBytes > 0 ? 1 : 0);
        
        logger.info("Expecting {} data chunks ({} bytes) for {} records", 
                totalChunks, totalDataBytes, totalRecords);
        
        // Assemble data as it arrives; the buffer grows with the received payload
        ByteArrayOutputStream allData = new ByteArrayOutputStream(Math.min(totalDataBytes, CHUNK_DATA_SIZE));
        
        // This counter advances by one per chunk request.
        int seqNum = 6; // Starting sequence number
        
        for (int chunkIdx = 0; chunkIdx < totalChunks; chunkIdx++) {
            // Build read-data command for this chunk
            byte[] readCmd = buildReadDataCommand(chunkIdx, totalRecords, seqNum);
            sendCommand(readCmd);
            seqNum++;
            
            byte[] chunk = readResponse();
            
            if (chunk.length < 16) {
                logger.error("Chunk {} too short ({} bytes hex=[{}]), aborting download from {}", 
                         chunkIdx, chunk.length, bytesToHex(chunk), ipAddress);
                // Stopping here returns the bytes collected so far without an exception.
                // parseRecords then parses only the whole records those bytes contain.
                break;
            }
            
            // Data starts at offset 12, trailer is last 4 bytes
            int dataEnd = chunk.length - TRAILER_SIZE;
            // The payload is the frame length minus 12 header bytes and 4 trailer bytes, capped at
            // 1024. A frame of exactly 16 bytes has no payload.
            int payloadSize = Math.min(dataEnd - HEADER_SIZE, CHUNK_DATA_SIZE);
            
            int bytesNeeded = totalDataBytes - allData.size();
            // Bytes past totalDataBytes in the last chunk are dropped, so the buffer never holds
            // more than recordCount * 12 bytes.
            int bytesToCopy = Math.min(payloadSize, bytesNeeded);
            
            if (bytesToCopy > 0) {
                allData.write(chunk, HEADER_SIZE, bytesToCopy);
            }
            
            // Log progress periodically
            if ((chunkIdx + 1) % 50 == 0 || chunkIdx == totalChunks - 1) {
                logger.info("Downloaded chunk {}/{} from Targetmax device at {}", 
                        chunkIdx + 1, totalChunks, ipAddress);
            }
        }
        
        return allData.toByteArray();
    }
    
    /**
     * Compute count * recordSize, rejecting counts whose byte size does not fit in an array.
     */
    private int checkedByteCount(int count, int recordSize) throws IOException {
        long bytes = (long) count * recordSize;
        // The bound leaves CHUNK_DATA_SIZE of headroom so that fetchUserTable's rounding up,
        // tableBytes + CHUNK_DATA_SIZE - 1, cannot overflow int. The multiply is done in long so a
        // large count is caught rather than wrapping.
        if (count < 0 || bytes > Integer.MAX_VALUE - CHUNK_DATA_SIZE) {
            throw new IOException("Targetmax device at " + ipAddress
                    + " reported an invalid record count: " + count);
        }
        return (int) bytes;
    }
    
    /**
     * Build a read-data command for a specific chunk.
     * 
     * @param chunkIdx Zero-based chunk index
     * @param totalRecords Total number of records (for chunk 0 marker)
     * @param seqNum Sequence number for this request
     * @return 16-byte command
     */
    private byte[] buildReadDataCommand(int chunkIdx, int totalRecords, int seqNum) {
        byte[] cmd = new byte[16];
        
        // Command header (read data)
        cmd[0] = (byte) 0x55;
        cmd[1] = (byte) 0xAA;
        cmd[2] = (byte) 0x01;
        cmd[3] = (byte) 0xA4;  // Read data command
        
        // Reserved bytes
        cmd[4] = 0x00;
        cmd[5] = 0x00;
        cmd[6] = 0x00;
        cmd[7] = 0x00;
        
        // Chunk 0 carries the record count as uint32 LE at offsets 8-11
        if (chunkIdx == 0) {
            cmd[8] = (byte) (totalRecords & 0xFF);
            cmd[9] = (byte) ((totalRecords >> 8) & 0xFF);
            cmd[10] = (byte) ((totalRecords >> 16) & 0xFF);
            cmd[11] = (byte) ((totalRecords >> 24) & 0xFF);
        } else {
            // Subsequent chunks: zero in bytes 8-9, chunk index in bytes 10-11
            cmd[8] = 0x00;
            cmd[9] = 0x00;
            // Only the low 16 bits of the chunk index are sent.
            cmd[10] = (byte) (chunkIdx & 0xFF);
            cmd[11] = (byte) ((chunkIdx >> 8) & 0xFF);
        }
        
        // Chunk type / configuration
        cmd[12] = 0x00;
        cmd[13] = 0x04;
        
        // Request nonce / sequence ID
        cmd[14] = (byte) (seqNum & 0xFF);
        cmd[15] = 0x00;
        
        return cmd;
    }
    
    /**
     * Parse attendance records from the downloaded data.
     * 
     * @param data Raw data buffer
     * @param expectedCount Expected number of records
     * @return List of parsed attendance log records
     */
    private List<AttendanceLog> parseRecords(byte[] data, int expectedCount) {
        List<AttendanceLog> logs = new ArrayList<>();
        // Trusts whichever is smaller, the reported count or the data actually received, so a
        // truncated download never reads past the array.
        int actualRecords = Math.min(expectedCount, data.length / RECORD_SIZE);
        int parseErrors = 0;
        
        for (int i = 0; i < actualRecords; i++) {
            int offset = i * RECORD_SIZE;
            
            try {
                AttendanceLog log = parseSingleRecord(data, offset);
                if (log != null) {
                    logs.add(log);
                }
            } catch (RuntimeException e) {
                parseErrors++;
                // Only the first 10 errors are logged to limit log volume. The total is still
                // reported below.
                if (parseErrors <= 10) { // Only log first 10 errors
                    logger.warn("Error parsing Targetmax record {}: {}", i, e.getMessage());
                }
            }
        }
        
        if (parseErrors > 0) {
            logger.warn("Total Targetmax record parse errors: {} out of {}", parseErrors, actualRecords);
        }
        
        return logs;
    }
    
    /**
     * Parse a single 12-byte attendance record.
     * 
     * Record layout:
     *   [0-3]   uint32 LE  user ID
     *   [4]     uint8      verification method
     *   [5]     uint8      (unused)
     *   [6]     uint8      in/out mode
     *   [7]     uint8      work code
     *   [8-9]   uint16 LE  date: bits 0-4=day, bits 5-11=years since YEAR_BASE, bits 12-15=month
     *   [10-11] uint16 LE  time: bits 0-4=sec/2, bits 5-9=hour, bits 10-15=minute
     * 
     * @param data Record data buffer
     * @param offset Starting offset of the record
     * @return Parsed attendance log or null if parsing failed
     */
    private AttendanceLog parseSingleRecord(byte[] data, int offset) {
        // Parse user ID
        long userId = ((long) (data[offset] & 0xFF)
                     | ((long) (data[offset + 1] & 0xFF) << 8)
                     | ((long) (data[offset + 2] & 0xFF) << 16)
                     | ((long) (data[offset + 3] & 0xFF) << 24));
        
        // A zero user ID marks an empty slot. It is skipped without being counted as an error.
        if (userId == 0) {
            // Skip empty records
            return null;
        }
        
        // Verification method
        int verifyMode = data[offset + 4] & 0xFF;
        
        // In/out status
        int inOutMode = data[offset + 6] & 0xFF;
        
        // Work code
        int workCode = data[offset + 7] & 0xFF;
        
        // Parse date/time: packed timestamp
        int packedDate = (data[offset + 8] & 0xFF) | ((data[offset + 9] & 0xFF) << 8);
        int packedTime = (data[offset + 10] & 0xFF) | ((data[offset + 11] & 0xFF) << 8);
        
        // Decode date
        int day = packedDate & 0x1F;
        // Example: date bytes AF 31 give packedDate 0x31AF = 12719, which decodes to day 15, year
        // 2011 + 13 = 2024 and month 3. The 7-bit year field limits years to 2011..2138.
        int year = YEAR_BASE + ((packedDate >> 5) & 0x7F);
        int month = (packedDate >> 12) & 0x0F;
        
        // Decode time
        int second = (packedTime & 0x1F) * 2;
        int hour = (packedTime >> 5) & 0x1F;
        int minute = (packedTime >> 10) & 0x3F;
        
        // Build timestamp
        LocalDateTime timestamp;
        try {
            // Month 0 or 13..15, day 0 or past month end, or hour 24..31 throws DateTimeException.
            // The record is then dropped silently and not counted as a parse error.
            timestamp = LocalDateTime.of(year, month, day, hour, minute, Math.min(second, 59));
        } catch (DateTimeException e) {
            // Invalid date/time, skip this record
            return null;
        }
        
        // Skip records with implausible timestamps
        if (!AttendanceLogValidator.isPlausibleTimestamp(timestamp)) {
            return null;
        }
        
        AttendanceLog log = new AttendanceLog();
        // The ID was decoded as an unsigned 32-bit value in a long, so IDs above 2147483647 keep
        // their true decimal form.
        log.setEmployeeId(String.valueOf(userId));
        log.setTimestamp(timestamp);
        log.setVerificationMethod(verifyMode);
        log.setOperationType(inOutMode);
        log.setWorkCode(workCode);
        
        return log;
    }
    
    /**
     * Download the user list from the device, including each name.
     * 
     * @return List of user records
     * @throws IOException on connection or protocol errors
     */
    public List<UserInfo> downloadUsers() throws IOException {
        List<UserInfo> users = new ArrayList<>();
        try {
            connect();
            userHandshake();
            
            int userCount = getUserCount();
            if (userCount <= 0) {
                logger.info("Targetmax device at {} reports 0 users.", ipAddress);
                return users;
            }
            logger.info("Targetmax device at {} reports {} users.", ipAddress, userCount);
            
            byte[] table = fetchUserTable(userCount);
            users = parseUserTable(table, userCount);
            fetchUserNames(users);
            
            logger.info("Downloaded {} users from Targetmax device at {}.", users.size(), ipAddress);
        } finally {
            // fetchUserNames may have replaced the socket through reconnectForUsers. This closes
            // whichever connection is current.
            disconnect();
        }
        return users;
    }
    
    /**
     * Three-step handshake using readFrame().
     */
    private void userHandshake() throws IOException {
        // The handshake replies are read only to consume them. Their contents are not checked.
        sendCommand(CMD1_INIT);       readFrame();
        sendCommand(CMD2_CONFIG_SHORT); readFrame();
        sendCommand(CMD3_CONFIG_FULL);  readFrame();
    }
    
    /**
     * 0xb4 - get user's struct quantity: the user count is a uint32 LE at bytes
     * 4-7 of the reply.
     */
    private int getUserCount() throws IOException {
        sendCommand(buildCommand(0xb4, CMD_USER_COUNT_PARAM, 0, 0xFFFF, 0, 5));
        byte[] reply = readFrame();
        if (reply.length < 8) {
            logger.error("Unexpected reply length {} when getting user count from {}",
                    reply.length, ipAddress);
            return 0;
        }
        return (reply[4] & 0xFF)
             | ((reply[5] & 0xFF) << 8)
             | ((reply[6] & 0xFF) << 16)
             | ((reply[7] & 0xFF) << 24);
    }
    
    /**
     * 0x97 - read the user information block, requested in 1024-byte blocks
     * with increasing sequence numbers.
     */
    private byte[] fetchUserTable(int userCount) throws IOException {
        int tableBytes = checkedByteCount(userCount, USER_RECORD_SIZE);
        // Rounds up to whole 1024-byte blocks. Example: 300 users give 2400 bytes, which is 3
        // blocks.
        int totalBlocks = (tableBytes + CHUNK_DATA_SIZE - 1) / CHUNK_DATA_SIZE;
        ByteArrayOutputStream table = new ByteArrayOutputStream(Math.min(tableBytes, CHUNK_DATA_SIZE));
        int seqNum = 6;
        for (int blockIdx = 0; blockIdx < totalBlocks; blockIdx++) {
            // The parameter carries the total table size. Word 10 is the block index and word 12
            // is the block size. Only the table total caps the bytes copied, not each block.
            sendCommand(buildCommand(0x97, tableBytes, 0, blockIdx, CHUNK_DATA_SIZE, seqNum++));
            byte[] data = extractFrameData(readFrame());
            int remaining = tableBytes - table.size();
            int toCopy = Math.min(data.length, remaining);
            if (toCopy > 0) {
                table.write(data, 0, toCopy);
            }
        }
        return table.toByteArray();
    }
    
    /**
     * Parse the 0x97 user information block. Each 8-byte record holds the user
     * ID (uint32 LE, bytes 0-3) and the privilege (uint16 LE, bytes 6-7). Names
     * are fetched separately via 0x91. Records with a zero user ID are skipped.
     */
    private List<UserInfo> parseUserTable(byte[] table, int expectedCount) {
        List<UserInfo> users = new ArrayList<>();
        int actual = Math.min(expectedCount, table.length / USER_RECORD_SIZE);
        for (int i = 0; i < actual; i++) {
            int off = i * USER_RECORD_SIZE;
            long userId = (table[off] & 0xFFL)
                        | ((table[off + 1] & 0xFFL) << 8)
                        | ((table[off + 2] & 0xFFL) << 16)
                        | ((table[off + 3] & 0xFFL) << 24);
            if (userId == 0) {
                continue;
            }
            // Bytes 4-5 of each record are not read.
            int privilege = (table[off + 6] & 0xFF) | ((table[off + 7] & 0xFF) << 8);
            UserInfo user = new UserInfo();
            user.setPin(String.valueOf(userId));
            user.setName("");
            user.setPrivilege(String.valueOf(privilege));
            // Every listed user is marked enabled, because no status is read from the record.
            user.setEnabled(true);
            users.add(user);
        }
        return users;
    }
    
    /**
     * 0x91 - read one user's data (incl. name) for each user. Each user gets up
     * to two attempts; a reply that does not match the request is retried, and
     * a dropped connection triggers a reconnect. If reconnecting fails, the name
     * fetch stops.
     */
    private void fetchUserNames(List<UserInfo> users) {
        // The value is masked to 16 bits when sent. It starts at 256 so that it does not overlap
        // the sequence numbers 6.. used by fetchUserTable.
        int seqNum = 256; // kept clear of the 6.. range used by the 0x97 chunk stream
        for (UserInfo user : users) {
            long userId;
            try {
                userId = Long.parseLong(user.getPin());
            } catch (NumberFormatException e) {
                continue;
            }
            boolean resolved = false;
            // A mismatched or short frame (null name) uses up an attempt. After an IOException the
            // reconnect happens and the second attempt runs on the new connection. If both
            // attempts fail, the name stays "".
            for (int attempt = 0; attempt < 2 && !resolved; attempt++) {
                try {
                    // Stale replies fail the echo check below and retry with a new seq
                    drainInput();
                    sendCommand(buildCommand(0x91, userId, 0, 0, CHUNK_DATA_SIZE, seqNum++ & 0xFFFF));
                    String name = parseUserName(readFrame(), userId);
                    if (name != null) {
                        // An empty name still counts as resolved, so the user keeps the "" set in
                        // parseUserTable and is not retried.
                        if (!name.isEmpty()) {
                            user.setName(name);
                        }
                        resolved = true;
                    }
                } catch (IOException e) {
                    if (!reconnectForUsers()) {
                        logger.warn("Stopping name fetch for {}; connection unavailable.", ipAddress);
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Extract the null-terminated UTF-16LE user name from a 0x91 reply. The reply
     * echoes the requested user ID, so a frame answering a different request (a
     * stale reply left in the buffer) is rejected rather than misattributed.
     * 
     * @return the decoded name (possibly empty when the user has none), or null
     *     when the frame does not match the expected request
     */
    private String parseUserName(byte[] frame, long expectedUserId) {
        // The frame must reach at least the first UTF-16 unit of the name, which is 22 bytes.
        if (frame.length < USER_NAME_OFFSET + 2) {
            return null;
        }
        long echoedId = (frame[USER_ID_OFFSET] & 0xFFL)
                      | ((frame[USER_ID_OFFSET + 1] & 0xFFL) << 8)
                      | ((frame[USER_ID_OFFSET + 2] & 0xFFL) << 16)
                      | ((frame[USER_ID_OFFSET + 3] & 0xFFL) << 24);
        // A mismatched ID means the frame answers another request, so null is returned and the
        // caller retries instead of assigning the name to the wrong user.
        if (echoedId != expectedUserId) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Characters are read as raw UTF-16 code units, and a surrogate pair passes through as two
        // chars. The loop stops at a 0 unit or at the end of the frame.
        for (int i = USER_NAME_OFFSET; i + 1 < frame.length; i += 2) {
            int ch = (frame[i] & 0xFF) | ((frame[i + 1] & 0xFF) << 8);
            if (ch == 0) {
                break;
            }
            sb.append((char) ch);
        }
        return AttendanceLogValidator.sanitizeName(sb.toString());
    }
    
    /**
     * Discard unread bytes buffered on the stream so a stale reply can't misalign
     * the next readFrame() call.
     */
    private void drainInput() throws IOException {
        // available() only counts bytes already received. A reply still in flight is not
        // discarded, which is why parseUserName also checks the echoed ID.
        int available = in.available();
        while (available > 0) {
            byte[] discard = new byte[Math.min(available, 4096)];
            int read = in.read(discard);
            if (read <= 0) break;
            available = in.available();
        }
    }
    
    /**
     * Reconnect and re-handshake after a dropped connection.
     * 
     * @return true if the connection was restored
     */
    private boolean reconnectForUsers() {
        try {
            // disconnect() tolerates an already closed or null socket, so it is safe to call after
            // a drop.
            disconnect();
            connect();
            userHandshake();
            return true;
        } catch (IOException e) {
            logger.warn("Targetmax reconnect failed for {}: {}", ipAddress, e.getMessage());
            return false;
        }
    }
    
    /**
     * Strip the 12-byte header and 4-byte trailer from a response frame,
     * leaving only the data block.
     */
    private byte[] extractFrameData(byte[] frame) {
        // Frames of 16 bytes or fewer have no data block, and an empty array is returned.
        int dataEnd = frame.length - TRAILER_SIZE;
        if (dataEnd <= HEADER_SIZE) {
            return new byte[0];
        }
        byte[] data = new byte[dataEnd - HEADER_SIZE];
        System.arraycopy(frame, HEADER_SIZE, data, 0, data.length);
        return data;
    }

    /**
     * 16-byte command frame: {@code 0x55 0xAA} sync, protocol type, op-code at
     * byte 3, a 4-byte little-endian parameter at bytes 4-7, three 16-bit
     * little-endian words at bytes 8-13, and a 16-bit sequence number at 14-15.
     */
    private byte[] buildCommand(int opcode, long param, int word8, int wordA, int wordC, int seqNum) {
        byte[] cmd = new byte[16];
        cmd[0] = (byte) 0x55;
        cmd[1] = (byte) 0xAA;
        cmd[2] = (byte) 0x01;
        cmd[3] = (byte) opcode;
        // param is a long so that unsigned 32-bit user IDs fit. Only its low 32 bits are sent, and
        // each word keeps only its low 16 bits.
        cmd[4] = (byte) (param & 0xFF);
        cmd[5] = (byte) ((param >> 8) & 0xFF);
        cmd[6] = (byte) ((param >> 16) & 0xFF);
        cmd[7] = (byte) ((param >> 24) & 0xFF);
        cmd[8] = (byte) (word8 & 0xFF);
        cmd[9] = (byte) ((word8 >> 8) & 0xFF);
        cmd[10] = (byte) (wordA & 0xFF);
        cmd[11] = (byte) ((wordA >> 8) & 0xFF);
        cmd[12] = (byte) (wordC & 0xFF);
        cmd[13] = (byte) ((wordC >> 8) & 0xFF);
        cmd[14] = (byte) (seqNum & 0xFF);
        cmd[15] = (byte) ((seqNum >> 8) & 0xFF);
        return cmd;
    }
    
    /**
     * Read a complete frame. Chunked responses (0x97 user table) arrive as
     * several reads, so after the first block, keep reading until the stream
     * idles for {@link #FRAME_IDLE_TIMEOUT_MS}. Enter only after sending a
     * command that is expected to produce some reply.
     */
    private byte[] readFrame() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        
        socket.setSoTimeout(SOCKET_TIMEOUT_MS);
        // This blocks for up to SOCKET_TIMEOUT_MS. End of stream (-1) is reported as an
        // IOException, which fetchUserNames treats as a dropped connection.
        int r = in.read(tmp);
        if (r <= 0) {
            throw new IOException("No response from Targetmax device at " + ipAddress);
        }
        buf.write(tmp, 0, r);
        
        // After the first block, a 60 ms silence ends the frame. The finally block restores the 10
        // s timeout, because readResponse relies on it being in force.
        socket.setSoTimeout(FRAME_IDLE_TIMEOUT_MS);
        try {
            while ((r = in.read(tmp)) > 0) {
                buf.write(tmp, 0, r);
            }
        } catch (SocketTimeoutException ignored) {
            // idle gap = end of the chunked stream
        } finally {
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
        }
        return buf.toByteArray();
    }
    
    /**
     * Send a command to the device.
     * 
     * @param cmd Command bytes to send
     * @throws IOException on send errors
     */
    private void sendCommand(byte[] cmd) throws IOException {
        out.write(cmd);
        out.flush();
    }
    
    /**
     * Read a response from the device.
     * 
     * @return Response bytes
     * @throws IOException on read errors or timeout
     */
    private byte[] readResponse() throws IOException {
        byte[] buffer = new byte[4096]; // Large enough for a full chunk
        int totalRead = 0;
        
        // Read first batch
        int bytesRead = in.read(buffer);
        if (bytesRead <= 0) {
            throw new IOException("No response from Targetmax device at " + ipAddress);
        }
        totalRead = bytesRead;
        
        // Read more data if available (for large chunks)
        while (totalRead < CHUNK_TOTAL_SIZE && in.available() > 0) {
            bytesRead = in.read(buffer, totalRead, buffer.length - totalRead);
            if (bytesRead <= 0) {
                break;
            }
            totalRead += bytesRead;
        }
        
        // For data chunks, wait a bit longer to ensure all data is received
        if (totalRead > 16 && totalRead < CHUNK_TOTAL_SIZE) {
            long startTime = System.currentTimeMillis();
            while (totalRead < CHUNK_TOTAL_SIZE && 
                   (System.currentTimeMillis() - startTime) < SOCKET_TIMEOUT_MS) {
                try {
                    bytesRead = in.read(buffer, totalRead, buffer.length - totalRead);
                    if (bytesRead <= 0) break;
                    totalRead += bytesRead;
                } catch (SocketTimeoutException e) {
                    // Timeout is okay, frame is complete
                    break;
                }
            }
        }
        
        byte[] result = new byte[totalRead];
        System.arraycopy(buffer, 0, result, 0, totalRead);
        return result;
    }
    
    /**
     * Convert hex string to byte array.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The string must have even length. Odd length throws StringIndexOutOfBoundsException,
            // and non-hex digits are not rejected.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) +
                                   Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }
    
    /**
     * Convert byte array to hex string for logging.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x ", b & 0xFF));
        }
        return sb.toString().trim();
    }
    
    /**
     * Check if a device is likely a Targetmax device based on port.
     * 
     * @param port Device port
     * @return true if this is typically a Targetmax device port
     */
    public static boolean isTargetmaxDevice(int port) {
        // This checks only the port number. No protocol check is made.
        return port == TARGETMAX_PORT;
    }
}
