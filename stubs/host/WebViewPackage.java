// Stand-in for the phone's installed WebView package: Robolectric has none, and Capacitor's bridge
// reads its version when it starts.
package host;

import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowWebView;

public final class WebViewPackage {
    private WebViewPackage() {}

    public static void install() {
        PackageInfo info = new PackageInfo();
        // The version reported is fixed, whatever the device has installed.
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(info);
    }
}
