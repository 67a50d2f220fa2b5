/*
 * Runs the render and simulation loop on its own thread until the view's state becomes STOPPED,
 * polling while PAUSED. Each frame locks the view's surface and keeps the pan offset within limits
 * derived from the zoom, advancing it by any active fling. Unless the view is in painting mode, it
 * steps the Board. It then draws the board, editor preview, overlay and edge glows and posts the
 * canvas. Frame timing holds simulated frames to frameDelayMs and polls every 10 ms while
 * painting.
 */
package app.life;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;

import com.tortanor.gameoflife.GameView;

public class GameLoop implements Runnable {
    public GameView gameView;
    public SurfaceHolder surfaceHolder;

    /**
     * Wall-clock time of the last simulated frame; 0 means no frame yet, which skips the first
     * delay.
     */
    public long lastFrameTime;
    public Thread thread;

    // sets the game's frame rate
    public int frameDelayMs = 75;

    // Runnable overrides
    @Override
    public void run() {
        // The state is checked once per frame, so a stop takes effect only after the current frame
        // is drawn and posted.
        while (gameView.getState() != GameState.STOPPED) {
            // Pausing holds the thread in a 100 ms polling sleep before it locks a canvas, so
            // nothing is drawn until the state changes.
            while (gameView.getState() == GameState.PAUSED) {
                try {
                    Thread.sleep(100, 0);
                } catch (InterruptedException error) {
                    // Wrapping the interruption in a RuntimeException ends the run method and with
                    // it the loop thread.
                    throw new RuntimeException("Sleep interrupted", error);
                }
            }

            // The canvas stays locked until unlockCanvasAndPost at the end of the frame; every
            // drawing step below writes into it.
            Canvas buffer = surfaceHolder.lockCanvas();

            // define the pan limits based on zoom factor
            gameView.minPanX = gameView.getWidth() * (1 - gameView.zoom);
            // The lowest allowed pan offsets depend on the zoom, and the highest are 0. Example:
            // width 1000 and zoom 2 give minPanX = -1000, so panOffsetX stays in [-1000, 0].
            gameView.minPanY = gameView.getHeight() * (1 - gameView.zoom);
            // Pan offsets are never positive, so the board's left and top edges can't move inside
            // the view.
            gameView.maxPanX = 0;
            gameView.maxPanY = 0;

            // animate scrolling when a fling gesture is in motion
            if (gameView.flingState != null && (gameView.flingState.getCurrentX() > 0 || gameView.flingState.getCurrentY() > 0)) {
                // The motion is restarted each frame from the current values. The offset for
                // elapsed time t is v * t - MODIFIER * t * t / 2 and is clamped at zero so
                // deceleration never reverses the scroll. With v = 2 and t = 16 ms, the first term
                // is 32, reduced by MODIFIER * 128.
                gameView.flingState.xLastTime = gameView.flingState.xCurrentTime;
                gameView.flingState.yLastTime = gameView.flingState.yCurrentTime;
                gameView.flingState.xDistanceInitial = gameView.flingState.getCurrentX();
                gameView.flingState.yDistanceInitial = gameView.flingState.getCurrentY();
                gameView.flingState.xCurrentTime = System.currentTimeMillis();
                gameView.flingState.yCurrentTime = System.currentTimeMillis();
                gameView.flingState.xElapsed = gameView.flingState.xCurrentTime - gameView.flingState.xLastTime;
                gameView.flingState.pendingOffset = (gameView.flingState.xDistanceInitial * gameView.flingState.xElapsed) - (FlingScroller.MODIFIER * gameView.flingState.xElapsed * gameView.flingState.xElapsed / 2);
                float xOffset = gameView.flingState.pendingOffset;
                if (xOffset < 0) xOffset = 0;
                // The offset is a magnitude; the stored sign restores the fling's direction.
                float xDistance = gameView.flingState.xSign * xOffset;
                gameView.flingState.yElapsed = gameView.flingState.yCurrentTime - gameView.flingState.yLastTime;
                gameView.flingState.pendingOffset = (gameView.flingState.yDistanceInitial * gameView.flingState.yElapsed) - (FlingScroller.MODIFIER * gameView.flingState.yElapsed * gameView.flingState.yElapsed / 2);
                float yOffset = gameView.flingState.pendingOffset;
                if (yOffset < 0) yOffset = 0;
                float yDistance = gameView.flingState.ySign * yOffset;
                gameView.panView(xDistance, yDistance);
                // The content moves opposite to the finger's travel, so the distance is subtracted
                // from the pan offset.
                gameView.panOffsetX -= xDistance;
                gameView.panOffsetY -= yDistance;
            }

            // properly position the buffer canvas for panning and scaling
            if (gameView.panOffsetX > gameView.maxPanX) gameView.panOffsetX = gameView.maxPanX;
            if (gameView.panOffsetY > gameView.maxPanY) gameView.panOffsetY = gameView.maxPanY;
            // Max clamps run before min clamps, so if zoom were below 1 the positive minimum would
            // win (width 1000, zoom 0.5 gives 500).
            if (gameView.panOffsetX < gameView.minPanX) gameView.panOffsetX = gameView.minPanX;
            if (gameView.panOffsetY < gameView.minPanY) gameView.panOffsetY  = gameView.minPanY;

            // advance one generation while the simulation is running
            if (!gameView.painting) {
                // The Board reads and mutates its cells array in place, so it must be handed the
                // view's current array before stepping.
                gameView.simulator.cells = gameView.cells;
                gameView.cells = gameView.simulator.nextGeneration();
            }

            // draw the board to the buffer canvas and display the result
            final int savedState = buffer.save();

            // Pan is applied in screen pixels before scaling, and the canvas is cleared so the
            // previous frame doesn't show around the scaled board.
            if (gameView.zoom > 1) {
                buffer.translate(gameView.panOffsetX, gameView.panOffsetY);
                buffer.scale(gameView.zoom, gameView.zoom);
                buffer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }

            // The clip bounds give the visible region in board coordinates after the transform;
            // the edge glows below are positioned from it.
            gameView.viewRect = buffer.getClipBounds();

            // Draws the view's cached bitmap first, under the cells.
            buffer.drawBitmap(gameView.buffer, 0, 0, null);

            // when game is in edit mode, simulation is always paused
            if (gameView.painting && !gameView.activity.stepByStep) {
                // Painting outside step-by-step mode draws cells with drawCells(false, true) and
                // always shows the overlay. Otherwise the overlay appears only in step-by-step
                // mode. Multi-touch hides the preview and overlay in both cases.
                gameView.drawCells(buffer, false, true);
                if (!gameView.multiTouch) {
                    gameView.drawEditorPreview(buffer);
                    gameView.drawOverlay(buffer);
                }
            } else {
                gameView.drawCells(buffer, true, true);

                if (!gameView.multiTouch) {
                    gameView.drawEditorPreview(buffer);
                    if (gameView.activity.stepByStep) gameView.drawOverlay(buffer);
                }
            }

            // draw the edge glow effects on top of the board

            // top effect
            if (!gameView.topEdgeEffect.isFinished()) {
                // Each glow counters the zoom scale and moves to an edge of the visible region, so
                // it is drawn at view size at the screen border.
                final int restoreCount = buffer.save();
                buffer.scale(1/gameView.zoom, 1/gameView.zoom);
                buffer.translate(gameView.viewRect.left * gameView.zoom, gameView.getTop() * gameView.zoom);
                gameView.topEdgeEffect.setSize(gameView.getWidth(), gameView.getHeight());
                gameView.topEdgeEffect.draw(buffer);
                buffer.restoreToCount(restoreCount);
            }
            if (!gameView.bottomEdgeEffect.isFinished()) {
                final int restoreCount = buffer.save();
                buffer.scale(1/gameView.zoom, 1/gameView.zoom);
                buffer.translate(gameView.viewRect.left * 2 * gameView.zoom - gameView.viewRect.right * gameView.zoom, gameView.getBottom() * gameView.zoom);
                // The top-edge glow shape is turned 180 degrees to face up from the bottom edge.
                buffer.rotate(180, gameView.getWidth(), 0);
                gameView.bottomEdgeEffect.setSize(gameView.getWidth(), gameView.getHeight());
                gameView.bottomEdgeEffect.draw(buffer);
                buffer.restoreToCount(restoreCount);
            }
            if (!gameView.leftEdgeEffect.isFinished()) {
                final int restoreCount = buffer.save();
                buffer.scale(1/gameView.zoom, 1/gameView.zoom);
                buffer.translate(gameView.getLeft() * gameView.zoom, gameView.viewRect.bottom * gameView.zoom);
                buffer.rotate(-90, 0, 0);
                // After a 90 degree turn, width and height swap, so the side glows get the view's
                // height as their width.
                gameView.leftEdgeEffect.setSize(gameView.getHeight(), gameView.getWidth());
                gameView.leftEdgeEffect.draw(buffer);
                buffer.restoreToCount(restoreCount);
            }
            if (!gameView.rightEdgeEffect.isFinished()) {
                final int restoreCount = buffer.save();
                buffer.scale(1/gameView.zoom, 1/gameView.zoom);
                buffer.translate(gameView.getRight() * gameView.zoom, gameView.viewRect.top * gameView.zoom);
                buffer.rotate(90, 0, 0);
                gameView.rightEdgeEffect.setSize(gameView.getHeight(), gameView.getWidth());
                gameView.rightEdgeEffect.draw(buffer);
                buffer.restoreToCount(restoreCount);
            }

            // Returns the canvas to its state before the pan and zoom transform.
            buffer.restoreToCount(savedState);

            // Posting the canvas also releases the lock taken at the start of the frame.
            surfaceHolder.unlockCanvasAndPost(buffer);

            // control animation thread speed using the user-specified frame delay
            if (!gameView.painting) {
                // Sleeps only the rest of the delay. With frameDelayMs 75 and a frame that took 30
                // ms, it sleeps 45 ms, and a frame slower than 75 ms gets no sleep.
                long now = System.currentTimeMillis();
                if (lastFrameTime > 0) {
                    long deltaTime = now - lastFrameTime;
                    if (deltaTime < frameDelayMs)
                        try {
                            Thread.sleep(frameDelayMs - deltaTime, 0);
                        }
                        catch (InterruptedException error) {
                            throw new RuntimeException("Sleep interrupted", error);
                        }
                }
                lastFrameTime = System.currentTimeMillis();
            }
            else
                try {
                    // Painting frames poll at 10 ms and leave lastFrameTime as it was, so the
                    // first simulated frame afterwards has a large delta and no sleep.
                    Thread.sleep(10, 0);
                }
                catch (InterruptedException error) {
                    throw new RuntimeException("Sleep interrupted", error);
                }
        }
    }

    // binds the loop to the view and its surface holder
    public GameLoop(GameView gameView) {
        this.gameView = gameView;
        // The holder is captured once here, so the view must have its holder set before the loop
        // is built.
        surfaceHolder = gameView.holder;
    }
}
