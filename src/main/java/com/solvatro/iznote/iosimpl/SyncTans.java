/*
 * Runs one sync round between the local content provider and the server. `startTask` posts
 * `GET_ACTION_LIST`; the handler then posts every user-log row and runs `MyRequest` on the reply,
 * the server's action list. `parse` reads the first `datalist` entry and takes its parts in order.
 * First "client", where server-side changes are applied locally. Then "clash". Then "server",
 * where local notes and notebooks the server asks for are uploaded. Last, `processState` reports
 * the round's result. The `state` field links these steps: `onPreExecute` sets it to 1, and any
 * failed item sets it to 0. All progress and finish callbacks reach the listener as handler
 * messages.
 */
package com.solvatro.iznote.iosimpl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.iznote.db.AttachmentReader;
import com.solvatro.iznote.db.NoteReader;
import com.solvatro.iznote.entity.Note;
import com.solvatro.iznote.entity.UserLogRow;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.DBUtil;
import com.solvatro.iznote.util.RequestBuilder;
import com.solvatro.iznote.util.ResponseUtil;
import com.solvatro.iznote.util.StaticUtil;
import com.solvatro.iznote.util.HttpPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.peltevia.file.FileUtil;
import org.peltevia.http.FormUploader;
import org.peltevia.http.MultiformUploader;
import org.peltevia.http.SimpleDownloader;
import org.peltevia.http.SimpleFormUploader;
import org.peltevia.http.UploaderRunner;
import org.peltevia.utils.Util;

import repack.org.apache.http.HttpResponse;
import repack.org.apache.http.HttpStatus;
import repack.org.apache.http.util.EntityUtils;

public class SyncTans{
	/**
	 * `onStart` is called directly from `startTask`; `onProgress` and `onFinished` arrive through
	 * `MyHandler` messages.
	 */
	public static interface SyncTransListener{
		public void onProgress(String msg);
		public void onStart();
		public void onFinished();
	}
	private SyncTransListener listener;
	private static final String TAG=SyncTans.class.getSimpleName();
	private UploaderRunner<Void> uRunner;
	private static final int GET_ACTION_LIST=800;
	private static final int PROCESS_FINISH=801;
	private static final int PUBLISH_MSG=802;

	private Context ctx;
	/**
	 * 1 while a round has had no failed item, 0 after any download or upload failure;
	 * `processState` sends this value.
	 */
	private int state;
	/**
	 * A `Handler` built without a looper binds to the looper of the thread constructing
	 * `SyncTans`. That thread must therefore have a looper, and all listener callbacks except
	 * `onStart` run on it.
	 */
	private Handler handler = new MyHandler();
	public SyncTans(Context ctx){
		this.ctx=ctx;
		this.uRunner=new MyRequest();
	}
	
	/**
	 * Queries the user-log table with no selection, so every logged row is sent. The rows go into
	 * the request's data list and are posted as a JSON form; the reply is the action list that
	 * `MyRequest.parse` reads.
	 */
	private FormUploader getActionForm(Context ctx){
		Class<UserLogRow> rowClass=UserLogRow.class;
		ContentResolver cr=ctx.getContentResolver();
		Cursor cursor=cr.query(IZNoteProvide.QUERY_USERLOG_URI, null, null, null, null);
    	List<UserLogRow> rows=DBUtil.cursor2List(rowClass,cursor);
	    RequestBuilder rb=new RequestBuilder().buildBaseField(ctx).putDatalist(rows);
	    Log.d(TAG,"uploadForm:"+rb.toJSONString());
		return new SimpleFormUploader(URI.create(HttpPaths.UPLOAD_USER_LOG), rb.toJSONString());
	}
	public void startTask(){
		if(listener!=null){
			listener.onStart();
		}
		// Fetching the action list is queued as a message rather than run here.
		handler.sendEmptyMessage(GET_ACTION_LIST);
	}
	
	private void processClash(JSONObject clash){
		
	}
	
	/**
	 * Expects `client` to hold "notebook" and "note" objects, each with "add", "upd" and "del"
	 * entries. Notebook rows are inserted, updated by `bookid`, or deleted. Each added note is
	 * downloaded as a zip, unpacked, and stored with its attachment rows. Deleted notes lose their
	 * row, directory and user log. A failed note is reported and sets `state` to 0, but the loop
	 * continues with the next note.
	 */
	private void processClient(JSONObject client){
		if(client!=null){
			ContentResolver cr=ctx.getContentResolver();
			JSONObject notebook=client.getJSONObject("notebook");
			JSONArray notebookAdd=notebook.getJSONArray("add");
			boolean success=false;
			for (Object ob : notebookAdd) {
				JSONObject jo=(JSONObject) ob;
				ContentValues cv=DBUtil.json2ContentValues(jo);
				// Server JSON keys are mapped onto column names: `isSync` becomes `is_sync`, and
				// `orderNum` is copied to `order_num`. `userid` and `bookuid` are dropped before
				// the insert.
				cv.put("is_sync", "1");
				cv.remove("isSync");
				cv.remove("userid");
				cv.put("order_num", cv.getAsString("orderNum"));
				cv.remove("orderNum");
				cv.remove("bookuid");
				cr.insert(IZNoteProvide.INSERT_NOTEBOOK_URI, cv);
			}
			JSONArray notebookUpd=notebook.getJSONArray("upd");
			for (Object ob : notebookUpd) {
				JSONObject jo=(JSONObject) ob;
				ContentValues cv=DBUtil.json2ContentValues(jo);
				cv.put("is_sync", 1);
				cv.remove("isSync");
				cv.remove("userid");
				cv.put("order_num", cv.getAsString("orderNum"));
				cv.remove("orderNum");
				cv.remove("bookuid");
				cr.update(IZNoteProvide.UPDATE_NOTEBOOK_URI, cv, "bookid = ? ", new String[]{jo.getString("bookid")});
			}
			String notebookDel=notebook.getString("del");
			// "del" is a comma-separated id list, one delete per element.
			String[] delIds=notebookDel.split(",");
			for (String id : delIds) {
				cr.delete(IZNoteProvide.DELETE_NOTEBOOK_URI, "bookid = ? ", new String[]{id});
			}
			JSONObject note=client.getJSONObject("note");
			JSONArray noteAdd=note.getJSONArray("add");
			int addSize = noteAdd.size();
			for (int i = 0; i < addSize; i++) {
				JSONObject joItem=(JSONObject) noteAdd.get(i);
				JSONObject modJO=joItem.getJSONObject("model");
				// If the item has no "model", `model` is null. The `getNoteid()` call below then
				// throws, and the catch reports the item as failed.
				Note model=JSON.parseObject(modJO!=null?modJO.toJSONString():null, Note.class);
				OutputStream os = null;
				InputStream in=null;
				try {
					String url=joItem.getString("url");
					// Each added note reuses the same private file `down.tmp`, which the download
					// overwrites. It is reopened for reading so the zip can be unpacked into the
					// base directory.
					os=ctx.openFileOutput("down.tmp", Context.MODE_PRIVATE);
					success=SimpleDownloader.downloadUrlToStream(url, os);
					in=ctx.openFileInput("down.tmp");
					NoteDirHelper.createDir(model.getNoteid());
					// The `&&` skips unzipping when the download already failed.
					success=success&&ZipUtil.unzip(in, NoteDirHelper.getBaseDir());
					if(success){
						// The row is inserted only after the note's files are unpacked.
						ContentValues modelCV = DBUtil.json2ContentValue(modJO, NoteReader.Note.class,"sjw_note");
						modelCV.put("is_sync", "1");
						cr.insert(IZNoteProvide.INSERT_NOTE_URI, modelCV);
						// 笔记在别处改过时，附件以服务器的为准，先删掉旧的附件行
						cr.delete(IZNoteProvide.DELETE_ATTACHMENT_URI, "noteid = ?", new String[] { model.getNoteid() });
						JSONArray attachms = joItem.getJSONArray("attachment");
						int size = attachms.size();
						for (int k = 0; k < size; k++) {
							JSONObject jo = attachms.getJSONObject(k);
							ContentValues attCV = DBUtil.json2ContentValue(jo, AttachmentReader.Attachment.class,"sjw_attachment");
							attCV.put("is_sync", 1);
							cr.insert(IZNoteProvide.INSERT_ATTACHMENT_URI, attCV);
						}
						handler.obtainMessage(PUBLISH_MSG,String.format("下载文件 %s 成功 ！", model.getTitle())).sendToTarget();
					}else{
						// A failed download or unzip is thrown so it takes the same failure path
						// as any other exception for this note.
						throw new IOException("download failed: "+url);
					}
				} catch (Exception e) {
					state=0;
					handler.obtainMessage(PUBLISH_MSG,String.format("下载文件 %s 失败！", model!=null?model.getTitle():null)).sendToTarget();
					e.printStackTrace();
				} finally{
					// Both streams are closed whether the note succeeded or not.
					Util.closeQuitely(os,in);
				}
			}
			String noteDel = note.getString("del");
			String[] ids = noteDel.split(",");
			Log.d(TAG,String.format("del note id %s ", Arrays.toString(ids)));
			for (String id : ids) {
				// Splitting an empty "del" string yields one empty element, e.g. `"".split(",")`
				// is `[""]`, so empty ids are skipped.
				if (!"".equals(id)) {
					cr.delete(IZNoteProvide.DELETE_NOTE_URI, "noteid = ?", new String[] { id });
					String noteDir = NoteDirHelper.getNoteDir(id);
					// The directory is removed only when its canonical path lies under the base
					// directory; the row and log are deleted either way.
					if (isInsideBaseDir(noteDir)) {
						FileUtil.delDir(noteDir);
					}
					UserLogHelper.getInstance().delLog(ctx, id, null);
				}
			}
			note.getJSONArray("upd");
		}
	}
	
	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. The separator is
	 * appended so a sibling such as `/x/notes2` does not match base `/x/notes`. For the same
	 * reason the base directory itself returns false. If either path can't be resolved, the result
	 * is false.
	 */
	private static boolean isInsideBaseDir(String dir){
		try {
			String base = new File(NoteDirHelper.getBaseDir()).getCanonicalPath();
			String target = new File(dir).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Here the server lists the ids it wants from this device. For "del" ids, only the local
	 * user-log entries are cleared. For "add" and "upd" note ids, each note row and its
	 * attachments go out as JSON, with the note directory zipped alongside, in one multipart post
	 * per note. For notebook ids, the rows found are gathered into a single form post.
	 */
	private void processServer(JSONObject server){
		if(server!=null){
			JSONObject note = server.getJSONObject("note");
			String delIds=note.getString("del");
			if(delIds!=null){
				String[] delId = delIds.split(",");
				for(String id : delId){
					UserLogHelper.getInstance().delLog(ctx, id, null);
				}
			}
			String[] updIds=note.getString("upd").split(",");
			String[] adds=note.getString("add").split(",");
			// Adds come first, then updates. For example, adds `["a","b"]` with an empty "upd"
			// give `["a","b",""]`, and the empty id is skipped below.
			String[] ids=new String[adds.length+updIds.length];
			System.arraycopy(adds, 0, ids, 0, adds.length);
			System.arraycopy(updIds, 0, ids, adds.length, updIds.length);
			ContentResolver cr=ctx.getContentResolver();
			for (String id : ids) {
				if(!"".equals(id)){
					FileOutputStream os=null;
					try {
						JSONObject datalist=new JSONObject();
						Cursor noteCursor = cr.query(IZNoteProvide.QUERY_NOTE_URI, null, "noteid = ? ", new String[]{id}, null);
						// An id with no local note row is passed over without any message.
						if(noteCursor!=null&&noteCursor.moveToFirst()){
							JSONObject jo = DBUtil.simpleCursor2JSONObject(noteCursor,true);
							String noteName=jo.getString("title");
							datalist.put("model", jo);
							Cursor attCursor = cr.query(IZNoteProvide.QUERY_ATTACHMENT_URI, null, "noteid = ? ", new String[]{id}, null);
							if(attCursor!=null){
								JSONArray ja = DBUtil.simpleCursor2JSONArray(attCursor,true);
								datalist.put("attachment", ja);
							}
							 // Every uploaded note reuses the private file `up.tmp`; the multipart
							 // file field below reads it from `getFilesDir()`.
							 os = ctx.openFileOutput("up.tmp", Context.MODE_PRIVATE);
							boolean success=ZipUtil.zip(NoteDirHelper.getNoteDir(id), os);
							if(success){
								List<MultiformUploader.FormField> fields=new ArrayList<MultiformUploader.FormField>();
								fields.add(new MultiformUploader.FormField(MultiformUploader.FiledType.text, StaticUtil.DATALIST, datalist.toJSONString()));
								fields.add(new MultiformUploader.FormField(MultiformUploader.FiledType.text, StaticUtil.USERINFO, JSONObject.toJSONString(CommonUtil.getUser(ctx))));
								fields.add(new MultiformUploader.FormField(MultiformUploader.FiledType.file, "notefile", new File(ctx.getFilesDir(), "up.tmp")));
								MultiformUploader uploader=new MultiformUploader(URI.create(HttpPaths.UPLOAD_NOTES), fields);
								HttpResponse response = uploader.doPost();
								// A non-200 status jumps to the catch, which reports the id as
								// failed and sets `state` to 0.
								if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK) throw new  HttpException();
								jo = JSONObject.parseObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
								String succ = String.valueOf(jo.get("success"));
								// Only a "success" of 1 clears the note's log and marks it synced.
								// Any other value leaves the note as it was, with no message and
								// no change to `state`.
								if("1".equals(succ)){
									UserLogHelper.getInstance().delLog(ctx, id, null);
									ContentValues syncedCV=new ContentValues();
									syncedCV.put("is_sync", 1);
									cr.update(IZNoteProvide.UPDATE_NOTE_URI,syncedCV,"noteid = ? ", new String[]{id});
									handler.obtainMessage(PUBLISH_MSG,String.format("上传笔记 %s 成功！",noteName)).sendToTarget();
								}
							}
						}
						Util.closeQuitely(os);
					} catch (Exception e) {
						state=0;
						handler.obtainMessage(PUBLISH_MSG,String.format("上传笔记 %s 失败！",id)).sendToTarget();
						e.printStackTrace();
					} finally{
						Util.closeQuitely(os);
					}
				}
			}
			JSONObject notebook = server.getJSONObject("notebook");
			String[] bookAdds=notebook.getString("add").split(",");
			String[] bookUpds=notebook.getString("upd").split(",");
			String[] nbIds=new String[bookAdds.length+bookUpds.length];
			System.arraycopy(bookAdds, 0, nbIds, 0, bookAdds.length);
			System.arraycopy(bookUpds, 0, nbIds, bookAdds.length, bookUpds.length);
			JSONObject notebookJO=new JSONObject();
			JSONArray notebookJA=new JSONArray();
			for (String id : nbIds) {
				if("".equals(id)) continue;
				Cursor c = cr.query(IZNoteProvide.QUERY_NOTEBOOK_URI, null, "bookid = ?",new String[]{id}, null);
				if(c.moveToFirst()){
					JSONObject jo = DBUtil.simpleCursor2JSONObject(c,true);
					notebookJA.add(jo);
				}
			}
			// The notebook post is made only when at least one requested notebook row was found.
			if(!notebookJA.isEmpty()){
				notebookJO.put(StaticUtil.DATALIST, notebookJA);
				notebookJO.put(StaticUtil.USERINFO, com.alibaba.fastjson.JSON.toJSON(CommonUtil.getUser(ctx)));
				SimpleFormUploader uploader=new SimpleFormUploader(URI.create(HttpPaths.UPLOAD_NOTE_BOOKS),notebookJO.toJSONString());
				try {
					HttpResponse response=uploader.doPost();
					int statusCode=response.getStatusLine().getStatusCode();
					if(statusCode!=HttpStatus.SC_OK) throw new HttpException("upload failed");
					String responseStr=EntityUtils.toString(response.getEntity(), "UTF-8");
					Log.d(TAG,"server response:"+responseStr);
					JSONObject jo= JSONObject.parseObject(responseStr);
					String success=String.valueOf(jo.get("success"));
					if("1".equals(success)){
						// Only the ids the server returns in "datalist" are cleared from the log
						// and marked synced.
						JSONArray succesBooks = jo.getJSONArray("datalist");
						int size = succesBooks.size();
						for(int i=0;i<size;i++){
							String id=String.valueOf(succesBooks.get(i));
							UserLogHelper.getInstance().delLog(ctx, id, null);
							ContentValues syncedCV=new ContentValues();
							syncedCV.put("is_sync", 1);
							cr.update(IZNoteProvide.UPDATE_NOTEBOOK_URI, syncedCV,"bookid = ? ", new String[]{id});
						}
					}else{
						// A "success" other than 1 is thrown so it is reported as a failed
						// notebook upload and sets `state` to 0.
						throw new HttpException("upload failed");
					}
					handler.obtainMessage(PUBLISH_MSG, String.format("上传笔记本成功！")).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					state=0;
					handler.obtainMessage(PUBLISH_MSG, String.format("上传笔记本失败！")).sendToTarget();
				}
			}
		}
		
	}
	
	/**
	 * Posts `state` (1 if no item failed this round, 0 otherwise) with user and device info. A
	 * failure here is only reported as a message and does not change `state`.
	 */
	public  void processState(){
		JSONObject form=new JSONObject();
		JSONArray datalist=new JSONArray(1);
		JSONObject device=new JSONObject();
		device.put("state", state);
		datalist.add(device);
		form.put(StaticUtil.DATALIST, datalist);
		form.put(StaticUtil.USERINFO, com.alibaba.fastjson.JSON.toJSON(CommonUtil.getUser(ctx)));
		form.put(StaticUtil.DEVICE, com.alibaba.fastjson.JSON.toJSON(CommonUtil.getDevice(ctx)));
		SimpleFormUploader sfu = new SimpleFormUploader(URI.create(HttpPaths.UPDATE_SYNC_STATE),form.toJSONString());
		try {
			HttpResponse response = sfu.doPost();
			int statusCode=response.getStatusLine().getStatusCode();
			if(statusCode!=HttpStatus.SC_OK){
				throw new HttpException(statusCode+"");
			}
			handler.obtainMessage(PUBLISH_MSG, String.format("更新同步状态成功！")).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			handler.obtainMessage(PUBLISH_MSG, String.format("更新同步状态失败！")).sendToTarget();
		}
	}
	
	/**
	 * Runs the action-list request and drives the whole round from its response.
	 */
	public class MyRequest extends UploaderRunner<Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Resets the round's result before any item is processed.
			state=1;
			handler.obtainMessage(PUBLISH_MSG, "正在获取操作列表....").sendToTarget();
		}
		@Override
		protected Void parse(Map<URI, HttpResponse> results) {
			// Only the first response in the result map is parsed.
			HttpResponse response = getFirstHttpResponse(results);
			HashMap<String, Object> result=ResponseUtil.getResultMap(response);
			// Prefixing with "" turns `success` into a string, so a numeric 1 and a string "1"
			// both pass.
			if(result!=null&&"1".equals(""+result.get("success"))){
				handler.obtainMessage(PUBLISH_MSG, "获取请求列表成功！").sendToTarget();
				try {
					JSONArray dlArray=(JSONArray) result.get("datalist");
					// Only the first element of "datalist" is used; it holds the "client", "clash"
					// and "server" parts.
					JSONObject datalist = dlArray.getJSONObject(0);
					Log.d(TAG,"response:"+dlArray.toJSONString());
					handler.obtainMessage(PUBLISH_MSG, "处理本地文件...").sendToTarget();
					processClient(datalist.getJSONObject("client"));
					handler.obtainMessage(PUBLISH_MSG, "本地文件处理完成！").sendToTarget();
					handler.obtainMessage(PUBLISH_MSG, "处理冲突笔记...").sendToTarget();
					processClash(datalist.getJSONObject("clash"));
					handler.obtainMessage(PUBLISH_MSG, "冲突笔记处理完成！").sendToTarget();
					handler.obtainMessage(PUBLISH_MSG, "处理服务器文件...").sendToTarget();
					processServer(datalist.getJSONObject("server"));
					handler.obtainMessage(PUBLISH_MSG, "服务器文件处理完成！").sendToTarget();
					handler.obtainMessage(PUBLISH_MSG, "更新同步状态...").sendToTarget();
					processState();
					handler.obtainMessage(PUBLISH_MSG, "更新同步状态完成!").sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					handler.obtainMessage(PUBLISH_MSG, "同步失败！").sendToTarget();
				}
			}else{
				// When the request fails, the server's "msg" is shown, or the text "null" when
				// there is no result map.
				handler.obtainMessage(PUBLISH_MSG, String.valueOf(result!=null?result.get("msg"):null)).sendToTarget();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Both completion and cancellation end with `PROCESS_FINISH`, so `onFinished` is
			// delivered either way.
			handler.sendEmptyMessage(PROCESS_FINISH);
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			handler.sendEmptyMessage(PROCESS_FINISH);
		}
	}
	/**
	 * Dispatches the three message codes on the thread that owns `handler`.
	 */
	public class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg!=null){
				switch (msg.what) {
				case GET_ACTION_LIST:
					FormUploader fu = getActionForm(ctx);
					uRunner.execute(fu);
					break;
				case PROCESS_FINISH:
					processFinished();
					break;
				case PUBLISH_MSG:
					publishProgress(String.valueOf(msg.obj));
					break;
				}
			}
		}
	}
	public void setListener(SyncTransListener listener) {
		this.listener = listener;
	}
	
	private void publishProgress(String msg){
		if(listener!=null){
			listener.onProgress(msg);
		}
	}
	private void processFinished() {
		if(listener!=null){
			listener.onFinished();
		}
	}
	
}
