package com.solmedor.androidtv;

import android.provider.Settings;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * The host's part, for the tests and the start: the server's stand-in running (once per JVM), an
 * ANDROID_ID, and a provider for AES/CBC/PKCS7Padding where the JVM lacks it.
 */
final class Host {
    static final String ANDROID_ID = "a1b2c3d4e5f60718";
    static final Path DIR = Paths.get("target/host");

    private Host() {
    }

    static void setUp() throws Exception {
        startServer();
        // Robolectric gives each test a new Application: the process-wide SessionManager starts anew too.
        Field instance = SessionManager.class.getDeclaredField("instancia");
        instance.setAccessible(true);
        instance.set(null, null);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        try {
            Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** System properties are the JVM's own, so every Robolectric sandbox sees the one server. */
    private static synchronized void startServer() throws Exception {
        if (System.getProperty("stub.server") != null) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "-Dstub.dir=" + DIR, "stubs/server/ApiServer.java", "stubs/data.txt")
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long limit = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
                break;
            } catch (Exception e) {
                if (!server.isAlive() || System.currentTimeMillis() > limit) throw new IllegalStateException("server did not start", e);
                Thread.sleep(200);
            }
        }
        System.setProperty("stub.server", "started");
    }

    /** Runs the main looper until the condition holds, for answers that arrive from the network. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long limit = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > limit) throw new AssertionError("condition not met in time");
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** Lines that the server wrote to one of its logs (access.log, security.log); unchecked, for await's conditions. */
    static String log(String name) {
        Path file = DIR.resolve(name);
        try {
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
