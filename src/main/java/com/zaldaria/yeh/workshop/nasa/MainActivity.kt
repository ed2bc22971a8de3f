/*
 * Loads two remote pages into separate web views and, when no network is connected, hides both
 * behind a warning text instead. An interstitial ad is requested at creation, and each time either
 * web view finishes a page or the ad finishes loading, the companion routine rolls a random
 * number, shows the ad at most once per activity instance, and reports the outcome to an analytics
 * tracker. Trackers are built lazily and cached per enum key. The web view client and ad listener
 * hold the activity only weakly, so late callbacks do not keep it in memory.
 */
package com.zaldaria.yeh.workshop.nasa

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.HashMap

class MainActivity : AppCompatActivity() {
  private lateinit var interstitialAd: InterstitialAd
  private lateinit var spaceWebViewClient: SpaceWebViewClient
  private lateinit var spaceVideo: WebView
  private lateinit var spaceLocation: WebView
  private var interstitialShown = false
  private var destroyed = false
  private lateinit var warning: TextView

  private val trackers = HashMap<TrackerName, Tracker>()
  private val random = SecureRandom()

  /**
   * Synchronized so two callers cannot both miss the cache and build two trackers for one key. The
   * first call for a key creates and stores the tracker, and later calls return the cached
   * instance. Only APP_TRACKER is built from trackingId.
   */
  @Synchronized
  private fun getTracker(trackerName: TrackerName): Tracker? {
    if (!trackers.containsKey(trackerName)) {
      val analytics: GoogleAnalytics = GoogleAnalytics.getInstance(this)
      val t: Tracker
      if (trackerName == TrackerName.APP_TRACKER) {
        t = analytics.newTracker(trackingId)
      } else {
        t = analytics.b()
      }
      t.setAppName(resources.getString(R.string.app_name))
      // If the package lookup fails, the version is left unset and tracker setup still completes.
      try {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        t.setAppVersion(packageInfo.versionName)
      } catch (e1: PackageManager.NameNotFoundException) {
      }

      t.b()
      t.c()
      t.a(true)
      trackers.put(trackerName, t)
    }
    return trackers[trackerName]
  }

  /**
   * Empty strings are replaced with "na" before sending, and the Int value is widened to Long for
   * the event builder.
   */
  private fun sendTrackingEvent(category: String, action: String, label: String, value: Int) {
    val tracker = getTracker(TrackerName.APP_TRACKER)
    if (tracker != null) {
      tracker.send(HitBuilders.EventBuilder()
          .setCategory(if (TextUtils.isEmpty(category)) "na" else category)
          .setAction(if (TextUtils.isEmpty(action)) "na" else action)
          .setLabel(if (TextUtils.isEmpty(label)) "na" else label)
          .setValue(value.toLong())
          .build())
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)

    getTracker(TrackerName.APP_TRACKER)?.d()

    MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
    interstitialAd = InterstitialAd(this)
    interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id))
    interstitialAd.setAdListener(InterstitialAdListener(this))
    // The load result arrives through InterstitialAdListener.onAdLoaded, which may run the show
    // check before any page has finished.
    val adRequest = AdRequest.Builder()
        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
        .addTestDevice("4EAC622D99088F19D6E31299E9A9CE07")
        .addTestDevice("20AE47B433B5A90FB9A770DA9A7BB5A7")
        .build()
    interstitialAd.loadAd(adRequest)

    // One client is shared by both web views, so a finished page in either view triggers the
    // interstitial check.
    spaceWebViewClient = SpaceWebViewClient(this)
    spaceVideo = findViewById<View>(R.id.space_video) as WebView
    spaceVideo.webViewClient = spaceWebViewClient
    spaceVideo.settings.javaScriptEnabled = true
    // Renderer priority is set only on API 26 and above. The video view is marked important and
    // the other view bound, and true lowers priority while a view is not visible.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      spaceVideo.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
    }
    spaceLocation = findViewById<View>(R.id.space_location) as WebView
    spaceLocation.webViewClient = spaceWebViewClient
    spaceLocation.settings.javaScriptEnabled = true
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      spaceLocation.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true)
    }
    warning = findViewById<View>(R.id.warning) as TextView
  }

  override fun onDestroy() {
    super.onDestroy()
    // Callbacks that still reach a live weak reference after destruction read this flag and skip
    // showing the ad.
    destroyed = true
  }

  override fun onPause() {
    super.onPause()
    spaceVideo.onPause()
    spaceLocation.onPause()
  }

  override fun onResume() {
    super.onResume()
    // Connectivity is read once per resume, not watched. The pages stay loaded, and only their
    // visibility changes.
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfo = cm.activeNetworkInfo
    if (networkInfo != null && networkInfo.isConnected) {
      spaceVideo.visibility = View.VISIBLE
      spaceLocation.visibility = View.VISIBLE
      warning.visibility = View.GONE
    } else {
      spaceVideo.visibility = View.GONE
      spaceLocation.visibility = View.GONE
      warning.visibility = View.VISIBLE
    }
    spaceVideo.onResume()
    spaceLocation.onResume()
  }

  override fun onStart() {
    super.onStart()
    // The pages are loaded on every start, so returning from the background reloads both.
    spaceVideo.loadUrl("http://www.ustream.tv/embed/17074538?v=3&wmode=direct;autoplay=1")
    spaceLocation.loadUrl("http://www.n2yo.com/webtracker.php?s=25544&size=small&all=1&me=10")
    val tracker = getTracker(TrackerName.APP_TRACKER)
    if (tracker != null) {
      tracker.setScreenName("MainActivity")
      tracker.send(HitBuilders.ScreenViewBuilder().build())
      // Clearing the screen name after the hit keeps later event hits from this tracker from being
      // tagged with this screen.
      tracker.setScreenName(null)
    }
  }

  enum class TrackerName {
    APP_TRACKER,
    GLOBAL_TRACKER
  }

  private class SpaceWebViewClient(mainActivity: MainActivity) : WebViewClient() {
    /**
     * The activity is held weakly so pending page loads do not keep it alive.
     */
    private val activityRef = WeakReference(mainActivity)

    override fun onPageFinished(view: WebView, url: String) {
      activityRef.get()?.let { maybeShowInterstitial(it) }
    }
  }

  private class InterstitialAdListener(mainActivity: MainActivity) : AdListener() {
    private val activityRef = WeakReference(mainActivity)

    override fun onAdLoaded() {
      activityRef.get()?.let { maybeShowInterstitial(it) }
    }
  }

  companion object {
    /**
     * r falls in 0..49, so the ad shows only when it is loaded and r is 0, a 1-in-50 chance per
     * call. For example, r=17 sends "Not Show" with value 17. Every call that passes both guards
     * sends an event, even when the ad is not loaded.
     */
    fun maybeShowInterstitial(activity: MainActivity) {
      if (activity.interstitialShown) {
        return
      }

      if (activity.destroyed) {
        return
      }

      // Show the interstitial with a 1 in 50 chance once it is loaded
      val r = activity.random.nextInt(50)
      val action: String
      if (activity.interstitialAd.isLoaded && r == 0) {
        action = "Show"
        activity.interstitialAd.show()
        activity.interstitialShown = true
      } else {
        action = "Not Show"
      }
      activity.sendTrackingEvent("InterstitialAd", action, "InterstitialAd", r)
    }

    private val trackingId = "UA-00000000-0"
  }
}
