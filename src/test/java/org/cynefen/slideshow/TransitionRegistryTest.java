/*
 * Initialises TransitionRegistry with the application and looks transitions up by name:
 * "trans_fence" comes back with its asset path and the ASSETS save type, and an unknown name gives
 * null.
 */
package org.cynefen.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.cynefen.slideshow.trans.TransRes;
import org.cynefen.slideshow.trans.TransitionRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransitionRegistryTest {

    @Test
    public void findsATransitionByName() {
        // init runs before getInstance.
        TransitionRegistry.init(RuntimeEnvironment.getApplication());
        TransitionRegistry registry = TransitionRegistry.getInstance(RuntimeEnvironment.getApplication());

        TransRes fence = registry.findTransByName("trans_fence");
        assertEquals("trans_fence", fence.getName());
        assertEquals(TransRes.ResSaveType.ASSETS, fence.getSaveType());
        assertEquals("trans/item/fence.jpg", fence.getAssetPath());
        assertNull(registry.findTransByName("trans_unknown"));
    }
}
