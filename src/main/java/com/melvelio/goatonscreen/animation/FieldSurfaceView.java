/*
 * A transparent SurfaceView that plays a sequence of frames loaded from drawables by name, scales
 * the current frame and pins it against one screen edge. surfaceCreated starts DrawThread, which
 * repeatedly locks the canvas and calls draw. draw derives the frame from elapsed time at 50 ms
 * per frame and decodes a new bitmap only when that frame changes. It then builds the matrix from
 * orientation, mouseEdge and mouseScale and can play a sound on chosen frames. surfaceDestroyed
 * stops and joins the thread and releases the SoundPool. The setters are meant to run before the
 * view is attached, so their values are in place when the thread starts.
 */
package com.melvelio.goatonscreen.animation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

public class FieldSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback {
    private static final float DEFAULT_BACKOFF_MULT = 1.0f;
    private DrawThread drawThread;
    SurfaceHolder surfaceHolder;
    Matrix matrix;
    Random random = new Random();
    int speed;
    int mode;
    /**
     * No frame is drawn until the clock reaches this time; set in surfaceCreated.
     */
    private long startTime;
    SoundPool soundPool = null;
    private int[] soundIds;
    boolean landscape, visible = true;
    /**
     * Starts at -1, so the first computed frame is always decoded.
     */
    int frameIndex = -1;
    Bitmap bitmap = null;
    /**
     * Flips after each full cycle, so the frames play mirrored on every other pass.
     */
    boolean flipped = false;
    Context context;
    Resources resources;
    private int mouseEdge = 0;
    /**
     * Stays 0 until setMouseSize is called, and every scale computed in draw multiplies by it.
     */
    private float mouseScale = 0.0f;
    /**
     * Frame drawables are looked up by this prefix plus the index, from prefix0 to prefix218.
     */
    private String imageName="fish_";
    /**
     * -1 marks that the cycle has not started, and draw sets it on its first call after startTime.
     */
    private long frameStartTime = -1L;
    MediaPlayer player = new MediaPlayer();
    private  boolean sound=false;

    public FieldSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public FieldSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        resources = context.getResources();
        setZOrderOnTop(true); // necessary
        // Together with z-order on top, the translucent format lets pixels cleared to transparent
        // show the windows beneath.
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        matrix = new Matrix();

    }

    /**
     * Called on DrawThread while it holds the surfaceHolder lock, not on the UI thread.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Clear the screen
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);


        if (System.currentTimeMillis() >= startTime) {
            if(frameStartTime == -1L)
                frameStartTime = System.currentTimeMillis();
            // Elapsed time in 50 ms steps: for example, 1234 ms gives frame 24.
            int i = (int)(System.currentTimeMillis()-frameStartTime)/50;
            // A full cycle is frames 0 to 218, which is 219 × 50 = 10950 ms; after that the timer
            // resets and the direction flips.
            if(i>218){
                frameStartTime = System.currentTimeMillis();
                flipped = !flipped;
                i=0;
            }
            // Guards against a clock set backwards, which would make the elapsed time negative.
            if(i<0)
                i=0;

            // Between frame changes the previous bitmap and matrix are drawn again, so decoding
            // happens at most once every 50 ms.
            if(i != frameIndex){
                frameIndex=i;

                if (sound) {
                    if (soundPool != null
                            && (frameIndex == 20 || frameIndex == 200 || frameIndex == 353)) {

                        // Picks one of the four loaded sound IDs at random; soundPool stays null
                        // when setSound was called with false.
                        soundPool.play(soundIds[random.nextInt(4)], 1.0F, 1.0F,
                                1, 0, 1.0F);
                    }
                }

                if(i>=0 && i<=218){
                    bitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier(imageName+frameIndex, "drawable", context.getPackageName()));
                    if (bitmap != null) {

                        float viewWidth = getWidth();
                        float viewHeight = getHeight();
                        float bitWidth = bitmap.getWidth();
                        float bitHeight = bitmap.getHeight();
                        matrix.reset();

                        // Mirrors the frame about its centre. Above scale 1.1 it also shifts by
                        // half the extra width: at scale 1.5 and width 500, cx is just under 200,
                        // so the shift is about 100 px.
                        if(flipped) {
                            matrix.preScale(-1f,1f,bitWidth/2f,bitHeight/2f);
                            if(mouseScale>1.1){
                                int cx = (int)((mouseScale-1.1)*bitWidth);
                                matrix.preTranslate(cx/2, 0f);
                            }
                        }

                        // Portrait: with a 1080×1920 view, a 500×200 frame and scale 1, ratio is
                        // 3.84 and gap is 1080−768=312. Edge 0 rotates the frame onto the left
                        // strip (x 0 to 768), and edge 1 mirrors it and places it on the right
                        // strip (x 312 to 1080).
                        if(!landscape) {

                            float ratio = (viewHeight/bitWidth)*mouseScale;
                            float gap = viewWidth - ratio*bitHeight;
                            switch (mouseEdge) {
                                case 0: {
                                    matrix.postScale(ratio,ratio);
                                    matrix.postRotate(90f);
                                    matrix.postTranslate(viewWidth-gap, 0f);
                                    break;
                                }
                                case 1: {
                                    matrix.postScale(ratio,-ratio);
                                    matrix.postRotate(90f);
                                    matrix.postTranslate(gap, 0f);
                                    break;
                                }
                                // Edges 2 and 3 stretch the frame across the width, with thickness
                                // at 1.5 times the horizontal scale: 2.16 across and 3.24 thick
                                // gives a strip 648 px tall. Edge 2 sits at the bottom and edge 3,
                                // flipped, at the top.
                                case 2: {
                                    float scaleX = (viewWidth/bitWidth)*mouseScale;
                                    ratio= 1.5f*scaleX;
                                    matrix.postScale(scaleX,ratio);
                                    gap = viewHeight - ratio*bitHeight;
                                    matrix.postTranslate(0f, gap);
                                    break;
                                }
                                case 3: {
                                    float scaleX = (viewWidth/bitWidth)*mouseScale;
                                    ratio= 1.5f*scaleX;
                                    matrix.postScale(scaleX,-ratio);
                                    matrix.postTranslate(0f, ratio * bitHeight);
                                    break;
                                }
                            }
                        }
                        else{
                            // Landscape: in a 1920×1080 view, the same frame gets ratio 3.84 and
                            // is 768 px tall. Edge 0 sits at the bottom and edge 1, flipped, at
                            // the top; edges 2 and 3 are rotated and 648 px thick, on the right
                            // and left sides.
                            float ratio = (viewWidth/bitWidth)*mouseScale;
                            float imageHeight = ratio*bitHeight;
                            float gap = viewHeight - imageHeight;
                            switch (mouseEdge) {
                                case 0: {
                                    matrix.postScale(ratio,ratio);
                                    matrix.postTranslate(0f, gap);
                                    break;
                                }
                                case 1: {
                                    matrix.postScale(ratio,-ratio);
                                    matrix.postTranslate(0f, imageHeight);
                                    break;
                                }
                                case 2: {
                                    float scaleX = (viewHeight/bitWidth)*mouseScale;
                                    ratio= 1.5f*scaleX;
                                    matrix.postScale(-scaleX,-ratio);
                                    imageHeight = ratio*bitHeight;
                                    matrix.postRotate(90f);
                                    matrix.postTranslate(viewWidth-imageHeight, scaleX*bitWidth);
                                    break;
                                }
                                case 3: {
                                    float scaleX = (viewHeight/bitWidth)*mouseScale;
                                    ratio= 1.5f*scaleX;
                                    matrix.postScale(-scaleX,ratio);
                                    matrix.postRotate(90f);
                                    matrix.postTranslate(ratio*bitHeight, scaleX * bitWidth);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // If decoding returned null, nothing is drawn, and the canvas just cleared stays
            // transparent.
            if(bitmap != null){
                canvas.drawBitmap(bitmap, matrix, null);
            }
        }
    }

    /**
     * Only clears the flag, without waiting; surfaceDestroyed is where the thread is joined.
     */
    public void stopDrawingThread() {
        MouseLog.log("FieldSurfaceView: stopDrawingThread() thread == null "
                + (drawThread == null));
        if (drawThread != null) {
            drawThread.setRunning(false);
        }
    }

    public void setMode(int speed, int mode) {
        this.mode = mode;
        this.speed= speed;
    }

    public void setMouseEdge(int edge) {
        this.mouseEdge = edge;
    }

    public void setMouseSize(int scale) {
        // A percentage added to 1, for example 25 gives scale 1.25.
        this.mouseScale = 1.0f + (scale/100f);
    }

    /**
     * With true, builds a two-stream pool and loads four sound IDs; loading is asynchronous, so
     * sounds played before it finishes are not heard. With false, soundPool is left as it is.
     */
    public void setSound(boolean recreate){
        if(recreate) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                soundPool = new SoundPool.Builder().
                        setMaxStreams(2).
                        build();
            }else{
                soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 1);
            }
            soundIds = new int[4];
            soundIds[0] = soundPool.load(context, R.raw.water, 1);
            soundIds[1] = soundPool.load(context, R.raw.water, 1);
            soundIds[2] = soundPool.load(context, R.raw.water, 1);
            soundIds[3] = soundPool.load(context, R.raw.water, 1);
        }
    }

    public void setSoundOnOff(boolean status){
        sound=status;
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {

        // A square surface counts as portrait.
        landscape = w>h;
        imageName="fish_";

    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {

        startTime = System.currentTimeMillis();
        // Speed 1 delays the first frame by 10 seconds; any other speed starts immediately.
        if(speed == 1)
            startTime += 10000L;

        drawThread = new DrawThread(this);
        drawThread.setRunning(true);
        drawThread.start();
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Joins the thread before returning, because the surface must not be drawn on once this
        // callback returns.
        drawThread.setRunning(false);
        try {
            drawThread.join();
        } catch (InterruptedException e) {
        }
        drawThread = null;
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        System.gc();
    }

    public class DrawThread extends Thread {
        final FieldSurfaceView fieldSurfaceView;
        /**
         * Volatile, so a flag set from another thread is seen by the loop on its next pass.
         */
        private volatile boolean running = false;

        public DrawThread(FieldSurfaceView fieldSurfaceView) {
            this.fieldSurfaceView = fieldSurfaceView;
        }

        public void setRunning(boolean run) {
            this.running = run;
            MouseLog.log("FieldSurfaceView: BugThread.setRunnable() Run in thred is set to " + this.running);
        }

        public void run() {
            // No sleep between passes: the loop runs as fast as lockCanvas hands out canvases.
            while (this.running) {
                Canvas canvas;
                try {
                    canvas = this.fieldSurfaceView.surfaceHolder.lockCanvas(null);
                    if (canvas != null) {
                        try {
                            synchronized (this.fieldSurfaceView.surfaceHolder) {
                                this.fieldSurfaceView.draw(canvas);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                } catch (Throwable t) {
                    // If locking fails there is no canvas to unlock, so the loop goes straight to
                    // its next pass.
                    continue;
                }
                if (canvas != null) {
                    try {
                        this.fieldSurfaceView.surfaceHolder.unlockCanvasAndPost(canvas);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }
}
