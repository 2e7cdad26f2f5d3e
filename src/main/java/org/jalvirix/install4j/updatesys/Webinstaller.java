/*
 * Downloads an app package as a zip, verifies it and unpacks it into the install4j content
 * directory, then reverses this on uninstall. The download URL is the system property
 * awuserver.appwork plus the form-encoded appID and updaterID. The body is read fully into memory,
 * reporting 0 to 50 percent, and checked with SHA256withRSA against the Base64 X-Signature header
 * and the configured key. Only a verified body is saved as the package file and extracted,
 * reporting 50 to 100 percent. Uninstall reads entry names from that saved package and deletes
 * those paths.
 */
package org.jalvirix.install4j.updatesys;

import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * install4j action that downloads the current package (a zip) of an app from the update server
 * named by the system property awuserver.appwork, checks its SHA256withRSA signature against the
 * public key and unpacks it into the content directory. The package is kept in the updater home,
 * so that uninstall knows what to remove.
 */
public class Webinstaller extends AbstractInstallOrUninstallAction {
    /**
     * All three are set through the setters before install or uninstall runs, and go into the URL,
     * the package file name and every failure message.
     */
    private String appID;
    private String updaterID;
    private String publicKey;

    public void setAppID(final String appID) {
        this.appID = appID;
    }

    public void setUpdaterID(final String updaterID) {
        this.updaterID = updaterID;
    }

    // Base64 of the X.509 encoded RSA public key.
    public void setPublicKey(final String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Every failure path calls showFailure and returns false, and nothing is written to disk
     * before the signature check passes.
     */
    public boolean install(final InstallerContext context) throws UserCanceledException {
        final ProgressInterface progress = context.getProgressInterface();
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("awuserver.appwork") + "/" + URLEncoder.encode(appID, "UTF-8") + "/" + URLEncoder.encode(updaterID, "UTF-8")).openConnection();
            // Asking for the response code sends the request, so a 404 for an unknown app ends the
            // install here.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                progress.showFailure("The update server has no package for " + appID + " / " + updaterID + " (HTTP " + connection.getResponseCode() + ")");
                return false;
            }
            // Download: 0 to 50 percent.
            int percent = -1;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            // This is -1 when the server sends no length, and then no progress is shown during the
            // download.
            final int length = connection.getContentLength();
            try (InputStream in = connection.getInputStream()) {
                for (int n; (n = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, n);
                    if (length > 0) {
                        // The long multiply avoids int overflow on large packages; 4096 of 8192
                        // bytes gives 25.
                        percent = setPercent(progress, percent, (int) (50L * out.size() / length));
                    }
                }
            }
            final byte[] data = out.toByteArray();
            // A missing header is treated the same as a signature that does not match.
            final String signature = connection.getHeaderField("X-Signature");
            final Signature verifier = Signature.getInstance("SHA256withRSA");
            // A malformed key spec raises InvalidKeySpecException, a GeneralSecurityException,
            // which is caught below.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            verifier.update(data);
            if (signature == null || !verifier.verify(Base64.getDecoder().decode(signature))) {
                progress.showFailure("The signature of the package for " + appID + " / " + updaterID + " does not match the public key");
                return false;
            }
            final File packageFile = getPackageFile(context);
            // Creates the updater home if it does not exist yet.
            packageFile.getParentFile().mkdirs();
            Files.write(packageFile.toPath(), data);
            // Unpack: 50 to 100 percent.
            final ByteArrayInputStream input = new ByteArrayInputStream(data);
            try (ZipInputStream zip = new ZipInputStream(input)) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                    // Entry names resolve against the content directory, so "sub/b.txt" lands in
                    // content/sub/b.txt.
                    final File file = new File(context.getContentDirectory(), entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                    } else {
                        // The parent is created in case the zip lists a file without, or before,
                        // its folder entry.
                        file.getParentFile().mkdirs();
                        Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    // With 1000 bytes of package data and 400 still unread, this gives 100 - 20 =
                    // 80. The value is approximate because ZipInputStream reads ahead in blocks.
                    percent = setPercent(progress, percent, 100 - (int) (50L * input.available() / data.length));
                }
            }
            // Ensures 100 is reported even when the last estimate fell short.
            setPercent(progress, percent, 100);
            return true;
        } catch (final IOException | GeneralSecurityException e) {
            progress.showFailure("Installation of " + appID + " / " + updaterID + " failed: " + e);
            return false;
        }
    }

    /**
     * With no saved package there is nothing known to remove, and this counts as success.
     */
    public boolean uninstall(final UninstallerContext context) throws UserCanceledException {
        final File packageFile = getPackageFile(context);
        if (!packageFile.isFile()) {
            return true;
        }
        // All names are collected first, so a read failure returns false before anything is
        // deleted and leaves the package in place.
        final List<File> files = new ArrayList<File>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(packageFile))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                files.add(new File(context.getContentDirectory(), entry.getName()));
            }
        } catch (final IOException e) {
            context.getProgressInterface().showFailure("Uninstallation of " + appID + " / " + updaterID + " failed: " + e);
            return false;
        }
        // Deepest paths first, so a folder is empty by its turn unless it holds files of its own.
        files.sort((a, b) -> b.getPath().length() - a.getPath().length());
        // For example, "c/sub/b.txt" sorts before "c/sub", so the folder is tried once it is
        // empty. Delete results are ignored.
        for (final File file : files) {
            file.delete();
        }
        // The package goes last, once every listed path has been tried.
        packageFile.delete();
        return true;
    }

    // Passes the value on to the progress interface where it differs from the last one.
    private static int setPercent(final ProgressInterface progress, final int last, final int value) {
        // Repeated values are not passed on.
        if (value != last) {
            progress.setPercentCompleted(value);
        }
        return value;
    }

    // The package kept in the updater home, or in the content directory where no home is set.
    private File getPackageFile(final Context context) {
        final String home = System.getProperty("awuhome.appwork");
        // For app and updater "KTMAdmin", the name is "KTMAdmin_KTMAdmin.zip".
        return new File(home == null ? context.getContentDirectory() : new File(home), appID + "_" + updaterID + ".zip");
    }
}
