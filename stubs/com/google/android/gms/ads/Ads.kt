// Stand-in for the ad service's SDK, which no registry here serves: it lets MainActivity run, loads
// no ad from a network and shows none on screen. Only the members that MainActivity calls.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
  fun a(context: Context, appId: String) {}
}

class AdRequest private constructor() {
  class Builder {
    fun a(testDevice: String) = this

    fun a() = AdRequest()
  }
}

open class AdListener {
  /** The ad has loaded. */
  open fun a() {}
}

class InterstitialAd(context: Context) {
  private var adUnitId: String? = null
  private var listener: AdListener? = null
  private var loaded = false

  fun a(adUnitId: String) {
    this.adUnitId = adUnitId
  }

  fun a(listener: AdListener) {
    this.listener = listener
  }

  fun a(request: AdRequest) {
    loaded = true
    listener?.a()
  }

  fun a() = loaded

  fun b() {
    println("InterstitialAd: showing ad $adUnitId")
  }
}
