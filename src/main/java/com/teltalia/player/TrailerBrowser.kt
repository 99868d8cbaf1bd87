/*
 * Hosts a YouTube embed in a WebView and reports to the caller through onEvent, onError and
 * onFullscreen. load opens the embed page. resume starts a one-second JavaScript poll of the
 * page's first video element, and pause stops the poll and pauses every video. Release, whether
 * explicit or after a renderer crash, happens once and for good: later callbacks are suppressed
 * and load fails its check. Main-frame navigation is limited to URLs that
 * YouTubeTrailer.navigationAllowed accepts.
 */
package com.teltalia.player

import android.content.Context
import android.graphics.Color
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.teltalia.domain.YouTubeTrailer

class TrailerBrowser(
    context: Context,
    private val onEvent: (String) -> Unit,
    private val onError: (String) -> Unit,
    private val onFullscreen: (View?, (() -> Unit)?) -> Unit,
) {
    /**
     * The poll is posted on the main looper, so script evaluation and WebView calls run on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    val webView: WebView
    /**
     * This flag only goes from false to true, and only destroyRenderer sets it.
     */
    private var released = false
    private var resumed = false

    // Checks the embedded video's state once a second while resumed.
    private val poll = object : Runnable {
        override fun run() {
            // Returning without re-posting ends the polling chain once paused or released.
            if (released || !resumed) return
            webView.evaluateJavascript(
                """(function(){var v=document.querySelector('video');if(!v){return 'loading';}if(v.error){return 'media-error';}if(v.videoWidth>0&&v.readyState>=2){if(v.ended){return 'ended';}if(!v.paused&&v.currentTime>0){return 'playing';}return 'ready';}return 'loading';})()""",
            ) { state ->
                if (released || !resumed || state == null) return@evaluateJavascript
                when (state) {
                    "\"playing\"" -> {
                        // The screen stays on only while the video reports playing.
                        webView.keepScreenOn = true
                        onEvent("playing")
                    }
                    "\"ended\"" -> {
                        webView.keepScreenOn = false
                        onEvent("ended")
                    }
                    "\"media-error\"" -> {
                        webView.keepScreenOn = false
                        onError(
                            "YouTube n’a pas pu décoder cette vidéo. Réessayez ou mettez à jour Android System WebView.",
                        )
                    }
                    "\"ready\"" -> {
                        webView.keepScreenOn = false
                        onEvent("ready")
                    }
                }
            }
            // The next check is scheduled one second after the script is sent, whether or not its
            // result has arrived.
            handler.postDelayed(this, 1_000)
        }
    }

    init {
        webView = WebView(context).apply {
            setBackgroundColor(Color.BLACK)
            setLayerType(View.LAYER_TYPE_NONE, null)
            // JavaScript and DOM storage are enabled for the embed, file and content access are
            // off, and mixed content is blocked.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Lets the embed start playback without a user gesture.
            settings.mediaPlaybackRequiresUserGesture = false
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            webChromeClient = object : WebChromeClient() {
                override fun onShowCustomView(
                    view: View?,
                    callback: WebChromeClient.CustomViewCallback?,
                ) {
                    // After release, a fullscreen request is dismissed at once. Otherwise the
                    // caller gets the view and a function that leaves fullscreen.
                    if (released) callback?.onCustomViewHidden()
                    else onFullscreen(view) { callback?.onCustomViewHidden() }
                }

                override fun onHideCustomView() {
                    // onFullscreen(null, null) tells the caller to leave fullscreen.
                    if (!released) onFullscreen(null, null)
                }
            }
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Only main-frame navigations are checked, and returning true cancels a
                    // rejected one. Subframe and resource loads pass through.
                    if (request.isForMainFrame && !YouTubeTrailer.navigationAllowed(request.url.toString())) {
                        if (!released) onError("Ce lien ne fait pas partie du lecteur YouTube intégré.")
                        return true
                    }
                    return false
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    if (!released) onEvent("page-loaded")
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    // Errors in subresources are ignored; only a main-frame failure is reported.
                    if (request.isForMainFrame && !released) onError(
                        "YouTube est inaccessible. Vérifiez Internet et Android System WebView, puis réessayez.",
                    )
                }

                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    response: WebResourceResponse,
                ) {
                    if (request.isForMainFrame && !released) onError(
                        YouTubeTrailer.httpErrorMessage(response.statusCode),
                    )
                }

                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                    // On a certificate error, the request is cancelled rather than continued.
                    handler.cancel()
                    if (!released) onError(
                        "La connexion sécurisée à YouTube a échoué. Vérifiez la date et la mise à jour de WebView.",
                    )
                }

                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    // The WebView is destroyed before reporting the error. Returning true tells
                    // the system the crash was handled.
                    destroyRenderer()
                    onError("Le lecteur WebView s’est arrêté. Réessayez la bande-annonce.")
                    return true
                }
            }
        }
    }

    fun load(videoId: String) {
        // Throws IllegalStateException after release.
        check(!released)
        webView.loadUrl(
            YouTubeTrailer.embedUrl(videoId),
            mapOf("Referer" to "https://com.teltalia/"),
        )
    }

    fun resume() {
        // A second resume returns early, so only one poll is ever scheduled.
        if (released || resumed) return
        resumed = true
        webView.onResume()
        // The first check runs on the next loop pass, then repeats every second.
        handler.post(poll)
    }

    fun pause() {
        if (released) return
        resumed = false
        handler.removeCallbacks(poll)
        webView.keepScreenOn = false
        // Pauses every video element in the page and ignores the result.
        webView.evaluateJavascript(
            "(function(){var vs=document.querySelectorAll('video');for(var i=0;i<vs.length;i++){vs[i].pause();}})()",
            null,
        )
        webView.onPause()
    }

    fun release() {
        if (released) return
        // Pausing first removes the poll and stops the videos before teardown.
        pause()
        webView.stopLoading()
        destroyRenderer()
    }

    private fun destroyRenderer() {
        // Shared by release and renderer loss; the guard makes teardown run only once.
        if (released) return
        released = true
        resumed = false
        handler.removeCallbacks(poll)
        // Leaves fullscreen before the view is detached and destroyed.
        onFullscreen(null, null)
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
    }
}
