package com.jallalin.attendance.utils.config;

import com.jallalin.attendance.utils.security.SecureStorage;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Locates dbconfig.dat, reads the login entries from it, and turns a plain XML file into the
 * encrypted .dat form.
 */
public class DBConfig {

    private static final Logger logger = LoggerFactory.getLogger(DBConfig.class);

    /**
     * Holder for the login credentials stored in the database configuration
     */
    public static class LoginConfig {

        public String userLogin;
        public String passLogin;

        public LoginConfig(String userLogin, String passLogin) {
            this.userLogin = userLogin;
            this.passLogin = passLogin;
        }
    }

    /**
     * Get the path to the encrypted XML file under the application base directory
     *
     * @return the path to the encrypted XML file
     */
    public static String getPathLocation() {
        // Get the base directory using PathUtils utility
        String currentDir = PathUtils.getBaseDirectory();
        // Must match ConfigExtractor's CONFIG_DIR and its default file name, or the extracted file
        // will not be found.
        Path configPath = Paths.get(currentDir, "Config", "dbconfig.dat");
        
        // Check if config file exists
        if (!Files.exists(configPath)) {
            // Unchecked exception, so callers that catch only IOException will not see it.
            throw new RuntimeException("Configuration file not found: " + configPath.toString());
        }
        
        return configPath.toString(); // Example: /path/to/project/Config/dbconfig.dat
    }

    /**
     * Load and return the login credentials from the encrypted XML file
     *
     * @return LoginConfig object with the login credentials
     * @throws Exception if loading or parsing fails
     */
    public static LoginConfig getConfig() throws Exception {
        // Get the full path to the config file
        String fullPath = getPathLocation();

        // Read encrypted file
        String encryptedContent = new String(Files.readAllBytes(Paths.get(fullPath)));

        // Decrypt
        String decryptedXml = SecureStorage.decrypt(encryptedContent);
        if (decryptedXml == null) {
            throw new RuntimeException("Failed to decrypt configuration file");
        }

        // Parse XML
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Disable external entity processing to prevent XXE attacks
        try {
            // These settings share one try block. If the first call throws, the remaining ones are
            // not applied.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
        } catch (Exception e) {
            logger.warn("Some XXE protections could not be applied", e);
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(new InputSource(new StringReader(decryptedXml)));
        Element root = doc.getDocumentElement();
        // Missing UserLogin or PassLogin elements cause a NullPointerException. Values are
        // returned exactly as stored, with no second decryption step.
        String userLogin = root.getElementsByTagName("UserLogin").item(0).getTextContent();
        String passLogin = root.getElementsByTagName("PassLogin").item(0).getTextContent();

        logger.info("Database configuration loaded successfully");
        return new LoginConfig(userLogin, passLogin);
    }

    /**
     * Encrypt and save an XML file with a .dat extension
     *
     * @param xmlFilePath path to the XML file to encrypt
     * @param datFilePath path where the encrypted .dat file will be saved
     * @throws Exception if encryption or file operations fail
     */
    public static void encryptXmlToDat(String xmlFilePath, String datFilePath) throws Exception {
        // Read the XML file
        String xmlContent = new String(Files.readAllBytes(Paths.get(xmlFilePath)));
        
        // Encrypt the content
        String encryptedContent = SecureStorage.encrypt(xmlContent);
        
        // Write encrypted content to .dat file
        Files.write(Paths.get(datFilePath), encryptedContent.getBytes());
        
        // Both the read above and this write use the platform default charset. The .dat file has
        // to be decrypted under the same default to give the same text. Files.write truncates any
        // existing file at datFilePath.
        logger.info("File encrypted successfully: {} -> {}", xmlFilePath, datFilePath);
    }

}
