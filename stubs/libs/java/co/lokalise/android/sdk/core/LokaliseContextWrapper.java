// Stand-in for Lokalise's LokaliseContextWrapper: the app's own resources answer, so the context is used as it is.
package co.lokalise.android.sdk.core;

import android.content.Context;

public class LokaliseContextWrapper {
    public static Context wrap(Context context) {
        return context;
    }
}
