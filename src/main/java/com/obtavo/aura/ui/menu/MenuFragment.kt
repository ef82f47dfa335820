/*
 * Shows the app's menu screen and forwards each navigation button to the host activity as a
 * relative path or a full URL, through the SetWebViewFromFragment callback that onAttach casts the
 * host to. The logout button opens a confirmation dialog, whose OK button calls
 * MenuViewModel.appExit. The fragment reacts to three LiveData fields of the view model: error
 * text becomes a toast, the progress flag toggles the spinner, and a true exit flag clears the
 * stored session and cookies and restarts StartActivity. onResume refreshes the invitation and
 * message badges from Prefs each time the screen returns.
 */
package com.obtavo.aura.ui.menu

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.webkit.CookieManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.obtavo.aura.R
import com.obtavo.aura.extensions.shareReferralLink
import com.obtavo.aura.extensions.toast
import com.obtavo.aura.extensions.visible
import com.obtavo.aura.storage.Prefs
import com.obtavo.aura.ui.start.StartActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel
import timber.log.Timber

class MenuFragment: Fragment(R.layout.fragment_menu) {

    /**
     * Set in onAttach, so every click handler and observer below may assume it is present.
     */
    private lateinit var setWebView: SetWebViewFromFragment
    /**
     * Resolved through Koin on first access, which happens when onActivityCreated registers the
     * observers.
     */
    internal val viewModel: MenuViewModel by lazy { getViewModel() }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement SetWebViewFromFragment, or this cast throws
        // ClassCastException as soon as the fragment attaches.
        setWebView = context as SetWebViewFromFragment
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // When this boolean resource is true, the activity's fixed orientation is released back to
        // unspecified for this screen.
        if (resources.getBoolean(R.bool.portrait_only)) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        initObservers(viewModel)

        requireView().findViewById<Button>(R.id.btn_profile).setOnClickListener { setWebView.onSetWebView("/user") }
        requireView().findViewById<Button>(R.id.btn_chats).setOnClickListener { setWebView.onSetWebView("/chats") }
        requireView().findViewById<Button>(R.id.btn_history_of_actions).setOnClickListener { setWebView.onSetWebView("/feed/actions") }
        requireView().findViewById<Button>(R.id.btn_settings).setOnClickListener { setWebView.onSetWebView("/settings") }
        requireView().findViewById<Button>(R.id.btn_support_center).setOnClickListener { setWebView.onSetWebView("https://help.service.example/hc") }
        requireView().findViewById<RelativeLayout>(R.id.btn_add_friends).setOnClickListener { sendReferralLink() }
        requireView().findViewById<Button>(R.id.btn_app_exit).setOnClickListener { showExitDialog() }

    }
    /**
     * Uses viewLifecycleOwner, so the observers stop when the fragment's view is destroyed.
     */
    private fun initObservers(viewModel: MenuViewModel) {

        viewModel.errorMessage.observe(viewLifecycleOwner, Observer { message ->
            activity?.let { it.toast(message) }
        })
        viewModel.isAppExit.observe(viewLifecycleOwner, Observer { isAppExit ->
            if (isAppExit) {
                // The literal "exit" goes to the host before the session id and cookies are
                // dropped.
                setWebView.onSetWebView("exit")
                Prefs.remove("session_id")
                // Cookie removal is asynchronous, and the activity restart below does not wait for
                // its callback.
                CookieManager.getInstance().removeAllCookies({ isRemoveCookie ->
                    Timber.tag("REMOVE_COOKIE").d("%s", isRemoveCookie)
                })
                val intent = Intent(activity, StartActivity::class.java)
                // These flags clear the existing back stack, so Back cannot return to the
                // logged-in screens.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                activity?.finish()
            }
        })
        viewModel.showProgressBar.observe(viewLifecycleOwner, Observer { showProgressBar ->
            requireView().findViewById<ProgressBar>(R.id.progress_bar_menu).visible(showProgressBar)
        })
    }
    override fun onResume() {
        super.onResume()
        if (activity != null) {

            requireView().findViewById<TextView>(R.id.tv_count_of_adding_friends).text = Prefs.getInt("invitations_count").toString()

            // The message badge is shown only for a nonzero count; for example, 0 hides it and 3
            // shows "3".
            val messages = Prefs.getInt("messages")
            if (messages != 0) {
                requireView().findViewById<TextView>(R.id.tv_messages_count).visible(true)
                requireView().findViewById<TextView>(R.id.tv_messages_count).text = Prefs.getInt("messages").toString()
            } else {
                requireView().findViewById<TextView>(R.id.tv_messages_count).visible(false)
            }
        }
    }

    private fun sendReferralLink() {
        val shareHash = Prefs.getString("share_hash")
        // The share text contains the hash twice, once uppercased as a code and once unchanged at
        // the end of the link.
        shareReferralLink("Приглашаю в Ауру – здесь ваши посты увидят незнакомые люди, которым это может быть интересно! Получите 20 люменов за регистрацию с моим кодом:\n\n${shareHash?.toUpperCase()}\n\nhttps://service.example/welcome/a/$shareHash")
    }

    private fun showExitDialog() {
        activity?.let {
            MaterialDialog(it).show {
                customView(R.layout.dialog_exit)
                cornerRadius(literalDp = 18f)
                // OK starts the logout request and then dismisses the dialog; the fragment reacts
                // later, when isAppExit changes.
                getCustomView().findViewById<Button>(R.id.btn_exit_ok).setOnClickListener {
                    viewModel.appExit()
                    cancel()
                }
                getCustomView().findViewById<Button>(R.id.btn_exit_cancel).setOnClickListener {
                    cancel()
                }
            }
        }
    }
}
