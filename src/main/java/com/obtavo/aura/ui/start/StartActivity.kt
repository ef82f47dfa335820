/*
 * Entry screen that first saves a link from a deep link or push payload into Prefs, then either
 * forwards a signed-in user to MainActivity or offers registration and the sign-in options. A link
 * in the intent data makes the activity restart itself without it, while a payload extra is saved
 * and the intent cleared. Whether a user counts as signed in rests only on the session_id key that
 * RegistrationViewModel writes after a successful login. The choices fade in on a staggered
 * schedule tied to the logo animation, and the footer text carries a clickable span that opens the
 * terms screen.
 */
package com.obtavo.aura.ui.start

import android.animation.Animator
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.animation.AlphaAnimation

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.obtavo.aura.R
import com.obtavo.aura.extensions.visible
import com.obtavo.aura.storage.Prefs
import com.obtavo.aura.ui.auth.AuthActivity
import com.obtavo.aura.ui.authYandex.AuthYandexActivity
import com.obtavo.aura.ui.main.MainActivity
import com.obtavo.aura.ui.registration.RegistrationActivity
import com.yandex.metrica.push.YandexMetricaPush

import kotlinx.android.synthetic.main.activity_start.*

class StartActivity : AppCompatActivity(R.layout.activity_start) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The resource value decides the lock, so configurations where it is false keep free
        // rotation.
        val isPortrait = resources.getBoolean(R.bool.portrait_only)
        if (isPortrait) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        if (intent != null) {
            intent?.let { intent ->
                intent.data?.let {
                    // The deep link is saved so that later screens can open it, then this activity
                    // restarts itself without the link data and with no transition animation, and
                    // goes no further: the restarted copy carries on.
                    Prefs.writeString("url_from_push", it.toString())
                    // The new intent carries no data, which is what keeps the restarted copy from
                    // taking this branch again.
                    val newIntent = Intent(this, StartActivity::class.java)
                    overridePendingTransition(0, 0)
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    finish()
                    overridePendingTransition(0, 0)
                    startActivity(newIntent)
                    return
                }

                // A missing or empty payload leaves any link saved earlier untouched; clearing the
                // intent means later reads of intent in this instance return null.
                intent.extras?.let { extras ->
                    val msg = extras.getString(".extra.payload")
                    if (!msg.isNullOrEmpty()) {
                        Prefs.writeString("url_from_push", msg)
                    }
                    setIntent(null)
                }
            }
        }
        // Only the key's presence is checked, not its value; the button listeners and footer below
        // are still set up before this instance finishes.
        if (Prefs.contains("session_id")) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            startAnimation()
        }

        // Notification channels exist only from API 26, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            removeAppBadge()
        }

        btn_registration.setOnClickListener {
            val intent = Intent(this, RegistrationActivity::class.java)
            startActivity(intent)
        }
        btn_sign_in.setOnClickListener {
            val intent = Intent(this, AuthActivity::class.java)
            startActivity(intent)
        }
        btn_sign_in_yandex_passport.setOnClickListener {
            val intent = Intent(this, AuthYandexActivity::class.java)
            startActivity(intent)
        }
        initClickableTermsOfUse()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun removeAppBadge() {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channel = YandexMetricaPush.getDefaultNotificationChannel()
        notificationManager.deleteNotificationChannel(channel?.id)
    }

    private fun initClickableTermsOfUse() {
        val spannableString =
            SpannableString(resources.getString(R.string.terms_of_use))

        // The span opens the terms screen and is drawn in colorPrimary without the usual link
        // underline.
        val termsOfUseSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                startActivity(Intent(this@StartActivity, TermsOfUseActivity::class.java))
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = ContextCompat.getColor(this@StartActivity, R.color.colorPrimary)
            }

        }

        // Make the terms-of-use part of the footer text clickable
        spannableString.setSpan(
            termsOfUseSpan,
            49,
            76,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        tv_footer_text.text = spannableString
        // LinkMovementMethod makes the TextView pass taps to the span, without it the span would
        // not react; the transparent highlight hides the tap background.
        tv_footer_text.movementMethod = LinkMovementMethod.getInstance()
        tv_footer_text.highlightColor = Color.TRANSPARENT
    }

    private fun startAnimation() {
        // Each fade lasts 400 ms and starts 250 ms after the previous one: registration fades in
        // from 1000 to 1400 ms after the logo starts, sign-in from 1250 to 1650, the other sign-in
        // from 1500 to 1900, the footer from 1750 to 2150.
        logo_animation.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
                // The buttons become visible only once the logo animation starts, so on the
                // signed-in path, where it is never started, they stay as the layout sets them.
                button_container.visible(true)
                val registrationFade = AlphaAnimation(0.0f, 1.0f)
                registrationFade.duration = 400
                registrationFade.startOffset = 1000
                // fillAfter keeps each view at full opacity after its fade ends.
                registrationFade.fillAfter = true
                btn_registration.startAnimation(registrationFade)

                val signInFade = AlphaAnimation(0.0f, 1.0f)
                signInFade.duration = 400
                signInFade.startOffset = 1250
                signInFade.fillAfter = true
                btn_sign_in.startAnimation(signInFade)

                val yandexSignInFade = AlphaAnimation(0.0f, 1.0f)
                yandexSignInFade.duration = 400
                yandexSignInFade.startOffset = 1500
                yandexSignInFade.fillAfter = true
                btn_sign_in_yandex_passport.startAnimation(yandexSignInFade)

                val footerFade = AlphaAnimation(0.0f, 1.0f)
                footerFade.duration = 400
                footerFade.startOffset = 1750
                footerFade.fillAfter = true
                tv_footer_text.startAnimation(footerFade)
            }

            // Only the start event is used; the remaining callbacks are left empty.
            override fun onAnimationEnd(animation: Animator?) {
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }
        })
    }
}
