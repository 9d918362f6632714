// Stand-in for the carrier app's document bridge (https://api.bridge.example/api/firestore/ in
// CarrierRepository), which can't be had here. It keeps Firestore-like documents in memory and
// serves them over HTTP on 127.0.0.1, as the repository reads and writes them: GET a document
// (404 when absent) or a collection's documents, PATCH a document with flat JSON fields, merged
// in as typed values. A seed file (document path -> flat fields) fills it at start.
package bridge

import com.android.okhttp.HttpHandler
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.TreeMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BridgeServer(port: Int = 0, seed: File? = null) {
    // Document path -> its typed fields ({"bids": {"integerValue": "2"}}), listed in path order.
    private val documents = TreeMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}$PREFIX"

    init {
        // The JVM's own HttpURLConnection, which serves http: URLs under Robolectric, refuses
        // PATCH; a phone's is Android's OkHttp, which android-all carries: this JVM gets that one.
        runCatching { URL.setURLStreamHandlerFactory { protocol -> if (protocol == "http") HttpHandler() else null } }
        if (seed != null) {
            val all = JSONObject(seed.readText())
            all.keys().forEach { path -> patch(path, all.getJSONObject(path)) }
        }
        server.createContext(PREFIX) { exchange -> exchange.use { handle(it) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun stop() = server.stop(0)

    // The document's typed fields, or null when it doesn't exist.
    @Synchronized
    fun fields(path: String): JSONObject? = documents[path.trim('/')]?.let { JSONObject(it.toString()) }

    @Synchronized
    fun patch(path: String, values: JSONObject) {
        val fields = documents.getOrPut(path.trim('/')) { JSONObject() }
        values.keys().forEach { key -> fields.put(key, typed(values.get(key))) }
    }

    private fun typed(value: Any): JSONObject = when (value) {
        is Boolean -> JSONObject().put("booleanValue", value)
        is Int, is Long -> JSONObject().put("integerValue", value.toString())
        is Number -> JSONObject().put("doubleValue", value.toDouble())
        else -> JSONObject().put("stringValue", value.toString())
    }

    @Synchronized
    private fun document(path: String): JSONObject? =
        fields(path)?.let { JSONObject().put("name", path).put("fields", it) }

    // The documents directly in the collection, not those of its documents' sub-collections.
    @Synchronized
    private fun collection(path: String): JSONArray {
        val depth = path.count { it == '/' } + 1
        return JSONArray(documents.keys.filter { it.startsWith("$path/") && it.count { c -> c == '/' } == depth }.map { document(it) })
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix(PREFIX).trim('/')
        val isCollection = path.split('/').size % 2 == 1
        val (code, body) = try {
            when {
                path.isEmpty() -> 404 to JSONObject().put("error", "no path")
                exchange.requestMethod == "GET" && isCollection -> 200 to JSONObject().put("documents", collection(path))
                exchange.requestMethod == "GET" -> document(path)?.let { 200 to it } ?: (404 to JSONObject().put("error", "$path not found"))
                exchange.requestMethod == "PATCH" && !isCollection -> {
                    patch(path, JSONObject(exchange.requestBody.bufferedReader(Charsets.UTF_8).readText()))
                    200 to document(path)!!
                }
                else -> 405 to JSONObject().put("error", "${exchange.requestMethod} $path is not served")
            }
        } catch (e: JSONException) {
            400 to JSONObject().put("error", e.message)
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        const val PREFIX = "/api/firestore/"
    }
}
