/*
 * Checks a remote version.json and, if it names this package with a higher versionCode, streams
 * the matching APK into a PackageInstaller session while hashing it, then commits the session for
 * the user to confirm. check() starts a worker thread that calls consultar(), which fetches
 * through abrir(); the APK download also goes through abrir(). The busy flag admits one update at
 * a time: check() sets it, every path that does not commit clears it, and after a commit it stays
 * set until done() is called. msg() posts toasts to the UI thread so the worker can report
 * progress.
 */
package cr.refugio.dualtv;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class Updater {
    private static final String BASE = "https://menu-updates.example/menu/android-dual-tv/actualizaciones/";
    private static final AtomicBoolean busy = new AtomicBoolean(false);

    static void done() { busy.set(false); }

    private static void msg(Activity a, String text) {
        a.runOnUiThread(() -> Toast.makeText(a, text, Toast.LENGTH_LONG).show());
    }

    /**
     * Any status other than 200 throws. Because redirects are disabled, a 3xx reply also fails
     * instead of being followed. The caller owns the returned connection and must disconnect it.
     */
    private static HttpsURLConnection abrir(String url) throws Exception {
        HttpsURLConnection con = (HttpsURLConnection)
                new URL(BASE + url).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        con.setUseCaches(false);
        con.setInstanceFollowRedirects(false);
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            con.disconnect();
            throw new IOException("Servidor no disponible");
        }
        return con;
    }

    private static JSONObject consultar() throws Exception {
        // The timestamp parameter makes every request URL unique, so no cached copy of
        // version.json is served.
        HttpsURLConnection con = abrir("version.json?t=" + System.currentTimeMillis());
        try (InputStream in = con.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] tmp = new byte[4096]; int n;
            while ((n = in.read(tmp)) != -1) {
                out.write(tmp, 0, n);
                // Caps the reply at 64 KiB. The read fails as soon as the buffered size passes
                // 65536 bytes, before the whole body is read.
                if (out.size() > 65536) throw new IOException("Respuesta invalida");
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally { con.disconnect(); }
    }

    public static void check(Activity a) {
        if (!busy.compareAndSet(false, true)) { msg(a, "Actualizacion en curso"); return; }
        msg(a, "Buscando actualizaciones...");
        new Thread(() -> {
            PackageInstaller installer = a.getPackageManager().getPackageInstaller();
            int sessionId = -1;
            boolean committed = false;
            try {
                JSONObject r = consultar();
                if (!a.getPackageName().equals(r.getString("package"))) throw new IOException("Paquete incorrecto");
                int code = r.getInt("versionCode");
                PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
                // Only a strictly higher code proceeds. For example, remote 12 against installed
                // 12 reports that the app is up to date. This return still reaches the finally
                // block, which clears busy.
                if (code <= pi.versionCode) { msg(a, "Ya tienes la ultima version"); return; }
                // From API 26 the app needs the per-app permission to install packages. Without
                // it, the settings screen for this package is opened and the user must start the
                // update again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !a.getPackageManager().canRequestPackageInstalls()) {
                    a.runOnUiThread(() -> {
                        Toast.makeText(a, "Autoriza esta aplicacion y vuelve a pulsar Actualizar",
                                Toast.LENGTH_LONG).show();
                        try { a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + a.getPackageName()))); }
                        catch (Exception ignored) { msg(a, "Revisa permisos de instalacion del televisor"); }
                    });
                    return;
                }
                String apk = "Refugio-Dual-TV-v" + code + ".apk";
                String sha = r.getString("sha256");
                long declared = r.getLong("bytes");
                // Before any session is created, declared must lie in 1..104857600 bytes (100 MiB)
                // and sha must be exactly 64 hex characters, the hex length of a SHA-256 digest.
                if (declared <= 0 || declared > 104857600L || !sha.matches("[a-fA-F0-9]{64}"))
                    throw new IOException("Version invalida");
                msg(a, "Descargando nueva version...");
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(a.getPackageName());
                params.setSize(declared);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                // Once sessionId is no longer -1, any later exception abandons this session in the
                // catch block.
                sessionId = installer.createSession(params);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                HttpsURLConnection apkCon = abrir(apk);
                try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                    long total = 0;
                    // The write stream must be closed before the session can be committed
                    try (InputStream body = apkCon.getInputStream();
                         OutputStream apkOut = session.openWrite("base.apk", 0, declared)) {
                        byte[] tmp = new byte[32768]; int n;
                        while ((n = body.read(tmp)) != -1) {
                            total += n;
                            // The size is checked per chunk, so an oversized body stops as soon as
                            // it passes declared, for example at 1001 bytes against 1000.
                            if (total > declared) throw new IOException("Tamano incorrecto");
                            digest.update(tmp, 0, n); apkOut.write(tmp, 0, n);
                        }
                        session.fsync(apkOut);
                    }
                    StringBuilder hash = new StringBuilder();
                    // Masking with 0xff gives two lowercase hex digits per byte, so byte -1
                    // becomes "ff". The comparison below ignores case.
                    for (byte b : digest.digest()) hash.append(String.format("%02x", b & 0xff));
                    // A body shorter than declared gets through the loop, so total is compared
                    // with declared again here.
                    if (total != declared || !sha.equalsIgnoreCase(hash.toString()))
                        throw new IOException("Descarga no verificada");
                    Intent cb = new Intent(a, UpdateReceiver.class);
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                    // Using sessionId as the request code keeps each session's PendingIntent
                    // distinct.
                    PendingIntent pending = PendingIntent.getBroadcast(a, sessionId, cb, flags);
                    session.commit(pending.getIntentSender());
                    // Setting committed stops the catch block from abandoning the session and the
                    // finally block from clearing busy.
                    committed = true;
                    msg(a, "Confirma la instalacion de la nueva version");
                } finally { apkCon.disconnect(); }
            } catch (Exception error) {
                if (sessionId >= 0 && !committed) try { installer.abandonSession(sessionId); } catch (Exception ignored) {}
                msg(a, "No se pudo actualizar: " + error.getMessage());
            } finally {
                if (!committed) done();
            }
        }, "Refugio-Update").start();
    }
}
