/*
 * Checks FieldSurfaceView without a real screen. Each view gets a fixed mode, edge and size, is
 * laid out, and receives its surface size through a direct surfaceChanged call. A draw onto a tiny
 * bitmap runs frame selection and fills the view's bitmap, matrix and flags, which the checks then
 * read. drawAt moves the view's start time so a draw lands on a chosen frame. Further cases cover
 * a missing frame image and the draw thread's life from surfaceCreated to surfaceDestroyed.
 */
package com.melvelio.goatonscreen.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FieldSurfaceViewTest {

    private static FieldSurfaceView view(int width, int height, int edge) {
        FieldSurfaceView view = new FieldSurfaceView(RuntimeEnvironment.getApplication());
        view.setMode(3, 2);
        view.setMouseEdge(edge);
        view.setMouseSize(0);
        view.layout(0, 0, width, height);
        // No surface exists here, so surfaceChanged is called by hand to give the view its size
        // before any draw.
        view.surfaceChanged(view.getHolder(), 0, width, height);
        return view;
    }

    private static void draw(FieldSurfaceView view) {
        // Placement is read from the matrix, not from pixels, so a 1x1 canvas is enough.
        view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Draws the view as the wall clock puts it at the given frame of its cycle (frame 219 is the
     * first past the cycle's end). The clock runs on while drawing, so a slow pass is tried again.
     */
    static void drawAt(FieldSurfaceView view, int frame) {
        // Frames last 50 ms, and the extra 25 ms puts the clock in the middle of the frame so
        // small delays don't cross a boundary. For frame 20, the start time is set 1025 ms back:
        // 1025 / 50 = 20.5, which gives frame 20. Frame 219 gives 219 % 219 = 0. Up to five passes
        // are made, stopping once the index matches.
        for (int tries = 0; tries < 5 && view.frameIndex != frame % 219; tries++) {
            ReflectionHelpers.setField(view, "frameStartTime", System.currentTimeMillis() - (frame * 50 + 25));
            draw(view);
        }
        // Fails if five passes never landed on the frame.
        assertEquals(frame % 219, view.frameIndex);
    }

    /** The frame's bounds on the view, as the view's matrix places the frame's bitmap. */
    private static RectF placed(FieldSurfaceView view) {
        RectF bounds = new RectF(0, 0, view.bitmap.getWidth(), view.bitmap.getHeight());
        // mapRect returns the axis-aligned bounds after any rotation or mirroring in the matrix.
        view.matrix.mapRect(bounds);
        return bounds;
    }

    @Test
    public void frameLiesAlongTheChosenEdge() {
        // On a 480x800 portrait view, edges 0 to 3 put the frame flush against the left, right,
        // bottom and top sides, spanning the full length of that side and staying in its half of
        // the view.
        RectF left = placed(drawn(view(480, 800, 0)));
        assertEquals(0, left.left, 0.5);
        assertEquals(800, left.height(), 0.5);
        assertTrue(left.right < 240);

        RectF right = placed(drawn(view(480, 800, 1)));
        assertEquals(480, right.right, 0.5);
        assertEquals(800, right.height(), 0.5);
        assertTrue(right.left > 240);

        RectF bottom = placed(drawn(view(480, 800, 2)));
        assertEquals(800, bottom.bottom, 0.5);
        assertEquals(480, bottom.width(), 0.5);
        assertTrue(bottom.top > 400);

        RectF top = placed(drawn(view(480, 800, 3)));
        assertEquals(0, top.top, 0.5);
        assertEquals(480, top.width(), 0.5);
        assertTrue(top.bottom < 400);

        // Wider than high: the landscape branch fits the frame's length to the view's width.
        FieldSurfaceView landscape = drawn(view(800, 480, 0));
        // landscape is set when the width given to surfaceChanged exceeds the height.
        assertTrue(landscape.landscape);
        RectF wide = placed(landscape);
        assertEquals(800, wide.width(), 0.5);
        assertEquals(480, wide.bottom, 0.5);
    }

    private static FieldSurfaceView drawn(FieldSurfaceView view) {
        draw(view);
        assertNotNull(view.bitmap);
        return view;
    }

    @Test
    public void frameAdvancesWithTimeAndCycleRestartsMirrored() throws InterruptedException {
        FieldSurfaceView view = view(480, 800, 2);
        draw(view);
        // The first draw right after setup falls inside frame 0.
        assertEquals(0, view.frameIndex);
        Bitmap first = view.bitmap;
        float[] origin = {0, 0};
        view.matrix.mapPoints(origin);
        assertEquals(0, origin[0], 0.5);

        // 120 ms at 50 ms per frame is 2.4 frames, so the index must be at least 2 and the bitmap
        // a different one.
        Thread.sleep(120);
        draw(view);
        assertTrue(view.frameIndex >= 2);
        assertNotSame(first, view.bitmap);

        // Frame 219 wraps to index 0 and starts a mirrored cycle, so the view's origin maps to the
        // right edge at x = 480.
        drawAt(view, 219);
        assertTrue(view.flipped);
        float[] mirrored = {0, 0};
        view.matrix.mapPoints(mirrored);
        assertEquals(480, mirrored[0], 0.5);
    }

    @Test
    public void missingFrameDrawsNothing() {
        FieldSurfaceView view = view(480, 800, 0);
        // The prefix is changed to one with no images, so the draw finds no frame and must leave
        // the bitmap null without throwing.
        ReflectionHelpers.setField(view, "imageName", "missing_");
        draw(view);
        assertEquals(0, view.frameIndex);
        assertNull(view.bitmap);
    }

    @Test
    public void drawThreadRunsFromSurfaceCreatedUntilSurfaceDestroyed() throws InterruptedException {
        FieldSurfaceView view = view(480, 800, 0);
        // Sound is on so that a sound pool exists, and its release can be checked at the end.
        view.setSound(true);
        view.surfaceCreated(view.getHolder());
        Thread drawThread = ReflectionHelpers.getField(view, "drawThread");
        assertTrue(drawThread.isAlive());
        // Long enough for the JIT to compile the loop, which then reads a non-volatile flag only once.
        Thread.sleep(1000);

        // Destruction runs on its own thread, so a draw thread that never stops fails through the
        // join timeout instead of hanging the run.
        Thread destroying = new Thread(() -> view.surfaceDestroyed(view.getHolder()));
        destroying.start();
        destroying.join(10000);
        assertFalse("surfaceDestroyed must return once the draw thread stops", destroying.isAlive());
        assertFalse(drawThread.isAlive());
        assertNull(view.soundPool);
    }
}
