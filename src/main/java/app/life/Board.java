/*
 * Advances a cellular automaton one generation on a rows-by-columns grid stored row-major in
 * cells, using birth and survival rules read from shared preferences. Each int packs a live bit in
 * bit 0, twice the live-neighbor count in the rest of the low byte, and an age counter from bit 8.
 * Because of this, nextGeneration visits only nonzero cells and adjusts neighbor counts
 * incrementally as cells are born or die. It snapshots cells into nextCells, applies pending
 * editor touches through bumpNeighbors, then judges every cell against the snapshot while writing
 * changes into cells, which it returns. Neighbor offsets wrap across the edges only when
 * activity.edgeWrap is set.
 */
package app.life;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tortanor.gameoflife.GameActivity;

public class Board {
    /**
     * Grid size; cell (column, row) is at index column + row * columns, so both arrays hold rows *
     * columns entries.
     */
    public int rows, columns;
    /**
     * Packed cell words; a live cell with three neighbors that has survived two steps holds 1 + 3
     * * 2 + (16 << 8) = 4103.
     */
    public int[] cells;
    /**
     * Snapshot taken at the start of each step; the rules read it, so births and deaths earlier in
     * the same pass don't change the counts seen by later cells.
     */
    public int[] nextCells;

    // survival rules
    public boolean surviveOn0;
    /**
     * A live cell dies when the flag for its neighbor count is false; the constructor defaults
     * only 2 and 3 to true.
     */
    public boolean surviveOn1;
    public boolean surviveOn2;
    public boolean surviveOn3;
    public boolean surviveOn4;
    public boolean surviveOn5;
    public boolean surviveOn6;
    public boolean surviveOn7;
    public boolean surviveOn8;

    // birth rules
    public boolean bornOn0;
    /**
     * A dead cell becomes alive when the flag for its neighbor count is true; only 3 defaults to
     * true.
     */
    public boolean bornOn1;
    public boolean bornOn2;
    public boolean bornOn3;
    public boolean bornOn4;
    public boolean bornOn5;
    public boolean bornOn6;
    public boolean bornOn7;
    public boolean bornOn8;

    /**
     * Supplies the touch points that nextGeneration turns on before applying the rules.
     */
    public CellEditor editor;
    /**
     * Read for its edgeWrap flag, which picks wrapping or clipped neighbor updates.
     */
    public GameActivity activity;
    public SharedPreferences preferences;

    /**
     * Runs one step: editor touches first, then birth and death for every nonzero cell in the
     * snapshot, with all writes going to cells.
     */
    public int[] nextGeneration() {

        // The clone is taken before the editor touches, so cells turned on by touches count as
        // neighbors only from the next step.
        nextCells = cells.clone();

        // look for cells toggled through editing
        if (!editor.pendingPoints.isEmpty())
            for (TouchPoint touch : editor.getPendingPoints()) {

                // Touches outside the grid are dropped; TouchPoint floors its coordinates, so a
                // touch just left of or above the board arrives as -1 and is rejected.
                if (!(touch.column < 0 || touch.row < 0 ||
                        touch.column > columns - 1 || touch.row > rows - 1))

                // only turn on cells inside the game board that are not alive yet
                    if ((cells[touch.column + touch.row * columns] & 1) == 0) bumpNeighbors(touch.column, touch.row);

            }

        // step through cells that are alive or have neighbors
        int indexOffset;
        int neighborCount;
        for (int row = 0; row < rows; row++) {
            for(int column = 0; column < columns; column++) {
                // A zero word is a dead cell with no neighbors, which no rule reached here can
                // change, so it is skipped.
                if (nextCells[column + (row * columns)] != 0) {
                    // The 0xFF mask drops the age bits and the shift drops the live bit; for 4103
                    // this gives 7 >> 1 = 3.
                    neighborCount = (nextCells[column + (row * columns)] & 0xFF) >> 1;
                    // A live cell either dies or survives. Death clears its live bit and age and
                    // decrements its neighbors. Survival adds 8 << 8 to its age until the age byte
                    // reaches 248, so the counter never spills past bit 15.
                    if ((nextCells[column + (row * columns)] & 1) == 1)
                        if ((!surviveOn0 && neighborCount == 0) || (!surviveOn1 && neighborCount == 1) || (!surviveOn2 && neighborCount == 2) || (!surviveOn3 && neighborCount == 3) || (!surviveOn4 && neighborCount == 4) || (!surviveOn5 && neighborCount == 5) || (!surviveOn6 && neighborCount == 6) || (!surviveOn7 && neighborCount == 7) || (!surviveOn8 && neighborCount == 8)) {
                            // incrementally edit data using neighbor offsets
                            int left = 0;
                            int up = 0;
                            int right = 0;
                            int down = 0;

                            // Wrapped offsets lead to the opposite edge. With 4 columns and 3
                            // rows, cell 0 gets left = 3 (index 3), up = 8 (index 8) and up + left
                            // = 11, the far corner.
                            if (column == 0) left = columns - 1;
                            else left = -1;
                            // Moving up from row 0 adds (rows - 1) * columns to reach the last
                            // row; moving down from the last row subtracts the same amount.
                            if (row == 0) up = (rows * columns) - columns;
                            else up = -columns;
                            if (column == columns - 1) right = -(columns - 1);
                            else right = 1;
                            if (row == rows - 1) down = -((rows * columns) - columns);
                            else down = columns;

                            // if edge wrapping is enabled, update neighbors modulo-indexed to 0 and rows*columns - 1
                            if (activity.edgeWrap) {

                                // remove the"alive" status bit
                                cells[column + (row * columns)] &= ~(1 + (255 << 8));

                                // decrement orthogonal and diagonal neighbors
                                indexOffset = column + (row * columns) + up + left;
                                // Two decrements remove one neighbor because counts are stored
                                // doubled. The dying cell's own live bit and age were cleared just
                                // above, and its own neighbor count is kept.
                                cells[indexOffset]--;
                                cells[indexOffset]--;
                                indexOffset = column + (row * columns) + up;
                                cells[indexOffset]--;
                                cells[indexOffset]--;
                                indexOffset = column + (row * columns) + up + right;
                                cells[indexOffset]--;
                                cells[indexOffset]--;
                                indexOffset = column + (row * columns) + left;
                                cells[indexOffset]--;
                                cells[indexOffset]--;
                                indexOffset = column + (row * columns) + right;
                                cells[indexOffset]--;
                                cells[indexOffset]--;
                                indexOffset = column + (row * columns) + down + left;
                                cells[indexOffset]--;
                                cells[indexOffset]--;
                                indexOffset = column + (row * columns) + down;
                                cells[indexOffset]--;
                                cells[indexOffset]--;
                                indexOffset = column + (row * columns) + down + right;
                                cells[indexOffset]--;
                                cells[indexOffset]--;
                            }

                            else {

                                // otherwise, ignore neighbors outside of visible game board

                                // remove the 'alive' status bit
                                cells[column + (row * columns)] &= ~(1 + (255 << 8));

                                // Each guard keeps the neighbor inside the grid; when a guard
                                // holds, the matching offset already has its plain value (-1,
                                // -columns, 1 or columns), so no wrapping occurs.
                                if (column > 0) {
                                    indexOffset = column + (row * columns) + left;
                                    cells[indexOffset]--;
                                    cells[indexOffset]--;
                                }

                                if (row > 0) {
                                    indexOffset = column + (row * columns) + up;
                                    cells[indexOffset]--;
                                    cells[indexOffset]--;
                                }

                                if (column > 0 && row > 0) {
                                    indexOffset = column + (row * columns) + up + left;
                                    cells[indexOffset]--;
                                    cells[indexOffset]--;
                                }

                                if (column < columns -1) {
                                    indexOffset = column + (row * columns) + right;
                                    cells[indexOffset]--;
                                    cells[indexOffset]--;
                                }

                                if (row < rows - 1) {
                                    indexOffset = column + (row * columns) + down;
                                    cells[indexOffset]--;
                                    cells[indexOffset]--;
                                }

                                if (column < columns - 1 && row < rows - 1) {
                                    indexOffset = column + (row * columns) + down + right;
                                    cells[indexOffset]--;
                                    cells[indexOffset]--;
                                }

                                if (column > 0 && row < rows - 1) {
                                    indexOffset = column + (row * columns) + down + left;
                                    cells[indexOffset]--;
                                    cells[indexOffset]--;
                                }

                                if (column < columns - 1 && row > 0) {
                                    indexOffset = column + (row * columns) + up + right;
                                    cells[indexOffset]--;
                                    cells[indexOffset]--;
                                }

                            }

                        } else {
                            // update the cell generation count if the cell survives
                            if (cells[column + (row * columns)] >> 8 >= 248) continue;
                            else cells[column + (row * columns)] += 8 << 8;
                        }

                    else // if cell count set to birth count
                        if ((bornOn0 && neighborCount == 0) || (bornOn1 && neighborCount == 1) || (bornOn2 && neighborCount == 2) || (bornOn3 && neighborCount == 3) || (bornOn4 && neighborCount == 4) || (bornOn5 && neighborCount == 5) || (bornOn6 && neighborCount == 6) || (bornOn7 && neighborCount == 7) || (bornOn8 && neighborCount == 8)) {
                            // A birth sets the cell alive in cells and adds one to each neighbor's
                            // count. A cell the editor turned on this step is not bumped twice.
                            if ((cells[column + (row * columns)] & 1) == 0) bumpNeighbors(column, row);
                    }

                }
            }

        }
        // Returns cells itself, now the new generation; nextCells keeps the previous snapshot
        // until the next call.
        return cells;
    }

    /**
     * Sets the live bit at (column, row) in cells and adds 2, one neighbor, to each of its eight
     * neighbors. It uses the same wrapped offsets as nextGeneration when edgeWrap is on and skips
     * off-grid neighbors otherwise. Callers check the live bit first, because calling this on a
     * live cell would count it twice.
     */
    public void bumpNeighbors(int column, int row) {
        int left = 0;
        int up = 0;
        int right = 0;
        int down = 0;
        int indexOffset = 0;

        // Offsets are computed as in nextGeneration: plain steps inside the grid and jumps to the
        // opposite edge on border cells.
        if (column == 0) left = columns - 1;
        else left = -1;
        if (row == 0) up = (rows * columns) - columns;
        else up = -columns;
        if (column == columns - 1) right = -(columns - 1);
        else right = 1;
        if (row == rows - 1) down = -((rows * columns) - columns);
        else down = columns;

        // With wrapping, all eight neighbors are valid indices, so no bounds checks are needed.
        if (activity.edgeWrap) {
            // turn on cell's alive status
            cells[column + (row * columns)] |= 1;

            // bump up orthogonal and diagonal neighbors
            indexOffset = column + (row * columns) + up + left;
            cells[indexOffset] += 2;
            indexOffset = column + (row * columns) + up;
            cells[indexOffset] += 2;
            indexOffset = column + (row * columns) + up + right;
            cells[indexOffset] += 2;
            indexOffset = column + (row * columns) + left;
            cells[indexOffset] += 2;
            indexOffset = column + (row * columns) + right;
            cells[indexOffset] += 2;
            indexOffset = column + (row * columns) + down + left;
            cells[indexOffset] += 2;
            indexOffset = column + (row * columns) + down;
            cells[indexOffset] += 2;
            indexOffset = column + (row * columns) + down + right;
            cells[indexOffset] += 2;
        }
        else {
            // otherwise, ignore neighbors outside of the visible game board

            cells[column + (row * columns)] |= 1;

            // Each guard keeps the neighbor index inside the grid and means the offset it uses has
            // its plain, unwrapped value.
            if (column > 0) {
                indexOffset = column + (row * columns) + left;
                cells[indexOffset] += 2;
            }

            if (row > 0) {
                indexOffset = column + (row * columns) + up;
                cells[indexOffset] += 2;
            }

            if (column > 0 && row > 0) {
                indexOffset = column + (row * columns) + up + left;
                cells[indexOffset] += 2;
            }

            if (column < columns -1) {
                indexOffset = column + (row * columns) + right;
                cells[indexOffset] += 2;
            }

            if (row < rows - 1) {
                indexOffset = column + (row * columns) + down;
                cells[indexOffset] += 2;
            }

            if (column < columns - 1 && row < rows - 1) {
                indexOffset = column + (row * columns) + down + right;
                cells[indexOffset] += 2;
            }

            if (column > 0 && row < rows - 1) {
                indexOffset = column + (row * columns) + down + left;
                cells[indexOffset] += 2;
            }

            if (column < columns - 1 && row > 0) {
                // Since row > 0 here, right - columns equals up + right.
                indexOffset = column + (row * columns) + right - columns;
                cells[indexOffset] += 2;
            }
        }
    }

    /**
     * Both arrays start at zero, an empty board. The rules are read only here, so a preference
     * change affects only a Board built after it.
     */
    public Board (int columns, int rows, CellEditor editor, GameActivity activity) {
        this.columns = columns;
        this.rows = rows;
        this.editor = editor;
        this.activity = activity;
        cells = new int[rows * columns];
        nextCells = new int[rows * columns];

        // read user preferences for number of neighbors to "survive on" and to "birth on"
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The defaults, survive on 2 or 3 and birth on 3, are the standard Conway rule B3/S23.
        surviveOn0 = preferences.getBoolean("survive_0", false);
        surviveOn1 = preferences.getBoolean("survive_1", false);
        surviveOn2 = preferences.getBoolean("survive_2", true);
        surviveOn3 = preferences.getBoolean("survive_3", true);
        surviveOn4 = preferences.getBoolean("survive_4", false);
        surviveOn5 = preferences.getBoolean("survive_5", false);
        surviveOn6 = preferences.getBoolean("survive_6", false);
        surviveOn7 = preferences.getBoolean("survive_7", false);
        surviveOn8 = preferences.getBoolean("survive_8", false);
        bornOn0 = preferences.getBoolean("born_0", false);
        bornOn1 = preferences.getBoolean("born_1", false);
        bornOn2 = preferences.getBoolean("born_2", false);
        bornOn3 = preferences.getBoolean("born_3", true);
        bornOn4 = preferences.getBoolean("born_4", false);
        bornOn5 = preferences.getBoolean("born_5", false);
        bornOn6 = preferences.getBoolean("born_6", false);
        bornOn7 = preferences.getBoolean("born_7", false);
        bornOn8 = preferences.getBoolean("born_8", false);
    }
}
