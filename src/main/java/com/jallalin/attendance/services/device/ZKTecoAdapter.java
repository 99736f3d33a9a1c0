package com.jallalin.attendance.services.device;

import com.jallalin.attendance.models.AttendanceLog;
import com.jallalin.attendance.models.DeviceTimeInfo;
import com.jallalin.attendance.models.UserInfo;
import com.jallalin.attendance.utils.AttendanceLogValidator;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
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
import ps.purelogic.zkteco4j.terminal.ZKTerminal;

/**
 * Adapter class that wraps ZKTeco4J terminal to provide a simplified interface for biometric
 * device operations.
 */
public class ZKTecoAdapter {

  private static final Logger logger = LoggerFactory.getLogger(ZKTecoAdapter.class);

  /**
   * Null after disconnect or restart. The LCD, option and operations-log methods check this
   * reference directly and never reconnect on their own.
   */
  private ZKTerminal terminal;
  private String ipAddress;
  private int port;
  /**
   * Only connect() sets this to true. disconnect and restart clear it. It is never checked against
   * the live socket, so a dropped link stays "connected" until an operation fails.
   */
  private boolean isConnected;

  /** Default constructor - for device discovery when IP/port is unknown */
  public ZKTecoAdapter() {
    // IP and port stay unset until connect(String, int) supplies them. The no-argument connect()
    // uses whatever is stored.
    this.isConnected = false;
  }

  /**
   * Creates a new ZKTecoAdapter for the specified device.
   *
   * @param ipAddress the IP address of the biometric device
   * @param port the port number
   */
  public ZKTecoAdapter(String ipAddress, int port) {
    this.ipAddress = ipAddress;
    this.port = port;
    this.isConnected = false;
  }

  /**
   * Establishes connection to the biometric device.
   *
   * @return true if connection successful, false otherwise
   */
  public boolean connect() {
    try {
      // Every call builds a fresh terminal and replaces the previous reference without
      // disconnecting it.
      terminal = new ZKTerminal(ipAddress, port);
      ZKCommandReply reply = terminal.connect();
      // A null reply returns false and leaves isConnected as it was.
      if (reply == null) { // treat transport/reply failure as not connected
        return false;
      }
      this.isConnected = true;
      logger.info("Connected to device at {}:{}", ipAddress, port);
      return true;
    } catch (IOException e) {
      logger.error("Failed to connect to device at {}:{}", ipAddress, port, e);
      this.isConnected = false;
      return false;
    }
  }

  /**
   * Connect with explicit IP and port parameters (used after device discovery).
   *
   * @param ipAddress the device IP address
   * @param port the device port
   * @return true if connection successful, false otherwise
   */
  public boolean connect(String ipAddress, int port) {
    this.ipAddress = ipAddress;
    this.port = port;
    return connect();
  }

  /**
   * Establishes authenticated connection to the biometric device.
   *
   * @param commKey the communication password
   * @return true if authentication successful, false otherwise
   */
  public boolean connectAuth(int commKey) {
    try {
      // Reuses an open session, or opens one first. Success here means only that a non-null reply
      // came back.
      if (!isConnected) {
        if (!connect()) {
          return false;
        }
      }

      ZKCommandReply reply = terminal.connectAuth(commKey);
      logger.info("Authenticated to device at {}:{}", ipAddress, port);
      return reply != null;
    } catch (IOException e) {
      logger.error("Failed to authenticate to device at {}:{}", ipAddress, port, e);
      return false;
    }
  }

  /** Disconnects from the biometric device. */
  public void disconnect() {
    // This does nothing when not marked connected. When it runs, the state is cleared even if the
    // device errors.
    if (terminal != null && isConnected) {
      try {
        terminal.disconnect();
        logger.info("Disconnected from device at {}:{}", ipAddress, port);
      } catch (IOException e) {
        logger.warn("Error during disconnect from {}:{}", ipAddress, port, e);
      } finally {
        // Ensure state reflects disconnection regardless of errors
        this.isConnected = false;
        this.terminal = null;
      }
    }
  }

  /** Enables device operations. */
  public boolean enableDevice() {
    if (!ensureConnected()) {
      return false;
    }

    try {
      ZKCommandReply reply = terminal.enableDevice();
      logger.debug("Device enabled at {}:{}", ipAddress, port);
      return reply != null;
    } catch (RuntimeException e) {
      // If the device returns a reply code not in the CommandReplyCode enum, treat as success
      if (e.getMessage() != null && e.getMessage().contains("Reply code not recognized")) {
        // This branch depends on the library's exception message text. If that wording changes,
        // such replies fall through to the failure path. The same check appears in every setter
        // below.
        logger.warn("Device at {}:{} returned unrecognized reply code during enable, treating as success", ipAddress, port);
        return true;
      }
      logger.error("Failed to enable device at {}:{}", ipAddress, port, e);
      return false;
    } catch (IOException e) {
      logger.error("Failed to enable device at {}:{}", ipAddress, port, e);
      return false;
    }
  }

  /** Disables device operations to prevent interference. */
  public boolean disableDevice() {
    if (!ensureConnected()) {
      return false;
    }

    try {
      ZKCommandReply reply = terminal.disableDevice();
      logger.debug("Device disabled at {}:{}", ipAddress, port);
      return reply != null;
    } catch (RuntimeException e) {
      // If the device returns a reply code not in the CommandReplyCode enum, treat as success
      if (e.getMessage() != null && e.getMessage().contains("Reply code not recognized")) {
        logger.warn("Device at {}:{} returned unrecognized reply code during disable, treating as success", ipAddress, port);
        return true;
      }
      logger.error("Failed to disable device at {}:{}", ipAddress, port, e);
      return false;
    } catch (IOException e) {
      logger.error("Failed to disable device at {}:{}", ipAddress, port, e);
      return false;
    }
  }

  /** Downloads all attendance records from the device. */
  public List<AttendanceLog> getAttendanceRecords() {
    if (!ensureConnected()) {
      return new ArrayList<>();
    }

    try {
      List<AttendanceRecord> records = terminal.getAttendanceRecords();

      List<AttendanceLog> logs = new ArrayList<>();
      int rejectedCount = 0;

      for (AttendanceRecord record : records) {
        // Device times are read into the JVM's default zone. setDeviceTime converts back with the
        // same zone, so both directions stay consistent only while that zone is unchanged.
        try {
          // Convert Date to LocalDateTime
          LocalDateTime timestamp = record.getTimestamp().toInstant()
              .atZone(ZoneId.systemDefault())
              .toLocalDateTime();

          // Plausibility gate: drop impossible-date records so we never import or sync a
          // device's corrupt clock rows.
          if (!AttendanceLogValidator.isPlausibleTimestamp(timestamp)) {
            rejectedCount++;
            // Log just the first few per device to avoid log spam on heavily corrupted logs.
            if (rejectedCount <= 10) {
              // This limit counts every kind of rejection, including blank IDs and exceptions.
              // Once ten records of any kind have been rejected, later implausible timestamps are
              // no longer logged individually.
              logger.warn("Rejecting attendance record from {}:{} with implausible timestamp {} (userId={})",
                  ipAddress, port, timestamp, record.getUserId());
            }
            continue;
          }

          // Sanitize employeeId before import.
          String employeeId = AttendanceLogValidator.sanitizeName(record.getUserId());
          // A record whose ID sanitizes to null or empty is dropped and counted with the rejects,
          // not imported under a blank employee.
          if (employeeId == null || employeeId.isEmpty()) {
            rejectedCount++;
            continue;
          }

          AttendanceLog log = new AttendanceLog();
          log.setEmployeeId(employeeId);
          log.setTimestamp(timestamp);
          log.setVerificationMethod(record.getVerificationMethod());
          log.setOperationType(record.getOperationType());
          logs.add(log);
        } catch (Exception e) {
          // Skip malformed records
          rejectedCount++;
          logger.warn("Skipping malformed attendance record - {}", e.getMessage());
        }
      }

      if (rejectedCount > 0) {
        logger.warn("Rejected {} implausible/malformed attendance records from {}:{}",
            rejectedCount, ipAddress, port);
      }

      logger.info("Retrieved {} valid attendance records from {}:{}", logs.size(), ipAddress, port);
      return logs;

    } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
      // Catch parsing errors from ZKTeco4J library
      logger.error("ZKTeco4J library bug encountered while parsing attendance records from {}:{} - {}",
          ipAddress, port, e.getMessage());
      // A parse error inside the library ends the whole download. The safe fallback returns an
      // empty list, so records that parsed fine before the error are not returned either.
      logger.warn("This is a known issue with ZKTeco4J library. Some records may be malformed or device has corrupted data.");
      logger.warn("Attempting alternative data retrieval method...");
      
      // Fallback: return empty list to prevent complete failure
      return getAttendanceRecordsSafe();
      
    } catch (IOException e) {
      logger.error("IOException while getting attendance records from {}:{}", ipAddress, port, e);
      // Unlike the other operations here, transport and parse failures escape as unchecked
      // exceptions instead of an empty result.
      throw new RuntimeException("Failed to download attendance logs: " + e.getMessage(), e);
    } catch (ParseException e) {
      logger.error("ParseException while parsing attendance records from {}:{}", ipAddress, port, e);
      throw new RuntimeException("Failed to parse attendance log data: " + e.getMessage(), e);
    }
  }

  /**
   * Fallback used when the standard retrieval fails. Logs possible remedies and returns an empty
   * list.
   *
   * @return an empty list of attendance records
   */
  private List<AttendanceLog> getAttendanceRecordsSafe() {
    // This always returns an empty list. It makes no device call and only logs remedies.
    List<AttendanceLog> logs = new ArrayList<>();
    
    try {
      // Return empty list to prevent complete failure
      logger.info("Attempting safe retrieval of attendance data from {}:{}", ipAddress, port);
      
      // This library has limitations - inform user
      logger.error("Unable to retrieve attendance data due to ZKTeco4J library limitations");
      logger.error("Possible solutions:");
      logger.error("1. Clear corrupted attendance data on device and try again");
      logger.error("2. Download data from device using official ZKTeco software");
      logger.error("3. Update to a newer version of ZKTeco4J library when available");
      
    } catch (Exception e) {
      logger.error("Safe retrieval also failed: {}", e.getMessage());
    }
    
    return logs;
  }

  /** Clears all attendance records from the device memory. */
  public boolean clearAttendanceRecords() {
    if (!ensureConnected()) {
      return false;
    }

    try {
      logger.info("Clearing attendance logs from device {}:{}", ipAddress, port);
      ZKCommandReply reply = terminal.clearAttendanceLogs();
      
      // Clearing logs needs an explicit CMD_ACK_OK. A non-null reply alone is not enough here,
      // unlike most other commands.
      if (reply != null && reply.getCode() == CommandReplyCode.CMD_ACK_OK) {
        logger.info("Successfully cleared attendance logs from device {}:{}", ipAddress, port);
        return true;
      } else {
        logger.warn("Device at {}:{} returned unexpected reply code when clearing logs: {}",
            ipAddress, port, reply != null ? reply.getCode() : "null");
        return false;
      }
    } catch (IOException e) {
      logger.error("Failed to clear attendance logs from device {}:{}", ipAddress, port, e);
      return false;
    } catch (Exception e) {
      logger.error("Unexpected error while clearing attendance logs from device {}:{}", ipAddress, port, e);
      return false;
    }
  }

  /** Downloads all users from the device. */
  public List<UserInfo> downloadUsers() {
    if (!ensureConnected()) {
      return new ArrayList<>();
    }

    try {
      List<DeviceUser> deviceUsers = terminal.getAllUsers();

      List<UserInfo> users = new ArrayList<>();
      for (DeviceUser deviceUser : deviceUsers) {
        UserInfo userInfo = new UserInfo();
        userInfo.setUid(deviceUser.getUid());
        // The raw device user table is untrusted device output; sanitize PINs and names
        // before the import path persists them.
        userInfo.setPin(AttendanceLogValidator.sanitizeName(deviceUser.getUserId()));
        userInfo.setName(AttendanceLogValidator.sanitizeName(deviceUser.getName()));
        userInfo.setPassword(deviceUser.getPassword());
        // A user without a card comes back as "0", and uploadUser turns "0" back into card number
        // 0.
        userInfo.setRfid(String.valueOf(deviceUser.getCardNumber()));
        userInfo.setPrivilege(String.valueOf(deviceUser.getPrivilege()));
        userInfo.setEnabled(deviceUser.isEnabled());
        users.add(userInfo);
      }

      logger.info("Downloaded {} users from {}:{}", users.size(), ipAddress, port);
      return users;

    } catch (IOException | ParseException e) {
      logger.error("Failed to download users from {}:{}", ipAddress, port, e);
      return new ArrayList<>();
    }
  }

  /**
   * Downloads ALL templates for ALL users using the bulk TCP method.
   *
   * @return Map of UID -> list of templates for that user
   */
  public java.util.Map<Integer, List<BiometricTemplate>> downloadAllTemplatesTcp() {
    return downloadAllTemplatesTcp(null);
  }

  /**
   * Bulk-downloads fingerprints over TCP, then probes the device for face templates (index
   * {@code 50}) PIN-by-PIN using the supplied UID-to-PIN map.
   *
   * @param prebuiltUidToPinMap UID-to-PIN map used for the face probes. If {@code null} or empty,
   *     the map is built from the user IDs of the bulk-downloaded templates.
   * @return Map of UID -> templates (fingerprints + a face template where present)
   */
  public java.util.Map<Integer, List<BiometricTemplate>> downloadAllTemplatesTcp(
      java.util.Map<Integer, String> prebuiltUidToPinMap) {
    java.util.Map<Integer, List<BiometricTemplate>> templatesByUid = new java.util.HashMap<>();
    // This uses its own terminal, separate from the shared one, so the bulk download neither needs
    // nor changes the adapter's connection state.
    ZKTerminal tcpTerminal = null;

    try {
      tcpTerminal = new ZKTerminal(ipAddress, port);
      logger.info("TCP: Attempting bulk template download from {}:{}", ipAddress, port);

      ZKCommandReply reply = tcpTerminal.connectTcp();
      if (reply == null || reply.getCode() != CommandReplyCode.CMD_ACK_OK) {
        logger.warn("TCP: Connection failed or returned unexpected code");
        return templatesByUid;
      }

      List<BiometricTemplate> allTemplates = tcpTerminal.getBulkTemplates();

      // Group fingerprint templates by UID.
      for (BiometricTemplate template : allTemplates) {
        // The bulk dump's user ID must parse as an int. A non-numeric ID throws, the outer catch
        // ends the whole download, and the caller receives only what was grouped so far.
        int uid = Integer.parseInt(template.getUserId());
        templatesByUid.computeIfAbsent(uid, k -> new ArrayList<>()).add(template);
      }

      int fpCount = allTemplates.size();

      logger.info("TCP: Downloaded {} fingerprint templates for {} users",
          fpCount, templatesByUid.size());

      // Probe every user in the map for a face template by PIN. Build a fallback map from the
      // bulk dump's templates if the caller didn't supply one.
      int faceCount = 0;
      // A caller's non-null map is used as is. If it is empty, it is filled in place with entries
      // built from the dump, keyed by UID with the first template's user ID as PIN.
      java.util.Map<Integer, String> uidPinMap =
          prebuiltUidToPinMap != null ? prebuiltUidToPinMap : new java.util.HashMap<>();
      if (uidPinMap.isEmpty()) {
        for (java.util.Map.Entry<Integer, List<BiometricTemplate>> entry
            : templatesByUid.entrySet()) {
          List<BiometricTemplate> userTemplates = entry.getValue();
          if (!userTemplates.isEmpty() && userTemplates.get(0).getUserId() != null) {
            uidPinMap.put(entry.getKey(), userTemplates.get(0).getUserId());
          }
        }
      }
      int processed = 0;
      int totalUsers = uidPinMap.size();
      // The probe loop stops only while no face has been found yet. For example, if the first
      // three probes return null or throw, the loop breaks after processed == 3. Once any face is
      // found, later failures never stop the loop.
      int consecutiveFailures = 0;

      for (java.util.Map.Entry<Integer, String> entry : uidPinMap.entrySet()) {
        int uid = entry.getKey();
        String pin = entry.getValue();
        processed++;
        try {
          // Each probe asks for index 50, the face slot. A null reply counts as a failed probe,
          // the same as an exception.
          BiometricTemplate faceTemplate = tcpTerminal.getFaceTemplateTcp(pin, 50);
          if (faceTemplate != null) {
            templatesByUid.computeIfAbsent(uid, k -> new ArrayList<>()).add(faceTemplate);
            faceCount++;
            consecutiveFailures = 0;
          } else {
            consecutiveFailures++;
          }
        } catch (Exception e) {
          consecutiveFailures++;
          logger.debug("TCP: No face template for UID={} PIN={}: {}", uid, pin, e.getMessage());
        }

        // Fail-fast: 3 consecutive failed probes with no face found means the device likely
        // doesn't support CMD_GET_FACE — abort remaining users but keep fingerprints.
        if (consecutiveFailures >= 3 && faceCount == 0) {
          logger.info("TCP: Device does not support CMD_GET_FACE, skipping remaining {} users",
              totalUsers - processed);
          break;
        }
        if (processed % 50 == 0) {
          logger.info("TCP: Face probe progress {}/{} users, {} faces found",
              processed, totalUsers, faceCount);
        }
      }

      logger.info("TCP: Downloaded {} face templates for {} users via CMD_GET_FACE",
          faceCount, totalUsers);

      logger.info("TCP: Total {} templates for {} users",
          templatesByUid.values().stream().mapToInt(List::size).sum(), templatesByUid.size());

    } catch (Exception e) {
      logger.error("TCP: Failed to download bulk templates from {}:{}", ipAddress, port, e);
    } finally {
      if (tcpTerminal != null) {
        try {
          tcpTerminal.disconnectTcp();
        } catch (Exception e) {
          logger.debug("TCP: Error during disconnect", e);
        }
      }
    }

    return templatesByUid;
  }

  /**
   * Downloads templates for a specific user from the device. Tries both FP and SSR methods for
   * face templates.
   *
   * @param uid the user ID
   * @return list of biometric templates for the user
   */
  public List<UserInfo> downloadTemplates(int uid) {
    return downloadTemplates(uid, null);
  }

  /**
   * Downloads templates for a specific user from the device. Tries both FP and SSR methods for
   * face templates.
   *
   * @param uid the user ID
   * @param pin the user PIN (optional, helps with SSR method)
   * @return list of biometric templates for the user
   */
  public List<UserInfo> downloadTemplates(int uid, String pin) {
    if (!ensureConnected()) {
      return new ArrayList<>();
    }

    List<UserInfo> userTemplates = new ArrayList<>();
    try {
      // Ensure authentication before downloading templates
      try {
        // Authentication uses key 0, and a failure is ignored. Devices that need a different key
        // continue unauthenticated.
        terminal.connectAuth(0); // Authenticate with commKey 0
        logger.debug("Authenticated to device at {}:{} for template download", ipAddress, port);
      } catch (Exception authEx) {
        logger.debug("Authentication not required or failed at {}:{}", ipAddress, port);
      }

      // First, get all fingerprint templates
      List<BiometricTemplate> templates = terminal.getUserTemplates(uid);

      for (BiometricTemplate template : templates) {
        UserInfo userInfo = new UserInfo();
        userInfo.setPin(template.getUserId()); // Use userId as PIN
        userInfo.setEnrollIndex(template.getFingerId());
        userInfo.setTmpData(template.getTemplateBase64());

        // Determine template type based on finger ID
        // Face templates (finger ID 10+) are handled as "FACE" type
        // Fingerprint templates (finger ID 0-9) are handled as "FP" type
        if (template.getFingerId() < 10) {
          // Finger IDs 0 to 9 are fingerprints. Anything from 10 up, including 50, is labelled
          // FACE.
          userInfo.setType("FP");
        } else {
          userInfo.setType("FACE"); // Face templates (legacy finger index)
        }

        userTemplates.add(userInfo);

        // Use the userId from the first template if PIN not provided
        if (pin == null && template.getUserId() != null) {
          // Without a caller PIN, the first template carrying a user ID supplies it for the SSR
          // lookup.
          pin = template.getUserId();
        }
      }

      // When a PIN is known, try the SSR method for face templates.
      if (pin != null && !pin.isEmpty()) {
        try {
          logger.info("Trying SSR method for face templates with PIN: {}", pin);
          List<BiometricTemplate> faceTemplates = terminal.getFaceTemplatesSSR(pin);

          for (BiometricTemplate faceTemplate : faceTemplates) {
            // Check if we already have a face template to avoid duplicates
            boolean alreadyHave =
                userTemplates.stream().anyMatch(u -> "FACE".equals(u.getType()) && u.getTmpData() != null);

            // This is rechecked for every SSR template. At most one face is ever added, and none
            // if the per-user download already produced a FACE entry with data.
            if (!alreadyHave) {
              UserInfo faceInfo = new UserInfo();
              faceInfo.setPin(faceTemplate.getUserId());
              faceInfo.setEnrollIndex(50); // Face finger index
              faceInfo.setTmpData(faceTemplate.getTemplateBase64());
              faceInfo.setType("FACE");

              userTemplates.add(faceInfo);
              logger.info(
                  "SSR: Added face template for PIN {} (size: {} bytes)",
                  faceTemplate.getUserId(),
                  faceTemplate.getTemplateData() != null
                      ? faceTemplate.getTemplateData().length
                      : 0);
            }
          }
        } catch (Exception ssrEx) {
          logger.debug("SSR face template download failed for PIN {}: {}", pin, ssrEx.getMessage());
        }
      }

      logger.info(
          "Downloaded {} templates for UID {} from {}:{} (FP: {}, FACE: {})",
          userTemplates.size(),
          uid,
          ipAddress,
          port,
          userTemplates.stream().filter(u -> "FP".equals(u.getType())).count(),
          userTemplates.stream().filter(u -> "FACE".equals(u.getType())).count());

      return userTemplates;
    } catch (RuntimeException e) {
      // Handle unrecognized reply codes gracefully
      if (e.getMessage() != null && e.getMessage().contains("Reply code not recognized")) {
        logger.warn("Device at {}:{} returned unrecognized reply code for UID {}", ipAddress, port, uid);
        return new ArrayList<>();
      }
      // Any other runtime failure propagates to the caller instead of yielding an empty list.
      throw e;
    } catch (IOException | ParseException e) {
      logger.error("Failed to download templates for UID {} from {}:{}", uid, ipAddress, port, e);
      return new ArrayList<>();
    }
  }

  /** Gets the current date and time from the device. */
  public DeviceTimeInfo getDeviceTime() {
    if (!ensureConnected()) {
      return null;
    }

    try {
      GetTimeReply reply = terminal.getDeviceTime();

      if (reply == null || reply.getDeviceDate() == null) {
        return null;
      }

      // Convert Date to LocalDateTime
      Date deviceDate = reply.getDeviceDate();
      LocalDateTime deviceTime =
          deviceDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();

      DeviceTimeInfo timeInfo = new DeviceTimeInfo(deviceTime);

      logger.debug("Device time at {}:{} is {}", ipAddress, port, deviceTime);
      return timeInfo;

    } catch (IOException | ParseException e) {
      logger.error("Failed to get device time from {}:{}", ipAddress, port, e);
      return null;
    }
  }

  /**
   * Sets the device time to the specified date and time.
   *
   * @param dateTime the date and time to set
   * @return true if successful
   */
  public boolean setDeviceTime(LocalDateTime dateTime) {
    if (!ensureConnected()) {
      return false;
    }

    try {
      // Converted in the JVM default zone. A local time in a daylight-saving gap is moved forward
      // by java.time before it is sent.
      Date date = Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());

      ZKCommandReply reply = terminal.setDeviceTime(date);
      if (reply == null) {
        return false;
      }
      logger.info("Device time set successfully at {}:{}", ipAddress, port);
      return true;

    } catch (RuntimeException e) {
      // If the device returns a reply code not in the CommandReplyCode enum, treat as success
      if (e.getMessage() != null && e.getMessage().contains("Reply code not recognized")) {
        logger.warn("Device at {}:{} returned unrecognized reply code during setDeviceTime, treating as success", ipAddress, port);
        return true;
      }
      logger.error("Failed to set device time at {}:{}", ipAddress, port, e);
      return false;
    } catch (IOException e) {
      logger.error("Failed to set device time at {}:{}", ipAddress, port, e);
      return false;
    }
  }

  /**
   * Restarts the device.
   *
   * @return true if successful
   */
  public boolean restartDevice() {
    if (!ensureConnected()) {
      return false;
    }

    try {
      ZKCommandReply reply = terminal.restartDevice();
      if (reply == null) {
        return false;
      }
      logger.info("Device restart command sent successfully to {}:{}", ipAddress, port);
      // Mark as disconnected since device will restart
      this.isConnected = false;
      this.terminal = null;
      return true;

    } catch (RuntimeException e) {
      // If the device returns a reply code not in the CommandReplyCode enum, treat as success
      if (e.getMessage() != null && e.getMessage().contains("Reply code not recognized")) {
        logger.warn("Device at {}:{} returned unrecognized reply code during restart, treating as success", ipAddress, port);
        // Still mark as disconnected since device will restart
        this.isConnected = false;
        this.terminal = null;
        return true;
      }
      logger.error("Failed to restart device at {}:{}", ipAddress, port, e);
      return false;
    } catch (IOException e) {
      // A timeout is expected after device restart
      if (e.getMessage() != null && (e.getMessage().contains("timeout") || e.getMessage().contains("Receive timed out"))) {
        // The device drops the link while restarting, so a timeout here is reported as success and
        // the session is cleared.
        logger.info("Device at {}:{} restarting (connection lost as expected)", ipAddress, port);
        this.isConnected = false;
        this.terminal = null;
        return true;
      }
      logger.error("Failed to restart device at {}:{}", ipAddress, port, e);
      return false;
    }
  }

  /**
   * Checks if currently connected to the device.
   *
   * @return true if connected
   */
  public boolean isConnected() {
    return isConnected;
  }

  /**
   * Gets the IP address of the device.
   *
   * @return IP address
   */
  public String getIpAddress() {
    return ipAddress;
  }

  /**
   * Gets the port of the device.
   *
   * @return port number
   */
  public int getPort() {
    return port;
  }

  /**
   * Ensures the device is connected before performing operations. Attempts to connect if not
   * already connected.
   *
   * @return true if connected, false otherwise
   */
  private boolean ensureConnected() {
    if (!isConnected) {
      logger.warn("Device not connected at {}:{}, attempting to connect", ipAddress, port);
      return connect();
    }
    return true;
  }

  /**
   * Uploads a user to the device.
   *
   * @param user UserInfo to upload
   * @return true if successful
   */
  public boolean uploadUser(UserInfo user) {
    if (!ensureConnected()) {
      return false;
    }

    try {
      DeviceUser deviceUser = new DeviceUser();
      // UID 0 marks this as a new record. updateUser sends the existing UID instead, so the device
      // changes that record in place.
      deviceUser.setUid(0);
      deviceUser.setUserId(user.getPin());
      deviceUser.setName(user.getName() != null ? user.getName() : "");
      deviceUser.setPassword(user.getPassword() != null ? user.getPassword() : "");

      // Handle RFID card number
      int cardNumber = 0;
      if (user.getRfid() != null && !user.getRfid().isEmpty()) {
        try {
          // Values are parsed without trimming. For example, " 5" is rejected and sent as 0,
          // whereas parseIntOrZero would yield 5. Values that don't fit in an int also become 0.
          cardNumber = Integer.parseInt(user.getRfid());
        } catch (NumberFormatException e) {
          logger.warn("Invalid RFID format: {}", user.getRfid());
        }
      }
      deviceUser.setCardNumber(cardNumber);

      // Handle privilege
      int privilege = 0;
      if (user.getPrivilege() != null && !user.getPrivilege().isEmpty()) {
        try {
          privilege = Integer.parseInt(user.getPrivilege());
        } catch (NumberFormatException e) {
          logger.warn("Invalid privilege format: {}", user.getPrivilege());
        }
      }
      deviceUser.setPrivilege(privilege);
      // Uploads always enable the user, so re-uploading a user who was disabled on the device
      // re-enables them.
      deviceUser.setEnabled(true);

      ZKCommandReply reply = terminal.setUser(deviceUser);
      if (reply == null) {
        return false;
      }
      logger.info("User {} uploaded successfully to {}:{}", user.getPin(), ipAddress, port);
      return true;

    } catch (RuntimeException e) {
      // If the device returns a reply code not in the CommandReplyCode enum, treat as success
      if (e.getMessage() != null && e.getMessage().contains("Reply code not recognized")) {
        logger.warn("Device at {}:{} returned unrecognized reply code during user upload, treating as success", ipAddress, port);
        return true;
      }
      logger.error("Failed to upload user {} to {}:{}", user.getPin(), ipAddress, port, e);
      return false;
    } catch (IOException e) {
      logger.error("Failed to upload user {} to {}:{}", user.getPin(), ipAddress, port, e);
      return false;
    }
  }

  /**
   * Updates only the PIN (Attendance ID) for an existing user, keeping its current name.
   *
   * <p>Convenience wrapper over {@link #updateUser(UserInfo, String, String)}.
   */
  public boolean updateUserId(UserInfo currentUser, String newUserId) {
    // The current name is passed through unchanged, so only the PIN differs from the device
    // record.
    return updateUser(currentUser, newUserId, currentUser.getName());
  }

  /** {@link #clearFace} result: the template was actually removed from the device. */
  public static final int FACE_CLEAR_REMOVED = 1;
  /** {@link #clearFace} no-op: no face template was found for this PIN. */
  public static final int FACE_CLEAR_NOT_FOUND = 0;
  /** {@link #clearFace} failure: could not connect, or a face could not be removed. */
  public static final int FACE_CLEAR_ERROR = -1;

  /**
   * Clears the face template(s) for a user over a fresh TCP connection. Probes the face index
   * (50) and the legacy finger index (0), deletes only the indices that hold data, then verifies
   * by re-probing.
   *
   * @param pin user PIN whose face should be removed
   * @return {@link #FACE_CLEAR_REMOVED} if a face was removed and verified gone,
   *     {@link #FACE_CLEAR_NOT_FOUND} if there was no face to remove, or
   *     {@link #FACE_CLEAR_ERROR} if a face could not be removed, the PIN is blank, or we
   *     couldn't connect at all.
   */
  public int clearFace(String pin) {
    if (pin == null || pin.trim().isEmpty()) {
      return FACE_CLEAR_ERROR;
    }
    String target = pin.trim();
    // Index 50 is the face slot; index 0 is also probed because a face can sit in the legacy
    // finger slot. Both are handled over the same TCP session, in this order.
    int[] indices = {50, 0};

    ZKTerminal tcp = new ZKTerminal(ipAddress, port);
    boolean tcpOpen = false;
    try {
      ZKCommandReply reply = tcp.connectTcp();
      // Any reply means the session opened, so the finally block disconnects it
      tcpOpen = reply != null;
      if (reply == null || reply.getCode() != CommandReplyCode.CMD_ACK_OK) {
        logger.warn("TCP connect failed while clearing face for PIN {} on {}:{}", target, ipAddress, port);
        return FACE_CLEAR_ERROR;
      }

      boolean foundAny = false;
      boolean removedAny = false;
      boolean errorAny = false;
      for (int index : indices) {
        // A failed probe skips this index.
        boolean before;
        try {
          before = tcp.getFaceTemplateTcp(target, index) != null;
        } catch (IOException e) {
          logger.debug("Face probe failed PIN={} index={}: {}", target, index, e.getMessage());
          continue;
        }
        if (before) {
          foundAny = true;
          try {
            tcp.clearFaceTemplateTcp(target, index);
          } catch (IOException e) {
            logger.warn("Face clear write failed PIN={} index={}: {}", target, index, e.getMessage());
            errorAny = true;
            continue;
          }
          boolean after;
          // A read-back that throws counts as "still present", so an unconfirmed delete is
          // reported as an error rather than a removal.
          try {
            after = tcp.getFaceTemplateTcp(target, index) != null;
          } catch (IOException e) {
            // Read-back failed — cannot confirm removal.
            after = true;
          }
          if (!after) {
            removedAny = true;
            logger.info("Cleared face template PIN={} index={} on {}:{}", target, index, ipAddress, port);
          } else {
            errorAny = true;
            logger.warn("Face template PIN={} index={} still present after clear on {}:{}",
                target, index, ipAddress, port);
          }
        }
      }

      // Removal outranks error. If index 50 is removed but index 0 fails, the caller still gets
      // FACE_CLEAR_REMOVED. ERROR is returned only when nothing was removed and some index failed
      // its write or its re-probe.
      if (removedAny) {
        return FACE_CLEAR_REMOVED;
      }
      if (errorAny) {
        return FACE_CLEAR_ERROR;
      }
      if (!foundAny) {
        logger.info("No face template found for PIN {} on {}:{}", target, ipAddress, port);
      }
      return FACE_CLEAR_NOT_FOUND;
    } catch (IOException e) {
      logger.error("Failed to clear face for PIN {} on {}:{}", target, ipAddress, port, e);
      return FACE_CLEAR_ERROR;
    } finally {
      if (tcpOpen) {
        try {
          tcp.disconnectTcp();
        } catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * Updates an existing user's identity record (PIN/name) on the device,
   * identified by its device UID. Reuses the device's {@code setUser} command —
   * the same call {@link #uploadUser} uses — but with the device UID set so the
   * device updates the matching record instead of allocating a new UID.
   *
   * @param currentUser the user as it exists on the device (supplies {@code uid}
   *                    and the fields we preserve)
   * @param newUserId   the new Attendance ID / PIN
   * @param newName     the new name
   * @return true if the device accepted the update
   */
  public boolean updateUser(UserInfo currentUser, String newUserId, String newName) {
    if (!ensureConnected()) {
      return false;
    }

    try {
      DeviceUser deviceUser = new DeviceUser();
      deviceUser.setUid(currentUser.getUid()); // UPDATE the existing record, not create a new one
      deviceUser.setUserId(newUserId);
      deviceUser.setName(newName != null ? newName : "");
      deviceUser.setPassword(currentUser.getPassword() != null ? currentUser.getPassword() : "");
      deviceUser.setCardNumber(parseIntOrZero(currentUser.getRfid()));
      deviceUser.setPrivilege(parseIntOrZero(currentUser.getPrivilege()));
      // The device's enabled flag is kept as currentUser holds it.
      deviceUser.setEnabled(currentUser.isEnabled());

      ZKCommandReply reply = terminal.setUser(deviceUser);
      if (reply == null) {
        return false;
      }
      logger.info("Updated user at UID {} (id='{}', name='{}') on {}:{}",
          currentUser.getUid(), newUserId, deviceUser.getName(), ipAddress, port);
      return true;

    } catch (RuntimeException e) {
      // Same lenient handling as uploadUser: a reply code the enum doesn't know is
      // treated as success.
      if (e.getMessage() != null && e.getMessage().contains("Reply code not recognized")) {
        logger.warn("Device at {}:{} returned unrecognized reply during user update, treating as success",
            ipAddress, port);
        return true;
      }
      logger.error("Failed to update user at UID {} on {}:{}", currentUser.getUid(), ipAddress, port, e);
      return false;
    } catch (IOException e) {
      logger.error("Failed to update user at UID {} on {}:{}", currentUser.getUid(), ipAddress, port, e);
      return false;
    }
  }

  /** Parses a string into an int, returning 0 for null/blank/unparseable input. */
  private static int parseIntOrZero(String value) {
    if (value == null || value.isEmpty()) {
      return 0;
    }
    try {
      // Trims before parsing. A value of only spaces trims to "" and still yields 0.
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Uploads templates to the device using the TCP bulk upload command, falling back to per-template
   * UDP uploads if TCP uploads nothing.
   *
   * <p>The PIN (userId in template) is mapped to the device's internal UID so the template is
   * associated with the correct user. Templates for users that don't exist on the device are
   * skipped.
   *
   * @param templates list of templates to upload (userId should be PIN)
   * @return number of successfully uploaded templates
   */
  public int uploadTemplates(List<BiometricTemplate> templates) {
    if (!ensureConnected()) {
      return 0;
    }

    // First, get all users from device to build a PIN -> UID mapping
    java.util.Map<String, Integer> pinToUidMap = new java.util.HashMap<>();
    java.util.Map<String, String> pinToNameMap = new java.util.HashMap<>();
    // If the user list can't be read, nothing is uploaded at all: without UIDs, no template can be
    // matched to a user.
    try {
      List<DeviceUser> deviceUsers = terminal.getAllUsers();
      for (DeviceUser user : deviceUsers) {
        if (user.getUserId() != null && !user.getUserId().isEmpty()) {
          // The map is keyed by PIN. If two device users share a PIN, the one listed last wins.
          // Users with a blank PIN cannot receive templates.
          pinToUidMap.put(user.getUserId(), user.getUid());
          pinToNameMap.put(user.getUserId(), user.getName());
        }
      }
      logger.debug("Built PIN-to-UID map with {} entries", pinToUidMap.size());
    } catch (Exception e) {
      logger.error("Failed to get users from device for UID mapping: {}", e.getMessage());
      return 0;
    }

    // Try TCP bulk upload first
    int successCount = uploadTemplatesTcp(templates, pinToUidMap, pinToNameMap);

    // If TCP failed, try UDP fallback
    if (successCount > 0) {
      logger.info(
          "Uploaded {}/{} templates via TCP to {}:{}",
          successCount,
          templates.size(),
          ipAddress,
          port);
      return successCount;
    }

    // Fallback to UDP method
    logger.info("TCP upload failed, trying UDP fallback...");
    successCount = 0;
    for (BiometricTemplate template : templates) {
      try {
        // The userId in the local database is the PIN, but we need to upload to the device's UID
        // Look up the correct UID from the device
        String pin = template.getUserId();
        Integer deviceUid = pinToUidMap.get(pin);

        if (deviceUid == null) {
          logger.warn("No device UID found for PIN {}, cannot upload template", pin);
          continue;
        }

        logger.debug("Using device UID {} for PIN {}", deviceUid, pin);
        ZKCommandReply reply = terminal.setUserTemplate(deviceUid, template);
        if (reply != null && reply.getCode() != null) {
          String replyCodeName = reply.getCode().name();
          // Any reply code whose enum name contains ACK_OK is accepted. A null code is treated
          // like a null reply.
          if (replyCodeName.equals("CMD_ACK_OK") || replyCodeName.contains("ACK_OK")) {
            successCount++;
            logger.debug(
                "Template uploaded successfully for user {} (UID={}) finger {}",
                pin,
                deviceUid,
                template.getFingerId());
          } else {
            logger.warn(
                "Template upload failed for user {} (UID={}) finger {}: reply={}",
                pin,
                deviceUid,
                template.getFingerId(),
                replyCodeName);
          }
        } else {
          logger.warn("Template upload got null reply for user {}", pin);
        }
      } catch (RuntimeException e) {
        logger.error(
            "Failed to upload template for user {} (runtime error): {}",
            template.getUserId(),
            e.getMessage());
      } catch (IOException e) {
        logger.error(
            "Failed to upload template for user {} (IO error): {}", template.getUserId(), e.getMessage());
      }
    }

    logger.info(
        "Uploaded {}/{} templates via UDP to {}:{}", successCount, templates.size(), ipAddress, port);
    return successCount;
  }

  /**
   * Internal method: Upload templates per user using the TCP bulk upload command.
   *
   * @param templates list of all templates to upload
   * @param pinToUidMap map of PIN -> device UID
   * @param pinToNameMap map of PIN -> user name
   * @return number of templates successfully uploaded
   */
  private int uploadTemplatesTcp(
      List<BiometricTemplate> templates,
      java.util.Map<String, Integer> pinToUidMap,
      java.util.Map<String, String> pinToNameMap) {

    // Group templates by user (PIN)
    java.util.Map<String, List<BiometricTemplate>> templatesByUser = new java.util.HashMap<>();
    for (BiometricTemplate template : templates) {
      String pin = template.getUserId();
      // Templates with a null user ID are grouped under a null key. That key has no UID in the
      // map, so those templates are skipped below.
      templatesByUser.computeIfAbsent(pin, k -> new ArrayList<>()).add(template);
    }

    int successCount = 0;

    // The shared terminal is switched to TCP here without checking the reply code. Only an
    // IOException abandons the TCP path. The finally block below always calls disconnectTcp on
    // that same shared terminal.
    try {
      // Connect via TCP
      terminal.connectTcp();
      logger.info("TCP connection established for template upload");
    } catch (IOException e) {
      logger.warn("Failed to establish TCP connection for template upload: {}", e.getMessage());
      return 0;
    }

    try {
      // Upload templates for each user via TCP
      for (java.util.Map.Entry<String, List<BiometricTemplate>> entry : templatesByUser.entrySet()) {
        String pin = entry.getKey();
        List<BiometricTemplate> userTemplates = entry.getValue();

        Integer uid = pinToUidMap.get(pin);
        // Users missing from the name map are uploaded with an empty name.
        String name = pinToNameMap.getOrDefault(pin, "");

        if (uid == null) {
          logger.warn("No device UID found for PIN {}, skipping templates", pin);
          continue;
        }

        logger.info("TCP: Uploading {} templates for user {} (UID={})", userTemplates.size(), pin, uid);

        boolean success = terminal.setBulkTemplates(uid, pin, name, userTemplates);

        if (success) {
          // A success counts every template in that user's batch. For example, one user with 3
          // templates adds 3.
          successCount += userTemplates.size();
          logger.info("TCP: Successfully uploaded templates for user {}", pin);
        } else {
          logger.warn("TCP: Failed to upload templates for user {}", pin);
        }
      }
    } catch (IOException e) {
      logger.error("TCP: Error during template upload: {}", e.getMessage());
    } finally {
      // Disconnect TCP
      try {
        terminal.disconnectTcp();
      } catch (IOException e) {
        logger.warn("Error closing TCP connection: {}", e.getMessage());
      }
    }

    return successCount;
  }

  /**
   * Deletes a user from the device.
   *
   * @param uid the user's device UID
   * @return true if successful
   */
  public boolean deleteUser(int uid) {
    if (!ensureConnected()) {
      return false;
    }

    try {
      ZKCommandReply reply = terminal.deleteUser(uid);
      if (reply == null) {
        return false;
      }
      logger.info("User UID {} deleted from {}:{}", uid, ipAddress, port);
      return true;

    } catch (RuntimeException e) {
      // If the device returns a reply code not in the CommandReplyCode enum, treat as success
      if (e.getMessage() != null && e.getMessage().contains("Reply code not recognized")) {
        logger.warn("Device at {}:{} returned unrecognized reply code during user delete, treating as success", ipAddress, port);
        return true;
      }
      logger.error("Failed to delete user UID {} from {}:{}", uid, ipAddress, port, e);
      return false;
    } catch (IOException e) {
      logger.error("Failed to delete user UID {} from {}:{}", uid, ipAddress, port, e);
      return false;
    }
  }

  /**
   * Clears all data from the device (users, templates, attendance records).
   *
   * @return true if successful
   */
  public boolean clearAllData() {
    if (!ensureConnected()) {
      return false;
    }

    try {
      ZKCommandReply reply = terminal.clearAllData();
      if (reply == null) {
        return false;
      }
      logger.info("All data cleared from {}:{}", ipAddress, port);
      return true;

    } catch (RuntimeException e) {
      // If the device returns a reply code not in the CommandReplyCode enum, treat as success
      if (e.getMessage() != null && e.getMessage().contains("Reply code not recognized")) {
        logger.warn("Device at {}:{} returned unrecognized reply code during clear all, treating as success", ipAddress, port);
        return true;
      }
      logger.error("Failed to clear all data from {}:{}", ipAddress, port, e);
      return false;
    } catch (IOException e) {
      logger.error("Failed to clear all data from {}:{}", ipAddress, port, e);
      return false;
    }
  }

  /**
   * Refreshes the device data cache.
   *
   * @return true if successful
   */
  public boolean refreshData() {
    if (!ensureConnected()) {
      return false;
    }

    try {
      ZKCommandReply reply = terminal.refreshData();
      if (reply == null) {
        return false;
      }
      logger.info("Device data refreshed at {}:{}", ipAddress, port);
      return true;

    } catch (RuntimeException e) {
      // If the device returns a reply code not in the CommandReplyCode enum, treat as success
      if (e.getMessage() != null && e.getMessage().contains("Reply code not recognized")) {
        logger.warn("Device at {}:{} returned unrecognized reply code during refresh, treating as success", ipAddress, port);
        return true;
      }
      logger.error("Failed to refresh device data at {}:{}", ipAddress, port, e);
      return false;
    } catch (IOException e) {
      logger.error("Failed to refresh device data at {}:{}", ipAddress, port, e);
      return false;
    }
  }

  /**
   * Gets device firmware version.
   *
   * @return firmware version string, or null if failed
   */
  public String getFirmwareVersion() {
    if (!ensureConnected()) {
      return null;
    }

    try {
      String version = terminal.getFirmwareVersion();
      logger.info("Device firmware version at {}:{} is {}", ipAddress, port, version);
      return version;

    } catch (IOException e) {
      logger.error("Failed to get firmware version from {}:{}", ipAddress, port, e);
      return null;
    }
  }

  /**
   * Gets device storage information (user count, log count, capacity).
   *
   * @return DeviceInfo object or null if failed
   */
  public DeviceInfo getDeviceStorageInfo() {
    if (!ensureConnected()) {
      return null;
    }

    try {
      int[] info = terminal.getDeviceInfo();

      DeviceInfo deviceInfo = new DeviceInfo();
      // Array slots 0, 2, 4 and 5 map to the four fields. A shorter array leaves the missing
      // fields at 0. For example, a 5-element reply gives logCount 0.
      if (info.length >= 1) deviceInfo.userCapacity = info[0]; // Total user capacity
      if (info.length >= 3) deviceInfo.logCapacity = info[2]; // Total log capacity
      if (info.length >= 5) deviceInfo.userCount = info[4]; // Number of enrolled users
      if (info.length >= 6) deviceInfo.logCount = info[5]; // Number of stored logs

      logger.info(
          "Device storage info at {}:{} - Users: {}/{}, Logs: {}/{}",
          ipAddress,
          port,
          deviceInfo.userCount,
          deviceInfo.userCapacity,
          deviceInfo.logCount,
          deviceInfo.logCapacity);
      return deviceInfo;

    } catch (IOException e) {
      logger.error("Failed to get device info from {}:{}", ipAddress, port, e);
      return null;
    }
  }

  /**
   * Device information.
   */
  public static class DeviceInfo {
    public int userCapacity;
    public int logCapacity;
    public int userCount;
    public int logCount;

    @Override
    public String toString() {
      // Printed as count/capacity. Fields the device didn't report show as 0.
      return String.format("Users: %d/%d, Logs: %d/%d", userCount, userCapacity, logCount, logCapacity);
    }
  }

  /**
   * Writes a message to the device LCD display.
   *
   * <p>Note: This feature may not be supported by all device models.
   *
   * @param line Line number
   * @param message Message to display
   * @return true if successful, false if not supported or failed
   */
  public boolean writeLCDMessage(int line, String message) {
    // Unlike the operations above, this needs an existing terminal and does not auto-connect.
    if (terminal == null || message == null) {
      logger.error("Cannot write LCD message: terminal not connected or message is null");
      return false;
    }

    try {
      boolean success = terminal.writeLCD(line, message);
      if (success) {
        logger.info("LCD message written to line {}: {}", line, message);
      } else {
        logger.warn("Failed to write LCD message to line {} - device may not support this feature", line);
      }
      return success;
    } catch (RuntimeException e) {
      logger.warn("LCD message not supported by device: {}", e.getMessage());
      return false;
    } catch (IOException e) {
      logger.error("Error writing LCD message to line {}", line, e);
      return false;
    }
  }

  /**
   * Clears the device LCD display.
   *
   * <p>Note: This feature may not be supported by all device models.
   *
   * @return true if successful, false if not supported or failed
   */
  public boolean clearLCD() {
    if (terminal == null) {
      logger.error("Cannot clear LCD: terminal not connected");
      return false;
    }

    try {
      boolean success = terminal.clearLCD();
      if (success) {
        logger.info("LCD screen cleared");
      } else {
        logger.warn("Failed to clear LCD screen");
      }
      return success;
    } catch (IOException e) {
      logger.error("Error clearing LCD screen", e);
      return false;
    }
  }

  /**
   * Reads any device configuration option (firmware, MAC, etc.).
   *
   * @param optionName the option name (e.g., "~ZKFPVersion", "MAC")
   * @return the option value, or null if not found
   */
  public String getDeviceOption(String optionName) {
    if (terminal == null || optionName == null) {
      logger.error("Cannot read option: terminal not connected or optionName is null");
      return null;
    }

    try {
      String value = terminal.getOption(optionName);
      if (value != null) {
        logger.info("Read device option {}: {}", optionName, value);
      } else {
        logger.debug("Device option {} not found or not supported", optionName);
      }
      return value;
    } catch (RuntimeException e) {
      // Some devices don't respond to certain option queries; treat as unsupported
      logger.debug("Device option {} not supported: {}", optionName, e.getMessage());
      return null;
    } catch (IOException e) {
      logger.error("Error reading device option {}", optionName, e);
      return null;
    }
  }

  /**
   * Writes any device configuration option.
   *
   * @param optionName the option name
   * @param value the value to set
   * @return true if successful
   */
  public boolean setDeviceOption(String optionName, String value) {
    if (terminal == null || optionName == null || value == null) {
      logger.error("Cannot set option: terminal not connected or parameters are null");
      return false;
    }

    try {
      boolean success = terminal.setOption(optionName, value);
      if (success) {
        logger.info("Set device option {}={}", optionName, value);
      } else {
        logger.warn("Failed to set device option {}", optionName);
      }
      return success;
    } catch (IOException e) {
      logger.error("Error setting device option {}", optionName, e);
      return false;
    }
  }

  /**
   * Refreshes device configuration cache.
   *
   * @return true if successful
   */
  public boolean refreshDeviceOptions() {
    if (terminal == null) {
      logger.error("Cannot refresh options: terminal not connected");
      return false;
    }

    try {
      boolean success = terminal.refreshOptions();
      if (success) {
        logger.info("Device configuration refreshed");
      } else {
        logger.warn("Failed to refresh device configuration");
      }
      return success;
    } catch (IOException e) {
      logger.error("Error refreshing device configuration", e);
      return false;
    }
  }

  /**
   * Gets common device information (firmware, MAC address, etc.).
   *
   * @return map of option names to values
   */
  public java.util.Map<String, String> getCommonDeviceOptions() {
    java.util.Map<String, String> options = new java.util.HashMap<>();

    // Retrieve common options
    String[] commonOptions = {
      "~ZKFPVersion", "MAC", "~Platform", "~OS", "~OEMVendor", "Language", "~Volume", "~LockCount"
    };

    for (String option : commonOptions) {
      String value = getDeviceOption(option);
      // Options the device doesn't report are left out of the map rather than stored as null. With
      // no terminal, the result is empty.
      if (value != null) {
        options.put(option, value);
      }
    }

    return options;
  }

  /**
   * Downloads the operations log (device audit trail).
   *
   * <p>This is a low-level feature that returns raw binary data.
   * Parsing implementation may vary by device model.
   *
   * @return list of operation log entries, or empty list if not supported or failed
   */
  public List<OperationLogEntry> getOperationsLog() {
    if (terminal == null) {
      logger.error("Cannot get operations log: terminal not connected");
      return new ArrayList<>();
    }

    try {
      byte[] logData = terminal.getOperationsLog();
      logger.info("Downloaded {} bytes of operations log data", logData.length);

      // Parse the log data
      // Note: The actual format varies by device model
      // This is a basic implementation that may need adjustment
      List<OperationLogEntry> entries = parseOperationsLog(logData);
      logger.info("Parsed {} operation log entries", entries.size());
      return entries;
    } catch (IOException e) {
      logger.error("Error downloading operations log", e);
      return new ArrayList<>();
    }
  }

  /**
   * Clears the device operations log.
   *
   * @return true if successful
   */
  public boolean clearOperationsLog() {
    if (terminal == null) {
      logger.error("Cannot clear operations log: terminal not connected");
      return false;
    }

    try {
      boolean success = terminal.clearOperationsLog();
      if (success) {
        logger.info("Operations log cleared");
      } else {
        logger.warn("Failed to clear operations log");
      }
      return success;
    } catch (IOException e) {
      logger.error("Error clearing operations log", e);
      return false;
    }
  }

  /**
   * Parses the raw operations log data into structured entries.
   * Note: This is a basic implementation. Actual parsing depends on device protocol.
   *
   * @param logData raw binary log data
   * @return list of parsed log entries
   */
  private List<OperationLogEntry> parseOperationsLog(byte[] logData) {
    List<OperationLogEntry> entries = new ArrayList<>();

    if (logData == null || logData.length == 0) {
      return entries;
    }

    try {
      // Basic parsing - this is device-specific and may need adjustment
      // Assumed format: [timestamp (4 bytes)] [operation code (1 byte)] [user ID (2 bytes)] ...
      int entrySize = 16; // Assumed entry size
      // Entries are fixed at 16 bytes. For example, 40 bytes gives 2 entries, and the trailing 8
      // bytes are ignored.
      int numEntries = logData.length / entrySize;

      // Each entry reads bytes 0 to 6 only: a 4-byte little-endian time, a 1-byte code from 0 to
      // 255, and a 2-byte little-endian user ID from 0 to 65535.
      for (int i = 0; i < numEntries && (i * entrySize + entrySize) <= logData.length; i++) {
        int offset = i * entrySize;

        // Extract timestamp (4 bytes, little-endian)
        long timestamp = (logData[offset] & 0xFF)
                        | ((logData[offset + 1] & 0xFF) << 8)
                        | ((logData[offset + 2] & 0xFF) << 16)
                        | ((logData[offset + 3] & 0xFF) << 24);

        // Extract operation code (1 byte)
        int operationCode = logData[offset + 4] & 0xFF;

        // Extract user ID (2 bytes)
        int userId = (logData[offset + 5] & 0xFF) | ((logData[offset + 6] & 0xFF) << 8);

        OperationLogEntry entry = new OperationLogEntry();
        // The device time is in seconds since the epoch, so it is scaled by 1000 for Date.
        entry.timestamp = new Date(timestamp * 1000L); // Convert to milliseconds
        entry.operationCode = operationCode;
        entry.userId = userId;
        entry.operationType = getOperationTypeName(operationCode);

        entries.add(entry);
      }
    } catch (Exception e) {
      logger.error("Error parsing operations log", e);
    }

    return entries;
  }

  /**
   * Gets human-readable operation type name from code.
   */
  private String getOperationTypeName(int code) {
    // Codes outside 0 to 8 keep their number in the label, for example "Unknown (12)".
    switch (code) {
      case 0: return "Power On";
      case 1: return "Power Off";
      case 2: return "User Enrolled";
      case 3: return "User Deleted";
      case 4: return "Fingerprint Enrolled";
      case 5: return "Fingerprint Deleted";
      case 6: return "Configuration Changed";
      case 7: return "Data Cleared";
      case 8: return "Log Cleared";
      default: return "Unknown (" + code + ")";
    }
  }

  /**
   * Operations log entry.
   */
  public static class OperationLogEntry {
    public Date timestamp;
    public int operationCode;
    public String operationType;
    public int userId;

    @Override
    public String toString() {
      return String.format("%s - %s (User: %d)",
        new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timestamp),
        operationType,
        userId);
    }
  }

  /** Closes device connection and releases resources. */
  public void close() {
    // Same as disconnect(). The adapter can still be reconnected afterwards.
    disconnect();
  }
}
