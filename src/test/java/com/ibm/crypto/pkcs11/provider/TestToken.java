package com.ibm.crypto.pkcs11.provider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A throwaway SoftHSM2 token, made once per test JVM in the folder SOFTHSM2_CONF names (the build
 * sets it under target/), with the IBMPKCS11 provider added. Software keys with self-signed
 * certificates come from keytool.
 */
final class TestToken {

    /**
     * The library path is fixed, so SoftHSM2 must be installed at that place.
     */
    static final String LINE = "/usr/lib/softhsm/libsofthsm2.so:0";

    /**
     * Must match the --pin given to softhsm2-util in make.
     */
    static final char[] PIN = "1234".toCharArray();

    /**
     * Must match the -storepass given to keytool in make.
     */
    static final char[] SOFT_PASSWORD = "changeit".toCharArray();

    private static KeyStore software;

    private TestToken() {
    }

    /** Makes the token and the software keys "rsa" and "dsa" on first use. */
    static synchronized void make() throws Exception {
        // software doubles as the done flag. It is set last, so a failed make starts over on the
        // next call.
        if (software != null) {
            return;
        }
        // An unset SOFTHSM2_CONF makes Paths.get throw NullPointerException.
        Path conf = Paths.get(System.getenv("SOFTHSM2_CONF"));
        Path dir = conf.getParent();
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order deletes children before their folders, so each folder is empty
                // when it is deleted. Failed deletes are ignored.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(dir.resolve("tokens"));
        // softhsm2-util reads this file through SOFTHSM2_CONF, so it must exist before the token
        // is made.
        Files.writeString(conf, "directories.tokendir = " + dir.resolve("tokens") + "\nobjectstore.backend = file\n");
        run("softhsm2-util", "--init-token", "--free", "--label", "test", "--pin", "1234", "--so-pin", "5678");
        String p12 = dir.resolve("software.p12").toString();
        for (String alg : new String[] { "RSA", "DSA" }) {
            // The folder was emptied above, so neither alias exists yet.
            run("keytool", "-genkeypair", "-keystore", p12, "-storetype", "PKCS12", "-storepass", "changeit",
                    "-alias", alg.toLowerCase(), "-keyalg", alg, "-keysize", "1024", "-dname", "CN=" + alg + " test");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            ks.load(in, SOFT_PASSWORD);
        }
        // Added once per JVM, since make returns early after the first success.
        Security.addProvider(new IBMPKCS11());
        software = ks;
    }

    /** The software key store holding "rsa" and "dsa". */
    static KeyStore software() throws Exception {
        make();
        return software;
    }

    /** Loads the token key store as a user does, from the one line and the token PIN. */
    static KeyStore load(String line, char[] pin) throws Exception {
        make();
        KeyStore ks = KeyStore.getInstance("PKCS11KeyStore", "IBMPKCS11");
        ks.load(new ByteArrayInputStream(line.getBytes()), pin);
        return ks;
    }

    static KeyStore load() throws Exception {
        return load(LINE, PIN);
    }

    /** Runs a command to its end and fails unless it exits with 0; returns what it printed. */
    static String run(String... command) throws Exception {
        // Error output is merged into the message. All output is read before waitFor, so a full
        // pipe cannot stall the process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed: " + output);
        }
        return output;
    }
}
