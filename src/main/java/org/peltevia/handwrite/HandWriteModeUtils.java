/*
 * Computes guide-line segments for a handwriting area of the given width and height, chosen by
 * line style and handwriting mode. The result is a flat float array in which every four values are
 * the x1, y1, x2, y2 of one segment spanning the full width or height. Only the FOUR_PATCH and
 * NINE_PATH modes produce lines; every other combination returns an empty array.
 */
package org.peltevia.handwrite;

public class HandWriteModeUtils {
    public static float[] getRuleCoords(int oldWidth,int oldHeight,
                                        HWType hwType,LineType lt ){
        // Stays empty when the switches below match no case, for example FULL_PATCH or TRI_LINE.
        float[] ruleCoords=new float[]{};
        switch (lt){
            case BOTTOM:
                switch (hwType){
                    case FOUR_PATCH:
                        // Draws two baselines, each a fifth of a half-height above the bottom of
                        // its half. For height 100, halfTop is 50 and the offset is 10, so the
                        // lines sit at y=40 and y=90.
                        float halfTop = oldHeight / 2.0f;
                        float verticalOffset = (halfTop) / 5.0f;
                        ruleCoords = new float[]{
                                0, halfTop - verticalOffset, oldWidth, halfTop - verticalOffset,
                                0, oldHeight - verticalOffset, oldWidth, oldHeight - verticalOffset
                        };
                        break;
                    case NINE_PATH:
                        // Draws three baselines, one per third, each a fifth of a third above that
                        // third's bottom. Height 90 gives thirds of 30 and an offset of 6, so the
                        // lines sit at y=24, 54 and 84.
                        float divHeight = oldHeight / 3.0f;
                        float vOffset = divHeight / 5.0f;
                        ruleCoords = new float[]{
                                0, divHeight - vOffset,oldWidth, divHeight - vOffset,
                                0, 2*divHeight - vOffset,oldWidth, 2*divHeight - vOffset,
                                0, 3*divHeight - vOffset,oldWidth, 3*divHeight - vOffset
                        };
                        break;
                }
                break;
            case CROSS:
                switch (hwType){
                    case FOUR_PATCH:
                        // Places lines at a quarter and at three quarters of each dimension. Width
                        // 200 and height 100 give horizontals at y=25 and 75 and verticals at x=50
                        // and 150.
                        float fourDivOldWidth = oldWidth / 4.0f;
                        float fourDivOldHeight = oldHeight / 4.0f;
                        ruleCoords = new float[]{
                                0, fourDivOldHeight, oldWidth, fourDivOldHeight,
                                0, 3 * fourDivOldHeight, oldWidth, 3 * fourDivOldHeight,
                                fourDivOldWidth, 0, fourDivOldWidth, oldHeight,
                                3 * fourDivOldWidth, 0, 3 * fourDivOldWidth, oldHeight
                        };
                        break;
                    case NINE_PATH:
                        // Places three horizontal and three vertical lines at 1/6, 3/6 and 5/6,
                        // the centres of a three-by-three grid. Width 120 gives verticals at x=20,
                        // 60 and 100.
                        float sixDivOldWidth = oldWidth / 6.0f;
                        float sixDivOldHeight = oldHeight / 6.0f;
                        ruleCoords = new float[]{
                                0, sixDivOldHeight, oldWidth, sixDivOldHeight,
                                0, 3 * sixDivOldHeight, oldWidth, 3 * sixDivOldHeight,
                                0, 5 * sixDivOldHeight, oldWidth, 5 * sixDivOldHeight,
                                sixDivOldWidth, 0, sixDivOldWidth, oldHeight,
                                3 * sixDivOldWidth, 0, 3 * sixDivOldWidth, oldHeight,
                                5 * sixDivOldWidth, 0, 5 * sixDivOldWidth, oldHeight
                        };
                }
        }
        return ruleCoords;
    }
}
