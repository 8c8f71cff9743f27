package com.calbelix.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's TabHost as Android has it. Robolectric's own TabHost and TabSpec shadows keep the tabs
 * in a list and put no tab views in the TabWidget, which the net-test screen styles by index. These
 * shadows, registered in robolectric.properties, take their place and implement nothing, so the
 * framework's own TabHost runs.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
