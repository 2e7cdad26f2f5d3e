/*
 * Starts stubs/UpdateServer.java as a separate Java process on a temporary folder holding
 * KTMAdmin/KTMAdmin/a.txt and sub/b.txt. It reads the URL and key the process prints into system
 * properties. The tests drive installs through TestWebinstaller.main, and they also call
 * Webinstaller directly with proxy contexts that record failures. After each test the harness
 * content folder and the saved package are deleted. After all tests the server process is stopped
 * and the temporary folder is removed.
 */
package org.jalvirix.install4j.updatesys;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UninstallerContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs TestWebinstaller against the update server stand-in, which serves a folder made here for
 * the harness's app KTMAdmin: a.txt and sub/b.txt.
 */
public class WebinstallerTest {
    private static File served;
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        served = Files.createTempDirectory("served").toFile();
        // The layout DIR/appID/updaterID is the one the server resolves a request path against.
        final File sub = new File(served, "KTMAdmin/KTMAdmin/sub");
        sub.mkdirs();
        Files.write(new File(sub.getParentFile(), "a.txt").toPath(), "alpha".getBytes("UTF-8"));
        Files.write(new File(sub, "b.txt").toPath(), "beta".getBytes("UTF-8"));
        // This uses the single-file source launcher with a relative path, so tests must run from
        // the project root. Server errors appear in the test output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java", served.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        // awuserver.appwork=URL, then awukey.appwork=KEY
        for (int i = 0; i < 2; i++) {
            // readLine blocks until the server has printed the line. The limit of 2 keeps any "="
            // padding at the end of the Base64 key inside the value.
            final String[] setting = out.readLine().split("=", 2);
            System.setProperty(setting[0], setting[1]);
        }
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.destroy();
        delete(served);
    }

    @After
    public void removeInstallation() throws IOException {
        // harnessContent is null when no install ran, which delete ignores.
        delete(harnessContent());
        // The property may have been cleared by the signature test.
        if (System.getProperty("awuhome.appwork") != null) {
            delete(new File(System.getProperty("awuhome.appwork"), "KTMAdmin_KTMAdmin.zip"));
        }
    }

    @Test
    public void installPutsTheServedFilesIntoTheContentDirectory() throws Exception {
        TestWebinstaller.main(new String[0]);
        assertEquals("alpha", new String(Files.readAllBytes(new File(harnessContent(), "a.txt").toPath()), "UTF-8"));
        assertEquals("beta", new String(Files.readAllBytes(new File(harnessContent(), "sub/b.txt").toPath()), "UTF-8"));
    }

    @Test
    public void uninstallRemovesWhatInstallPutThere() throws Exception {
        TestWebinstaller.main(new String[0]);
        TestWebinstaller.main(new String[] {"uninstall"});
        // An empty listing means the folder still exists but every unpacked file and subfolder is
        // gone.
        assertEquals(0, harnessContent().list().length);
        // Nothing left to remove is no failure.
        final List<String> failures = new ArrayList<String>();
        // The package was already deleted, so this takes the no-package path.
        assertTrue(webinstaller("KTMAdmin", System.getProperty("awukey.appwork")).uninstall(context(UninstallerContext.class, harnessContent(), failures)));
        assertEquals(0, failures.size());
    }

    @Test
    public void installRefusesAForeignSignatureAndAnUnknownApp() throws Exception {
        // Without an updater home the package would be kept in the content directory.
        System.clearProperty("awuhome.appwork");
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final String foreignKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        final List<String> failures = new ArrayList<String>();
        // This sits inside the served folder, so stopServer removes it if a test created it.
        final File content = new File(served, "content");

        // The mismatch is caught before unpacking, so the content directory is never created.
        assertFalse(webinstaller("KTMAdmin", foreignKey).install(context(InstallerContext.class, content, failures)));
        assertEquals(1, failures.size());
        assertFalse(content.exists());

        // The server answers 404, and the shared list now holds a second failure.
        assertFalse(webinstaller("Unknown", System.getProperty("awukey.appwork")).install(context(InstallerContext.class, content, failures)));
        assertEquals(2, failures.size());
        assertFalse(content.exists());
    }

    private static Webinstaller webinstaller(final String appID, final String publicKey) {
        final Webinstaller wi = new Webinstaller();
        wi.setAppID(appID);
        wi.setUpdaterID("KTMAdmin");
        wi.setPublicKey(publicKey);
        return wi;
    }

    // A context with only the content directory and a progress interface that records failures.
    private static <T> T context(final Class<T> type, final File content, final List<String> failures) {
        // Every method returns null, and only the showFailure messages are recorded.
        final Object progress = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {ProgressInterface.class}, (proxy, method, args) -> {
            if (method.getName().equals("showFailure")) {
                failures.add((String) args[0]);
            }
            return null;
        });
        // Only getContentDirectory and getProgressInterface return values; every other method
        // returns null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                method.getName().equals("getContentDirectory") ? content : method.getName().equals("getProgressInterface") ? progress : null));
    }

    // The content directory of TestWebinstaller's contexts: a Windows path, which here is one folder
    // in the project root, or null before an install made it.
    private static File harnessContent() {
        // The Windows-style prefix, backslashes included, is matched as part of a single file name
        // in the working directory, and the first match is used.
        final File[] found = new File(".").listFiles((dir, name) -> name.startsWith("C:\\Users\\exampleuser\\"));
        return found.length == 0 ? null : found[0];
    }

    private static void delete(final File file) throws IOException {
        if (file != null && file.exists()) {
            try (Stream<File> files = Files.walk(file.toPath()).map(path -> path.toFile())) {
                // Reverse path order deletes children before their parents, so each folder is
                // empty by its turn.
                files.sorted(Comparator.reverseOrder()).forEach(File::delete);
            }
        }
    }
}
