// Stand-in for the phone's WebView engine (a device part, not rebuilt). Robolectric has none, so the
// framework's static calls into it fail; install() hands the framework one that answers the call that
// the app makes, WebChromeClient.FileChooserParams.parseResult: the uris that a file chooser returned.
package phone;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

public final class WebViewEngine {
    private WebViewEngine() {
    }

    public static void install() throws ReflectiveOperationException {
        ClassLoader loader = WebViewEngine.class.getClassLoader();
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> method.getName().equals("parseFileChooserResult")
                        ? parseFileChooserResult((int) args[0], (Intent) args[1]) : null);
        // Any other engine call gets null here. Where the call returns a primitive, that null
        // becomes a NullPointerException.
        Object provider = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.class},
                (proxy, method, args) -> method.getName().equals("getStatics") ? statics : null);
        Field instance = WebViewFactory.class.getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        instance.set(null, provider);
    }

    /** The picked uris, from the clip data or else the data; null when cancelled or nothing was picked. */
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
