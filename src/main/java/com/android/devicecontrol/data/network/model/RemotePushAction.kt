/*
 * Holds one remote push message as parsed by Gson and sorts it into a remote-assistance command or
 * a bulk action, based on which identifiers are present. The action id is also read from the key
 * "remote_action".
 */
package com.android.devicecontrol.data.network.model

import com.android.devicecontrol.core.extensions.isNotNull
import com.android.devicecontrol.remoteassistance.model.command.CommandActionType
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor for Gson to use, and
 * keys missing from the JSON stay null.
 */
data class RemotePushAction(
  @SerializedName("channel_action") val channelAction: Int? = null,
  @SerializedName("device_id") val deviceId: String? = null,
  @SerializedName("remote_session_id") val remoteSessionId: String? = null,
  @SerializedName(value = "remote_action_id", alternate = ["remote_action"])
  val remoteActionId: String? = null,
  @SerializedName("bulk_action_id") val bulkActionId: String? = null,
  @SerializedName("remote_action_type") val remoteActionType: CommandActionType? = null,
  @SerializedName("apk_url") val apkUrl: String? = null,
  @SerializedName("package_name") val packageName: String? = null,
  @SerializedName("command") val command: String? = null,
  @SerializedName("lock_reason") val lockReason: Int? = null,
  @SerializedName("release_cycle") val releaseCycle: Int? = null,
  @SerializedName("hdmi_cec_enabled") val hdmiCecEnabled: Boolean? = null,
  @SerializedName("resolution") val resolution: String? = null
) {

  /**
   * A blank but non-null bulk id still passes this check, and isBulkAction is then also true.
   */
  fun isRemoteAssistance(): Boolean {
    return remoteActionId.isNotNull() &&
      remoteActionType.isNotNull() &&
      bulkActionId.isNullOrBlank()
  }

  /**
   * Presence alone decides this, so an empty bulk id still counts.
   */
  fun isBulkAction(): Boolean {
    return bulkActionId.isNotNull()
  }
}
