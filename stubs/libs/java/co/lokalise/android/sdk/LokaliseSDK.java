// Stand-in for the Lokalise SDK: strings come from the app's own resources.
package co.lokalise.android.sdk;

public class LokaliseSDK {
    public static void updateTranslations() {
        // The translations are the app's bundled resources: there is nothing to fetch here.
    }
}
