/*
 * Robolectric tests of the in-app update. Each test puts one APK file, or none, in the folder the
 * local HTTPS server serves, presses Actualizar on MainActivity and reads the toasts. The server's
 * version.json takes its version number from the highest Refugio-Dual-TV-v<N>.apk name and gives
 * that file's SHA-256 and size. Install permission is set through the package manager's shadow,
 * and estado plays the system's part by sending a session's status to UpdateReceiver.
 */
package cr.refugio.dualtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's "Actualizar" through Updater.check, the stand-in server and UpdateReceiver. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private Activity app;

    @Before
    public void iniciar() throws Exception {
        Pruebas.servidores();
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void permitirInstalar() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private void actualizar() {
        Pruebas.pulsar(app, "Actualizar");
    }

    /** Presses "Actualizar" and waits for the check to end; returns its last message. */
    private String resultado() throws Exception {
        actualizar();
        Pruebas.esperar(() -> Pruebas.terminado("Refugio-Update"));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Sends the session's status as the system does. */
    private void estado(int sesion, Intent datos) throws Exception {
        // FLAG_NO_CREATE fetches the broadcast the app registered under the session id, or gives
        // null, and so a NullPointerException here, if there is none. FLAG_MUTABLE lets datos fill
        // in the extras.
        PendingIntent.getBroadcast(app, sesion, new Intent(app, UpdateReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(app, 0, datos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unaVersionMayorSeDescargaVerificaEInstala() throws Exception {
        Pruebas.apk("Refugio-Dual-TV-v2.apk", new byte[70000]);
        permitirInstalar();
        actualizar();
        // A second press while the first check runs is refused with its own toast.
        actualizar();
        assertEquals("Actualizacion en curso", ShadowToast.getTextOfLatestToast());
        Pruebas.esperar(() -> ShadowToast.showedToast("Confirma la instalacion de la nueva version"));

        PackageInstaller instalador = app.getPackageManager().getPackageInstaller();
        int sesion = instalador.getAllSessions().get(0).getSessionId();
        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // For a pending user action, the receiver must start the confirm intent from the extra
        // with FLAG_ACTIVITY_NEW_TASK, as it starts from outside an activity.
        estado(sesion, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmar));
        Intent iniciada = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(confirmar.getAction(), iniciada.getAction());
        assertTrue((iniciada.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        estado(sesion, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("Actualizacion instalada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinVersionNuevaOSinPermisoNoSeInstala() throws Exception {
        permitirInstalar();
        Pruebas.apk("Refugio-Dual-TV-v1.apk", new byte[100]);
        // v1 counts as not newer, an empty v2 is refused as invalid, and with no APK the server
        // answers 404.
        assertEquals("Ya tienes la ultima version", resultado());
        Pruebas.apk("Refugio-Dual-TV-v2.apk", new byte[0]);
        assertEquals("No se pudo actualizar: Version invalida", resultado());
        Pruebas.apk(null, null);
        assertEquals("No se pudo actualizar: Servidor no disponible", resultado());

        // Without install permission, a newer APK makes the app open the unknown-sources settings
        // for its own package.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        Pruebas.apk("Refugio-Dual-TV-v2.apk", new byte[100]);
        resultado();
        Intent ajustes = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.getAction());
        assertEquals("package:cr.refugio.dualtv", ajustes.getDataString());
    }
}
