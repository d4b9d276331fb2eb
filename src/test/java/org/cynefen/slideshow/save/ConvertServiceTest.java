package org.cynefen.slideshow.save;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConvertServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (ConvertService.convertAction.equals(intent.getAction())) {
                states.add(intent.getIntExtra("state", -1));
            }
        }
        return states;
    }

    @Test
    public void startWithoutParamsReportsAnError() {
        Robolectric.buildService(ConvertService.class, new Intent(app, ConvertService.class)).create().startCommand(0, 1);
        assertEquals(List.of(ConvertService.stateError), states());
    }
}
