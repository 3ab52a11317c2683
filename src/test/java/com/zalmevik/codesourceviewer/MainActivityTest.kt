/*
 * Robolectric tests of the start screen that check its widgets, its action-bar menu and its ad
 * banner. Each test builds MainActivity in a field initializer, drives a widget or menu item, then
 * inspects what the activity started through its shadow, or the latest dialog. The banner test
 * idles the main looper first, so that the initialization callback posted by MoPub.initializeSdk
 * has run before the banner is read. The top-level helpers actionBarMenu, sentText and assertAbout
 * are shared with ViewerActivityTest.
 */
package com.zalmevik.codesourceviewer

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.mopub.mobileads.MoPubView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start, post-create, resume and visible. JUnit
     * makes a new test instance for each test method, so every test gets a fresh activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    @Test
    fun opensTheTypedAddressInTheViewer() {
        val urlText = activity.findViewById<EditText>(R.id.urlText)
        assertEquals("https://", urlText.text.toString())
        urlText.append("example.com")
        activity.findViewById<Button>(R.id.goBtn).performClick()
        // This takes the oldest intent the activity started off the shadow's queue, so a second
        // call would see the next intent, not this one.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, started.component?.className)
        assertEquals("https://example.com", started.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aboutShowsNameAndVersion() {
        actionBarMenu(activity).performIdentifierAction(R.id.about, 0)
        assertAbout()
    }

    @Test
    fun shareSendsTheStoreLink() {
        actionBarMenu(activity).performIdentifierAction(R.id.share, 0)
        assertEquals(
            "https://play.google.com/store/apps/details?id=com.zalmevik.codesourceviewer",
            sentText(shadowOf(activity).nextStartedActivity)
        )
    }

    @Test
    fun bannerIsSetUpOnceTheAdSdkHasStarted() {
        // The banner checks below depend on the posted initialization callback having run.
        shadowOf(Looper.getMainLooper()).idle()
        val banner = activity.findViewById<MoPubView>(R.id.adview)
        assertEquals(MainActivity.BANNER_ID, banner.adUnitId)
        assertEquals(MoPubView.MoPubAdSize.HEIGHT_50, banner.adSize)
        assertEquals(activity, banner.bannerAdListener)
        // A null listener after destroy shows the banner dropped its listener, as
        // MoPubView.destroy does, so the view no longer refers to the activity.
        controller.destroy()
        assertEquals(null, banner.bannerAdListener)
    }
}

/** The menu that the action bar shows, filled by the activity's onCreateOptionsMenu. */
fun actionBarMenu(activity: android.app.Activity): android.view.Menu =
    activity.findViewById<androidx.appcompat.widget.Toolbar>(androidx.appcompat.R.id.action_bar).menu

/** The text of the ACTION_SEND intent inside a chooser. */
fun sentText(chooser: Intent): String? {
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    // The untyped getParcelableExtra is deprecated from API 33 in favour of the overload that
    // takes a class.
    @Suppress("DEPRECATION")
    val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    assertEquals("text/plain", send.type)
    return send.getStringExtra(Intent.EXTRA_TEXT)
}

fun assertAbout() {
    val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    assertEquals("Code Source Viewer", shadowOf(dialog).title)
    // The text must match exactly, including the leading newline, the tabs and the space before
    // the second newline.
    assertEquals("\n\tversion: 1.1 \n\tversion code: 2", shadowOf(dialog).message)
    assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
}
