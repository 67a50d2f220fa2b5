/*
 * Turns fractional grid coordinates into a cell position and compares touch points by column and
 * row.
 */
package app.life;

public class TouchPoint {
    public int column;
    public int row;

    public TouchPoint(float column, float row) {
        // Flooring rather than casting keeps off-board touches negative: -0.5 becomes -1, not 0.
        this.column = (int)Math.floor(column);
        this.row = (int)Math.floor(row);

    }

    public boolean equals(Object testObject) {
        if (this == testObject) return true;
        if (testObject == null) return false;
        if (TouchPoint.class != testObject.getClass()) return false;

        TouchPoint testPoint = (TouchPoint)testObject;

        if (column != testPoint.column) return false;
        if (row != testPoint.row) return false;

        return true;
    }

    /**
     * Combines both fields so equal points hash alike: (2, 3) gives (31 + 2) * 31 + 3 = 1026.
     */
    public int hashCode() {
        int result = 31 + column;
        result = 31 * result + row;
        return result;
    }

    public String toString() {
        return "Touch ["
                + "" + column
                + ":" + row
                + "]";
    }
}
