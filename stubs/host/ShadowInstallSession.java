package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Stand-in for the host's package installer session: keeps the written APK and, on commit,
 * installs it into Robolectric's package manager and answers the IntentSender as the installer
 * does; an APK that it cannot parse gets INSTALL_FAILED_INVALID_APK.
 */
@Implements(PackageInstaller.Session.class)
public class ShadowInstallSession extends ShadowPackageInstaller.ShadowSession {
    private final ByteArrayOutputStream apk = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
        return apk;
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        Context context = RuntimeEnvironment.getApplication();
        Intent answer = new Intent();
        int code = PackageManager.INSTALL_FAILED_INVALID_APK;
        try {
            File file = File.createTempFile("session", ".apk");
            Files.write(file.toPath(), apk.toByteArray());
            PackageParser.Package pkg = new PackageParser().parsePackage(file, 0);
            PackageParser.collectCertificates(pkg, false);
            file.delete();
            shadowOf(context.getPackageManager()).addPackageInternal(pkg);
            answer.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg.packageName);
            code = PackageManager.INSTALL_SUCCEEDED;
        } catch (IOException | PackageParser.PackageParserException e) {
            // Not an APK that the installer can read: refused with the code above.
        }
        answer.putExtra(PackageInstaller.EXTRA_STATUS, code == PackageManager.INSTALL_SUCCEEDED
                ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_INVALID);
        answer.putExtra(PackageInstaller.EXTRA_LEGACY_STATUS, code);
        try {
            statusReceiver.sendIntent(context, 0, answer, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}
