@file:JvmName("RemoteControlWorkKt")

package com.android.devicecontrol.works

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The state is checked once a minute, so onFinish runs on an IO thread up to a minute after the
 * work stops being enqueued or running.
 */
fun runRemoteControlWork(onFinish: () -> Unit) {
    WorkUtils.enqueueRequestWithoutNetwork(RemoteControlWork.TAG, RemoteControlWork::class.java)

    CoroutineScope(Dispatchers.IO).launch {
        while (true) {
            val enqueued = WorkUtils.isEnqueued(RemoteControlWork.TAG)
            val running = WorkUtils.isRunning(RemoteControlWork.TAG)
            if (!(enqueued or running)) break
            delay(TimeUnit.MINUTES.toMillis(1))
        }

        onFinish()
    }
}
