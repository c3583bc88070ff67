/*
 * Stand-in for the app's server, for running and testing the app on this machine. JDK only.
 * Run: java stubs/server/ApiServer.java [data file] (as root: it listens on 443 with TLS and on 80).
 * It answers, for the host names that the app's code names (api.streaming.example,
 * api.service.example, lists.example, media-auth.example, pointed at 127.0.0.1 by the host
 * settings), the endpoints that the app calls:
 *   /apis-protect/validarusuario.php, sesiones_activas_api.php, eliminar_device.php (login and the
 *   three-device limit), datos_cuenta.php (the account: lists, AES key and IV, plan, expiry),
 *   registrar_log.php (tamper reports), user_on.php, eliminar_dispositivo.php (devices),
 *   update.php (published version); /lista/{tv,movies,series}.json?correo= (the account's lists),
 *   /list.json, /movies.json, /series.json (whole catalog); cookie.php, token.php (JWT with exp),
 *   link.php, pagina.php and /media/ files for the player.
 * Users, devices, the published version and the catalog come from the plain-text data file
 * (stubs/data.txt); every answer is computed from it and from the request. Channel fields that the
 * app decrypts are AES/CBC/PKCS5 (the bytes of the app's PKCS7Padding), Base64, under the key and IV
 * of the data file, which the account answer hands out. Requests are appended to
 * <dir>/access.log and tamper reports to <dir>/security.log (dir: -Dstub.dir, default target/host).
 */
package com.solmedor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    static final String[] CAMPOS = {"tipo", "ico", "iconoHorizontal", "iconpng", "info", "descripcion", "name", "uri", "referer",
            "user_agent", "origin", "web", "cookie", "agente", "headers", "check", "cdn_url", "check2", "drm_scheme",
            "drm_license_url", "badgeType", "prot"};
    static final Set<String> CIFRADOS = Set.of("uri", "referer", "user_agent", "origin", "web", "cookie", "agente", "headers",
            "check", "cdn_url", "check2", "drm_license_url");
    static final int MAX_DISPOSITIVOS = 3;
    static final long TOKEN_SEGUNDOS = 600;

    static class Usuario {
        String correo, password, plan, vencimiento;
        final Map<String, String> dispositivos = new LinkedHashMap<>(); // id -> modelo
    }

    static class Categoria {
        String tipo, nombre;
        final List<Map<String, Object>> canales = new ArrayList<>();
    }

    final Map<String, Usuario> usuarios = new LinkedHashMap<>();
    final List<Categoria> categorias = new ArrayList<>();
    byte[] clave, iv;
    String paquete, versionName, apk;
    int versionCode;
    final Path dir;
    final byte[] secretoJwt = new byte[32];
    final Set<String> cookies = ConcurrentHashMap.newKeySet();

    ApiServer(Path datos, Path dir) throws IOException {
        this.dir = dir;
        new SecureRandom().nextBytes(secretoJwt);
        Map<String, Object> ultimo = null;
        for (String linea : Files.readAllLines(datos, StandardCharsets.UTF_8)) {
            linea = linea.strip();
            if (linea.isEmpty() || linea.startsWith("#")) continue;
            String[] p = linea.split("\\s*\\|\\s*");
            switch (p[0]) {
                case "clave": clave = Base64.getDecoder().decode(p[1]); iv = Base64.getDecoder().decode(p[2]); break;
                case "version": paquete = p[1]; versionCode = Integer.parseInt(p[2]); versionName = p[3]; apk = p[4]; break;
                case "usuario": {
                    Usuario u = new Usuario();
                    u.correo = p[1]; u.password = p[2]; u.plan = p[3]; u.vencimiento = p[4];
                    usuarios.put(u.correo, u);
                    break;
                }
                case "dispositivo": usuarios.get(p[1]).dispositivos.put(p[2], p[3]); break;
                case "categoria": {
                    Categoria c = new Categoria();
                    c.tipo = p[1]; c.nombre = p[2];
                    categorias.add(c);
                    break;
                }
                case "canal": case "episodio": {
                    Map<String, Object> canal = new LinkedHashMap<>();
                    for (String campo : CAMPOS) canal.put(campo, "");
                    for (int i = 1; i < p.length; i++) {
                        int igual = p[i].indexOf('=');
                        canal.put(p[i].substring(0, igual), p[i].substring(igual + 1));
                    }
                    canal.put("temporada", new ArrayList<Map<String, Object>>());
                    if (p[0].equals("canal")) {
                        categorias.get(categorias.size() - 1).canales.add(canal);
                        ultimo = canal;
                    } else {
                        @SuppressWarnings("unchecked") List<Map<String, Object>> temporada = (List<Map<String, Object>>) ultimo.get("temporada");
                        temporada.add(canal);
                    }
                    break;
                }
                default: throw new IOException("Línea desconocida en " + datos + ": " + linea);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path datos = Paths.get(args.length > 0 ? args[0] : "stubs/data.txt");
        Path dir = Paths.get(System.getProperty("stub.dir", "target/host"));
        Files.createDirectories(dir);
        Files.deleteIfExists(dir.resolve("access.log"));
        Files.deleteIfExists(dir.resolve("security.log"));
        ApiServer api = new ApiServer(datos, dir);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", dir.resolve("server.p12").toString()))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", api::atender);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("ApiServer listo en 443 y 80 con " + datos);
    }

    // ---------------------------------------------------------------- peticiones

    void atender(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String ruta = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            byte[] cuerpo = ex.getRequestBody().readAllBytes();
            Map<String, String> f = form(new String(cuerpo, StandardCharsets.UTF_8));
            registrar("access.log", ex.getRequestMethod() + " " + host + ex.getRequestURI()
                    + " xauthorization=" + ex.getRequestHeaders().getFirst("xauthorization")
                    + " hdntl=" + ex.getRequestHeaders().getFirst("Hdntl")
                    + " user-agent=" + ex.getRequestHeaders().getFirst("User-Agent")
                    + " x-canal=" + ex.getRequestHeaders().getFirst("X-Canal")
                    + " form=" + f);
            synchronized (this) {
                responder(ex, host, ruta, q, f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            enviar(ex, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    void responder(HttpExchange ex, String host, String ruta, Map<String, String> q, Map<String, String> f) throws Exception {
        String nombre = ruta.substring(ruta.lastIndexOf('/') + 1);
        if (ruta.startsWith("/media/")) { media(ex, host, nombre, q); return; }
        if (ruta.startsWith("/lista/")) {
            Usuario u = usuarios.get(q.getOrDefault("correo", ""));
            if (u == null || vencido(u)) { json(ex, 403, mapa("message", "sin_acceso")); return; }
            json(ex, 200, catalogo(nombre.replace(".json", "")));
            return;
        }
        switch (nombre) {
            case "list.json": json(ex, 200, catalogo("tv")); return;
            case "movies.json": json(ex, 200, catalogo("movies")); return;
            case "series.json": json(ex, 200, catalogo("series")); return;
            case "validarusuario.php": json(ex, 200, mapa("response", mapa("message", login(f)))); return;
            case "sesiones_activas_api.php": {
                List<Object> sesiones = new ArrayList<>();
                Usuario u = usuarios.get(q.getOrDefault("correo", ""));
                if (u != null && !u.dispositivos.isEmpty()) {
                    Map<String, Object> sesion = new LinkedHashMap<>();
                    int i = 1;
                    for (Map.Entry<String, String> d : u.dispositivos.entrySet()) {
                        sesion.put("id_dispositivo" + i, d.getKey());
                        sesion.put("device_name" + i++, d.getValue());
                    }
                    sesiones.add(sesion);
                }
                json(ex, 200, sesiones);
                return;
            }
            case "eliminar_device.php": {
                boolean eliminado = false;
                for (Usuario u : usuarios.values()) eliminado |= u.dispositivos.remove(f.getOrDefault("id", "")) != null;
                json(ex, eliminado ? 200 : 404, mapa("response", mapa("message", eliminado ? "dispositivo_eliminado" : "dispositivo_no_encontrado")));
                return;
            }
            case "eliminar_dispositivo.php": {
                Usuario u = usuarios.get(f.getOrDefault("usuario", ""));
                boolean eliminado = u != null && u.dispositivos.remove(f.getOrDefault("id_dispositivo", "")) != null;
                json(ex, eliminado ? 200 : 404, mapa("success", eliminado));
                return;
            }
            case "user_on.php": {
                Usuario u = usuarios.get(f.getOrDefault("email", ""));
                if (u == null) { json(ex, 200, mapa("success", false, "message", "Usuario no encontrado")); return; }
                List<Object> lista = new ArrayList<>();
                u.dispositivos.forEach((id, modelo) -> lista.add(mapa("email", u.correo, "modelo_id", modelo, "android_id", id)));
                json(ex, 200, mapa("success", true, "users", lista));
                return;
            }
            case "datos_cuenta.php": json(ex, 200, mapa("response", cuenta(f))); return;
            case "registrar_log.php":
                registrar("security.log", f.get("motivo") + " | " + f.get("email") + " | " + f.get("android_id") + " | " + f.get("modelo"));
                json(ex, 200, mapa("success", true));
                return;
            case "update.php": {
                boolean nueva = f.getOrDefault("paquete", "").equals(paquete) && versionCode > entero(f.get("versioncode"));
                json(ex, 200, nueva ? mapa("response", "desactualizado", "url", "http://api.service.example/media/" + apk, "versionname", versionName)
                        : mapa("response", "actualizado"));
                return;
            }
            case "cookie.php": {
                String valor = "hdntl=exp=" + (ahora() + TOKEN_SEGUNDOS) + "~hmac=" + firma(String.valueOf(System.nanoTime()));
                cookies.add(valor);
                json(ex, 200, List.of(mapa("value", valor)));
                return;
            }
            case "token.php": {
                String cabecera = b64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
                String carga = b64url("{\"sub\":\"" + q.getOrDefault("canal", "canal") + "\",\"exp\":" + (ahora() + TOKEN_SEGUNDOS) + "}");
                json(ex, 200, mapa("bearerToken", "Bearer " + cabecera + "." + carga + "." + firma(cabecera + "." + carga)));
                return;
            }
            case "link.php": json(ex, 200, mapa("link", "https://lists.example/media/" + q.getOrDefault("file", ""))); return;
            case "pagina.php": {
                String html = "<html><body><video src=\"https://lists.example/media/" + q.getOrDefault("file", "") + "\"></video></body></html>";
                enviar(ex, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            default: json(ex, 404, mapa("message", "no_encontrado"));
        }
    }

    String login(Map<String, String> f) throws Exception {
        Usuario u = usuarios.get(f.getOrDefault("usuario", ""));
        if (u == null || !u.password.equals(f.get("password"))) return "usuario_incorrecto";
        if (vencido(u)) return "usuario_vencido";
        String id = f.getOrDefault("id", "");
        if (u.dispositivos.containsKey(id)) return "dispositivo_activo";
        if (u.dispositivos.size() >= MAX_DISPOSITIVOS) return "dispositivos_superados";
        u.dispositivos.put(id, f.getOrDefault("modelo", ""));
        return "success_login";
    }

    Map<String, Object> cuenta(Map<String, String> f) throws Exception {
        Usuario u = usuarios.get(f.getOrDefault("correo", ""));
        if (u == null || !u.dispositivos.containsKey(f.getOrDefault("id", ""))) return mapa("message", "dispositivo_eliminado");
        if (vencido(u)) return mapa("message", "usuario_vencido");
        String correo = URLEncoder.encode(u.correo, StandardCharsets.UTF_8);
        return mapa("message", "cuenta_activa",
                "lista_tv", cifrar("https://lists.example/lista/tv.json?correo=" + correo),
                "movies_tv", cifrar("https://lists.example/lista/movies.json?correo=" + correo),
                "series_tv", cifrar("https://lists.example/lista/series.json?correo=" + correo),
                "encrypted_IV", Base64.getEncoder().encodeToString(clave),
                "encrypted_IV2", Base64.getEncoder().encodeToString(iv),
                "plan", u.plan,
                "expiracion_cuenta", u.vencimiento);
    }

    boolean vencido(Usuario u) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(u.vencimiento).before(new Date());
    }

    /** The categories of one type, with the channel fields that the app decrypts encrypted. */
    List<Object> catalogo(String tipo) throws Exception {
        List<Object> lista = new ArrayList<>();
        for (Categoria c : categorias) {
            if (!c.tipo.equals(tipo)) continue;
            List<Object> canales = new ArrayList<>();
            for (Map<String, Object> canal : c.canales) canales.add(cifrarCanal(canal));
            lista.add(mapa("name", c.nombre, "mode", false, "lista", canales));
        }
        return lista;
    }

    Map<String, Object> cifrarCanal(Map<String, Object> canal) throws Exception {
        Map<String, Object> salida = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : canal.entrySet()) {
            Object valor = e.getValue();
            if (CIFRADOS.contains(e.getKey())) valor = cifrar((String) valor);
            if (valor instanceof List) {
                List<Object> temporada = new ArrayList<>();
                for (Object episodio : (List<?>) valor) {
                    @SuppressWarnings("unchecked") Map<String, Object> ep = (Map<String, Object>) episodio;
                    temporada.add(cifrarCanal(ep));
                }
                valor = temporada;
            }
            salida.put(e.getKey(), valor);
        }
        return salida;
    }

    // ---------------------------------------------------------------- media

    void media(HttpExchange ex, String host, String nombre, Map<String, String> q) throws Exception {
        if (host.endsWith("media-auth.example") && !xauthValida(ex.getRequestHeaders().getFirst("xauthorization"))) {
            enviar(ex, 403, "text/plain", "xauthorization invalida".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (q.containsKey("hdntl") && !cookies.contains(String.valueOf(ex.getRequestHeaders().getFirst("Hdntl")))) {
            enviar(ex, 403, "text/plain", "hdntl invalido".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (q.containsKey("token") && !jwtValido(q.get("token"))) {
            enviar(ex, 403, "text/plain", "token invalido".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String base = nombre.contains(".") ? nombre.substring(0, nombre.lastIndexOf('.')) : nombre;
        if (nombre.endsWith(".m3u8")) {
            String lista = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\n" + base + ".aac\n#EXT-X-ENDLIST\n";
            enviar(ex, 200, "application/vnd.apple.mpegurl", lista.getBytes(StandardCharsets.UTF_8));
        } else if (nombre.endsWith(".aac")) {
            enviar(ex, 200, "audio/aac", adts());
        } else if (nombre.endsWith(".mpd")) {
            String mpd = "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT2S\""
                    + " minBufferTime=\"PT1S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">\n <Period>\n"
                    + "  <AdaptationSet mimeType=\"video/mp4\">\n   <Representation id=\"1\" bandwidth=\"100000\" codecs=\"avc1.42c00d\" width=\"320\" height=\"180\">\n"
                    + "    <BaseURL>" + base + ".mp4</BaseURL>\n   </Representation>\n  </AdaptationSet>\n </Period>\n</MPD>\n";
            enviar(ex, 200, "application/dash+xml", mpd.getBytes(StandardCharsets.UTF_8));
        } else if (nombre.endsWith(".png")) {
            BufferedImage imagen = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = imagen.createGraphics();
            g.setColor(new Color(base.hashCode() & 0xFFFFFF)); // one colour per name
            g.fillRect(0, 0, 16, 9);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(imagen, "png", png);
            enviar(ex, 200, "image/png", png.toByteArray());
        } else if (nombre.endsWith(".mp4")) {
            enviar(ex, 200, "video/mp4", mp4());
        } else if (nombre.equals(apk) && Files.exists(dir.resolve(apk))) {
            enviar(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(dir.resolve(apk)));
        } else {
            enviar(ex, 404, "text/plain", "no encontrado".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Two seconds of ADTS frames (AAC-LC, 44.1 kHz, mono, 1024 samples each) with a zero payload. */
    static byte[] adts() {
        int largo = 15;
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        for (int i = 0; i < 86; i++) {
            salida.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (largo >> 11)), (byte) (largo >> 3), (byte) (((largo & 7) << 5) | 0x1F), (byte) 0xFC});
            salida.writeBytes(new byte[largo - 7]);
        }
        return salida.toByteArray();
    }

    /** An MP4 file with one AAC-LC track (44.1 kHz, mono) of one two-second sample with a zero payload. */
    static byte[] mp4() {
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        byte[] mdat = caja("mdat", new byte[16]);
        byte[] moov = moov(0);
        return unir(ftyp, moov(ftyp.length + moov.length + 8), mdat);
    }

    static byte[] moov(int desplazamientoMuestra) {
        int escala = 44100, duracion = 2 * escala;
        byte[] esds = caja("esds", new byte[] {0, 0, 0, 0, 0x03, 22, 0, 1, 0, 0x04, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x05, 2, 0x12, 0x08});
        byte[] mp4a = caja("mp4a", ByteBuffer.allocate(28).putShort(6, (short) 1).putShort(16, (short) 1).putShort(18, (short) 16).putInt(24, escala << 16).array(), esds);
        byte[] stbl = caja("stbl", caja("stsd", ByteBuffer.allocate(8).putInt(4, 1).array(), mp4a),
                caja("stts", ByteBuffer.allocate(16).putInt(4, 1).putInt(8, 1).putInt(12, duracion).array()),
                caja("stsc", ByteBuffer.allocate(20).putInt(4, 1).putInt(8, 1).putInt(12, 1).putInt(16, 1).array()),
                caja("stsz", ByteBuffer.allocate(12).putInt(4, 16).putInt(8, 1).array()),
                caja("stco", ByteBuffer.allocate(12).putInt(4, 1).putInt(8, desplazamientoMuestra).array()));
        byte[] mdia = caja("mdia", caja("mdhd", ByteBuffer.allocate(24).putInt(12, escala).putInt(16, duracion).array()),
                caja("hdlr", ByteBuffer.allocate(25).putInt(8, 0x736F756E).array()), // "soun"
                caja("minf", caja("smhd", new byte[8]), stbl));
        byte[] tkhd = caja("tkhd", ByteBuffer.allocate(84).putInt(0, 7).putInt(12, 1).putInt(20, duracion).array());
        return caja("moov", caja("mvhd", ByteBuffer.allocate(100).putInt(12, escala).putInt(16, duracion).putInt(96, 2).array()), caja("trak", tkhd, mdia));
    }

    static byte[] caja(String tipo, byte[]... partes) {
        byte[] cuerpo = unir(partes);
        return unir(ByteBuffer.allocate(4).putInt(cuerpo.length + 8).array(), tipo.getBytes(StandardCharsets.US_ASCII), cuerpo);
    }

    static byte[] unir(byte[]... partes) {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        for (byte[] parte : partes) salida.writeBytes(parte);
        return salida.toByteArray();
    }

    /** "cifrado(correo)|cifrado(android_id)" of a user whose account is active on that device. */
    boolean xauthValida(String valor) {
        try {
            String[] partes = valor.split("\\|");
            Usuario u = usuarios.get(descifrar(partes[0]));
            return u != null && !vencido(u) && u.dispositivos.containsKey(descifrar(partes[1]));
        } catch (Exception e) {
            return false;
        }
    }

    boolean jwtValido(String jwt) throws Exception {
        String[] partes = jwt.split("\\.");
        if (partes.length != 3 || !firma(partes[0] + "." + partes[1]).equals(partes[2])) return false;
        String carga = new String(Base64.getUrlDecoder().decode(partes[1]), StandardCharsets.UTF_8);
        long exp = Long.parseLong(carga.replaceAll(".*\"exp\":(\\d+).*", "$1"));
        return exp > ahora();
    }

    // ---------------------------------------------------------------- utilidades

    String cifrar(String texto) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(clave, "AES"), new IvParameterSpec(iv));
        return Base64.getEncoder().encodeToString(c.doFinal(texto.getBytes(StandardCharsets.UTF_8)));
    }

    String descifrar(String texto) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(clave, "AES"), new IvParameterSpec(iv));
        return new String(c.doFinal(Base64.getMimeDecoder().decode(texto)), StandardCharsets.UTF_8);
    }

    String firma(String datos) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretoJwt, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(datos.getBytes(StandardCharsets.UTF_8)));
    }

    static String b64url(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static long ahora() {
        return System.currentTimeMillis() / 1000;
    }

    static int entero(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    synchronized void registrar(String archivo, String linea) throws IOException {
        Files.writeString(dir.resolve(archivo), linea + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static Map<String, String> form(String datos) {
        Map<String, String> m = new LinkedHashMap<>();
        if (datos == null || datos.isEmpty()) return m;
        for (String par : datos.split("&")) {
            int igual = par.indexOf('=');
            if (igual < 0) continue;
            m.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static Map<String, Object> mapa(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static void json(HttpExchange ex, int codigo, Object valor) throws IOException {
        StringBuilder sb = new StringBuilder();
        escribir(sb, valor);
        enviar(ex, codigo, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void escribir(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                escribir(sb, String.valueOf(e.getKey()));
                sb.append(':');
                escribir(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                sb.append(sep);
                escribir(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof Boolean || v instanceof Number) {
            sb.append(v);
        } else {
            sb.append('"');
            for (char c : String.valueOf(v).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    static void enviar(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }
}
