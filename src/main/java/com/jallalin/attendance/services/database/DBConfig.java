package com.jallalin.attendance.services.database;

import com.jallalin.attendance.models.ConnectionInfo;
import com.jallalin.attendance.utils.config.PathUtils;
import com.jallalin.attendance.utils.database.ConnectionPoolManager;
import com.jallalin.attendance.utils.security.SecureStorage;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Database configuration manager
 * Reads encrypted dbconfig.dat file containing MySQL connection details
 */
public class DBConfig {
    private static final Logger logger = LoggerFactory.getLogger(DBConfig.class);
    private static final String CONFIG_DIR = "Config";
    private static final String DB_CONFIG_FILE = "dbconfig.dat";

    /**
     * Load database connection information from encrypted config file
     * The whole file is decrypted with SecureStorage; the content is either
     * XML (with Server, Database, UserID, Password, SSLMode)
     *   OR: pipe-delimited format "server|database|user|password|sslmode"
     *
     * @return ConnectionInfo object with all connection parameters, or null if missing or invalid
     * @throws IOException if config file cannot be read or parsed
     */
    public static ConnectionInfo loadConnectionInfo() throws IOException {
        // Resolved against PathUtils.getBaseDirectory(), where ConfigExtractor writes.
        Path configPath = Paths.get(PathUtils.getBaseDirectory(), CONFIG_DIR, DB_CONFIG_FILE);

        if (!Files.exists(configPath)) {
            logger.warn("Database config file not found: {}", configPath);
            // A missing file returns null, not an exception. initializeConnectionPool turns that
            // null into an IOException.
            return null;
        }

        try {
            String encryptedContent = Files.readString(configPath);

            // Decrypt using SecureStorage
            String decrypted = SecureStorage.decrypt(encryptedContent);

            if (decrypted == null) {
                logger.error("Failed to decrypt database config file");
                return null;
            }

            // Trimming comes before the format check, so a leading newline or space does not send
            // XML content to the pipe parser.
            decrypted = decrypted.trim();
            logger.debug("Decrypted content length: {}", decrypted.length());

            // Parse the decrypted content
            // Check if it's XML format or pipe-delimited
            if (decrypted.startsWith("<?xml") || decrypted.startsWith("<")) {
                logger.info("Detected XML format, parsing as XML");
                return parseXmlFormat(decrypted);
            } else {
                logger.info("Detected pipe-delimited format, parsing as pipe-delimited");
                return parsePipeFormat(decrypted);
            }

        } catch (Exception e) {
            logger.error("Failed to load database config", e);
            // Every exception, including XML parse and decryption failures, is wrapped as an
            // IOException. Null is returned only for a missing file, a null decryption, or failed
            // validation.
            throw new IOException("Failed to load database configuration", e);
        }
    }

    /**
     * Parse XML format database configuration
     * Reads the elements Server, Database, UserID (or Username), Password and SSLMode
     */
    private static ConnectionInfo parseXmlFormat(String xml) throws Exception {
        logger.debug("Parsing XML format configuration");

        Document doc = parseXml(xml);

        Element root = doc.getDocumentElement();
        logger.debug("XML root element: {}", root.getTagName());

        // Extract values from XML elements
        String server = getElementText(root, "Server", "localhost");
        // Database and UserID default to empty so the required-field check below can reject them.
        // Server defaults to localhost and SSLMode to DISABLED.
        String database = getElementText(root, "Database", "");
        String username = getElementText(root, "UserID", "");
        // Also check for "Username" tag as alternative
        if (username.isEmpty()) {
            // UserID takes precedence, and Username is read only when UserID is absent or empty.
            username = getElementText(root, "Username", "");
        }
        String encryptedPassword = getElementText(root, "Password", "");
        String sslMode = getElementText(root, "SSLMode", "DISABLED");

        // Try to decrypt the password, falling back to the raw value
        String password = encryptedPassword;
        // The password is decrypted a second time inside the already decrypted file. If that
        // fails, the raw text is used, so a plaintext password is also accepted.
        if (!encryptedPassword.isEmpty()) {
            try {
                String decrypted = SecureStorage.decrypt(encryptedPassword);
                if (decrypted != null && !decrypted.isEmpty()) {
                    password = decrypted;
                    logger.debug("Password decrypted successfully");
                } else {
                    logger.warn("Password decryption returned null/empty, using as-is");
                }
            } catch (Exception e) {
                logger.warn("Failed to decrypt password, using as-is: {}", e.getMessage());
            }
        }

        logger.info("Loaded database config from XML format: server={}, database={}, username={}",
            server, database, username);

        // Validate required fields
        if (database.isEmpty() || username.isEmpty()) {
            // Only database and username are required. An empty password is passed through
            // unchanged.
            logger.error("XML config missing required fields: database={}, username={}", database, username);
            return null;
        }

        return new ConnectionInfo(server, database, username, password, sslMode);
    }

    /**
     * Parses the decrypted XML configuration, for reading and for writing it back.
     */
    private static Document parseXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations to prevent external entity resolution
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new org.xml.sax.InputSource(new StringReader(xml)));
    }

    /**
     * Parse pipe-delimited format: server|database|user|password|sslmode
     */
    private static ConnectionInfo parsePipeFormat(String content) {
        logger.debug("Parsing pipe-delimited format configuration");
        // The pipe is escaped because split takes a regex, and trailing empty fields are dropped.
        // "host|db|user|" yields 3 parts and is rejected, while "host|db|user|pw" yields 4 parts
        // with SSL mode DISABLED.
        String[] parts = content.split("\\|");
        logger.debug("Split into {} parts", parts.length);

        if (parts.length < 4) {
            logger.error("Invalid database config format - expected at least 4 parts (server|database|username|password), got {}", parts.length);
            for (int i = 0; i < parts.length; i++) {
                logger.error("Part {}: {}", i, parts[i]);
            }
            return null;
        }

        String server = parts[0];
        String database = parts[1];
        String username = parts[2];
        String password = parts[3];
        String sslMode = parts.length > 4 ? parts[4] : "DISABLED";

        logger.info("Loaded database config from pipe-delimited format: server={}, database={}", server, database);
        return new ConnectionInfo(server, database, username, password, sslMode);
    }

    /**
     * Helper method to get text content of XML element
     */
    private static String getElementText(Element parent, String tagName, String defaultValue) {
        // The search covers all descendants, not only direct children, and the first match in
        // document order wins. An element that is present but empty yields "", not the default.
        NodeList nodes = parent.getElementsByTagName(tagName);
        if (nodes.getLength() > 0) {
            return nodes.item(0).getTextContent();
        }
        return defaultValue;
    }

    /**
     * Save database connection information to encrypted config file
     *
     * @param connInfo ConnectionInfo object to save
     * @throws IOException if file cannot be written
     */
    public static void saveConnectionInfo(ConnectionInfo connInfo) throws IOException {
        Path configDir = Paths.get(PathUtils.getBaseDirectory(), CONFIG_DIR);
        Path configPath = configDir.resolve(DB_CONFIG_FILE);

        try {
            // Create Config directory if it doesn't exist
            if (!Files.exists(configDir)) {
                Files.createDirectories(configDir);
            }

            // A file in the XML format is written back as XML, so its other elements (UserLogin,
            // PassLogin) stay. Otherwise the pipe format is written: no field may contain "|", or
            // loading will split it into extra parts, and a null field is written as "null".
            String current = Files.exists(configPath) ? SecureStorage.decrypt(Files.readString(configPath)) : null;
            String plainText = current != null && current.trim().startsWith("<")
                    ? updateXmlFormat(current.trim(), connInfo)
                    : String.join("|",
                    connInfo.getServer(),
                    connInfo.getDatabase(),
                    connInfo.getUsername(),
                    connInfo.getPassword(),
                    connInfo.getSslMode()
            );

            // Encrypt before saving
            String encrypted = SecureStorage.encrypt(plainText);

            // writeString replaces any existing file content.
            Files.writeString(configPath, encrypted);
            logger.info("Database config saved to: {}", configPath);
        } catch (Exception e) {
            logger.error("Failed to save database config", e);
            throw new IOException("Failed to save database configuration", e);
        }
    }

    /**
     * Sets Server, Database, UserID, Password (encrypted, as parseXmlFormat reads it) and SSLMode
     * in the XML content and returns it; the other elements stay as they were.
     */
    private static String updateXmlFormat(String xml, ConnectionInfo connInfo) throws Exception {
        Document doc = parseXml(xml);
        Element root = doc.getDocumentElement();
        String password = connInfo.getPassword();
        String[][] values = {
            {"Server", connInfo.getServer()},
            {"Database", connInfo.getDatabase()},
            {"UserID", connInfo.getUsername()},
            {"Password", password == null || password.isEmpty() ? "" : SecureStorage.encrypt(password)},
            {"SSLMode", connInfo.getSslMode()}
        };
        for (String[] value : values) {
            NodeList nodes = root.getElementsByTagName(value[0]);
            Node element = nodes.getLength() > 0 ? nodes.item(0) : root.appendChild(doc.createElement(value[0]));
            element.setTextContent(value[1]);
        }
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    /**
     * Test database connection with provided parameters
     *
     * @param server MySQL server hostname or IP
     * @param database Database name
     * @param username MySQL username
     * @param password MySQL password
     * @param sslMode SSL mode setting
     * @return true if connection successful, false otherwise
     */
    public static boolean testConnection(String server, String database, String username,
                                        String password, String sslMode) {
        // This connects directly through DriverManager rather than the pool, so settings can be
        // checked before they are saved or before the pool exists.
        String jdbcUrl = "jdbc:mysql://" + server + "/" + database + "?sslMode=" + sslMode;

        logger.info("Testing connection to: {}", jdbcUrl);

        try (java.sql.Connection conn = java.sql.DriverManager.getConnection(
                jdbcUrl, username, password)) {

            // isValid waits at most 5 seconds for the server to answer.
            boolean valid = conn.isValid(5);
            logger.info("Connection test result: {}", valid);
            return valid;

        } catch (SQLException e) {
            logger.error("Connection test failed", e);
            return false;
        }
    }

    /**
     * Initialize connection pool with loaded configuration
     *
     * @throws IOException if config file cannot be loaded
     */
    public static void initializeConnectionPool() throws IOException {
        ConnectionInfo connInfo = loadConnectionInfo();

        if (connInfo == null) {
            throw new IOException("Database configuration not found");
        }

        // The pool is built only from a successfully loaded config, because a null config already
        // threw above.
        ConnectionPoolManager.initialize(
                connInfo.getServer(),
                connInfo.getDatabase(),
                connInfo.getUsername(),
                connInfo.getPassword(),
                connInfo.getSslMode()
        );

        logger.info("Database connection pool initialized");
    }
}
