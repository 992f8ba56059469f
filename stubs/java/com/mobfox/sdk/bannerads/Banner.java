// STAND-IN for the ad SDK's banner view: a plain grey box that shows no ad; load() reports a
// loaded banner to its listener at once. Only the members the app calls.
package com.mobfox.sdk.bannerads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class Banner extends View {
    private BannerListener mListener;

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setInventoryHash(String hash) {
    }

    public void setRefresh(int seconds) {
    }

    public void setListener(BannerListener listener) {
        mListener = listener;
    }

    public void load() {
        if (mListener != null)
            mListener.onBannerLoaded(this);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
