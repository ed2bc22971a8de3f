/*
 * Boots MainActivity under Robolectric and prints, for each of three views, its entry name,
 * whether it is visible, and the URL it last loaded.
 */
package com.zaldaria.yeh.workshop.nasa

import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as the host does and prints its screen: `mvn -q test -Dtest=Launch`. */
@RunWith(RobolectricTestRunner::class)
class Launch {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    for (id in intArrayOf(R.id.space_video, R.id.space_location, R.id.warning)) {
      val view = activity.findViewById<View>(id)!!
      val shown = if (view.visibility == View.VISIBLE) "visible" else "gone"
      // A view that is not a WebView prints an empty URL.
      val url = if (view is WebView) shadowOf(view).lastLoadedUrl else ""
      println("${activity.resources.getResourceEntryName(id)}: $shown $url")
      // Robolectric loads nothing, so the client's page-finished callback is called by hand with
      // the recorded URL.
      if (view is WebView) shadowOf(view).webViewClient.onPageFinished(view, url)
    }
  }
}
