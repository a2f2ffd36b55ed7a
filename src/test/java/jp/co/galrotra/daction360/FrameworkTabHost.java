package jp.co.galrotra.daction360;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec (and so the support FragmentTabHost of the main screen) run the
 * framework's own code under Robolectric. Robolectric's ShadowTabHost keeps the tabs in a list of
 * its own: it puts no indicator into the TabWidget, and it calls the tab-change listener again
 * when the current tab is selected once more, which MainActivity's listener does, so that call
 * would never return. Use with @Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class}).
 */
@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
