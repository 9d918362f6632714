/*
 * Drives MainActivity's Compose screens under Robolectric on a 411 by 1600 dp screen, against a
 * BridgeServer filled from seed.json. start launches the activity only after carrier.bridgeUrl
 * names that server, then waits for the seeded load Almaty - Urumqi, so every test begins on a
 * loaded list. Tests act through visible text with click and shows, and they change documents
 * directly on the server with patch. nextPoll advances the main-looper clock by 60 s so the app's
 * periodic reload picks those changes up. locationOn walks through the permission and
 * location-service steps that the GPS and proof tests need first.
 */
package com.evneno.carrier

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import bridge.BridgeServer
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class MainActivityTest {
    /**
     * The rule is empty because ActivityScenario launches the activity rather than the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var bridge: BridgeServer
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // The seed path is relative to the working directory the tests run in.
        bridge = BridgeServer(seed = File("stubs/bridge/seed.json"))
        System.setProperty("carrier.bridgeUrl", bridge.baseUrl)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Keeps the activity instance for the shadow calls in locationOn and the gallery test.
        scenario.onActivity { activity = it }
        shows("Almaty - Urumqi")
    }

    @After
    fun stop() {
        scenario.close()
        bridge.stop()
    }

    /**
     * Waits up to 15 s for at least one node whose text matches exactly, and fails when the time
     * runs out.
     */
    private fun shows(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Clicks the first match in tree order, and throws when nothing matches.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text)[0].performClick()

    private fun nextPoll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))

    private fun locationOn() {
        click("Enable location")
        // Robolectric only records the permission request. The test therefore grants the
        // permission, turns the location service on and hands the result to
        // onRequestPermissionsResult itself.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shows("Location is on: keep it enabled during transport")
    }

    @Test
    fun languageSwitchChangesEveryText() {
        // Each wait looks for the switched language's wording, including the seeded budget 1800
        // USD and quote count 2 inside the Chinese line.
        click("中文")
        shows("货源")
        shows("预算: 1800 USD · 报价数: 2")
        click("Русский")
        shows("Рейсы")
        click("Рейсы")
        shows("Включить геолокацию")
    }

    @Test
    fun quoteFormSubmitsOnlyOnceTheDocumentsAreApproved() {
        // A route that must not appear in the load list.
        assertEquals(0, compose.onAllNodesWithText("Khorgos - Almaty").fetchSemanticsNodes().size)
        // Submitted documents are not enough to quote. The price, KZT currency and ETA entered
        // survive the refused submit, since the second submit re-enters nothing.
        bridge.patch("users/demo-carrier", JSONObject("""{"verificationDocumentStatus": "Submitted"}"""))
        click("Almaty - Urumqi")
        compose.onNodeWithText("Enter price").performTextInput("1600")
        click("KZT")
        shows("Kazakhstani tenge")
        // The preview puts the tenge sign before the typed amount.
        shows("Will submit: ₸ 1600")
        compose.onNodeWithText("ETA").performTextInput("2 days")
        click("Submit quote")
        shows("Submit documents under Me and wait for platform approval before quoting.")
        bridge.patch("users/demo-carrier", JSONObject("""{"verificationDocumentStatus": "Approved"}"""))
        click("Submit quote")
        shows("Quote submitted for admin review")
        // The quotes collection can hold other quotes, so the new one is found as the single
        // document with an eta that contains 2 days. single fails on none or several.
        val quote = bridge.documents("loads/L-1001/quotes").map { it.getJSONObject("fields") }.single { it.has("eta") && it.toString().contains("2 days") }
        assertEquals(listOf("₸ 1600", "KZT", "1600"), listOf("amount", "currencyCode", "amountValue").map { quote.getJSONObject(it).getString("stringValue") })
        assertEquals("3", bridge.value("loads/L-1001", "bids"))
    }

    @Test
    fun myQuotesListsTheCarriersQuotesThenTheEmptyText() {
        click("My quotes")
        shows("$ 1750")
        shows("₸ 410000")
        shows("Pending platform review")
        // Rejecting one quote through adminStatus and closing the approved copy of the other hides
        // both after the next poll, which leaves the empty-list text.
        bridge.patch("loads/L-1001/quotes/quote-1765000400000", JSONObject("""{"adminStatus": "rejected"}"""))
        bridge.patch("approvedQuotes/quote-1764000000000", JSONObject("""{"adminStatus": "closed"}"""))
        nextPoll()
        shows("No quotes yet. Select a load and submit your first offer.")
    }

    @Test
    fun locationCardAsksForThePermissionThenUploadsGps() {
        click("Jobs")
        shows("Location permission and phone location service are required during transport")
        locationOn()
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A GPS fix at 44.5, 80.25 is uploaded for job J-2001 with six decimals each.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 44.5; longitude = 80.25 })
        shows("GPS location uploaded")
        assertEquals("44.500000, 80.250000", bridge.value("loads/J-2001", "driverLocation"))
    }

    @Test
    fun jobCardShowsItsDetailsAndRefusesDeliveryProofBeforeTransit() {
        click("Jobs")
        click("Details")
        shows("Origin address: Kazakhstan Khorgos Dry port, gate 3")
        shows("Next: pick up the cargo and upload pickup proof")
        shows("Aru Trade: Deposit paid, the cargo is ready at gate 3.")
        // The delivery button is labelled to require pickup proof first, and clicking it shows the
        // refusal.
        click("Upload pickup proof first")
        shows("Upload pickup proof and start transit first")
        // Marking J-2002 delivered with uploaded proof on the server moves the next step to
        // waiting for settlement after the next poll, and no Shipment delivered text appears.
        bridge.patch("loads/J-2002", JSONObject("""{"status": "Delivered", "deliveryProofStatus": "Uploaded"}"""))
        nextPoll()
        click("Details")
        shows("Next: wait for platform review and settlement")
        assertEquals(0, compose.onAllNodesWithText("Shipment delivered").fetchSemanticsNodes().size)
    }

    @Test
    fun pickupProofFromTheGalleryNeedsLocationFirst() {
        click("Jobs")
        click("Details")
        // Without location, the deposit-proof button refuses with Turn on location first.
        click("⚠ Shipper paid deposit - upload photo proof")
        shows("Turn on location first")
        locationOn()
        click("Details")
        // The waiting-for-deposit button does nothing: its text still shows twice and no gallery
        // choice appears.
        click("Waiting for shipper deposit")
        compose.waitForIdle()
        assertEquals(2, compose.onAllNodesWithText("Waiting for shipper deposit").fetchSemanticsNodes().size)
        assertEquals(0, compose.onAllNodesWithText("Choose from gallery").fetchSemanticsNodes().size)
        click("⚠ Shipper paid deposit - upload photo proof")
        click("Choose from gallery")
        // The gallery choice starts an ACTION_GET_CONTENT request. Feeding a picture Uri back as
        // its result uploads that picture as pickup proof for J-2001.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(imageUri(activity)))
        shows("Shipment updated")
        assertEquals(listOf("InTransit", "Uploaded"), listOf("status", "pickupProofStatus").map { bridge.value("loads/J-2001", it) })
    }

    @Test
    fun chatSendsTheDraftAndShowsItAfterTheNextPoll() {
        click("Jobs")
        click("Details")
        // An empty draft sends nothing, and the messages collection keeps its 2 documents.
        click("Send")
        compose.waitForIdle()
        assertEquals(2, bridge.documents("messages").size)
        compose.onNodeWithText("Type message").performTextInput("On my way")
        click("Send")
        shows("Message sent")
        assertEquals("On my way", bridge.documents("messages").last().getJSONObject("fields").getJSONObject("text").getString("stringValue"))
        // The sent message shows only after the next poll, under the sender id demo-carrier.
        nextPoll()
        shows("demo-carrier: On my way")
    }
}
