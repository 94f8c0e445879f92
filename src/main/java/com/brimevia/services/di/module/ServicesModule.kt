/*
 * Registers the Koin definitions for the networking and repository layer. Two parallel chains are
 * built. The unqualified OkHttpClient includes AuthInterceptor and feeds the Retrofit that serves
 * SyncApi. The HandshakeScope-qualified client has no AuthInterceptor and a 60-second connect
 * timeout, and feeds the Retrofit that serves AuthApi. Definitions resolve lazily, so their order
 * here doesn't matter, but a Context must already be available in Koin.
 */
package com.brimevia.services.di.module

import android.content.Context
import android.content.SharedPreferences
import com.brimevia.services.R
import com.brimevia.services.data.api.AuthApi
import com.brimevia.services.data.api.SyncApi
import com.brimevia.services.data.repository.AuthRepository
import com.brimevia.services.data.repository.IAuthRepository
import com.brimevia.services.data.repository.ISyncRepository
import com.brimevia.services.data.repository.ITimeRepository
import com.brimevia.services.data.repository.SyncRepository
import com.brimevia.services.data.repository.TimeRepository
import com.brimevia.services.di.scope.HandshakeScope
import com.brimevia.services.network.AuthInterceptor
import com.brimevia.services.utils.GsonInstance
import com.brimevia.services.utils.Preferences
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val servicesModule = module {

    // One private-mode SharedPreferences instance, shared by Preferences.
    single<SharedPreferences> { get<Context>().getSharedPreferences("", Context.MODE_PRIVATE) }

    single { Preferences(get()) }

    // Uses the qualified Retrofit, so AuthApi requests carry nothing added by AuthInterceptor.
    single<AuthApi> { get<Retrofit>(HandshakeScope).create(AuthApi::class.java) }

    single<SyncApi> { get<Retrofit>().create(SyncApi::class.java) }

    // A factory, so each injection gets a new repository. The two dependencies are resolved by
    // constructor type.
    factory<IAuthRepository> { AuthRepository(get(), get()) }

    factory<ISyncRepository> { SyncRepository(get()) }

    factory<ITimeRepository> { TimeRepository() }

    // Interceptors

    single { AuthInterceptor(get<Context>()) }

    // Http Client

    single<OkHttpClient> {
        // Application interceptors run in the order they are added, so logging sees each request
        // before AuthInterceptor handles it.
        OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
            .addInterceptor(get<AuthInterceptor>())
            .build()
    }

    // The qualifier keeps this client separate from the default one.
    single<OkHttpClient>(HandshakeScope) {
        OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
            .connectTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    // Rest Adapter

    single<Retrofit> {
        // client(get()) takes the unqualified client that includes AuthInterceptor.
        Retrofit.Builder()
            .baseUrl(get<Context>().getString(R.string.box_services_url2))
            .addConverterFactory(GsonConverterFactory.create(GsonInstance.getInstance().gson))
            .client(get())
            .build()
    }

    // Same base URL and converter as the default Retrofit. Without the qualifier on client(), this
    // instance would pick up the authenticated client.
    single<Retrofit>(HandshakeScope) {
        Retrofit.Builder()
            .baseUrl(get<Context>().getString(R.string.box_services_url2))
            .addConverterFactory(GsonConverterFactory.create(GsonInstance.getInstance().gson))
            .client(get(HandshakeScope))
            .build()
    }
}
