/*
 * Robolectric tests of the viewer screen, run against a real HTTP server bound to a free loopback
 * port. Before each test the server gets a handler that counts requests, waits on the reply latch
 * and then serves one fixed HTML page built around page. After each test the latch is opened and
 * the server is stopped. open launches ViewerActivity with the address as EXTRA_TEXT. Because the
 * fetch finishes on another thread, awaitFetch polls while idling the main looper and then reads
 * the HTML last loaded into the web view. The tests then select menu items and check intents,
 * toasts, dialogs, the clipboard and the ad objects.
 */
package com.zalmevik.codesourceviewer

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.SearchView
import com.mopub.mobileads.MoPubView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ViewerActivityTest {
    /**
     * The page already holds an escaped "&lt;", which lets a test tell the two kinds of output
     * apart. The shown source must contain "&amp;lt;", while shared, copied and saved text
     * contains page unchanged.
     */
    private val page = "<p>1 &lt; 2</p>"
    /**
     * The handler thread increments this counter, hence the atomic type. The reload test expects
     * exactly 2.
     */
    private val requests = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port, which is read back into url after start. A backlog
     * of 0 means the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private lateinit var url: String
    /**
     * A latch at count 0 lets the handler answer at once. A test swaps in a latch of 1 to hold the
     * response until it counts down. The field is volatile because the server thread reads it.
     */
    @Volatile private var reply = CountDownLatch(0)

    @Before
    fun serve() {
        server.createContext("/") { exchange ->
            requests.incrementAndGet()
            // This blocks the server thread, not the test, so the activity's fetch waits while the
            // test keeps acting.
            reply.await()
            val body = "<html><head></head><body>$page</body></html>".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html")
            // Giving the exact length makes the response go out with a Content-Length header; a
            // length of 0 would make it chunked.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        url = "http://127.0.0.1:${server.address.port}/"
    }

    @After
    fun stop() {
        // Counting down a latch that is already at 0 does nothing. On a held latch it releases a
        // waiting handler before the server is stopped.
        reply.countDown()
        server.stop(0)
    }

    private fun open(address: String = url): ViewerActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ViewerActivity::class.java)
            .putExtra(Intent.EXTRA_TEXT, address)
        return Robolectric.buildActivity(ViewerActivity::class.java, intent).setup().get()
    }

    /** Waits for the fetch thread to hand its result to the UI thread. */
    private fun awaitFetch(activity: ViewerActivity): String {
        // The poll gives up after 10 seconds. The last loaded data is still read after a timeout,
        // so the failure surfaces in the caller's assertions, or as an exception if nothing was
        // loaded.
        val deadline = System.currentTimeMillis() + 10_000
        // The web view turning visible is the sign that the result reached the UI thread. Each
        // pass sleeps to give the fetch thread time, then idles the main looper to run whatever it
        // posted.
        while (activity.webview.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // This returns the data of the latest loadDataWithBaseURL call. After a reload, that is
        // the data of the second load.
        return shadowOf(activity.webview).lastLoadDataWithBaseURL.data
    }

    private fun select(activity: Activity, id: Int) = actionBarMenu(activity).performIdentifierAction(id, 0)

    @Test
    fun showsTheEscapedSourceOfThePage() {
        val activity = open()
        // The address must appear as the subtitle and as a toast before the fetch has finished.
        assertEquals(url, activity.supportActionBar?.subtitle)
        assertEquals(url, ShadowToast.getTextOfLatestToast())
        val shown = awaitFetch(activity)
        // Worked example: each of <, > and & in page is escaped once, so "<p>1 &lt; 2</p>" becomes
        // "&lt;p&gt;1 &amp;lt; 2&lt;/p&gt;".
        assertTrue(shown.contains("&lt;p&gt;1 &amp;lt; 2&lt;/p&gt;"))
        assertEquals(activity.baseHtml(activity.html), shown)
        assertEquals(url, shadowOf(activity.webview).lastLoadDataWithBaseURL.baseUrl)
        assertEquals(View.GONE, activity.progressBar.visibility)
    }

    @Test
    fun aFailedFetchShowsTheError() {
        // An empty address must still end with the web view shown, holding the error text inside
        // the code element.
        val shown = awaitFetch(open(""))
        assertTrue(shown.contains("<code id=\"code\">Error : "))
    }

    @Test
    fun findShowsTheMatchButtonsUntilClosed() {
        val activity = open()
        awaitFetch(activity)
        val search = actionBarMenu(activity).findItem(R.id.find).actionView as SearchView
        // Setting isIconified to false expands the search view, as a tap on its icon would.
        // setQuery with submit false changes only the text.
        search.isIconified = false
        search.setQuery("2", false)
        assertEquals(View.VISIBLE, activity.prevBtn.visibility)
        assertEquals(View.VISIBLE, activity.nextBtn.visibility)
        activity.prevBtn.performClick()
        activity.nextBtn.performClick()
        // The query is cleared and the view is collapsed before the GONE checks, so this test does
        // not tell which of the two hides the buttons.
        search.setQuery("", false)
        search.isIconified = true
        assertEquals(View.GONE, activity.prevBtn.visibility)
        assertEquals(View.GONE, activity.nextBtn.visibility)
    }

    @Test
    fun reloadFetchesTheAddressAgain() {
        val activity = open()
        awaitFetch(activity)
        select(activity, R.id.reload)
        // These are checked right after selecting, with no idling, so reload must switch to the
        // progress view synchronously.
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        assertEquals(View.GONE, activity.webview.visibility)
        awaitFetch(activity)
        // One request comes from open and one from reload.
        assertEquals(2, requests.get())
    }

    @Test
    fun shareSendsTheUnescapedSource() {
        // This holds the server's answer, so share is tried before any source has arrived.
        reply = CountDownLatch(1)
        val activity = open()
        select(activity, R.id.share)
        // Before the fetch completes, the shared text must be empty rather than null.
        assertEquals("", sentText(shadowOf(activity).nextStartedActivity))
        reply.countDown()
        awaitFetch(activity)
        select(activity, R.id.share)
        assertTrue(sentText(shadowOf(activity).nextStartedActivity)!!.contains(page))
    }

    @Test
    fun copyPutsTheUnescapedSourceOnTheClipboardAndShowsTheInterstitial() {
        val activity = open()
        awaitFetch(activity)
        // MoPubInterstitial.load marks the interstitial ready at once, and show clears that flag,
        // so the false checked after copy proves it was shown.
        assertTrue(activity.mInterstitial.isReady)
        select(activity, R.id.copy)
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("Code Source Viewer", clip.description.label)
        assertTrue(clip.getItemAt(0).text.contains(page))
        assertEquals("Copied code !", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.mInterstitial.isReady)
    }

    @Test
    fun openWithSendsTheAddress() {
        val activity = open()
        select(activity, R.id.openWith)
        assertEquals(url, sentText(shadowOf(activity).nextStartedActivity))
    }

    @Test
    fun saveWritesTheUnescapedSourceToThePickedFile() {
        // With the permission granted, save goes straight to the file picker instead of asking for
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = open()
        awaitFetch(activity)
        // The file is created empty, so a result that writes nothing leaves it empty.
        val file = File.createTempFile("source", ".html")
        select(activity, R.id.save)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("text/html", picker.type)
        assertEquals("source-code.html", picker.getStringExtra(Intent.EXTRA_TITLE))

        // A canceled result must write nothing, even though its Uri is valid.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, Intent().setData(Uri.fromFile(file)))
        assertEquals("", file.readText())
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertTrue(file.readText().contains(page))
        // For a file Uri, the path in the toast equals File.path.
        assertEquals("code saved to " + file.path, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveWithoutPermissionAsksForIt() {
        val activity = open()
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        /** Saves, answers the permission request and returns what was started after the request. */
        fun saveAnswering(answer: Int): Intent? {
            select(activity, R.id.save)
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(permissions.toList(), request.requestedPermissions.toList())
            // Robolectric does not answer permission requests itself, so the callback is called
            // directly with the request's own code.
            activity.onRequestPermissionsResult(request.requestCode, permissions, intArrayOf(answer))
            shadowOf(activity).nextStartedActivityForResult
            return shadowOf(activity).nextStartedActivityForResult?.intent
        }
        assertEquals(null, saveAnswering(PackageManager.PERMISSION_DENIED))
        assertEquals("require permission to save file", ShadowToast.getTextOfLatestToast())
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, saveAnswering(PackageManager.PERMISSION_GRANTED)?.action)
    }

    @Test
    fun saveExplainsWhenARationaleIsDue() {
        val activity = open()
        // With a rationale due, save must show the explanation dialog and request nothing until
        // its positive button is pressed.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        select(activity, R.id.save)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        assertEquals("We need access to storage to save a file.", dialog.message)
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // AlertDialog delivers button clicks through a handler message, so the looper must run
        // before the request can be seen.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun aboutShowsNameAndVersion() {
        select(open(), R.id.about)
        assertAbout()
    }

    @Test
    fun upGoesBack() {
        val activity = open()
        // The home item is the action bar's up arrow, and it is expected to finish the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun adsLoadAndTheirCallbacksLeaveTheScreenUp() {
        val activity = open()
        val banner = activity.findViewById<MoPubView>(R.id.adview)
        assertEquals(MainActivity.BANNER_ID, banner.adUnitId)
        assertEquals(MoPubView.MoPubAdSize.HEIGHT_50, banner.adSize)
        assertTrue(activity.mInterstitial.isReady)
        banner.bannerAdListener.onBannerClicked(banner)
        banner.bannerAdListener.onBannerExpanded(banner)
        banner.bannerAdListener.onBannerCollapsed(banner)
        // Null is the only code that can be passed here, since MoPubErrorCode declares no
        // constants.
        banner.bannerAdListener.onBannerFailed(banner, null)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun parseUrlLinksABareAddressOnly() {
        val activity = open()
        // Input that is exactly an address becomes a link; an address with other text around it is
        // left as it is.
        assertEquals("<a href=\"$url\">$url</a>", activity.parseUrl(url))
        assertEquals("see $url", activity.parseUrl("see $url"))
    }
}
