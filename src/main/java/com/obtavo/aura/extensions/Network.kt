package com.obtavo.aura.extensions

import android.content.Context
import android.net.ConnectivityManager
import java.io.IOException

fun Context.isConnected(): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network at all counts as offline, the same as a network that is not connected.
    return manager.activeNetworkInfo?.isConnected == true
}

/**
 * A message for the user: network failures and everything else are told apart.
 */
fun Throwable.errorMessage(): String =
    if (this is IOException) "Ошибка соединения с сервером" else "Произошла ошибка, попробуйте позже"
