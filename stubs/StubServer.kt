// Stand-in for the servers the app reaches over HTTPS, which cannot be had here: one HTTPS server
// on port 443 of this machine answers for panel.example and school-panel.example (Panel.kt),
// files.example and catalogue-host.example (Media.kt) and updates.example (the update files of
// stubs/updates). The host names reach it through the hosts file stubs/hosts (jdk.net.hosts.file)
// and its certificate, made at build time, through the trust store target/stubs/trust.p12; both
// are set in surefire's configuration (pom.xml), which also starts this server once per test JVM
// as a JUnit listener, so the tests and the Start command have it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StubServer : RunListener() {
    override fun testRunStarted(description: Description?) = start()

    companion object {
        /** The stubs folder (data the servers hold) and the run's own data (what they keep). */
        val dir = File(System.getProperty("stubs.dir", "stubs"))
        val data = File(System.getProperty("stubs.data", "target/stubs/data"))

        /** Starts the server once per JVM (the flag is a system property, shared by every class loader). */
        @Synchronized
        fun start() {
            if (System.getProperty("stubs.up") != null) return
            data.deleteRecursively(); data.mkdirs()
            val pass = System.getProperty("stubs.keypass", "stubs-only").toCharArray()
            val ks = KeyStore.getInstance("PKCS12")
            FileInputStream(System.getProperty("stubs.keystore", "target/stubs/server.p12")).use { ks.load(it, pass) }
            // SunJSSE by name: Robolectric may put Conscrypt first among the providers.
            val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, pass) }
            val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
            val server = bind()
            server.httpsConfigurator = HttpsConfigurator(ssl)
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stubs").apply { isDaemon = true } }
            server.createContext("/") { ex -> ex.use { route(it) } }
            server.start()
            System.setProperty("stubs.up", "${server.address}")
        }

        /** Port 443 of the loopback; another run on this machine may hold it for a while. */
        private fun bind(): HttpsServer {
            val addr = InetSocketAddress(InetAddress.getLoopbackAddress(), 443)
            repeat(600) { i ->
                try { return HttpsServer.create(addr, 50) } catch (_: BindException) {
                    if (i == 0) System.err.println("stubs: port 443 is taken, waiting for it")
                    Thread.sleep(1000)
                }
            }
            return HttpsServer.create(addr, 50)
        }

        private fun route(ex: HttpExchange) {
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            val path = ex.requestURI.path
            // The access log, for a look at what the app asked.
            synchronized(this) {
                File(data, "access.log").appendText("${ex.requestMethod} $host ${ex.requestURI} " +
                    (ex.requestHeaders.getFirst("Range") ?: "") + "\n")
            }
            try {
                when {
                    host in Panel.HOSTS && path == "/panel/api.php" -> Panel.handle(ex)
                    host in Media.HOSTS && path == "/panel/media.php" -> Media.handle(ex)
                    host == "updates.example" && path.startsWith("/panel/") ->
                        sendFile(ex, File(dir, "updates/" + path.removePrefix("/panel/")))
                    else -> send(ex, 404, "{\"ok\":false,\"error\":\"not_found\"}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                send(ex, 500, "{\"ok\":false,\"error\":\"server\"}")
            }
        }

        /** The query's parameters, decoded. */
        fun query(ex: HttpExchange): Map<String, String> =
            (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                    java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }

        fun send(ex: HttpExchange, code: Int, json: String) {
            val b = json.toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }

        /** A file with its length; "Range: bytes=N-" gets the rest from N (206). HEAD gets the headers only. */
        fun sendFile(ex: HttpExchange, f: File) {
            if (!f.isFile || f.name.startsWith(".") || ".." in f.path) return send(ex, 404, "{\"ok\":false,\"error\":\"not_found\"}")
            val len = f.length()
            val from = Regex("bytes=(\\d+)-").find(ex.requestHeaders.getFirst("Range").orEmpty())
                ?.groupValues?.get(1)?.toLong()?.takeIf { it < len }
            val h = ex.responseHeaders
            h.set("Content-Type", "application/octet-stream")
            h.set("Accept-Ranges", "bytes")
            if (ex.requestMethod == "HEAD") {
                h.set("Content-Length", "$len")
                ex.sendResponseHeaders(200, -1)
                return
            }
            if (from != null) {
                h.set("Content-Range", "bytes $from-${len - 1}/$len")
                ex.sendResponseHeaders(206, len - from)
            } else ex.sendResponseHeaders(200, len)
            ex.responseBody.use { out -> f.inputStream().use { it.skip(from ?: 0); it.copyTo(out) } }
        }

        fun sha256(f: File): String = MessageDigest.getInstance("SHA-256").digest(f.readBytes())
            .joinToString("") { "%02x".format(it) }
    }
}
