/*
 * Shows a page in a WebView either by loading its URL directly or by polling a JSON status and
 * playing the YouTube embed it names. load resets the per-load state and picks the path, and
 * toggle flips the mode and calls load again. Each poll runs its request on a new thread, then
 * posts the result to the main-thread handler, which applies it and schedules the next poll 4 s
 * later. A generation counter, bumped by load and close, lets activo discard work from an earlier
 * load.
 */
package cr.refugio.dualtv;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

// Motor YOUTUBE DIRECTO de PRUEBA.
public final class YoutubeDirect {
  private static final String TAG = "RF-YOUTUBE-AB";

  private final Handler handler = new Handler(Looper.getMainLooper());
  private Activity activity;
  private WebView web;
  private String original = "";
  /**
   * Id of the embed now loaded, or empty if none; it stops the same video reloading on every poll.
   */
  private String ultimo = "";
  private boolean directo = false;
  private boolean cerrado = false;
  private int generation = 0;
  /**
   * Counts consecutive failed polls; only logged, and reset on success or load.
   */
  private int fallos = 0;

  private void aviso(String texto) {
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      Toast.makeText(activity, texto, Toast.LENGTH_LONG).show();
    }
  }

  public void load(Activity activity, WebView web, String original) {
    this.activity = activity;
    this.web = web;
    this.original = original;
    // Bumping generation and clearing the handler cancels any queued poll; a reply still in flight
    // is rejected later by activo.
    this.generation++;
    handler.removeCallbacksAndMessages(null);
    ultimo = "";
    fallos = 0;

    // Por defecto se usa el MODO SINCRONIZADO original.
    // El modo directo solo se activa mediante toggle().
    if (directo) {
      // The view is blanked before the first poll so the original page is not left showing.
      this.web.stopLoading();
      this.web.loadUrl("about:blank");
      consultar(generation);
    } else {
      this.web.loadUrl(this.original);
    }
  }

  public void toggle(Activity activity) {
    this.activity = activity;
    // toggle needs an earlier load; otherwise it shows a toast and the mode stays as it was.
    if (web == null || original.isEmpty()) {
      aviso("Selecciona primero una consola");
      return;
    }
    directo = !directo;
    aviso(directo ? "YouTube DIRECTO experimental" : "YouTube SINCRONIZADO original");
    Log.i(TAG, directo ? "MODO DIRECTO" : "MODO SINCRONIZADO");
    load(activity, web, original);
  }

  /**
   * Every asynchronous step checks this. Once close has run, cerrado stays true, so direct polling
   * never resumes for this instance.
   */
  private boolean activo(int generation) {
    return !cerrado && directo && this.generation == generation
        && activity != null && !activity.isFinishing() && !activity.isDestroyed()
        && web != null;
  }

  private void siguiente(int generation, long delay) {
    if (!activo(generation)) return;
    handler.postDelayed(() -> consultar(generation), delay);
  }

  private void consultar(int generation) {
    if (!activo(generation)) return;
    // While the window is not visible, no request is made and it checks again in 4 s.
    if (web.getWindowVisibility() != android.view.View.VISIBLE) {
      siguiente(generation, 4000L);
      return;
    }

    final String url = Uri.parse(original).buildUpon()
        .appendQueryParameter("state", "1")
        .build().toString();

    new Thread(() -> {
      JSONObject json = null;
      HttpsURLConnection conn = null;
      long inicio = SystemClock.elapsedRealtime();
      try {
        URL parsed = new URL(url);
        // Only HTTPS to this one host is contacted. Redirects are not followed, so a 3xx reply
        // also counts as a failure.
        if (!"https".equalsIgnoreCase(parsed.getProtocol()) ||
            !"pantallas.example".equalsIgnoreCase(parsed.getHost())) {
          throw new Exception("Origen no autorizado");
        }
        conn = (HttpsURLConnection) parsed.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(false);
        if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
          throw new Exception("Estado no disponible");
        }
        // Lee la respuesta con un límite de 64 KiB.
        try (InputStream in = conn.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
          byte[] chunk = new byte[2048];
          int read;
          while ((read = in.read(chunk)) != -1) {
            out.write(chunk, 0, read);
            // The size is checked after each chunk, so reading stops once more than 65536 bytes
            // are collected.
            if (out.size() > 65536) throw new Exception("Respuesta demasiado grande");
          }
          json = new JSONObject(out.toString("UTF-8"));
        }
      } catch (Exception e) {
        Log.w(TAG, "Error consultando estado");
      } finally {
        if (conn != null) conn.disconnect();
      }

      final long ms = SystemClock.elapsedRealtime() - inicio;
      final JSONObject resultado = json;
      // Results go back to the main thread so that the fields and the WebView are only touched
      // there.
      handler.post(() -> {
        if (!activo(generation)) return;
        // A reply with an "error" key counts like a failed request, and polling continues either
        // way.
        if (resultado == null || resultado.has("error")) {
          fallos++;
          Log.w(TAG, "Consultas fallidas: " + fallos);
        } else {
          fallos = 0;
          aplicar(resultado, ms);
        }
        siguiente(generation, 4000L);
      });
    }, "RF-YoutubeDirect").start();
  }

  private void aplicar(JSONObject r, long ms) {
    String video = r.optString("video", "");
    int estado = r.optInt("estado", -1);
    boolean conectado = r.optBoolean("conectado", false);
    // Replies with conectado false or missing change nothing.
    if (!conectado) return;
    // estado 2 blanks the view, but only if an embed is loaded.
    if (estado == 2) {
      if (!ultimo.isEmpty()) {
        web.loadUrl("about:blank");
        ultimo = "";
      }
      return;
    }
    if (estado != 1 || !video.matches("[A-Za-z0-9_-]{11}")) return;
    // ultimo is left unset here, so a hidden view or one smaller than 200 px is tried again on a
    // later poll.
    if (video.equals(ultimo) || !web.isShown() || web.getWidth() < 200 || web.getHeight() < 200) return;

    // pos is clamped and truncated to whole seconds, so 12.9 gives 12 and -3 gives 0.
    int inicio = (int) Math.max(0, r.optDouble("pos", 0));
    String referer = "https://" + activity.getPackageName().toLowerCase(Locale.US);
    String embed = "https://www.youtube.com/embed/" + video
        + "?autoplay=1&controls=1&playsinline=1&start=" + inicio;

    HashMap<String, String> headers = new HashMap<>();
    headers.put("Referer", referer + "/");

    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setMediaPlaybackRequiresUserGesture(false);
    ultimo = video;
    Log.i(TAG, "DIRECTO: " + video + " inicio=" + inicio + " consulta=" + ms + " ms");
    web.loadUrl(embed, headers);
  }

  public void close() {
    cerrado = true;
    generation++;
    handler.removeCallbacksAndMessages(null);
    web = null;
    activity = null;
  }
}
