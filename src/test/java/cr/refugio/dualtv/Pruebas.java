package cr.refugio.dualtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** What the tests share: the stand-in servers, waiting for the app's threads, and finding views. */
final class Pruebas {

    /** The folder the stand-in serves APKs from. */
    static final Path APKS = Paths.get(System.getProperty("stubs.dir"), "apks");

    /** Starts stubs/Servidores.java once, as the README starts it, unless it already listens. */
    static void servidores() throws Exception {
        if (escucha()) return;
        Files.createDirectories(APKS);
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/Servidores.java", APKS.toString(), System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword"))
                .redirectErrorStream(true).redirectOutput(APKS.resolveSibling("servidores.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 300 && !escucha(); i++) Thread.sleep(100);
        assertTrue("stubs/Servidores.java did not start", escucha());
    }

    private static boolean escucha() {
        try (Socket s = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Leaves in the stand-in's folder only the given APK (null: none). */
    static void apk(String nombre, byte[] datos) throws Exception {
        try (var archivos = Files.list(APKS)) {
            for (Path p : (Iterable<Path>) archivos::iterator) Files.delete(p);
        }
        if (nombre != null) Files.write(APKS.resolve(nombre), datos);
    }

    /** Reports a console's state to the stand-in, as the console itself does. */
    static void reportar(int consola, String json) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(
                "https://pantallas.example/menu/android-dual-tv/youtube.php?k=YOUR_SCREEN_KEY&c=" + consola).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the app's threads make listo true. */
    static void esperar(BooleanSupplier listo) throws InterruptedException {
        for (int i = 0; i < 300 && !listo.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(listo.getAsBoolean());
    }

    /** True once no worker thread of that name is left. */
    static boolean terminado(String hilo) {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(hilo));
    }

    /** Shows the activity's window, as the system does once it is on screen. */
    static void visible(Activity a) {
        a.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of that type below v, depth first. */
    static <T extends View> T buscar(View v, Class<T> tipo) {
        if (tipo.isInstance(v)) return tipo.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = buscar(((ViewGroup) v).getChildAt(i), tipo);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The activity's button bar: the parent of its first button. */
    static ViewGroup barra(Activity a) {
        return (ViewGroup) buscar(a.getWindow().getDecorView(), Button.class).getParent();
    }

    /** Clicks the button of that text in the activity's button bar. */
    static void pulsar(Activity a, String texto) {
        ViewGroup barra = barra(a);
        for (int i = 0; i < barra.getChildCount(); i++) {
            if (((Button) barra.getChildAt(i)).getText().toString().equals(texto)) barra.getChildAt(i).performClick();
        }
    }

    /** Gives a WebView the size of its layout, which the host's stubbed provider drops. */
    @Implements(WebView.class)
    public static class WebViewConTamano extends ShadowWebView {
        @RealObject WebView real;

        @Implementation
        protected boolean setFrame(int l, int t, int r, int b) {
            return reflector(VistaReflector.class, real).setFrame(l, t, r, b);
        }

        @ForType(View.class)
        interface VistaReflector {
            @Direct
            boolean setFrame(int l, int t, int r, int b);
        }
    }
}
