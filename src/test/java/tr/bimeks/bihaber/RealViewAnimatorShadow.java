package tr.bimeks.bihaber;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fix for the shell's runs under Robolectric: its ShadowViewAnimator keeps a displayed index
 * of its own (no wrap on add, no visibility change), so a ViewSwitcher filled by index shows no
 * child. This shadow lets ViewAnimator's own code run, as on a device.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimatorShadow extends ShadowViewGroup {
}
