/*
 * Starts the app once as a launcher would, with the same media store and WebView engine the tests
 * install, and prints its page url, the page's size and title read from the assets, the ad
 * container's colour and banner size, the permissions asked for and the last toast. It asserts
 * nothing; its output is for reading.
 */
package com.gallalio.collectionmd;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import phone.MediaStoreProvider;
import phone.WebViewEngine;

/** Starts the app as the launcher would and prints what its screen holds: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        WebViewEngine.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        WebView webView = activity.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("page: " + url);
        // Cuts the asset prefix off the loaded url to open the same file through the AssetManager;
        // a url outside the assets would give a wrong path or throw.
        try (InputStream page = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            // (?s) lets the pattern span line breaks; with no title element, replaceAll leaves the
            // whole page unchanged.
            System.out.println("  opens from the app's assets: " + html.length() + " characters, title "
                    + html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1"));
        }
        FrameLayout ad = activity.findViewById(R.id.adView_frame);
        // substring(2) drops the alpha byte of the hex colour, so 0xff8fbc8f prints as 8fbc8f.
        System.out.println("ad container: colour #" + Integer.toHexString(((ColorDrawable) ad.getBackground()).getColor()).substring(2)
                + ", holding " + ad.getChildAt(0).getClass().getSimpleName() + " of "
                + ((AdView) ad.getChildAt(0)).getAdSize());
        // No permissions are granted in this run, so a request is expected; otherwise
        // getLastRequestedPermission would be null here.
        System.out.println("permissions asked: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
