/*
 * Helpers shared by the repository and activity tests. startBridge builds and fills a server and
 * repoints carrier.bridgeUrl, and await turns callbacks from repository threads into a return
 * value. imageUri makes a picture file, and value and documents read the server's stored state
 * back.
 */
package com.evneno.carrier

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import bridge.BridgeServer
import java.io.File
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

// A fresh bridge stand-in on loopback with the given documents (path -> flat fields), the app
// pointed at it.
fun startBridge(documents: String = "{}"): BridgeServer {
    val server = BridgeServer()
    val all = JSONObject(documents)
    // Each key is a document path, and its object holds the flat fields that patch turns into
    // typed values.
    all.keys().forEach { server.patch(it, all.getJSONObject(it)) }
    System.setProperty("carrier.bridgeUrl", server.baseUrl)
    return server
}

// Runs the main looper until value() is there: results come back from the repository's threads.
fun <T : Any> await(value: () -> T?): T {
    // The budget is 15 s, checked every 10 ms. check throws IllegalStateException with "no result
    // in time".
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        check(System.currentTimeMillis() < end) { "no result in time" }
        Thread.sleep(10)
    }
}

// A small picture in the cache dir, as a camera or the gallery would hand it over.
fun imageUri(context: Context): Uri {
    // nanoTime keeps each call's file distinct.
    val file = File(context.cacheDir, "picture-${System.nanoTime()}.png")
    file.outputStream().use { Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
}

// A stored field's value as text, whatever its type; null when the field or document is absent.
fun BridgeServer.value(path: String, key: String): String? =
    fields(path)?.optJSONObject(key)?.let { it.get(it.keys().next()).toString() }

// The documents directly in a collection, as the bridge lists them.
fun BridgeServer.documents(collection: String): List<JSONObject> {
    // Reads over HTTP, so it sees the collection exactly as the app would.
    val list = JSONObject(java.net.URL(baseUrl + collection).readText()).getJSONArray("documents")
    return List(list.length()) { list.getJSONObject(it) }
}
