// Stand-in for Lokalise's LokaliseResources: plain Resources over the context's own assets, metrics and configuration.
package co.lokalise.android.sdk;

import android.content.Context;
import android.content.res.Resources;

public class LokaliseResources extends Resources {
    public LokaliseResources(Context context) {
        super(context.getAssets(), context.getResources().getDisplayMetrics(),
                context.getResources().getConfiguration());
    }
}
