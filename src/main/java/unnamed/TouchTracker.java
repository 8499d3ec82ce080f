/*
 * Snapshots pointer ids and positions per event so callers can get per-finger moves and the change
 * of the line between two fingers. update must see every MotionEvent in order, because previous
 * positions come from the arrays the last call left. The other methods only read that state.
 */
package unnamed;

import android.view.MotionEvent;

/**
 * Keeps the positions of up to maxPointers fingers at the last MotionEvent and at the one before
 * it. Slot i is the i-th finger still down. A finger that was not down at the previous event has
 * its current position as previous one, so it shows no movement.
 */
public class TouchTracker {

    /**
     * Fixed capacity. Fingers beyond it are not tracked.
     */
    public final int maxPointers;
    public int count = 0;
    public final int[] ids;
    public final float[] x, y, previousX, previousY;

    public TouchTracker(int maxPointers) {
        this.maxPointers = maxPointers;
        ids = new int[maxPointers];
        x = new float[maxPointers];
        y = new float[maxPointers];
        previousX = new float[maxPointers];
        previousY = new float[maxPointers];
    }

    public void update(MotionEvent event) {
        int action = event.getActionMasked();
        // The finger that goes up with this event is left out.
        int leaving = -1;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            leaving = event.getActionIndex();
        }
        // The arrays are rewritten in place below, so the old snapshot is copied first to find
        // each finger's earlier position.
        int[] oldIds = ids.clone();
        float[] oldX = x.clone(), oldY = y.clone();
        int oldCount = count;

        count = 0;
        // CANCEL leaves count at 0, which drops every finger at once.
        if (action != MotionEvent.ACTION_CANCEL) {
            for (int i = 0; i < event.getPointerCount() && count < maxPointers; i++) {
                if (i == leaving) {
                    continue;
                }
                ids[count] = event.getPointerId(i);
                x[count] = event.getX(i);
                y[count] = event.getY(i);
                // The default for a new finger is its current position, so it reports no move.
                previousX[count] = x[count];
                previousY[count] = y[count];
                // Matching is by pointer id, not slot, because slots shift when an earlier finger
                // lifts. Example: ids 0 and 1 are in slots 0 and 1, and id 0 lifts. Id 1 moves to
                // slot 0 but keeps its previous position from old slot 1.
                for (int j = 0; j < oldCount; j++) {
                    if (oldIds[j] == ids[count]) {
                        previousX[count] = oldX[j];
                        previousY[count] = oldY[j];
                    }
                }
                count++;
            }
        }
    }

    public int getPointerCount() {
        return count;
    }

    public boolean isPointerDown(int i) {
        // A slot only counts as down when it is below count. Data above count is stale.
        return i < count;
    }

    public boolean hasPointerMoved(int i) {
        return isPointerDown(i) && (x[i] != previousX[i] || y[i] != previousY[i]);
    }

    /**
     * Move of finger i since the previous event. It is zero for a finger that just went down.
     */
    public Vector2D getMoveDelta(int i) {
        return new Vector2D(x[i] - previousX[i], y[i] - previousY[i]);
    }

    /**
     * Vector from finger i to finger j. Its length compared with getPreviousVector's gives the
     * spread change, and angleBetween gives the turn.
     */
    public Vector2D getVector(int i, int j) {
        return new Vector2D(x[j] - x[i], y[j] - y[i]);
    }

    public Vector2D getPreviousVector(int i, int j) {
        return new Vector2D(previousX[j] - previousX[i], previousY[j] - previousY[i]);
    }
}
