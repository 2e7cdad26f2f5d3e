/*
 * Runs the Webinstaller outside a real install4j installer by handing it hand-written
 * InstallerContext or UninstallerContext implementations. main creates a home directory under the
 * system temp directory and publishes it through the awuhome.appwork system property. It then sets
 * the Webinstaller's app ID, updater ID and public key, and picks install or uninstall from the
 * first command-line argument. Both anonymous contexts answer nearly every query with null, false
 * or 0 and ignore every command. The exceptions are a fixed Windows content directory and, on the
 * install side only, console output of percent-complete updates.
 */
package org.jalvirix.install4j.updatesys;

import com.install4j.api.actions.Action;
import com.install4j.api.beans.Bean;
import com.install4j.api.beans.ExternalFile;
import com.install4j.api.beans.LocalizedExternalFile;
import com.install4j.api.beans.ScriptProperty;
import com.install4j.api.context.FileInfo;
import com.install4j.api.context.FileOptions;
import com.install4j.api.context.FileSetSetup;
import com.install4j.api.context.InstallationComponentSetup;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.LauncherSetup;
import com.install4j.api.context.NotSupportedInElevationException;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.RemoteCallable;
import com.install4j.api.context.UninstallMode;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.context.WizardContext;
import com.install4j.api.events.InstallerEventListener;
import com.install4j.api.screens.Screen;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.MissingResourceException;
import java.util.Set;

/**
 * Holds only static methods; main is the entry point and no instance of this class is ever
 * created.
 */
public class TestWebinstaller {
    /**
     * Order matters here: the home directory and its system property are set up before the
     * Webinstaller is constructed, so the property already holds the temp path by the time the
     * constructor and later calls run. UserCanceledException thrown by install or uninstall is not
     * caught and ends main.
     */
    public static void main(final String[] args) throws UserCanceledException, IOException {
        // updater home inside the temp directory
        final File home = new File(System.getProperty("java.io.tmpdir"), "appwork");
        // mkdirs also creates missing parent directories; its boolean result is ignored, so a
        // directory left from an earlier run is simply reused.
        home.mkdirs();
        // The absolute form is stored so the property value does not depend on the working
        // directory in effect when it is later read.
        System.setProperty("awuhome.appwork", home.getAbsolutePath());
         // Constructed only after awuhome.appwork is set, so the property already holds the temp
         // home path while the Webinstaller is built.
         final Webinstaller wi = new Webinstaller();
        wi.setAppID("KTMAdmin");
        wi.setUpdaterID("KTMAdmin");
        // The key comes from the awukey.appwork system property when it is defined, for example
        // via -Dawukey.appwork=... on the command line; only when that property is absent is the
        // built-in Base64 string used.
        wi.setPublicKey(System.getProperty("awukey.appwork", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkWsyHfuxhyxNzigC1epmQvmv8UqH7x1ioVeeCeK/SNHnKYUOvHtWA/X5ixtCMVmnlEWAjG7P3DEP45rO+2xfgUWtpTaN5wxmyZrCyzmUOtaaYmL62aGaklUKEK668saqhoo1LbF3qp7GGJNmRozptHCjrivH2Y41KRikvHBN0qV7Llku+OUtvWSI2nfyvsfG9JjkX0Hdb0O6iBBHVMLyghSpREdquwWE8uu7iRxO7NcBEk62ZromUzX56i4AsLt9w60iJeOTyGUJ1QgqGKRKPWjouxw3r3/tNtw4KjsvfnHN7nzgZX//st5GyWZDY99Iy7jZnHTZuXX8LPm2s0foAQIDAQAB"));
      
        // Length is checked first, so running with no arguments takes the install path. The
        // comparison is case-sensitive and only looks at the first argument: "uninstall" selects
        // uninstall, while "Uninstall" or "install uninstall" both fall through to install.
        if (args.length > 0 && "uninstall".equals(args[0])) {
            debugUninstall(wi);
        } else {
            debugInstall(wi);
        }
    }

    /**
     * Hands the Webinstaller an UninstallerContext in which every call succeeds trivially, so
     * uninstall runs with no wizard, no variables and no elevation support.
     */
    private static void debugUninstall(final Webinstaller wi) throws UserCanceledException {
        // Anonymous context created fresh for this single call; it keeps no fields, so nothing the
        // Webinstaller sets through it is remembered between calls.
        wi.uninstall(new UninstallerContext() {

            public void unregisterResponseFileVariable(final String variableName) {
            }

            public void triggerReboot(final boolean askUser) {
            }

            public void setVariable(final String variableName, final Object value) {
            }

            public void setErrorOccurred(final boolean errorOccurred) {
            }

            // Returns null without ever calling the callable, so code passed here is never
            // executed in either the elevated or the unelevated direction.
            public Serializable runUnelevated(final RemoteCallable remoteCallable) {
                return null;
            }

            // Scripts are not evaluated; any caller receives null regardless of the script
            // property, bean or parameters.
            public Object runScript(final ScriptProperty scriptProperty, final Bean bean, final Object[] parameters) throws Exception {
                return null;
            }

            public Serializable runElevated(final RemoteCallable remoteCallable, final boolean alwaysExecute) {
                return null;
            }

            public void removeInstallerEventListener(final InstallerEventListener listener) throws NotSupportedInElevationException {
            }

            public void registerResponseFileVariable(final String variableName) {
            }

            public void registerHiddenVariable(final String variableName) {
            }

            // Together with isConsole and isGui below, the context reports neither unattended,
            // console nor GUI mode, so code that branches on the run mode sees every flag as
            // false.
            public boolean isUnattended() {
                return false;
            }

            public boolean isRebootRequired() {
                return false;
            }

            public boolean isErrorOccurred() {
                return false;
            }

            public boolean isConsole() {
                return false;
            }

            // Always false, and cancel below does nothing, so a caller polling for cancellation
            // never sees one.
            public boolean isCancelling() {
                return false;
            }

            public void initializeLazilyCreatedScreens() {
            }

            public boolean hasBeenElevated() {
                return false;
            }

            public void handleCriticalException(final Throwable e) {
            }

            public void gotoScreen(final Screen screen) throws NotSupportedInElevationException {
            }

            public void goForward(final int numberOfScreens, final boolean checkCondition, final boolean executeActions) throws NotSupportedInElevationException {
            }

            public void goBackInHistory(final Screen targetScreen) throws NotSupportedInElevationException {
            }

            public void goBackInHistory(final int numberOfScreens) throws NotSupportedInElevationException {
            }

            public void goBack(final int numberOfScreens) throws NotSupportedInElevationException {
            }

            public WizardContext getWizardContext() {
                return null;
            }

            public String getVersion() {
                return null;
            }

            public Set getVariableNames() {
                return null;
            }

            // Every variable lookup yields null and getVariableNames yields null rather than an
            // empty set, so callers that iterate the names without a null check would fail.
            public Object getVariable(final String variableName) {
                return null;
            }

            public Screen[] getScreens(final Class screenClass) throws NotSupportedInElevationException {
                return null;
            }

            public Screen[] getScreens() {
                return null;
            }

            public Screen getScreenById(final String id) throws NotSupportedInElevationException {
                return null;
            }

            public File getResourceDirectory() {
                return null;
            }

            // Each call builds a new ProgressInterface with no state, so two calls return distinct
            // objects and nothing set on one is visible through another.
            public ProgressInterface getProgressInterface() {
                return new ProgressInterface() {

                    public void showFailure(final String message) {
                    }

                    public void setStatusMessage(final String message) {
                    }

                    public void setSecondaryPercentCompleted(final int value) {
                    }

                    public void setPercentCompleted(final int value) {
                    }

                    public void setIndeterminateProgress(final boolean indeterminateProgress) {
                    }

                    public void setDetailMessage(final String message) {
                    }

                    // Returns 0 no matter what was passed to setPercentCompleted, because the
                    // value is never stored.
                    public int getPercentCompleted() {
                        return 0;
                    }

                    // The three ask methods answer without user interaction: retry and overwrite
                    // both return 0 and askContinue returns false, and none of them throws
                    // UserCanceledException.
                    public int askRetry(final File file) throws UserCanceledException {
                        return 0;
                    }

                    public int askOverwrite(final File file) throws UserCanceledException {
                        return 0;
                    }

                    public boolean askContinue(final File file) throws UserCanceledException {
                        return false;
                    }
                };
            }

            public String getMessage(final String key, final Object[] arguments) throws MissingResourceException {
                return null;
            }

            public String getMessage(final String key) throws MissingResourceException {
                return null;
            }

            public String getMediaFileId() {
                return null;
            }

            public Collection getLaunchers() {
                return null;
            }

            public LauncherSetup getLauncherById(final String id) {
                return null;
            }

            public String getLanguageId() {
                return null;
            }

            // Returns null while getContentDirectory below returns a real path, so only the
            // content directory gives the Webinstaller a location on disk.
            public File getInstallationDirectory() {
                return null;
            }

            public Collection getInstallationComponents() {
                return null;
            }

            public InstallationComponentSetup getInstallationComponentById(final String id) {
                return null;
            }

            public Screen getFirstScreen(final Class screenClass) throws NotSupportedInElevationException {
                return null;
            }

            public Action getFirstAction(final Class actionClass, final Screen screen) throws NotSupportedInElevationException {
                return null;
            }

            public Collection getFileSets() {
                return null;
            }

            public FileSetSetup getFileSetByName(final String name) {
                return null;
            }

            public FileSetSetup getFileSetById(final String id) {
                return null;
            }

            public String[] getExtraCommandLineArguments() {
                return null;
            }

            public File getExternalFile(final LocalizedExternalFile localizedExternalFile, final boolean installedLocation) {
                return null;
            }

            public File getExternalFile(final ExternalFile externalFile, final boolean installedLocation) {
                return null;
            }

            public FileInfo getDestinationFileInfo(final String archivePath) {
                return null;
            }

            public File getDestinationFile(final String archivePath) {
                return null;
            }

            public File getDestinationFile(final File archiveFile) {
                return null;
            }

            // Fixed Windows-style path; on a non-Windows JVM the backslashes are not separators,
            // so this becomes a single relative file name resolved against the working directory.
            public File getContentDirectory() {
                return new File("C:\\Users\\exampleuser\\AppData\\Local\\JDownloader 2.0_2");
            }

            public String getCompilerVariable(final String variableName) {
                return null;
            }

            // Consistent with getVariable returning null: every boolean variable reads as false.
            public boolean getBooleanVariable(final String variableName) {
                return false;
            }

            public String getApplicationId() {
                return null;
            }

            public String getAddOnApplicationId() {
                return null;
            }

            public Action[] getActions(final Class actionClass, final Screen screen) throws NotSupportedInElevationException {
                return null;
            }

            public Action[] getActions(final Screen screen) throws NotSupportedInElevationException {
                return null;
            }

            public Action getActionById(final String id) throws NotSupportedInElevationException {
                return null;
            }

            // The exit code is discarded and the JVM is not stopped here; main returns normally
            // after uninstall completes.
            public void finish(final int exitCode) {
            }

            public void addToClassPath(final File file) {
            }

            public void addInstallerEventListener(final InstallerEventListener listener) throws NotSupportedInElevationException {
            }

			// Reports a plain uninstall rather than one run as part of an upgrade; this is the
			// only method in either context marked with @Override.
			@Override
			public boolean isUninstallForUpgrade() {
				return false;
			}

            public File getDefaultInstallationDirectory() {
                return null;
            }

            // Both isGui and isConsole return false, so neither user-interface mode is reported.
            public boolean isGui() {
                return false;
            }

            public boolean isArchive() {
                return false;
            }

            public void gotoScreen(final Screen screen, final boolean checkCondition, final boolean executeActions) throws NotSupportedInElevationException {
            }

            public String getId(final Action action) {
                return null;
            }

            public String getId(final Screen screen) {
                return null;
            }

            public void cancel() {
            }

            // The runnable is dropped without being run, so any work wrapped in this call does not
            // happen.
            public void runWithSuspendedActions(final Runnable runnable) {
            }

            public void registerResponseFileComment(final String variableName, final String comment) {
            }

            public String getApplicationName() {
                return null;
            }
        });
    }

    /**
     * Same shape as debugUninstall but drives install, and unlike it is public, so other code can
     * run an install with this context against its own configured Webinstaller.
     */
    public static void debugInstall(final Webinstaller wi) throws UserCanceledException {
        // Repeats the uninstaller context member for member and adds the install-only methods; the
        // single behavioural difference is that setPercentCompleted writes to standard output.
        wi.install(new InstallerContext() {

            public void unregisterResponseFileVariable(final String variableName) {
            }

            public void triggerReboot(final boolean askUser) {
            }

            public void setVariable(final String variableName, final Object value) {
            }

            public void setErrorOccurred(final boolean errorOccurred) {
            }

            public Serializable runUnelevated(final RemoteCallable remoteCallable) {
                return null;
            }

            public Object runScript(final ScriptProperty scriptProperty, final Bean bean, final Object[] parameters) throws Exception {
                return null;
            }

            // As with runUnelevated, the callable is never invoked and null is returned whatever
            // alwaysExecute is.
            public Serializable runElevated(final RemoteCallable remoteCallable, final boolean alwaysExecute) {
                return null;
            }

            public void removeInstallerEventListener(final InstallerEventListener listener) throws NotSupportedInElevationException {
            }

            public void registerResponseFileVariable(final String variableName) {
            }

            public void registerHiddenVariable(final String variableName) {
            }

            public boolean isUnattended() {
                return false;
            }

            public boolean isRebootRequired() {
                return false;
            }

            public boolean isErrorOccurred() {
                return false;
            }

            public boolean isConsole() {
                return false;
            }

            public boolean isCancelling() {
                return false;
            }

            public void initializeLazilyCreatedScreens() {
            }

            public boolean hasBeenElevated() {
                return false;
            }

            public void handleCriticalException(final Throwable e) {
            }

            public void gotoScreen(final Screen screen) throws NotSupportedInElevationException {
            }

            public void goForward(final int numberOfScreens, final boolean checkCondition, final boolean executeActions) throws NotSupportedInElevationException {
            }

            public void goBackInHistory(final Screen targetScreen) throws NotSupportedInElevationException {
            }

            public void goBackInHistory(final int numberOfScreens) throws NotSupportedInElevationException {
            }

            public void goBack(final int numberOfScreens) throws NotSupportedInElevationException {
            }

            public WizardContext getWizardContext() {
                return null;
            }

            public String getVersion() {
                return null;
            }

            public Set getVariableNames() {
                return null;
            }

            public Object getVariable(final String variableName) {
                return null;
            }

            public Screen[] getScreens(final Class screenClass) throws NotSupportedInElevationException {
                return null;
            }

            public Screen[] getScreens() {
                return null;
            }

            public Screen getScreenById(final String id) throws NotSupportedInElevationException {
                return null;
            }

            public File getResourceDirectory() {
                return null;
            }

            // A new ProgressInterface per call as on the uninstall side, but this one makes
            // percent updates visible on the console.
            public ProgressInterface getProgressInterface() {
                return new ProgressInterface() {

                    public void showFailure(final String message) {
                    }

                    public void setStatusMessage(final String message) {
                    }

                    public void setSecondaryPercentCompleted(final int value) {
                    }

                    // Prints one line per update, for example a call with 42 prints "Percent 42";
                    // status, detail and secondary progress messages are not printed.
                    public void setPercentCompleted(final int value) {
                        System.out.println("Percent " + value);
                    }

                    public void setIndeterminateProgress(final boolean indeterminateProgress) {
                    }

                    public void setDetailMessage(final String message) {
                    }

                    // Still returns 0 after setPercentCompleted printed a value, since the printed
                    // value is not kept.
                    public int getPercentCompleted() {
                        return 0;
                    }

                    public int askRetry(final File file) throws UserCanceledException {
                        return 0;
                    }

                    public int askOverwrite(final File file) throws UserCanceledException {
                        return 0;
                    }

                    public boolean askContinue(final File file) throws UserCanceledException {
                        return false;
                    }
                };
            }

            public String getMessage(final String key, final Object[] arguments) throws MissingResourceException {
                return null;
            }

            public String getMessage(final String key) throws MissingResourceException {
                return null;
            }

            public String getMediaFileId() {
                return null;
            }

            public Collection getLaunchers() {
                return null;
            }

            public LauncherSetup getLauncherById(final String id) {
                return null;
            }

            public String getLanguageId() {
                return null;
            }

            // Stays null even after setInstallationDirectory is called, because that setter stores
            // nothing.
            public File getInstallationDirectory() {
                return null;
            }

            public Collection getInstallationComponents() {
                return null;
            }

            public InstallationComponentSetup getInstallationComponentById(final String id) {
                return null;
            }

            public Screen getFirstScreen(final Class screenClass) throws NotSupportedInElevationException {
                return null;
            }

            public Action getFirstAction(final Class actionClass, final Screen screen) throws NotSupportedInElevationException {
                return null;
            }

            public Collection getFileSets() {
                return null;
            }

            public FileSetSetup getFileSetByName(final String name) {
                return null;
            }

            public FileSetSetup getFileSetById(final String id) {
                return null;
            }

            public String[] getExtraCommandLineArguments() {
                return null;
            }

            public File getExternalFile(final LocalizedExternalFile localizedExternalFile, final boolean installedLocation) {
                return null;
            }

            public File getExternalFile(final ExternalFile externalFile, final boolean installedLocation) {
                return null;
            }

            public FileInfo getDestinationFileInfo(final String archivePath) {
                return null;
            }

            public File getDestinationFile(final String archivePath) {
                return null;
            }

            public File getDestinationFile(final File archiveFile) {
                return null;
            }

            // Same fixed path as the uninstall context, so install and uninstall runs point at the
            // same content directory.
            public File getContentDirectory() {
                return new File("C:\\Users\\exampleuser\\AppData\\Local\\JDownloader 2.0_2");
            }

            public String getCompilerVariable(final String variableName) {
                return null;
            }

            public boolean getBooleanVariable(final String variableName) {
                return false;
            }

            public String getApplicationId() {
                return null;
            }

            public String getAddOnApplicationId() {
                return null;
            }

            public Action[] getActions(final Class actionClass, final Screen screen) throws NotSupportedInElevationException {
                return null;
            }

            public Action[] getActions(final Screen screen) throws NotSupportedInElevationException {
                return null;
            }

            public Action getActionById(final String id) throws NotSupportedInElevationException {
                return null;
            }

            public void finish(final int exitCode) {
            }

            public void addToClassPath(final File file) {
            }

            public void addInstallerEventListener(final InstallerEventListener listener) throws NotSupportedInElevationException {
            }

            // The directory passed in is discarded; a later getInstallationDirectory call still
            // returns null.
            public void setInstallationDirectory(final File destinationDir) {
            }

            public void registerUninstallFile(final File file) {
            }

            // Reports a fresh installation, never an update over an existing one.
            public boolean isUpdateInstallation() {
                return false;
            }

            // No file is copied by any of the three installFile overloads; each returns false, and
            // the fromPercent and toPercent range is not forwarded to the given progress
            // interface.
            public boolean installFile(final File sourceFile, final File destFile, final FileOptions fileOptions, final ProgressInterface progressInterface, final int fromPercent, final int toPercent) throws UserCanceledException {
                return false;
            }

            public boolean installFile(final File sourceFile, final File destFile, final FileOptions fileOptions) throws UserCanceledException {
                return false;
            }

            public boolean installFile(final File sourceFile, final File destFile) throws UserCanceledException {
                return false;
            }

            // The directory and uninstall mode are ignored; nothing is created or recorded for
            // later removal, and registerUninstallFile above likewise records nothing.
            public void installDirectory(final File directory, final UninstallMode uninstallMode) {
            }

            public String getMediaName() {
                return null;
            }

            // There is no installer file behind this context, so this and getMediaName both return
            // null.
            public File getInstallerFile() {
                return null;
            }

            public File getDefaultInstallationDirectory() {
                return null;
            }

            public boolean isGui() {
                return false;
            }

            public boolean isArchive() {
                return false;
            }

            public void gotoScreen(final Screen screen, final boolean checkCondition, final boolean executeActions) throws NotSupportedInElevationException {
            }

            public String getId(final Action action) {
                return null;
            }

            public String getId(final Screen screen) {
                return null;
            }

            // Has no effect; isCancelling continues to return false afterwards.
            public void cancel() {
            }

            public void runWithSuspendedActions(final Runnable runnable) {
            }

            public void registerResponseFileComment(final String variableName, final String comment) {
            }

            // Returns null like getApplicationId and getVersion, so the context exposes no
            // application identity of its own.
            public String getApplicationName() {
                return null;
            }
        });
    }

}
