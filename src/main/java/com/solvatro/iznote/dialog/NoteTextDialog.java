/*
 * Shows a dialog for choosing a pen colour, a line model and a stroke thickness, and reports the
 * choice to the caller's Handler. The constructor clamps the starting values. showDialog inflates
 * the layout, checks the matching radio buttons and wires the listeners. Dragging the SeekBar
 * posts the new thickness to the internal change handler, which resizes a black sample bar, while
 * radio changes write colorPos and modelPos directly. Only the confirm button sends the result, as
 * a FONT_SET message; cancel just dismisses.
 */
package com.solvatro.iznote.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvatro.iznote.R;

public class NoteTextDialog {
	private Handler handler;
	/**
	 * Message what value by which the caller's handler recognises the confirmed settings.
	 */
	public static final int FONT_SET = 30;
	private String title;
	private Item item;
	private Context context;
	private int colorPos = 0; // 默认颜色黑
	private int modelPos = 0; // 默认四线三格

	private int cuxi = 15; // 字体粗细
	/**
	 * Resizes the sample bar to the thickness in msg.what and stores it in cuxi. It reads item, so
	 * it works only after showDialog has built the views, which is also when the SeekBar can first
	 * post to it.
	 */
	Handler change = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int progress = msg.what;
			cuxi = progress;
			RelativeLayout.LayoutParams pp = (RelativeLayout.LayoutParams) item.shili.getLayoutParams();
			pp.height = progress;
			item.shili.setLayoutParams(pp);
			item.rl.invalidate();
		}
	};

	/**
	 * Out-of-range values fall back to defaults. colorPos outside 0..2 and modelPos outside 0..3
	 * become 0, because both are used as radio button indexes. cuxi outside 5..20 becomes 10.
	 */
	public NoteTextDialog(Context context, Handler handler, String title,int colorPos,int modelPos,int cuxi) {
		this.handler = handler;
		this.title = title;
		this.context = context;
		this.colorPos = colorPos;
		this.cuxi = cuxi;
		if (this.colorPos > 2 || this.colorPos < 0) {
			this.colorPos = 0;
		}
		if ((modelPos > 3) || (modelPos < 0)) {
			this.modelPos = 0;
		} else {
			this.modelPos = modelPos;
		}
		if (this.cuxi < 5 || this.cuxi > 20) {
			this.cuxi = 10;
		}
	}

	public void showDialog() {

		final AlertDialog alert = new AlertDialog.Builder(context).create();
		item = new Item();
		View view = LayoutInflater.from(context).inflate(R.layout.note_text_dialog, null);
		item.notetextdialog_title = (TextView) view.findViewById(R.id.notetextdialog_title);
		item.notetextdialog_quxiao = (TextView) view.findViewById(R.id.notetextdialog_quxiao);
		item.notetextdialog_queding = (TextView) view.findViewById(R.id.notetextdialog_queding);
		item.note_text_dialog_color = (RadioGroup) view.findViewById(R.id.note_text_dialog_color);
		item.note_text_dialog_model = (RadioGroup) view.findViewById(R.id.note_text_dialog_model);
		item.notetextdialog_progress = (SeekBar) view.findViewById(R.id.notetextdialog_progress);
		item.rl = (RelativeLayout) view.findViewById(R.id.rl);
		item.shili = (TextView) view.findViewById(R.id.shili);
		item.shili.setBackgroundColor(0xff000000);
		// The sample bar's height in pixels shows the thickness, starting at cuxi; for example,
		// cuxi 15 gives a bar 15 high.
		RelativeLayout.LayoutParams pp = (RelativeLayout.LayoutParams) item.shili.getLayoutParams();
		pp.height = cuxi;
		item.shili.setLayoutParams(pp);
		item.rl.invalidate();

		item.notetextdialog_title.setText(title);
		// The SeekBar holds thickness minus 5, so cuxi 15 sets progress 10. This runs before the
		// listener is attached, so it posts no message.
		item.notetextdialog_progress.setProgress(cuxi - 5);

		// getChildAt treats colorPos as a child index, so the color and model buttons must be
		// direct children of their groups, in the same order as the values below.
		RadioButton rb = (RadioButton) item.note_text_dialog_color.getChildAt(colorPos);
		rb.setChecked(true);

		RadioButton rbModel = (RadioButton) item.note_text_dialog_model.getChildAt(modelPos);
		rbModel.setChecked(true);

		item.notetextdialog_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Message msg = new Message();
				// Adds back the offset of 5, so progress 12 posts 17, which the change handler
				// applies as both the bar height and cuxi.
				msg.what = progress + 5;
				change.sendMessage(msg);
			}
		});

		item.note_text_dialog_color.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The button IDs map onto the same 0..2 positions that getChildAt uses above; any
				// other ID leaves colorPos unchanged.
				switch (checkedId) {
				case R.id.notetextdialog_heise:
					colorPos = 0;
					break;
				case R.id.notetextdialog_hongse:
					colorPos = 1;
					break;
				case R.id.notetextdialog_lanse:
					colorPos = 2;
					break;
				default:
					break;
				}
			}
		});
		item.note_text_dialog_model.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps onto the 0..3 positions used by getChildAt above; any other ID leaves
				// modelPos unchanged.
				switch (checkedId) {
				case R.id.notetextdialog_four:
					modelPos = 0;
					break;
				case R.id.notetextdialog_nine:
					modelPos = 1;
					break;
				case R.id.notetextdialog_dynamic:
					modelPos = 2;
					break;
				case R.id.notetextdialog_threeline:
					modelPos = 3;
					break;
				default:
					break;
				}
			}
		});

		item.notetextdialog_quxiao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});

		item.notetextdialog_queding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The caller reads the keys color, model and cuxi, together with what FONT_SET.
				// The values are the last ones chosen, or the clamped starting values if nothing
				// was touched.
				Bundle bd = new Bundle();
				bd.putInt("color", colorPos);
				bd.putInt("model", modelPos);
				bd.putInt("cuxi", cuxi);
				Message msg = new Message();
				msg.setData(bd);
				msg.what = FONT_SET;
				handler.sendMessage(msg);
				alert.dismiss();
			}
		});

		alert.setView(view, 0, 0, 0, 0);
		alert.show();
	}

	/**
	 * Holds the views inflated by the latest showDialog call; the change handler and the listeners
	 * reach them through the item field.
	 */
	public class Item {
		TextView notetextdialog_title;
		TextView notetextdialog_quxiao;
		TextView notetextdialog_queding;
		RadioGroup note_text_dialog_color;
		RadioGroup note_text_dialog_model;
		SeekBar notetextdialog_progress;
		RelativeLayout rl;
		TextView shili;
	}
}
