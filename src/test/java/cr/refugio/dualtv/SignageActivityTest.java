/*
 * Robolectric tests of SignageActivity, the launcher screen, which shows a screen page full screen
 * in a WebView and keeps its link in the activity's preferences. iniciar starts it from the
 * package's launch intent and finds the WebView; elegir opens the options list with Back and picks
 * an item by index. The tests show what each item does: 0 edits the link, 1 reloads it, 2 checks
 * for updates, 3 starts MainActivity, and 4 only closes the list. Loads are read back from the
 * WebView's shadow, and failures are fed straight into its WebViewClient.
 */
package cr.refugio.dualtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignageActivityTest {

    /**
     * The first-start link, which is loaded and also saved under "enlace_signage".
     */
    private static final String INICIAL = "https://pantallas.example/menu/pantalla/?k=YOUR_SCREEN_KEY";

    private ActivityController<SignageActivity> control;
    private SignageActivity kiosco;
    private WebView web;

    private void iniciar() {
        Context app = RuntimeEnvironment.getApplication();
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest must make SignageActivity the launcher activity.
        assertEquals(SignageActivity.class.getName(), lanzador.getComponent().getClassName());
        control = Robolectric.buildActivity(SignageActivity.class, lanzador).setup();
        kiosco = control.get();
        web = Pruebas.buscar(kiosco.getWindow().getDecorView(), WebView.class);
    }

    private String cargado() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Opens the options list with the Back key and chooses an action. */
    private AlertDialog elegir(int accion) {
        kiosco.onBackPressed();
        AlertDialog lista = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(lista).clickOnItem(accion);
        // Idles so the chosen action has run; the list is returned so its state can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        return lista;
    }

    @Test
    public void elLanzadorMuestraLaPantallaAPantallaCompleta() {
        iniciar();
        assertEquals(INICIAL, cargado());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
        assertTrue((kiosco.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertEquals(INICIAL, kiosco.getPreferences(Context.MODE_PRIVATE).getString("enlace_signage", null));
    }

    @Test
    public void elDialogoRechazaEnlacesAjenosYGuardaElBueno() {
        iniciar();
        elegir(0);
        AlertDialog cuadro = ShadowAlertDialog.getLatestAlertDialog();
        EditText campo = Pruebas.buscar(shadowOf(cuadro).getView(), EditText.class);
        assertEquals(INICIAL, campo.getText().toString());

        // A link on another host is refused with an error on the field.
        campo.setText("https://otro.example/menu/pantalla/?k=ABC");
        cuadro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Utiliza el enlace oficial de una pantalla de Mirador", campo.getError().toString());

        // An empty k value is refused too; both times the dialog stays open and the page is
        // unchanged.
        campo.setText("https://pantallas.example/menu/pantalla/?k=");
        cuadro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Introduce la clave de la pantalla", campo.getError().toString());
        assertTrue(cuadro.isShowing());
        assertEquals(INICIAL, cargado());

        // The pantallas path is accepted as well as pantalla.
        String bueno = "https://pantallas.example/menu/pantallas/?k=SALA2";
        campo.setText(bueno);
        cuadro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(cuadro.isShowing());
        assertEquals(bueno, cargado());

        // After a restart the kiosk starts from the saved link.
        control.pause().stop().destroy();
        iniciar();
        assertEquals(bueno, cargado());
    }

    @Test
    public void soloPasanLosEnlacesDeLasPantallas() {
        iniciar();
        WebViewClient cliente = shadowOf(web).getWebViewClient();
        // false lets the WebView load, true blocks the load. Only https, the exact host, no user
        // info and a path ending in a slash get through.
        assertFalse(cliente.shouldOverrideUrlLoading(web, "https://pantallas.example/menu/pantallas/?k=B"));
        assertTrue(cliente.shouldOverrideUrlLoading(web, "http://pantallas.example/menu/pantalla/?k=B"));
        assertTrue(cliente.shouldOverrideUrlLoading(web, "https://otro.example/menu/pantalla/?k=B"));
        assertTrue(cliente.shouldOverrideUrlLoading(web, "https://yo@pantallas.example/menu/pantalla/?k=B"));
        assertTrue(cliente.shouldOverrideUrlLoading(web, "https://pantallas.example/menu/pantalla?k=B"));
    }

    private static WebResourceRequest principal() {
        // Every method of this proxy answers whether its own name is isForMainFrame. Other boolean
        // methods thus give false, and a method with another return type would throw
        // ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> m.getName().equals("isForMainFrame"));
    }

    /** True when a main-frame failure makes the page load again 5 s later. */
    private boolean recarga(Runnable fallo) {
        // A blank page first, so that a reload shows up as a change of URL.
        web.loadUrl("about:blank");
        fallo.run();
        // The reload must not come before 4.9 s and must have come by 5.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals("about:blank", cargado());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return INICIAL.equals(cargado());
    }

    private static WebResourceResponse respuesta(int codigo) {
        return new WebResourceResponse("text/html", "UTF-8", codigo, "Estado", null, null);
    }

    @Test
    public void losFallosDeLaPaginaRecarganTrasCincoSegundos() {
        iniciar();
        WebViewClient cliente = shadowOf(web).getWebViewClient();
        // Network errors and HTTP 503 reload the page; HTTP 404 does not, and nothing reloads once
        // the activity is paused.
        assertTrue(recarga(() -> cliente.onReceivedError(web, principal(), null)));
        assertTrue(recarga(() -> cliente.onReceivedHttpError(web, principal(), respuesta(503))));
        assertFalse(recarga(() -> cliente.onReceivedHttpError(web, principal(), respuesta(404))));
        control.pause();
        assertFalse(recarga(() -> cliente.onReceivedError(web, principal(), null)));
    }

    @Test
    public void atrasMenuYAjustesAbrenLaLista() {
        iniciar();
        AlertDialog antes = null;
        // Each key gets a down and an up event, as a remote sends them.
        for (int tecla : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SETTINGS}) {
            kiosco.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, tecla));
            kiosco.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, tecla));
            AlertDialog lista = ShadowAlertDialog.getLatestAlertDialog();
            // Each key opens a new dialog; on the first pass the comparison is with null.
            assertNotSame(antes, lista);
            assertTrue(lista.isShowing());
            assertEquals(5, shadowOf(lista).getItems().length);
            assertFalse(kiosco.isFinishing());
            lista.dismiss();
            antes = lista;
        }
    }

    @Test
    public void reconectarReproductorAnteriorYContinuar() {
        iniciar();
        // Blanks the page so that item 1's reload is visible.
        web.loadUrl("about:blank");
        elegir(1);
        assertEquals(INICIAL, cargado());

        elegir(3);
        assertEquals(MainActivity.class.getName(),
                shadowOf(kiosco).getNextStartedActivity().getComponent().getClassName());

        assertFalse(elegir(4).isShowing());
        // Item 4 closes the list, starts nothing and leaves the page as it was.
        assertNull(shadowOf(kiosco).getNextStartedActivity());
        assertEquals(INICIAL, cargado());
    }

    @Test
    public void actualizarDesdeLaListaBuscaLaVersion() throws Exception {
        Pruebas.servidores();
        // Empties the APK folder, so the server answers version.json with 404.
        Pruebas.apk(null, null);
        iniciar();
        elegir(2);
        assertTrue(ShadowToast.showedToast("Buscando actualizaciones..."));
        // The check runs on a thread named Refugio-Update; waiting for it to end and then idling
        // lets its result toast post.
        Pruebas.esperar(() -> Pruebas.terminado("Refugio-Update"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No se pudo actualizar: Servidor no disponible", ShadowToast.getTextOfLatestToast());
    }
}
