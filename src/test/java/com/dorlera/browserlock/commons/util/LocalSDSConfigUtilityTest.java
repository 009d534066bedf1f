package com.dorlera.browserlock.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The encrypted config cache in the temp folder. Entries expire by age, and an entry that fails to
 * decrypt or is duplicated is deleted, not read. Each test leaves the folder empty because the
 * other test takes the first listed file as its own.
 */
class LocalSDSConfigUtilityTest {

    private static final String APP = "BROWSERLOCKWIN";
    private static final Path CACHE;

    static {
        try {
            // The cache folder is taken from user.home when LocalSDSConfigUtility loads.
            Path home = Files.createTempDirectory("cache-home");
            System.setProperty("user.home", home.toString());
            CACHE = home.resolve("AppData/Local/BrowserLock/temp");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static List<Path> files() throws Exception {
        try (Stream<Path> files = Files.list(CACHE)) {
            return files.toList();
        }
    }

    @Test
    void savedConfigIsEncryptedAndReadBackOnlyWithinItsAge() throws Exception {
        String pal = "{\"snapshotHashCode\": \"cached-pal\"}";
        LocalSDSConfigUtility.saveConfigEncrypted(APP, "palConfig_VMOK_op", pal);
        Path file = files().getFirst();
        // The file name is the lower-cased name followed by a 14-digit stamp.
        assertTrue(file.getFileName().toString().matches("palconfig_vmok_op_\\d{14}\\.json"), file.toString());
        // ISO-8859-1 maps every byte to a character, so any encrypted content reads without a
        // decoding error.
        assertFalse(Files.readString(file, StandardCharsets.ISO_8859_1).contains("cached-pal"));

        assertEquals(Optional.of(pal), LocalSDSConfigUtility.readCachedConfig(APP, "palConfig_VMOK_op", 30));
        // The sleep makes the entry older than an age of 0, so the next read finds it expired.
        Thread.sleep(20);
        assertEquals(Optional.empty(), LocalSDSConfigUtility.readCachedConfig(APP, "palConfig_VMOK_op", 0));
        assertFalse(Files.exists(file), "an expired entry is deleted");
    }

    @Test
    void tamperedOrAmbiguousEntriesAreDiscarded() throws Exception {
        LocalSDSConfigUtility.saveConfigEncrypted(APP, "config", "{\"enableVMDetect\": true}");
        Path file = files().getFirst();
        byte[] bytes = Files.readAllBytes(file);
        // Flipping the last bit is enough to stop the entry from decrypting.
        bytes[bytes.length - 1] ^= 1;
        Files.write(file, bytes);
        assertEquals(Optional.empty(), LocalSDSConfigUtility.readCachedConfig(APP, "config", 30));
        assertFalse(Files.exists(file), "an entry that does not decrypt is deleted");

        LocalSDSConfigUtility.saveConfigEncrypted(APP, "config", "{}");
        // A second file with the same name and another stamp makes the entry ambiguous.
        Files.copy(files().getFirst(), CACHE.resolve("config_20200101000000.json"));
        assertEquals(Optional.empty(), LocalSDSConfigUtility.readCachedConfig(APP, "config", 30));
        assertTrue(files().isEmpty(), "two entries of one name are both deleted");

        // Each of '.', '.', '/' and ' ' becomes '_', so "../VM OK" turns into "___VM_OK".
        assertEquals("deliveryConfig____VM_OK_op", "deliveryConfig_" + LocalSDSConfigUtility.sanitizeForFileName("../VM OK")
                + "_" + LocalSDSConfigUtility.sanitizeForFileName("op"));
    }
}
