/*
 * Stand-in for the NorroVia module framework's (the host's) ULNativeAdvViewMaker: makes the view
 * groups and layout params native-ad modules put their ads in.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ULNativeAdvViewMaker {

    /** A new, empty view group of the given class (which must have a (Context) constructor). */
    public static ViewGroup getViewGroup(Activity activity, Class<? extends ViewGroup> viewGroupClass) {
        try {
            return viewGroupClass.getConstructor(Context.class).newInstance(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot make a " + viewGroupClass.getName(), e);
        }
    }

    /** Layout params for adding a container to an Activity's content (a FrameLayout). */
    public static ViewGroup.LayoutParams getViewGroupLayoutParams(int width, int height) {
        return new FrameLayout.LayoutParams(width, height);
    }
}
