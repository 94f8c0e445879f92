/*
 * Wraps an IWBCService that may be absent, so callers can send requests without handling a missing
 * service or remote exceptions themselves. Each method reads iWbcService once, calls the matching
 * service method inside runCatching and prints any failure's stack trace. Callback requests also
 * report failures, and an absent service, through onError with the generic code and the exception
 * message or the generic message. Value-returning calls give null instead, while the handshake,
 * reboot and status-append calls stay silent. The instance factory builds an implementation whose
 * context and service come from providers.
 */
package com.brimevia.wbclibrary.connector

import android.content.Context
import android.os.Bundle
import com.brimevia.wbclibrary.Helper
import com.brimevia.wbclibrary.IResponseCallback
import com.brimevia.wbclibrary.IWBCService
import kotlin.jvm.JvmStatic
import org.json.JSONObject

interface IWBCConnector {
    /**
     * Read for its packageName by most requests; getOTAUpdate, getFile, performAdbCommand,
     * performHandshake and performReboot do not use it.
     */
    val context: Context
    /**
     * Null when no service is available; every method checks it first and then works on the
     * captured value, so a provider-backed getter is read once per request.
     */
    val iWbcService: IWBCService?

    fun appendToStatus(jsonObject: String) {
        """
            {
                "${Helper.BUNDLE_PACKAGE_NAME}": "${context.packageName}",
                "${Helper.BUNDLE_DATA}": $jsonObject
            }
        """.trimIndent().runCatching {
            // The argument is spliced in unquoted, so it must already be a JSON value: {"a":1} or
            // 42 parse into the data field, while abc makes JSONObject throw, the failure is
            // printed and nothing is sent.
            val json = JSONObject(this)
            iWbcService?.appendToStatus(Bundle().apply {
                // Re-serializing the parsed object sends compact JSON without the template's
                // indentation.
                putString(Helper.EXTRA_APPEND, json.toString())
            })
        }.onFailure { it.printStackTrace() }
    }

    fun getDeviceDetails(callback: IResponseCallback) {
        // The let block returns a non-null Result, so the elvis fallback below runs only when the
        // service is null, never after a failed call.
        iWbcService?.let {
            kotlin.runCatching {
                it.getDeviceDetails(context.packageName, callback)
            }.onFailure {
                it.printStackTrace()
                // A thrown exception reaches the caller as an onError call on the same callback
                // rather than propagating.
                callback.onError(
                    Helper.GENERIC_ERROR_CODE,
                    it.message ?: Helper.GENERIC_ERROR_MESSAGE
                )
            }
        } ?: callback.onError(Helper.GENERIC_ERROR_CODE, Helper.GENERIC_ERROR_MESSAGE)
    }

    fun getHelpData(callback: IResponseCallback) {
        iWbcService?.let {
            kotlin.runCatching {
                it.getHelpData(context.packageName, callback)
            }.onFailure {
                it.printStackTrace()
                callback.onError(
                    Helper.GENERIC_ERROR_CODE,
                    it.message ?: Helper.GENERIC_ERROR_MESSAGE
                )
            }

        } ?: callback.onError(Helper.GENERIC_ERROR_CODE, Helper.GENERIC_ERROR_MESSAGE)
    }

    fun getLockStatus(callback: IResponseCallback) {
        iWbcService?.let {
            kotlin.runCatching {
                it.getLockStatus(context.packageName, callback)
            }.onFailure {
                it.printStackTrace()
                callback.onError(
                    Helper.GENERIC_ERROR_CODE,
                    it.message ?: Helper.GENERIC_ERROR_MESSAGE
                )
            }
        } ?: callback.onError(Helper.GENERIC_ERROR_CODE, Helper.GENERIC_ERROR_MESSAGE)
    }

    fun getOTAUpdate(callback: IResponseCallback) {
        iWbcService?.let {
            kotlin.runCatching {
                // Unlike most requests here, the OTA and file requests pass no package name.
                it.getOTAUpdate(callback)
            }.onFailure {
                it.printStackTrace()
                callback.onError(
                    Helper.GENERIC_ERROR_CODE,
                    it.message ?: Helper.GENERIC_ERROR_MESSAGE
                )
            }
        } ?: callback.onError(Helper.GENERIC_ERROR_CODE, Helper.GENERIC_ERROR_MESSAGE)
    }

    fun getFile(fileId: String, callback: IResponseCallback) {
        iWbcService?.let {
            kotlin.runCatching {
                it.getFile(fileId, callback)
            }.onFailure {
                it.printStackTrace()
                callback.onError(
                    Helper.GENERIC_ERROR_CODE,
                    it.message ?: Helper.GENERIC_ERROR_MESSAGE
                )
            }
        } ?: callback.onError(Helper.GENERIC_ERROR_CODE, Helper.GENERIC_ERROR_MESSAGE)
    }

    fun getStatus(): String? {
        return iWbcService?.let { service ->
            kotlin.runCatching {
                // Gives null when the service is null, the call throws or the returned Bundle is
                // null; otherwise the EXTRA_STATUS string, which may itself be absent.
                service.getStatus(context.packageName)
            }.fold(
                onSuccess = { it?.getString(Helper.EXTRA_STATUS) },
                onFailure = {
                    it.printStackTrace()
                    null
                }
            )
        }
    }

    fun performAdbCommand(command: String): String? {
        return iWbcService?.let {
            kotlin.runCatching {
                // The reply is passed through unchanged; because failures also become null, a null
                // result cannot tell a failure from a missing service or a null reply.
                it.performAdbCommand(command)
            }.fold(
                onSuccess = { it },
                onFailure = {
                    it.printStackTrace()
                    null
                }
            )
        }
    }

    fun performHandshake(callback: IResponseCallback) {
        iWbcService?.let { service ->
            kotlin.runCatching {
                // Unlike the callback requests above, a null service or a failure never reaches
                // this callback; failures are only printed.
                service.performHandshake(callback)
            }.onFailure { it.printStackTrace() }
        }
    }

    fun performReboot() {
        iWbcService?.let { service ->
            kotlin.runCatching {
                // Returns nothing, so callers cannot tell whether the reboot request was sent.
                service.performReboot()
            }.onFailure { it.printStackTrace() }
        }
    }

    fun setConsent(callback: IResponseCallback, isConsented: Boolean) {
        iWbcService?.let {
            kotlin.runCatching {
                it.setConsent(context.packageName, isConsented, callback)
            }.onFailure {
                it.printStackTrace()
                callback.onError(
                    Helper.GENERIC_ERROR_CODE,
                    it.message ?: Helper.GENERIC_ERROR_MESSAGE
                )
            }
        } ?: callback.onError(Helper.GENERIC_ERROR_CODE, Helper.GENERIC_ERROR_MESSAGE)
    }

    fun setLockStatus(callback: IResponseCallback, lockStatus: Boolean) {
        iWbcService?.let {
            kotlin.runCatching {
                it.setLockStatus(context.packageName, lockStatus, callback)
            }.onFailure {
                it.printStackTrace()
                callback.onError(
                    Helper.GENERIC_ERROR_CODE,
                    it.message ?: Helper.GENERIC_ERROR_MESSAGE
                )
            }

        } ?: callback.onError(Helper.GENERIC_ERROR_CODE, Helper.GENERIC_ERROR_MESSAGE)
    }

    fun setProvisionId(callback: IResponseCallback, provisionId: String) {
        iWbcService?.let {
            kotlin.runCatching {
                it.setProvisionId(context.packageName, provisionId, callback)
            }.onFailure {
                it.printStackTrace()
                callback.onError(
                    Helper.GENERIC_ERROR_CODE,
                    it.message ?: Helper.GENERIC_ERROR_MESSAGE
                )
            }
        } ?: callback.onError(Helper.GENERIC_ERROR_CODE, Helper.GENERIC_ERROR_MESSAGE)
    }

    fun setReleaseCycle(callback: IResponseCallback, releaseCycle: ReleaseCycle) {
        // Forwards releaseCycle.id to the Int overload, so both share the same null and failure
        // handling.
        setReleaseCycle(callback, releaseCycle.id)
    }

    fun setReleaseCycle(callback: IResponseCallback, releaseCycleId: Int) {
        iWbcService?.let {
            kotlin.runCatching {
                it.setReleaseCycle(context.packageName, releaseCycleId, callback)
            }.onFailure {
                it.printStackTrace()
                callback.onError(
                    Helper.GENERIC_ERROR_CODE,
                    it.message ?: Helper.GENERIC_ERROR_MESSAGE
                )
            }
        } ?: callback.onError(Helper.GENERIC_ERROR_CODE, Helper.GENERIC_ERROR_MESSAGE)
    }

    fun setUuid(callback: IResponseCallback, uuid: String) {
        iWbcService?.let {
            kotlin.runCatching {
                it.setUuid(context.packageName, uuid, callback)
            }.onFailure {
                it.printStackTrace()
                callback.onError(
                    Helper.GENERIC_ERROR_CODE,
                    it.message ?: Helper.GENERIC_ERROR_MESSAGE
                )
            }
        } ?: callback.onError(Helper.GENERIC_ERROR_CODE, Helper.GENERIC_ERROR_MESSAGE)
    }

    companion object {
        /**
         * Lets Java callers write IWBCConnector.instance(...) instead of going through Companion.
         */
        @JvmStatic
        fun instance(
            context: () -> Context,
            iWbcService: () -> IWBCService?
        ): IWBCConnector {
            // The providers are invoked on every access, so the connector always sees the current values.
            return object : IWBCConnector {
                override val context: Context
                    get() = context()
                override val iWbcService: IWBCService?
                    get() = iWbcService()
            }
        }
    }
}
