/*
 * Checks the time windows of StickerData and SpecialEffectShowManager, where positions are
 * fractions of the whole video; no Robolectric runner is needed.
 */
package org.cynefen.slideshow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.cynefen.slideshow.filter.effect.SpecialEffectShowManager;
import org.cynefen.slideshow.sticker.StickerData;
import org.junit.Test;

public class TimeRangesTest {

    @Test
    public void stickerShowsOnlyInsideItsRange() {
        StickerData sticker = new StickerData();
        // A new sticker with no range set shows even at 1.0, the very end.
        assertTrue(sticker.isShownAt(1.0f));

        sticker.startRatio = 0.25f;
        sticker.endRatio = 0.5f;
        // 0.2 is before the 0.25 start and 0.6 is after the 0.5 end.
        assertFalse(sticker.isShownAt(0.2f));
        assertTrue(sticker.isShownAt(0.3f));
        assertFalse(sticker.isShownAt(0.6f));
    }

    @Test
    public void effectIsActiveOnlyInsideItsRange() {
        SpecialEffectShowManager manager = new SpecialEffectShowManager();
        SpecialEffectRes effect = new SpecialEffectRes("Shake", "effect/shake.png").copyRes();
        effect.setStartShowPosition(0.2f);
        manager.addEffect(effect);
        // With only a start set, the effect is found at 0.9, far past it.
        assertSame(effect, manager.getEffectAt(0.9f));

        // assertSame shows that the manager returns the very object that was added, so setting its
        // end afterwards still changes the lookups.
        effect.setEndShowPosition(0.4f);
        assertNull(manager.getEffectAt(0.1f));
        assertSame(effect, manager.getEffectAt(0.3f));
        // At exactly 0.4 nothing is found, so the end is exclusive.
        assertNull(manager.getEffectAt(0.4f));
    }
}
