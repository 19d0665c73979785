// Stand-in for the ad service's banner view (not served, not rebuilt): an empty view group that keeps
// the banner's place at the size asked for. It fetches and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    /** Takes the ad unit, which no ad service here asks for. */
    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Here the size can be set again, unlike the real AdView, which throws on a second call.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        setMinimumHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /** Asks for no ad: there is no ad service here. */
    public void loadAd(AdRequest request) {
    }
}
