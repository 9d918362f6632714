/*
 * Checks CarrierRepository's validation, the documents it stores and how its watches filter,
 * against a local BridgeServer that startBridge creates for each test and that carrier.bridgeUrl
 * points at. Repository calls report through callbacks that can land on other threads or on the
 * main looper. call and watch therefore capture the first value into a local, and await pumps the
 * Robolectric main looper until that value appears or 15 s pass. seed drops the current server and
 * starts one holding the given documents (path to flat fields), which also repoints the URL, while
 * the repository built in start is kept. Assertions read back what the repository wrote through
 * value, which renders a typed field as text.
 */
package com.evneno.carrier

import android.net.Uri
import android.os.Handler
import android.os.Looper
import bridge.BridgeServer
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarrierRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var bridge: BridgeServer
    private lateinit var repository: CarrierRepository

    /**
     * A single "path": fields entry without its surrounding braces, so tests wrap it as
     * {$approved} or splice it into a larger seed. It gives demo-carrier an Approved verification
     * document, which submitting a quote requires.
     */
    private val approved = """"users/demo-carrier": {"carrierName": "Demo Cargo", "verificationDocumentStatus": "Approved"}"""
    /**
     * Id L1, route Almaty - Urumqi, status InTransit. The trailing 2 is the count that submitQuote
     * is expected to raise to 3 when the bridge holds no loads/L1 document.
     */
    private val load = FreightLoad("L1", "Almaty - Urumqi", "Tiles", "Mon", "900 USD", "InTransit", 2)

    @Before
    fun start() {
        bridge = startBridge()
        repository = CarrierRepository(context)
    }

    @After
    fun stop() = bridge.stop()

    /**
     * Passes action a callback that records ok and message as a pair, then waits in await until
     * the pair is set. A callback that never fires fails the test after 15 s.
     */
    private fun call(action: ((Boolean, String) -> Unit) -> Unit): Pair<Boolean, String> {
        var result: Pair<Boolean, String>? = null
        action { ok, message -> result = ok to message }
        return await { result }
    }

    /**
     * Stopping first frees the old server. The new one listens on a fresh loopback port, and
     * startBridge resets carrier.bridgeUrl to it.
     */
    private fun seed(documents: String) {
        bridge.stop()
        bridge = startBridge(documents)
    }

    /**
     * Starts a watch with one callback that stores each delivered list and one that throws on any
     * sync failure, then returns the first list await sees. The registration that start returns is
     * not removed here.
     */
    private fun <T : Any> watch(start: ((T) -> Unit, (String) -> Unit) -> Any): T {
        var result: T? = null
        start({ result = it }, { error("sync failed: $it") })
        return await { result }
    }

    @Test
    fun registerRefusesMissingFieldsShortPasswordAndNoDocument() {
        // Each of the three calls breaks one rule: a blank company name, a three-letter password
        // (the six-letter "secret" passes elsewhere) and a null document. results is read without
        // await, so the refusals are expected to arrive synchronously and in call order.
        val results = mutableListOf<Pair<Boolean, String>>()
        val document = Uri.parse("content://com.evneno.carrier.fileprovider/proofs/id.jpg")
        repository.register("a@b.com", "secret", "individual", " ", "Ann", "+7 700", document, "") { ok, m -> results += ok to m }
        repository.register("a@b.com", "abc", "individual", "Ann Cargo", "Ann", "+7 700", document, "") { ok, m -> results += ok to m }
        repository.register("a@b.com", "secret", "individual", "Ann Cargo", "Ann", "+7 700", null, "") { ok, m -> results += ok to m }
        assertEquals(
            listOf(
                false to "Please fill all required registration fields",
                false to "Password is too short",
                false to "Please upload verification document"
            ),
            results
        )
    }

    @Test
    fun registerWritesTheCarrierOnceAndRefusesAnExistingAccount() {
        val register = { email: String -> call { repository.register(email, "secret", "company", " Ann Cargo ", "Ann", "+7 700", imageUri(context), "demo-carrier", it) } }
        assertTrue(register(" Ann@B.com").first)
        val path = "users/carrier-ann_at_b_com"
        assertEquals("Ann Cargo", bridge.value(path, "carrierName"))
        // Account type company maps to a business_license document, and a new registration starts
        // with status Submitted.
        assertEquals("business_license", bridge.value(path, "verificationDocumentType"))
        assertEquals("Submitted", bridge.value(path, "verificationDocumentStatus"))
        assertTrue(bridge.value(path, "verificationDocumentImageBase64")!!.length > 20)
        // The stored password does not contain the plain text, and the next check shows that
        // sending the stored value itself as the password is refused.
        assertFalse(bridge.value(path, "password")!!.contains("secret"))
        assertEquals(false to "Account or password is incorrect", call { repository.login("ann@b.com", bridge.value(path, "password")!!, it) })
        assertEquals(true to "Signed in", call { repository.login("ann@b.com", "secret", it) })
        // The same email, now in lowercase, gets the existing-account message.
        assertEquals(false to "账号已存在，请直接登录，不要重复注册。", register("ann@b.com"))
        bridge.patch("users/shipper-sam_at_b_com", org.json.JSONObject("""{"role": "shipper"}"""))
        assertEquals(false, register("sam@b.com").first)
    }

    @Test
    fun loginSavesTheSessionAndRefusesWrongPasswordsAndBlockedAccounts() {
        // Passwords here are stored as plain pw12, yet login with pw12 is expected to succeed,
        // unlike the value that register stores.
        seed("""{"users/carrier-c_at_d_com": {"password": "pw12", "carrierName": "C Cargo"},
                 "users/carrier-x_at_d_com": {"password": "pw12", "accountStatus": "blocked"}}""")
        assertEquals(false to "Account or password is incorrect", call { repository.login("c@d.com", "nope", it) })
        assertEquals(false to "Account is blocked. Please contact admin.", call { repository.login("x@d.com", "pw12", it) })
        // A refused login leaves the default user id demo-carrier in place.
        assertEquals("demo-carrier", repository.currentUserId())
        assertEquals(true to "Signed in", call { repository.login("C@d.com", "pw12", it) })
        assertEquals("carrier-c_at_d_com", repository.currentUserId())
        assertEquals("C Cargo", repository.carrierDisplayName())
        // Logging out falls back to demo-carrier, not to an empty id.
        repository.logout()
        assertEquals("demo-carrier", repository.currentUserId())
    }

    @Test
    fun watchOpenLoadsKeepsOpenApprovedLoadsAndOwnJobsNewestFirst() {
        // Only three of the eight loads pass. Deleted status, a rejected or pending
        // loadReviewStatus, and a load selected for another carrier are dropped. published is kept
        // with no loadReviewStatus at all, and mine is kept because demo-carrier is its selected
        // carrier.
        seed("""{
            "loads/open": {"status": "Bidding", "loadReviewStatus": "approved", "createdAtMs": 1},
            "loads/published": {"status": "Published", "createdAtMs": 3},
            "loads/mine": {"status": "InTransit", "selectedCarrierId": "demo-carrier", "createdAtMs": 2,
                           "paymentVoucherStatus": "Uploaded", "cargoPhotoImageBase64": "abc"},
            "loads/deleted": {"status": "Deleted", "createdAtMs": 9},
            "loads/rejected": {"status": "Bidding", "loadReviewStatus": "rejected", "createdAtMs": 9},
            "loads/unreviewed": {"status": "Bidding", "loadReviewStatus": "pending", "createdAtMs": 9},
            "loads/taken": {"status": "Bidding", "selectedCarrierId": "other", "createdAtMs": 9},
            "loads/theirs": {"status": "InTransit", "selectedCarrierId": "other", "createdAtMs": 9}}""")
        val loads = watch<List<FreightLoad>> { changed, failed -> repository.watchOpenLoads(changed, failed) }
        // The order follows createdAtMs descending: published 3, mine 2, open 1.
        assertEquals(listOf("published", "mine", "open"), loads.map { it.id })
        // paymentVoucherStatus surfaces as cargoPhotoStatus on the mapped load.
        assertEquals("Uploaded" to "abc", loads[1].let { it.cargoPhotoStatus to it.cargoPhotoImageBase64 })
    }

    @Test
    fun watchMyQuotesMergesThisCarriersQuotesOnceWithoutHiddenOnes() {
        // Q1 appears both under approvedQuotes and under loads/L1/quotes. Q2 belongs to another
        // carrier, Q3 is Rejected, and Q4 carries no loadId, status or currencyCode.
        seed("""{
            "approvedQuotes/Q1": {"carrierId": "demo-carrier", "loadId": "L1", "adminStatus": "approved", "createdAtMs": 5, "currencyCode": "USD"},
            "approvedQuotes/Q2": {"carrierId": "other", "loadId": "L1", "createdAtMs": 8},
            "loads/L1": {"status": "Bidding"},
            "loads/L1/quotes/Q1": {"carrierId": "demo-carrier", "loadId": "L1", "status": "PendingReview", "createdAtMs": 5},
            "loads/L1/quotes/Q3": {"carrierId": "demo-carrier", "status": "Rejected", "createdAtMs": 9},
            "loads/L2": {"status": "Bidding"},
            "loads/L2/quotes/Q4": {"carrierId": "demo-carrier", "amountValue": "700", "createdAtMs": 7}}""")
        val quotes = watch<List<CarrierQuote>> { changed, failed -> repository.watchMyQuotes(changed, failed) }
        // Q1 is listed once, and Q3 is hidden even though it is newest at 9, which leaves Q4 (7)
        // ahead of Q1 (5).
        assertEquals(listOf("Q4", "Q1"), quotes.map { it.id })
        // Q4's missing fields fall back: loadId comes from its path under loads/L2, status becomes
        // pending and the currency becomes KZT.
        assertEquals(listOf("L2", "pending", "KZT"), quotes[0].let { listOf(it.loadId, it.status, it.currencyCode) })
        // Q1's status comes from adminStatus on the approvedQuotes copy, not from PendingReview on
        // the load's quote.
        assertEquals("approved", quotes[1].status)
    }

    @Test
    fun chatAndReferralWatchesListWhatConcernsThisCarrier() {
        // Only u1 and r1 name demo-carrier as referrer. u2 and r2 name another id and must not
        // appear.
        seed("""{
            "messages/msg-1": {"loadId": "L1", "senderRole": "shipper", "senderName": "Sam", "text": "Ready?"},
            "users/u1": {"email": "u1@b.com", "role": "shipper", "referredBy": "demo-carrier", "verificationDocumentStatus": "Approved"},
            "users/u2": {"email": "u2@b.com", "referredBy": "other"},
            "referralRewards/r1": {"referrerId": "demo-carrier", "sourceUserId": "u1", "points": 1.5, "orderAmount": 300},
            "referralRewards/r2": {"referrerId": "other", "points": 9}}""")
        val chat = watch<List<ChatMessage>> { changed, failed -> repository.watchChatMessages(changed, failed) }
        assertEquals(listOf(ChatMessage("msg-1", "L1", "shipper", "Sam", "Ready?")), chat)
        val users = watch<List<ReferralUser>> { changed, failed -> repository.watchReferralUsers(changed, failed) }
        // Fields absent from u1 become empty strings in ReferralUser.
        assertEquals(listOf(ReferralUser("u1", "u1@b.com", "shipper", "", "Approved")), users)
        val rewards = watch<List<ReferralReward>> { changed, failed -> repository.watchReferralRewards(changed, failed) }
        // The integer orderAmount 300 is read as 300.0, points keeps 1.5, and missing text fields
        // become empty strings.
        assertEquals(listOf(ReferralReward("r1", "u1", "", "", 1.5, 300.0, "")), rewards)
    }

    @Test
    fun aFailingBridgeReachesOnErrorAndWatchesPollUntilRemoved() {
        // With the server stopped the connection itself fails, and the error text passed to
        // onError starts with Failed to connect.
        bridge.stop()
        var error: String? = null
        // The first callback throws, so any delivered list would fail the test.
        val failing = repository.watchOpenLoads({ error("no loads expected") }, { error = it })
        assertTrue(await { error }.startsWith("Failed to connect"))
        failing.remove()
        seed("""{"messages/msg-1": {"text": "hi"}}""")
        var polls = 0
        // The chat watch delivers once at start and again each time its main-looper delay runs
        // out. 60 s of Robolectric clock is enough for one more poll.
        val registration = repository.watchChatMessages({ polls++ }, { })
        await { polls.takeIf { it == 1 } }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60))
        await { polls.takeIf { it == 2 } }
        // After remove, three more minutes of clock, a 200 ms real pause for any request still in
        // flight and a final idle leave the count at 2, so removal stops further polls.
        registration.remove()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(3))
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, polls)
    }

    @Test
    fun checkAppVersionOffersOnlyNewerVersions() {
        // Writes the remote version code, a padded download URL and a force flag. It then waits on
        // done rather than on info, because a null AppUpdateInfo is a valid answer and await needs
        // a non-null value.
        val check = { code: Int ->
            bridge.patch("settings/appVersions", org.json.JSONObject("""{"carrierVersionCode": $code, "carrierDownloadUrl": " https://dl.example/c.apk ", "carrierForceUpdate": true}"""))
            var info: AppUpdateInfo? = null
            var done = false
            repository.checkAppVersion { info = it; done = true }
            await { done.takeIf { it } }
            info
        }
        // The running build counts as 72: 73 is offered with the URL trimmed and the force flag
        // kept, while 72 gives null. Empty strings fill the fields that the settings document
        // leaves out.
        assertEquals(AppUpdateInfo(73, "", "https://dl.example/c.apk", true, ""), check(73))
        assertNull(check(72))
    }

    @Test
    fun sendMessageWritesTheCarriersMessageAndRefusesABlankOne() {
        // Whitespace-only text is refused, and padded text is trimmed before it is stored.
        assertEquals(false to "Message is empty", call { repository.sendMessage(load, "  ", it) })
        assertEquals(true to "Message sent", call { repository.sendMessage(load, " On my way ", it) })
        val chat = watch<List<ChatMessage>> { changed, failed -> repository.watchChatMessages(changed, failed) }
        // The message is stored against the load's id with sender role carrier.
        assertEquals(listOf(Triple("L1", "carrier", "On my way")), chat.map { Triple(it.loadId, it.senderRole, it.text) })
        bridge.stop()
        // A failed write reports the connection error after a Message failed: prefix.
        assertTrue(call { repository.sendMessage(load, "Offline", it) }.second.startsWith("Message failed: Failed to connect"))
    }

    @Test
    fun submitQuoteNeedsApprovedDocumentsThenWritesTheQuoteAndCountsTheBid() {
        val quote = CarrierQuote("Q9", "L1", load.route, "$ 800", "800", "USD", "$", "", "2 days", "Tent", "PendingReview")
        // The fresh bridge holds no users/demo-carrier document, so there is no approved
        // verification and the quote is refused.
        assertFalse(call { repository.submitQuote(load, quote, null, it) }.first)
        seed("{$approved}")
        assertEquals(true to "Quote submitted for admin review", call { repository.submitQuote(load, quote, null, it) })
        assertEquals("$ 800", bridge.value("loads/L1/quotes/Q9", "amount"))
        assertEquals("demo-carrier", bridge.value("loads/L1/quotes/Q9", "carrierId"))
        // value renders the integerValue as "3". Since no loads/L1 document was seeded, the count
        // is the load object's 2 plus one.
        assertEquals("3", bridge.value("loads/L1", "bids"))
    }

    @Test
    fun updateShipmentNeedsAProofThenMovesTheLoadOn() {
        // Both pickup and delivery refuse a missing proof image.
        assertEquals(false to "Please upload proof image", call { repository.updateShipment(load, "Almaty", "pickup", null, it) })
        assertEquals(false to "Please upload proof image", call { repository.updateShipment(load, "Almaty", "delivery", null, it) })
        // A pickup proof moves the load to InTransit and sets pickupProofStatus to Uploaded.
        assertEquals(true to "Shipment updated", call { repository.updateShipment(load, "Almaty", "pickup", imageUri(context), it) })
        assertEquals(listOf("InTransit", "Uploaded"), listOf("status", "pickupProofStatus").map { bridge.value("loads/L1", it) })
        // A delivery proof sets Delivered, marks the proof Uploaded, leaves deliveryReviewStatus
        // at pending and stores the image as base64 text.
        assertTrue(call { repository.updateShipment(load, "Urumqi", "delivery", imageUri(context), it) }.second.startsWith("Delivery proof uploaded."))
        assertEquals(listOf("Delivered", "Uploaded", "pending"), listOf("status", "deliveryProofStatus", "deliveryReviewStatus").map { bridge.value("loads/L1", it) })
        assertTrue(bridge.value("loads/L1", "deliveryProofImageBase64")!!.isNotBlank())
        bridge.stop()
        // After the server stops, the same call reports the connection error behind a Shipment
        // update failed: prefix.
        assertTrue(call { repository.updateShipment(load, "Urumqi", "delivery", imageUri(context), it) }.second.startsWith("Shipment update failed: Failed to connect"))
    }

    @Test
    fun uploadGpsLocationWritesSixDecimalCoordinates() {
        assertEquals(true to "GPS location uploaded", call { repository.uploadGpsLocation(load, 43.2389, 76.88972951, it) })
        // Coordinates are written with six decimals: 43.2389 gains two zeros and 76.88972951
        // rounds up to 76.889730. driverLocation joins the two with a comma and a space.
        assertEquals(listOf("43.238900", "76.889730", "43.238900, 76.889730"), listOf("driverLat", "driverLng", "driverLocation").map { bridge.value("loads/L1", it) })
        bridge.stop()
        assertTrue(call { repository.uploadGpsLocation(load, 43.0, 76.0, it) }.second.startsWith("GPS upload failed: Failed to connect"))
    }

    @Test
    fun runnableSubmitsItsQuoteUnlessStopped() {
        // The stored load has bids 4, unlike the load fixture's 2, so the count that results shows
        // the runnable reads the load from the bridge.
        seed("""{$approved, "loads/L1": {"route": "Almaty - Urumqi", "status": "Bidding", "bids": 4}}""")
        val handler = Handler(Looper.getMainLooper())
        var result: Pair<Boolean, String>? = null
        val callback: (Boolean, String) -> Unit = { ok, message -> result = ok to message }
        val stopped = AtomicBoolean(false)
        // Builds a fresh SubmitQuoteRunnable for load L1, with the amount shown as ₸ 5000 and
        // valued at 5000 KZT, and hands it the main-looper handler and the stopped flag.
        val runnable = { SubmitQuoteRunnable(repository, "L1", imageUri(context), "Almaty - Urumqi", "₸ 5000", "5000", "KZT", "₸", "", "3 days", handler, stopped, callback) }
        runnable().run()
        assertEquals(true to "Quote submitted for admin review", await { result })
        // The stored 4 plus this quote gives 5.
        assertEquals("5", bridge.value("loads/L1", "bids"))
        result = null
        runnable().run()
        // stopped is set before the main looper runs again. The write still raises bids to 6, but
        // no result arrives after the looper is drained, so the flag holds back only the callback.
        stopped.set(true)
        await { bridge.value("loads/L1", "bids").takeIf { it == "6" } }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(result)
    }

    @Test
    fun registerAndLoginFallBackToFirestoreWhenTheBridgeRefuses() {
        // A default Firebase app with test-only options, deleted in finally so later tests don't
        // inherit it.
        val options = FirebaseOptions.Builder().setApplicationId("1:1:android:1").setProjectId("carrier-test").setApiKey("test").build()
        val app = FirebaseApp.initializeApp(context, options)
        try {
            // This is the same server, but under /offline/ instead of the served prefix, so every
            // bridge request gets an error status. The repository built after this is expected to
            // fall back to Firestore for register and login.
            System.setProperty("carrier.bridgeUrl", bridge.baseUrl.replace("/api/firestore/", "/offline/"))
            val firebaseRepository = CarrierRepository(context)
            // No Firebase user is signed in before register. hasSignedInUser turns true only after
            // the successful login and goes false again after logout.
            assertFalse(firebaseRepository.hasSignedInUser())
            assertTrue(call { firebaseRepository.register("fb@b.com", "pw12", "individual", "Fb Cargo", "Fb", "+7", imageUri(context), "", it) }.first)
            assertEquals(false to "Account or password is incorrect", call { firebaseRepository.login("fb@b.com", "wrong", it) })
            assertEquals(true to "Signed in", call { firebaseRepository.login("fb@b.com", "pw12", it) })
            assertEquals("Fb Cargo", firebaseRepository.carrierDisplayName())
            assertTrue(firebaseRepository.hasSignedInUser())
            firebaseRepository.logout()
            assertFalse(firebaseRepository.hasSignedInUser())
        } finally {
            app.delete()
        }
    }
}
