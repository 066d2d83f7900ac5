/*
 * Draws a 3x3 grid and turns a touch gesture into an ordered list of cells, reporting each step to
 * an optional listener. The selection lives in two structures kept in step, the ordered pattern
 * list and the chosen grid; only appendCell adds to them and only clearPattern empties them. A
 * touch flows from onTouchEvent through trackMove and hitCell into startPattern or addCell, while
 * inProgress and wrong record whether a gesture is running and whether the finished one was too
 * short. onDraw reads the same state on every invalidate.
 */
package net.calvaren.manhealth.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.calvaren.manhealth.R;

/**
 * A 3x3 pattern lock. The user draws a path through the cells; each cell can be chosen once, and
 * a cell jumped over in a straight line is chosen too. The attribute "aspect" ("square" by
 * default, "lock_width" or "lock_height") tells how the view's size is kept square.
 */
public class LockPatternView extends View {
    /**
     * Chosen once in the constructor: square sets both sides to the smaller one, lock width caps
     * the height at the width, and lock height caps the width at the height.
     */
    private static final int ASPECT_SQUARE = 0;
    private static final int ASPECT_LOCK_WIDTH = 1;
    private static final int ASPECT_LOCK_HEIGHT = 2;

    // A finished pattern with fewer cells is still reported, but is shown in red.
    private static final int MIN_PATTERN_CELLS = 4;
    // Part of a cell's width and height that reacts to the finger.
    private static final float HIT_FACTOR = 0.6f;

    private final int aspect;
    /**
     * Each may be null if its resource is missing; size and drawCentered handle that.
     */
    private final Drawable btnDefault, btnTouched;
    private final Drawable circleDefault, circleGreen, circleRed;
    private final Drawable arrowGreen, arrowRed;
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private final ArrayList<Cell> pattern = new ArrayList<Cell>(9);
    /**
     * True exactly for the cells in pattern, giving constant-time checks in hitCell, addCell and
     * onDraw.
     */
    private final boolean[][] chosen = new boolean[3][3];
    /**
     * True from the first chosen cell until lift or clear; decides whether a move starts a pattern
     * and whether the line runs on to the finger.
     */
    private boolean inProgress = false;
    private boolean wrong = false;
    private float fingerX = -1, fingerY = -1;

    private OnPatternListener onPatternListener;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LockPatternView);
        // A missing or unknown value, null included, falls to ASPECT_SQUARE below; recycling first
        // is fine since the returned String stays valid.
        String aspectAttr = a.getString(R.styleable.LockPatternView_aspect);
        a.recycle();
        if ("lock_width".equals(aspectAttr)) {
            aspect = ASPECT_LOCK_WIDTH;
        } else if ("lock_height".equals(aspectAttr)) {
            aspect = ASPECT_LOCK_HEIGHT;
        } else {
            aspect = ASPECT_SQUARE;
        }

        btnDefault = drawable(R.drawable.btn_code_lock_default_holo);
        btnTouched = drawable(R.drawable.btn_code_lock_touched_holo);
        circleDefault = drawable(R.drawable.indicator_code_lock_point_area_default_holo);
        circleGreen = drawable(R.drawable.indicator_code_lock_point_area_green_holo);
        circleRed = drawable(R.drawable.indicator_code_lock_point_area_red_holo);
        arrowGreen = drawable(R.drawable.indicator_code_lock_drag_direction_green_up);
        arrowRed = drawable(R.drawable.indicator_code_lock_drag_direction_red_up);

        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Returning null for a missing resource lets the view still draw, with grey circles.
     */
    @SuppressWarnings("deprecation")
    private Drawable drawable(int resId) {
        try {
            return getResources().getDrawable(resId);
        } catch (Resources.NotFoundException e) {
            return null; // drawn as a plain circle instead
        }
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    /** One digit per cell, row * 3 + column, in the order drawn; "" for null. */
    public static String patternToString(List<Cell> pattern) {
        // Null gives the same result as an empty list. Example: (0,0), (1,1), (2,2) give 0, 4, 8
        // and "048".
        if (pattern == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(pattern.size());
        for (Cell cell : pattern) {
            sb.append(cell.getRow() * 3 + cell.getColumn());
        }
        return sb.toString();
    }

    // ---- size ----

    @Override
    protected int getSuggestedMinimumWidth() {
        // Example: a circle 64 wide and a button 48 wide give 3 * 64 = 192; the result is 0 if
        // both are missing.
        return 3 * Math.max(size(circleDefault), size(btnDefault));
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return getSuggestedMinimumWidth();
    }

    private static int size(Drawable d) {
        return d == null ? 0 : Math.max(d.getIntrinsicWidth(), d.getIntrinsicHeight());
    }

    /**
     * Only UNSPECIFIED uses the desired size; EXACTLY and AT_MOST both take the offered size, so
     * wrap_content fills the space given.
     */
    private static int resolve(int measureSpec, int desired) {
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED
                ? desired : MeasureSpec.getSize(measureSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: width EXACTLY 1080 and height AT_MOST 1500 resolve to 1080 and 1500; square
        // mode then makes both 1080.
        int w = resolve(widthMeasureSpec, getSuggestedMinimumWidth());
        int h = resolve(heightMeasureSpec, getSuggestedMinimumHeight());
        if (aspect == ASPECT_SQUARE) {
            w = h = Math.min(w, h);
        } else if (aspect == ASPECT_LOCK_WIDTH) {
            h = Math.min(w, h);
        } else {
            w = Math.min(w, h);
        }
        setMeasuredDimension(w, h);
    }

    /**
     * Zero or negative before layout or with large padding; onDraw checks for this.
     */
    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                Cell first = hitCell(event.getX(), event.getY());
                if (first != null) {
                    startPattern(first);
                } else {
                    // A down outside every hit area still reports a clear; a later move onto a
                    // cell starts the pattern in trackMove.
                    announce(R.string.lockscreen_access_pattern_cleared);
                    if (onPatternListener != null) {
                        onPatternListener.onPatternCleared();
                    }
                }
                moveFinger(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Batched samples are replayed in order first, so a fast swipe does not skip a
                // cell passed between events.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    trackMove(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                trackMove(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                // A lift with no cell does nothing. Otherwise the line stops following the finger
                // and, e.g., 3 cells mark the pattern wrong while 4 do not; the listener gets a
                // copy, which the next clear leaves intact.
                if (!pattern.isEmpty()) {
                    inProgress = false;
                    wrong = pattern.size() < MIN_PATTERN_CELLS;
                    announce(R.string.lockscreen_access_pattern_detected);
                    if (onPatternListener != null) {
                        onPatternListener.onPatternDetected(new ArrayList<Cell>(pattern));
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                announce(R.string.lockscreen_access_pattern_cleared);
                if (onPatternListener != null) {
                    onPatternListener.onPatternCleared();
                }
                return true;
            default:
                return false;
        }
    }

    private void trackMove(float x, float y) {
        Cell cell = hitCell(x, y);
        if (cell != null) {
            if (!inProgress) {
                startPattern(cell);
            } else {
                addCell(cell);
            }
        }
        moveFinger(x, y);
    }

    private void moveFinger(float x, float y) {
        fingerX = x;
        fingerY = y;
        invalidate();
    }

    /**
     * onPatternStart fires before the first cell's callback; wrong is reset so a new try draws in
     * the normal colours.
     */
    private void startPattern(Cell cell) {
        inProgress = true;
        wrong = false;
        announce(R.string.lockscreen_access_pattern_start);
        if (onPatternListener != null) {
            onPatternListener.onPatternStart();
        }
        addCell(cell);
    }

    /** Adds cell, and first the cell it jumped over in a straight line, if not yet chosen. */
    private void addCell(Cell cell) {
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dRow = cell.getRow() - last.getRow();
            int dColumn = cell.getColumn() - last.getColumn();
            // Both steps even means each is 0 or ±2, so a cell lies halfway; both cannot be 0,
            // since hitCell never returns a chosen cell. Example: (0,0) to (0,2) adds (0,1) first,
            // (0,0) to (2,2) adds (1,1), and (0,0) to (2,1) adds nothing.
            if (dRow % 2 == 0 && dColumn % 2 == 0) {
                Cell middle = Cell.of(last.getRow() + dRow / 2, last.getColumn() + dColumn / 2);
                if (!chosen[middle.getRow()][middle.getColumn()]) {
                    appendCell(middle);
                }
            }
        }
        appendCell(cell);
    }

    private void appendCell(Cell cell) {
        // Set together with the list add so the two stay in step; a jumped cell gets its own
        // haptic, announcement and callback first.
        chosen[cell.getRow()][cell.getColumn()] = true;
        pattern.add(cell);
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        announce(R.string.lockscreen_access_pattern_cell_added);
        if (onPatternListener != null) {
            onPatternListener.onPatternCellAdded(new ArrayList<Cell>(pattern));
        }
    }

    /** The not yet chosen cell under (x, y), or null. */
    private Cell hitCell(float x, float y) {
        int row = hitIndex(y - getPaddingTop(), cellHeight());
        int column = hitIndex(x - getPaddingLeft(), cellWidth());
        // Off-grid points and chosen cells give null, which keeps each cell to one use.
        if (row < 0 || column < 0 || chosen[row][column]) {
            return null;
        }
        return Cell.of(row, column);
    }

    private static int hitIndex(float offset, float cellSize) {
        // Only the central 60% of a cell reacts. Example: cellSize 300 gives hitSize 180; cell 0
        // spans 60 to 240 and cell 1 spans 360 to 540, so 250 returns -1.
        float hitSize = cellSize * HIT_FACTOR;
        for (int i = 0; i < 3; i++) {
            float center = (i + 0.5f) * cellSize;
            if (offset >= center - hitSize / 2 && offset <= center + hitSize / 2) {
                return i;
            }
        }
        return -1;
    }

    private void clearPattern() {
        pattern.clear();
        for (boolean[] row : chosen) {
            Arrays.fill(row, false);
        }
        inProgress = false;
        wrong = false;
        invalidate();
    }

    private void announce(int resId) {
        announceForAccessibility(getContext().getString(resId));
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        // The smaller side sizes every image so it fits a non-square cell; nothing is drawn before
        // layout.
        float cellSize = Math.min(cellWidth(), cellHeight());
        if (cellSize <= 0) {
            return;
        }

        // the line through the chosen cells, on to the finger while drawing
        if (!pattern.isEmpty()) {
            path.rewind();
            for (int i = 0; i < pattern.size(); i++) {
                Cell cell = pattern.get(i);
                if (i == 0) {
                    path.moveTo(centerX(cell.getColumn()), centerY(cell.getRow()));
                } else {
                    path.lineTo(centerX(cell.getColumn()), centerY(cell.getRow()));
                }
            }
            // After the lift the line ends at the last cell instead of the finger.
            if (inProgress) {
                path.lineTo(fingerX, fingerY);
            }
            pathPaint.setColor(wrong ? Color.RED : Color.WHITE);
            // Comes after setColor, which replaces the alpha too; 128 is about half transparent. A
            // 300 px cell gives a 30 px stroke.
            pathPaint.setAlpha(128);
            pathPaint.setStrokeWidth(cellSize * 0.1f);
            canvas.drawPath(path, pathPaint);
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean on = chosen[row][column];
                float cx = centerX(column), cy = centerY(row);
                drawCentered(canvas, on ? (wrong ? circleRed : circleGreen) : circleDefault, cx, cy, cellSize);
                drawCentered(canvas, on ? btnTouched : btnDefault, cx, cy, cellSize);
            }
        }

        // arrows pointing from each chosen cell to the next one
        Drawable arrow = wrong ? arrowRed : arrowGreen;
        // No arrows are drawn for a single cell or when the arrow drawable is missing.
        for (int i = 0; arrow != null && i < pattern.size() - 1; i++) {
            Cell from = pattern.get(i), to = pattern.get(i + 1);
            float cx = centerX(from.getColumn()), cy = centerY(from.getRow());
            // With y growing downward, atan2 gives 0 for a step right and 90 for a step down;
            // adding 90 turns an image drawn pointing up onto the step, e.g. right gives 90 and
            // down gives 180.
            double angle = Math.toDegrees(Math.atan2(centerY(to.getRow()) - cy, centerX(to.getColumn()) - cx)) + 90;
            // Save and restore keep the rotation to this one arrow.
            canvas.save();
            canvas.rotate((float) angle, cx, cy);
            drawCentered(canvas, arrow, cx, cy, cellSize);
            canvas.restore();
        }
    }

    /** Draws d centred on (cx, cy), scaled down to fit maxSize; a plain circle if d is missing. */
    private void drawCentered(Canvas canvas, Drawable d, float cx, float cy, float maxSize) {
        if (d == null) {
            fallbackPaint.setColor(Color.LTGRAY);
            canvas.drawCircle(cx, cy, maxSize * 0.15f, fallbackPaint);
            return;
        }
        // A non-positive intrinsic size, e.g. -1 for none, counts as maxSize.
        float w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : maxSize;
        float h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : maxSize;
        // Images only shrink. Example: 200 by 100 with maxSize 150 gives scale 0.75 and a size of
        // 150 by 75.
        float scale = Math.min(1f, Math.min(maxSize / w, maxSize / h));
        w *= scale;
        h *= scale;
        d.setBounds((int) (cx - w / 2), (int) (cy - h / 2), (int) (cx + w / 2), (int) (cy + h / 2));
        d.draw(canvas);
    }

    /** A cell of the 3x3 grid. */
    public static class Cell {
        /**
         * One shared instance per position, so Cell.of returns the same object each time; equals
         * is not overridden, so identity is what makes equal cells match.
         */
        private static final Cell[][] CELLS = new Cell[3][3];
        static {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    CELLS[row][column] = new Cell(row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            if (row < 0 || row > 2 || column < 0 || column > 2) {
                throw new IllegalArgumentException("row and column must be in 0..2: " + row + ", " + column);
            }
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "Cell [row=" + row + ", column=" + column + "]";
        }
    }

    /**
     * Calls arrive from onTouchEvent in order: onPatternStart, one onPatternCellAdded per chosen
     * cell, then onPatternDetected on lift. onPatternCleared comes on cancel or on a down that
     * misses every cell. Each list passed is a fresh copy.
     */
    public interface OnPatternListener {
        public void onPatternStart();

        public void onPatternCleared();

        public void onPatternCellAdded(List<Cell> pattern);

        public void onPatternDetected(List<Cell> pattern);
    }
}
