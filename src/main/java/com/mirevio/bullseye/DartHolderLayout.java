/*
 * Turns a touch drag into a dart throw for a DartThrowListener. A press starts a throw, each move
 * reports the finger's offset from the press point and records timed positions, and the release
 * turns the retained positions into a speed scaled by the layout size. A downward move discards
 * the recorded history, so the speed comes only from the last upward stroke. Children are laid out
 * at their margins, and image children are capped at their drawable's size.
 */
package com.mirevio.bullseye;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class DartHolderLayout extends RelativeLayout {

    //////////////////////////
    // CLASSES
    //////////////////////////

    public interface DartThrowListener {
        /**
         * Receives the finger's pixel offset from the point where the throw started.
         */
        void offsetDart(float xOffset, float yOffset);

        /**
         * Speeds arrive already multiplied by the scale factors and divided by the layout's width
         * and height.
         */
        void throwDart(float xSpeed, float ySpeed);
    }

    /**
     * One timed touch position; throw speed is worked out from the first and last of these.
     */
    class RecordedMovement {

        public RecordedMovement(long timestamp_, float xPos_, float yPos_) {
            timestamp = timestamp_;
            xPos = xPos_;
            yPos = yPos_;
        }

        public long timestamp;
        float xPos;
        float yPos;
    }

    //////////////////////////
    // METHODS
    //////////////////////////

    public DartHolderLayout(Context context) {
        super(context);
    }

    public DartHolderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DartHolderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The layout takes the full spec size whatever the measure mode is.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // get the available size of this layout
        int childWidth = MeasureSpec.getSize(widthMeasureSpec);
        int childHeight = MeasureSpec.getSize(heightMeasureSpec);

        int availableWidth = childWidth;
        int availableHeight = childHeight;

        setMeasuredDimension(availableWidth, availableHeight);

        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);

            // get the available size of child view
            childWidth = availableWidth;
            childHeight = availableHeight;

            // An image with a drawable is measured at most at its intrinsic size, so a 100x200
            // drawable stays 100x200 even in a 1080-wide layout.
            if (child instanceof ImageView) {
                ImageView image = (ImageView) child;
                Drawable drawable = image.getDrawable();

                if (drawable != null) {
                    childWidth = drawable.getIntrinsicWidth();
                    childHeight = drawable.getIntrinsicHeight();
                }
            }

            int widthMeasureSpec2 =
                    MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST);
            int heightMeasureSpec2 =
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST);

            child.measure(widthMeasureSpec2, heightMeasureSpec2);
        }
    }

    /**
     * RelativeLayout rules are ignored; each child is placed at its left and top margins with its
     * measured size.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r,
                            int b) {

        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);

            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

            int left = layoutParams.leftMargin;
            int top = layoutParams.topMargin;
            int right = layoutParams.leftMargin + child.getMeasuredWidth();
            int bottom = layoutParams.topMargin + child.getMeasuredHeight();

            child.layout(left, top, right, bottom);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A disabled layout still consumes touches so nothing underneath reacts.
        if (!isEnabled()) {
            // ignore interaction if not enabled
            return true;
        }

        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new throw needs a listener and no throw already in progress; otherwise the
                // press goes to the superclass.
                if (!isThrowing && dartThrowListener != null) {
                    movements = new ArrayList<>();

                    isThrowing = true;

                    throwStartX = event.getX();
                    throwStartY = event.getY();
                    maxPullBack = 0.0f;
                    throwOffsetX = 0.0f;
                    throwOffsetY = 0.0f;

                    movements.add(new RecordedMovement(System.currentTimeMillis(), throwStartX, throwStartY));

                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (isThrowing) {
                    isThrowing = false;


                    float xPos = event.getX();
                    float yPos = event.getY();
                    long timestamp = System.currentTimeMillis();

                    movements.add(new RecordedMovement(timestamp, xPos, yPos));

                    // get release velocity
                    float xSpeed = 0.0f;
                    float ySpeed = 0.0f;

                    // A release in the same millisecond as the first recorded point, e.g. a quick
                    // tap, has no time to measure a speed over, so the speeds stay 0.
                    if (timestamp > movements.get(0).timestamp) {

                        // For example, from (100,800) at 1000 ms to (120,400) at 1200 ms, the
                        // change is 20 and -400 px over 0.2 s, giving speeds of 100 and -2000 px
                        // per second.
                        RecordedMovement movementStart = movements.get(0);
                        RecordedMovement movementEnd = movements.get(movements.size() - 1);

                        float delX = movementEnd.xPos - movementStart.xPos;
                        float delY = movementEnd.yPos - movementStart.yPos;

                        float delTimeInSec = (float) (movementEnd.timestamp - movementStart.timestamp)
                                / 1000.0f;

                        xSpeed = (delX / delTimeInSec);
                        ySpeed = (delY / delTimeInSec);
                    }

                    float layoutWidth = (float) getMeasuredWidth();
                    float layoutHeight = (float) getMeasuredHeight();

                    if (dartThrowListener != null) {

                        // Continuing the example, scaling gives 20 and -300, and a 1080x1920
                        // layout passes about 0.0185 and -0.156 to throwDart.
                        xSpeed *= k_ThrowVelocityScaleX;
                        ySpeed *= k_ThrowVelocityScaleY;

                        dartThrowListener.throwDart(xSpeed / layoutWidth, ySpeed / layoutHeight);
                    }

                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isThrowing) {
                    throwOffsetX = event.getX() - throwStartX;
                    throwOffsetY = event.getY() - throwStartY;

                    // Keeps the most negative vertical offset reached during this throw.
                    if (throwOffsetY < maxPullBack) {
                        maxPullBack = throwOffsetY;
                    }

                    // a downward (pull back) movement clears the recorded movements
                    float yPos = event.getY();

                    if (movements.size() > 0) {

                        RecordedMovement lastMovement = movements.get(movements.size() - 1);

                        // A larger y means the finger moved down the screen; the history is
                        // cleared so only the following upward movement sets the release speed.
                        if (lastMovement.yPos < yPos) {
                            movements.clear();
                        }
                    }

                    movements.add(new RecordedMovement(System.currentTimeMillis(), event.getX(), yPos));

                    if (dartThrowListener != null) {
                        dartThrowListener.offsetDart(throwOffsetX, throwOffsetY);
                    }

                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A parent took the gesture: the throw ends without a release
                isThrowing = false;
                break;
        }

        return super.onTouchEvent(event);
    }

    //////////////////////////
    // VARIABLES
    //////////////////////////

    public DartThrowListener dartThrowListener;

    /**
     * True between a handled press and its release or cancel; it also blocks a second press from
     * restarting the throw.
     */
    boolean isThrowing;

    float throwStartX;
    float throwStartY;

    float maxPullBack;

    /**
     * The vertical factor is lower, so an equal drag gives less vertical than horizontal speed.
     */
    float k_ThrowVelocityScaleX = 0.2f;
    float k_ThrowVelocityScaleY = 0.15f;

    float throwOffsetX;
    float throwOffsetY;

    /**
     * Null until the first press starts a throw and replaced on each new throw.
     */
    List<RecordedMovement> movements;
}
