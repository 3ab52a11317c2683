/*
 * Fetches a web page's HTML with Jsoup on a background thread, escapes it, and shows it as
 * highlighted, line-numbered text in a WebView, while a banner and an interstitial ad run
 * alongside. The escaped text lives in the html field: fetchCode writes it, and copy, share and
 * save read it back after undoing the three escapes. The search view drives the WebView's
 * find-in-page, and the previous and next buttons are visible only while a query is active. Saving
 * first passes a storage permission check, then opens a create-document picker, and
 * onActivityResult writes the text to the chosen file.
 */
package com.zalmevik.codesourceviewer

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.facebook.ads.AudienceNetworkAds
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import com.mopub.mobileads.MoPubRewardedAdListener
import com.mopub.mobileads.MoPubView
import org.jsoup.Jsoup
import java.io.BufferedWriter
import java.io.OutputStreamWriter

/**
 * Acts as its own banner and interstitial listener, so the ad SDK calls the empty callbacks at the
 * end of the class.
 */
class ViewerActivity : AppCompatActivity(), MoPubView.BannerAdListener,
    MoPubInterstitial.InterstitialAdListener {
    lateinit var webview: WebView
    lateinit var progressBar: ProgressBar
    /**
     * Holds the escaped page source, or an "Error : ..." message after a failed fetch. It is empty
     * until the fetch thread finishes, so copying or saving before then yields an empty string.
     */
    var html = ""
    /**
     * The page address taken from the launching intent. It is shown as the subtitle, used as the
     * WebView base URL, and sent by "open with".
     */
    lateinit var url: String
    /**
     * Registered in onCreate, because the Activity Result API requires registration before the
     * activity is started.
     */
    lateinit var requestPermissionLauncher: ActivityResultLauncher<Array<String>>
    lateinit var prevBtn: FloatingActionButton
    lateinit var nextBtn: FloatingActionButton
    /**
     * Created in onCreate before the SDK init listener can call load on it.
     */
    lateinit var mInterstitial: MoPubInterstitial
    lateinit var rewardedAdListener: MoPubRewardedAdListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The ad SDKs start here. The MoPub listener runs later and sets up the banner and the
        // interstitial.
        AudienceNetworkAds.initialize(this)
        MoPub.initializeSdk(
            this,
            SdkConfiguration.Builder(MainActivity.BANNER_ID).build(),
            initSdkListener()
        )
        MoPub.onCreate(this)
        // The field must be assigned in this call, because the init listener reads mInterstitial.
        mInterstitial = MoPubInterstitial(this, MainActivity.INTERTISIAL_ID)
        mInterstitial.setInterstitialAdListener(this)

        setContentView(R.layout.activity_viewer)

        // If the launching intent has no EXTRA_TEXT string, the !! throws a NullPointerException
        // and the activity never shows.
        url = intent.extras?.getString(Intent.EXTRA_TEXT)!!

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.subtitle = url

        webview = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progressBar)
        // The progress bar stays visible until the fetch thread swaps it for the WebView.
        progressBar.visibility = View.VISIBLE
        webview.visibility = View.GONE
        // JavaScript is required for the highlight and line-number scripts that baseHtml loads.
        webview.settings.javaScriptEnabled = true
        // The callback receives a map from each requested permission to whether it was granted.
        // Any false entry leaves isGranted false, so {WRITE_EXTERNAL_STORAGE=false} shows the
        // toast and does not save.
        requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                var isGranted = true
                it.values.forEach {
                    if (!it) {
                        isGranted = false
                        return@forEach
                    }

                }
                if (isGranted) {
                    save()
                } else {
                    Toast.makeText(this, "require permission to save file", Toast.LENGTH_LONG)
                        .show()
                }
            }
        prevBtn = findViewById(R.id.prevButton)
        nextBtn = findViewById(R.id.nextButton)

        // These buttons stay hidden until the user types in the search view.
        prevBtn.visibility = View.GONE
        nextBtn.visibility = View.GONE
        fetchCode(url)
    }

    /**
     * Once the SDK reports that init has finished, this configures and loads the banner and starts
     * loading the interstitial. Ads therefore never load before init completes.
     */
    private fun initSdkListener(): SdkInitializationListener {
        return object : SdkInitializationListener {
            override fun onInitializationFinished() {
                val view = findViewById<MoPubView>(R.id.adview)
                view.adUnitId = MainActivity.BANNER_ID
                view.adSize =
                    MoPubView.MoPubAdSize.HEIGHT_50 // See MoPubView.MoPubAdSize for more details

                view.loadAd()
                view.bannerAdListener = this@ViewerActivity
                mInterstitial.load()
            }
        }
    }

    /**
     * If the interstitial has not finished loading, nothing is shown and no retry is made.
     */
    private fun showInterstitialAd() {
        if (mInterstitial.isReady) {
            mInterstitial.show()
        }
    }

    /**
     * Jsoup runs on a new thread because network calls on the main thread throw. Only the WebView
     * update is posted back to the UI thread.
     */
    private fun fetchCode(url: String) {
        progressBar.visibility = View.VISIBLE
        webview.visibility = View.GONE

        Toast.makeText(this, url, Toast.LENGTH_LONG).show()
        val thread = Thread {
            try {
                val doc = Jsoup.connect(url).get()

                this.html = doc.html()
                // Ampersands and angle brackets are escaped, so the page source shows as text inside
                // the code element instead of being parsed as markup. For example, "<p>" becomes
                // "&lt;p&gt;". Copy, share and save reverse exactly these three replacements.
                this.html = this.html.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

            } catch (e: Exception) {
                // The error message is stored unescaped, so any angle brackets in it are parsed as
                // markup rather than shown as text.
                this.html = "Error : " + e.message
            }
            // WebView methods must be called on the UI thread, so the result is posted there after
            // the fetch.
            runOnUiThread {
                // The escaped text is wrapped in the page template. The page URL is passed as the
                // base, so relative references resolve against it.
                webview.loadDataWithBaseURL(url, baseHtml(html), "text/html", "utf-8", "")

                progressBar.visibility = View.GONE
                webview.visibility = View.VISIBLE
            }

        }

        thread.start()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    companion object {
        /**
         * Shares text through the system chooser, which has no title. Both share and about are
         * static, so they need a Context to be passed in.
         */
        fun share(context: Context, text: String) {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, text)
                type = "text/plain"
            }

            val shareIntent = Intent.createChooser(sendIntent, null)
            context.startActivity(shareIntent)
        }

        /**
         * setCancelable(false) means back or an outside tap cannot close the dialog; only its OK
         * button does. The version text is fixed in the string.
         */
        fun about(context: Context) {
            val aboutDialog = AlertDialog.Builder(context)
            aboutDialog.setTitle(context.getString(R.string.app_name))
            aboutDialog.setMessage("\n\tversion: 1.1 \n\tversion code: 2")
            aboutDialog.setPositiveButton("OK", null)
            aboutDialog.setIcon(R.mipmap.ic_launcher)
            aboutDialog.setCancelable(false)
            aboutDialog.show()
        }
    }

    /**
     * The clip label is the app name. The caller passes text that is already unescaped.
     */
    fun copyCode(code: String) {
        val clipboard: ClipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(getString(R.string.app_name), code)
        clipboard.setPrimaryClip(clip)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.source_menu, menu)
        // The cast is non-null, so a menu without a find item, or whose action view is not a
        // SearchView, throws here.
        val search = menu?.findItem(R.id.find)?.actionView as SearchView
        search.queryHint = "Search"

        search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning true marks submit as handled. Searching already happens as the text
            // changes.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            // Each change starts an asynchronous search for all matches and shows both buttons.
            // The click listeners are rebound every time; findNext(false) moves to the previous
            // match and findNext(true) to the next.
            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText != null) {
                    webview.findAllAsync(newText)
                    prevBtn.visibility = View.VISIBLE
                    nextBtn.visibility = View.VISIBLE

                    prevBtn.setOnClickListener {
                        webview.findNext(false);
                    }
                    nextBtn.setOnClickListener {
                        webview.findNext(true);
                    }
                }
                return false
            }
        })

        // Returning false keeps the SearchView's default close behaviour of clearing and
        // collapsing. The buttons are hidden first.
        search.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                prevBtn.visibility = View.GONE
                nextBtn.visibility = View.GONE

                return false
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.reload -> {
                // Reads the URL again from the intent rather than from the url field. If the extra
                // is absent, nothing is refetched.
                intent.extras?.getString(Intent.EXTRA_TEXT)?.let { fetchCode(it) }

            }
            R.id.share -> {
                // Undoes the escaping from fetchCode, so "&lt;b&gt;" is shared as "<b>". After a
                // failed fetch, this shares the error text.
                share(this, html.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"))
            }
            R.id.about -> {
                about(this)
            }
            R.id.copy -> {
                // The &amp; replacement runs last so that escaped entities survive the round trip.
                // A page containing "&lt;" was stored as "&amp;lt;"; the first two replacements
                // find nothing, and the third yields "&lt;" rather than "<".
                copyCode(this.html.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"))
                Toast.makeText(this, "Copied code !", Toast.LENGTH_LONG).show()
                showInterstitialAd()
            }
            // Sends the page address, not its source, as plain text, so the user can pick another
            // app such as a browser.
            R.id.openWith -> {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, this@ViewerActivity.url)
                    type = "text/plain"
                }

                val shareIntent = Intent.createChooser(sendIntent, null)
                startActivity(shareIntent)
            }

            // Already granted saves at once. If a rationale is due, an explanation dialog is shown
            // first and its OK makes the request. Otherwise the launcher asks, and its callback
            // calls save.
            R.id.save -> {
                val permission = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    save()
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The dialog has only an OK button. Dismissing it another way makes no
                    // permission request.
                    val alertDialog = AlertDialog.Builder(this)
                    alertDialog.setMessage("We need access to storage to save a file.")
                    alertDialog.setPositiveButton("OK") { _, _ ->
                        requestPermissionLauncher.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    }
                    alertDialog.show()
                } else {

                    requestPermissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,

                            )
                    )


                }

            }
            // The up arrow finishes the activity.
            android.R.id.home -> {
                finish()
            }
        }
        // Returns true for every item, including ids that no branch handles.
        return true
    }

    /**
     * Opens the system picker with a suggested file name and an HTML MIME type. Request code 1 is
     * the one that onActivityResult checks for.
     */
    fun save() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "text/html"
            putExtra(Intent.EXTRA_TITLE, "source-code.html")

        }
        startActivityForResult(intent, 1)
    }

    /**
     * Runs only for request 1 with RESULT_OK. If the picker is cancelled, nothing is written and
     * no toast is shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            resultData?.data?.also { uri ->
                // Perform operations on the document using its URI.
                if (resultData != null) {
                    resultData.data?.also {
                        val outputStream = contentResolver.openOutputStream(it)
                        // OutputStreamWriter uses the platform default charset, which is UTF-8 on
                        // Android.
                        val writer = BufferedWriter(OutputStreamWriter(outputStream))

                        // The writer is closed in finally, and closing it also closes the
                        // underlying stream, even if the write throws.
                        try {
                            writer.write(html.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"))
                            writer.flush();
                        } finally {
                            writer.close();
                        }
                    }
                }
                // The toast shows the path part of the content URI, which may not match a real
                // file system path.
                Toast.makeText(this, "code saved to " + uri.path, Toast.LENGTH_LONG).show()
                showInterstitialAd()
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData)
    }

    /**
     * The banner and the interstitial are released before super.onDestroy tears down the views.
     */
    override fun onDestroy() {
        findViewById<MoPubView>(R.id.adview).destroy()
        mInterstitial.destroy()
        super.onDestroy()
    }

    fun parseUrl(code: String): String {
        val regex = Regex("^(https?:\\/\\/[^\\s]+?\\.[^\\s]+)$")
        return regex.replace(code) {
            if (it.groupValues[1].isNullOrEmpty()) {
                it.value
            } else {
                "<a href=\"${it.value}\">${it.value}</a>"
            }

        }
    }

    /**
     * The code is inserted as-is inside the code element, so the caller must pass it already
     * escaped. The stylesheet and scripts load from a CDN when the page opens, so highlighting and
     * line numbers need network access; the CSS also makes the number column unselectable.
     */
    fun baseHtml(code: String): String {
        return """<!DOCTYPE html>
<html lang="en">

<head>
    <meta charset="UTF-8">
    <meta http-equiv="X-UA-Compatible" content="IE=edge">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" href="https://cdnjs.cloudflare.com/ajax/libs/highlight.js/11.3.1/styles/a11y-dark.min.css" />
    <title>Code Source Viewer</title>
</head>

<body>
    <style>
        /* for block of numbers */
        .hljs-ln-numbers {
            -webkit-touch-callout: none;
            -webkit-user-select: none;
            -khtml-user-select: none;
            -moz-user-select: none;
            -ms-user-select: none;
            user-select: none;

            text-align: left;
            color: #ccc;
            border-right: 1px solid #CCC;
            vertical-align: top;

            /* your custom style here */
        }

        /* for block of code */
        .hljs-ln-code {
            padding-left: 0px;
        }
        body{
            padding: 0;
            margin: 0;
             background-color: #333;
        }
        .code-source-viewer,pre{
            padding: 0;
            margin: 0;
        }
        code,pre{
            overflow-x: scroll;
             overflow-y: scroll;
        }
        code{
             width: 96%;
        }
        .hljs{
            overflow-x: hidden;
             white-space: pre-wrap;
             display: inline;
             overflow-x: auto;
            -webkit-text-size-adjust: none;
             word-break: break-all;
        }
        .hljs-ln-numbers {
             font-size: 8px;
            word-break: keep-all;
        }
    </style>
    <div class="code-source-viewer">
        <pre><code id="code">$code</code>
        </pre>
    </div>

    <script src="https://cdnjs.cloudflare.com/ajax/libs/js-beautify/1.14.0/beautify.js"></script>
    <script src="https://cdnjs.cloudflare.com/ajax/libs/js-beautify/1.14.0/beautify-css.js"></script>
    <script src="https://cdnjs.cloudflare.com/ajax/libs/js-beautify/1.14.0/beautify-html.js"></script>

    <script src="https://cdnjs.cloudflare.com/ajax/libs/highlight.js/11.3.1/highlight.min.js"></script>
    <script
        src="https://cdnjs.cloudflare.com/ajax/libs/highlightjs-line-numbers.js/2.8.0/highlightjs-line-numbers.min.js"></script>
    <script>
        hljs.highlightAll();
        hljs.initHighlightingOnLoad();
        hljs.initLineNumbersOnLoad();
    </script>

</body>

</html>"""
    }

    /**
     * Banner events are ignored. A failed load just leaves the ad view empty.
     */
    override fun onBannerFailed(view: MoPubView?, errorCode: MoPubErrorCode?) {
    }

    override fun onBannerLoaded(view: MoPubView) {
    }
    override fun onBannerExpanded(view: MoPubView?) {
    }

    override fun onBannerCollapsed(view: MoPubView?) {
    }

    override fun onBannerClicked(view: MoPubView?) {
    }

    /**
     * Interstitial events are ignored. showInterstitialAd checks isReady instead of tracking load
     * state here.
     */
    override fun onInterstitialLoaded(interstitial: MoPubInterstitial?) {
    }

    override fun onInterstitialFailed(
        interstitial: MoPubInterstitial?,
        errorCode: MoPubErrorCode?
    ) {
    }

    override fun onInterstitialShown(interstitial: MoPubInterstitial?) {
    }

    override fun onInterstitialClicked(interstitial: MoPubInterstitial?) {
    }

    override fun onInterstitialDismissed(interstitial: MoPubInterstitial?) {
    }
}
