/*
 * Binds a list of AttachmentModel rows, each showing a shortened name, an icon chosen by its type
 * code, and delete and rename controls that are hidden in preview mode. Tapping a row opens it:
 * type "2" plays inline with one MediaPlayer, while a Timer reads the position each second and
 * posts to a Handler that moves the seek bar and the "MM:SS/MM:SS" text. Type "1" goes to
 * playVideo, and types "0" and "3" go to openFile; both start an ACTION_VIEW intent. The fields
 * isplay, mPlayer, timer, progressState and length are shared by all rows, so while isplay is set
 * no row can be opened, deleted or renamed. Delete and rename results come back from dialogs to
 * per-row Handlers, which change the list or model, refresh the adapter, and forward a message to
 * changeHandler.
 */
package com.solvatro.iznote.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.dialog.AttachmentRenameDialog;
import com.solvatro.iznote.dialog.TextViewYesNoDialog;
import com.solvatro.iznote.entity.AttachmentModel;
import com.solvatro.iznote.util.FileUtil;
import com.solvatro.iznote.util.StaticUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 附件适配器
 */
@SuppressLint("HandlerLeak")
public class AttachmentsAdapter extends BaseAdapter {
	/**
	 * When false, getView hides the delete and rename controls on every row.
	 */
	private boolean isEdit = true;//笔记、文件夹---编辑状态、预览状态
	/**
	 * Set true when a row is tapped; the video and file branches clear it at once, so only inline
	 * audio keeps it set until completion, the finish button or a failure.
	 */
	public boolean isplay = false;//是否正在播放
	public Context context;
	public List<AttachmentModel> attachmentlist;
	private Handler changeHandler;//附件状态改变时联动界面
	/**
	 * A single player for the whole adapter, replaced with a new instance each time a row starts
	 * audio playback.
	 */
	public MediaPlayer mPlayer;// 播放
	/**
	 * Position in milliseconds, written by the timer thread and read on the main thread by
	 * recordhandler.
	 */
	private int progressState;// 播放进度
	private Timer timer;// 定时器
	/**
	 * Duration in milliseconds, read right after prepare; it is the seek bar maximum and the total
	 * in the progress text.
	 */
	private int length;
	
	public AttachmentsAdapter() {
		super();
	}
	
	/**
	 * changehandler receives the ATTACHMENT_RENAME and ATTACHMENT_DELETE messages built in
	 * getView.
	 */
	public AttachmentsAdapter(Context context, List<AttachmentModel> attachmentlist,
			boolean isEdit, Handler changehandler, Handler renameHandler) {
		super();
		this.context = context;
		this.attachmentlist = attachmentlist;
		this.isEdit = isEdit;
		this.changeHandler = changehandler;
	}

	@Override
	public int getCount() {
		return attachmentlist.size();
	}

	@Override
	public Object getItem(int position) {
		return attachmentlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it shifts when a row before it is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up once per inflated row and cached in its tag; a recycled row reuses
		// the holder but is rebound below.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.draw_attachment_item, null);
			holder.tv = ((TextView) convertView.findViewById(R.id.attachment_name));// 附件名称
			holder.image = (TextView) convertView.findViewById(R.id.attachmentImage);// 附件图标
			holder.delete = (TextView) convertView.findViewById(R.id.attachment_delete);// 删除
			holder.attachment_rename = (TextView) convertView.findViewById(R.id.attachment_rename);// 重命名
			holder.attachmentplay = (RelativeLayout) convertView.findViewById(
					R.id.attachmentplay);// 播放界面
			holder.layoutattachment = (LinearLayout) convertView.findViewById(
					R.id.layoutattachment);// 附件内容布局
			holder.layoutopperate = (LinearLayout) convertView.findViewById(
					R.id.layoutopperate);// 附件操作布局
			holder.Recordfinish = (TextView) convertView.findViewById(
					R.id.Recordfinish);// 结束按钮
			holder.RecordPause = (TextView) convertView.findViewById(
					R.id.RecordPause);// 播放按钮
			holder.RecordPlay_currentProgress = (TextView) convertView
					.findViewById(R.id.RecordPlay_currentProgress);// 播放进度
			holder.RecordPlay_bar = (SeekBar) convertView
					.findViewById(R.id.RecordPlay_bar);// 播放滚动条
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (!isEdit) {//预览状态
			holder.delete.setVisibility(View.GONE);
			holder.attachment_rename.setVisibility(View.GONE);
		}
		
		// Declared final so the handlers and listeners created for this row can capture the model.
		final AttachmentModel model= (AttachmentModel) getItem(position);
		
		//设置显示名称
		String name = model.attachmentName;
		// Names over 12 characters keep their first 2 characters, then "...", then the 4
		// characters before the last dot plus the extension. For example
		// "meeting_notes_final.docx" becomes "me...inal.docx". A dot before index 4 counts as no
		// extension, and then only the last 5 characters are kept.
		if (name.length() > 12) {
			if (name.lastIndexOf(".") < 4) {//不带拓展名
				name = name.substring(0, 2) + "..." + name.substring(name.length() - 5);
			} else {//默认不超过5位拓展名
				name = name.substring(0, 2) + "..." + name.substring(name.lastIndexOf(".") - 4);
			}
		}
		holder.tv.setText(name);
		
		//0图片 1视频 2音频以及录音 3文档
		if("2".equals(model.type)){
			holder.image.setBackgroundResource(R.drawable.voice);
		}else if("1".equals(model.type)){
			holder.image.setBackgroundResource(R.drawable.attachment_video);
		}else if("0".equals(model.type)){
			holder.image.setBackgroundResource(R.drawable.picture);
		}else if("3".equals(model.type)){
			holder.image.setBackgroundResource(R.drawable.document);
			
		}
		
		/* 播放进度 */
		final Handler recordhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				holder.RecordPlay_bar.setProgress(progressState);// 设置进度
				// Example: progressState 65000 and length 180000 show "01:05", "/", a carriage
				// return, then "03:00".
				holder.RecordPlay_currentProgress.setText(toTime(progressState)
						+ "/\r" + toTime(length));
				holder.RecordPlay_currentProgress.setText(toTime(progressState)
						+ "/\r" + toTime(length));
			}
			
		};
		
		// Gets the result of the rename dialog under the keys "newname", "newpath" and "oldpath".
		// It updates the model first, then passes the old and new paths on with what
		// ATTACHMENT_RENAME so the detail screen can follow the rename.
		Handler refreshHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				String newname = bundle.getString("newname");
				String newpath = bundle.getString("newpath");
				String oldpath = bundle.getString("oldpath");
				model.attachmentName = newname;
				model.attachmentPath = newpath;
				notifyDataSetChanged();
				
				//向详情界面发起重命名
				Message message = new Message();
				message.what = StaticUtil.ATTACHMENT_RENAME;
				Bundle bd = new Bundle();
				bd.putString("type", model.type);
				bd.putString("oldpath", oldpath);
				bd.putString("newpath", newpath);
				message.setData(bd);
				changeHandler.sendMessage(message);
			}
		};
		
		
		// Only what == 1 acts. It removes the row at the index captured when the view was bound,
		// deletes the file, and reports the path with what ATTACHMENT_DELETE.
		Handler deleteHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==1){
					attachmentlist.remove(position);
			    	FileUtil.deleteFiles((model.attachmentPath));
			    	
			    	if(changeHandler!=null){
						Message message = new Message();
						message.what = StaticUtil.ATTACHMENT_DELETE;
						Bundle bundle = new Bundle();
						bundle.putString("type", model.type);
						bundle.putString("path", model.attachmentPath);
						message.setData(bundle);
						changeHandler.sendMessage(message);
					}
					// Refreshes after the removal so the list shows one row fewer.
					notifyDataSetChanged();
				}
			}
		};
		
		/* 删除 */
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!isplay){
					TextViewYesNoDialog deleteDialog = new TextViewYesNoDialog(context, context.getResources().
							getString(R.string.tips),
							context.getResources().getString(R.string.noteinfo_delete),
							false, deleteHandler);
				    deleteDialog.showDialog();
				}
			}
		});
		
		/* 重命名 */
		holder.attachment_rename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isplay)
				{
					AttachmentRenameDialog dialog = new AttachmentRenameDialog(context,
							context.getResources().getString(R.string.draw_attachment_rename_title),
							model.attachmentName,
							model.attachmentPath, refreshHandler);
						dialog.showDialog();
				}			
			}
		});
		
		/* 点击展开 */
		holder.layoutattachment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!isplay)
				{
					isplay = true;
					if (model.type.equals("2")) {
						// The adapter is refreshed before this row switches to its play layout:
						// delete, rename and the name panel are hidden and the player panel is
						// shown.
						notifyDataSetChanged();
						holder.attachment_rename.setClickable(false);
						holder.layoutattachment.setVisibility(View.GONE);
						holder.layoutopperate.setVisibility(View.GONE);
						holder.attachmentplay.setVisibility(View.VISIBLE);
						holder.RecordPlay_currentProgress
								.setText("00:00/\t00:00");
						File tempFile = new File(model.attachmentPath);
						mPlayer = new MediaPlayer();
						try {
							// The player reads from the stream's file descriptor; prepare is
							// synchronous, so getDuration is valid right after it.
							FileInputStream fis = new FileInputStream(tempFile);
							// Resets the shared position so a value from an earlier playback is
							// not shown before the first timer tick.
							progressState = 0;
							holder.RecordPlay_bar.setProgress(0);
							mPlayer.reset();
							mPlayer.setDataSource(fis.getFD());
							mPlayer.prepare();
							length = mPlayer.getDuration();
							holder.RecordPlay_bar.setMax(length);
							mPlayer.start();
							// A daemon timer that runs the task at once and then every 1000 ms
							// until playfinish cancels it.
							timer = new Timer(true);
							TimerTask tt = new TimerTask() {
								@Override
								public void run() {
									progressState = mPlayer
											.getCurrentPosition();
									if (progressState == 100) {
										holder.attachment_rename.setClickable(true);
										holder.RecordPause
												.setBackgroundResource(R.drawable.pause);
									}
									recordhandler
											.sendMessage(recordhandler
													.obtainMessage());
								}
							};
							timer.schedule(tt, 0, 1000);
							// When the track ends, playback is shut down and the row goes back to
							// its name and operation layout.
							mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer arg0) {
									playfinish();
									holder.attachment_rename.setClickable(true);
									holder.layoutattachment
											.setVisibility(View.VISIBLE);
									holder.layoutopperate
											.setVisibility(View.VISIBLE);
									holder.attachmentplay
											.setVisibility(View.GONE);
									holder.RecordPause
											.setBackgroundResource(R.drawable.pause);
									isplay = false;
								}
							});
						} catch (Exception e) {
							isplay = false;
							holder.RecordPause
									.setBackgroundResource(R.drawable.pause);
						}						
						
					//视频播放
					} else if (model.type.equals("1")) {
						// The external viewer handles the video, so the busy flag is cleared
						// before the intent starts.
						isplay = false;
						playVideo(model.attachmentPath);
					//文档打开
					} else if (model.type.equals("0") || model.type.equals("3")) {
						isplay = false;
						openFile(model.attachmentPath);
					}
				}
			}
		});
		
		/* 结束 */
		holder.Recordfinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only audio rows have a player to stop; for other types the tap does nothing.
				if (model.type.equals("2")) {
					notifyDataSetChanged();
					isplay  = false;
					holder.attachment_rename.setClickable(true);
					holder.layoutattachment.setVisibility(View.VISIBLE);
					holder.layoutopperate.setVisibility(View.VISIBLE);
					holder.attachmentplay.setVisibility(View.GONE);
					holder.RecordPause
							.setBackgroundResource(R.drawable.pause);
					// The views are restored first, then the timer is cancelled and the player is
					// stopped and released.
					playfinish();
				}
			}
		});
		
		/* 点击播放 */
		holder.RecordPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Toggles the shared player: if it is playing, it pauses and shows the start icon;
				// otherwise it resumes and shows the pause icon. Any exception ends playback
				// through playfinish.
				isplay = true;
				holder.attachment_rename.setClickable(false);
				try {
					if (mPlayer.isPlaying()) {
						holder.RecordPause
								.setBackgroundResource(R.drawable.start);
						mPlayer.pause();
					} else {
						holder.RecordPause
								.setBackgroundResource(R.drawable.pause);
						mPlayer.start();
					}
				} catch (Exception e) {
					playfinish();
					holder.RecordPause.setBackgroundResource(R.drawable.pause);
				}
			}
		});
		return convertView;
	}
	
	//文件的打开
	private void openFile(String path) {
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
		Intent intent  = new Intent();
				 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 intent.setAction(Intent.ACTION_VIEW);
		File f=new File(path); 
		String type=FileUtil.getMIMEType(f.getName());
		
		intent.setDataAndType(Uri.fromFile(f),type);
		context.startActivity(intent);
		
	}
	
	/** 毫秒转为MM:SS **/
	private String toTime(int length) {
		// Hours are divided out but not shown: 3725000 ms gives 3725 s, then 62 minutes and 5
		// seconds, which shows as "02:05".
		int second = length / 1000;
		int minute = second / 60;
		int hour = minute / 60;
		second = second % 60;
		minute = minute % 60;
		return String.format("%02d:%02d", minute, second);
	}
	
	// 播放完暂停
	public void playfinish() {
		// timer is null if playback never began. stop and release on a player in the wrong state
		// throw IllegalStateException, which is caught and only logged.
		if (timer != null)
			timer.cancel();
		try {
			mPlayer.stop();
			mPlayer.release();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	// 视频播放
		private void playVideo(String urlPath) {
			// A null or empty path starts the intent with no data. Any exception from
			// startActivity, such as no matching viewer, is caught and printed.
			Intent it = new Intent(Intent.ACTION_VIEW);
			// android.intent.action.VIEW：Activity要展示数据。
			try {
				if (!"".equals(urlPath) && urlPath != null) {
					File file = new File(urlPath);
					// The extension is taken from the file Uri string; an extension MimeTypeMap
					// does not know gives a null MIME type.
					String extension = MimeTypeMap.getFileExtensionFromUrl(Uri
							.fromFile(file).toString());
					String mimetype = MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(extension);
					it.setDataAndType(Uri.fromFile(file), mimetype);
					// setdata为路径，MIME为相应的文件类型
				}
				context.startActivity(it);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	/**
	 * Caches the row's views: the name, icon, delete and rename controls, and the player panel
	 * with its pause, finish, progress text and seek bar.
	 */
	class ViewHolder{
		private TextView RecordPause;
		private TextView RecordPlay_currentProgress;
		private SeekBar RecordPlay_bar;
		private TextView tv;//附件名称
		private TextView image;//附件图片
		private TextView delete;
		private TextView attachment_rename;
		private RelativeLayout attachmentplay;
		private LinearLayout layoutattachment;
		private LinearLayout layoutopperate;
		private TextView Recordfinish;
	}
	
	public interface onPlayOrFinishListener {
		void AuidoOnplayOrFinish(boolean isPlay);
	}
}
