/*
 * Robolectric tests of MainActivity's split screen: a WebView showing a console page beside a
 * TextureView that plays an IPTV stream through MediaPlayer, with a button bar. Before each test,
 * the stream's media info is registered and every MediaPlayer the activity creates is recorded
 * with a 1920x1080 video size. As a result, jugadores counts player rebuilds and actual() is the
 * newest player. Each test calls iniciar first; tests that check the player then call superficie,
 * cuadro reports a drawn frame, and reloj advances the main looper's clock to fire timers.
 */
package cr.refugio.dualtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Console page prefix; the tests append the console number, so pressing "Consola 6" must load
     * CONSOLA + "6".
     */
    private static final String CONSOLA = "https://pantallas.example/menu/android-dual-tv/youtube.php?k=YOUR_SCREEN_KEY&c=";
    /**
     * Qualifiers for a 960x540 dp landscape television at xhdpi. Its 2x density makes the screen
     * 1920x1080 px, which the pixel widths asserted in lasDivisionesYElVideoAjustado depend on.
     */
    private static final String TV = "w960dp-h540dp-land-television-xhdpi";

    /**
     * Every MediaPlayer created during the test, in creation order; its size counts how often the
     * activity built a new player.
     */
    private final List<MediaPlayer> jugadores = new ArrayList<>();
    private ActivityController<MainActivity> control;
    private WebView web;
    private TextureView tv;
    private SurfaceTexture textura;

    @Before
    public void stream() {
        // The stream is not fetched: its media info is registered with the host's MediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StreamConfig.URL),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // Runs for each new MediaPlayer. Setting its shadow's video size makes the stream 16:9,
        // the ratio that proporcion expects the shown picture to keep.
        ShadowMediaPlayer.setCreateListener((mp, sombra) -> {
            ReflectionHelpers.setField(sombra, "videoWidth", 1920);
            ReflectionHelpers.setField(sombra, "videoHeight", 1080);
            jugadores.add(mp);
        });
    }

    private void iniciar(Intent intent) {
        // setup() takes the activity through create, start and resume, so it is resumed and
        // visible when this returns.
        control = Robolectric.buildActivity(MainActivity.class, intent).setup();
        View raiz = control.get().getWindow().getDecorView();
        // buscar takes the first match depth first, so these lines assume one WebView and one
        // TextureView in the window.
        web = Pruebas.buscar(raiz, WebView.class);
        tv = Pruebas.buscar(raiz, TextureView.class);
    }

    private void pulsar(String texto) {
        Pruebas.pulsar(control.get(), texto);
        // Idles the main looper so that whatever the click posted has run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String estado() {
        // The status TextView is taken as the second child of the TextureView's parent; another
        // child order there makes this cast fail.
        return ((TextView) ((ViewGroup) tv.getParent()).getChildAt(1)).getText().toString();
    }

    private MediaPlayer actual() {
        // Throws IndexOutOfBoundsException while no player has been created.
        return jugadores.get(jugadores.size() - 1);
    }

    /** The texture's Surface comes to exist, as when the TextureView is first drawn. */
    private void superficie() {
        textura = new SurfaceTexture(0);
        // Robolectric draws nothing, so the listener is called by hand with the view's laid-out
        // size.
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(textura, tv.getWidth(), tv.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void cuadro() {
        tv.getSurfaceTextureListener().onSurfaceTextureUpdated(textura);
    }

    private void reloj(long ms) {
        // Runs every main-looper task due within ms of the looper clock; the seconds asserted
        // below count on this clock, not real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void elReproductorAnteriorMuestraLaBarraYLasConsolas() {
        // Started as SignageActivity's options list starts it.
        SignageActivity kiosco = Robolectric.buildActivity(SignageActivity.class).setup().get();
        kiosco.onBackPressed();
        // Item 3 of the kiosk's options list starts MainActivity; that same intent is then used to
        // build it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        iniciar(shadowOf(kiosco).getNextStartedActivity());

        ViewGroup barra = Pruebas.barra(control.get());
        List<String> botones = new ArrayList<>();
        for (int i = 0; i < barra.getChildCount(); i++) botones.add(((Button) barra.getChildAt(i)).getText().toString());
        assertEquals(List.of("Consola 1", "Consola 6", "50/50", "70/30", "Modo YouTube", "Actualizar", "IPTV ↻"), botones);
        assertEquals(CONSOLA + "1", shadowOf(web).getLastLoadedUrl());
        // The channel name shows before any surface or frame exists.
        assertTrue(estado().startsWith("Red Bull TV"));

        pulsar("Consola 6");
        assertEquals(CONSOLA + "6", shadowOf(web).getLastLoadedUrl());
        pulsar("Consola 1");
        assertEquals(CONSOLA + "1", shadowOf(web).getLastLoadedUrl());
    }

    /** The shown picture's width over its height, after the TextureView's transform. */
    private float proporcion() {
        float[] v = new float[9];
        tv.getTransform(new Matrix()).getValues(v);
        // Both scales at most 1, with the larger one equal to 1, means the picture is fitted
        // inside the view, never cropped.
        assertTrue(v[Matrix.MSCALE_X] <= 1.001f && v[Matrix.MSCALE_Y] <= 1.001f);
        assertTrue(Math.max(v[Matrix.MSCALE_X], v[Matrix.MSCALE_Y]) > 0.999f);
        // For a 960x1080 view and a 16:9 video, scale X is 1 and scale Y is 540/1080 = 0.5, giving
        // 960 / 540 = 1.78.
        return v[Matrix.MSCALE_X] * tv.getWidth() / (v[Matrix.MSCALE_Y] * tv.getHeight());
    }

    @Test
    @Config(qualifiers = TV)
    public void lasDivisionesYElVideoAjustado() {
        iniciar(null);
        superficie();
        pulsar("70/30");
        assertEquals(7f, ((LinearLayout.LayoutParams) web.getLayoutParams()).weight, 0f);
        assertEquals(3f, ((LinearLayout.LayoutParams) ((View) tv.getParent()).getLayoutParams()).weight, 0f);
        // 30% of the 1920 px screen is 576 px, with 1 px allowed for rounding.
        assertEquals(1920 * 3 / 10, tv.getWidth(), 1);
        assertEquals(16f / 9f, proporcion(), 0.01f);

        pulsar("50/50");
        assertEquals(1f, ((LinearLayout.LayoutParams) web.getLayoutParams()).weight, 0f);
        // With equal weights, the video half is 960 px.
        assertEquals(960, tv.getWidth());
        assertEquals(16f / 9f, proporcion(), 0.01f);
    }

    @Test
    public void elIptvArrancaEnVivoYSeLiberaEnPausa() {
        iniciar(null);
        superficie();
        assertEquals("Red Bull TV | Conectando", estado());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(actual()).getState());
        // The stream plays muted.
        assertEquals(0f, shadowOf(actual()).getLeftVolume(), 0f);

        cuadro();
        assertEquals("Red Bull TV | EN VIVO", estado());
        shadowOf(actual()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals("Red Bull TV | Buffer", estado());
        shadowOf(actual()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals("Red Bull TV | EN VIVO", estado());

        // Pausing releases the player (END state); resuming builds and starts a second one.
        control.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(actual()).getState());
        control.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, jugadores.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(actual()).getState());
    }

    @Test
    public void elIptvSeRecuperaConEsperasCrecientes() {
        iniciar(null);
        superficie();
        // The first error schedules a reconnect in 2 s, so there is no new player at 1.9 s and a
        // second one at 2.0 s. The delay then doubles with each failure (2, 4, 8, 16 s), and the
        // frame shown in between does not reset it.
        shadowOf(actual()).invokeErrorListener(1, 0);
        assertEquals("Error 1/0 | Reconectando en 2s", estado());
        reloj(1900);
        assertEquals(1, jugadores.size());
        reloj(100);
        assertEquals(2, jugadores.size());
        shadowOf(actual()).invokeErrorListener(1, 0);
        assertEquals("Error 1/0 | Reconectando en 4s", estado());
        reloj(4000);
        assertEquals(3, jugadores.size());

        // Prepared, but no frame comes: the watchdog gives up after 30 s.
        reloj(29000);
        // At 29 s after the third player the watchdog has not fired; by 34 s it has, using the
        // third failure's 8 s delay.
        assertEquals("Red Bull TV | Conectando", estado());
        reloj(5000);
        assertEquals("Sin imagen | Reconectando en 8s", estado());
        reloj(8000);
        cuadro();
        assertEquals("Red Bull TV | EN VIVO", estado());

        // Frames stop: after 20 s the image counts as frozen.
        reloj(19000);
        assertEquals("Red Bull TV | EN VIVO", estado());
        reloj(5000);
        assertEquals("Imagen congelada | Reconectando en 16s", estado());

        pulsar("IPTV ↻");
        // A manual restart sets the delay back to 2 s; after it, the fifth player exists.
        assertEquals("Reinicio manual | Reconectando en 2s", estado());
        reloj(2000);
        assertEquals(5, jugadores.size());
    }

    @Test
    @Config(qualifiers = TV, shadows = Pruebas.WebViewConTamano.class)
    public void elModoYoutubeReproduceLoQueIndicaLaConsola() throws Exception {
        Pruebas.servidores();
        Pruebas.reportar(1, "{\"estado\":1,\"video\":\"abcDEF12_-x\",\"pos\":12}");
        iniciar(null);
        Pruebas.visible(control.get());

        pulsar("Modo YouTube");
        // The app fetches the console state on its own threads, so the test polls while advancing
        // the looper instead of idling once.
        Pruebas.esperar(() -> shadowOf(web).getLastLoadedUrl().startsWith("https://www.youtube.com/"));
        Matcher embed = Pattern.compile("https://www\\.youtube\\.com/embed/abcDEF12_-x"
                + "\\?autoplay=1&controls=1&playsinline=1&start=(\\d+)").matcher(shadowOf(web).getLastLoadedUrl());
        assertTrue(embed.matches());
        // The server advances a playing video's position by the real time since the report. The
        // start is therefore at least 12, and under 30 given the wait.
        assertTrue(Integer.parseInt(embed.group(1)) >= 12 && Integer.parseInt(embed.group(1)) < 30);
        // The embed is loaded with a Referer naming the app's package.
        assertEquals("https://cr.refugio.dualtv/", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));

        Pruebas.reportar(1, "{\"estado\":2,\"video\":\"abcDEF12_-x\",\"pos\":40}");
        // Once the console reports estado 2 instead of 1, the page is blanked.
        Pruebas.esperar(() -> shadowOf(web).getLastLoadedUrl().equals("about:blank"));

        pulsar("Modo YouTube");
        // A second press leaves YouTube mode and reloads the console page.
        assertEquals(CONSOLA + "1", shadowOf(web).getLastLoadedUrl());

        // A console with no report ({"conectado":false}) leaves the page blank.
        pulsar("Modo YouTube");
        pulsar("Consola 6");
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        // Three 4 s polls of looper time, with real sleeps so the app's network threads can
        // answer; the page must still be blank afterwards.
        for (int i = 0; i < 3; i++) {
            reloj(4000);
            Thread.sleep(300);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }
}
