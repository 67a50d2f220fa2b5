/*
 * Hosts an interactive Game of Life board on a SurfaceView. It sizes a grid to the view, keeps the
 * cell array the drawing helpers read, and turns touches into cell edits, pans and pinch zooms.
 * Each int in the cell array packs the alive bit, twice the live-neighbour count and the age.
 * Because of that packing, spawnCell and the erase step in onTouchEvent must add or subtract 2 on
 * all eight neighbours to keep the counts true. rebuildGrid runs on surface creation, on a taller
 * size and when a pattern is too big; it refills cells from saved state, the old grid, an RLE
 * pattern or random seeds and then creates a new Board. The game loop thread is started from
 * surfaceCreated and joined in surfaceDestroyed.
 */
package com.tortanor.gameoflife;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.OverScroller;
import android.widget.Toast;

import androidx.core.widget.EdgeEffectCompat;

import app.life.Board;
import app.life.CellEditor;
import app.life.FlagSyncTask;
import app.life.FlingScroller;
import app.life.GameLoop;
import app.life.GameState;
import app.life.TouchPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every constructor runs init, but the grid size, the cell array and the Board only exist after
 * the first rebuildGrid, which needs the view's measured width and height.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback
{
    // Game loop, run on its own thread
    public GameLoop gameLoop = null;
    // Game state
    public GameState state;
    // Buffer surface for drawing onto
    public Bitmap buffer;
    // Surface holder of this view
    public SurfaceHolder holder;
    // Paint objects reused to save memory
    public Paint backgroundPaint, livePaint, newCellPaint, gradientPaint, gradientEndPaint, gridLinePaint;
    // Set while the simulation is paused for drawing
    public boolean painting;

    // The class for handling game life logic
    public Board simulator;
    // Cell array: bit 0 is the alive state, twice the neighbour count from bit 1, age from bit 8
    public int[] cells = null;
    // Preview of the cells being drawn or erased
    public int[] overlayCells;
    // Red, green and blue increment for alive cell
    public int redStep;
    public int greenStep;
    public int blueStep;
    /**
     * Live-cell colour channels, the first shade of the age gradient; updateColors sets them
     * together with the steps.
     */
    public int baseRed;
    public int baseGreen;
    public int baseBlue;
    // Name of the pattern to load
    public String patternName = null;
    // Cells saved by the activity, restored on the next grid build
    public int[] pendingCells = null;
    // Name of pattern to start with
    public String startPattern = null;
    // Connection to starting activity
    public GameActivity activity;
    // Flag to say of the grid size should be redone
    public boolean gridDirty = false;
    // Paused state saved by the activity, restored after the grid is rebuilt
    public boolean savedPainting;
    // Load the pattern on the next grid build
    public boolean loadOnResize = false;
    // Necessary for touch delta
    public float lastTouchX;
    public float lastTouchY;
    // For touch drawing
    public CellEditor editor;
    // Set while more than one pointer or a scale gesture is active
    public boolean multiTouch = false;
    // Pointer used for drawing and panning
    public int activePointerId = -1;
    // Whether the game loop has been started
    public volatile boolean running;
    // No. of cells before resize
    public int prevCols, prevRows;
    // Tick time from settings
    public int tickTime;

    // Variables for zooming and panning
    public float zoom = 1.f;
    // Lowest and highest allowed pan offsets
    public float minPanX, maxPanX;
    /**
     * scaleDetector receives every touch event, while gestureDetector only receives them while
     * zoomed and not locked to drawing, so scrolls and flings never happen at zoom 1.
     */
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    /**
     * Created on the first fling and restarted on later ones; onDown zeroes its distances,
     * durations and start times so a new touch halts it.
     */
    public FlingScroller flingState;
    public float minPanY, maxPanY;
    /**
     * Each flag is set when its edge glow is pulled in panView or absorbs a fling in
     * computeScroll, so an edge absorbs at most once until resetScrollFlags clears all four.
     */
    public boolean leftOverscrollHit, rightOverscrollHit, topOverscrollHit, bottomOverscrollHit;
    /**
     * Supplies positions for computeScroll; onDown stops it with forceFinished.
     */
    public OverScroller scroller;
    /**
     * Edge glows for the four sides, released together in resetScrollFlags.
     */
    public EdgeEffectCompat leftEdgeEffect, topEdgeEffect, rightEdgeEffect, bottomEdgeEffect;
    // These serve as the draw offset
    public float panOffsetX;
    public float panOffsetY;
    // Size of a cell in pixels
    public float cellWidth, cellHeight;
    /**
     * Cell size limits in pixels, picked in init from the smaller screen dimension; rebuildGrid
     * clamps restored column counts with them and loadPattern refuses patterns that would need
     * cells smaller than minCellPx.
     */
    public int maxCellPx;
    public int minCellPx;
    /**
     * Cell width copied from the activity's xScale; rebuildGrid uses it to recover the column
     * count when restoring saved cells.
     */
    public float savedCellWidth;
    public int defaultCellPx;
    // Choose whether to draw or erase
    public int drawMode = 0;
    // Store number of grid columns in the view
    public int gridCols, gridRows;
    // Visible part of the grid
    public Rect viewRect;
    // Button that controls the draw to drag/pan canvas
    public ImageView zoomButton;
    // When zoomed, draw on cells instead of panning
    public boolean zoomLocked = false;

    // Helper functions for the scrollers
    public static void flingScroll(GameView view, int xVelocity, int yVelocity)
    {
        // Releasing every glow and clearing the hit flags first lets each edge absorb the new
        // fling once.
        view.resetScrollFlags();
        // Only the first fling allocates a FlingScroller; later flings restart the same object
        // with new velocities.
        if (view.flingState == null)
            view.flingState = new FlingScroller(xVelocity, yVelocity);
        else
            view.flingState.start(xVelocity, yVelocity);
    }
    public static void scrollView(GameView view, float distanceX, float distanceY) {
        view.panView(distanceX, distanceY);
    }
    /**
     * Moves the viewport by a scroll distance given in view pixels and clamps it to the content.
     * It then pulls the edge glow on any side that the unclamped move went past.
     */
    public final void panView(final float distanceX, final float distanceY) {
        // Pixels become viewport units by the viewport's share of the view: with viewport width 1
        // and a 1000 px wide view, a 100 px scroll moves it 0.1. Y is negated because viewport y
        // grows upward while screen y grows downward.
        final float offsetX = (viewport.width() * distanceX) / getWidth();
        final float offsetY = (viewport.height() * -distanceY) / getHeight();
        // contentSize is refreshed from the current viewport, since pinch zoom changes the
        // viewport between calls.
        computeContentSize(contentSize);
        // scrollX is the new left edge in content pixels, measured from the content's left side at
        // -1. With content 2000 px wide, left at -1 and offsetX -0.1, scrollX is -100, which is
        // past the left edge.
        final int scrollX = (int)((viewport.left + offsetX - -1) * contentSize.x / 2);
        final int scrollY = (int)((1 - viewport.bottom - offsetY) * contentSize.y / 2);
        // Glows only fire on an axis where the viewport is smaller than the full -1 to 1 range,
        // that is, where zoom leaves room to pan.
        final boolean allowX = viewport.left > -1 || viewport.right < 1;
        final boolean allowY = viewport.top > -1 || viewport.bottom < 1;

        // The scroll positions above were taken before this clamp, so they still show how far the
        // requested move went beyond an edge, even though the viewport itself stops there.
        clampViewport(viewport.left + offsetX, viewport.bottom + offsetY);
        if (allowX && scrollX < 0)
        {
            // The pull is the overscroll as a fraction of the view width; scrollX is negative
            // here, so the value passed is negative too.
            leftEdgeEffect.onPull((float) scrollX / getWidth());
            leftOverscrollHit = true;
        }
        if (allowY && scrollY < 0)
        {
            topEdgeEffect.onPull((float) scrollY / getHeight());
            topOverscrollHit = true;
        }
        if (allowX && scrollX > contentSize.x - getWidth())
        {
            // With content 2000 px, view 1000 px and scrollX 1100, overscrollX is -900. The pull
            // is then 100 / 1000 = 0.1, the distance past the right limit as a share of the view.
            int overscrollX = scrollX - contentSize.x;
            rightEdgeEffect.onPull((float) (getWidth() + overscrollX) / getWidth());
            rightOverscrollHit = true;
        }
        if (allowY && scrollY > contentSize.y - getHeight())
        {
            // Same measure on the vertical axis: the pull is how far scrollY passed contentSize.y
            // - getHeight(), as a share of the view height.
            int overscrollY = scrollY - contentSize.y;
            bottomEdgeEffect.onPull((float) (getHeight() + overscrollY) / getHeight());
            bottomOverscrollHit = true;
        }
    }
    // For content and target sizes
    public Point contentSize = new Point();
    /**
     * Visible region in normalized coordinates, where -1 to 1 spans the whole content on each
     * axis, so the starting rectangle shows everything. Its width and height set the zoom used by
     * computeContentSize.
     */
    public RectF viewport = new RectF(-1, -1, 1, 1);

    /**
     * A rebuild only follows a height increase on a view that already had a height. The first size
     * change has oldHeight 0 and is skipped; surfaceCreated calls rebuildGrid on its own.
     */
    @Override
    public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        // If orientation has switched from portrait to landscape, rebuild grid, cells included, as
        // the row count changes with the height
        if (oldHeight > 0 && oldHeight < newHeight)
        {
            // gridDirty makes rebuildGrid replace the cell array and carry the old cells over,
            // centred in the new size.
            gridDirty = true;
            rebuildGrid();
        }
    }

    /**
     * Returns the field itself, so writes through the returned array change the board.
     */
    public int[] getCells() {
        return cells;
    }


    public void setState(GameState state) {
        this.state = state;
    }

    public GameState getState() {
        return state;
    }

    public void setTickTime(int tickTime) {
        // Without a game loop the value is dropped; rebuildGrid calls this again when restoring
        // saved state.
        if (gameLoop != null)
            gameLoop.frameDelayMs = tickTime;
    }

    public int getTickTime() {
        // 75 ms is reported while no loop exists yet.
        return gameLoop != null ? gameLoop.frameDelayMs : 75;
    }

    public void setZoomPaintButton(ImageView view) {
        zoomButton = view;
    }

    /**
     * Replaces the array without touching gridCols or gridRows, so the caller must pass gridCols *
     * gridRows entries for the index math elsewhere to hold.
     */
    public void setCells(int[] cells) {
        this.cells = cells;
    }

    public final void resetScrollFlags() {
        // Clears the per-edge hit flags so panView and computeScroll can pull or absorb again, and
        // ends any glow in progress.
        bottomOverscrollHit = false;
        rightOverscrollHit = false;
        topOverscrollHit = false;
        leftOverscrollHit = false;
        leftEdgeEffect.onRelease();
        topEdgeEffect.onRelease();
        rightEdgeEffect.onRelease();
        bottomEdgeEffect.onRelease();
    }

    /**
     * Starts a new thread on the game loop every time it is called, creating the loop on first
     * use. surfaceCreated guards its call with running, so one thread is started per created
     * surface.
     */
    public void startLoop() {
        if (gameLoop == null)
            gameLoop = new GameLoop(this);
        state = GameState.RUNNING;
        // When an earlier thread exists, RUNNING is also set through the loop's own view reference
        // before a new thread takes over the same GameLoop.
        if (gameLoop.thread != null)
            gameLoop.gameView.setState(GameState.RUNNING);
        gameLoop.thread = new Thread(gameLoop);
        gameLoop.thread.start();
    }

    @Override
    public void computeScroll()
    {
        super.computeScroll();
        // Only does work while the OverScroller still has an animation; its current position in
        // content pixels is turned back into viewport coordinates below.
        if (scroller.computeScrollOffset())
        {
            computeContentSize(contentSize);
            int currX = scroller.getCurrX();
            int currY = scroller.getCurrY();
            boolean allowX = viewport.left > -1 || viewport.right < 1;
            // An edge absorbs the fling velocity only if its glow has finished and its hit flag is
            // clear. Left and right are exclusive within one frame, and so are top and bottom.
            boolean allowY = viewport.top > -1 || viewport.bottom < 1;

            // Let the edge glow absorb the fling once it runs past an edge
            if (allowX && currX < 0 && leftEdgeEffect.isFinished() && !leftOverscrollHit)
            {
                leftEdgeEffect.onAbsorb((int) scroller.getCurrVelocity());
                leftOverscrollHit = true;
            }
            else if (allowX && currX > contentSize.x - getWidth() && rightEdgeEffect.isFinished() && !rightOverscrollHit)
            {
                rightEdgeEffect.onAbsorb((int) scroller.getCurrVelocity());
                rightOverscrollHit = true;
            }
            if (allowY && currY < 0 && topEdgeEffect.isFinished() && !topOverscrollHit)
            {
                topEdgeEffect.onAbsorb((int) scroller.getCurrVelocity());
                topOverscrollHit = true;
            }
            else if (allowY && currY > contentSize.y - getHeight() && bottomEdgeEffect.isFinished() && !bottomOverscrollHit)
            {
                bottomEdgeEffect.onAbsorb((int) scroller.getCurrVelocity());
                bottomOverscrollHit = true;
            }
            // Inverse of the mapping in panView: currX 500 in 2000 px of content gives left 500 *
            // 2 / 2000 - 1 = -0.5. Y is flipped, so currY 0 maps to bottom 1.
            clampViewport(currX * 2.f / contentSize.x + -1, 1 - currY * 2.f / contentSize.y);
        }
    }

    /**
     * Every pointer event is consumed. A single finger draws when the view is unzoomed or locked
     * to drawing, and pans through the gesture detector otherwise; a second finger or a pinch
     * cancels the stroke.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        boolean isZoomed = zoom > 1;

        // The scale detector sees every event so a pinch can start in any mode; its onScaleBegin
        // sets multiTouch.
        scaleDetector.onTouchEvent(event);
        if (isZoomed && !zoomLocked)
            gestureDetector.onTouchEvent(event);

        int touchIndex;
        float x, y, zoomedX, zoomedY;
        switch (action) {

            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();

                if (!isZoomed || zoomLocked)
                {
                    // Screen pixels become fractional cell coordinates: with zoom 2, x 300,
                    // viewRect.left 100 and cellWidth 20, zoomedX is (150 + 100) / 20 = 12.5,
                    // which is column 12. Math.floor keeps touches left of or above the grid
                    // negative, so isOutOfBounds rejects them.
                    zoomedX = (x / zoom + viewRect.left) / cellWidth;
                    zoomedY = (y / zoom + viewRect.top) / cellHeight;
                    editor.addPoint(zoomedX, zoomedY);
                    // The first touched cell decides the mode for the whole stroke: a dead cell,
                    // or a touch past the grid (the view's last 2 pixels), means draw (1), a live
                    // one means erase (2).
                    if (isOutOfBounds((int) Math.floor(zoomedX), (int) Math.floor(zoomedY)) || getCellState((int) Math.floor(zoomedX), (int) Math.floor(zoomedY)) == 0)
                        drawMode = 1;
                    else
                        drawMode = 2;
                }
                lastTouchX = x;
                lastTouchY = y;
                // The first pointer becomes the active one, and later moves read only its
                // coordinates.
                activePointerId = event.getPointerId(0);
                break;

            case MotionEvent.ACTION_MOVE: {
                // The active pointer's index is looked up on each move, because it can differ from
                // its id once other fingers come and go.
                touchIndex = event.findPointerIndex(activePointerId);
                x = event.getX(touchIndex);
                y = event.getY(touchIndex);

                // A stroke only grows while one finger is down and drawing is allowed.
                if (!multiTouch && (!isZoomed || zoomLocked))
                {
                    zoomedX = (x / zoom + viewRect.left) / cellWidth;
                    zoomedY = (y / zoom + viewRect.top) / cellHeight;
                    editor.addPoint(zoomedX, zoomedY);
                }
                // Scale/zoom is using the touch events currently
                if (!scaleDetector.isInProgress() && !zoomLocked) {
                    // Pan offsets take the raw pixel delta since the last event. This runs
                    // whenever no pinch is in progress and drawing is not locked, whatever the
                    // zoom.
                    float xDelta = x - lastTouchX;
                    float yDelta = y - lastTouchY;
                    panOffsetX += xDelta;
                    panOffsetY += yDelta;
                }
                // The position is remembered even when not panning, so the next delta starts from
                // here.
                lastTouchX = x;
                lastTouchY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // Marks the gesture as multi-finger, so ACTION_UP drops the stroke instead of
                // applying it.
                multiTouch = true;
                break;
            case MotionEvent.ACTION_UP:
                // A gesture that ever had two fingers leaves no edits: both point lists are
                // cleared and the flag is reset for the next touch.
                if (multiTouch)
                {
                    editor.previewPoints.clear();
                    editor.pendingPoints.clear();
                    multiTouch = false;
                }
                else
                {
                    // After editor.endStroke, erase-mode pending points are applied here;
                    // draw-mode points are instead spawned when drawOverlay runs.
                    editor.endStroke();
                    // Erase the touched cells from the board
                    if (!editor.pendingPoints.isEmpty() && drawMode == 2)
                    {
                        for (TouchPoint point : editor.getPendingPoints())
                        {
                            // Only in-bounds live cells are erased, so a repeated point or a dead
                            // cell never lowers neighbour counts twice.
                            if (!isOutOfBounds(point.column, point.row) && getCellState(point.column, point.row) == 1)
                            {
                                // Offsets to the neighbours, wrapping around the edges
                                int leftOffset = point.column == 0 ? gridCols - 1 : -1;
                                // These are the same wrap offsets spawnCell uses, so erasing
                                // reaches exactly the neighbours that spawning incremented.
                                int upOffset = point.row == 0 ? gridRows * gridCols - gridCols : -gridCols;
                                int rightOffset = point.column == gridCols - 1 ? -(gridCols - 1) : 1;
                                int downOffset = point.row == gridRows - 1 ? -(gridRows * gridCols - gridCols) : gridCols;

                                if (activity.edgeWrap)
                                {
                                    int cell = point.row * gridCols + point.column;
                                    // The mask 0xff01 clears the alive bit and age bits 8 to 15
                                    // but keeps the neighbour count below bit 8, because that
                                    // count still describes the cell's live neighbours.
                                    cells[cell] &= ~0xff01;
                                    int above = upOffset + cell;
                                    // Each of the eight neighbours loses one neighbour, stored as
                                    // 2 because the count starts at bit 1; this exactly undoes
                                    // spawnCell.
                                    cells[above + leftOffset] -= 2;
                                    cells[above] -= 2;
                                    cells[above + rightOffset] -= 2;
                                    cells[cell + leftOffset] -= 2;
                                    cells[cell + rightOffset] -= 2;
                                    int below = cell + downOffset;
                                    cells[leftOffset + below] -= 2;
                                    cells[below] -= 2;
                                    cells[below + rightOffset] -= 2;
                                }
                                else
                                {
                                    // Current cell
                                    int cell = gridCols * point.row + point.column;
                                    // Without wrap, a neighbour is only touched when it lies on
                                    // the grid, so edge cells change fewer entries. The guards
                                    // exclude the wrapping cases, so the offsets used are plain
                                    // -1, 1 and plus or minus gridCols.
                                    cells[cell] &= ~0xff01;
                                    if (point.column > 0)
                                        cells[cell + leftOffset] -= 2;
                                    if (point.row > 0)
                                        cells[gridCols * point.row + point.column + upOffset] -= 2;
                                    if (point.column > 0 && point.row > 0)
                                        cells[gridCols * point.row + point.column + upOffset + leftOffset] -= 2;
                                    if (point.column < gridCols - 1)
                                        cells[gridCols * point.row + point.column + rightOffset] -= 2;
                                    if (point.row < gridRows - 1)
                                        cells[gridCols * point.row + point.column + downOffset] -= 2;
                                    if (point.column < gridCols - 1 && point.row < gridRows - 1)
                                        cells[gridCols * point.row + point.column + downOffset + rightOffset] -= 2;
                                    if (point.column > 0 && point.row < gridRows - 1)
                                        cells[gridCols * point.row + point.column + downOffset + leftOffset] -= 2;
                                    if (point.column < gridCols - 1 && point.row > 0)
                                        cells[point.row * gridCols + point.column + upOffset + rightOffset] -= 2;
                                }
                            }
                        }
                    }
                }
                // No pointer is active between gestures.
                activePointerId = -1;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifted pointer's index is packed into the action bits.
                touchIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = event.getPointerId(touchIndex);
                if (pointerId == activePointerId) {
                    // If the active finger lifted, tracking moves to pointer index 0, or to index
                    // 1 if index 0 lifted. The last touch position resets to that pointer so the
                    // next move does not jump the pan offset.
                    final int newPointerIndex = touchIndex == 0 ? 1 : 0;
                    lastTouchX = event.getX(newPointerIndex);
                    lastTouchY = event.getY(newPointerIndex);
                    pointerId = event.getPointerId(newPointerIndex);
                    activePointerId = pointerId;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                break;
        }
        // Back at zoom 1 the toggle is hidden, reset to the move icon and unlocked, so the next
        // zoom starts out panning.
        if (isZoomed)
            zoomButton.setVisibility(VISIBLE);
        else
        {
            zoomButton.setVisibility(GONE);
            zoomButton.setImageResource(R.drawable.move_icon);
            zoomButton.setContentDescription(getContext().getResources().getString(R.string.zoom_move));
            zoomLocked = false;
        }

        return true;
    }

    /**
     * Wires the surface callback, paints, gesture handlers and edge effects, and copies settings
     * from the hosting activity. The context must be a GameActivity, or the cast throws
     * ClassCastException.
     */
    public final void init(Context context)
    {
        getHolder().addCallback(this);
        setFocusable(true);
        holder = getHolder();
        painting = true;
        backgroundPaint = new Paint();
        livePaint = new Paint();
        gradientEndPaint = new Paint();
        newCellPaint = new Paint();
        gridLinePaint = new Paint();
        gradientPaint = new Paint();
        editor = new CellEditor();

        // Find the game activity and intent extras
        activity = (GameActivity)context;
        // Save a pointer to the cell state, as the cells won't exist when view is resized
        pendingCells = GameActivity.savedCells;
        // The static saved array is handed to this view and cleared, so a later view does not
        // restore it again; rebuildGrid consumes pendingCells.
        GameActivity.savedCells = null;
        // Some options from settings
        savedPainting = activity.painting;
        startPattern = activity.pattern;
        tickTime = activity.fps;
        // Allows for no reset on resize
        prevCols = activity.xCells;
        prevRows = activity.yCells;
        savedCellWidth = activity.xScale;

        // Setup paint colors
        livePaint.setColor(Color.parseColor(activity.cellPaint));
        newCellPaint.setColor(Color.parseColor(activity.prePaint));
        backgroundPaint.setColor(Color.parseColor(activity.bgPaint));
        gradientEndPaint.setColor(Color.parseColor(activity.targetPaint));
        gridLinePaint.setColor(Color.parseColor(activity.borderPaint));
        // Lines are 2 px wide, matching the 2 px inset of each drawn cell in drawCells and the 2
        // px taken from the view size in rebuildGrid.
        gridLinePaint.setStrokeWidth(2.f);

        // The gradient steps depend on livePaint and gradientEndPaint, so this call must follow
        // the colour setup.
        updateColors();

        // Initial cell size
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Sizes follow the smaller screen dimension, so rotation does not change them. A 720 px
        // screen falls to the final else, giving a 90 px maximum and an 18 px default; 1080 px
        // gives 140 and 26.
        int screenSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        minCellPx = 4;
        if (screenSize < 320) {
            maxCellPx = 30;
            defaultCellPx = 8;
        } else if (screenSize < 480) {
            maxCellPx = 40;
            defaultCellPx = 10;
        } else if (screenSize < 640) {
            maxCellPx = 60;
            defaultCellPx = 14;
        } else if (screenSize >= 1024) {
            maxCellPx = 140;
            defaultCellPx = 26;
        } else {
            maxCellPx = 90;
            defaultCellPx = 18;
        }


        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any fling by zeroing the FlingScroller's progress, releases
                // the edge glows and halts the OverScroller.
                if (flingState != null)
                {
                    flingState.xDistanceInitial = 0;
                    flingState.xDistance = 0;
                    flingState.yDistanceInitial = 0;
                    flingState.yDistance = 0;
                    flingState.xDuration = 0;
                    flingState.yDuration = 0;
                    flingState.xStartTime = 0;
                    flingState.yStartTime = 0;
                }
                resetScrollFlags();
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                // Velocities are negated and divided by 24, so velocityX 2400 px/s becomes -100.
                // The cast applies before the division, and the result truncates toward zero.
                GameView.flingScroll(GameView.this, (int) -velocityX / 24, (int) -velocityY / 24);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll distances arrive in pixels since the previous event and go straight to
                // panView.
                GameView.scrollView(GameView.this, distanceX, distanceY);

                return true;
            }
        };

        gestureDetector = new GestureDetector(context, gestureListener);


        // The listener keeps the previous span between callbacks, so each callback sizes the
        // viewport from the change in finger distance.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            public PointF lastFocus = new PointF();
            public float lastSpanX, lastSpanY;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = detector.getScaleFactor();
                zoom *= scale;
                // Zoom is clamped to between 1 and 5 after each scale step.
                zoom = Math.max(1, Math.min(zoom, 5.0f));
                // Find span to adjust viewport
                float viewSpanX = detector.getCurrentSpanX();
                float viewSpanY = detector.getCurrentSpanY();
                // The new viewport width is the old one scaled by previous span over current span,
                // so spreading the fingers shrinks it: spans 200 then 250 turn width 2 into 1.6.
                float viewDeltaX = lastSpanX / viewSpanX * viewport.width();
                float viewDeltaY = lastSpanY / viewSpanY * viewport.height();

                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();

                // Left is lastFocus.x minus the new width times the focus point's fraction across
                // the view. Top is measured the same way from the bottom edge.
                viewport.set(
                        lastFocus.x - viewDeltaX * (focusX - getLeft()) / getWidth(),
                        lastFocus.y - viewDeltaY * (getBottom() - focusY) / getHeight(),
                        0, 0);
                viewport.right = viewport.left + viewDeltaX;
                viewport.bottom = viewport.top + viewDeltaY;
                viewport.left = Math.max(-1, viewport.left);
                viewport.top = Math.max(-1, viewport.top);
                // nextUp keeps bottom above top and right above left, so viewport width and height
                // never reach zero. computeContentSize and panView divide by them.
                viewport.bottom = Math.max(Math.nextUp(viewport.top), Math.min(1, viewport.bottom));
                viewport.right = Math.max(Math.nextUp(viewport.left), Math.min(1, viewport.right));
                // Storing the spans makes the next callback scale relative to this one.
                lastSpanX = viewSpanX;
                lastSpanY = viewSpanY;

                // Check if surface can be zoomed panned
                if (zoom < 5)
                {
                    // Shifting the pan offset by the focus point's distance times (scale - 1)
                    // keeps the point under the fingers in place: focus 500, pan 0 and scale 1.1
                    // move panOffsetX to -50. At the zoom cap of 5 the offsets are left alone.
                    float scaleX = focusX - panOffsetX;
                    float scaleY = focusY - panOffsetY;
                    panOffsetX -= scaleX * scale - scaleX;
                    panOffsetY -= scaleY * scale - scaleY;
                }
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                lastSpanX = detector.getCurrentSpanX();
                lastSpanY = detector.getCurrentSpanY();
                // Marks the gesture as multi-finger, so ACTION_UP discards any stroke begun before
                // the pinch.
                multiTouch = true;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });

        // Quick scale, a double tap followed by a drag, is turned off so such a drag is not read
        // as a zoom.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            scaleDetector.setQuickScaleEnabled(false);


        leftEdgeEffect = new EdgeEffectCompat(context);
        topEdgeEffect = new EdgeEffectCompat(context);
        rightEdgeEffect = new EdgeEffectCompat(context);
        bottomEdgeEffect = new EdgeEffectCompat(context);
        scroller = new OverScroller(context);
    }

    /**
     * Shades an age from the live colour toward the end colour, one step per 8 generations. With
     * live red 0 and end red 255, redStep is 7, so age 40 gives 5 steps and red 35.
     */
    private void setGradientPaint(int generations)
    {
        gradientPaint.setARGB(255, redStep * (generations / 8) + baseRed,
                greenStep * (generations / 8) + baseGreen,
                blueStep * (generations / 8) + baseBlue);
    }

    /**
     * Rebuilds the overlay from the current preview points and draws it in edit mode. drawMode 1
     * points show in newCellPaint, drawMode 2 points are covered in the background colour, and
     * out-of-grid points are skipped.
     */
    public final void drawEditorPreview(Canvas canvas)
    {
        // Draw currently touched cells
        if (!editor.previewPoints.isEmpty())
        {
            // A fresh zeroed overlay is made each call, so points from earlier frames do not
            // linger.
            overlayCells = new int[gridCols * gridRows];
            for (TouchPoint point : editor.getPreviewPoints())
            {
                if (!isOutOfBounds(point.column, point.row))
                    overlayCells[point.row * gridCols + point.column] = drawMode;
            }
            // Draw preview of changes to screen
            drawCells(canvas, false, false);
        }
    }

    /**
     * In draw mode, puts each pending in-bounds dead cell on the board with spawnCell, then draws
     * every live cell in newCellPaint. Checking the state first keeps a repeated point from adding
     * neighbour counts twice.
     */
    public final void drawOverlay(Canvas canvas)
    {
        if (!editor.pendingPoints.isEmpty())
        {
            for (TouchPoint point : editor.getPendingPoints())
            {
                if (!isOutOfBounds(point.column, point.row) && getCellState(point.column, point.row) == 0)
                    if (drawMode == 1)
                        spawnCell(point.column, point.row);
            }
            drawCells(canvas, false, true);
        }
    }

    /**
     * Works in three modes: displaySimulation paints live cells, age-shaded when gradients are on;
     * displayNewCells paints every live cell in newCellPaint; with neither set, it paints the
     * overlay. Each cell is a rectangle inset 2 px at its top and left so grid lines stay visible:
     * cellWidth 20 and x 3 span 62 to 80.
     */
    public final void drawCells(Canvas canvas, boolean displaySimulation, boolean displayNewCells)
    {
        // Draw normal cells, when not in edit mode
        if (displaySimulation)
        {
            for (int y = 0; y < gridRows; y++)
                for (int x = 0; x < gridCols; x++)
                    if ((cells[y * gridCols + x] & 1) == 1)
                    {
                        float left, top, right, bottom;

                        // Fade cells depending on age
                        if (activity.gradientEnabled)
                        {
                            // Calculate life length (generations) on the fly, to save memory
                            setGradientPaint((cells[y * gridCols + x] >> 8));
                            left = x * cellWidth + 2.f;
                            top = y * cellHeight + 2.f;
                            right = x * cellWidth + cellWidth;
                            bottom = y * cellHeight + cellHeight;
                            canvas.drawRect(left, top, right, bottom, gradientPaint);
                        }
                        else
                        {
                            left = x * cellWidth + 2.f;
                            top = y * cellHeight + 2.f;
                            right = x * cellWidth + cellWidth;
                            bottom = y * cellHeight + cellHeight;
                            canvas.drawRect(left, top, right, bottom, livePaint);
                        }

                    }
        }
        // Draw the cells with the new cell paint
        else if (displayNewCells)
        {
            // Go through modified cell array and draw it to canvas
            for (int y = 0; y < gridRows; y++)
                for (int x = 0; x < gridCols; x++)
                    if ((cells[y * gridCols + x] & 1) == 1)
                    {
                        float left = x * cellWidth + 2.f;
                        float top = y * cellHeight + 2.f;
                        float right = x * cellWidth + cellWidth;
                        float bottom = y * cellHeight + cellHeight;
                        canvas.drawRect(left, top, right, bottom, newCellPaint);
                    }
        }
        // Edit mode
        else
        {

            // overlayCells must hold gridCols * gridRows entries here, which drawEditorPreview and
            // rebuildGrid both ensure when they allocate it.
            for (int y = 0; y < gridRows; y++)
                for (int x = 0; x < gridCols; x++)
                {
                    if (overlayCells[y * gridCols + x] == 1)
                    {
                        float left = x * cellWidth + 2.f;
                        float top = y * cellHeight + 2.f;
                        float right = x * cellWidth + cellWidth;
                        float bottom = y * cellHeight + cellHeight;
                        canvas.drawRect(left, top, right, bottom, newCellPaint);
                    }
                    // Draw a shadow cell denoting to indicate the cell will be deleted once released
                    else if (overlayCells[y * gridCols + x] == 2)
                    {
                        float left = x * cellWidth + 2.f;
                        float top = y * cellHeight + 2.f;
                        float right = x * cellWidth + cellWidth;
                        float bottom = y * cellHeight + cellHeight;
                        // Painting the background over a cell being erased hides it until
                        // ACTION_UP removes it from the board.
                        canvas.drawRect(left, top, right, bottom, backgroundPaint);
                    }
                }
        }
    }

    /**
     * Gives the full -1 to 1 range in pixels at the current zoom. A viewport width of 2 gives the
     * view width; a width of 0.5 gives four times the view width.
     */
    public final void computeContentSize(Point target)
    {
        target.set((int)(getWidth() * 2.f / viewport.width()), (int)(getHeight() * 2.f / viewport.height()));
    }

    /**
     * Moves the viewport so its left edge is x and its bottom edge is y. Its size is kept, and the
     * edges are clamped so it stays within -1 to 1: with width 0.5, x 0.8 becomes 0.5.
     */
    public final void clampViewport(float x, float y)
    {
        float width = viewport.width();
        float height = viewport.height();
        x = Math.max(-1, Math.min(x, 1 - width));
        y = Math.max(-1 + height, Math.min(y, 1));
        // Top is stored as bottom minus height, so the rectangle keeps top below bottom in RectF
        // terms.
        viewport.set(x, y - height, x + width, y);
    }

    /**
     * No bounds check is made here; callers whose coordinates come from touches test isOutOfBounds
     * first.
     */
    public int getCellState(int x, int y)
    {
        return cells[y * gridCols + x] & 1;
    }

    // Function to seed the cells
    public void randomizeCells()
    {
        // Try to bring a random cell to life about half as many times as there are cells
        int count = (gridCols * gridRows) / 2;
        // A new zeroed array wipes any old cells before seeding.
        cells = new int[gridCols * gridRows];
        // The loop runs count + 1 times: 100 cells give count 50 and 51 picks. A pick that lands
        // on a live cell spawns nothing, so fewer live cells can result.
        while (true)
        {
            int x = (int)(Math.random() * gridCols);
            int y = (int)(Math.random() * gridRows);
            // If cell is dead/white
            if (getCellState(x, y) == 0)
                spawnCell(x, y);
            if (--count < 0)
                break;
        }
    }

    /**
     * Makes cell (x, y) alive and adds one neighbour, stored as 2, to each of its eight
     * neighbours. It does not check that the cell was dead, so callers that may repeat a cell
     * check getCellState first.
     */
    public void spawnCell(int x, int y)
    {
        // Offsets to the neighbours, wrapping around the edges
        int leftOffset = x == 0 ? gridCols - 1 : -1;
        // Example in a 10 x 6 grid: x 0 gives leftOffset 9, the last column of the same row, and y
        // 0 gives upOffset 50, the same column in the last row.
        int upOffset = y == 0 ? gridRows * gridCols - gridCols : -gridCols;
        int rightOffset = x == gridCols - 1 ? -(gridCols - 1) : 1;
        int downOffset = y == gridRows - 1 ? -(gridRows * gridCols - gridCols) : gridCols;
        // Update the neighbour counts of the cells around the current cell
        if (activity.edgeWrap)
        {
            // With wrap, all eight neighbours always exist, so every one is updated.
            cells[(y * gridCols + x)] |= 1;
            cells[y * gridCols + x + upOffset + leftOffset] += 2;
            cells[y * gridCols + x + upOffset] += 2;
            cells[y * gridCols + x + upOffset + rightOffset] += 2;
            cells[y * gridCols + x + leftOffset] += 2;
            cells[y * gridCols + x + rightOffset] += 2;
            cells[y * gridCols + x + downOffset + leftOffset] += 2;
            cells[y * gridCols + x + downOffset] += 2;
            cells[y * gridCols + x + downOffset + rightOffset] += 2;
        }
        else
        {
            cells[(y * gridCols + x)] |= 1;
            // Without wrap, a neighbour is only counted when it lies on the grid; the guards make
            // the wrapped offsets unreachable here.
            if (x > 0)
                cells[gridCols * y + x + leftOffset] += 2;
            if (y > 0)
                cells[gridCols * y + x + upOffset] += 2;
            if (x > 0 && y > 0)
                cells[gridCols * y + x + upOffset + leftOffset] += 2;
            if (x < gridCols - 1)
                cells[gridCols * y + x + rightOffset] += 2;
            if (y < gridRows - 1)
                cells[gridCols * y + x + downOffset] += 2;
            if (x < gridCols - 1 && y < gridRows - 1)
                cells[gridCols * y + x + downOffset + rightOffset] += 2;
            if (x > 0 && y < gridRows - 1)
                cells[gridCols * y + x + downOffset + leftOffset] += 2;
            if (x < gridCols - 1 && y > 0)
                cells[y * gridCols + x + upOffset + rightOffset] += 2;
        }

    }

    /**
     * True for any coordinate outside columns 0 to gridCols - 1 or rows 0 to gridRows - 1.
     */
    public final boolean isOutOfBounds(int x, int y)
    {
        return (x < 0 || y < 0 || x > gridCols - 1 || y > gridRows - 1);
    }

    /**
     * Reads the RLE pattern named by patternName, from a raw resource of that name or else from
     * the app's private file patternName.rle, and spawns its live cells centred on the board. A
     * pattern too large for the grid triggers a rebuild with smaller cells. If cells would then be
     * smaller than minCellPx, a toast is shown and nothing changes.
     */
    public void loadPattern()
    {
        Context context = getContext();
        int xPos;
        int yPos;
        int count = 0;
        int c = 0;
        String digits;
        boolean newDigit = false;
        InputStream inputStream = null;
        InputStreamReader inputReader = null;
        BufferedReader rleReader = null;
        // Preset pattern, from project resources
        int rawResource = getContext().getResources().getIdentifier(patternName, "raw", "com.tortanor.gameoflife");
        // User uploaded pattern, from private storage
        String privateFile = patternName;

        // An I/O failure, including a missing private file, is printed and ends the load, leaving
        // cells as they were at that point. A missing header throws IllegalStateException to the
        // caller once the finally block has closed the reader.
        try
        {
            // Check if pattern is located in resource directory, otherwise it's probably internal private storage
            if (rawResource == 0)
                inputStream = context.openFileInput(privateFile + ".rle");
            else
                inputStream = context.getResources().openRawResource(rawResource);

            inputReader = new InputStreamReader(inputStream);
            rleReader = new BufferedReader(inputReader);

            // Input size regex
            Pattern pattern = Pattern.compile("x\\s*=\\s*(\\d+)\\s*,\\s*y\\s*=\\s*(\\d+)\\s*.*");
            Matcher matcher;
            // Skip the comment and blank lines before the header
            String line;
            do
            {
                // Blank lines and lines starting with # are skipped until the header.
                line = rleReader.readLine();
            } while (line != null && (line.isEmpty() || line.charAt(0) == '#'));

            int xPatternSize = 0;
            int yPatternSize = 0;

            // A file that ends before any header has none
            matcher = pattern.matcher(line == null ? "" : line);
            // The header must contain x = N, y = M; find accepts it anywhere in the line, and
            // anything after the second number is ignored.
            if (matcher.find())
            {
                // Group 1&2 denotes the numbers in the parenthesis
                xPatternSize = Integer.parseInt(matcher.group(1));
                yPatternSize = Integer.parseInt(matcher.group(2));
                // Only resize when too large
                if (xPatternSize > gridCols || yPatternSize > gridRows)
                {
                    // Calculate largest possible cell size (squares)
                    int ratioX = getWidth() / xPatternSize;
                    int ratioY = getHeight() / yPatternSize;

                    // Skip loading if the scale is too low
                    if (ratioX < minCellPx || ratioY < minCellPx)
                    {
                        // Fewer than minCellPx pixels per cell on either axis means the pattern
                        // cannot fit, so nothing is loaded.
                        Toast.makeText(context, context.getResources().getString(R.string.big_pattern), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else
                    {
                        // The smaller ratio keeps cells square and the whole pattern on screen. A
                        // 1080 x 1920 view and a 200 x 100 pattern give ratios 5 and 19 and a
                        // scale of 5, so 216 columns. The border then makes 224, since 216 < 1080
                        // / 4 - 12 = 258.
                        int scale = ratioX >= ratioY ? ratioY : ratioX;
                        gridCols = getWidth() / scale;
                        // Make cell count even
                        if (gridCols % 2 != 0)
                            gridCols += 1;
                        // Add a border when there is room for it
                        if (gridCols < getWidth() / minCellPx - 12)
                            gridCols += 8;
                        // rebuildGrid recomputes the rows from the view's aspect ratio and creates
                        // a new Board; whatever cells it carries over are replaced by the fresh
                        // array below.
                        gridDirty = true;
                        rebuildGrid();
                    }
                }
                // The board is wiped only once the pattern is known to fit.
                cells = new int[gridCols * gridRows];
                // The pattern is centred and clamped to 0: 60 columns and a pattern 3 wide give
                // xPos 30 - 1 = 29.
                xPos = gridCols / 2 - xPatternSize / 2;
                if (xPos < 0)
                    xPos = 0;
                yPos = gridRows / 2 - yPatternSize / 2;
                if (yPos < 0)
                    yPos = 0;
            }
            else
                throw new IllegalStateException("The RLE file is missing a valid header");

            // Body lines follow the header, and a # anywhere ends parsing of the current line.
            line = rleReader.readLine();
            while (line != null)
            {
                for (int i = 0; i < line.length(); i++)
                {
                    c = line.charAt(i);
                    // Comment on a line, discard of line, next!
                    if (c == '#')
                        break;
                    if (Character.isWhitespace(c))
                        continue;
                    // ! closes the readers and returns at once; the finally block closes rleReader
                    // again, which BufferedReader allows.
                    if (c == '!')
                    {
                        // End of the pattern
                        inputReader.close();
                        rleReader.close();
                        inputStream.close();
                        return;
                    }
                    // Figure out the digit amount of the cell counter first
                    if (Character.isDigit(c))
                    {
                        // Look ahead up to three characters
                        char d1 = i < line.length() - 1 ? line.charAt(i + 1) : 'p';
                        char d2 = i < line.length() - 2 ? line.charAt(i + 2) : 'p';
                        char d3 = i < line.length() - 3 ? line.charAt(i + 3) : 'p';

                        // Build number from between 1 and 4 digits
                        if (Character.isDigit(d1))
                        {
                            // Need to consume char after digit
                            i++;
                            // Each consumed digit advances i, so the loop resumes after the count:
                            // 12o gives count 12 and then sees o. Past the line end the lookahead
                            // reads p, a non-digit, so a count never spans lines.
                            digits = "" + Character.toString((char) c) + d1;
                            if (Character.isDigit(d2))
                            {
                                i++;
                                digits += d2;
                                if (Character.isDigit(d3))
                                {
                                    i++;
                                    digits += d3;
                                }
                            }

                            count = Integer.parseInt(digits);
                        }
                        else
                        {
                            // A single-digit run such as 3o gives count 3.
                            count = Character.getNumericValue((char) c);
                        }

                        // newDigit tells the next tag character to use count instead of 1.
                        newDigit = true;
                        continue;
                    }
                    // Apply the run count that came before the tag
                    else if (newDigit)
                    {
                        // Tags other than b, o and $ are ignored here, though they still clear the
                        // count.
                        switch (c)
                        {
                            // Dead cells
                            case 'b':
                                // b skips count dead cells.
                                xPos += count;
                                break;
                            // Alive cells
                            case 'o':
                                // o spawns count live cells in a row: 3o at xPos 10 fills columns
                                // 10 to 12 and leaves xPos at 13.
                                for (int r = 0; r < count; r++)
                                    spawnCell(xPos + r, yPos);
                                xPos += count;
                                break;
                            // New lines
                            case '$':
                                // Reset line counter
                                xPos = gridCols / 2 - xPatternSize / 2;
                                if (xPos < 0)
                                    xPos = 0;
                                // $ with a count returns to the pattern's left column and moves
                                // down count rows, leaving count - 1 empty rows.
                                yPos += count;
                                break;
                        }
                        newDigit = false;
                        // Reset counter
                        count = 0;
                    }
                    // Tag without a run count
                    else
                    {
                        // A tag without a count before it acts once.
                        switch (c)
                        {
                            // Dead cell
                            case 'b':
                                xPos += 1;
                                break;
                            // Alive cell
                            case 'o':
                                spawnCell(xPos, yPos);
                                xPos += 1;
                                break;
                            // New line
                            case '$':
                                // Reset line counter
                                xPos = gridCols / 2 - xPatternSize / 2;
                                if (xPos < 0)
                                    xPos = 0;
                                yPos += 1;
                                break;
                        }
                    }
                }
                line = rleReader.readLine();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closed on every way out, not only at the end marker
            if (rleReader != null)
                try { rleReader.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * Splits the difference between the end colour and the live colour into 32 steps per channel.
     * setGradientPaint therefore reaches the end colour, within integer truncation, at age 256 (32
     * steps of 8 generations). Must be rerun after either paint changes.
     */
    public void updateColors()
    {
        redStep = (Color.red(gradientEndPaint.getColor()) - Color.red(livePaint.getColor())) / 32;
        greenStep = (Color.green(gradientEndPaint.getColor()) - Color.green(livePaint.getColor())) / 32;
        blueStep = (Color.blue(gradientEndPaint.getColor()) - Color.blue(livePaint.getColor())) / 32;

        baseRed = Color.red(livePaint.getColor());
        baseGreen = Color.green(livePaint.getColor());
        baseBlue = Color.blue(livePaint.getColor());
    }

    // Constructors
    public GameView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public GameView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public GameView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Sizes the grid to the view, refills cells when there are none or gridDirty is set, draws the
     * background and grid lines into a new buffer bitmap, and builds a new Board. The column count
     * comes from the default cell size, from saved state, or from the value already set, for
     * instance by loadPattern; rows follow the aspect ratio.
     */
    public void rebuildGrid()
    {
        // Needs a measured view: a width or height of zero makes createBitmap throw
        // IllegalArgumentException.
        buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(buffer);
        // The 2 px removed here put the last grid line at 1 + gridCols * cellWidth = getWidth() -
        // 1, inside the view.
        int gridlinesW = getWidth() - 2;
        int gridlinesH = getHeight() - 2;

        float ratio = (float) gridlinesW / gridlinesH;
        // No cells were loaded, so draw default
        if (cells == null && pendingCells == null)
        {
            // Default columns: 1080 px at 18 px a cell gives 60, which is already even.
            gridCols = getWidth() / defaultCellPx;
            if (gridCols % 2 != 0)
                gridCols += 1;
        }
        // If state has been saved
        if (pendingCells != null && !gridDirty)
        {
            // The delayed FlagSyncTask runs on the UI thread 20 ms later.
            postDelayed(new FlagSyncTask(this), 20);
            if (patternName == null)
                patternName = startPattern;
            setTickTime(tickTime);

            // Set default cell system dimensions
            gridCols = (int)(getWidth() / savedCellWidth);
            // The saved width gives the column count, clamped between the counts at the largest
            // and smallest cell sizes: 1080 px and a saved width of 17.5 give 61, then 62 to make
            // it even.
            int minCols = getWidth() / maxCellPx;
            if (gridCols < minCols)
                gridCols = minCols;
            int maxCols = getWidth() / minCellPx;
            if (gridCols > maxCols)
                gridCols = maxCols;
            // If int was odd, we add 1 to get even number instead
            if (gridCols % 2 != 0)
                gridCols += 1;
        }

        // Rows follow the aspect ratio of the view
        gridRows = (int) (gridCols / ratio);
        // Rows are made even: 60 columns in a 1078 by 1918 area give 106.7, so 106.
        if (gridRows % 2 != 0)
            gridRows += 1;

        // Float cell sizes make the columns and rows fill the area exactly.
        cellWidth = (gridlinesW) / (float) gridCols;
        cellHeight = (gridlinesH) / (float) gridRows;

        // How much to displace cells
        int displaceX = (gridCols - prevCols) / 2;
        // The shift is half the change in size, so carried cells stay centred: 60 to 62 columns
        // moves them 1 to the right, and a shrink gives a negative shift.
        int displaceY = (gridRows - prevRows) / 2;

        // Existing cells are kept as they are unless the grid is marked dirty.
        if (cells == null || gridDirty)
        {
            // The old array is kept to copy from, since cells is replaced on the next line.
            int[] oldCells = cells;
            cells = new int[gridCols * gridRows];
            // Remember to reset this as well
            overlayCells = new int[gridCols * gridRows];

            // A pending pattern load takes priority over carrying cells over.
            if (loadOnResize)
            {
                loadPattern();
                loadOnResize = false;
            }
            // Preserve old cells
            else if (oldCells != null)
            {
                // If we are increasing grid columns or rows (a taller view keeps its columns)
                if (gridCols > prevCols || gridRows > prevRows)
                    for (int y = 0; y < prevRows; y++)
                        for (int x = 0; x < prevCols; x++)
                        {
                            // Only age bits 8 to 15 are copied. Live cells are respawned so the
                            // neighbour counts are rebuilt for the new array rather than copied.
                            cells[gridCols * (y + displaceY) + x + displaceX] += oldCells[prevCols * y + x] & 0xff00;
                            if ((oldCells[prevCols * y + x] & 1) == 1)
                                spawnCell(x + displaceX, y + displaceY);
                        }
                else
                    for (int y = 0; y < gridRows; y++)
                        for (int x = 0; x < gridCols; x++)
                        {
                            // Shrinking reads each new cell from the old grid, shifted back by the
                            // negative displacement, which crops equally from both sides.
                            cells[gridCols * y + x] += oldCells[prevCols * (y - displaceY) + x - displaceX] & 0xff00;
                            if ((oldCells[prevCols * (y - displaceY) + x - displaceX] & 1) == 1)
                                spawnCell(x, y);
                        }
            }
            else if (pendingCells == null)
            {
                if (startPattern == null)
                {
                    // Seed random cells
                    randomizeCells();
                }
                else
                {
                    // Load the start pattern
                    patternName = startPattern;
                    loadPattern();
                }
            }
            // Transfer saved cells
            else if (gridCols > prevCols)
            {
                // Restoring saved cells into a wider grid shifts columns right by displaceX and
                // skips rows outside the saved range.
                for (int y = 0; y < gridRows; y++)
                    for (int x = 0; x < (prevCols); x++)
                    {
                        // Displace cells sideways; row y reads the saved row y - displaceY, so
                        // the rows stay centred whether there are more or fewer of them
                        if (x + displaceX < gridCols && y - displaceY >= 0 && y - displaceY < prevRows)
                        {
                            cells[y * gridCols + x + displaceX] += pendingCells[(y - displaceY) * prevCols + x] & 0xff00;
                            if ((pendingCells[(y - displaceY) * prevCols + x] & 1) == 1)
                                spawnCell(x + displaceX, y);
                        }
                    }
            }
            else
            {
                // Otherwise rows shift by displaceY, and columns are read from further right in
                // the saved row, since displaceX is zero or negative here.
                for (int y = 0; y < prevRows; y++)
                    for (int x = 0; x < (prevCols); x++)
                    {
                        if (x < gridCols)
                        {
                            // Only displace cells vertically, up or down
                            if (y + displaceY >= 0 && y + displaceY < gridRows)
                            {
                                // Rows pushed outside the new grid by displaceY are dropped by the
                                // check above.
                                cells[(y + displaceY) * gridCols + x] += pendingCells[prevCols * y + x - displaceX] & 0xff00;
                                if ((pendingCells[prevCols * y + x - displaceX] & 1) == 1)
                                    spawnCell(x, y + displaceY);
                            }
                        }
                    }
            }
            // Clearing these ends the restore, and recording the size lets the next resize
            // displace from it.
            gridDirty = false;
            pendingCells = null;
            prevCols = gridCols;
            prevRows = gridRows;
        }

        // The buffer is painted fresh on each rebuild: background first, then grid lines.
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        // Draw vertical and horizontal grid lines
        if (activity.gridEnabled)
        {
            // Vertical lines fill the first (gridCols + 1) * 4 entries and horizontal lines follow
            // from that offset; each line takes four floats, x0, y0, x1 and y1.
            float[] gridLine = new float[(gridRows + 1) * (gridCols + 1) * 4];
            for (int i = 0; i <= gridCols; i++)
            {
                // Offset line with 1 pixels to the right
                gridLine[i * 4] = gridLine[i * 4 + 2] = 1.f + i * cellWidth;
                // Y coord is initially 0 .. pixelHeight
                gridLine[i * 4 + 1] = 0;
                gridLine[i * 4 + 3] = getHeight();
            }
            for (int i = 0; i <= gridRows; i++)
            {
                int offset = (gridCols + 1) * 4;
                // X coord is initially 0 .. pixelWidth
                gridLine[i * 4 + 0 + offset] = 0;
                gridLine[i * 4 + 2 + offset] = getWidth();
                // Offset line with 1 pixels to the bottom
                gridLine[i * 4 + 1 + offset] = gridLine[i * 4 + 3 + offset] = 1.f + i * cellHeight;
            }
            canvas.drawLines(gridLine, 0, gridLine.length, gridLinePaint);
        }
        // A new Board is created on each rebuild, with the current dimensions.
        simulator = new Board(gridCols, gridRows, editor, activity);
    }

    // Inherited methods
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The grid can only be built once the surface exists; the loop is started once per
        // surface, guarded by running.
        if (this.gameLoop == null)
            this.gameLoop = new GameLoop(this);
        rebuildGrid();
        if (!running)
        {
            running = true;
            // Start the thread!
            startLoop();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing running lets a later surfaceCreated start a new thread. The join then blocks
        // the calling thread until the loop thread ends, and an interrupt is only logged.
        running = false;
        state = GameState.STOPPED;
        // Needs to wait for thread to finish
        try
        {
            gameLoop.thread.join();
        }
        catch (InterruptedException e)
        {
            Log.e("ERROR", e.toString());
        }
    }
}
