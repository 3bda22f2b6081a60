/*
 * Hosts a web app bundled in the APK assets inside a WebView and connects it to native device
 * features. onCreate configures the WebView, exposes a JavaScript interface as "AppDevice" and
 * loads the asset page. Each time a page finishes loading, an HTML fragment is written into the
 * "app-main" element and then a script is run. Lifecycle events, the back button, the loader and
 * location results reach the page by evaluating JavaScript that calls functions the page is
 * expected to define (App, Basephyto, jQuery's $). Location works in two steps: startGeo requests
 * permission, then geo reads a position and calls a named JavaScript function with it.
 */
package ch.telveto.basephyto

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.android.identity.util.UUID
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnTokenCanceledListener

import java.io.IOException

const val DPENGIME_WEBAPP = "file:///android_asset/index-app.html"

const val DPENGINE_MOBILE_USERAGENT = "dpengine_mobile:android:V1.0.000"

const val API_URL = ""

class MainActivity : ComponentActivity() {

    // Déclarer fusedLocationClient et webView en dehors de la méthode onCreate
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Assigned only in onCreate, so any method that touches it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
        private set

    // Callback pour la gestion du bouton retour
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        // The callback is always enabled, so every back press goes to the page, and the activity
        // is not closed by the back button itself.
        override fun handleOnBackPressed() {
            goBack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        // Needed after enableEdgeToEdge so content is not drawn under the status and navigation
        // bars. The insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Initialiser le client de localisation
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Initialiser la WebView
        webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // Autoriser les cookies
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.settings.javaScriptCanOpenWindowsAutomatically = false
        webView.settings.domStorageEnabled = true
        webView.settings.allowContentAccess = true
        // HTTP resources are blocked on HTTPS pages. With WebView geolocation turned off, the page
        // can get a position only through the native geo bridge.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.settings.setGeolocationEnabled(false)
        webView.webViewClient = WebViewClient()

        // Gestions de la page web
        webView.webViewClient = object : WebViewClient() {
            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
            }

            // This runs on every finished load, reloads included, so the fragment and the script
            // are injected again each time.
            override fun onPageFinished(view: WebView, url:String?) {
                super.onPageFinished(view, url)

                // The fragment evaluation is issued before the script, so the script runs after
                // app-main has its content.
                injectHTMLFragment(this@MainActivity, "fragment-app", "app-main",webView)

                injectJSFile(this@MainActivity, "app", webView)
            }
        }
        webView.webChromeClient = WebChromeClient()

        // Ajouter une interface JavaScript
        webView.addJavascriptInterface(JsPluginDeviceInterface(this, this), "AppDevice")

        // Charger une URL dans la WebView
        System.out.println("N.onCreate: "+DPENGIME_WEBAPP)
        webView.loadUrl(DPENGIME_WEBAPP)

        // Ajoute le callback
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    override fun onPause() {
        super.onPause()
        // The result is ignored. If the page has no App.appPause, the call fails silently inside
        // the page.
        webView.evaluateJavascript(
            "App.appPause();"
        ) {

        }
    }

    /**
     * onRestart fires only when returning from the stopped state, not on first launch.
     */
    override fun onRestart() {
        super.onRestart()
        webView.evaluateJavascript(
            "App.appRestart();"
        ) {

        }
    }

    /**
     * The file is read from assets/js/<fileName>.js, so "app" becomes js/app.js. It is wrapped in
     * a self-invoking function so its top-level var and function declarations stay local instead
     * of becoming page globals. A missing file is only logged, and nothing is injected.
     */
    fun injectJSFile(context: Context, fileName: String, webView: WebView) :Unit{
        // Charger le code JavaScript depuis les assets
        try {
            val inputStream = context.assets.open("js/$fileName.js")
            val jsCode = inputStream.bufferedReader().use { it.readText() }

            // Envelopper le code JavaScript dans une fonction anonyme auto-exécutée
            val wrappedJs = "(function() { $jsCode })();"

            // Injecter le code JavaScript encapsulé dans la WebView
            webView.evaluateJavascript(wrappedJs, null)

            Log.d("WebView", "JS injecté : $fileName.js")
        } catch (e: IOException) {
            Log.e("WebView", "Erreur lecture JS : ${e.message}")
        }
    }

    /**
     * With subPath "views" and fileName "x", the file read is views/x.html. Without a subPath it
     * comes from the assets root, such as fragment-app.html. If no element has targetDivId, the
     * assignment throws in the page.
     */
    fun injectHTMLFragment(context: Context, fileName: String, targetDivId: String, webView: WebView, subPath:String? = null) :Unit {
        // Charger le HTML depuis les assets
        val targetFileName = if (subPath!=null) "$subPath/$fileName.html" else "$fileName.html"

        try {
            val inputStream = context.assets.open(targetFileName)
            val htmlContent = inputStream.bufferedReader().use { it.readText() }

            // Nettoyer le contenu HTML pour éviter les erreurs de syntaxe
            val sanitizedHtml = htmlContent
                .replace("\\", "\\\\")  // échapper les barres obliques inverses
                .replace("'", "\\'")    // échapper les guillemets simples
                .replace("\n", "")      // supprimer les sauts de ligne
                .replace("\r", "")      // supprimer les retours chariot

            // Injecter le HTML dans la div spécifiée
            val script = """
            (function() {
                document.getElementById('$targetDivId').innerHTML = '$sanitizedHtml';
            })();
        """.trimIndent()

            // Injecter le code JavaScript dans la WebView
            webView.evaluateJavascript(script, null)

            println("Fragement HTML injecté $fileName")

        } catch (e: IOException) {
            Log.e("WebView", "Erreur lecture fragement HTML : ${e.message}")
        }
    }

    /**
     * The first call generates and stores a random id, and later calls return the stored one until
     * app data is cleared. apply() writes in the background, but the new value is returned at
     * once.
     */
    fun getUniqueAppIdentifier(context: Context): String {
        // Accéder aux préférences partagées de l'application
        val sharedPref = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val key = "unique_app_identifier"

        // Vérifier si l'identifiant match existe déjà
        var uniqueIdentifier = sharedPref.getString(key, null)

        // Si l'identifiant match n'existe pas, en générer un nouveau
        if (uniqueIdentifier == null) {
            uniqueIdentifier = UUID.randomUUID().toString()
            // Sauvegarder l'identifiant match dans les préférences partagées
            sharedPref.edit().putString(key, uniqueIdentifier).apply()
        }

        return uniqueIdentifier
    }

    fun getAppVersionShort(context: Context): String {
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // versionName can be null, which yields "Unknown", the same as the lookup failure
            // below.
            return pInfo.versionName ?: "Unknown" // Retourne la version courte de l'app
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return "Unknown" // En cas d'erreur
    }

    // Lanceur pour demander la permission
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (!isGranted) {
            geoNotPermitted()
        }
    }

    fun startGeo() {
        // Demander la permission d'accéder à la localisation
        requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun goBack() {
        webView.evaluateJavascript(
            "Basephyto.backButtonView();"
        ) {

        }
    }

    /**
     * Requires jQuery and an element with id bphy-loader in the page. closeLoader below has the
     * same requirement.
     */
    fun openLoader() {
        webView.evaluateJavascript(
            "$('#bphy-loader').show();"
        ) {

        }
    }

    fun closeLoader() {
        webView.evaluateJavascript(
            "$('#bphy-loader').hide();"
        ) {

        }
    }

    fun geo(callback: String) {

        // The code continues if either fine or coarse location is granted. Only when both are
        // missing is the refusal reported.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            System.out.println("N:geo No localisation permission found")

            geoNotPermitted()

        } else {
            System.out.println("N:geo Localisation authorized by user")

            fusedLocationClient.getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY,
                object : CancellationToken() {
                    override fun onCanceledRequested(listener: OnTokenCanceledListener): CancellationToken {
                        return CancellationTokenSource().token
                    }

                    override fun isCancellationRequested(): Boolean {
                        return false
                    }
                }).addOnSuccessListener { location ->

                // GPS OK
                if (location == null) {
                    System.out.println("N:geo Coordinate not found")
                } else {

                    System.out.println( "N:geo Coordinate("+location.latitude+" "+location.longitude+")" )

                    // build method to be called
                    val methodCall = "$callback(${location.latitude},${location.longitude});"
                    System.out.println( "N.geo $methodCall" )
                    webView.evaluateJavascript(methodCall) { }
                }
            }
        }
    }

    private fun geoNotPermitted() {
        System.out.println( "N.geoNotPermitted" )
        // A javascript: URL runs the call in the current page without navigating away. Both the
        // permission denial and geo's missing-permission branch end here.
        webView.loadUrl("javascript:Basephyto.geoNotPermitted();")
    }

}
