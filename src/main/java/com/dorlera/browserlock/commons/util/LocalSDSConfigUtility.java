package com.dorlera.browserlock.commons.util;

import com.dorlera.browserlock.commons.crypto.AES;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches encrypted configuration as timestamped JSON files in a per-user temp folder, one folder
 * per platform.
 */
public class LocalSDSConfigUtility {

    private static final Logger LOG = LoggerFactory.getLogger(LocalSDSConfigUtility.class);
    private static final Pattern UNSAFE_FILENAME_CHARS = Pattern.compile("[^A-Za-z0-9_-]");

    public static final String OSX_CONFIG_FOLDER_PATH = System.getProperty("user.home")
            + "/.BrowserLock/temp";

    public static final String WIN_CONFIG_FOLDER_PATH = System.getProperty("user.home")
            + "/AppData/Local/BrowserLock/temp";

    public static final String JSON_EXTENSION = ".json";

    public static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private LocalSDSConfigUtility() {
    }

    /**
     * Sanitizes a string for use as a file name component by replacing any
     * character that is not alphanumeric, underscore, or hyphen with an
     * underscore. This prevents path traversal or malformed file paths when
     * the string comes from untrusted input.
     */
    public static String sanitizeForFileName(String input) {
        // Null and empty input both map to an empty string, which as a prefix would match every
        // JSON file in the folder.
        if (input == null || input.isEmpty()) {
            return "";
        }
        // Each disallowed character becomes one underscore, so "a/b.c" becomes "a_b_c" and the
        // length never changes.
        return UNSAFE_FILENAME_CHARS.matcher(input).replaceAll("_");
    }

    /**
     * Determines the configuration folder path based on the application name.
     * 
     * @param applicationName The name of the application.
     * @return The path to the configuration folder.
     */
    private static Path getConfigFolderPath(String applicationName) {

        Path path;
        // Matching is case-insensitive and any name other than the OSX one, including unknown
        // names, falls back to the Windows folder; a null name throws.
        switch (applicationName.toUpperCase()) {
            case "BROWSERLOCKOSX":
                path = Path.of(OSX_CONFIG_FOLDER_PATH);
                break;
            default:
                path = Path.of(WIN_CONFIG_FOLDER_PATH);
                break;
        }

        return path;
    }

    /**
     * Reads a saved configuration from a file, if valid.
     * 
     * @param applicationName The name of the application.
     * @param fileName        The name of the file to check for.
     * @param expiryMinutes   The number of minutes after which the file is
     *                        considered expired.
     * @return An Optional containing the decrypted configuration, or empty.
     */
    public static Optional<String> readCachedConfig(String applicationName, String fileName, int expiryMinutes) {
        Path folderPath = getConfigFolderPath(applicationName);

        // delete existing config if there are two files saved
        List<Path> matchingFiles = findAllMatchingConfigs(folderPath, fileName);

        if (matchingFiles.isEmpty()) {
            return Optional.empty();
        } else if (matchingFiles.size() > 1) {
            // More than one match means the cache is ambiguous, so every copy is removed and the
            // caller has to fetch the config again.
            deleteLocalConfig(applicationName, fileName);
            return Optional.empty();
        }

        Path filePath = matchingFiles.getFirst();

        if (!Files.exists(filePath)) {
            return Optional.empty();
        }

        try {
            // From here on the name is the full file name with its timestamp, so later deletes
            // target this file alone rather than the base name.
            fileName = filePath.getFileName().toString();
            BasicFileAttributes attrs = Files.readAttributes(filePath, BasicFileAttributes.class);
            // Age comes from the file's creation time, not the timestamp in its name. With
            // expiryMinutes 30 the limit is 1,800,000 ms.
            long ageMillis = System.currentTimeMillis() - attrs.creationTime().toMillis();

            // An expired file is deleted and the method returns empty; zero or negative minutes
            // make any file older than that expired.
            if (ageMillis > Duration.ofMinutes(expiryMinutes).toMillis()) {
                deleteLocalConfig(applicationName, fileName);
                LOG.info("Deleted old config file (>{} min): {}", expiryMinutes, fileName);
            } else {
                AES aes = AES.getInstance();
                if (aes == null) {
                    LOG.error("AES instance is null during decryption fileName= {}", fileName);
                } else {
                    try (InputStream is = Files.newInputStream(filePath)) {
                        String decryptedData = aes.decryptStream(is);
                        LOG.info("Decrypted configuration from saved fileName= {}", fileName);
                        return Optional.of(decryptedData);
                    } catch (IOException e) {
                        // A file that cannot be decrypted is deleted so the next call does not
                        // fail on it again.
                        deleteLocalConfig(applicationName, fileName);
                        LOG.error("Decryption failed. The file might be corrupted or tampered with fileName= {}",
                                fileName, e);
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure, such as unreadable attributes, also discards the file so a bad
            // cache entry never survives.
            deleteLocalConfig(applicationName, fileName);
            LOG.error("Error reading saved configuration fileName= {}", fileName, e);
        }

        return Optional.empty();
    }

    /**
     * Finds all configuration files that match the given file name.
     * 
     * @param folderPath The folder to search in.
     * @param baseName   The base name of the file to match.
     * @return A list of paths to the matching files.
     */
    public static List<Path> findAllMatchingConfigs(Path folderPath, String baseName) {
        if (!Files.exists(folderPath)) {
            return List.of();
        }

        try (Stream<Path> files = Files.list(folderPath)) {
            return files
                    .filter(path -> {
                        String fileName = path.getFileName().toString().toLowerCase();
                        // Matching is case-insensitive and takes the base name with the "_" that
                        // saveConfigEncrypted puts before the timestamp, so "cfg" does not match
                        // "cfg2_…json".
                        return fileName.startsWith(baseName.toLowerCase() + "_") && fileName.endsWith(JSON_EXTENSION);
                    })
                    .toList();
        } catch (IOException e) {
            LOG.error("Failed to list config files in folderPath={} for fileName={}", folderPath, baseName, e);
            return List.of();
        }
    }

    /**
     * Saves a configuration to a new JSON file, appending the current timestamp.
     * 
     * @param applicationName The name of the application.
     * @param fileName        The base name of the file to create.
     * @param configData      The configuration data to save.
     */
    public static void saveConfigEncrypted(String applicationName, String fileName, String configData) {
        Path folderPath = getConfigFolderPath(applicationName);
        String timestamp = LocalDateTime.now().format(formatter);
        // The base name is lowercased and a second-resolution timestamp appended, e.g. "cfg"
        // becomes "cfg_20240101120000.json"; saving twice without a delete leaves two files, which
        // the next read treats as a conflict.
        fileName = fileName.toLowerCase() + "_" + timestamp + ".json";
        Path filePath = folderPath.resolve(fileName);
        try {
            Files.createDirectories(folderPath);

            AES aes = AES.getInstance();
            if (aes != null) {
                // Encryption writes the file itself at the resolved path; failures are only
                // logged, so callers cannot tell whether the save worked.
                aes.encryptContent(configData, filePath.toString());
                LOG.info("Configuration saved to encrypted fileName= {}", fileName);
            } else {
                LOG.error("Failed to get AES instance for encryption fileName= {}", fileName);
            }
        } catch (Exception e) {
            LOG.error("Error saving configuration to encrypted fileName= {}", fileName, e);
        }
    }

    /**
     * Deletes local configuration files. If a file name is provided, it deletes
     * all files matching that name. Otherwise, it deletes all files in the
     * configuration folder and its subfolders.
     * 
     * @param applicationName The name of the application.
     * @param fileName        The optional file name to delete.
     */
    public static void deleteLocalConfig(String applicationName, String fileName) {
        Path folderPath = getConfigFolderPath(applicationName);
        if (!Files.exists(folderPath)) {
            return;
        }

        try (var files = Files.walk(folderPath)) {
            String lowerCaseFileName = (fileName != null) ? fileName.toLowerCase() : null;
            // Reverse order visits children before their parents, so directories are already empty
            // when the full wipe tries to delete them.
            files.sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            // A null or empty name wipes the whole folder, including subfolders
                            // and the folder itself.
                            if (fileName == null || fileName.isEmpty()) {
                                Files.deleteIfExists(path);
                            } else if (Files.isRegularFile(path)) {
                                String name = path.getFileName().toString().toLowerCase();
                                // Same prefix and extension rule as findAllMatchingConfigs, so a
                                // read and a delete always agree on which files belong to a name;
                                // a full file name, as the read passes on, matches itself.
                                if ((name.startsWith(lowerCaseFileName + "_") || name.equals(lowerCaseFileName))
                                        && name.endsWith(JSON_EXTENSION)) {
                                    LOG.info("Deleting file: {}", path);
                                    Files.deleteIfExists(path);
                                }
                            }
                        } catch (IOException e) {
                            // One failed delete is logged and the walk continues with the
                            // remaining paths.
                            LOG.warn("Failed to delete: {}", path, e);
                        }
                    });
        } catch (IOException e) {
            LOG.error("Failed to delete local config: {}", folderPath, e);
        }
    }
}
