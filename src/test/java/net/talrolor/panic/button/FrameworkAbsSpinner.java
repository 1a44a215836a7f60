package net.talrolor.panic.button;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Device fidelity: Robolectric's own spinner shadow reports every setSelection to the listener at
 * once, even of the item already selected, where the framework reports only a changed selection,
 * after layout. Declaring this empty shadow in robolectric.properties keeps the framework's code.
 */
@Implements(AbsSpinner.class)
public class FrameworkAbsSpinner extends ShadowAdapterView {
}
