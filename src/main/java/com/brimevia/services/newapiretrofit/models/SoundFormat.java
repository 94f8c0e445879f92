/*
 * Reduces the encodings an audio output reports to the single richest SoundFormat: it starts from
 * PCM and keeps whichever mapped format ranks highest.
 */
package com.brimevia.services.newapiretrofit.models;

import android.media.AudioFormat;

/**
 * Best audio format an output device accepts, in ascending order.
 */
public enum SoundFormat {
    /**
     * Declaration order is the ranking that fromEncodings compares by ordinal, so inserting or
     * moving a constant changes which format wins.
     */
    PCM, AC3, DTS, EAC3, TRUEHD;

    /**
     * encodings are AudioDeviceInfo.getEncodings() values; an empty array (any encoding) gives PCM.
     */
    public static SoundFormat fromEncodings(int[] encodings) {
        SoundFormat best = PCM;
        for (int encoding : encodings) {
            SoundFormat format;
            switch (encoding) {
                case AudioFormat.ENCODING_AC3:
                    format = AC3;
                    break;
                case AudioFormat.ENCODING_DTS:
                case AudioFormat.ENCODING_DTS_HD:
                    format = DTS;
                    break;
                case AudioFormat.ENCODING_E_AC3:
                case AudioFormat.ENCODING_E_AC3_JOC:
                    format = EAC3;
                    break;
                case AudioFormat.ENCODING_DOLBY_TRUEHD:
                case AudioFormat.ENCODING_DOLBY_MAT:
                    format = TRUEHD;
                    break;
                default:
                    // Any unlisted encoding, plain PCM variants included, maps to PCM and so can
                    // never lower the result.
                    format = PCM;
            }
            // A strictly greater rank is needed, so the first of equal rank stays. For {AC3,
            // E_AC3, DTS} the result climbs from PCM to AC3 and then to EAC3, and DTS (rank 2) is
            // ignored.
            if (format.ordinal() > best.ordinal()) {
                best = format;
            }
        }
        return best;
    }
}
