/*
 * Runs separate checks of the device environment: a VPN transport, installed capture or proxy
 * apps, fixed server file paths, JVM proxy settings and emulator signs. Each check returns a
 * result from platform APIs or file existence. detectFullReason runs them in a fixed priority and
 * returns the first matching message, or null if none match. The functions share no state, so
 * every call reads PackageManager, ConnectivityManager, Build fields or the file system again.
 */
package com.solmedor.androidtv

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import com.solmedor.androidtv.Utils.AntiFrida

import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI

/**
 * A true result means the currently active network is a VPN; other networks are not inspected.
 */
fun isVpnActive(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // On API 23 and later, having no active network or no capabilities counts as no VPN.
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    } else {
        val networkInfo = cm.activeNetworkInfo
        // With no active network, networkInfo is null, so null == TYPE_VPN gives false.
        networkInfo?.type == ConnectivityManager.TYPE_VPN
    }
}
fun isSnifferAppInstalled(context: Context): Boolean {

    val detectedPackages = arrayOf(
        "org.wireshark.android",
        "com.xk72.charles",
        "com.telerik.fiddler",
        "com.portswigger.android.burp",
        "app.greyshirts.sslcapture",
        "com.guoshi.httpcanary",
        "jp.co.taosoftware.android.packetcapture",
        "org.proxydroid",
        "com.mobiwol.packetcapture",
        "com.kaitensoft.tcpiptool",
        "com.minhui.networkcapture",
        "com.tech.httptoolkit.android.v1",
        "com.minhui.networkcapture.pro",
        "tech.httptoolkit.android.v1",
        "com.emanuelef.remote_capture",
        "com.reqable.android",
        "com.system.networkcapture",
        "com.tcpdump.android",
        "com.android.monitor",
        "com.metasploit.server",
        "com.egorovandreyrm.pcapremote",
        "com.minhui.wifianalyzer",
        "com.evbadroid.proxymon",
        "com.evbadroid.tpacketcapture",
        "com.packagesniffer",
        "com.reqable.android.debug",
        "com.charlesproxy.charles",
        "com.fiddler.everywhere"
    )

    // Stops at the first installed match, so the cost is at most one PackageManager lookup per
    // listed name.
    for (packageName in detectedPackages) {
        if (isPackageInstalled(packageName, context)) {
            return true
        }
    }

    return false
}

private fun isPackageInstalled(packageName: String, context: Context): Boolean {
    return try {
        // The returned info is ignored; only whether NameNotFoundException is thrown matters. On
        // Android 11 and later, a package the manifest's visibility rules do not expose reads as
        // not installed.
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

fun isFridaPresent(): Boolean {
    val fridaPaths = arrayOf(
        "/data/local/tmp/frida-server",
        "/data/local/tmp/re.frida.server",
        "/system/bin/frida-server",
        "/system/xbin/frida-server"
    )
    for (path in fridaPaths) {
        // Only these exact paths are checked; a server under another name or path is not seen.
        if (File(path).exists()) return true
    }
    return false
}

fun isProxyActive(): Boolean {
    return try {
        // The order is: system property first, then the default ProxySelector, then the host and
        // port property pair.
        val httpProxyHost = System.getProperty("http.proxyHost")

        if (httpProxyHost != null && httpProxyHost.isNotEmpty()) {
            // Proxy configurado vía propiedades del sistema
            return true
        }

        // Comprobar también con ProxySelector
        val proxySelector = ProxySelector.getDefault()
        // The selector decides per URI; a list holding only DIRECT means no proxy for this http
        // address.
        val proxyList = proxySelector.select(URI.create("http://www.google.com"))

        for (proxy in proxyList) {
            if (proxy.type() != Proxy.Type.DIRECT) {
                // A non-direct entry counts only if it carries an address. Any exception,
                // including from this cast, makes the whole check return false through the catch.
                val addr = proxy.address() as InetSocketAddress?
                if (addr != null) {
                    // Proxy real detectado
                    return true
                }
            }
        }

        // Si tenía proxyHost y proxyPort, también es sospechoso
        if (System.getProperty("http.proxyHost") != null && System.getProperty("http.proxyPort") != null) {
            return true
        }

        false

    } catch (e: Exception) {
        false
    }
}


fun getDetectedSnifferApp(context: Context): String? {
    // This list is isSnifferAppInstalled's list plus one extra entry, so this can name an app while
    // isSnifferAppInstalled returns false.
    val detectedPackages = arrayOf(
        "org.wireshark.android",
        "com.xk72.charles",
        "com.telerik.fiddler",
        "com.portswigger.android.burp",
        "app.greyshirts.sslcapture",
        "com.guoshi.httpcanary",
        "jp.co.taosoftware.android.packetcapture",
        "org.proxydroid",
        "com.mobiwol.packetcapture",
        "com.kaitensoft.tcpiptool",
        "com.minhui.networkcapture",
        "com.tech.httptoolkit.android.v1",
        "com.minhui.networkcapture.pro",
        "tech.httptoolkit.android.v1",
        "com.emanuelef.remote_capture",
        "com.reqable.android",
        "com.system.networkcapture",
        "com.tcpdump.android",
        "com.android.monitor",
        "com.metasploit.server",
        "com.egorovandreyrm.pcapremote",
        "com.minhui.wifianalyzer",
        "com.evbadroid.proxymon",
        "com.evbadroid.tpacketcapture",
        "com.packagesniffer",
        "com.reqable.android.debug",
        "com.charlesproxy.charles",
        "com.fiddler.everywhere",

        "com.chaozhuo.gameassistant"
    )

    val pm = context.packageManager

    // Returns on the first installed package in list order, so at most one app is ever named.
    for (pkg in detectedPackages) {
        try {
            pm.getPackageInfo(pkg, 0)
            return try {
                val appInfo = pm.getApplicationInfo(pkg, 0)
                // Prefers the user-visible label; if the label lookup throws, the package name is
                // returned instead.
                pm.getApplicationLabel(appInfo).toString()
            } catch (e: Exception) {
                // NameNotFoundException moves on to the next name, but any other exception from
                // getPackageInfo propagates to the caller.
                pkg
            }
        } catch (_: PackageManager.NameNotFoundException) {
        }
    }

    return null
}

/**
 * Detección más estricta de emulador de PC (BlueStacks, NoxPlayer, etc.)
 */
fun isPcEmulatorStrong(): Boolean {
    val emulatorPaths = arrayOf(
        "/dev/socket/qemud",
        "/dev/qemu_pipe"
    )
    val androidPaths = arrayOf(
        "/storage/emulated/0/windows/BstSharedFolder",
        "/storage/emulated/0/Android/data/com.bluestacks",
        "/storage/emulated/0/Android/data/com.bignox.app",
        "/storage/emulated/0/Android/data/com.nox.mopen.app",
        "/storage/emulated/0/Android/data/com.vphone.launcher"
    )
    // Any one existing path is enough to return true before the Build checks run.
    for (path in emulatorPaths) if (File(path).exists()) return true
    for (path in androidPaths) if (File(path).exists()) return true

    if (Build.HARDWARE != null) {
        val hardware = Build.HARDWARE.lowercase()
        // Lowercasing first makes the substring match case-insensitive.
        if (hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("qemu")) return true
    }

    if (Build.SUPPORTED_ABIS != null) {
        val abis = Build.SUPPORTED_ABIS
        var hasX86 = false
        var hasArm = false
        for (abi in abis) {
            if (abi.contains("x86")) hasX86 = true
            if (abi.contains("arm")) hasArm = true
        }
        // Substring match: ["x86_64", "x86", "arm64-v8a"] sets both flags and returns true, while
        // ["arm64-v8a", "armeabi-v7a"] alone returns false.
        if (hasX86 && hasArm) return true
    }

    return false
}

/**
 * Non-Samsung manufacturers always give false.
 */
fun isFakeSamsung(): Boolean {
    if (Build.MANUFACTURER == null || Build.MODEL == null) return false
    val manufacturer = Build.MANUFACTURER.lowercase()
    if (manufacturer.contains("samsung")) {
        // Any Samsung build below API 26 returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        // Because API levels below 26 have already returned, this catches only SM- models on API
        // 26 or 27. Example: an SM- model on API 27 gives true, and the same model on API 28 gives
        // false.
        if (Build.MODEL.startsWith("SM-") && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true
    }
    return false
}

fun isRunningOnEmulator(): Boolean {
    return isPcEmulatorStrong() || isFakeSamsung()
}

/**
 * Devuelve el motivo principal de la detección para mostrar directamente.
 */
fun detectFullReason(context: Context): String? {
    // Uses the longer list, so the sniffer message can appear even when isSnifferAppInstalled is
    // false. As the first check, it also wins over every other cause.
    val sniffer = getDetectedSnifferApp(context)
    if (sniffer != null) return "Intento con $sniffer"
    if (isRunningOnEmulator()) return "Intento con Emulador"
    if (isVpnActive(context)) return "Intento con VPN"
    // The suffixes 1 and 2 tell apart which Frida check fired; the file-path check runs only when
    // detectaFrida returns false.
    if (AntiFrida.detectaFrida()) return "Intento con Frida 1"
    if (isFridaPresent()) return "Intento con Frida 2"
    if (isProxyActive()) return "Intento con Proxy"
    // Null only after every check has run and none matched.
    return null
}
