/*
 * Sends PushyData to the notification API on the calling thread and reports the outcome through a
 * callback. The call is wrapped in requestRetry, and its result is split into the two callback
 * methods.
 */
package com.android.devicecontrol.repository

import com.android.devicecontrol.data.api.NotificationApi
import com.brimevia.services.network.RequestResult
import com.brimevia.services.network.requestRetry
import com.brimevia.services.newapiretrofit.models.PushyData
import kotlinx.coroutines.runBlocking
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RepositoryRequests : KoinComponent {

    private val notificationApi by inject<NotificationApi>()

    /**
     * runBlocking holds the caller until the request finishes. A result that is neither Success
     * nor Error reaches neither callback.
     */
    fun setPushyData(pushyData: PushyData, callback: IRepositoryRequests<PushyData>) = runBlocking {
        val result = requestRetry { notificationApi.setPushyData(pushyData) }
        if (result is RequestResult.Success) {
            callback.onSuccess(result.data)
        } else if (result is RequestResult.Error) {
            callback.onError(result.error)
        }
    }

    interface IRepositoryRequests<T> {
        fun onError(e: Exception)
        fun onSuccess(response: T)
    }
}
