// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin.services;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The certificate the HTTPS stand-ins serve with: a self-signed one for 127.0.0.1, made at run
 * time with the JDK's keytool. Making it also sets it as this JVM's default TLS context, so the
 * clients the plug-in builds afterwards (console and tests) trust it, and nothing else.
 */
public final class Tls {

    private static SSLContext context;

    private Tls() {
    }

    /** The context, made on first use. */
    public static synchronized SSLContext context() {
        if (context != null) return context;
        char[] password = "standin".toCharArray();
        try {
            Path dir = Files.createTempDirectory("standin-tls");
            Path file = dir.resolve("standin.p12");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost",
                    "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", "standin")
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                keys.load(in, password);
            }
            Files.delete(file);
            Files.delete(dir);

            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            SSLContext.setDefault(ssl);
            context = ssl;
            return ssl;
        } catch (Exception e) {
            throw new IllegalStateException("Could not make the stand-in certificate", e);
        }
    }
}
