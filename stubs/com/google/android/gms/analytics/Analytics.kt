// Small replacement of the analytics client and its collecting server: each hit sent is recorded in
// Tracker.hits and printed. Only the members MainActivity calls, some of which the served client
// lacks.
package com.google.android.gms.analytics

import android.content.Context

object GoogleAnalytics {
  fun getInstance(context: Context) = this

  fun newTracker(trackingId: String) = Tracker(trackingId)

  fun b() = Tracker(null)
}

class Tracker(trackingId: String?) {
  private val fields = HashMap<String, String>()

  init {
    set("trackingId", trackingId)
  }

  fun setAppName(appName: String) = set("appName", appName)

  fun setAppVersion(appVersion: String?) = set("appVersion", appVersion)

  fun setScreenName(screenName: String?) = set("screenName", screenName)

  // Settings with no effect here.
  fun b() {}

  fun c() {}

  fun d() {}

  fun a(enabled: Boolean) {}

  /** Sends the tracker's fields with the hit's. */
  fun send(hit: Map<String, String>) {
    val sent = fields + hit
    hits.add(sent)
    println("Analytics hit: $sent")
  }

  private fun set(key: String, value: String?) {
    if (value == null) fields.remove(key) else fields[key] = value
  }

  companion object {
    /** Every hit received, as a collecting server keeps them. */
    val hits = ArrayList<Map<String, String>>()
  }
}

class HitBuilders {
  class EventBuilder {
    private val hit = hashMapOf("hitType" to "event")

    fun setCategory(category: String) = apply { hit["category"] = category }

    fun setAction(action: String) = apply { hit["action"] = action }

    fun setLabel(label: String) = apply { hit["label"] = label }

    fun setValue(value: Long) = apply { hit["value"] = value.toString() }

    fun build(): Map<String, String> = hit
  }

  class ScreenViewBuilder {
    fun build() = mapOf("hitType" to "screenview")
  }
}
