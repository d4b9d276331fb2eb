/*
 * Checks GPU filters under Robolectric. Every preset type except NOFILTER is built, initialised
 * and drawn once on a 64×32 output, and must then report a program id other than -1. The blur
 * filters must derive their per-pass texel step from the output size, the direction and the
 * spread. A FunctionFilter must forward draws only while the current time lies inside its
 * start-end window.
 */
package app.filter.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import app.filter.preset.FilterPresets;

import java.nio.FloatBuffer;

import org.cynefen.lib.filter.gpu.funcfilter.FunctionFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.photoart.lib.filter.gpu.GPUFilterType;
import org.photoart.lib.filter.gpu.core.MatrixUtils;
import org.photoart.lib.filter.gpu.util.TextureRotationUtil;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpuFiltersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These are the vertex and texture coordinate buffers passed to every onDraw in these tests.
     */
    private final FloatBuffer cube = TextureRotationUtil.toBuffer(TextureRotationUtil.CUBE);
    private final FloatBuffer texture = TextureRotationUtil.toBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);

    @Test
    public void presetsBuildTheirProgramsAndUnknownTypesThrow() {
        for (GPUFilterType type : GPUFilterType.values()) {
            if (type == GPUFilterType.NOFILTER) {
                // NOFILTER has no preset, so createFilter throws for it instead of returning a
                // filter.
                assertThrows(IllegalStateException.class, () -> FilterPresets.createFilter(context, type));
                continue;
            }
            MatrixUtils filter = FilterPresets.createFilter(context, type);
            assertNotNull(type.name(), filter);
            // The calls follow the lifecycle order: init first, then mix, size and draw, before
            // getProgram is read.
            filter.init();
            filter.setMix(0.5f);
            filter.onOutputSizeChanged(64, 32);
            filter.onDraw(1, cube, texture);
            assertNotEquals(type.name(), -1, filter.getProgram());
        }
    }

    @Test
    public void verticalPassesStepByTheOutputHeight() {
        final float[] step = new float[2];
        // setTexelOffset is overridden to record the step the filter computes in step.
        BorderBlurFilter border = new BorderBlurFilter("", 2) {
            @Override
            public void setTexelOffset(float sx, float sy) {
                step[0] = sx;
                step[1] = sy;
            }
        };
        border.direction = 1;
        // With direction 1 the x step stays 0 and the y step is one texel of the 1920 height,
        // 1/1920.
        border.onOutputSizeChanged(1080, 1920);
        assertEquals(0f, step[0], 0f);
        assertEquals(1f / 1920, step[1], 1e-7f);

        GaussianBlurOffsetFilter offset = new GaussianBlurOffsetFilter("", 2) {
            @Override
            public void setTexelOffset(float x, float y) {
                step[0] = x;
                step[1] = y;
            }
        };
        offset.direction = 1;
        // The spread multiplies the step, giving 2/1920.
        offset.setSpread(2f);
        offset.onOutputSizeChanged(1080, 1920);
        assertEquals(0f, step[0], 0f);
        assertEquals(2f / 1920, step[1], 1e-7f);
        offset.direction = 0;
        // Changing only the spread recomputes the step from the last size, now horizontally:
        // 1/1080, without a new onOutputSizeChanged call.
        offset.setSpread(1f);
        assertEquals(1f / 1080, step[0], 1e-7f);
    }

    @Test
    public void timedFilterIsOnOnlyBetweenItsStartAndEnd() {
        final int[] drawn = new int[1];
        FunctionFilter timed = new FunctionFilter(new MatrixUtils() {
            @Override
            public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
                drawn[0]++;
            }
        });
        timed.init();
        timed.setStartTime(1000);
        // The start is 1000 and no end is set at first, so 999 draws nothing while 1000 and 1500
        // draw. After the 1500 draw the end is set to 2000: 2000 still draws and 2001 does not, so
        // the count stays at 3.
        int[] times = {999, 1000, 1500, 2000, 2001};
        int[] expected = {0, 1, 2, 3, 3};
        for (int i = 0; i < times.length; i++) {
            timed.setCurrentTime(times[i]);
            timed.onDraw(1, cube, texture);
            assertEquals("at " + times[i], expected[i], drawn[0]);
            if (i == 2) {
                timed.setEndTime(2000);
            }
        }
    }
}
