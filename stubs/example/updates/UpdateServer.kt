// Stand-in for the maker's update server (https://updates.example/), which can't be had here: serves
// the files of [root] by path on loopback, 404 for a missing file. [connect] is the module's
// connectionFactory: it points https://updates.example/ at this server.
package example.updates

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

class UpdateServer(private val root: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                val file = File(root, it.requestURI.path)
                if (!file.isFile) return@use it.sendResponseHeaders(404, -1)
                it.sendResponseHeaders(200, file.length())
                it.responseBody.use { body -> file.inputStream().use { input -> input.copyTo(body) } }
            }
        }
        start()
    }

    fun connect(url: String) = URL(url.replace("https://updates.example/", "http://127.0.0.1:${server.address.port}/"))
        .openConnection() as HttpURLConnection

    override fun close() = server.stop(0)
}
