@file:JvmName("MainActivityKt")

package ch.telveto.basephyto

/**
 * Local asset page loaded into the WebView at startup.
 */
const val DPENGIME_WEBAPP = "file:///android_asset/index-app.html"

const val DPENGINE_MOBILE_USERAGENT = "dpengine_mobile:android:V1.0.000"

const val API_URL = ""
