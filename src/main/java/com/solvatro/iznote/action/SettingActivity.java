/*
 * Settings screen where each row either opens a dialog prefilled from shared preferences or starts
 * another activity. Each dialog is given the activity's handler and a code (21 save time, 22 font
 * size, 31 handwrite count, 32 handwrite lines, 33 open option). The handler switches on that
 * code, taking typed text from the bundle key "content" or a chosen list index from "position",
 * and stores it. The preferences field sp is filled in init, which onCreate runs before click
 * listeners are attached, so the handler and clicks always see it set.
 */
package com.solvatro.iznote.action;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.solvatro.iznote.R;
import com.solvatro.iznote.dialog.EditTextDialog;
import com.solvatro.iznote.dialog.SingleChoiceListDialog;
import com.solvatro.iznote.iosimpl.UpdateApp;
import com.solvatro.iznote.util.CheckStrUtil;
import com.solvatro.iznote.util.DefaultSPHelper;
import com.solvatro.iznote.util.StaticUtil;

public class SettingActivity extends BaseActivity implements OnClickListener{

	private TextView tv_handwritenumsetting;
	private TextView tv_handlinesetting;
	private TextView tv_wordsetting;
	private TextView tv_savetime;
	private TextView tv_xuanxiang;
	private TextView tv_checkupdate;
	private TextView tv_help;
	private TextView tv_feedback;
	private TextView tv_copyright;
	
	private SharedPreferences sp;
	private UpdateApp ua;
	/**
	 * Receives the result of a settings dialog; msg.what is the code that was passed to the dialog
	 * and decides which setting is written.
	 */
	MyHandler handler = new MyHandler(this) {
		@Override
		public void handleMessage(Message msg) {
			int msgWhat = msg.what;
			Bundle bundle = msg.getData();
			switch (msgWhat) {
			// 自动保存时间
			case 21: {
				// Text input is parsed here; a non-numeric value makes parseInt throw, which shows
				// the format_error toast and leaves the stored value unchanged.
				try{
					String saveTime = bundle.getString("content");
					Editor editor = sp.edit();
					editor.putInt(StaticUtil.SETTINGS_SAVETIME, Integer.parseInt(saveTime));
					editor.commit();
				}catch (Exception e) {
					Toast.makeText(SettingActivity.this, getString(R.string.format_error), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// 手写字数
			case 31: {
				// Index of the chosen item in handwrite_num_settings; it is saved through
				// DefaultSPHelper, while onClick reads the preselected index from sp under
				// SETTINGS_HANDWRITE_NUM.
				int num = bundle.getInt("position");
				DefaultSPHelper.setHandWriteNum(num);
				break;
			}
			// 手写行数
			case 32: {
				int line = bundle.getInt("position");
				DefaultSPHelper.setHandWriteLine(line);
				break;
			}
			// 打开选项
			case 33: {
				// Index chosen in entries_list_preference, stored as is under SETTINGS_OPEN.
				int open = bundle.getInt("position");
				Editor editor = sp.edit();
				editor.putInt(StaticUtil.SETTINGS_OPEN, open);
				editor.commit();
				break;
			}
			// 字体大小
			case 22: {
				// Same parse-or-toast handling as save time, for the font size text.
				try{
					String fontSize = bundle.getString("content");
					Editor editor = sp.edit();
					editor.putInt(StaticUtil.SETTINGS_FONT_SIZE, Integer.parseInt(fontSize));
					editor.commit();
				}catch (Exception e) {
					Toast.makeText(SettingActivity.this, getString(R.string.format_error), Toast.LENGTH_SHORT).show();
				}
				break;
			}
				
			default:
				break;
			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		//设置顶端有向左的箭头
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// init must run first because setListener calls methods on the views it looks up.
		init();
		setListener();

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//处理顶端的向左的箭头 即返回(类似返回键和手机自带的返回键)后的事件。
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			//这里的处理就是结束当前的活动。
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_copyright:
			startActivity(new Intent(SettingActivity.this, CopyRightActivity.class));
			break;
		case R.id.tv_savetime:
			// Falls back to 5 when no save time has been stored yet, and that value prefills the
			// dialog.
			int saveTime = sp.getInt(StaticUtil.SETTINGS_SAVETIME, 5);
			EditTextDialog timeDialog = new EditTextDialog(this, getResources().getString(R.string.savetime_setting), 
					String.valueOf(saveTime), false, true, 21, handler);
			timeDialog.addEditTextDialogListener(new EditTextDialog.EditTextDialogListener() {
				
				@Override
				public String onFinishCheck(String input) {
					String errorInfo = "请输入1--100内的正整数";
					try{
						if(!CheckStrUtil.isInteger(input)){
							errorInfo = "请输入1--100内的正整数";
						}else{
							if(Integer.parseInt(input) >= 1 && Integer.parseInt(input) <= 100)
								return null;
							else{
								errorInfo = "请输入1--100内的正整数";
							}
						}
					}catch (NumberFormatException e) {
					}catch (Exception e) {
						errorInfo = "输入值有误";
					}
					return errorInfo;
				}
			});
			
			timeDialog.showDialog();
			break;
		case R.id.tv_handlinesetting:
			// Default 0 preselects the first entry of handwrite_line_settings.
			int defaultLine = sp.getInt(StaticUtil.SETTINGS_HANDWRITE_LINE, 0);
			SingleChoiceListDialog handlinessettingDialog = new SingleChoiceListDialog(
					SettingActivity.this, getResources().getString(R.string.handline_setting), 
					getResources().getStringArray(R.array.handwrite_line_settings), 
					defaultLine, true, 32, handler);
			handlinessettingDialog.showDialog();
			break;
		case R.id.tv_handwritenumsetting:
			int defaultNum = sp.getInt(StaticUtil.SETTINGS_HANDWRITE_NUM, 0);
			SingleChoiceListDialog handwritenumsettingDialog = new SingleChoiceListDialog(
					SettingActivity.this, getResources().getString(R.string.handwritenum_setting), 
					getResources().getStringArray(R.array.handwrite_num_settings), 
					defaultNum, true, 31, handler);
			handwritenumsettingDialog.showDialog();
			break;
		case R.id.tv_wordsetting:
			// Default font size of 80 lies inside the 50 to 100 range that the validator below
			// accepts.
			int fontSize = sp.getInt(StaticUtil.SETTINGS_FONT_SIZE, 80);
			EditTextDialog wordsettingDialog = new EditTextDialog(this, getResources().getString(R.string.word_setting), 
					String.valueOf(fontSize), false, false, 22, handler);
			wordsettingDialog.addEditTextDialogListener(new EditTextDialog.EditTextDialogListener() {
				
				@Override
				public String onFinishCheck(String input) {
					String errorInfo = "请输入50--100内的正整数";
					try{
						if(!CheckStrUtil.isInteger(input)){
							errorInfo = "请输入50--100内的正整数";
						}else{
							// Bounds are inclusive: "50" and "100" return null, "49" keeps the
							// range message.
							if(Integer.parseInt(input) >= 50 && Integer.parseInt(input) <= 100)
								return null;
							else{
								errorInfo = "请输入50--100内的正整数";
							}
						}
					}catch (NumberFormatException e) {
					}catch (Exception e) {
						errorInfo = "输入值有误";
					}
					return errorInfo;
				}
			});
			wordsettingDialog.showDialog();
			break;
		// The open option is a list choice, so it is handled by message code 33 and stores an
		// index, not text.
		case R.id.tv_xuanxiang:
			int defaultOpen = sp.getInt(StaticUtil.SETTINGS_OPEN, 0);
			SingleChoiceListDialog opensettingDialog = new SingleChoiceListDialog(
					SettingActivity.this, getResources().getString(R.string.open_setting), 
					getResources().getStringArray(R.array.entries_list_preference), 
					defaultOpen, true, 33, handler);
			opensettingDialog.showDialog();
			break;
		case R.id.tv_checkupdate:
			// Permits only one update task at a time: a new UpdateApp is created only when none
			// exists or the previous one reports it is finished; otherwise a toast says the task
			// is still running.
			if(ua == null || ua.isFinished()){
				ua = new UpdateApp(SettingActivity.this, true);
				ua.startUpdate();
			}else{
				Toast.makeText(this, "任务正在进行中！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tv_feedback:
			startActivity(new Intent(SettingActivity.this, FeedBackActivity.class));
			break;
		case R.id.tv_help:
			startActivity(new Intent(SettingActivity.this, HelperActivity.class));
			break;
		default:
			break;
		}
	}

	
	private void init(){
		tv_handwritenumsetting = (TextView) findViewById(R.id.tv_handwritenumsetting);
		tv_handlinesetting = (TextView) findViewById(R.id.tv_handlinesetting);
		tv_wordsetting = (TextView) findViewById(R.id.tv_wordsetting);
		tv_savetime = (TextView) findViewById(R.id.tv_savetime);
		tv_xuanxiang = (TextView) findViewById(R.id.tv_xuanxiang);
		tv_checkupdate = (TextView) findViewById(R.id.tv_checkupdate);
		tv_help = (TextView) findViewById(R.id.tv_help);
		tv_feedback = (TextView) findViewById(R.id.tv_feedback);
		tv_copyright = (TextView) findViewById(R.id.tv_copyright);

		// sp comes from BaseActivity's getSp and is the store that both onClick reads and the
		// handler writes.
		sp = getSp();
	}
	
	/**
	 * Every row uses this activity as its listener, so onClick tells the rows apart by view id.
	 */
	private void setListener(){
		tv_handwritenumsetting.setOnClickListener(this);
		tv_handlinesetting.setOnClickListener(this);
		tv_wordsetting.setOnClickListener(this);
		tv_savetime.setOnClickListener(this);
		tv_xuanxiang.setOnClickListener(this);
		tv_checkupdate.setOnClickListener(this);
		tv_help.setOnClickListener(this);
		tv_feedback.setOnClickListener(this);
		tv_copyright.setOnClickListener(this);
	}
}
