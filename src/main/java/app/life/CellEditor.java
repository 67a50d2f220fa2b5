package app.life;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Touch editor. previewPoints is the current stroke, pendingPoints the touched cells not yet
 * applied. Touches arrive on the UI thread while the loop thread reads, so the sets are concurrent
 * and the getters return copies.
 */
public class CellEditor {
    public Set<TouchPoint> previewPoints = ConcurrentHashMap.newKeySet();
    public Set<TouchPoint> pendingPoints = ConcurrentHashMap.newKeySet();

    public void addPoint(float column, float row) {
        TouchPoint point = new TouchPoint(column, row);
        previewPoints.add(point);
        pendingPoints.add(point);
    }

    public HashSet<TouchPoint> getPreviewPoints() {
        return new HashSet<TouchPoint>(previewPoints);
    }

    /**
     * Hands the pending points over. Only what was copied is removed, so a point added meanwhile
     * stays pending.
     */
    public HashSet<TouchPoint> getPendingPoints() {
        HashSet<TouchPoint> points = new HashSet<TouchPoint>(pendingPoints);
        pendingPoints.removeAll(points);
        return points;
    }

    /**
     * The finger lifted: the whole stroke is pending again, so an erase reaches every touched
     * cell, and the preview ends.
     */
    public void endStroke() {
        pendingPoints.addAll(previewPoints);
        previewPoints.clear();
    }
}
