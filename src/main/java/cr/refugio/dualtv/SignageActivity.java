/*
 * Runs a full-screen WebView kiosk that shows a page from one fixed host and keeps it loaded.
 * Every explicit load goes through reproducir, which accepts only URLs that pass enlaceValido,
 * saves the accepted link to preferences and loads it; navigations started inside the page are
 * filtered by the same check. Main-frame network errors and 5xx responses reload enlace after 5 s,
 * but only while the activity is resumed. Back, Menu and Settings open an options list leading to
 * the link dialog, a reload, the update check or MainActivity.
 */
package cr.refugio.dualtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

public class SignageActivity extends Activity {

    private static final String HOST = "pantallas.example";
    private static final String BASE = "https://" + HOST;

    private final Handler reloj = new Handler(Looper.getMainLooper());
    private FrameLayout raiz;
    private WebView pantalla;
    /**
     * Current accepted link, reloaded by reconectar and prefilled in the dialog; empty means there
     * is nothing to reload.
     */
    private String enlace = "";
    private boolean activo = false;
    /**
     * Stops a second dialog opening while one is shown; the dismiss listener clears it.
     */
    private boolean configurando = false;

    private final Runnable reconectar = new Runnable() {
        public void run() {
            // Also checked at run time, so a reload cannot reach a destroyed or nulled WebView.
            if (activo && pantalla != null && !enlace.isEmpty()) {
                pantalla.loadUrl(enlace);
            }
        }
    };

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Called again after page loads, on resume and when dialogs close, because those can bring
        // the system bars back.
        pantallaCompleta();

        raiz = new FrameLayout(this);
        raiz.setBackgroundColor(Color.BLACK);
        setContentView(raiz);

        pantalla = new WebView(this);
        pantalla.setBackgroundColor(Color.BLACK);
        pantalla.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        pantalla.setHorizontalScrollBarEnabled(false);
        pantalla.setVerticalScrollBarEnabled(false);

        WebSettings ajustes = pantalla.getSettings();
        ajustes.setJavaScriptEnabled(true);
        ajustes.setDomStorageEnabled(true);
        ajustes.setDatabaseEnabled(true);
        ajustes.setMediaPlaybackRequiresUserGesture(false);
        ajustes.setUseWideViewPort(true);
        ajustes.setLoadWithOverviewMode(true);
        // The page cannot read local files or content providers.
        ajustes.setAllowFileAccess(false);
        ajustes.setAllowContentAccess(false);
        ajustes.setSupportZoom(false);
        ajustes.setBuiltInZoomControls(false);
        ajustes.setDisplayZoomControls(false);
        ajustes.setCacheMode(WebSettings.LOAD_DEFAULT);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(pantalla, true);

        pantalla.setWebChromeClient(new WebChromeClient());
        pantalla.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView vista, String destino) {
                // Returning true cancels the navigation, so links outside the allowed host and
                // paths are simply dropped.
                return !enlaceValido(destino);
            }

            @Override
            public void onPageFinished(WebView vista, String url) {
                super.onPageFinished(vista, url);
                pantallaCompleta();
            }

            @Override
            public void onReceivedError(WebView vista, WebResourceRequest peticion, WebResourceError error) {
                // Only main-frame failures trigger a reload; failed images or scripts are ignored.
                if (peticion.isForMainFrame()) programarReconectar();
            }

            @Override
            public void onReceivedHttpError(WebView vista, WebResourceRequest peticion, WebResourceResponse respuesta) {
                // 4xx responses are not retried, only server errors of 500 and above.
                if (peticion.isForMainFrame() && respuesta.getStatusCode() >= 500) {
                    programarReconectar();
                }
            }
        });
        raiz.addView(pantalla, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        enlace = getPreferences(MODE_PRIVATE).getString("enlace_signage", BASE + "/menu/pantalla/?k=YOUR_SCREEN_KEY");
        reproducir(enlace);
    }

    // Solo se aceptan enlaces https del servidor propio bajo las rutas de pantallas
    private boolean enlaceValido(String valor) {
        try {
            Uri destino = Uri.parse(valor);
            // The comparison is case-sensitive, so only lowercase "https" passes.
            if (!"https".equals(destino.getScheme())) return false;
            if (!HOST.equalsIgnoreCase(destino.getHost())) return false;
            // URLs carrying user info are rejected even when the host matches.
            if (destino.getUserInfo() != null) return false;
            String ruta = destino.getPath();
            // The trailing slash is required: "/menu/pantalla/" passes, "/menu/pantalla" does not.
            return ruta != null && (ruta.startsWith("/menu/pantalla/")
                    || ruta.startsWith("/menu/pantallas/"));
        } catch (Exception ex) {
            return false;
        }
    }

    private void reproducir(String destino) {
        // Invalid links are ignored silently and enlace stays unchanged.
        if (!enlaceValido(destino)) return;
        enlace = destino;
        getPreferences(MODE_PRIVATE).edit().putString("enlace_signage", enlace).apply();
        // Cancels any pending reconnect so it cannot reload over the new link.
        reloj.removeCallbacks(reconectar);
        pantalla.loadUrl(enlace);
        pantallaCompleta();
    }

    private void programarReconectar() {
        reloj.removeCallbacks(reconectar);
        // At most one reconnect is pending, and none is scheduled while paused.
        if (activo) reloj.postDelayed(reconectar, 5000);
    }

    private void pantallaCompleta() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void configurar() {
        if (configurando) return;
        configurando = true;

        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        // Padding values are raw pixels, not dp.
        caja.setPadding(25, 20, 25, 20);
        TextView texto = new TextView(this);
        texto.setText("Enlace de la pantalla configurada en Digital Signage");
        texto.setTextSize(18);
        caja.addView(texto);
        final EditText campo = new EditText(this);
        campo.setSingleLine(true);
        campo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // When no link is set, the field is prefilled with the path prefix so only the key has to
        // be typed.
        campo.setText(enlace.isEmpty()
                ? BASE + "/menu/pantalla/?k=" : enlace);
        caja.addView(campo);

        final AlertDialog cuadro = new AlertDialog.Builder(this)
                .setTitle("Mirador Digital Signage")
                .setView(caja)
                .setPositiveButton("Reproducir", null)
                .setNeutralButton("Actualizar", (d, n) -> actualizar())
                .setNegativeButton("Cerrar", (d, n) -> pantallaCompleta())
                .create();
        cuadro.setOnDismissListener(d -> {
            configurando = false;
            pantallaCompleta();
        });
        cuadro.show();
        // El botón se sustituye tras mostrar el cuadro para que no se cierre si el enlace no es válido
        cuadro.getButton(AlertDialog.BUTTON_POSITIVE).
                setOnClickListener(v -> {
            String valor = campo.getText().toString().trim();
            if (!enlaceValido(valor)) {
                campo.setError("Utiliza el enlace oficial de una pantalla de Mirador");
                return;
            }
            // The prefill itself passes enlaceValido (its path is "/menu/pantalla/"), so this
            // extra check rejects it when the key is still empty.
            if (valor.endsWith("?k=")) {
                campo.setError("Introduce la clave de la pantalla");
                return;
            }
            // Dismiss fires the listener that clears configurando before the new link loads.
            cuadro.dismiss();
            reproducir(valor);
        });
    }

    private void actualizar() {
        try {
            // Looks up a static check(Activity) method; setAccessible allows a non-public one, and
            // invoke gets a null receiver because the method is static. If any step throws,
            // MainActivity is opened instead.
            Method comprobar =
                    Updater.class.getDeclaredMethod("check", Activity.class);
            comprobar.setAccessible(true);
            comprobar.invoke(null, this);
        } catch (Exception ex) {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    private void opciones() {
        final String[] acciones = {
                "Cambiar enlace de pantalla",
                "Reconectar pantalla",
                "Actualizar aplicación",
                "Reproductor anterior",
                "Continuar reproduciendo"
        };
        new AlertDialog.Builder(this)
                .setTitle("Mirador Digital Signage")
                .setItems(acciones, (dialogo, posicion) -> {
                    // Positions match the indices of acciones.
                    if (posicion == 0) configurar();
                    else if (posicion == 1) {
                        // Reloads only a link that is still valid; otherwise it opens the link
                        // dialog.
                        if (enlaceValido(enlace)) reproducir(enlace);
                        else configurar();
                    }
                    else if (posicion == 2) actualizar();
                    else if (posicion == 3) startActivity(new Intent(
                            this, MainActivity.class));
                    else pantallaCompleta();
                }).show();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity; it only opens the options list.
        opciones();
    }

    @Override
    public boolean onKeyDown(int codigo, KeyEvent evento) {
        if (codigo == KeyEvent.KEYCODE_MENU
                || codigo == KeyEvent.KEYCODE_SETTINGS) {
            opciones();
            // Returning true consumes the key so the system does not handle it too.
            return true;
        }
        return super.onKeyDown(codigo, evento);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activo = true;
        if (pantalla != null) {
            pantalla.onResume();
            // resumeTimers and pauseTimers apply to every WebView in the process, not just this
            // one.
            pantalla.resumeTimers();
        }
        pantallaCompleta();
    }

    @Override
    protected void onPause() {
        // Cleared before cancelling, so late error callbacks cannot schedule a reconnect while
        // paused.
        activo = false;
        reloj.removeCallbacks(reconectar);
        if (pantalla != null) {
            pantalla.onPause();
            pantalla.pauseTimers();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        activo = false;
        reloj.removeCallbacksAndMessages(null);
        if (pantalla != null) {
            pantalla.stopLoading();
            // The view leaves the hierarchy before destroy, and the field is nulled so reconectar
            // and the lifecycle methods skip it.
            raiz.removeView(pantalla);
            pantalla.destroy();
            pantalla = null;
        }
        super.onDestroy();
    }
}
