// STAND-IN for the ad SDK's banner listener: only the members the app implements.
package com.mobfox.sdk.bannerads;

import android.view.View;

public interface BannerListener {
    void onBannerLoaded(View banner);

    void onBannerError(View banner, Exception exception);

    void onNoFill(View banner);

    void onBannerClicked(View banner);

    void onBannerFinished();

    void onBannerClosed(View banner);
}
