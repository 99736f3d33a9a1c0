/*
 * Keeps the application's user accounts in Config/users.dat under the base directory, as XML
 * encrypted with SecureStorage. getPathLocation resolves the file and, on first use, writes one
 * holding a default administrator. loadUsers decrypts and parses the file into User objects
 * through parseUserElement, parsePrivileges and getElementText. saveUsers builds the same XML
 * shape in reverse and overwrites the file, and authenticateUser looks a NIK up in a fresh load.
 * The file is the only shared state: each call rereads or rewrites it, and nothing is cached in
 * memory.
 */
package com.jallalin.attendance.utils.config;

import com.jallalin.attendance.models.User;
import com.jallalin.attendance.models.UserPrivilege;
import com.jallalin.attendance.utils.security.PasswordHasher;
import com.jallalin.attendance.utils.security.SecureStorage;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UserConfig {

    private static final Logger logger = LoggerFactory.getLogger(UserConfig.class);

    /**
     * Get the path to the encrypted users.dat file
     *
     * @return the path to the encrypted users file
     */
    public static String getPathLocation() {
        // Get the base directory using PathUtils utility
        String currentDir = PathUtils.getBaseDirectory();
        // Uses the same base directory as the database config, so both files sit together in
        // Config.
        Path configPath = Paths.get(currentDir, "Config", "users.dat");
        
        // Check if users file exists, if not create default admin
        if (!Files.exists(configPath)) {
            logger.info("users.dat not found, creating default admin user");
            // Creation passes an explicit path to saveUsers, so saveUsers does not call back into
            // this method.
            createDefaultUsersFile(configPath.toString());
        }
        
        return configPath.toString();
    }

    /**
     * Create default users file with admin user
     *
     * @param path the path to save the users file
     */
    private static void createDefaultUsersFile(String path) {
        // Fixed default password for the default admin
        String defaultPassword = "password";
        
        // The default account has NIK 88888888 and the admin privilege set; only the hash of its
        // password goes into the file.
        User defaultUser = new User();
        defaultUser.setNik("88888888");
        defaultUser.setPasswordHash(PasswordHasher.hashPassword(defaultPassword));
        defaultUser.setFullName("Administrator");
        defaultUser.setActive(true);
        defaultUser.setPrivileges(UserPrivilege.adminPrivileges());
        
        List<User> users = new java.util.ArrayList<>();
        users.add(defaultUser);
        // A save failure throws RuntimeException out of this method and out of getPathLocation.
        saveUsers(users, path);
        
        // Print credentials to console (stdout) - NOT logged
        System.out.println();
        // The default password appears only on standard output; the logger call below records no
        // credentials.
        System.out.println("========================================");
        System.out.println("        KREDENSIAL ADMIN BAWAAN");
        System.out.println("        NIK: 88888888");
        System.out.println("        Kata Sandi: " + defaultPassword);
        System.out.println("========================================");
        System.out.println();
        
        logger.warn("Default admin user created with default password - CHECK CONSOLE OUTPUT");
    }

    /**
     * Load and return all users from the encrypted XML file
     *
     * @return List of User objects
     */
    public static List<User> loadUsers() {
        try {
            // Get the full path to the users file
            String fullPath = getPathLocation();

            // Read encrypted file
            String encryptedContent = new String(Files.readAllBytes(Paths.get(fullPath)));

            // Decrypt
            String decryptedXml = SecureStorage.decrypt(encryptedContent);
            // A decryption failure, or any exception further down, yields an empty list instead of
            // an error. Callers therefore cannot tell a broken file from one with no users.
            if (decryptedXml == null) {
                logger.error("Failed to decrypt users.dat");
                return new java.util.ArrayList<>();
            }

            // Parse XML with security features to prevent XXE attacks
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            
            // Disable external entity processing to prevent XXE attacks
            try {
                // Disallowing DOCTYPE rejects documents that declare one, and the next features
                // turn off external entities and DTD loading. If the parser rejects a feature, the
                // later lines in this block are skipped, a warning is logged and parsing goes
                // ahead.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setXIncludeAware(false);
                factory.setExpandEntityReferences(false);
            } catch (Exception e) {
                logger.warn("Some XXE protections could not be applied", e);
            }
            
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(decryptedXml)));
            
            List<User> users = new java.util.ArrayList<>();
            // Matches User elements at any depth in document order, so the list keeps the order in
            // which the users were saved.
            NodeList userNodes = doc.getElementsByTagName("User");
            
            for (int i = 0; i < userNodes.getLength(); i++) {
                Node userNode = userNodes.item(i);
                if (userNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element userElement = (Element) userNode;
                    User user = parseUserElement(userElement);
                    users.add(user);
                    logger.debug("Loaded user: {} (active: {})", user.getNik(), user.isActive());
                }
            }

            logger.info("Loaded {} users from configuration", users.size());
            return users;
        } catch (Exception e) {
            logger.error("Error loading users", e);
            return new java.util.ArrayList<>();
        }
    }

    /**
     * Parse a User element from XML
     *
     * @param userElement the User XML element
     * @return User object
     */
    private static User parseUserElement(Element userElement) {
        User user = new User();
        // Support both old (Username) and new (NIK) formats for backward compatibility
        String nik = getElementText(userElement, "NIK", "");
        if (nik.isEmpty()) {
            nik = getElementText(userElement, "Username", "");
        }
        user.setNik(nik);
        user.setPasswordHash(getElementText(userElement, "PasswordHash", ""));
        user.setFullName(getElementText(userElement, "FullName", ""));
        // A missing IsActive counts as active. Any value other than "true" in any letter case
        // makes the user inactive; for example, "yes" gives false.
        user.setActive(Boolean.parseBoolean(getElementText(userElement, "IsActive", "true")));

        // Parse privileges
        NodeList privNodes = userElement.getElementsByTagName("Privileges");
        // Without a Privileges element setPrivileges is not called, and the User keeps whatever
        // privileges its constructor gives.
        if (privNodes.getLength() > 0) {
            Element privElement = (Element) privNodes.item(0);
            user.setPrivileges(parsePrivileges(privElement));
        }

        return user;
    }

    /**
     * Parse privileges from XML
     *
     * @param privElement the Privileges XML element
     * @return UserPrivilege object
     */
    private static UserPrivilege parsePrivileges(Element privElement) {
        UserPrivilege priv = new UserPrivilege();
        // Each flag defaults to false when its tag is missing, so a privilege absent from an older
        // file reads as denied.
        priv.setAddMachine(Boolean.parseBoolean(getElementText(privElement, "AddMachine", "false")));
        priv.setUpdateMachine(Boolean.parseBoolean(getElementText(privElement, "UpdateMachine", "false")));
        priv.setDeleteMachine(Boolean.parseBoolean(getElementText(privElement, "DeleteMachine", "false")));
        priv.setUploadUser(Boolean.parseBoolean(getElementText(privElement, "UploadUser", "false")));
        priv.setDownloadUser(Boolean.parseBoolean(getElementText(privElement, "DownloadUser", "false")));
        priv.setDownloadLog(Boolean.parseBoolean(getElementText(privElement, "DownloadLog", "false")));
        priv.setAutoDLLog(Boolean.parseBoolean(getElementText(privElement, "AutoDLLog", "false")));
        priv.setSettingMachine(Boolean.parseBoolean(getElementText(privElement, "SettingMachine", "false")));
        priv.setSettingAdministrator(Boolean.parseBoolean(getElementText(privElement, "SettingAdministrator", "false")));
        priv.setUserManagement(Boolean.parseBoolean(getElementText(privElement, "UserManagement", "false")));
        priv.setSearchUser(Boolean.parseBoolean(getElementText(privElement, "SearchUser", "false")));
        priv.setLogConverter(Boolean.parseBoolean(getElementText(privElement, "LogConverter", "false")));
        return priv;
    }

    /**
     * Helper method to get text content of an XML element
     */
    private static String getElementText(Element parent, String tagName, String defaultValue) {
        // Searches all descendants, not only direct children, and takes the first match. An
        // element that is present but empty returns "" instead of the default.
        NodeList nodes = parent.getElementsByTagName(tagName);
        if (nodes.getLength() > 0) {
            Node node = nodes.item(0);
            return node.getTextContent();
        }
        return defaultValue;
    }

    /**
     * Encrypt and save users to the XML file
     *
     * @param users the list of users to save
     * @param path the path to save the encrypted file
     */
    public static void saveUsers(List<User> users, String path) {
        try {
            // If path is null, use the default path
            if (path == null) {
                // With a null path the default location is resolved first, which may write the
                // default admin file just before this save overwrites it.
                path = getPathLocation();
            }

            logger.debug("Saving {} users to: {}", users.size(), path);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();

            // Create root element
            Element root = doc.createElement("Users");
            doc.appendChild(root);

            // Add each user
            for (User user : users) {
                logger.debug("Saving user: {} (active: {})", user.getNik(), user.isActive());
                Element userElement = doc.createElement("User");
                // Writes NIK and never Username, so a file loaded in the old format is converted
                // on its next save.
                addElement(doc, userElement, "NIK", user.getNik());
                addElement(doc, userElement, "PasswordHash", user.getPasswordHash());
                addElement(doc, userElement, "FullName", user.getFullName());
                addElement(doc, userElement, "IsActive", String.valueOf(user.isActive()));

                // Add privileges
                Element privElement = doc.createElement("Privileges");
                // If a user's getPrivileges returns null, the calls below throw, and the save
                // fails with RuntimeException.
                UserPrivilege priv = user.getPrivileges();
                addElement(doc, privElement, "AddMachine", String.valueOf(priv.isAddMachine()));
                addElement(doc, privElement, "UpdateMachine", String.valueOf(priv.isUpdateMachine()));
                addElement(doc, privElement, "DeleteMachine", String.valueOf(priv.isDeleteMachine()));
                addElement(doc, privElement, "UploadUser", String.valueOf(priv.isUploadUser()));
                addElement(doc, privElement, "DownloadUser", String.valueOf(priv.isDownloadUser()));
                addElement(doc, privElement, "DownloadLog", String.valueOf(priv.isDownloadLog()));
                addElement(doc, privElement, "AutoDLLog", String.valueOf(priv.isAutoDLLog()));
                addElement(doc, privElement, "SettingMachine", String.valueOf(priv.isSettingMachine()));
                addElement(doc, privElement, "SettingAdministrator", String.valueOf(priv.isSettingAdministrator()));
                addElement(doc, privElement, "UserManagement", String.valueOf(priv.isUserManagement()));
                addElement(doc, privElement, "SearchUser", String.valueOf(priv.isSearchUser()));
                addElement(doc, privElement, "LogConverter", String.valueOf(priv.isLogConverter()));
                userElement.appendChild(privElement);

                root.appendChild(userElement);
            }

            // Convert to string
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            String xmlString = writer.toString();

            // Encrypt
            String encryptedContent = SecureStorage.encrypt(xmlString);

            // Write to the specified path
            Files.write(Paths.get(path), encryptedContent.getBytes());
            logger.info("Saved {} users to configuration at: {}", users.size(), path);

        } catch (Exception e) {
            logger.error("Error saving users", e);
            // Unlike loadUsers, failures here propagate as an unchecked exception that wraps the
            // cause.
            throw new RuntimeException("Failed to save users", e);
        }
    }

    /**
     * Helper method to add an element to the document
     */
    private static void addElement(Document doc, Element parent, String tagName, String text) {
        Element element = doc.createElement(tagName);
        element.setTextContent(text);
        parent.appendChild(element);
    }

    /**
     * Authenticate a user by NIK and password
     *
     * @param nik the NIK (Nomor Induk Karyawan) to authenticate
     * @param password the password to authenticate
     * @return User object if authentication successful, null otherwise
     */
    public static User authenticateUser(String nik, String password) {
        // Loads from disk on every call, so a saved change applies at the next login. If loading
        // fails, the list is empty and every NIK is reported as not found.
        List<User> users = loadUsers();
        
        for (User user : users) {
            // Matching is exact and case-sensitive. Only the first user with this NIK is
            // considered, and a null nik matches nobody.
            if (user.getNik().equals(nik)) {
                logger.debug("Found user NIK: {}, isActive: {}", nik, user.isActive());
                // An inactive account is rejected before its password is checked.
                if (!user.isActive()) {
                    logger.warn("User account is not active: {}", nik);
                    return null;
                }
                // PasswordHasher checks the plain password against the stored hash; the file never
                // holds the password itself.
                boolean passwordMatch = PasswordHasher.verifyPassword(password, user.getPasswordHash());
                logger.debug("Password verification for NIK {}: {}", nik, passwordMatch);
                if (passwordMatch) {
                    logger.info("User authenticated: NIK {}", nik);
                    return user;
                } else {
                    logger.warn("Password mismatch for NIK: {}", nik);
                    return null;
                }
            }
        }
        
        logger.warn("Authentication failed for NIK: {} - user not found", nik);
        return null;
    }
}
