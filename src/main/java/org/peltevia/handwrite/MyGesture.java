/*
 * Plain holder pairing an Android Gesture with the strokeStart and storkeEnd ints and a RectF
 * mask, each read and set through a getter and setter with no checks. Setters keep the passed
 * references, so later changes to a RectF given to setMask are seen through getMask.
 */
package org.peltevia.handwrite;

import android.gesture.Gesture;
import android.graphics.RectF;

public class MyGesture {
    private Gesture ges;
    private int strokeStart;
    private int storkeEnd;
    private RectF mask;

    public Gesture getGes() {
        return ges;
    }

    public void setGes(Gesture ges) {
        this.ges = ges;
    }

    public int getStrokeStart() {
        return strokeStart;
    }

    public void setStrokeStart(int strokeStart) {
        this.strokeStart = strokeStart;
    }

    public int getStorkeEnd() {
        return storkeEnd;
    }

    public void setStorkeEnd(int storkeEnd) {
        this.storkeEnd = storkeEnd;
    }

    public RectF getMask() {
        return mask;
    }

    public void setMask(RectF mask) {
        this.mask = mask;
    }
}
