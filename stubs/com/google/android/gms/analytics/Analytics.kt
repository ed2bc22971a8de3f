// Small replacement of the analytics client and its collecting server, which no registry here
// serves: each hit sent is recorded in Tracker.hits and printed. Only the members MainActivity calls.
package com.google.android.gms.analytics

import android.content.Context

object GoogleAnalytics {
  fun a(context: Context) = this

  fun a(trackingId: String) = Tracker(trackingId)

  fun b() = Tracker(null)
}

class Tracker(trackingId: String?) {
  private val fields = HashMap<String, String>()

  init {
    set("trackingId", trackingId)
  }

  fun b(appName: String) = set("appName", appName)

  fun c(appVersion: String?) = set("appVersion", appVersion)

  fun a(screenName: String?) = set("screenName", screenName)

  // Settings with no effect here.
  fun b() {}

  fun c() {}

  fun d() {}

  fun a(enabled: Boolean) {}

  /** Sends the tracker's fields with the hit's. */
  fun a(hit: Map<String, String>) {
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

    fun a(category: String) = apply { hit["category"] = category }

    fun b(action: String) = apply { hit["action"] = action }

    fun c(label: String) = apply { hit["label"] = label }

    fun a(value: Long) = apply { hit["value"] = value.toString() }

    fun a(): Map<String, String> = hit
  }

  class ScreenViewBuilder {
    fun a() = mapOf("hitType" to "screenview")
  }
}
