package org.peltevia.utils;

import android.content.Context;

public class DensityUtil {
    /**
     * dip zhuan px
     *
     * @param ctx
     * @param dip
     * @return
     */
    public static final float dip2px(Context ctx, float dip) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        // density is the dp-to-px scale factor: 10 dip at density 2.0 gives 20 px.
        return dip * scale;
    }

    /**
     * px zhuan dip
     *
     * @param ctx
     * @param px
     * @return
     */
    public static final float px2dip(Context ctx, float px) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        // The inverse of dip2px, and unrounded, so the result can be fractional.
        return px / scale;
    }

}
