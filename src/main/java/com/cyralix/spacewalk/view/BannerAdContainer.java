package com.cyralix.spacewalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.cyralix.spacewalk.R;

/**
 * The banner ad's frame over the game's view (layout dialog), holding the ad view.
 */
public class BannerAdContainer extends FrameLayout {
    public BannerAdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayout getAdContainer() {
        return (FrameLayout) findViewById(R.id.ad_container);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }
}
