/*
 * Checks how InputOperator lays clips end to end on one timeline: the tests hand it a list built
 * with clip() and assert the total length, where each clip starts and which clip index covers a
 * given millisecond, including after a video is trimmed and updateTimeline is called.
 */
package video.editor.core.operator;

import static org.junit.Assert.assertEquals;

import com.cynefen.videoeditor.resouce.InputRes;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class InputOperatorTest {

    private static InputRes clip(int type, int durationMs, int baseDuration) {
        InputRes res = new InputRes();
        res.type = type;
        res.durationMs = durationMs;
        // Only a video (type 0) ends at its full length; an image's end stays 0, so the test
        // expects its length to come from baseDuration.
        res.endMs = type == 0 ? durationMs : 0;
        res.baseDuration = baseDuration;
        return res;
    }

    @Test
    public void videoAndTwoImagesMakeOneTimeline() {
        InputRes video = clip(0, 5000, 0);
        InputRes image = clip(1, 0, 3000);
        InputOperator operator = new InputOperator(new ArrayList<>(Arrays.asList(video, image, clip(1, 0, 3000))));

        assertEquals(11000, operator.getTotalDuration());
        assertEquals(3000, image.durationMs);
        assertEquals(0, operator.indexAtTime(4999));
        // The video ends at 5000, so a time exactly on a boundary belongs to the next clip, and
        // times at or past 11000 stay on the last one.
        assertEquals(1, operator.indexAtTime(5000));
        assertEquals(5000, operator.getStartTime(image));
        assertEquals(2, operator.indexAtTime(11000));
        assertEquals(2, operator.indexAtTime(20000));
    }

    @Test
    public void trimmingTheVideoShortensTheTimeline() {
        InputRes video = clip(0, 5000, 0);
        InputOperator operator = new InputOperator(new ArrayList<>(Arrays.asList(video, clip(1, 0, 3000))));

        video.startMs = 1000;
        video.endMs = 4000;
        // Once trimmed to 1000–4000 the video lasts 3000, and adding the 3000 image gives the 6000
        // asserted below.
        operator.updateTimeline();

        assertEquals(6000, operator.getTotalDuration());
        assertEquals(1, operator.indexAtTime(3000));
    }
}
