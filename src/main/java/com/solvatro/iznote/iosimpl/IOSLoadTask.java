/*
 * Loads a stored note, as LoadTask's loading steps, from the note's folder and the content
 * provider: handwriting rows from note.json, scrawl strokes from the scrawl file, photo placements
 * from attachment rows, and the title from the note row. Each note.json row either names a file
 * that holds its content or carries inline text. Each row is turned into a Word and added to a
 * RichWordHelper, and a progress message goes to the handler for every row. Failures are absorbed
 * rather than thrown: a missing note.json gives null, a scrawl parse error gives the strokes read
 * before it, and a null attachment cursor gives null.
 */
package com.solvatro.iznote.iosimpl;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.peltevia.file.FileUtil;
import org.peltevia.handwrite.parser.AParseTask;
import org.peltevia.richword.RichWordHelper;
import org.peltevia.richword.Word;
import org.peltevia.scrawl.ScrawlRecord;
import org.peltevia.scrawl.ScrawlView;
import org.peltevia.utils.DensityUtil;
import org.peltevia.utils.PathUtil;

/******************************************************
 *
 * 笔记根目录： note.json --所有手写笔记和图片信息
 *              scrawl --所有涂鸦的数据
 *
 ***************************************************
 */
public class IOSLoadTask extends LoadTask {
	private static final String TAG = IOSLoadTask.class.getSimpleName();
	@Override
	protected RichWordHelper loadHandWord(final Context ctx,
                                          String noteId, final String basepath,
                                          final Handler handler, final AParseTask.Level level) {
		final RichWordHelper helper = new RichWordHelper();
		FileReader reader;
		try {
			reader = new FileReader(new File(basepath + File.separator
					+ "note.json"));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return null;
		}

		// Every row word is sized to 30dp converted to pixels for the current screen density.
		final float svgHeight = DensityUtil.dip2px(ctx, 30);
		Type typeToken = new TypeToken<ArrayList<IOSRow>>() {
        }.getType();
		// An empty file makes Gson return null, and the null check below then yields an empty
		// helper.
		ArrayList<IOSRow> rows = new Gson().fromJson(reader, typeToken);
		if (rows != null) {
			final int size = rows.size();
			for (int i = 0; i < size; i++) {
				IOSRow row = rows.get(i);
				// When the named file exists, its content replaces the row's inline text; if
				// loadTinyFile returns null, the content becomes "" rather than falling back to
				// row.text.
				File handWord = new File(basepath + File.separator + row.uri);
				String content = row.text;
				if (handWord.exists() && handWord.isFile()) {
					StringBuffer fContent = FileUtil.loadTinyFile(handWord
							.toString());
					if (fContent == null) {
						content = "";
					} else {
						content = fContent.toString();
					}

				}
                Word word = WordParseUtil.parse(content, svgHeight, row.uri,
                        row.isPic, level, getFmi());
                // A null word is skipped, but the progress message below still goes out, with arg1
                // as the zero-based index and arg2 as the total, so the last message reports
                // size-1 of size.
                if (word != null) {
					helper.add(word);
				}
				// 加载进度：当前行 / 总行数
				handler.obtainMessage(PROGRESS, i, size,
                        new Object()).sendToTarget();
			}
		}
		Log.d(TAG , String.format("thread id %d name %s " ,
                Thread.currentThread().getId() ,
                Thread.currentThread().getName()));
		return helper;
	}

	@Override
	protected Object loadScrawl(Context ctx, String noteId, String basepath) {
		// Strokes are pushed in file order, so the last stroke in the file ends up on top of the
		// stack.
		Stack<ScrawlRecord> result = new Stack<>();
		// Any exception from here to the last row is caught below, and the strokes pushed so far
		// are returned.
		try {
			StringBuffer sb = FileUtil.loadTinyFile(basepath + File.separator
					+ "scrawl");
            JSONArray ja = JSON.parseArray(sb.toString());
			final int size = ja.size();
			for (int i = 0; i < size; i++) {
				// Each row is an array of colour, width, a points string and an optional
				// paint-type name.
				JSONArray row = (JSONArray) ja.get(i);
                String color = row.getString(0) ;
                Float width = row.getFloat(1) ;

                String points = row.getString(2);
                // The regex strips braces, quotes and square brackets so only comma-separated
                // values remain, for example "[[1,2],[3,4]]" becomes "1,2,3,4".
                Path path = PathUtil.pointsToPath(points.replaceAll("\\{|\"|\\}|\\[|\\]", ""), ",");

                String strType = null ;
				try{
                    // A row with only three elements throws here; the catch leaves strType null,
                    // so the stroke keeps PaintType.NORMAL.
                    strType = row.getString(3) ;
                }catch (Exception e){
					Log.v(TAG , String.format("paintType %s " , strType)) ;
                }

                ScrawlView.PaintType type = ScrawlView.PaintType.NORMAL;

				if(strType != null){
                    // An unknown name makes valueOf throw IllegalArgumentException, which the
                    // outer catch turns into an early return of the strokes pushed so far.
                    type = ScrawlView.PaintType.valueOf(ScrawlView.PaintType.class , strType) ;
                }

                ScrawlRecord sr = new ScrawlRecord(color , width , type , path, null);
				result.push(sr);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected Object loadPhotos(Context ctx, String noteId, String basepath , Handler h) {
		Cursor c = ctx.getContentResolver().query(IZNoteProvide.QUERY_ATTACHMENT_URI, null,
				"noteid = ?", new String[] { noteId }, null);
		if (c != null) {
			List<PhotoAttributes> result = new ArrayList<>();
			while (c.moveToNext()) {
				String id = c.getString(c.getColumnIndex("_id"));
				String uri = c.getString(c.getColumnIndex("uri"));
				float x = c.getFloat(c.getColumnIndex("location_x"));
				float y = c.getFloat(c.getColumnIndex("location_y"));
				// tag_width and tag_height are sizes, so adding them to the location gives the
				// right and bottom edges, for example x 10.4 and width 50 give a rect from 10 to
				// 60 after rounding.
				float tagWidth = x + c.getInt(c.getColumnIndex("tag_width"));
				float tagHeight = y + c.getInt(c.getColumnIndex("tag_height"));
				int canvasWidth = c.getInt(c.getColumnIndex("canvas_width"));
				int canvasHeight = c.getInt(c.getColumnIndex("canvas_height"));
				PhotoAttributes attr = new PhotoAttributes();
				attr.setUri(uri);
				attr.setUuid(id);
				attr.setDisplayRect(new Rect(Math.round(x), Math.round(y), Math.round(tagWidth), Math.round(tagHeight)));
				// Keeps the stored canvas size as a rect anchored at the origin.
				attr.setViewRect(new Rect(0, 0, canvasWidth, canvasHeight));
				result.add(attr);
			}
			c.close();
			return result;
		}
		return null;
	}

	@Override
	protected String loadTitle(Context ctx, String noteId, String basepath) {
		Cursor c = ctx.getContentResolver().query(IZNoteProvide.QUERY_NOTE_URI, null,
				"noteid = ?", new String[] { noteId }, null);
		String result = null;
		// Takes the title from the first matching note row; with no matching row the result stays
		// null.
		if (c.moveToFirst()) {
			result = c.getString(c.getColumnIndex("title"));
		}
		c.close();
		return result;
	}
}
