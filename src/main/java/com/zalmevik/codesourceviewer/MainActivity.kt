/*
 * Takes a URL typed by the user and opens it in ViewerActivity, while showing a banner ad.
 * onCreate starts both ad SDKs, inflates the layout, prefills the URL field and wires the button
 * to handleClick. Banner setup is deferred to the SDK initialization callback, and onDestroy
 * releases the banner view. The menu's about and share items call ViewerActivity's helpers.
 */
package com.zalmevik.codesourceviewer

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.facebook.ads.AudienceNetworkAds
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView

class MainActivity : AppCompatActivity(), MoPubView.BannerAdListener {
    companion object{
        var BANNER_ID = "YOUR_BANNER_AD_UNIT_ID"
        var INTERTISIAL_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID"
    }
    lateinit var goBtn: Button
    lateinit var urlText: EditText
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AudienceNetworkAds.initialize(this);

        // The banner ad unit id also serves as the SDK configuration id.
        val sdkConfiguration = SdkConfiguration.Builder(BANNER_ID ).build()
        MoPub.initializeSdk(this, sdkConfiguration, initSdkListener())
        MoPub.onCreate(this);
        setContentView(R.layout.activity_main)
        this.goBtn = findViewById(R.id.goBtn)
        this.urlText = findViewById(R.id.urlText)
        // Prefills the scheme so the user types only host and path.
        this.urlText.setText("https://")
        this.goBtn.setOnClickListener(View.OnClickListener(){
            this.handleClick(this.urlText.text.toString())
        })
    }
    private fun initSdkListener(): SdkInitializationListener {
        // Runs once SDK initialization completes: it finds the banner in the inflated layout, sets
        // its id and size, then loads it.
        return SdkInitializationListener {
            /* MoPub SDK initialized: set up and load the banner. */
            val adView: MoPubView = findViewById(R.id.adview)
            adView.setAdUnitId(BANNER_ID)
            adView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50)
            adView.loadAd()
            adView.setBannerAdListener(this)

        }
    }

    fun handleClick(url:String):Unit{
        val intent = Intent(this,ViewerActivity::class.java)
        intent.putExtra(Intent.EXTRA_TEXT,url)
        this.startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.main_menu,menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.about->ViewerActivity.about(this)
            R.id.share->ViewerActivity.share(this,"https://play.google.com/store/apps/details?id=com.zalmevik.codesourceviewer")
        }
        // Returns true for every item, so the menu event counts as handled even for ids not
        // matched above.
        return true
    }

    override fun onDestroy() {
        // Frees the banner view's resources before the activity is torn down.
        findViewById<MoPubView>(R.id.adview).destroy()
        super.onDestroy()
    }

    override fun onBannerLoaded(view: MoPubView) {

    }

    override fun onBannerExpanded(view: MoPubView?) {}

    override fun onBannerCollapsed(view: MoPubView?) {}

    override fun onBannerClicked(view: MoPubView?) {}

    override fun onBannerFailed(view: MoPubView?, errorCode: MoPubErrorCode?) {}
}
