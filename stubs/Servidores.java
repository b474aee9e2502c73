/*
 * Stand-in for the app's two HTTPS servers, which cannot be had here: menu-updates.example (Updater:
 * version.json and the APK) and pantallas.example (YoutubeDirect: the console state of
 * youtube.php). One HTTPS server on 127.0.0.1:443 answers for both names; stubs/hosts points them
 * at this machine and the build's keytool certificate (target/stubs/stub.p12) is trusted.
 *
 * Run: java stubs/Servidores.java <apk folder> <keystore> <password>
 * - .../actualizaciones/version.json describes the newest Refugio-Dual-TV-v<N>.apk in the folder,
 *   and .../actualizaciones/Refugio-Dual-TV-v<N>.apk serves it; 404 when there is none.
 * - GET youtube.php?k=K&c=C&state=1 gives the state last reported for console C under key K;
 *   a POST to youtube.php?k=K&c=C with {"estado":1,"video":"...","pos":12} reports it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servidores {

    private static final String ACTUALIZACIONES = "/menu/android-dual-tv/actualizaciones/";
    private static final String CONSOLA = "/menu/android-dual-tv/youtube.php";
    private static final Pattern APK = Pattern.compile("Refugio-Dual-TV-v(\\d+)\\.apk");

    /** A console's last report: estado, video, pos and when it arrived (ms). */
    private record Reporte(int estado, String video, double pos, long hora) {}

    private static final Map<String, Reporte> consolas = new ConcurrentHashMap<>();
    private static Path carpeta;

    public static void main(String[] args) throws Exception {
        carpeta = Paths.get(args[0]);
        Files.createDirectories(carpeta);

        char[] clave = args[2].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) { ks.load(in, clave); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Servidores::atender);
        server.start();
        System.out.println("Servidores: https://menu-updates.example and https://pantallas.example on 127.0.0.1:443");
    }

    private static void atender(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String ruta = ex.getRequestURI().getPath();
            if (host.equals("menu-updates.example") && ruta.startsWith(ACTUALIZACIONES)) {
                actualizaciones(ex, ruta.substring(ACTUALIZACIONES.length()));
            } else if (host.equals("pantallas.example") && ruta.equals(CONSOLA)) {
                consola(ex);
            } else {
                responder(ex, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void actualizaciones(HttpExchange ex, String nombre) throws IOException {
        Path apk = null;
        int mayor = -1;
        try (Stream<Path> archivos = Files.list(carpeta)) {
            for (Path p : (Iterable<Path>) archivos::iterator) {
                Matcher m = APK.matcher(p.getFileName().toString());
                int n = m.matches() ? Integer.parseInt(m.group(1)) : -1;
                if (n > mayor) {
                    mayor = n;
                    apk = p;
                }
            }
        }
        if (nombre.equals("version.json") && apk != null) {
            byte[] datos = Files.readAllBytes(apk);
            String json = "{\"package\":\"cr.refugio.dualtv\",\"versionCode\":" + mayor
                    + ",\"sha256\":\"" + sha256(datos) + "\",\"bytes\":" + datos.length + "}";
            responder(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if (APK.matcher(nombre).matches() && Files.isRegularFile(carpeta.resolve(nombre))) {
            responder(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(carpeta.resolve(nombre)));
        } else {
            responder(ex, 404, "text/plain", "Sin version".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void consola(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getQuery();
        if (query != null) {
            for (String par : query.split("&")) {
                String[] kv = par.split("=", 2);
                q.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        String id = q.get("k") + "/" + q.get("c");
        if (ex.getRequestMethod().equals("POST")) {
            String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            consolas.put(id, new Reporte((int) numero(cuerpo, "estado"), texto(cuerpo, "video"),
                    numero(cuerpo, "pos"), System.currentTimeMillis()));
            responder(ex, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!"1".equals(q.get("state"))) {
            responder(ex, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Reporte r = consolas.get(id);
        String json = "{\"conectado\":false}";
        if (r != null) {
            // While playing (estado 1) the position runs on from the report.
            double pos = r.estado() == 1 ? r.pos() + (System.currentTimeMillis() - r.hora()) / 1000.0 : r.pos();
            json = "{\"conectado\":true,\"estado\":" + r.estado() + ",\"video\":\"" + r.video()
                    + "\",\"pos\":" + pos + "}";
        }
        responder(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static double numero(String json, String campo) {
        Matcher m = Pattern.compile("\"" + campo + "\"\\s*:\\s*(-?[0-9.]+)").matcher(json);
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    private static String texto(String json, String campo) {
        Matcher m = Pattern.compile("\"" + campo + "\"\\s*:\\s*\"([A-Za-z0-9_-]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String sha256(byte[] datos) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(datos)) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void responder(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(cuerpo); }
    }
}
