/*
 * Callback taking a View and a RectF whenever onBoundsChanged is invoked.
 */
package org.peltevia.handwrite;

import android.graphics.RectF;
import android.view.View;

public interface OnBoundsChangedListener {
    void onBoundsChanged(View view,RectF rect);
}
