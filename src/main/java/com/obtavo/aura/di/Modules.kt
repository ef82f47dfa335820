/*
 * Registers the app's dependencies with Koin. appModule builds each screen's view model from one
 * dependency that get() resolves. networkModule chains three singletons: an OkHttpClient, a
 * Retrofit built on that client, and the ApiAura implementation made from that Retrofit. Each
 * single is created once, on first use, so the base URL is read only once per Koin start.
 */
package com.obtavo.aura.di

import com.obtavo.aura.api.ApiAura
import com.obtavo.aura.api.NoConnectivityException
import com.obtavo.aura.extensions.isConnected
import com.obtavo.aura.storage.Prefs
import com.obtavo.aura.ui.auth.AuthViewModel
import com.obtavo.aura.ui.authYandex.AuthYandexViewModel
import com.obtavo.aura.ui.inputCode.InputPhoneCodeViewModel
import com.obtavo.aura.ui.main.MainViewModel
import com.obtavo.aura.ui.menu.MenuViewModel
import com.obtavo.aura.ui.registration.RegistrationViewModel
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

val appModule = module {
    viewModel { AuthViewModel(get()) }
    viewModel { RegistrationViewModel(get()) }
    viewModel { InputPhoneCodeViewModel(get()) }
    viewModel { AuthYandexViewModel(get()) }
    viewModel { MainViewModel(get()) }
    viewModel { MenuViewModel(get()) }
}

val networkModule = module {
    single {
        val context = androidContext()
        // The interceptor runs before every call. With no connected network it throws
        // NoConnectivityException, so nothing reaches the server. This is why AuthTest's offline
        // case sees zero requests.
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                if (!context.isConnected()) throw NoConnectivityException()
                chain.proceed(chain.request())
            }
            .build()
    }
    single {
        // The API's address is a setting: "api_url" when stored, else the production host.
        val baseUrl = Prefs.getString("api_url").takeUnless { it.isNullOrEmpty() } ?: "https://portal.example/"
        // client(get()) is the OkHttpClient single above, so every API call goes through its
        // connectivity check.
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(get())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }
    // Retrofit builds the implementation from the ApiAura interface, and that one instance is
    // shared.
    single<ApiAura> { get<Retrofit>().create(ApiAura::class.java) }
}
