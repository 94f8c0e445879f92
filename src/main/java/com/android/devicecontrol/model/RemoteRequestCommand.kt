package com.android.devicecontrol.model

import com.android.devicecontrol.remoteassistance.model.command.CommandActionType
import com.brimevia.services.newapiretrofit.models.AppData
import com.google.gson.annotations.SerializedName

/**
 * A command received on remote_assistance_command_request (keys as in push messages): the action id and the
 * CommandActionType value, then the arguments of the operation it names (each command reads only its own).
 * screenshot asks for a screenshot with the answer.
 */
data class RemoteRequestCommand(
    @SerializedName(value = "remote_action_id", alternate = ["remote_action"]) val remoteActionId: String? = null,
    @SerializedName("remote_session_id") val remoteSessionId: String? = null,
    @SerializedName("remote_action_type") val remoteActionType: Int = -1,
    @SerializedName("screenshot") val screenshot: Boolean = false,
    @SerializedName("apk_url") val apkUrl: String? = null,
    @SerializedName("file_size") val fileSize: Int = -1,
    @SerializedName("package_name") val packageName: String? = null,
    @SerializedName("apps") val apps: List<AppData>? = null,
    @SerializedName("key_code") val keyCode: Int? = null,
    @SerializedName("long_press") val longPress: Boolean = false,
    @SerializedName("x") val x: Int? = null,
    @SerializedName("y") val y: Int? = null,
    @SerializedName("text") val text: String? = null,
    @SerializedName("length") val length: Int? = null,
    @SerializedName("command") val command: String? = null,
    @SerializedName("volume") val volume: Int? = null,
    @SerializedName("lines") val lines: Int? = null,
    @SerializedName("lock") val lock: Boolean? = null,
    @SerializedName("recovery") val recovery: Boolean = false,
    @SerializedName("ssid") val ssid: String? = null,
    @SerializedName("password") val password: String? = null,
    @SerializedName("security") val security: String? = null,
    @SerializedName("on") val on: Boolean? = null,
    @SerializedName("one_key_play") val oneKeyPlay: Boolean = false,
    @SerializedName("one_key_power_off") val oneKeyPowerOff: Boolean = false,
    @SerializedName("auto_language") val autoLanguage: Boolean = false,
    @SerializedName("resolution") val resolution: String? = null,
    @SerializedName("event") val event: Int? = null,
    @SerializedName("fps") val fps: Int? = null,
    @SerializedName("scale") val scale: Float? = null,
    @SerializedName("quality") val quality: Int? = null
) {
    /** Null for a value no constant has. */
    val actionType: CommandActionType?
        get() = CommandActionType.fromValue(remoteActionType)
}
