/*
 * Tests MainActivity under Robolectric by building it through its lifecycle, finding its one
 * WebView in the window and then acting as the page would, through the WebView's client, chrome
 * client, download listener and JavaScript bridge. The shadow WebView counts loads, reloads, back
 * steps and evaluated scripts. The tests check those counts together with the activity's started
 * intents, toasts and the TextViews in its window. JUnit makes a new instance for each test
 * method, so each test gets a fresh activity, and the init block runs main-thread work left over
 * from startup before any test acts.
 */
package com.lanvevel.app

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Starts MainActivity as Android would and plays the page's part through the WebView's clients.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * content view exists before the next line searches it for the WebView.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * single() throws if the window holds no WebView or more than one, so a layout with a second
     * WebView makes every test here fail at construction.
     */
    private val webView = views(activity.window.decorView).filterIsInstance<WebView>().single()
    private val shadowWebView = shadowOf(webView)

    /**
     * Property initializers and init blocks run in declaration order, so the activity and webView
     * already exist when this drains the looper.
     */
    init {
        idle()
    }

    /**
     * Runs every task on the main looper that is due. The helpers and tests call it after each
     * simulated callback so that work MainActivity posts has run before anything is asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A depth-first, pre-order walk: the view itself comes first, then each child's subtree in
     * child order. A view that is not a ViewGroup yields only itself.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { (0 until it.childCount).flatMap { index -> views(it.getChildAt(index)) } } ?: emptyList())

    /**
     * Keys the TextViews by their text, so a later view with the same text replaces an earlier
     * one. Tests use it both to check that a message is shown and to fetch the Retry label.
     */
    private fun textViews() = views(activity.window.decorView).filterIsInstance<TextView>().associateBy { it.text.toString() }

    /**
     * A minimal GET request with a user gesture and no redirect. Only the URL and whether it is
     * for the main frame vary.
     */
    private fun request(url: String, isForMainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = isForMainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Reports a load failure to the WebView's client as the WebView would, then idles so any error
     * UI has been built before the caller checks.
     */
    private fun fail(url: String, isForMainFrame: Boolean, description: String) {
        val error = object : WebResourceError() {
            // The code is always 0, so tests tell errors apart only by their description.
            override fun getErrorCode() = 0
            override fun getDescription() = description
        }
        shadowWebView.webViewClient.onReceivedError(webView, request(url, isForMainFrame), error)
        idle()
    }

    /**
     * True means the client took the URL over. False means the WebView should load it itself.
     */
    private fun followsLink(url: String) = shadowWebView.webViewClient.shouldOverrideUrlLoading(webView, request(url))

    @Test
    fun launchLoadsStartUrlInRefreshLayoutWithBridge() {
        assertTrue(webView.parent is SwipeRefreshLayout)
        // The start URL is compared exactly, trailing slash included.
        assertEquals("https://example.com/", shadowWebView.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // The blob and bridge tests below look the interface up under this same name.
        assertNotNull(shadowWebView.getJavascriptInterface("AndroidBlobDownloader"))
    }

    @Test
    fun allowedDomainsStayInWebViewAndOtherLinksOpenOutside() {
        assertFalse(followsLink("https://example.com/a"))
        assertFalse(followsLink("https://m.example.com/"))
        // A host that only ends in "example.com", and mailto and tel links, must each leave the
        // WebView as an ACTION_VIEW intent that carries the exact URL.
        for (url in listOf("https://badexample.com/", "mailto:me@example.com", "tel:123")) {
            assertTrue(followsLink(url))
            // nextStartedActivity removes the intent it returns, so each loop pass sees only its
            // own.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
        }
        // With checkActivities(true), Robolectric's startActivity throws ActivityNotFoundException
        // when nothing resolves the intent. The link must still count as handled, show a toast and
        // leave the activity running.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(followsLink("mailto:me@example.com"))
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backGoesBackAPageThenFinishes() {
        // Two entries give the WebView a page to go back to. Back is expected to go back once and
        // then, with no page left, to finish the activity.
        shadowWebView.pushEntryToHistory("https://example.com/")
        shadowWebView.pushEntryToHistory("https://example.com/a")
        activity.onBackPressed()
        assertEquals(1, shadowWebView.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pullingDownReloadsAndClearsTheError() {
        fail("https://example.com/", true, "net::ERR_FAILED")
        // The drag goes to the WebView's parent: down at y=10, then move and up at y=400. That is
        // 390 px, past the touch slop and past 64dp even at 4x density.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)) {
            (webView.parent as View).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0))
        }
        idle()
        assertEquals(1, shadowWebView.reloadInvocations)
        // The error text must be gone once the refresh starts the reload.
        assertFalse("net::ERR_FAILED" in textViews())
    }

    @Test
    fun mainFrameErrorShowsRetryThatReloads() {
        // A failure that is not for the main frame, such as an image, must show nothing.
        fail("https://example.com/logo.png", false, "image failed")
        assertFalse("image failed" in textViews())
        fail("https://example.com/", true, "net::ERR_NAME_NOT_RESOLVED")
        assertTrue("net::ERR_NAME_NOT_RESOLVED" in textViews())
        (textViews().getValue("Retry").parent as View).performClick()
        // Clicks the Retry label's parent, the view that holds the click listener, then idles so
        // the reload and the cleared error take effect.
        idle()
        assertFalse("Retry" in textViews())
        assertEquals(1, shadowWebView.reloadInvocations)
    }

    // Opens the page's file chooser, answers the picker and returns what the page was given.
    private fun pickFiles(mode: Int, resultCode: Int, result: Intent?): Array<Uri>? {
        // Collects every answer given to the callback, so single() at the end checks that the page
        // was answered exactly once.
        val answers = ArrayList<Array<Uri>?>()
        val params = object : FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        // Returning true means the activity took the request and will answer it later.
        assertTrue(shadowWebView.webChromeClient.onShowFileChooser(webView, ValueCallback { answers.add(it) }, params))
        val picker = shadowOf(activity).nextStartedActivityForResult
        // EXTRA_ALLOW_MULTIPLE is expected only for MODE_OPEN_MULTIPLE.
        assertEquals(mode == FileChooserParams.MODE_OPEN_MULTIPLE, picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Delivers the picker's result to the activity with the request code it used, as the
        // system would.
        shadowOf(activity).receiveResult(picker.intent, resultCode, result)
        return answers.single()
    }

    @Test
    fun pickedFilesOrCancelReachThePage() {
        val uris = arrayOf(Uri.parse("content://files/1"), Uri.parse("content://files/2"))
        // A lone data URI becomes a one-element array: copyOf(1) keeps just the first URI.
        assertArrayEquals(uris.copyOf(1), pickFiles(FileChooserParams.MODE_OPEN, Activity.RESULT_OK, Intent().setData(uris[0])))
        // The clip holds uris[0] as its first item and uris[1] as its second, and the page must
        // get both in that order.
        val result = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        assertArrayEquals(uris, pickFiles(FileChooserParams.MODE_OPEN_MULTIPLE, Activity.RESULT_OK, result))
        assertNull(pickFiles(FileChooserParams.MODE_OPEN, Activity.RESULT_CANCELED, null))
        // Where no app can pick files, the request is answered with null and declined.
        shadowOf(activity.application).checkActivities(true)
        val answers = ArrayList<Array<Uri>?>()
        // The params are null here, since with no picker app the activity must decline before it
        // uses them.
        assertFalse(shadowWebView.webChromeClient.onShowFileChooser(webView, ValueCallback { answers.add(it) }, null))
        assertEquals(listOf(null), answers)
    }

    @Test
    fun httpDownloadGoesToDownloadManagerWithPageAsReferer() {
        // Pushing the entry and finishing the page make this the current page, which is expected
        // as the Referer.
        shadowWebView.pushEntryToHistory("https://example.com/files")
        shadowWebView.webViewClient.onPageFinished(webView, "https://example.com/files")
        shadowWebView.downloadListener.onDownloadStart("https://example.com/get", "Agent", "attachment; filename=a.pdf", "application/pdf", 1L)
        // Index 0 is the first request enqueued with the DownloadManager.
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals("https://example.com/get", request.uri.toString())
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("https://example.com/files" to "Agent", headers["Referer"] to headers["User-Agent"])
        // The file name a.pdf comes from the Content-Disposition header, and the file is expected
        // in a Download folder.
        assertTrue(request.destination.toString().endsWith("/Download/a.pdf"))
    }

    @Test
    fun blobLinkAsksThePageForThatBlob() {
        // The blob URL is claimed rather than loaded, and a script that fetches it is run in the
        // page instead.
        assertTrue(followsLink("blob:https://example.com/1234"))
        // The URL stands in the script as a JSON string, whose slashes are escaped.
        assertTrue("fetch(\"blob:https://example.com/1234\")" in shadowWebView.lastEvaluatedJavascript.replace("\\/", "/"))
    }

    @Test
    fun bridgeSavesDecodedBytesAndNothingForBadData() {
        val bridge = shadowWebView.getJavascriptInterface("AndroidBlobDownloader")
        // Finds the bridge's only @JavascriptInterface method by reflection. single() fails if
        // there is none or more than one.
        val save = bridge.javaClass.methods.single { it.isAnnotationPresent(JavascriptInterface::class.java) }
        val folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // The bytes include zero, -1 and 127 so that a decoding mistake with signed bytes would
        // show.
        val bytes = byteArrayOf(0, 1, 2, -1, 127)
        // NO_WRAP gives Base64 with no line breaks, as a data URL carries it.
        save.invoke(bridge, "data:application/octet-stream;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP), "a.bin", "")
        assertArrayEquals(bytes, File(folder, "a.bin").readBytes())
        // Input that is not valid Base64 must leave no file behind and show the failure toast.
        save.invoke(bridge, "data:application/octet-stream;base64,@@not base64@@", "b.bin", "")
        assertFalse(File(folder, "b.bin").exists())
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
    }
}
