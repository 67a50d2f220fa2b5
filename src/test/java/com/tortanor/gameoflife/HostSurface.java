package com.tortanor.gameoflife;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part of a SurfaceView, which Robolectric lacks: a holder whose canvas draws on a
 * Bitmap, and the surfaceCreated call the system makes once the surface exists. The game loop
 * itself runs unchanged on its own thread.
 */
public class HostSurface implements SurfaceHolder {
    public final Bitmap bitmap;
    public final AtomicInteger frames = new AtomicInteger();

    public HostSurface(GameView view) {
        bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    }

    public static HostSurface attach(GameView view) {
        HostSurface surface = new HostSurface(view);
        view.holder = surface;
        view.surfaceCreated(surface);
        return surface;
    }

    /** Waits until the loop has posted count more frames. */
    public void awaitFrames(int count) throws InterruptedException {
        int target = frames.get() + count;
        long deadline = System.currentTimeMillis() + 20000;
        while (frames.get() < target) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the game loop posted no frame");
            Thread.sleep(2);
        }
    }

    @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    @Override public void unlockCanvasAndPost(Canvas canvas) { frames.incrementAndGet(); }
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
    @Override public void addCallback(Callback callback) { }
    @Override public void removeCallback(Callback callback) { }
    @Override public boolean isCreating() { return false; }
    @Override public void setType(int type) { }
    @Override public void setFixedSize(int width, int height) { }
    @Override public void setSizeFromLayout() { }
    @Override public void setFormat(int format) { }
    @Override public void setKeepScreenOn(boolean screenOn) { }
    @Override public Surface getSurface() { return null; }
}
