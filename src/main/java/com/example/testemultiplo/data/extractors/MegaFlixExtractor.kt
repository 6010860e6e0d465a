/*
 * Finds a stream URL for a page by loading it in a WebView. extract moves to the main thread and
 * returns the result of MegaFlixExtractorWebViewExtraction. inject and autoPlay run JavaScript in
 * a given WebView. The hooks installed by inject report to an object named Android, so that
 * interface must be registered on the WebView before any URL reaches the app.
 */
package com.example.testemultiplo.data.extractors

import android.content.Context
import android.webkit.WebView

import com.example.testemultiplo.data.model.StreamSource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MegaFlixExtractor {
    private const val TAG = "MEGAFLIX"

    /**
     * WebView must be used on the main thread, so the extraction runs on Dispatchers.Main, and its
     * StreamSource or null is passed back unchanged.
     */
    suspend fun extract(context: Context, url: String): StreamSource? =
        withContext(Dispatchers.Main, MegaFlixExtractorWebViewExtraction(context, url))

    // Hooks fetch/XHR and polls media elements, reporting video-like URLs to the "Android" bridge.
    internal fun inject(webView: WebView?) {
        // The window flag makes a second injection into the same page do nothing, so fetch and
        // open are not wrapped twice. The URL match ignores case, so "…/Master.M3U8" passes. The
        // two-second poll sends the same src again each time, so duplicates reach the app
        // unfiltered.
        val js = """(function(){
    if(window.__snifferInjected) return;
    window.__snifferInjected=true;
    function isVideo(u){
        if(!u) return false;
        u=u.toLowerCase();
        return (u.includes('.m3u8') || u.includes('.mp4') || u.includes('.mpd') ||
                u.includes('master') || u.includes('playlist') || u.includes('manifest') ||
                u.includes('videoplayback') || u.includes('urlset') || u.includes('/hls') || u.includes('.txt'));
    }
    function send(u){
        try{ if(isVideo(u)) Android.onFound(String(u)); }catch(e){}
    }
    try {
        const oldFetch = window.fetch;
        window.fetch = function(){
            try{ send(arguments[0]); }catch(e){}
            return oldFetch.apply(this, arguments);
        };
    } catch(e){}
    try {
        const oldOpen = XMLHttpRequest.prototype.open;
        XMLHttpRequest.prototype.open = function(method,url){
            try{ send(url); }catch(e){}
            return oldOpen.apply(this, arguments);
        };
    } catch(e){}
    setInterval(function(){
        try {
            document.querySelectorAll('video,source').forEach(function(v){
                if(v.src) send(v.src);
                if(v.currentSrc) send(v.currentSrc);
            });
        } catch(e){}
    },2000);
})();"""
        // A null webView skips injection, and no result callback is given.
        webView?.evaluateJavascript(js, null)
    }

    // Clicks buttons/links whose text looks like a play control after a short delay.
    internal fun autoPlay(webView: WebView?) {
        // Every button or link whose text contains a keyword is clicked, so one page may get
        // several clicks.
        val autoClickJs = """(function(){
    setTimeout(function(){
        document.querySelectorAll('button,a').forEach(function(el){
            try {
                const t = (el.innerText || '').toLowerCase();
                if(t.includes('assistir') || t.includes('play') || t.includes('player')){
                    el.click();
                }
            } catch(e){}
        });
    },3000);
})();"""
        webView?.evaluateJavascript(autoClickJs, null)
    }
}
