/*
 * Stand-in for the NorroVia module framework's (the host's) ULNativeAdvResponseDataItem: what a
 * native-ad module hands back to the game for one loaded ad: the ad SDK's ad object, the container
 * view the ad is shown in, and the view that takes clicks.
 */
package cn.norrovia.base;

import android.view.View;

public class ULNativeAdvResponseDataItem {
    private final Object advData;
    private final View containerView;
    private final View clickView;

    public ULNativeAdvResponseDataItem(Object advData, View containerView, View clickView) {
        this.advData = advData;
        this.containerView = containerView;
        this.clickView = clickView;
    }

    public Object getAdvData() {
        return advData;
    }

    public View getContainerView() {
        return containerView;
    }

    public View getClickView() {
        return clickView;
    }
}
