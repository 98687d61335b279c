/*
 * Records one note's edits as files under a base directory and as rows in the app's content
 * provider. init sets the base directory and must run first; it creates the handchar and
 * attachment subdirectories. saveScrawl and saveHandWord write the scrawl file, note.json and
 * handchar cleanup, and record whether the note has strokes or pen text. savePhotos upserts
 * attachment rows, saveThumb writes thumb.jpg, and saveTitle and saveTheme update the note row.
 * flush should run last, because it folds the earlier flags and the stored attachment types into
 * one note-row update.
 */
package com.solvatro.iznote.iosimpl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.DateUtil;
import com.solvatro.iznote.util.StaticUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Stack;

import org.peltevia.file.FileUtil;
import org.peltevia.richword.Word;
import org.peltevia.scrawl.ScrawlRecord;
import org.peltevia.utils.PathUtil;
import org.peltevia.utils.Util;

public class IOSSaveTask extends SaveTask {

	private static final String TAG = IOSSaveTask.class.getSimpleName();

	private String noteID;
	private int theme;

	/**
	 * hasPen and hasScrawl are set by saveHandWord and saveScrawl; hasPic, hasVidio and hasAudio
	 * are set by flush from the attachment rows; flush writes all five to the note row.
	 */
	private boolean hasAudio = false;
	private boolean hasPic = false;
	private boolean hasVidio = false;
	private boolean hasPen = false;
	private boolean hasScrawl = false;

	private File baseDir;
	private File noteFile;
	private File handcharDir;
	private File attachDir;
	private Context ctx;

	@Override
	public void init(Context ctx, String noteID, String basepath) {
		this.ctx = ctx;
		this.noteID = noteID;
		this.baseDir = new File(basepath);
		this.handcharDir = new File(baseDir, "handchar");
		this.attachDir = new File(baseDir, "attachment");
		this.noteFile = new File(baseDir, "note.json");
		// The mkdirs results are ignored, so a directory that could not be made surfaces later as
		// a failed write or a null listing in saveHandWord.
		handcharDir.mkdirs();
		attachDir.mkdirs();
	}

	@Override
	public void saveScrawl(Stack<ScrawlRecord> scrawls) {
		// A null or empty stack counts as no scrawl, so the stored scrawl file is deleted rather
		// than left stale.
		hasScrawl = scrawls == null || scrawls.size() == 0 ? false : true;
		if (hasScrawl) {
			JSONArray ja = new JSONArray(scrawls.size());
			for (ScrawlRecord sr : scrawls) {
				// Each stroke becomes [color, width, [point strings], type name], in the order the
				// stack iterates.
				JSONArray row = new JSONArray();
				row.add(sr.getColor());
				row.add(sr.getWidth());
				float[] points = PathUtil.pathToPoints(sr.getPath());
				// The point text is parsed back into a JSONArray so the points nest as a real
				// array, not as one quoted string.
				row.add(JSONArray.parseArray(float2Str(points)));
				row.add(sr.getType().name());
				ja.add(row);
			}
			// The file name scrawl matches the scrawl_uri value that flush writes.
			FileUtil.saveFile(baseDir + File.separator + "scrawl",
					ja.toJSONString());
		} else {
			FileUtil.delFile(baseDir + File.separator + "scrawl");
		}
	}

	// Points as ["{x,y}","{x,y}",...]
	private String float2Str(float[] arr) {
		// With points {1.0, 2.0, 3.0, 4.0} the builder grows to ["{1.0,2.0}","{3.0,4.0}",] and the
		// final comma is then removed.
		StringBuilder sb = new StringBuilder("[");
		// Values are read two at a time as an x,y pair.
		for (int i = 0; i < arr.length; i += 2) {
			sb.append("\"{").append(arr[i]).append(",").append(arr[i + 1])
					.append("}\",");
		}
		sb.append("]");
		// The closing bracket is appended first, so the last comma is the trailing one after the
		// final pair.
		sb.deleteCharAt(sb.lastIndexOf(","));
		return sb.toString();
	}

	@Override
	public void savePhotos(List<PhotoAttributes> photos) {
		if (photos != null) {
			for (PhotoAttributes p : photos) {
				Cursor cursor = null;
				String id = p.getUuid();
				int count = 0;
				// A failed query is only logged and leaves count at 0, so the photo is inserted as
				// a new row.
				try {
					cursor = ctx.getContentResolver().query(
							IZNoteProvide.QUERY_ATTACHMENT_URI,
							new String[] { "attachid" },
							"attachid = ? ",
							new String[] { id }, null);
					count = cursor == null ? 0 : cursor.getCount();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
				}

				// Missing rects become empty ones, so their size and position are stored as 0.
				Rect displayRect = p.getDisplayRect() == null ? new Rect() : p
						.getDisplayRect();
				Rect viewRect = p.getViewRect() == null ? new Rect() : p
						.getViewRect();

				ContentValues values = new ContentValues();
				values.put("attachid", id);
				values.put("noteid", noteID);
				values.put("uri", p.getUri());
				values.put("title", "imagetext");
				values.put("tag_width", displayRect.width());
				values.put("tag_height", displayRect.height());
				values.put("location_x", displayRect.left);
				values.put("location_y", displayRect.top);
				values.put("canvas_width",
						viewRect.width());
				values.put("canvas_height",
						viewRect.height());
				values.put("thumb", p.getUri());
				values.put("is_delete", 0);
				values.put("type", 0);

				// Upsert keyed on attachid: an existing row is updated in place, otherwise one is
				// inserted.
				if (count > 0) {
					ctx.getContentResolver().update(
							IZNoteProvide.UPDATE_ATTACHMENT_URI, values,
							"attachid = ?",
							new String[] { id });
				} else {
					ctx.getContentResolver().insert(
							IZNoteProvide.INSERT_ATTACHMENT_URI, values);
				}
			}
		}

	}

	@Override
	public void saveHandWord(ArrayList<Word> words) {
		Log.d(TAG, noteFile.toString());

		List<IOSRow> rows = new ArrayList<>();
		final List<String> ignoreFile = new ArrayList<>();
		int count = words.size();
		Word word = null;
		IOSRow row = null;
		// Any word at all, rich or plain, marks the note as having pen content for flush.
		hasPen = (count > 0);
		for (int i = 0; i < count; i++) {
			word = words.get(i);
			row = new IOSRow();
			// Rich words point at an SVG under handchar; the path is relative to the base
			// directory.
			if (word.isRichWord()) {
				String fileName = "svg-" + word.getID() + ".svg";
				row.setUri("handchar" + File.separator + fileName);
				ignoreFile.add(fileName);
			} else {
				row.setUri("");
			}
			row.setText(word.toPainText());
			row.setIsPic(word.isRichWord() ? "1" : "0");
			rows.add(row);
		}

		// The TypeToken gives Gson the generic element type, which erasure would otherwise hide.
		Type type = new TypeToken<ArrayList<IOSRow>>() {
		}.getType();
		String indexStr = new Gson().toJson(rows, type);

		OutputStreamWriter out = null;
		try {
			// FileWriter truncates, so note.json always holds exactly the rows of this call.
			out = new FileWriter(noteFile);
			out.write(indexStr);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Util.closeQuitely(out);
		}

		// Remove handwriting files no longer referenced by any row
		File[] needDelFiles = handcharDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// With rich word IDs 5 and 9, only svg-5.svg and svg-9.svg survive; every other
				// name in handchar, including SVGs of words since removed, is deleted.
				return !ignoreFile.contains(filename);
			}
		});

		if (needDelFiles != null) {
			for (int i = 0; i < needDelFiles.length; i++) {
				needDelFiles[i].delete();
			}
		}
	}

	@Override
	public void saveThumb(Bitmap bm) {
		if (bm != null) {
			OutputStream out = null;
			try {
				out = new FileOutputStream(baseDir + File.separator
						+ "thumb.jpg");
				// JPEG at quality 95 overwrites any earlier thumb.jpg.
				bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				Util.closeQuitely(out);
			}
		}
	}

	@Override
	public void saveTitle(String title) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		// Renaming bumps updatetime; saveTheme below does not.
		values.put("updatetime", DateUtil.getCurrentTime());
		ctx.getContentResolver().update(IZNoteProvide.UPDATE_NOTE_URI, values,
				"noteid = ?", new String[] { noteID });
	}

	@Override
	public void saveTheme(String Theme) {
		ContentValues values = new ContentValues();
		values.put("theme", Theme);
		ctx.getContentResolver().update(IZNoteProvide.UPDATE_NOTE_URI, values,
				"noteid = ?", new String[] { noteID });
	}

	@Override
	public void flush() {
		ContentResolver cr = ctx.getContentResolver();
		// Each attachment type found for the note turns on its flag; unknown types fall to default
		// and change nothing.
		Cursor cursor = cr.query(IZNoteProvide.QUERY_ATTACHMENT_TYPE_URI, null,
				"noteid = ? ", new String[] { noteID }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int type = cursor.getInt(cursor
						.getColumnIndex("type"));
				StaticUtil.AttachType at = StaticUtil.AttachType.getType(type);
				switch (at) {
				case IMAGE_TYPE:
					hasPic = true;
					break;
				case VIDEO_TYPE:
					hasVidio = true;
					break;
				case AUDIO_TYPE:
					hasAudio = true;
					break;
				default:
					break;
				}
			}
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put("has_audio", hasAudio ? 1 : 0);
		values.put("has_pic", hasPic ? 1 : 0);
		values.put("has_video", hasVidio ? 1 : 0);
		values.put("has_pen", hasPen ? 1 : 0);
		values.put("has_scrawl", hasScrawl ? 1 : 0);
		// The stored scrawl_uri is the relative file name written by saveScrawl, or empty when
		// there is none.
		values.put("scrawl_uri", hasScrawl ? "scrawl" : "");
		values.put("updatetime", DateUtil.getCurrentTime());
		cr.update(IZNoteProvide.UPDATE_NOTE_URI, values,
				"noteid = ?", new String[] { noteID });
		// Observers of the note query URI are told to reload after the flags and time are stored.
		cr.notifyChange(IZNoteProvide.QUERY_NOTE_URI, null);
	}

	@Override
	public void update(Observable observable, Object data) {
	}

}
