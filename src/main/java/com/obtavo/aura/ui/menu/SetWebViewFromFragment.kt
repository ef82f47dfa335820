/*
 * Callback the host activity implements to receive a path, full URL, or "exit".
 */
package com.obtavo.aura.ui.menu

interface SetWebViewFromFragment {
    fun onSetWebView(url:String)
}
