// Stand-in for the AdMob SDK's banner view: no ad service here, so a loaded ad is a solid
// placeholder and the listener hears of it on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                setBackgroundColor(Color.rgb(0xf0, 0xa0, 0x30));
                setContentDescription("ad " + adUnitId + " " + adSize.width + "x" + adSize.height);
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }
}
