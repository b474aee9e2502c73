/*
 * Shows a split screen: a row of buttons on top, and below it a WebView on the left and a
 * TextureView on the right that plays a muted live stream through MediaPlayer. The player starts
 * only when the activity is resumed (activo) and the texture Surface exists, so whichever of
 * onResume and onSurfaceTextureAvailable happens second calls iniciarIPTV. Player errors, stream
 * completion and stalls found by the vigilancia runnable all go through recuperar. It releases the
 * player and schedules iniciarIPTV on the main-looper Handler with a growing delay. The flags
 * preparado and recibido and the timestamps inicio, ultimoFrame and recuperado are written by
 * player and texture callbacks and read by vigilancia every 4 s.
 */
package cr.refugio.dualtv;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity {

    private final String BASE = "https://pantallas.example/menu/android-dual-tv/youtube.php";

    private LinearLayout pantalla;
    private WebView web;
    private FrameLayout derecha;

    private TextureView tv;
    private TextView estado;

    /**
     * Driven by the "Modo YouTube" button and by cambiar, and closed in onDestroy.
     */
    private final YoutubeDirect ytPrueba = new YoutubeDirect();

    /**
     * Bound to the main looper, so retries and the watchdog run on the UI thread, the same thread
     * as the lifecycle and view callbacks that touch the same fields.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    private Surface surface;
    private MediaPlayer mp;

    /**
     * True only between onResume and onPause; iniciarIPTV and recuperar do nothing while it is
     * false.
     */
    private boolean activo = false;
    /**
     * Set in onPrepared and cleared by liberar; ajustarVideo and the frame callback ignore the
     * player until it is set.
     */
    private boolean preparado = false;
    /**
     * Becomes true on the first rendered frame of the current player; the watchdog uses it to tell
     * "no image yet" from "image frozen".
     */
    private boolean recibido = false;

    /**
     * All three timestamps are SystemClock.elapsedRealtime milliseconds, so wall-clock changes do
     * not affect the watchdog.
     */
    private long inicio = 0;
    private long ultimoFrame = 0;
    /**
     * Time of the current player's first frame, used to judge whether playback has stayed stable
     * long enough to reset the backoff.
     */
    private long recuperado = 0;

    /**
     * Consecutive recovery count that sets the retry delay; recuperar caps it at 5, and the
     * watchdog or the manual restart button sets it back to 0.
     */
    private int intentos = 0;
    /**
     * Sent as the c query parameter by cambiar.
     */
    private int consola = 1;

    /**
     * Removed before every new schedule, so at most one retry is pending at a time.
     */
    private final Runnable reintentar = new Runnable() {
        public void run() {
            iniciarIPTV();
        }
    };

    // Reinicia el reproductor si no llega imagen o si la imagen se congela
    private final Runnable vigilancia = new Runnable() {
        public void run() {
            long ahora = SystemClock.elapsedRealtime();

            if (activo && surface != null && mp != null) {
                // inicio is set when connecting and set again in onPrepared, so this 30 s window
                // counts from preparation once prepared and from the connection start otherwise.
                if (!recibido && ahora - inicio > 30000) {
                    recuperar("Sin imagen");
                } else if (recibido && ahora - ultimoFrame > 20000) {
                    recuperar("Imagen congelada");
                } else if (recibido && ahora - recuperado > 30000 && ahora - ultimoFrame < 5000) {
                    intentos = 0;
                }
            }

            // Always reposts, even while paused (the checks are then skipped); only
            // removeCallbacksAndMessages in onDestroy stops it.
            h.postDelayed(this, 4000);
        }
    };

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);

        // TextureView only draws in a hardware-accelerated window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        LinearLayout raiz = new LinearLayout(this);

        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(Color.BLACK);

        LinearLayout barra = new LinearLayout(this);

        barra.setGravity(Gravity.CENTER_VERTICAL);
        barra.setBackgroundColor(0xFF151515);

        boton(barra, "Consola 1", new Runnable() {
            public void run() {
                cambiar(1);
            }
        });

        boton(barra, "Consola 6", new Runnable() {
            public void run() {
                cambiar(6);
            }
        });

        // Weights are relative: 1/1 gives equal halves, 7/3 gives the web view 70% of the width.
        boton(barra, "50/50", new Runnable() {
            public void run() {
                dividir(1f, 1f);
            }
        });

        boton(barra, "70/30", new Runnable() {
            public void run() {
                dividir(7f, 3f);
            }
        });

        boton(barra, "Modo YouTube", new Runnable() {
            public void run() {
                ytPrueba.toggle(MainActivity.this);
            }
        });

        boton(barra, "Actualizar", new Runnable() {
            public void run() {
                Updater.check(MainActivity.this);
            }
        });

        boton(barra, "IPTV ↻", new Runnable() {
            public void run() {
                // Reset first, so recuperar raises it to 1 and the manual restart waits 2 s.
                intentos = 0;

                recuperar("Reinicio manual");
            }
        });

        // Full width, 48 dp high.
        raiz.addView(barra, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));

        pantalla = new LinearLayout(this);
        pantalla.setOrientation(LinearLayout.HORIZONTAL);

        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);

        WebSettings ws = web.getSettings();

        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);

        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient());

        // Zero width with weight 1, so the split comes entirely from the weights that dividir
        // later replaces.
        pantalla.addView(web, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        derecha = new FrameLayout(this);
        derecha.setBackgroundColor(Color.BLACK);

        tv = new TextureView(this);

        derecha.addView(tv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        estado = new TextView(this);

        estado.setTextColor(Color.WHITE);
        estado.setTextSize(13);
        estado.setPadding(dp(8), dp(4), dp(8), dp(4));
        estado.setBackgroundColor(0xAA000000);
        estado.setText("Red Bull TV | Iniciando");

        derecha.addView(estado, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(28),
                Gravity.TOP
        ));

        pantalla.addView(derecha, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        // Zero height with weight 1 fills all the space left below the button bar.
        raiz.addView(pantalla, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(raiz);

        tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int hgt) {
                // The Surface wraps the new texture; when not yet resumed, onResume starts the
                // player instead.
                surface = new Surface(st);

                if (activo) iniciarIPTV();
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int hgt) {
                ajustarVideo();
            }

            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                h.removeCallbacks(reintentar);

                // The player is released before the Surface, so it no longer holds the Surface
                // when that is released; returning true lets the TextureView release the
                // SurfaceTexture itself.
                liberar();

                if (surface != null) {
                    surface.release();
                    surface = null;
                }

                return true;
            }

            public void onSurfaceTextureUpdated(SurfaceTexture st) {
                // Frames from no player, or from one not yet prepared, are ignored, so the
                // watchdog timestamps always refer to the current prepared player.
                if (mp == null || !preparado) return;

                ultimoFrame = SystemClock.elapsedRealtime();

                if (!recibido) {
                    recibido = true;
                    recuperado = ultimoFrame;

                    estado.setText("Red Bull TV | EN VIVO");
                }
            }
        });

        // Loads console 1 at start; the watchdog's first check comes 4 s later.
        cambiar(1);

        h.postDelayed(vigilancia, 4000);
    }

    private int dp(float v) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 48 dp at density 2.0 is 96.5,
        // giving 96 px.
        return (int)(v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void boton(LinearLayout p, String t, final Runnable r) {
        Button b = new Button(this);

        b.setText(t);
        b.setTextSize(12);
        b.setAllCaps(false);
        b.setFocusable(true);

        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                r.run();
            }
        });

        // Zero width with weight 1 gives every button an equal share of the bar.
        p.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    }

    private void cambiar(int n) {
        consola = n;

        // Example: cambiar(6) builds the BASE URL ending in &c=6 and hands it, with the WebView,
        // to ytPrueba.load.
        ytPrueba.load(this, web, BASE + "?k=YOUR_SCREEN_KEY&c=" + consola);
    }

    private void dividir(float ventana, float iptv) {
        web.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, ventana));
        derecha.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, iptv));

        // Posted so ajustarVideo runs after the current message instead of straight after the new
        // layout params are set; onSurfaceTextureSizeChanged also calls it once the size actually
        // changes.
        tv.post(new Runnable() {
            public void run() {
                ajustarVideo();
            }
        });
    }

    // Escala el video para que quepa completo en la vista manteniendo la proporción
    private void ajustarVideo() {
        // Video dimensions are only known once the player is prepared.
        if (mp == null || !preparado) return;

        try {
            int vw = mp.getVideoWidth();
            int vh = mp.getVideoHeight();

            int sw = tv.getWidth();
            int sh = tv.getHeight();

            if (vw <= 0 || vh <= 0 || sw <= 0 || sh <= 0) return;

            // Fit scale: a 1920x1080 video in a 960x1080 view gives min(0.5, 1.0) = 0.5, so the
            // picture becomes 960x540.
            float escala = Math.min(sw / (float) vw, sh / (float) vh);

            Matrix m = new Matrix();

            // TextureView stretches the frame to the view, so the scale is given relative to the
            // view size and pivots on its centre; the example above gives (1, 0.5), a letterboxed
            // picture.
            m.setScale((vw * escala) / sw, (vh * escala) / sh, sw / 2f, sh / 2f);

            tv.setTransform(m);
        } catch (Exception e) {}
    }

    private void iniciarIPTV() {
        // Cancels any pending retry so a lifecycle or surface-triggered start does not run twice.
        h.removeCallbacks(reintentar);

        if (!activo || surface == null || !surface.isValid()) return;

        liberar();

        inicio = SystemClock.elapsedRealtime();
        // Starting ultimoFrame at inicio keeps the freeze check from comparing against a frame
        // from the previous player.
        ultimoFrame = inicio;

        recibido = false;
        preparado = false;

        estado.setText("Red Bull TV | Conectando");

        try {
            mp = new MediaPlayer();

            mp.setSurface(surface);

            mp.setVolume(0f, 0f);
            mp.setScreenOnWhilePlaying(true);

            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer m) {
                    // Identity check: callbacks from a player that liberar has already replaced or
                    // released are ignored, as are those arriving after onPause.
                    if (mp != m || !activo) return;

                    preparado = true;
                    // Restarts the no-image window so slow preparation does not count against the
                    // first frame.
                    inicio = SystemClock.elapsedRealtime();

                    m.setVolume(0f, 0f);

                    ajustarVideo();
                    m.start();
                }
            });

            mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                public void onVideoSizeChanged(MediaPlayer m, int a, int b) {
                    if (mp == m) ajustarVideo();
                }
            });

            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer m, int what, int extra) {
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    if (mp == m) recuperar("Error " + what + "/" + extra);

                    return true;
                }
            });

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer m) {
                    // A live stream that completes is treated as lost signal.
                    if (mp == m) recuperar("Fin de señal");
                }
            });

            mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                public boolean onInfo(MediaPlayer m, int what, int extra) {
                    if (mp != m) return true;

                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) estado.setText("Red Bull TV | Buffer");

                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) estado.setText("Red Bull TV | EN VIVO");

                    return true;
                }
            });

            mp.setDataSource(StreamConfig.URL);
            // Returns at once; onPrepared or onError arrive later. Exceptions from setup or
            // setDataSource go straight to recuperar.
            mp.prepareAsync();
        } catch (Exception e) {
            recuperar("Error de conexión");
        }
    }

    // Libera el reproductor y programa un reintento con espera exponencial (máximo 30 s)
    private void recuperar(String motivo) {
        h.removeCallbacks(reintentar);

        liberar();

        // liberar runs even when inactive, so a pause stops playback without scheduling a retry.
        if (!activo || surface == null) return;

        intentos = Math.min(intentos + 1, 5);

        // Backoff per intentos value 1..5: 2, 4, 8, 16 s, then 32 s capped to 30 s; the cap on
        // intentos keeps the shift small.
        long espera = Math.min(30000L, 2000L * (1L << (intentos - 1)));

        estado.setText(motivo + " | Reconectando en " + (espera / 1000) + "s");

        h.postDelayed(reintentar, espera);
    }

    private void liberar() {
        MediaPlayer m = mp;

        // mp is cleared before release, so the identity checks in the remaining listeners reject
        // this old player.
        mp = null;

        preparado = false;
        recibido = false;

        if (m != null) {
            try {
                m.setOnErrorListener(null);
                m.setOnPreparedListener(null);
                m.setOnCompletionListener(null);
                m.release();
            } catch (Exception e) {}
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set before the start check so iniciarIPTV passes its activo precondition; it only starts
        // here when the Surface survived the pause.
        activo = true;

        if (web != null) web.onResume();

        if (surface != null && mp == null) iniciarIPTV();
    }

    @Override
    protected void onPause() {
        // Cleared first, so callbacks that arrive during teardown cannot schedule a restart.
        activo = false;

        h.removeCallbacks(reintentar);

        liberar();

        if (web != null) web.onPause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        activo = false;

        // Also removes vigilancia, which would otherwise keep reposting after destruction.
        h.removeCallbacksAndMessages(null);

        liberar();

        if (surface != null) {
            surface.release();
            surface = null;
        }

        if (web != null) {
            web.stopLoading();
            web.destroy();
        }

        ytPrueba.close();

        super.onDestroy();
    }
}
