/*
 * Converts handwriting between gestures, an SVG-like XML string and a drawable inside a
 * SpannableString, in both directions. The gesture overload of parse sizes the strokes with
 * calScaledSize. It writes each stroke as a path element through the two format strings and
 * renders a Picture or Bitmap into a HandWriteWord's span. The JSON overload reads rows and passes
 * each to the string overload. That overload walks the same XML with a pull parser, redrawing
 * every path scaled to the requested height, or wraps plain text in a PlainTextWord.
 * getSpannableString attaches the rendered drawable to the word's text in both directions.
 */
package com.solvatro.iznote.iosimpl;

import android.gesture.Gesture;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.peltevia.constant.Constant;
import org.peltevia.handwrite.MyGesture;
import org.peltevia.handwrite.parser.AGestureParseTask;
import org.peltevia.handwrite.parser.AParseTask;
import org.peltevia.richword.HandWriteWord;
import org.peltevia.richword.PlainTextWord;
import org.peltevia.richword.RichWordHelper;
import org.peltevia.richword.RichWordType;
import org.peltevia.richword.Word;
import org.peltevia.utils.PathUtil;
import org.peltevia.utils.Util;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WordParseUtil {
    private final static String TAG = WordParseUtil.class.getName();

    /**
     * Width and height are formatted with %f and hold the mask's unscaled size; the path
     * coordinates are relative to the mask's top-left corner.
     */
    private final static String svgFormater = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%f\" height=\"%f\" ><g>%s</g></svg>";
    /**
     * The d attribute is "M" followed by comma-separated numbers; the reader strips the first
     * character and splits the rest on ",".
     */
    private final static String pathFormater = "<path line-width=\"%d\" line-color=\"%s\" d=\"M%s\" ></path>";

    /**
     * One-character text used for the default span type, so the word takes a single character in
     * the editable text.
     */
    private final static String IOS_DEFINED_CHAR = "p";

    /**
     * The span always covers the whole text, so only the drawable is shown; the types differ in
     * what text sits underneath: a time-based name, the XML itself, or the single placeholder
     * character.
     */
    public static SpannableString getSpannableString(AGestureParseTask.SpanStrType spannableType, Drawable drawable, String xmlStr, Paint.FontMetricsInt fmi) {
        SpannableString ss;
        switch (spannableType) {
            case TIMESTAMP:
                ss = new SpannableString(Util.getTimeBasedStr("svg-", ".svg"));
                ss.setSpan(new MyImageSpan(drawable, ImageSpan.ALIGN_BASELINE, fmi), 0,
                        ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case XMLSTR:
                ss = new SpannableString(xmlStr);
                ss.setSpan(new MyImageSpan(drawable, ImageSpan.ALIGN_BASELINE, fmi), 0,
                        ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            default:
                ss = new SpannableString(IOS_DEFINED_CHAR);
                ss.setSpan(new MyImageSpan(drawable, ImageSpan.ALIGN_BASELINE, fmi), 0,
                        ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
        }

        return ss;
    }

    /**
     * Fits the original size to the request: a zero width or height means "derive it from the
     * aspect ratio", e.g. 200x100 with reqHeight 50 gives 100x50. With both set, the side with the
     * larger ratio is not the one fixed: 200x100 into 100x100 gives 200x100.
     */
    public static RectF calScaledSize(Float originWidth, Float originHeight, Float reqWidth, Float reqHeight) {
        Float scaledWidth = originWidth;
        Float scaledHeight = originHeight;

        if (reqWidth == 0 && reqHeight > 0) {
            scaledWidth = reqHeight / originHeight * originWidth;
            scaledHeight = reqHeight;
        } else if (reqWidth > 0 && reqHeight == 0) {
            scaledHeight = reqWidth / originWidth * originHeight;
            scaledWidth = reqWidth;
        } else if (reqWidth > 0 && reqHeight > 0) {
            float wRadio = originWidth / reqWidth;
            float hRadio = originHeight / reqHeight;
            if (wRadio > hRadio) {
                scaledHeight = reqHeight;
                scaledWidth = reqHeight / originHeight * originWidth;
            } else {
                scaledWidth = reqWidth;
                scaledHeight = reqWidth / originWidth * originHeight;
            }
        }

        // Sanity clamp relative to the larger requested side: any result side outside [maxLen/2,
        // 5*maxLen] yields a maxLen square. E.g. 1000x10 at height 50 would be 5000 wide, over
        // 250, so it becomes 50x50. With both requests zero the result is 0x0.
        float maxLen = Math.max(reqWidth, reqHeight);
        float allowedMaxLen = 5 * maxLen;
        float allowedMinlen = maxLen / 2;
        if (scaledWidth > allowedMaxLen || scaledHeight > allowedMaxLen
                || scaledWidth < allowedMinlen || scaledHeight < allowedMinlen) {
            scaledHeight = scaledWidth = maxLen;
        }

        return new RectF(0, 0, scaledWidth, scaledHeight);
    }

    /**
     * Joins every stroke of the gesture into one Path; the rect argument takes no part in the
     * result.
     */
    public static Path getPathByMask(RectF m, Gesture ges) {
        ArrayList<GestureStroke> strokes = ges.getStrokes();
        Path result = new Path();
        for (GestureStroke gs : strokes) {
            result.addPath(gs.getPath());
        }
        return result;
    }

    /**
     * points is a flat x,y array; pairs inside the mask are kept (RectF.contains excludes the
     * right and bottom edges), and an odd length throws on the final i + 1 read.
     */
    public static List<PointF> getMaskedPoints(RectF mask, float[] points) {
        List<PointF> pointList = new ArrayList<PointF>();
        for (int i = 0; i < points.length; i += 2) {
            float x = points[i];
            float y = points[i + 1];
            if (mask.contains(x, y)) {
                pointList.add(new PointF(x, y));
            }
        }
        return pointList;
    }

    public static Float[] getMaskedPointsArray(RectF mask, float[] points) {
        List<Float> pointList = new ArrayList<Float>();
        for (int i = 0; i < points.length; i += 2) {
            float x = points[i];
            float y = points[i + 1];
            if (mask.contains(x, y)) {
                pointList.add(x);
                pointList.add(y);
            }
        }
        Float[] result = new Float[pointList.size()];
        return pointList.toArray(result);
    }

    /**
     * Returns null when the gesture is shorter than ignoreLength. Otherwise it builds a
     * HandWriteWord with both an SVG string at the mask's original size and a drawable scaled to
     * the request.
     */
    public static Word parse(MyGesture myGes, float reqWidth, float reqHeight, float ignoreLength, String stroke_color,
                             float defaultMargin, int strokeWidth,
                             AGestureParseTask.SpanImageType spanImageType, Paint.FontMetricsInt fmi, AGestureParseTask.SpanStrType spannableType) {
        
        Paint paint = new Paint();
        Matrix matrix = new Matrix();
        Gesture ges = myGes.getGes();
        RectF m = myGes.getMask();
        
        if (ges.getLength() < ignoreLength) {
            Log.d(TAG, String.format("stroke length %f too short, we ignore it!", ges.getLength()));
            return null;
        }

        Path subPath = getPathByMask(m, ges);

        if (subPath != null) {
            paint.reset();
            paint.setAntiAlias(true);
            // The preview is stroked at a fixed width of 2; strokeWidth only goes into the SVG.
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.parseColor(stroke_color));


            RectF scaledRectF = calScaledSize(m.width(), m.height(), reqWidth, reqHeight);

            //we transform that path to be scaled and move it to the Canvas.
            matrix.reset();
            matrix.preTranslate(-m.left, -m.top);
            // setRectToRect replaces the whole matrix, so the path is mapped straight from mask
            // coordinates into scaledRectF, centred with the aspect kept.
            matrix.setRectToRect(m, scaledRectF, Matrix.ScaleToFit.CENTER);
            subPath.transform(matrix);

            // Drawable size is the scaled size truncated toward zero, e.g. 99.7 becomes 99.
            int sw = Float.valueOf(scaledRectF.width()).intValue();
            int sh = Float.valueOf(scaledRectF.height()).intValue();

            HandWriteWord word = new HandWriteWord();

            StringBuilder paths = new StringBuilder();

            ArrayList<GestureStroke> strokes = ges.getStrokes();
            for (GestureStroke gs : strokes) {
                matrix.reset();
                // Each stroke is only shifted to the mask origin, not scaled, matching the
                // unscaled width and height written into the svg element.
                matrix.preTranslate(-m.left, -m.top);
                Path strokePath = gs.getPath();
                strokePath.transform(matrix);
                float[] points = PathUtil.pathToPoints(strokePath);
                if (points.length == 0)
                    continue;
                // Arrays.toString yields "[1.0, 2.0, ...]"; removing the first and last character
                // leaves "1.0, 2.0, ..." for the d attribute.
                StringBuilder pointsStr = new StringBuilder(Arrays.toString(points));
                pointsStr.deleteCharAt(0).deleteCharAt(pointsStr.length()-1);
                // Formatting with a fixed locale keeps the decimal separator a dot, which the
                // reader's comma split depends on.
                String path = String.format(Constant.SYSTEM_LOCALE, pathFormater, strokeWidth, stroke_color, pointsStr);
                paths.append(path);
            }
            String xmlSvgStr = String.format(Constant.SYSTEM_LOCALE, svgFormater, m.width(), m.height(), paths.toString());
            word.setSvgXML(xmlSvgStr);
            Log.d(TAG, String.format("scaledBitmap w: %d h: %d", sw, sh));
            Drawable drawable = null;
            // Only PICTURE and BITMAP assign a drawable; setBounds below needs one of them.
            switch (spanImageType) {
                case PICTURE: {
                    Picture picture = new Picture();
                    Canvas canvas = picture.beginRecording(sw, sh);
                    canvas.drawPath(subPath, paint);
                    picture.endRecording();
                    drawable = new PictureDrawable(picture);
                    break;
                }
                case BITMAP: {
                    Bitmap bitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bitmap);
                    c.drawPath(subPath, paint);
                    drawable = new BitmapDrawable(bitmap);
                    break;
                }
            }
            drawable.setBounds(0, 0, sw, sh);

            SpannableString ss = getSpannableString(spannableType, drawable, xmlSvgStr, fmi);

            word.setSpanStr(ss);
            word.setID(Util.getDefaultFormatTime());
            return word;
        } else {
            Log.d(TAG, "mask rect has nothing! ignore it!");
            return null;
        }
    }

    /**
     * The JSON is an array of rows whose text, uri and isPic fields feed the string overload; a
     * row that fails or has an unknown type yields null, which is still passed to add.
     */
    public static RichWordHelper parse(String json, float reqHeight,
                                       AParseTask.Level level, Paint.FontMetricsInt fmi) {
        List<IOSRow> list = JSONArray.parseArray(json, IOSRow.class);
        RichWordHelper rwh = new RichWordHelper();
        for (IOSRow row : list) {
            Word w = parse(row.text, reqHeight, row.uri, row.isPic, level, fmi);
            rwh.add(w);
        }
        return rwh;
    }

    /**
     * For a handwrite row, svgStr is the XML and uri supplies the ID; for a text row, svgStr is
     * the text itself; any other type returns null.
     */
    public static Word parse(String svgStr, float reqHeight, String uri, String wordType,
                             AParseTask.Level level, Paint.FontMetricsInt fmi) {
        Paint paint = new Paint();
        Matrix matrix = new Matrix();

        int sw = 0, sh = 0;
        Canvas canvas = null;
        Picture picture = null;
        Bitmap bitmap = null;

        Word word = null;
        if (RichWordType.HANDWRITEWORD.val().equals(wordType)) {
            word = new HandWriteWord();
            if(!TextUtils.isEmpty(uri)){
                ((HandWriteWord) word).setID(getID(uri));
            }

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(false);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(svgStr));
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            if (picture != null) {
                                picture.endRecording();
                            }
                            break;
                        case XmlPullParser.START_TAG:
                            if ("svg".equals(parser.getName())) {
                                float originWidth  = Float.valueOf(parser.getAttributeValue(null, "width"));
                                float originHeight =  Float.valueOf(parser.getAttributeValue(null, "height"));

                                // Width 0 makes the drawable match reqHeight and take its width
                                // from the aspect ratio, clamped as in calScaledSize.
                                RectF scaledSize = calScaledSize(originWidth, originHeight, 0f, reqHeight);

                                matrix.reset();
                                matrix.setRectToRect(new RectF(0, 0, originWidth, originHeight), scaledSize, Matrix.ScaleToFit.CENTER);
                                sw = Float.valueOf(scaledSize.width()).intValue();
                                sh = Float.valueOf(scaledSize.height()).intValue();

                                // A null level or one below NORMAL records vector drawing into a
                                // Picture; NORMAL and above rasterise into an ARGB_8888 bitmap.
                                // The same test picks the drawable after parsing.
                                if (level == null || level.val() < AParseTask.Level.NORMAL.val()) {
                                    picture = new Picture();
                                    canvas = picture.beginRecording(sw, sh);
                                } else {
                                    bitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
                                    canvas = new Canvas(bitmap);
                                }
                            } else if ("path".equals(parser.getName())) {
                                int lineWidth = Integer.valueOf(parser.getAttributeValue(null, "line-width"));
                                String lineColor = parser.getAttributeValue(null, "line-color");
                                paint.reset();
                                paint.setAntiAlias(true);
                                paint.setColor(Color.parseColor(lineColor));
                                paint.setStyle(Paint.Style.STROKE);
                                paint.setStrokeWidth(lineWidth);

                                //<path line-width=\"%d\" line-color=\"%s\" d=\"M%s\"></path>
                                String pathStr = parser.getAttributeValue(null, "d").substring(1);
                                Path path = PathUtil.pointsToPath(pathStr, ",");
                                path.transform(matrix);
                                // canvas exists only after an svg element has been seen; a path
                                // before it throws, and the catch turns that into a null word.
                                canvas.drawPath(path, paint);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    eventType = parser.next();
                }
                Drawable drawable;
                if (level == null || level.val() < AParseTask.Level.NORMAL.val()) {
                    drawable = new PictureDrawable(picture);
                } else {
                    drawable = new BitmapDrawable(bitmap);
                }
                drawable.setBounds(0, 0, sw, sh);
                ((HandWriteWord) word).setSpanStr(getSpannableString(AGestureParseTask.SpanStrType.P, drawable, svgStr, fmi));
            } catch (Exception e) {
                e.printStackTrace();
                word = null;
            }
        } else if (RichWordType.TEXTWORD.val().equals(wordType)) {
            word = new PlainTextWord(svgStr);
        }

        return word;
    }

    private static String getID(String uri) {
        // Takes the text between the first "-" and the first ".", e.g. "svg-abc.svg" gives "abc";
        // with no "-" it starts at index 0, and with no "." it throws.
        return uri == null ? null : uri.substring(uri.indexOf("-") + 1, uri.indexOf("."));
    }
}
