/*
 * Builds plugin jars while the test runs and checks that the program takes no plugin from them.
 * pluginJar writes the Hello class with its service file, and signedPluginJar signs a copy with a
 * key that the JDK's keytool generates on the spot. The signed case puts its jar in the working
 * directory and counts the menu-bar plugins a fresh PluginManager loads. The unsigned case asks
 * SignedJarClassLoader directly.
 */
package com.amazon.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Plugin jars are taken from the working directory only when signed by the program's trusted
 * certificate: a jar signed by another key, or not signed at all, gives no plugin.
 */
class PluginTrustTest {

    /** A menu-bar plugin that the test jars name as their service. */
    public static class Hello extends IMenuBarPlugin {
        public void handle(IPluginMenuSelectedArgs args) {
        }

        public void rebuild() {
        }

        public int getStyle() {
            return 0;
        }

        public Integer getAccelerator() {
            return null;
        }

        public String getText() {
            return "Hello";
        }
    }

    @Test
    void aJarSignedByAnotherKeyGivesNoPlugin() throws Exception {
        // A relative name, so the jar lands in the working directory the program reads plugins
        // from; finally deletes it so later tests never see it.
        File jar = new File("plugin-trust-test.jar");
        try {
            signedPluginJar(jar);
            try (JarFile file = new JarFile(jar)) {
                JarEntry entry = file.getJarEntry(classEntry());
                // JarEntry.getCertificates stays null until the entry's bytes have been read to
                // the end, so this read must come before the check below.
                file.getInputStream(entry).readAllBytes();
                // Guards the test itself: without a real signature, a zero count below would prove
                // nothing about signatures.
                assertNotNull(entry.getCertificates(), "the test jar is not signed");
            }
            // The jar holds a valid plugin and service file, so zero here can only come from the
            // unknown signer.
            assertEquals(0, loadMenuBarPlugins());
        } finally {
            jar.delete();
        }
    }

    @Test
    void anUnsignedJarIsRefused() throws Exception {
        File jar = File.createTempFile("plugin", ".jar");
        try {
            pluginJar(jar);
            try (JarFile file = new JarFile(jar)) {
                // The jar carries no signature at all, so the check must answer false.
                assertFalse(SignedJarClassLoader.isJarTrusted(file, null));
            }
        } finally {
            jar.delete();
        }
    }

    private static int loadMenuBarPlugins() {
        PluginManager manager = new PluginManager();
        // Every getter returns null: only the number of loaded menu-bar plugins is looked at, so
        // no shell, reader or manager is supplied.
        manager.initializePlugins(new IPluginLoadArgs() {
            public Shell getParentShell() {
                return null;
            }

            public IReader getReader() {
                return null;
            }

            public IPluginManager getPluginManager() {
                return null;
            }
        });
        return manager.getMenuBarPlugins().size();
    }

    private static String classEntry() {
        // The class's path inside a jar, e.g. com.amazon.common.PluginTrustTest$Hello becomes
        // com/amazon/common/PluginTrustTest$Hello.class.
        return Hello.class.getName().replace('.', '/') + ".class";
    }

    /** A plugin jar: the plugin's class and the service file naming it. */
    private static void pluginJar(File jar) throws Exception {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
                InputStream cls = Hello.class.getResourceAsStream("/" + classEntry())) {
            out.putNextEntry(new JarEntry(classEntry()));
            out.write(cls.readAllBytes());
            // A ServiceLoader file: named after the interface's full name, holding the
            // implementing class's name.
            out.putNextEntry(new JarEntry("META-INF/services/" + IMenuBarPlugin.class.getName()));
            out.write(Hello.class.getName().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The plugin jar signed with a key made here, which the program does not trust. */
    private static void signedPluginJar(File jar) throws Exception {
        File dir = Files.createTempDirectory("plugin").toFile();
        File unsigned = new File(dir, "unsigned.jar");
        File keys = new File(dir, "keys.p12");
        pluginJar(unsigned);
        char[] pass = "changeit".toCharArray();
        // Runs the running JDK's keytool to make an RSA key pair with a self-signed certificate in
        // a PKCS12 store; inheritIO shows its output in the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "me",
                "-dname", "CN=me", "-keyalg", "RSA", "-validity", "2").inheritIO().start();
        // A nonzero exit means no key store was written, so the test stops here rather than
        // failing later on loading it.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, pass);
        }
        // The signer needs the private key and its certificate chain as a CertPath, both taken
        // from the store under the alias "me".
        JarSigner signer = new JarSigner.Builder((PrivateKey) store.getKey("me", pass),
                CertificateFactory.getInstance("X.509").generateCertPath(
                        Arrays.asList(store.getCertificateChain("me")))).build();
        try (ZipFile in = new ZipFile(unsigned); FileOutputStream out = new FileOutputStream(jar)) {
            signer.sign(in, out);
        }
        // Both files go before the directory, since a directory is only deleted once it is empty.
        unsigned.delete();
        keys.delete();
        dir.delete();
    }
}
