/*
 * Builds a PKCS12 keystore with the JDK keytool holding three EC key pairs and checks which of
 * them KeyStoreObserver reports under different settings. One pair is valid for 10 days and one
 * for 1000 days. The third started 20 days ago with 10 days of validity, so it expired about 10
 * days ago. Unreadable keystores must be skipped without failing the whole observation.
 */
package ru.prirario.commons.monitoring.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyStoreObserverTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static KeyStoreConfig config;

    @BeforeClass
    public static void createKeystore() throws Exception {
        // Each keytool call adds one alias to the same file, with the arguments file, alias,
        // validity in days and optional start offset.
        File keystore = new File(folder.getRoot(), "observed.p12");
        keytool(keystore, "soon", "10", null);
        keytool(keystore, "far", "1000", null);
        keytool(keystore, "expired", "10", "-20d");
        config = new KeyStoreConfig(keystore, "PKCS12", null, "changeit");
    }

    /**
     * Runs keytool as a child process with inherited output and fails on a non-zero exit.
     * -startdate is passed only when given, e.g. "-20d" moves the start 20 days back.
     */
    private static void keytool(File keystore, String alias, String validityDays, String startDate) throws Exception {
        List<String> command = new java.util.ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", alias, "-keyalg", "EC", "-dname", "CN=" + alias, "-validity", validityDays,
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit"));
        if (startDate != null) {
            command.add("-startdate");
            command.add(startDate);
        }
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    /**
     * toMap throws on a duplicate key, so each alias must appear only once in a report.
     */
    private static Map<String, ExpireCertData> byAlias(List<ExpireCertData> data) {
        return data.stream().collect(Collectors.toMap(ExpireCertData::getAlias, Function.identity()));
    }

    @Test
    public void reportsCertificatesExpiringSoonAndRecentlyExpired() throws Exception {
        // With arguments 120, true and 30 the test expects "soon" (about 10 days left) and
        // "expired" (about -10 days), but not "far" (about 1000 days).
        Map<String, ExpireCertData> data = byAlias(new KeyStoreObserver(Arrays.asList(config), 120, true, 30).observe());
        assertEquals(2, data.size());
        ExpireCertData soon = data.get("soon");
        // The range 9 to 10 tolerates rounding of the remaining days.
        assertTrue(String.valueOf(soon.getExpiryIn()), soon.getExpiryIn() >= 9 && soon.getExpiryIn() <= 10);
        assertTrue(data.get("expired").getExpiryIn() < 0);
        // The hash is the SHA-256 hex of the DER-encoded certificate, and the source is the
        // keystore's absolute path.
        assertEquals(DigestUtils.sha256Hex(config.createKeyStore().getCertificate("soon").getEncoded()), soon.getHash());
        assertEquals(config.getKeystoreFile().getAbsolutePath(), soon.getSource());

        // Further expectations: with 2000 all three aliases are reported; with false only "soon";
        // with 120, true, 5 a single entry, so the certificate that expired about 10 days ago is
        // left out.
        assertEquals(3, new KeyStoreObserver(Arrays.asList(config), 2000).observe().size());
        assertEquals(Arrays.asList("soon"), new KeyStoreObserver(Arrays.asList(config), false).observe().stream()
                .map(ExpireCertData::getAlias).collect(Collectors.toList()));
        assertEquals(1, new KeyStoreObserver(Arrays.asList(config), 120, true, 5).observe().size());
    }

    @Test
    public void skipsUnreadableKeystore() {
        KeyStoreConfig wrongPassword = new KeyStoreConfig(config.getKeystoreFile(), "PKCS12", null, "wrong");
        KeyStoreConfig missing = new KeyStoreConfig(new File(folder.getRoot(), "missing.p12"), "PKCS12", null, "changeit");
        // A wrong password and a missing file come before the good config, and only the good
        // config contributes entries.
        List<ExpireCertData> data = new KeyStoreObserver(Arrays.asList(wrongPassword, missing, config)).observe();
        assertEquals(2, data.size());
    }
}
