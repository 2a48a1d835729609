/*
 * Hosts a web app in a WebView wrapped in a SwipeRefreshLayout and routes navigation, downloads,
 * file picking and back presses to callbacks supplied by the caller. Compose state such as the
 * error text, the refresh flag and the back-navigation flag is written from the WebView's client
 * callbacks and read by the AndroidView update block, the BackHandler and the error overlay. The
 * factory builds the view tree once and attaches both clients, the JavaScript bridge and the
 * download listener before it loads the start URL. The feature flags are captured when the factory
 * runs, so later changes to most of them never reach the WebView.
 */
package com.lanvevel.app

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * Only enablePullToRefresh is read again on recomposition, in the update block; every other flag
 * and callback is fixed inside the factory's closures from the first composition onward.
 */
@Composable
private fun WebToAppScreen(
    appTitle: String,
    startUrl: String,
    themeColor: String,
    statusBarColor: String,
    showTitleBar: Boolean,
    followPageTitle: Boolean,
    enablePullToRefresh: Boolean,
    enableFileUpload: Boolean,
    enableFileDownload: Boolean,
    openExternalLinksInBrowser: Boolean,
    allowedDomains: Set<String>,
    onRequestFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams?) -> Boolean,
    onRequestFinish: () -> Unit,
    updateDownloadReferer: (String?) -> Unit,
    openExternalLink: (String) -> Unit,
    downloadListener: DownloadListener,
    requestBlobDownload: (WebView, String, String, String) -> Unit,
    downloadJavascriptBridge: Any
) {
    var pageTitle by remember { mutableStateOf(appTitle) }
    // Holds the error text; any non-null value shows the retry overlay. It is set only by
    // main-frame load errors and is cleared by pull-to-refresh or Retry.
    var loadError by remember { mutableStateOf<String?>(null) }
    var isRefreshing by remember { mutableStateOf(false) }
    // Mirrors the WebView's 0–100 load progress from onProgressChanged.
    var progress by remember { mutableStateOf(0) }
    var canGoBack by remember { mutableStateOf(false) }
    // Filled in inside the factory so that the back handler and Retry can reach the view. While it
    // is null, BackHandler stays disabled and Retry does nothing.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }
    val isSystemDark = isSystemInDarkTheme()
    // This is null when themeColor is blank or cannot be parsed, and in that case no spinner
    // colours are set. It is keyed on themeColor, so the string is parsed again only when it
    // changes.
    val brandColor = remember(themeColor) { parseThemeColor(themeColor) }
    // A blank or invalid statusBarColor falls back to themeColor. For example, statusBarColor ""
    // with themeColor "#1E88E5" yields the themeColor colour.
    val systemBarColor = remember(statusBarColor, themeColor) {
        parseThemeColor(statusBarColor) ?: parseThemeColor(themeColor)
    }

    // A null view counts as having no history, so the flag becomes false.
    fun syncCanGoBack(view: WebView?) {
        canGoBack = view?.canGoBack() == true
    }

    // Reads webViewRef when the lambda is invoked rather than when it is created, so it reaches a
    // view that the factory builds after this lambda is remembered. When there is no history left,
    // the activity is asked to finish.
    val handleBack = remember(onRequestFinish) {
        {
            val webView = webViewRef
            if (webView?.canGoBack() == true) {
                webView.goBack()
                // doUpdateVisitedHistory syncs the flag again once the history actually changes.
                syncCanGoBack(webView)
            } else {
                onRequestFinish()
            }
        }
    }

    // Until the WebView exists, back presses fall through to the default system behaviour.
    BackHandler(enabled = webViewRef != null, onBack = handleBack)

    // With zero content insets, the Scaffold adds no system-bar padding, and the empty top bar
    // adds none either.
    Scaffold(
        topBar = {},
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                AndroidView(
                    factory = { context ->
                        val swipeRefresh = SwipeRefreshLayout(context).apply {
                            setBackgroundColor(android.graphics.Color.BLACK)
                        }
                        val webView = WebView(context).apply {
                            webViewRef = this
                            setBackgroundColor(android.graphics.Color.BLACK)
                            swipeRefresh.isEnabled = enablePullToRefresh
                            // Spinner colours are applied only when the theme colour parsed. The
                            // spinner background is dark gray under the system dark theme and
                            // white otherwise.
                            if (brandColor != null) {
                                swipeRefresh.setColorSchemeColors(brandColor.toArgb())
                                swipeRefresh.setProgressBackgroundColorSchemeColor(
                                    if (isSystemDark) android.graphics.Color.DKGRAY else android.graphics.Color.WHITE
                                )
                            }
                            // The listener holds the flag value from factory time. When refresh is
                            // disabled, the spinner is stopped at once instead of reloading.
                            swipeRefresh.setOnRefreshListener {
                                if (!enablePullToRefresh) {
                                    isRefreshing = false
                                    swipeRefresh.isRefreshing = false
                                } else {
                                    loadError = null
                                    isRefreshing = true
                                    reload()
                                }
                            }
                            // MATCH_PARENT makes the WebView fill the refresh layout in both
                            // directions.
                            swipeRefresh.addView(this, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                            settings.apply {
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                databaseEnabled = true
                                useWideViewPort = true
                                loadWithOverviewMode = true
                                builtInZoomControls = false
                                displayZoomControls = false
                                // Local file access is turned on only when file upload or file
                                // download is enabled.
                                allowFileAccess = enableFileUpload || enableFileDownload
                                allowContentAccess = true
                                mediaPlaybackRequiresUserGesture = false
                                // Compatibility mode lets an https page load some http
                                // subresources instead of blocking all of them.
                                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                            }
                            CookieManager.getInstance().setAcceptCookie(true)
                            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                            // Exposes downloadJavascriptBridge to page scripts under the global
                            // name AndroidBlobDownloader.
                            addJavascriptInterface(downloadJavascriptBridge, "AndroidBlobDownloader")

                            webChromeClient = object : WebChromeClient() {
                                override fun onReceivedTitle(view: WebView?, title: String?) {
                                    // A null or blank page title falls back to appTitle. When
                                    // followPageTitle is false, the title is never updated.
                                    if (followPageTitle) {
                                        pageTitle = title?.takeIf { it.isNotBlank() } ?: appTitle
                                    }
                                }

                                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                    progress = newProgress
                                    // Reaching 100 ends the refresh spinner even if onPageFinished
                                    // has not run yet.
                                    if (newProgress >= 100) {
                                        isRefreshing = false
                                        swipeRefresh.isRefreshing = false
                                    }
                                }

                                // Delegates to the caller's chooser. Returning true tells the
                                // WebView that filePathCallback will be answered, and false
                                // cancels the request.
                                override fun onShowFileChooser(
                                    webView: WebView?,
                                    filePathCallback: ValueCallback<Array<Uri>>,
                                    fileChooserParams: FileChooserParams?
                                ): Boolean = onRequestFileChooser(filePathCallback, fileChooserParams)
                            }

                            webViewClient = object : WebViewClient() {
                                // Runs on every history change, including same-document
                                // navigations, so the back flag stays current.
                                override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                                    super.doUpdateVisitedHistory(view, url, isReload)
                                    syncCanGoBack(view)
                                }

                                // Returning false lets the WebView load the URL itself, and
                                // returning true means the URL was handled here.
                                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                    val url = request?.url?.toString().orEmpty()
                                    if (url.isBlank()) {
                                        return false
                                    }
                                    // Uses the request's own Uri when present, so the scheme and
                                    // host are read from it directly.
                                    val uri = request?.url ?: Uri.parse(url)
                                    val scheme = uri.scheme?.lowercase(Locale.US).orEmpty()
                                    // blob: URLs are resolved inside the page, so they go to
                                    // requestBlobDownload with an empty content disposition and a
                                    // generic binary MIME type. They are consumed even when
                                    // downloads are disabled.
                                    if (scheme == "blob") {
                                        if (enableFileDownload && view != null) {
                                            requestBlobDownload(view, url, "", "application/octet-stream")
                                        } else {
                                            Toast.makeText(context, "File download is disabled", Toast.LENGTH_SHORT).show()
                                        }
                                        return true
                                    }
                                    // Any scheme other than http or https, such as mailto: or
                                    // tel:, is always handed to openExternalLink.
                                    if (scheme != "http" && scheme != "https") {
                                        openExternalLink(url)
                                        return true
                                    }
                                    // A host counts as internal if it equals an allowed domain or is a subdomain of one
                                    val host = uri.host?.lowercase(Locale.US).orEmpty()
                                    // Given the domain "example.com", "m.example.com" matches
                                    // because the required dot precedes it, but "badexample.com"
                                    // does not. Only the host is lowercased, so entries in
                                    // allowedDomains must already be lowercase to match.
                                    val isAllowedInternalDomain = allowedDomains.any { domain ->
                                        host == domain || host.endsWith(".$domain")
                                    }
                                    // When external-link handling is on and allowedDomains is
                                    // empty, every http(s) link leaves the app. When the flag is
                                    // off, every http(s) link stays in the WebView.
                                    if (openExternalLinksInBrowser && !isAllowedInternalDomain) {
                                        openExternalLink(url)
                                        return true
                                    }
                                    return false
                                }

                                // Records the finished URL as the download referer, then updates
                                // the back flag and stops the spinner.
                                override fun onPageFinished(view: WebView?, url: String?) {
                                    updateDownloadReferer(url)
                                    syncCanGoBack(view)
                                    isRefreshing = false
                                    swipeRefresh.isRefreshing = false
                                }

                                override fun onReceivedError(
                                    view: WebView?,
                                    request: WebResourceRequest?,
                                    error: WebResourceError?
                                ) {
                                    // Failures of subresources such as images or scripts are
                                    // ignored; only a main-frame failure replaces the page with
                                    // the overlay.
                                    if (request?.isForMainFrame == true) {
                                        loadError = error?.description?.toString() ?: "Failed to load page"
                                        isRefreshing = false
                                        swipeRefresh.isRefreshing = false
                                    }
                                }
                            }

                            // The referer is refreshed from the current URL, or else the original
                            // URL, before each download is dispatched.
                            setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                                updateDownloadReferer(this.url ?: originalUrl)
                                if (enableFileDownload) {
                                    // The prefix check ignores case, so "BLOB:" URLs take this
                                    // path too.
                                    if (url.startsWith("blob:", true)) {
                                        requestBlobDownload(this, url, contentDisposition, mimeType)
                                    } else {
                                        // The content length reported by the WebView is not passed
                                        // on; 0L is sent in its place.
                                        downloadListener.onDownloadStart(
                                            url,
                                            userAgent,
                                            contentDisposition,
                                            mimeType,
                                            0L
                                        )
                                    }
                                } else {
                                    // With downloads disabled, the download URL is opened
                                    // externally instead of being dropped.
                                    openExternalLink(url)
                                }
                            }

                            // The start URL loads last, so the clients and listeners already
                            // attached see the first page's events.
                            loadUrl(startUrl)
                        }
                        swipeRefresh
                    },
                    update = {
                        it.isEnabled = enablePullToRefresh
                        it.isRefreshing = enablePullToRefresh && isRefreshing
                        syncCanGoBack(webViewRef)
                    },
                    modifier = Modifier.fillMaxSize()
                )

                // Drawn on top of the WebView inside the same Box for as long as loadError is
                // non-null.
                loadError?.let { error ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(error, color = Color.White, style = MaterialTheme.typography.bodyMedium)
                        // Remembered without keys, which works because it reads the state
                        // delegates each time it is called.
                        val retryClick = remember {
                            {
                                loadError = null
                                // Reloads the current page, not startUrl. It does nothing while
                                // webViewRef is null.
                                webViewRef?.reload()
                                Unit
                            }
                        }
                        TextButton(onClick = retryClick) { Text("Retry") }
                    }
                }

            }
        }
    }
}

/**
 * Returns null for blank input and for anything android.graphics.Color.parseColor rejects. For
 * example, "#1E88E5" gives an opaque colour and "1E88E5", which lacks the '#', gives null.
 */
private fun parseThemeColor(rawColor: String): Color? {
    if (rawColor.isBlank()) {
        return null
    }

    // parseColor throws IllegalArgumentException on unknown formats; runCatching turns that into
    // null rather than a crash.
    return runCatching { Color(android.graphics.Color.parseColor(rawColor)) }.getOrNull()
}

/**
 * The launcher activity. It leaves the splash theme, shows WebToAppScreen with the settings below
 * and answers the screen's callbacks: the file chooser, external links, finishing and downloads.
 */
class MainActivity : ComponentActivity() {
    // Sent as the Referer of DownloadManager downloads.
    private var downloadReferer: String? = null
    // The file chooser request waiting for the picker; each is answered exactly once.
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.WebToAppPostSplashTheme)
        super.onCreate(savedInstanceState)
        val appTitle = getString(R.string.app_name)
        val blobDownloader = BlobDownloader()
        setContent {
            WebToAppScreen(
                appTitle = appTitle,
                startUrl = START_URL,
                themeColor = THEME_COLOR,
                statusBarColor = STATUS_BAR_COLOR,
                showTitleBar = SHOW_TITLE_BAR,
                followPageTitle = FOLLOW_PAGE_TITLE,
                enablePullToRefresh = ENABLE_PULL_TO_REFRESH,
                enableFileUpload = ENABLE_FILE_UPLOAD,
                enableFileDownload = ENABLE_FILE_DOWNLOAD,
                openExternalLinksInBrowser = OPEN_EXTERNAL_LINKS_IN_BROWSER,
                allowedDomains = ALLOWED_DOMAINS,
                onRequestFileChooser = ::openFileChooser,
                onRequestFinish = ::finish,
                updateDownloadReferer = { downloadReferer = it },
                openExternalLink = ::openExternalLink,
                downloadListener = DownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                    enqueueDownload(url, userAgent, contentDisposition, mimeType)
                },
                requestBlobDownload = ::requestBlobDownload,
                downloadJavascriptBridge = blobDownloader
            )
        }
    }

    // Where no app can open the link, a Toast says so instead of a crash.
    private fun openExternalLink(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No app can open this link", Toast.LENGTH_SHORT).show()
        }
    }

    // Returning true promises callback an answer from onActivityResult.
    private fun openFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        if (!ENABLE_FILE_UPLOAD) {
            return false
        }
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback
        val intent = params?.createIntent()
            ?: Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        if (params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        return try {
            startActivityForResult(intent, FILE_CHOOSER_REQUEST)
            true
        } catch (e: ActivityNotFoundException) {
            filePathCallback = null
            callback.onReceiveValue(null)
            Toast.makeText(this, "No app can pick files", Toast.LENGTH_SHORT).show()
            false
        }
    }

    // Several picked files come as ClipData, one as the intent's data; a cancel hands on null.
    @Deprecated("The picker is started with startActivityForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != FILE_CHOOSER_REQUEST) {
            return
        }
        val clipData = data?.clipData
        val uris = when {
            resultCode != RESULT_OK -> null
            clipData != null -> Array(clipData.itemCount) { clipData.getItemAt(it).uri }
            else -> data?.data?.let { arrayOf(it) }
        }
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
    }

    // The system saves http(s) downloads into the public Downloads directory.
    private fun enqueueDownload(url: String, userAgent: String, contentDisposition: String, mimeType: String) {
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val request = DownloadManager.Request(Uri.parse(url))
            .setMimeType(mimeType)
            .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
            .addRequestHeader("User-Agent", userAgent)
            .addRequestHeader("Referer", downloadReferer)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        Toast.makeText(this, "Downloading $fileName", Toast.LENGTH_SHORT).show()
    }

    // Only the page can read a blob: URL, so a script there hands its bytes to the bridge.
    private fun requestBlobDownload(view: WebView, url: String, contentDisposition: String, mimeType: String) {
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val script = """
            fetch(${JSONObject.quote(url)}).then(response => response.blob()).then(blob => {
                const reader = new FileReader();
                reader.onloadend = () => AndroidBlobDownloader.saveDataUrl(
                    reader.result, ${JSONObject.quote(fileName)}, ${JSONObject.quote(mimeType)});
                reader.readAsDataURL(blob);
            });
        """.trimIndent()
        view.evaluateJavascript(script, null)
    }

    // The page's AndroidBlobDownloader. It runs on the WebView's JavaScript thread.
    inner class BlobDownloader {
        @JavascriptInterface
        fun saveDataUrl(dataUrl: String, fileName: String, mimeType: String) {
            val saved = runCatching {
                val bytes = Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT)
                File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName).apply { writeBytes(bytes) }
            }.getOrNull()
            val message = if (saved != null) "Saved ${saved.name}" else "Download failed"
            runOnUiThread { Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show() }
        }
    }

    companion object {
        const val START_URL = "https://example.com/"
        const val THEME_COLOR = "#1E88E5"
        const val STATUS_BAR_COLOR = ""
        const val SHOW_TITLE_BAR = false
        const val FOLLOW_PAGE_TITLE = true
        const val ENABLE_PULL_TO_REFRESH = true
        const val ENABLE_FILE_UPLOAD = true
        const val ENABLE_FILE_DOWNLOAD = true
        const val OPEN_EXTERNAL_LINKS_IN_BROWSER = true
        val ALLOWED_DOMAINS = setOf("example.com")
        private const val FILE_CHOOSER_REQUEST = 1
    }
}
