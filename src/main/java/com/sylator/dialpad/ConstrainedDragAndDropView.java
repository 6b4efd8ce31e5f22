/*
 * Lets the user drag one child, the handle, within the container's edges and tells a listener on
 * release which registered target lies under the finger. The handle is grabbed on ACTION_DOWN,
 * moved by translation on each ACTION_MOVE and reset on UP or CANCEL, with all hit tests in this
 * container's coordinates.
 */
package com.sylator.dialpad;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A container whose drag handle follows the finger, kept inside the container. Released over a
 * drop target, it reports that target's place in the order the targets were added; released
 * anywhere else, 0 with no target. Then the handle goes back.
 */
public class ConstrainedDragAndDropView extends FrameLayout {

    /**
     * action is the target's index in adding order, or 0 with a null view when nothing was hit.
     */
    public interface DropListener {
        void onDrop(int action, View dropTarget);
    }

    private View dragHandle;
    /**
     * Order matters: the first target whose bounds contain the release point wins.
     */
    private final List<View> dropTargets = new ArrayList<>();
    private DropListener dropListener;
    private boolean dragging;
    private float downX;
    private float downY;

    public ConstrainedDragAndDropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragHandle(View dragHandle) {
        this.dragHandle = dragHandle;
    }

    public void addDropTarget(View dropTarget) {
        dropTargets.add(dropTarget);
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    /**
     * Maps a descendant's drawing rectangle into this container's coordinates, the same space as
     * the touch x and y.
     */
    private Rect boundsOf(View view) {
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only when the touch lands on the handle; returning false then
                // means the later events of this gesture are not delivered here.
                dragging = dragHandle != null && boundsOf(dragHandle).contains((int) x, (int) y);
                downX = x;
                downY = y;
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float left = dragHandle.getLeft();
                    float top = dragHandle.getTop();
                    // Clamps the offset so the handle stays inside: with left 10, right 60 and
                    // width 200, translation X stays between -10 and 140.
                    dragHandle.setTranslationX(Math.max(-left, Math.min(x - downX, getWidth() - dragHandle.getRight())));
                    dragHandle.setTranslationY(Math.max(-top, Math.min(y - downY, getHeight() - dragHandle.getBottom())));
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up or cancel for a gesture that never grabbed the handle is not consumed.
                if (!dragging) return false;
                dragging = false;
                // The handle snaps back before the listener runs, whether or not a target was hit.
                dragHandle.setTranslationX(0);
                dragHandle.setTranslationY(0);
                int action = 0;
                View target = null;
                // Only ACTION_UP looks for a target; a cancelled gesture reports 0 with a null
                // view.
                for (int i = 0; i < dropTargets.size() && event.getActionMasked() == MotionEvent.ACTION_UP; i++) {
                    if (boundsOf(dropTargets.get(i)).contains((int) x, (int) y)) {
                        // The first target added also reports 0, so a listener tells it apart from
                        // a miss only by the non-null view.
                        action = i;
                        target = dropTargets.get(i);
                        break;
                    }
                }
                if (dropListener != null) dropListener.onDrop(action, target);
                return true;
            default:
                return dragging;
        }
    }
}
