package com.android.devicecontrol.remoteassistance.model.command

import android.os.Parcel
import android.os.Parcelable
import com.android.devicecontrol.core.Constants

/**
 * A screencast request: event is one of Constants.SCREENCAST_EVENT_PLAYBACK_* (play starts the stream, heartbeat
 * keeps it for another SCREENCAST_PLAYBACK_STREAM_DURATION, stop ends it); frames are sent at fps, scaled by
 * scale and JPEG-compressed at quality, each kept within the Constants.SCREENCAST_* ranges.
 */
data class Screencast(
    override val actionId: String,
    val event: Int = Constants.SCREENCAST_EVENT_PLAYBACK_PLAY,
    val fps: Int = Constants.SCREENCAST_DEFAULT_IMAGE_FPS,
    val scale: Float = Constants.SCREENCAST_DEFAULT_IMAGE_SCALE,
    val quality: Int = Constants.SCREENCAST_DEFAULT_IMAGE_COMPRESS_QUALITY,
    override val actionType: CommandActionType = CommandActionType.Screencast
) : Command() {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(actionId)
        out.writeInt(event)
        out.writeInt(fps)
        out.writeFloat(scale)
        out.writeInt(quality)
        out.writeString(actionType.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<Screencast> {
        override fun createFromParcel(parcel: Parcel): Screencast {
            return Screencast(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readFloat(),
                parcel.readInt(),
                CommandActionType.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<Screencast?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Screencast> = Creator()

        /** Missing values take the defaults; the others are brought into their ranges. */
        @JvmStatic
        fun of(actionId: String, event: Int?, fps: Int?, scale: Float?, quality: Int?) = Screencast(
            actionId,
            event ?: Constants.SCREENCAST_EVENT_PLAYBACK_PLAY,
            (fps ?: Constants.SCREENCAST_DEFAULT_IMAGE_FPS)
                .coerceIn(Constants.SCREENCAST_MIN_IMAGE_FPS, Constants.SCREENCAST_MAX_IMAGE_FPS),
            (scale ?: Constants.SCREENCAST_DEFAULT_IMAGE_SCALE)
                .coerceIn(Constants.SCREENCAST_MIN_IMAGE_SCALE, Constants.SCREENCAST_MAX_IMAGE_SCALE),
            (quality ?: Constants.SCREENCAST_DEFAULT_IMAGE_COMPRESS_QUALITY).coerceIn(
                Constants.SCREENCAST_MIN_IMAGE_COMPRESS_QUALITY, Constants.SCREENCAST_MAX_IMAGE_COMPRESS_QUALITY
            )
        )
    }
}
