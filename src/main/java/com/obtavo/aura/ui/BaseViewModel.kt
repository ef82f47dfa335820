package com.obtavo.aura.ui

import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Holds the view model's subscriptions and disposes them when the view model is cleared.
 */
abstract class BaseViewModel : ViewModel() {
    private val disposables = CompositeDisposable()

    fun connect(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun onCleared() {
        // Dispose rather than clear: anything connected after this is disposed at once instead of
        // being kept.
        disposables.dispose()
        super.onCleared()
    }
}
