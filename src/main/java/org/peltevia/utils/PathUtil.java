/*
 * Converts between Android Path objects and flat arrays of interleaved x,y coordinates.
 * pathToPoints walks the path with PathMeasure, taking a position at every fixed distance step.
 * The pointsToPath variants rebuild a smoothed path: each point that is kept adds a quadratic
 * curve ending at a midpoint, and the final point is then snapped to the last input. The String
 * variant parses its input and hands the numbers to the array variant.
 */
package org.peltevia.utils;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;

import java.util.List;

/**
 * 轨迹工具类
 */
public class PathUtil {

    /**
     * 将 Path 转换为 点集合
     *
     * @param path 需要转换的轨迹 Path 对象
     * @return 点集合
     * @see #pathToPoints(Path, float)
     */
    public static float[] pathToPoints(Path path) {
        // Uses a default step of 10 units along the path.
        return pathToPoints(path, 10);
    }

    /**
     * 将 Path 转换为 点集合
     *
     * @param path       需要转换的轨迹 Path 对象
     * @param sampleRate 采样密度，数字越少，采样点越多，必须大于 0
     * @return 点集合
     */
    public static float[] pathToPoints(Path path, float sampleRate) {
        if (sampleRate == 0)
            throw new ArithmeticException("sampleRate must not be zero!");
        PathMeasure pm = new PathMeasure(path, false);
        final float l = pm.getLength();
        // Example: a length of 25 with a step of 10 gives round(2.5) = 3 samples, at distances 0,
        // 10 and 20, plus one extra pair, for an array length of 8.
        final int size = Math.round(l / sampleRate);
        float[] points = new float[size * 2 + 2];
        for (int i = 0, k = 0; i < size; i++, k += 2) {
            final float[] pos = new float[2];
            pm.getPosTan(i * sampleRate, pos, null);
            points[k] = pos[0];
            points[k + 1] = pos[1];
        }

        // The last pair always holds the exact end of the path, even when size is 0.
        final float pos[] = new float[2];
        pm.getPosTan(l, pos, null);
        points[points.length - 2] = pos[0];
        points[points.length - 1] = pos[1];
        return points;
    }

    /**
     * 将 点集合 转换为轨迹 Path
     *
     * @param points 点集合
     * @return 轨迹 Path
     */

    public static Path pointsToPath(float[] points) {
        if (points == null || points.length == 0)
            throw new IllegalArgumentException("Array Points must not be empty!");
        int n = points.length;

        float cx, cy;
        float lx = 0, ly = 0;

        Path path = null;
        float x, y;
        // Reads the array as interleaved x,y pairs.
        for (int i = 0; i < n; i += 2) {
            x = points[i];
            y = points[i + 1];
            if (path == null) {
                path = new Path();
                path.moveTo(x, y);
                lx = x;
                ly = y;
                continue;
            }
            final float dx = Math.abs(x - lx);
            final float dy = Math.abs(y - ly);
            // A point within 3 units of the last kept point on both axes is skipped, which filters
            // out jitter.
            if (dx >= 3 || dy >= 3) {
                // The curve uses the last kept point as its control point and ends at the
                // midpoint. For example, from (0,0) to (10,4) this draws quadTo(0,0,5,2).
                cx = (x + lx) / 2;
                cy = (y + ly) / 2;
                path.quadTo(lx, ly, cx, cy);
                lx = x;
                ly = y;
            }
        }
        // Each curve stops at a midpoint, so the path's end is moved onto the true last
        // coordinate.
        if (n > 1)
            path.setLastPoint(points[n - 2], points[n - 1]);

        return path;
    }

    public static Path pointsToPath(String points, String token) {
        // split treats token as a regular expression, and Float.valueOf throws
        // NumberFormatException on any piece that is not a number.
        String[] p = points.split(token);
        float[] a = new float[p.length];
        int i = 0;
        for (String d : p) {
            a[i++] = Float.valueOf(d);
        }
        return pointsToPath(a);
    }

    public static Path pointsToPath(List<PointF> points) {
        if (points == null || points.size() == 0)
            throw new IllegalArgumentException("Points List must not be empty!");
        int n = points.size();

        float cx, cy;
        float lx = 0, ly = 0;

        Path path = null;
        float x, y;
        for (PointF point : points) {
            x = point.x;
            y = point.y;
            if (path == null) {
                path = new Path();
                path.moveTo(x, y);
                lx = x;
                ly = y;
                continue;
            }
            final float dx = Math.abs(x - lx);
            final float dy = Math.abs(y - ly);
            if (dx >= 3 || dy >= 3) {
                cx = (x + lx) / 2;
                cy = (y + ly) / 2;
                path.quadTo(lx, ly, cx, cy);
                lx = x;
                ly = y;
            }
        }

        // As in the array variant, this pulls the path's end onto the last point in the list.
        PointF lp = points.get(n - 1);
        path.setLastPoint(lp.x, lp.y);
        return path;
    }
}
