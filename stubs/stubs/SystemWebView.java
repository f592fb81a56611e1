/*
 * Stand-in for the system WebView's part that WebChromeClient.FileChooserParams.parseResult asks
 * for (WebViewFactory.getProvider()), which Robolectric lacks. install() makes it the provider;
 * it answers getStatics().parseFileChooserResult as the system does: the chosen files of an OK
 * result, else null.
 */
package stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

public final class SystemWebView {
    public static void install() {
        ClassLoader loader = SystemWebView.class.getClassLoader();
        final Object statics = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> method.getName().equals("parseFileChooserResult")
                        ? parseFileChooserResult((int) args[0], (Intent) args[1]) : null);
        Object provider = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.class},
                (proxy, method, args) -> method.getName().equals("getStatics") ? statics : null);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
    }

    static Uri[] parseFileChooserResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        ClipData clip = intent.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clip.getItemAt(i).getUri();
            }
            return uris;
        }
        return intent.getData() == null ? null : new Uri[]{intent.getData()};
    }
}
