/*
 * Gives the carrier app its account, freight-load, quote, chat, referral, shipment and
 * update-check operations. Most of this goes through an HTTP bridge that stores documents in
 * Firestore-style collections, and the Firebase SDK is used only as a fallback for registration
 * and sign-in. Writes go through bridgePatch as flat JSON objects. Reads come back as documents
 * whose typed field wrappers are unpacked by bridgeString, bridgeLong, bridgeDouble and
 * bridgeBool. Network work runs on new threads, and each result is posted to the main looper
 * before a callback sees it. The signed-in id lives in private SharedPreferences and is read by
 * every watch and submit method, so login must come first for real data.
 */
package com.evneno.carrier

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class CarrierRepository(private val context: Context) {
    /**
     * Fixed at construction: if no FirebaseApp exists then, firestore stays null for this
     * instance's whole life, and every path that would fall back to the SDK reports failure
     * instead.
     */
    private val firebaseReady = FirebaseApp.getApps(context).isNotEmpty()
    private val firestore = if (firebaseReady) FirebaseFirestore.getInstance() else null
    /**
     * Holds the "userId" and "carrierName" keys, which saveSession writes and logout wipes;
     * MODE_PRIVATE keeps the file to this app.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("carrier-session", Context.MODE_PRIVATE)

    val isCloudEnabled: Boolean = true

    /**
     * Without a stored session every caller sees the id "demo-carrier", so watches and quotes
     * started before login query under that id.
     */
    fun currentUserId(): String = prefs.getString("userId", null)
        ?: "demo-carrier"

    /**
     * Falls back to the user id, e.g. "carrier-ab_at_x_com", when no non-blank name was saved at
     * sign-in.
     */
    fun carrierDisplayName(): String = prefs.getString("carrierName", null) ?: currentUserId()

    /**
     * True when a session id is stored, and also whenever no Firebase app was configured at
     * construction, whatever the session holds.
     */
    fun hasSignedInUser(): Boolean = prefs.getString("userId", null) != null || !firebaseReady

    private fun normalizeAccount(account: String): String {
        return account.trim().lowercase().replace(Regex("\\s+"), "")
    }

    private fun userDocId(email: String): String = "carrier-" + normalizeAccount(email).replace("@", "_at_").replace(".", "_")

    /**
     * Uses two separate edits. A blank carrierName leaves any previously saved name in place
     * rather than clearing it.
     */
    private fun saveSession(userId: String, carrierName: String = "") {
        prefs.edit().putString("userId", userId).apply()
        if (carrierName.isNotBlank()) {
            prefs.edit().putString("carrierName", carrierName).apply()
        }
    }

    /**
     * The base comes from the "carrier.bridgeUrl" system property or the built-in default. Leading
     * slashes are stripped from path, so "/loads" and "loads" resolve to the same URL.
     */
    private fun bridgeUrl(path: String): URL =
        URL(System.getProperty("carrier.bridgeUrl", "https://api.bridge.example/api/firestore/") + path.trimStart('/'))

    /**
     * Sends one request and returns the status code with the body text. On a non-2xx reply the
     * body comes from the error stream, or is "" when there is none. Connection and I/O failures
     * are thrown to the caller, which is why every caller wraps this in try.
     */
    private fun bridgeRequest(method: String, path: String, body: JSONObject? = null): Pair<Int, String> {
        val connection = bridgeUrl(path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Allows 12 s to connect and 20 s to read; a timeout surfaces as an exception from
            // responseCode or from the stream reads.
            connection.connectTimeout = 12000
            connection.readTimeout = 20000
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("X-ZyCamel-Token", "YOUR_BRIDGE_TOKEN")
            // Output is enabled only when there is a body, so GET requests send none.
            if (body != null) connection.doOutput = true
            if (body != null) {
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode is what sends the request and waits for the reply.
            val code = connection.responseCode
            val text = if (code in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            return code to text
        } finally {
            // Runs on success and on exception alike, so no connection is left open.
            connection.disconnect()
        }
    }

    /**
     * Builds a flat JSON object: Boolean, Int, Long and Double keep their JSON type, and Float is
     * widened to Double. Anything else, including nested maps or lists, is sent as its toString
     * text. The request is a PATCH to the document path carrying only the given keys.
     */
    private fun bridgePatch(path: String, values: Map<String, Any>): Pair<Int, String> {
        val body = JSONObject()
        values.forEach { (key, value) ->
            when (value) {
                is Boolean -> body.put(key, value)
                is Int -> body.put(key, value)
                is Long -> body.put(key, value)
                is Double -> body.put(key, value)
                is Float -> body.put(key, value.toDouble())
                else -> body.put(key, value.toString())
            }
        }
        return bridgeRequest("PATCH", path, body)
    }

    /**
     * Returns null for any non-2xx status, which callers treat as a missing document. A 2xx body
     * that is not a JSON object throws from the JSONObject constructor.
     */
    private fun bridgeGetDocument(path: String): JSONObject? {
        val (code, text) = bridgeRequest("GET", path)
        return if (code in 200..299) JSONObject(text) else null
    }

    /**
     * Unlike bridgeGetDocument, a non-2xx status throws with up to 120 characters of the reply, so
     * the polling watches report it through onError. A reply without a "documents" array yields an
     * empty list, and entries that are not objects are dropped.
     */
    private fun bridgeListDocuments(collection: String): List<JSONObject> {
        val (code, text) = bridgeRequest("GET", collection)
        if (code !in 200..299) throw IllegalStateException("Bridge list failed $code: ${text.take(120)}")
        val documents = JSONObject(text).optJSONArray("documents") ?: JSONArray()
        return List(documents.length()) { index -> documents.optJSONObject(index) }.filterNotNull()
    }

    /**
     * A null document, or one without a "fields" object, yields an empty JSONObject, so the typed
     * readers then return their fallbacks.
     */
    private fun bridgeFields(doc: JSONObject?): JSONObject = doc?.optJSONObject("fields") ?: JSONObject()

    /**
     * Keeps the last path segment of the document name: "a/b/loads/L1" gives "L1", and a missing
     * name gives "".
     */
    private fun bridgeDocId(doc: JSONObject): String = doc.optString("name").substringAfterLast("/")

    /**
     * Field values are wrapper objects keyed by type, and numbers and booleans are returned as
     * text: {"integerValue":"42"} gives "42" and {"booleanValue":true} gives "true". The fallback
     * applies only when the key is absent or holds another type, so an empty stringValue returns
     * "" and not the fallback.
     */
    private fun bridgeString(fields: JSONObject, key: String, fallback: String = ""): String {
        val value = fields.optJSONObject(key) ?: return fallback
        return when {
            value.has("stringValue") -> value.optString("stringValue", fallback)
            value.has("integerValue") -> value.optString("integerValue", fallback)
            value.has("doubleValue") -> value.optString("doubleValue", fallback)
            value.has("booleanValue") -> value.optBoolean("booleanValue").toString()
            else -> fallback
        }
    }

    /**
     * integerValue arrives as text and is parsed. doubleValue is truncated toward zero, so 3.9
     * gives 3. A stringValue that does not parse, such as "abc", gives the fallback.
     */
    private fun bridgeLong(fields: JSONObject, key: String, fallback: Long = 0L): Long {
        val value = fields.optJSONObject(key) ?: return fallback
        return when {
            value.has("integerValue") -> value.optString("integerValue").toLongOrNull() ?: fallback
            value.has("doubleValue") -> value.optDouble("doubleValue", fallback.toDouble()).toLong()
            value.has("stringValue") -> value.optString("stringValue").toLongOrNull() ?: fallback
            else -> fallback
        }
    }

    /**
     * Works like bridgeLong but without truncation: {"integerValue":"7"} gives 7.0, and a
     * stringValue "2.5" gives 2.5.
     */
    private fun bridgeDouble(fields: JSONObject, key: String, fallback: Double = 0.0): Double {
        val value = fields.optJSONObject(key) ?: return fallback
        return when {
            value.has("doubleValue") -> value.optDouble("doubleValue", fallback)
            value.has("integerValue") -> value.optString("integerValue").toDoubleOrNull() ?: fallback
            value.has("stringValue") -> value.optString("stringValue").toDoubleOrNull() ?: fallback
            else -> fallback
        }
    }

    /**
     * A stringValue counts as true only for "true" in any letter case; any other text gives false
     * even when the fallback is true.
     */
    private fun bridgeBool(fields: JSONObject, key: String, fallback: Boolean = false): Boolean {
        val value = fields.optJSONObject(key) ?: return fallback
        return when {
            value.has("booleanValue") -> value.optBoolean("booleanValue", fallback)
            value.has("stringValue") -> value.optString("stringValue").equals("true", ignoreCase = true)
            else -> fallback
        }
    }

    // Repeats the poll every intervalMs until the returned registration is removed.
    private fun bridgePolling(intervalMs: Long = 60_000L, poll: () -> Unit): ListenerRegistration {
        // Both the first run and the repeats are scheduled on the main looper's handler.
        val handler = Handler(Looper.getMainLooper())
        val stopped = AtomicBoolean(false)
        val run = CarrierRepositoryBridgePollingRunnable(stopped, handler, intervalMs, poll)
        // The first poll is queued at once rather than after intervalMs.
        handler.post(run)
        // Removing the registration sets the stopped flag handed to the runnable and removes its
        // pending posts from the handler.
        return ListenerRegistration {
            stopped.set(true)
            handler.removeCallbacks(run)
        }
    }

    /**
     * Builds a FreightLoad from a bridge document, using display defaults such as "Unknown route"
     * or "Not uploaded" for absent fields and "" for the rest. For the cargo photo status and
     * image, the paymentVoucher fields serve as fallbacks. For example, a document with only
     * paymentVoucherStatus "Uploaded" gives cargoPhotoStatus "Uploaded". A missing bids count
     * becomes 0, and a missing createdAtMs becomes 0, which sorts such loads last in descending
     * order.
     */
    private fun bridgeLoadFromDocument(doc: JSONObject): FreightLoad {
        val f = bridgeFields(doc)
        return FreightLoad(
            id = bridgeDocId(doc),
            route = bridgeString(f, "route", "Unknown route"),
            cargo = bridgeString(f, "cargo", "Unknown cargo"),
            pickup = bridgeString(f, "pickup", "Not set"),
            budget = bridgeString(f, "budget", "Open bid"),
            status = bridgeString(f, "status", "Bidding"),
            bids = bridgeLong(f, "bids").toInt(),
            cargoName = bridgeString(f, "cargoName"),
            weightKg = bridgeString(f, "weightKg"),
            distanceKm = bridgeString(f, "distanceKm"),
            lengthCm = bridgeString(f, "lengthCm"),
            widthCm = bridgeString(f, "widthCm"),
            heightCm = bridgeString(f, "heightCm"),
            pieces = bridgeString(f, "pieces"),
            packageType = bridgeString(f, "packageType"),
            volumeCbm = bridgeString(f, "volumeCbm"),
            originCountry = bridgeString(f, "originCountry"),
            originCity = bridgeString(f, "originCity"),
            originDetailAddress = bridgeString(f, "originDetailAddress"),
            destinationCountry = bridgeString(f, "destinationCountry"),
            destinationCity = bridgeString(f, "destinationCity"),
            destinationDetailAddress = bridgeString(f, "destinationDetailAddress"),
            orderType = bridgeString(f, "orderType"),
            loadReviewStatus = bridgeString(f, "loadReviewStatus"),
            createdAtMs = bridgeLong(f, "createdAtMs"),
            cargoPhotoStatus = bridgeString(f, "cargoPhotoStatus", bridgeString(f, "paymentVoucherStatus", "Not uploaded")),
            cargoPhotoImageBase64 = bridgeString(f, "cargoPhotoImageBase64", bridgeString(f, "paymentVoucherImageBase64")),
            selectedCarrierId = bridgeString(f, "selectedCarrierId"),
            shipmentStatus = bridgeString(f, "shipmentStatus"),
            driverLocation = bridgeString(f, "driverLocation"),
            driverLat = bridgeString(f, "driverLat"),
            driverLng = bridgeString(f, "driverLng"),
            shipperPaymentProofStatus = bridgeString(f, "shipperPaymentProofStatus", "Not uploaded"),
            pickupProofStatus = bridgeString(f, "pickupProofStatus", "Not uploaded"),
            pickupProofImageBase64 = bridgeString(f, "pickupProofImageBase64"),
            deliveryProofStatus = bridgeString(f, "deliveryProofStatus", "Not uploaded"),
            deliveryProofImageBase64 = bridgeString(f, "deliveryProofImageBase64"),
            deliveryReviewStatus = bridgeString(f, "deliveryReviewStatus"),
            selectedFinalAmount = bridgeString(f, "selectedFinalAmount"),
            shipperRating = bridgeString(f, "shipperRating"),
            shipperReview = bridgeString(f, "shipperReview")
        )
    }

    /**
     * The input checks run synchronously on the caller's thread. Everything after them runs on a
     * worker thread, with results posted to the main looper.
     */
    fun register(
        email: String,
        password: String,
        carrierType: String,
        carrierName: String,
        contactName: String,
        phone: String,
        documentUri: Uri?,
        referralCode: String,
        onResult: (Boolean, String) -> Unit
    ) {
        // The blank-field, short-password (under 4 characters) and missing-document checks call
        // onResult immediately, without posting.
        if (email.isBlank() || password.isBlank() || carrierName.isBlank() || contactName.isBlank() || phone.isBlank()) {
            onResult(false, "Please fill all required registration fields")
            return
        }
        if (password.length < 4) {
            onResult(false, "Password is too short")
            return
        }
        if (documentUri == null) {
            onResult(false, "Please upload verification document")
            return
        }
        // uid is this carrier's document id, and it is also stored as its own referralCode below.
        val uid = userDocId(email)
        val main = Handler(Looper.getMainLooper())
        val finished = AtomicBoolean(false)
        // Whichever of the timeout, the worker or the Firestore callback calls finish first
        // decides the reported result. compareAndSet turns every later call into a no-op, so
        // onResult runs at most once.
        fun finish(ok: Boolean, message: String) {
            if (finished.compareAndSet(false, true)) main.post { onResult(ok, message) }
        }
        // After 45 s a failure is reported even if the worker is still running. The worker is not
        // stopped, and its later result is dropped by finish.
        main.postDelayed({
            finish(false, "注册超时，请检查网络后重试；如果证件照片很大，请重新拍一张清晰但更小的照片。")
        }, 45_000L)
        Thread {
            try {
                // An account counts as existing if either the carrier id or the same email under
                // the "shipper-" prefix already has a user document, so an email used there is
                // refused here too. Any non-2xx reply counts as absent.
                val accountExists = bridgeGetDocument("users/" + userDocId(email)) != null ||
                    bridgeGetDocument("users/shipper-" + normalizeAccount(email).replace("@", "_at_").replace(".", "_")) != null
                if (accountExists) {
                    finish(false, "账号已存在，请直接登录，不要重复注册。")
                    return@Thread
                }
                // Encoding happens on this worker thread. A null result covers both unreadable
                // input and images still too large after compression.
                val documentImageBase64 = encodeImage(documentUri)
                if (documentImageBase64 == null) {
                    finish(false, "Document image is too large or cannot be read")
                    return@Thread
                }
                // The password is stored only as a salted hash. referredBy keeps the trimmed code
                // the user typed. verificationDocumentType depends on carrierType being exactly
                // "company".
                val carrierPayload = mutableMapOf<String, Any>(
                    "email" to email.trim(),
                    "password" to hashPassword(password),
                    "role" to "carrier",
                    "referralCode" to uid,
                    "referredBy" to referralCode.trim(),
                    "carrierType" to carrierType,
                    "carrierName" to carrierName.trim(),
                    "contactName" to contactName.trim(),
                    "phone" to phone.trim(),
                    "accountStatus" to "active",
                    "verificationDocumentType" to if (carrierType == "company") "business_license" else "driver_identity_or_license",
                    "verificationDocumentStatus" to "Submitted",
                    "verificationDocumentImageBase64" to documentImageBase64,
                    "verificationDocumentMime" to "image/jpeg",
                    "createdAtMs" to System.currentTimeMillis()
                )
                // Bridge success ends registration. A non-2xx reply falls through to the Firestore
                // SDK, while a thrown exception goes straight to the catch and skips that
                // fallback.
                val (bridgeCode, bridgeResponse) = bridgePatch("users/" + uid, carrierPayload)
                if (bridgeCode in 200..299) {
                    finish(true, "Registration successful. Please sign in and submit documents for review.")
                    return@Thread
                }
                // Without a Firebase app the bridge failure is final, and its code and the first
                // 120 characters of its reply are reported.
                val db = firestore
                if (db == null) {
                    finish(false, "Register failed through bridge $bridgeCode: ${bridgeResponse.take(120)}")
                    return@Thread
                }
                // Only the SDK path gets a server-side createdAt; the same map was already sent
                // through the bridge without it.
                carrierPayload["createdAt"] = FieldValue.serverTimestamp()
                // The SDK call is started from the main thread, and set replaces the whole
                // document at uid.
                main.post {
                    db.collection("users").document(uid).set(carrierPayload).addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            finish(true, "Registration successful. Please sign in and submit documents for review.")
                        } else {
                            finish(false, task.exception?.localizedMessage ?: "Register failed")
                        }
                    }
                }
            } catch (e: Exception) {
                // Network errors end here, including JSON parse failures from bridgeGetDocument.
                // If the timeout has already fired, this message is dropped.
                finish(false, "Register network error: ${e.localizedMessage ?: e.javaClass.simpleName}")
            }
        }.start()
    }

    /**
     * Tries the bridge first. It falls back to the Firestore SDK when the bridge document is
     * missing, has no fields, holds a non-matching password, or the bridge call throws. A blocked
     * account is rejected only after the password matches, and a successful sign-in stores uid and
     * carrierName through saveSession.
     */
    fun login(email: String, password: String, onResult: (Boolean, String) -> Unit) {
        val uid = userDocId(email)
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                // A missing document gives empty fields, which fails the length check and leads to
                // the SDK path rather than an immediate rejection.
                val fields = bridgeFields(bridgeGetDocument("users/" + uid))
                if (fields.length() > 0 && passwordMatches(bridgeString(fields, "password"), password)) {
                    // A missing accountStatus is treated as "active"; only the exact text
                    // "blocked" stops sign-in.
                    val status = bridgeString(fields, "accountStatus", "active")
                    val carrierName = bridgeString(fields, "carrierName")
                    // The decision is posted so that onResult and saveSession both run on the main
                    // thread.
                    main.post {
                        if (status == "blocked") {
                            onResult(false, "Account is blocked. Please contact admin.")
                        } else {
                            saveSession(uid, carrierName)
                            onResult(true, "Signed in")
                        }
                    }
                    return@Thread
                }
            } catch (_: Exception) {
                // Fall through to native Firestore check below.
            }
            val db = firestore
            // Without Firebase, every bridge miss ends in the same message, which does not say
            // whether the account or the password was wrong.
            if (db == null) {
                main.post { onResult(false, "Account or password is incorrect") }
                return@Thread
            }
            main.post {
                // The SDK get is issued from the main thread and its listener also runs there, so
                // onResult needs no extra posting.
                db.collection("users").document(uid).get().addOnCompleteListener { task ->
                    val doc = if (task.isSuccessful) task.result else null
                    if (task.isSuccessful && doc != null && doc.exists() && passwordMatches(doc.getString("password") ?: "", password)) {
                        val status = doc.getString("accountStatus") ?: "active"
                        if (status == "blocked") {
                            onResult(false, "Account is blocked. Please contact admin.")
                        } else {
                            saveSession(uid, doc.getString("carrierName") ?: "")
                            onResult(true, "Signed in")
                        }
                    } else {
                        onResult(false, "Account or password is incorrect")
                    }
                }
            }
        }.start()
    }

    // A salted PBKDF2 hash, stored as "pbkdf2$salt$hash"; accounts stored before in plain text
    // still compare plainly.
    private fun hashPassword(password: String, salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): String {
        // Uses 10,000 iterations to produce a 256-bit key. Unless a salt is passed, a new random
        // 16-byte salt is drawn per call, so hashing the same password twice gives different
        // strings.
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
        // Salt and hash are Base64 without line breaks, and "$" never occurs in Base64 output, so
        // a later split on "$" yields exactly the prefix, the salt and the hash.
        return "pbkdf2$" + Base64.encodeToString(salt, Base64.NO_WRAP) + "$" + Base64.encodeToString(hash, Base64.NO_WRAP)
    }

    /**
     * Re-hashes the candidate with the salt taken from the stored string and compares the whole
     * encoded text. For example, stored "pbkdf2$S$H" is matched by a password whose hash under
     * salt S is H.
     */
    private fun passwordMatches(stored: String, password: String): Boolean =
        if (stored.startsWith("pbkdf2$")) hashPassword(password, Base64.decode(stored.split("$")[1], Base64.NO_WRAP)) == stored else stored == password

    fun logout() {
        // Clears every key, so currentUserId returns "demo-carrier" afterwards.
        prefs.edit().clear().apply()
    }

    /**
     * Lists all loads on each poll and filters them on the client. carrierId is read once here, so
     * a watch started before login keeps polling for "demo-carrier" until it is removed and
     * started again.
     */
    fun watchOpenLoads(
        onChanged: (List<FreightLoad>) -> Unit,
        onError: (String) -> Unit
    ): ListenerRegistration {
        val carrierId = currentUserId()

        return bridgePolling {
            try {
                // Hidden statuses are dropped first, so even a carrier's own job disappears once
                // its status or review reads "closed". A load then passes if it is open to
                // everyone or already assigned to this carrier, and the newest createdAtMs comes
                // first.
                val loads = bridgeListDocuments("loads")
                    .map { doc -> bridgeLoadFromDocument(doc) }
                    .filterNot { isHiddenLoad(it) }
                    .filter { isCarrierVisibleLoad(it) || isCarrierJob(it, carrierId) }
                    .sortedByDescending { it.createdAtMs }
                // The result list is handed to onChanged on the main looper. Any exception,
                // including a non-2xx list reply, goes to onError instead.
                Handler(Looper.getMainLooper()).post { onChanged(loads) }
            } catch (error: Exception) {
                Handler(Looper.getMainLooper()).post {
                    onError(error.localizedMessage ?: "Cloud sync failed")
                }
            }
        }
    }

    private fun handleOpenLoadsSnapshot(
        onError: (String) -> Unit,
        onChanged: (List<FreightLoad>) -> Unit,
        carrierId: String,
        snapshot: QuerySnapshot?,
        error: FirebaseFirestoreException?
    ) {
        if (error != null) {
            onError(error.localizedMessage ?: "Cloud sync failed")
            return
        }
        val loads = (snapshot?.documents ?: emptyList())
            .map { doc ->
                FreightLoad(
                    id = doc.id,
                    route = doc.getString("route") ?: "Unknown route",
                    cargo = doc.getString("cargo") ?: "Unknown cargo",
                    pickup = doc.getString("pickup") ?: "Not set",
                    budget = doc.getString("budget") ?: "Open bid",
                    status = doc.getString("status") ?: "Bidding",
                    bids = doc.getLong("bids")?.toInt() ?: 0,
                    cargoName = doc.getString("cargoName") ?: "",
                    weightKg = doc.getString("weightKg") ?: "",
                    distanceKm = doc.getString("distanceKm") ?: "",
                    lengthCm = doc.getString("lengthCm") ?: "",
                    widthCm = doc.getString("widthCm") ?: "",
                    heightCm = doc.getString("heightCm") ?: "",
                    pieces = doc.getString("pieces") ?: "",
                    packageType = doc.getString("packageType") ?: "",
                    volumeCbm = doc.getString("volumeCbm") ?: "",
                    originCountry = doc.getString("originCountry") ?: "",
                    originCity = doc.getString("originCity") ?: "",
                    originDetailAddress = doc.getString("originDetailAddress") ?: "",
                    destinationCountry = doc.getString("destinationCountry") ?: "",
                    destinationCity = doc.getString("destinationCity") ?: "",
                    destinationDetailAddress = doc.getString("destinationDetailAddress") ?: "",
                    orderType = doc.getString("orderType") ?: "",
                    loadReviewStatus = doc.getString("loadReviewStatus") ?: "",
                    createdAtMs = readOrderCreatedAtMs(doc),
                    cargoPhotoStatus = doc.getString("cargoPhotoStatus") ?: doc.getString("paymentVoucherStatus") ?: "Not uploaded",
                    cargoPhotoImageBase64 = doc.getString("cargoPhotoImageBase64") ?: doc.getString("paymentVoucherImageBase64") ?: "",
                    selectedCarrierId = doc.getString("selectedCarrierId") ?: "",
                    shipmentStatus = doc.getString("shipmentStatus") ?: "",
                    driverLocation = doc.getString("driverLocation") ?: "",
                    driverLat = doc.getString("driverLat") ?: "",
                    driverLng = doc.getString("driverLng") ?: "",
                    shipperPaymentProofStatus = doc.getString("shipperPaymentProofStatus") ?: "Not uploaded",
                    pickupProofStatus = doc.getString("pickupProofStatus") ?: "Not uploaded",
                    pickupProofImageBase64 = doc.getString("pickupProofImageBase64") ?: "",
                    deliveryProofStatus = doc.getString("deliveryProofStatus") ?: "Not uploaded",
                    deliveryProofImageBase64 = doc.getString("deliveryProofImageBase64") ?: "",
                    deliveryReviewStatus = doc.getString("deliveryReviewStatus") ?: "",
                    selectedFinalAmount = doc.getString("selectedFinalAmount") ?: "",
                    shipperRating = doc.getString("shipperRating") ?: "",
                    shipperReview = doc.getString("shipperReview") ?: ""
                )
            }
            .filterNot { isHiddenLoad(it) }
            .filter { isCarrierVisibleLoad(it) || isCarrierJob(it, carrierId) }
            .sortedByDescending { it.createdAtMs }
        onChanged(loads)
    }

    /**
     * The check ignores letter case, and either field alone hides the load: status "Bidding" with
     * loadReviewStatus "Rejected" is hidden.
     */
    private fun isHiddenLoad(load: FreightLoad): Boolean {
        val status = load.status.lowercase()
        val review = load.loadReviewStatus.lowercase()
        return status in listOf("deleted", "closed", "rejected") ||
            review in listOf("deleted", "closed", "rejected")
    }

    /**
     * Open means status "bidding" or "published", a review that is approved or blank, and no
     * carrier chosen yet. Status "Published" with review "" and selectedCarrierId "" passes, but
     * the same load with any selectedCarrierId does not.
     */
    private fun isCarrierVisibleLoad(load: FreightLoad): Boolean {
        val status = load.status.lowercase()
        val review = load.loadReviewStatus.lowercase()
        val openStatus = status in listOf("bidding", "published")
        val reviewOk = review in listOf("approved", "approve") || review.isBlank()
        return openStatus && reviewOk && load.selectedCarrierId.isBlank()
    }

    /**
     * Statuses are compared after lowercasing with no spaces, so "InTransit" or "CarrierSelected"
     * match while "In Transit" does not. The load must also name this carrier.
     */
    private fun isCarrierJob(load: FreightLoad, carrierId: String): Boolean {
        val status = load.status.lowercase()
        return status in listOf("carrierselected", "awaitingpickup", "intransit", "delivered", "completed") &&
            load.selectedCarrierId == carrierId
    }

    /**
     * Uses the same three hidden words as isHiddenLoad, applied to a quote's effective status.
     */
    private fun isHiddenQuoteStatus(status: String): Boolean =
        status.lowercase() in listOf("deleted", "closed", "rejected")

    private fun readOrderCreatedAtMs(doc: DocumentSnapshot): Long = doc.getLong("createdAtMs") ?: 0L

    /**
     * Each poll combines two sources: the top-level "approvedQuotes" collection and every load's
     * "quotes" subcollection. Only documents whose carrierId equals the id read at watch start are
     * kept. The second source costs one list request per load, and a failure in any of them fails
     * the whole poll through onError.
     */
    fun watchMyQuotes(
        onChanged: (List<CarrierQuote>) -> Unit,
        onError: (String) -> Unit
    ): ListenerRegistration {
        val carrierId = currentUserId()
        return bridgePolling {
            try {
                val approvedQuotes = bridgeListDocuments("approvedQuotes")
                    .mapNotNull { doc ->
                        val f = bridgeFields(doc)
                        if (bridgeString(f, "carrierId") != carrierId) return@mapNotNull null
                        // The effective status prefers adminStatus, then status, then "pending":
                        // adminStatus "approved" with status "PendingReview" yields "approved".
                        val status = bridgeString(f, "adminStatus", bridgeString(f, "status", "pending"))
                        if (isHiddenQuoteStatus(status)) return@mapNotNull null
                        // When absent, currencyCode and currencySymbol both default to "KZT".
                        CarrierQuote(
                            id = bridgeDocId(doc),
                            loadId = bridgeString(f, "loadId"),
                            route = bridgeString(f, "route"),
                            amount = bridgeString(f, "amount"),
                            amountValue = bridgeString(f, "amountValue"),
                            currencyCode = bridgeString(f, "currencyCode", "KZT"),
                            currencySymbol = bridgeString(f, "currencySymbol", "KZT"),
                            finalAmount = bridgeString(f, "finalAmount"),
                            eta = bridgeString(f, "eta"),
                            service = bridgeString(f, "service"),
                            status = status,
                            createdAtMs = bridgeLong(f, "createdAtMs")
                        )
                    }
                // Each listed load contributes its quotes, fetched with a separate request under
                // loads/<id>/quotes.
                val originalQuotes = bridgeListDocuments("loads").flatMap { loadDoc ->
                    val loadId = bridgeDocId(loadDoc)
                    // A subcollection quote without its own loadId takes the id of the load it was
                    // listed under.
                    bridgeListDocuments("loads/$loadId/quotes").mapNotNull { doc ->
                        val f = bridgeFields(doc)
                        if (bridgeString(f, "carrierId") != carrierId) return@mapNotNull null
                        val status = bridgeString(f, "adminStatus", bridgeString(f, "status", "pending"))
                        if (isHiddenQuoteStatus(status)) return@mapNotNull null
                        CarrierQuote(
                            id = bridgeDocId(doc),
                            loadId = bridgeString(f, "loadId", loadId),
                            route = bridgeString(f, "route"),
                            amount = bridgeString(f, "amount"),
                            amountValue = bridgeString(f, "amountValue"),
                            currencyCode = bridgeString(f, "currencyCode", "KZT"),
                            currencySymbol = bridgeString(f, "currencySymbol", "KZT"),
                            finalAmount = bridgeString(f, "finalAmount"),
                            eta = bridgeString(f, "eta"),
                            service = bridgeString(f, "service"),
                            status = status,
                            createdAtMs = bridgeLong(f, "createdAtMs")
                        )
                    }
                }
                // Duplicates are matched on loadId and quote id together. distinctBy keeps the
                // first occurrence, so an approvedQuotes entry wins over the same quote found
                // under its load. The result is sorted newest first.
                val quotes = (approvedQuotes + originalQuotes)
                    .distinctBy { "${it.loadId}|${it.id}" }
                    .sortedByDescending { it.createdAtMs }
                Handler(Looper.getMainLooper()).post { onChanged(quotes) }
            } catch (error: Exception) {
                Handler(Looper.getMainLooper()).post { onError(error.localizedMessage ?: "Quote sync failed") }
            }
        }
    }

    private fun handleQuoteSnapshot(
        onError: (String) -> Unit,
        onChanged: (List<CarrierQuote>) -> Unit,
        carrierId: String,
        snapshot: QuerySnapshot?,
        error: FirebaseFirestoreException?
    ) {
        if (error != null) {
            onError(error.localizedMessage ?: "Quote sync failed")
            return
        }
        val quotes = (snapshot?.documents ?: emptyList()).mapNotNull { doc ->
            if ((doc.getString("carrierId") ?: "") != carrierId) return@mapNotNull null
            val status = doc.getString("adminStatus") ?: doc.getString("status") ?: "pending"
            if (isHiddenQuoteStatus(status)) return@mapNotNull null
            CarrierQuote(
                id = doc.id,
                loadId = doc.getString("loadId") ?: doc.reference.parent.parent?.id ?: "",
                route = doc.getString("route") ?: "",
                amount = doc.getString("amount") ?: "",
                amountValue = doc.getString("amountValue") ?: "",
                currencyCode = doc.getString("currencyCode") ?: "USD",
                currencySymbol = doc.getString("currencySymbol") ?: "USD",
                finalAmount = doc.getString("finalAmount") ?: "",
                eta = doc.getString("eta") ?: "",
                service = doc.getString("service") ?: "",
                status = status,
                createdAtMs = readOrderCreatedAtMs(doc)
            )
        }
        onChanged(quotes.sortedByDescending { it.createdAtMs })
    }

    /**
     * Lists the whole "messages" collection on every poll, with no filter by load or sender.
     * Absent fields become "", and since no timestamp is read, the order is the order the bridge
     * returns.
     */
    fun watchChatMessages(
        onChanged: (List<ChatMessage>) -> Unit,
        onError: (String) -> Unit
    ): ListenerRegistration {
        return bridgePolling {
            try {
                val messages = bridgeListDocuments("messages").map { doc ->
                    val f = bridgeFields(doc)
                    ChatMessage(
                        id = bridgeDocId(doc),
                        loadId = bridgeString(f, "loadId"),
                        senderRole = bridgeString(f, "senderRole"),
                        senderName = bridgeString(f, "senderName"),
                        text = bridgeString(f, "text")
                    )
                }
                Handler(Looper.getMainLooper()).post { onChanged(messages) }
            } catch (error: Exception) {
                Handler(Looper.getMainLooper()).post { onError(error.localizedMessage ?: "Chat sync failed") }
            }
        }
    }

    private fun handleChatSnapshot(
        onError: (String) -> Unit,
        onChanged: (List<ChatMessage>) -> Unit,
        snapshot: QuerySnapshot?,
        error: FirebaseFirestoreException?
    ) {
        if (error != null) {
            onError(error.localizedMessage ?: "Chat sync failed")
            return
        }
        onChanged((snapshot?.documents ?: emptyList()).map { doc ->
            ChatMessage(
                id = doc.id,
                loadId = doc.getString("loadId") ?: "",
                senderRole = doc.getString("senderRole") ?: "",
                senderName = doc.getString("senderName") ?: "",
                text = doc.getString("text") ?: ""
            )
        })
    }

    /**
     * Referred users are those whose referredBy equals this carrier's id, which register stores as
     * the carrier's referral code.
     */
    fun watchReferralUsers(
        onChanged: (List<ReferralUser>) -> Unit,
        onError: (String) -> Unit
    ): ListenerRegistration {
        val carrierId = currentUserId()
        return bridgePolling(60_000L) {
            try {
                // Filtering happens on the client after listing every user document.
                val users = bridgeListDocuments("users")
                    .filter { bridgeString(bridgeFields(it), "referredBy") == carrierId }
                    .map { doc ->
                        val f = bridgeFields(doc)
                        ReferralUser(
                            id = bridgeDocId(doc),
                            email = bridgeString(f, "email"),
                            role = bridgeString(f, "role"),
                            accountStatus = bridgeString(f, "accountStatus"),
                            verificationStatus = bridgeString(f, "verificationDocumentStatus")
                        )
                    }
                Handler(Looper.getMainLooper()).post { onChanged(users) }
            } catch (error: Exception) {
                Handler(Looper.getMainLooper()).post { onError(error.localizedMessage ?: "Referral users sync failed") }
            }
        }
    }

    private fun handleReferralUsersSnapshot(
        onError: (String) -> Unit,
        onChanged: (List<ReferralUser>) -> Unit,
        snapshot: QuerySnapshot?,
        error: FirebaseFirestoreException?
    ) {
        if (error != null) {
            onError(error.localizedMessage ?: "Referral users sync failed")
            return
        }
        onChanged((snapshot?.documents ?: emptyList()).map { doc ->
            ReferralUser(
                id = doc.id,
                email = doc.getString("email") ?: "",
                role = doc.getString("role") ?: "",
                accountStatus = doc.getString("accountStatus") ?: "",
                verificationStatus = doc.getString("verificationDocumentStatus") ?: ""
            )
        })
    }

    /**
     * A reward belongs to this carrier when its referrerId matches. points and orderAmount are
     * read as doubles, with 0.0 when absent or unparsable.
     */
    fun watchReferralRewards(
        onChanged: (List<ReferralReward>) -> Unit,
        onError: (String) -> Unit
    ): ListenerRegistration {
        val carrierId = currentUserId()
        return bridgePolling(60_000L) {
            try {
                val rewards = bridgeListDocuments("referralRewards")
                    .filter { bridgeString(bridgeFields(it), "referrerId") == carrierId }
                    .map { doc ->
                        val f = bridgeFields(doc)
                        ReferralReward(
                            id = bridgeDocId(doc),
                            sourceUserId = bridgeString(f, "sourceUserId"),
                            sourceRole = bridgeString(f, "sourceRole"),
                            orderId = bridgeString(f, "orderId"),
                            points = bridgeDouble(f, "points"),
                            orderAmount = bridgeDouble(f, "orderAmount"),
                            status = bridgeString(f, "status")
                        )
                    }
                Handler(Looper.getMainLooper()).post { onChanged(rewards) }
            } catch (error: Exception) {
                Handler(Looper.getMainLooper()).post { onError(error.localizedMessage ?: "Referral rewards sync failed") }
            }
        }
    }

    private fun handleReferralRewardsSnapshot(
        onError: (String) -> Unit,
        onChanged: (List<ReferralReward>) -> Unit,
        snapshot: QuerySnapshot?,
        error: FirebaseFirestoreException?
    ) {
        if (error != null) {
            onError(error.localizedMessage ?: "Referral rewards sync failed")
            return
        }
        onChanged((snapshot?.documents ?: emptyList()).map { doc ->
            ReferralReward(
                id = doc.id,
                sourceUserId = doc.getString("sourceUserId") ?: "",
                sourceRole = doc.getString("sourceRole") ?: "",
                orderId = doc.getString("orderId") ?: "",
                points = doc.getDouble("points") ?: 0.0,
                orderAmount = doc.getDouble("orderAmount") ?: 0.0,
                status = doc.getString("status") ?: ""
            )
        })
    }

    /**
     * Reads settings/appVersions once on a worker thread and posts the outcome; null means no
     * update is offered.
     */
    fun checkAppVersion(onUpdate: (AppUpdateInfo?) -> Unit) {
        Thread {
            try {
                val fields = bridgeFields(bridgeGetDocument("settings/appVersions"))
                // A missing document, a non-2xx reply or an absent field all give code 0.
                val code = bridgeLong(fields, "carrierVersionCode").toInt()
                // Only a carrierVersionCode greater than 72 produces update info; 72 itself or
                // anything lower gives null.
                val info = if (code > 72) {
                    AppUpdateInfo(
                        versionCode = code,
                        versionName = bridgeString(fields, "carrierVersionName"),
                        downloadUrl = carrierDownloadUrl(bridgeString(fields, "carrierDownloadUrl")),
                        forceUpdate = bridgeBool(fields, "carrierForceUpdate"),
                        releaseNotes = bridgeString(fields, "carrierReleaseNotes")
                    )
                } else null
                Handler(Looper.getMainLooper()).post { onUpdate(info) }
            } catch (_: Exception) {
                // Any exception, such as a network failure or malformed JSON, is reported as no
                // update rather than as an error.
                Handler(Looper.getMainLooper()).post { onUpdate(null) }
            }
        }.start()
    }

    /**
     * Only surrounding whitespace is removed; an empty field stays "".
     */
    private fun carrierDownloadUrl(url: String): String = url.trim()

    private fun handleAppVersionTask(onUpdate: (AppUpdateInfo?) -> Unit, task: Task<DocumentSnapshot>) {
        val doc = if (task.isSuccessful) task.result else null
        if (!task.isSuccessful || doc == null || !doc.exists()) {
            onUpdate(null)
            return
        }
        val minCode = doc.getLong("carrierVersionCode")?.toInt() ?: 0
        if (minCode <= 72) {
            onUpdate(null)
            return
        }
        onUpdate(
            AppUpdateInfo(
                versionCode = minCode,
                versionName = doc.getString("carrierVersionName") ?: "",
                downloadUrl = carrierDownloadUrl(doc.getString("carrierDownloadUrl") ?: ""),
                forceUpdate = doc.getBoolean("carrierForceUpdate") ?: false,
                releaseNotes = doc.getString("carrierReleaseNotes") ?: ""
            )
        )
    }

    /**
     * Blank text is rejected on the caller's thread before any work. The message document id is
     * "msg-" followed by the current time in milliseconds.
     */
    fun sendMessage(load: FreightLoad, text: String, onResult: (Boolean, String) -> Unit) {
        val cleanText = text.trim()
        if (cleanText.isBlank()) {
            onResult(false, "Message is empty")
            return
        }
        Thread {
            try {
                val (code, response) = bridgePatch(
                    "messages/msg-${System.currentTimeMillis()}",
                    mapOf(
                        "loadId" to load.id,
                        "senderRole" to "carrier",
                        "senderName" to carrierDisplayName(),
                        "text" to cleanText,
                        "createdAtMs" to System.currentTimeMillis()
                    )
                )
                // Success means a 2xx reply; the failure text includes at most 120 characters of
                // the reply.
                Handler(Looper.getMainLooper()).post {
                    if (code in 200..299) onResult(true, "Message sent")
                    else onResult(false, "Message failed: ${response.take(120)}")
                }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post { onResult(false, "Message failed: ${e.localizedMessage ?: e.javaClass.simpleName}") }
            }
        }.start()
    }

    /**
     * Quotes are refused until the signed-in user's document has verificationDocumentStatus
     * "Approved" in any letter case. A missing user document reads as "" and is refused too.
     */
    fun submitQuote(
        load: FreightLoad,
        quote: CarrierQuote,
        vehiclePhotoUri: Uri?,
        onResult: (Boolean, String) -> Unit
    ) {
        Thread {
            try {
                val user = bridgeFields(bridgeGetDocument("users/${currentUserId()}"))
                val verificationStatus = bridgeString(user, "verificationDocumentStatus")
                if (!verificationStatus.equals("Approved", ignoreCase = true)) {
                    Handler(Looper.getMainLooper()).post {
                        onResult(false, "Submit documents under Me and wait for platform approval before quoting.")
                    }
                    return@Thread
                }
                // A quote always starts with status "PendingReview" and adminStatus "pending",
                // which watchMyQuotes reports as the effective status "pending".
                val payload = mapOf(
                    "loadId" to load.id,
                    "route" to load.route,
                    "carrierId" to currentUserId(),
                    "carrierName" to carrierDisplayName(),
                    "amount" to quote.amount,
                    "amountValue" to quote.amountValue,
                    "currencyCode" to quote.currencyCode,
                    "currencySymbol" to quote.currencySymbol,
                    "eta" to quote.eta,
                    "service" to quote.service,
                    "paymentProofStatus" to "NotRequired",
                    "vehiclePhotoStatus" to "NotRequired",
                    "status" to "PendingReview",
                    "adminStatus" to "pending",
                    "createdAtMs" to System.currentTimeMillis()
                )
                // The path uses the caller's quote.id, so submitting again with the same id
                // patches the same quote document.
                val (quoteCode, quoteResponse) = bridgePatch("loads/${load.id}/quotes/${quote.id}", payload)
                if (quoteCode !in 200..299) {
                    Handler(Looper.getMainLooper()).post {
                        onResult(false, "Quote failed: ${quoteResponse.take(120)}")
                    }
                    return@Thread
                }
                // The count is taken from the load object passed in, so bids 3 is written as 4.
                // This reply is not checked: success is reported once the quote itself is written.
                bridgePatch("loads/${load.id}", mapOf("bids" to (load.bids + 1)))
                Handler(Looper.getMainLooper()).post {
                    onResult(true, "Quote submitted for admin review")
                }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    onResult(false, "Quote failed: ${e.localizedMessage ?: e.javaClass.simpleName}")
                }
            }
        }.start()
    }

    // Submits the quote SubmitQuoteRunnable describes on load loadId; the result reaches
    // onResult through handler unless stopped has been set by then.
    fun submitQuoteForLoad(
        loadId: String,
        uri: Uri,
        route: String,
        amount: String,
        amountValue: String,
        currencyCode: String,
        currencySymbol: String,
        finalAmount: String,
        eta: String,
        handler: Handler,
        stopped: AtomicBoolean,
        onResult: (Boolean, String) -> Unit,
    ) {
        // deliver re-posts each result onto the caller's handler and drops it if stopped is set by
        // the time it runs. Results coming from submitQuote therefore pass through its main-looper
        // post first and then this one.
        val deliver: (Boolean, String) -> Unit = { ok, message -> handler.post { if (!stopped.get()) onResult(ok, message) } }
        Thread {
            // The load is fetched fresh, so submitQuote sees the stored bids count and fields
            // rather than a copy held by the caller.
            val doc = try {
                bridgeGetDocument("loads/$loadId")
            } catch (e: Exception) {
                deliver(false, "Quote failed: ${e.localizedMessage ?: e.javaClass.simpleName}")
                return@Thread
            }
            // A non-2xx reply is reported as the load not being found.
            if (doc == null) {
                deliver(false, "Quote failed: load $loadId not found")
                return@Thread
            }
            // The quote id comes from the current time in milliseconds, so each call writes a new
            // quote document under the load.
            val quote = CarrierQuote(
                id = "quote-${System.currentTimeMillis()}",
                loadId = loadId,
                route = route,
                amount = amount,
                amountValue = amountValue,
                currencyCode = currencyCode,
                currencySymbol = currencySymbol,
                finalAmount = finalAmount,
                eta = eta,
                service = "",
                status = "PendingReview"
            )
            // submitQuote starts its own thread, so this worker ends right after the call.
            submitQuote(bridgeLoadFromDocument(doc), quote, uri, deliver)
        }.start()
    }

    /**
     * Builds the update map first. For "pickup" and "delivery" a proof image is required and is
     * encoded on the caller's thread; any other action only records the location and a fixed
     * status text. Validation failures call onResult directly, without posting.
     */
    fun updateShipment(load: FreightLoad, location: String, action: String, proofUri: Uri?, onResult: (Boolean, String) -> Unit) {
        val updates = mutableMapOf<String, Any>(
            "driverLocation" to location,
            "shipmentStatus" to when (action) {
                "pickup" -> "Picked up. Shipment is in transit."
                "delivery" -> "Delivered. Delivery proof uploaded. Waiting for platform completion review and settlement."
                else -> "Driver location updated."
            },
            "shipmentUpdatedAtMs" to System.currentTimeMillis()
        )
        if (action == "pickup" || action == "delivery") {
            // Encoding is attempted only when proofUri is present; the two checks below then tell
            // a missing image apart from one that could not be encoded.
            val proofBase64 = if (proofUri != null) encodeImage(proofUri) else null
            if (proofUri == null) {
                onResult(false, "Please upload proof image")
                return
            }
            if (proofBase64 == null) {
                onResult(false, "Proof image is too large or cannot be read")
                return
            }
            if (action == "pickup") {
                updates["pickupProofStatus"] = "Uploaded"
                updates["pickupProofImageBase64"] = proofBase64
                updates["pickupProofMime"] = "image/jpeg"
                updates["pickupProofUploadedAtMs"] = System.currentTimeMillis()
                // Pickup moves the load status to "InTransit", which isCarrierJob accepts after
                // lowercasing to "intransit".
                updates["status"] = "InTransit"
            } else {
                updates["deliveryProofStatus"] = "Uploaded"
                updates["deliveryProofImageBase64"] = proofBase64
                updates["deliveryProofMime"] = "image/jpeg"
                updates["deliveryProofUploadedAtMs"] = System.currentTimeMillis()
                updates["deliveryReviewStatus"] = "pending"
                updates["completionReviewStatus"] = "pending"
                // Delivery sets status "Delivered" and marks both review fields "pending".
                updates["status"] = "Delivered"
            }
        }
        Thread {
            try {
                // One PATCH sends every collected key in a single request to the load document.
                val (code, response) = bridgePatch("loads/${load.id}", updates)
                Handler(Looper.getMainLooper()).post {
                    if (code in 200..299) {
                        val message = if (action == "delivery") {
                            "Delivery proof uploaded. Please wait for platform review and payment within 30 minutes. If there is any issue, contact WhatsApp: +70000000000"
                        } else {
                            "Shipment updated"
                        }
                        onResult(true, message)
                    } else onResult(false, "Shipment update failed: ${response.take(120)}")
                }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post { onResult(false, "Shipment update failed: ${e.localizedMessage ?: e.javaClass.simpleName}") }
            }
        }.start()
    }

    /**
     * Coordinates are formatted with Locale.US, so the decimal separator is always a dot, with six
     * decimals. Lat 1.5 and lng -2.25 give "1.500000" and "-2.250000", and driverLocation becomes
     * "1.500000, -2.250000".
     */
    fun uploadGpsLocation(load: FreightLoad, lat: Double, lng: Double, onResult: (Boolean, String) -> Unit) {
        val latText = String.format(Locale.US, "%.6f", lat)
        val lngText = String.format(Locale.US, "%.6f", lng)
        val label = "$latText, $lngText"
        Thread {
            try {
                val (code, response) = bridgePatch(
                    "loads/${load.id}",
                    mapOf(
                        "driverLat" to latText,
                        "driverLng" to lngText,
                        "driverLocation" to label,
                        "shipmentStatus" to "GPS location updated",
                        "driverGpsSource" to "carrier_app",
                        "shipmentUpdatedAtMs" to System.currentTimeMillis()
                    )
                )
                Handler(Looper.getMainLooper()).post {
                    if (code in 200..299) onResult(true, "GPS location uploaded")
                    else onResult(false, "GPS upload failed: ${response.take(120)}")
                }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post { onResult(false, "GPS upload failed: ${e.localizedMessage ?: e.javaClass.simpleName}") }
            }
        }.start()
    }

    /**
     * Returns a Base64 JPEG of at most 650,000 characters. It returns null when the uri cannot be
     * opened or decoded, or when the image stays too large.
     */
    private fun encodeImage(uri: Uri): String? {
        // Decoded at the smallest power-of-two step that still leaves 720 px to scale down from.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass reads only the dimensions. If the stream cannot be opened, outWidth and
        // outHeight stay at -1 and sampleSize stays 1.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sampleSize = 1
        // For a 4000x3000 image the loop checks 4000/2=2000 and 4000/4=1000, both at least 720,
        // and stops at 4000/8=500. sampleSize is then 4, and decoding yields about 1000x750.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 720) sampleSize *= 2
        // The stream is opened a second time because the bounds pass consumed the first one.
        val original = context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } ?: return null
        // coerceAtLeast(1) keeps the division below from dividing by zero.
        val maxSize = maxOf(original.width, original.height).coerceAtLeast(1)
        // Continuing the example, 1000x750 gives scale 720/1000 = 0.72 and a 720x540 bitmap.
        // Images whose longer side is already at most 720 px keep scale 1 and are used as decoded.
        val targetMax = if (maxSize > 720) 720 else maxSize
        val scale = targetMax.toFloat() / maxSize
        val bitmap = if (scale < 1f) {
            val width = (original.width * scale).roundToInt()
            val height = (original.height * scale).roundToInt()
            Bitmap.createScaledBitmap(original, width, height, true)
        } else {
            original
        }
        val output = ByteArrayOutputStream()
        // Quality 58 is the first attempt; Base64 text is about 4/3 the size of the JPEG bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 58, output)
        var base64 = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        // Only a result over 750,000 characters is retried, at 72% of each side and quality 45. A
        // result between 650,000 and 750,000 is not retried and ends as null below.
        if (base64.length > 750_000) {
            output.reset()
            val smaller = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * 0.72f).roundToInt(),
                (bitmap.height * 0.72f).roundToInt(),
                true
            )
            smaller.compress(Bitmap.CompressFormat.JPEG, 45, output)
            base64 = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        }
        // The final cap applies to whichever encoding was kept.
        return if (base64.length <= 650_000) base64 else null
    }
}
