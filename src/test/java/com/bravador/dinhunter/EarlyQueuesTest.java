/*
 * Queues UI and render runnables on the application in beforeStart, before AppStart has created
 * the activity and the GL view. Once both exist, all the UI work must run before the render work,
 * and each queue must run in the order it was filled.
 */
package com.bravador.dinhunter;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The queues before the activity and the GL view exist.
 */
public class EarlyQueuesTest extends AppTest {
    private final List<String> ran = new ArrayList<>();

    @Override
    protected void beforeStart() {
        DinHunterApplication app = (DinHunterApplication) RuntimeEnvironment.getApplication();
        app.runOnUiThread(() -> ran.add("ui 1"));
        app.queueOnRenderThread(() -> ran.add("render 1"));
        app.runOnUiThread(() -> ran.add("ui 2"));
        app.queueOnRenderThread(() -> ran.add("render 2"));
    }

    @Test
    public void runnablesQueuedBeforeStartRunInOrder() throws Exception {
        settle();
        assertEquals(List.of("ui 1", "ui 2", "render 1", "render 2"), ran);
    }
}
