package com.android.devicecontrol.di.module

import androidx.room.Room
import com.android.devicecontrol.data.api.BulkActionApi
import com.android.devicecontrol.data.api.DeviceControlApi
import com.android.devicecontrol.data.api.NotificationApi
import com.android.devicecontrol.data.repository.BulkActionRepository
import com.android.devicecontrol.database.DeviceControlDatabase
import com.android.devicecontrol.domain.mapper.BulkActionMapper
import com.android.devicecontrol.domain.mapper.IBulkActionMapper
import org.koin.dsl.module
import retrofit2.Retrofit

/**
 * The app's own bindings; the APIs use servicesModule's Retrofit, whose client adds AuthInterceptor.
 */
val appModule = module {

    single<NotificationApi> { get<Retrofit>().create(NotificationApi::class.java) }

    single<BulkActionApi> { get<Retrofit>().create(BulkActionApi::class.java) }

    single<DeviceControlApi> { get<Retrofit>().create(DeviceControlApi::class.java) }

    // The same file as Repository's own instance.
    single { Room.databaseBuilder(get(), DeviceControlDatabase::class.java, "database-devicecontrol").build() }

    single<IBulkActionMapper> { BulkActionMapper() }

    single { BulkActionRepository(get(), get(), get()) }
}
