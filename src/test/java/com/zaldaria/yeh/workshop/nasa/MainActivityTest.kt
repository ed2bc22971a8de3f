/*
 * Tests MainActivity under Robolectric. Each test moves one activity through its lifecycle with a
 * controller, then checks the three views, the URLs the shadow web views recorded, and the hits
 * collected in Tracker.hits. Helpers read and replace the activity's private fields by reflection.
 * LoadedInterstitialAd replaces the ad SDK's interstitial only in the test that names it in its
 * config.
 */
package com.zaldaria.yeh.workshop.nasa

import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.analytics.Tracker
import java.security.SecureRandom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The ad SDK's interstitial as if an ad came at once; counts its showings. */
@Implements(InterstitialAd::class)
class LoadedInterstitialAd {
  private var loaded = false

  @Implementation fun loadAd(request: AdRequest) { loaded = true }

  @Implementation fun isLoaded() = loaded

  @Implementation fun show() { shown++ }

  /**
   * Kept in the companion so the test can read the count without reaching the shadow instance.
   */
  companion object { var shown = 0 }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java)
  /**
   * The instance exists before any lifecycle step, so helpers can change it before create runs.
   */
  private val activity = controller.get()

  private val views = listOf(R.id.space_video, R.id.space_location, R.id.warning)

  /**
   * Only the first two ids are read as web views; the warning view is left out.
   */
  private fun webs() = views.take(2).map { activity.findViewById<WebView>(it)!! }

  /**
   * Only hosts are compared, so paths and queries in the loaded URLs don't matter.
   */
  private fun hosts() = webs().map { Uri.parse(shadowOf(it).lastLoadedUrl).host }

  private fun visible() = views.map { activity.findViewById<View>(it)!!.visibility == View.VISIBLE }

  private fun hits(type: String) = Tracker.hits.filter { it["hitType"] == type }

  private fun finish(view: WebView) = shadowOf(view).webViewClient.onPageFinished(view, view.url)

  private fun field(name: String) =
      MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }

  /**
   * Each nextInt call returns the next given number, whatever the bound. A call beyond the given
   * numbers throws NoSuchElementException.
   */
  private fun draw(vararg numbers: Int) {
    val next = numbers.iterator()
    field("random").set(activity, object : SecureRandom() {
      override fun nextInt(bound: Int) = next.next()
    })
  }

  /**
   * Tracker.hits is shared by all tests, so it must be emptied first.
   */
  @Before
  fun clearHits() = Tracker.hits.clear()

  @Test
  fun showsBothPagesAndLoadsThemOnEveryStart() {
    controller.setup()
    assertEquals(listOf(true, true, false), visible())
    val pages = hosts()
    assertEquals(listOf("www.ustream.tv", "www.n2yo.com"), pages)
    assertTrue(webs().all { it.settings.javaScriptEnabled })
    // Blanking both pages shows that the restart loads the URLs again.
    webs().forEach { it.loadUrl("about:blank") }
    controller.pause().stop().start()
    assertEquals(pages, hosts())
  }

  @Test
  fun warnsWhenOfflineAndShowsPagesWhenBack() {
    // Only create runs here, so the network can be removed before start and resume.
    val manager = controller.create().get().getSystemService(ConnectivityManager::class.java)!!
    val online = manager.activeNetworkInfo
    shadowOf(manager).setActiveNetworkInfo(null)
    controller.start().resume()
    assertEquals(listOf(false, false, true), visible())
    // Even offline, onResume was called on both pages.
    assertTrue(webs().all { shadowOf(it).wasOnResumeCalled() })
    shadowOf(manager).setActiveNetworkInfo(online)
    controller.pause().resume()
    assertEquals(listOf(true, true, false), visible())
  }

  @Test
  fun pausesAndResumesBothPages() {
    controller.setup()
    assertTrue(webs().all { shadowOf(it).wasOnResumeCalled() && !shadowOf(it).wasOnPauseCalled() })
    controller.pause()
    assertTrue(webs().all { shadowOf(it).wasOnPauseCalled() })
  }

  @Test
  @Config(shadows = [LoadedInterstitialAd::class])
  fun showsTheInterstitialOnceWhenTheDrawIsZero() {
    // With both pages finished, two draws are used: 7 logs Not Show with value 7, then 0 logs Show
    // and shows the ad once.
    draw(7, 0)
    controller.setup()
    (field("interstitialAd").get(activity) as InterstitialAd).adListener.onAdLoaded()
    webs().forEach { finish(it) }
    val ad = "InterstitialAd"
    val events = hits("event").map { listOf(it["category"], it["action"], it["label"], it["value"]) }
    assertEquals(listOf(listOf(ad, "Not Show", ad, "7"), listOf(ad, "Show", ad, "0")), events)
    assertEquals(1, LoadedInterstitialAd.shown)
  }

  @Test
  fun ignoresCallbacksAfterDestroy() {
    controller.setup().pause().stop().destroy()
    // Called after destroy, this must send no event hit.
    MainActivity.maybeShowInterstitial(activity)
    assertEquals(0, hits("event").size)
  }

  @Test
  fun sendsAScreenViewOnEveryStart() {
    // Only one page finishes, so one draw is enough.
    draw(7)
    controller.setup().pause().stop().start()
    finish(webs()[0])
    val app = mapOf("appName" to "Space Live", "appVersion" to "1.0").entries
    val screens = hits("screenview").filter { it["screenName"] == "MainActivity" }
    // Setup and the second start each send one MainActivity screen view that carries the app name
    // and version.
    assertEquals(2, screens.count { it.entries.containsAll(app) })
    // The newest hit comes after the page finished. It has no screenName but still carries the app
    // fields.
    assertTrue(Tracker.hits.last().let { "screenName" !in it && it.entries.containsAll(app) })
  }
}
