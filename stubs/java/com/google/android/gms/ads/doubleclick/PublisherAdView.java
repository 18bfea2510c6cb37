package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;

/**
 * Stand-in for the ad service's ad view (an ad service is not rebuilt here): a plain grey slot of
 * the requested size that says "Anzeige" once an ad is requested. It loads nothing.
 */
public class PublisherAdView extends TextView {

    private AdSize adSize;

    public PublisherAdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setAdSizes(AdSize... sizes) {
        adSize = sizes.length > 0 ? sizes[0] : null;
    }

    public void setAdUnitId(String adUnitId) {
        setContentDescription(adUnitId);
    }

    public void loadAd(PublisherAdRequest request) {
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setText("Anzeige");
        if (adSize != null) {
            float density = getResources().getDisplayMetrics().density;
            setMinimumWidth((int) (adSize.getWidth() * density));
            setMinimumHeight((int) (adSize.getHeight() * density));
        }
    }

    /**
     * Empty here, while the ad service's view frees its ad on destroy.
     */
    public void destroy() {
    }
}
