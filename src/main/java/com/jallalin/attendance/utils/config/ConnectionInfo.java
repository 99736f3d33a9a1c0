/*
 * Reads the encrypted database configuration file found by DBConfig.getPathLocation, decrypts it
 * with SecureStorage and parses its XML into a ConnectionConfig. The Password element is itself
 * encrypted, so both public methods decrypt that field a second time. getConnectionString folds
 * the result into a MySQL JDBC URL, while getFullConfig returns the config object with the plain
 * password in place. Every call rereads and reparses the file, and nothing is cached.
 */
package com.jallalin.attendance.utils.config;

import com.jallalin.attendance.utils.security.SecureStorage;

import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ConnectionInfo {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionInfo.class);

    /**
     * Plain holder that loadConfig fills with one tag each; pass holds ciphertext until a caller
     * decrypts it.
     */
    public static class ConnectionConfig {
        public String server;
        public String database;
        public String user;
        public String pass;
        public String ssl;
        public String userLogin;
        public String passLogin;

        @Override
        public String toString() {
            // Leaves out pass, userLogin and passLogin, so printing or logging a config shows no
            // credentials.
            return String.format("Server: %s, Database: %s, User: %s, SSL: %s",
                    server, database, user, ssl);
        }
    }

    /**
     * Load and decrypt the database configuration file
     *
     * @param filePath path to the encrypted XML file
     * @return ConnectionConfig object with all settings
     * @throws Exception if loading or parsing fails
     */
    private static ConnectionConfig loadConfig(String filePath) throws Exception {
        if (!Files.exists(Paths.get(filePath))) {
            throw new RuntimeException("Configuration file not found: " + filePath);
        }
        // Read encrypted file
        String encryptedContent = new String(Files.readAllBytes(Paths.get(filePath)));
        // Decrypt
        String decryptedXml = SecureStorage.decrypt(encryptedContent);
        // SecureStorage.decrypt reports failure with null, and this turns that into an exception
        // instead of parsing it.
        if (decryptedXml == null) {
            throw new RuntimeException("Failed to decrypt configuration file");
        }
        // Parse XML
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Disable external entity processing to prevent XXE attacks
        try {
            // Disallowing DOCTYPE declarations makes the parser reject any document that has one,
            // so no entity definitions are expanded. A parser that lacks the feature only logs a
            // warning and parsing goes on.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
        } catch (Exception e) {
            logger.warn("Some XXE protections could not be applied", e);
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(new InputSource(new StringReader(decryptedXml)));
        Element root = doc.getDocumentElement();
        ConnectionConfig config = new ConnectionConfig();
        // Each tag must be present: item(0) returns null for a missing one, getTextContent then
        // throws NullPointerException, and the whole load fails. Only the first match of each tag
        // name anywhere under the root is used.
        config.server = root.getElementsByTagName("Server").item(0).getTextContent();
        config.database = root.getElementsByTagName("Database").item(0).getTextContent();
        config.user = root.getElementsByTagName("UserID").item(0).getTextContent();
        config.pass = root.getElementsByTagName("Password").item(0).getTextContent();
        config.ssl = root.getElementsByTagName("SSLMode").item(0).getTextContent();
        config.userLogin = root.getElementsByTagName("UserLogin").item(0).getTextContent();
        config.passLogin = root.getElementsByTagName("PassLogin").item(0).getTextContent();
        return config;
    }

    /**
     * Get connection string with decrypted password for direct MySQL connection
     *
     * @return connection string with decrypted password
     * @throws Exception if loading fails
     */
    public static String getConnectionString() throws Exception {
        try {
            String path = DBConfig.getPathLocation();
            ConnectionConfig config = loadConfig(path);

            // Decrypt the password from the config
            String decryptedPassword = SecureStorage.decrypt(config.pass);
            if (decryptedPassword == null) {
                throw new RuntimeException("Failed to decrypt database password");
            }

            // Only user and password are URL-encoded, so a password like a&b=c becomes a%26b%3Dc
            // and cannot split the query string. Server, database and sslMode go in as written.
            String connectionString = String.format(
                    "jdbc:mysql://%s/%s?user=%s&password=%s&sslMode=%s&serverTimezone=UTC&characterEncoding=utf8",
                    config.server, config.database, URLEncoder.encode(config.user, StandardCharsets.UTF_8),
                    URLEncoder.encode(decryptedPassword, StandardCharsets.UTF_8), config.ssl
            );

            logger.info("Connection string built successfully for database: {}", config.database);
            return connectionString;
        } catch (Exception ex) {
            logger.error("Error building connection string", ex);
            // Any failure, including a missing file, comes out as a checked Exception whose
            // message starts with "Error: " and which keeps the cause.
            throw new Exception("Error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Get decrypted connection config for programmatic access
     *
     * @return ConnectionConfig with decrypted password
     * @throws Exception if loading fails
     */
    public static ConnectionConfig getFullConfig() throws Exception {
        String path = DBConfig.getPathLocation();
        ConnectionConfig config = loadConfig(path);
        // Decrypt password before returning
        config.pass = SecureStorage.decrypt(config.pass);
        if (config.pass == null) {
            throw new RuntimeException("Failed to decrypt database password");
        }
        return config;
    }
}
