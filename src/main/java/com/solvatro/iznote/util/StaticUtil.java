/*
 * Holds app-wide constants: preference and request keys, file and folder names, limits, drawing
 * backgrounds and attachment type codes. Most entries are plain values; getDrawStyle and
 * AttachType.getType add small lookups over them, and NOTE_BASE_DIR is computed once when the
 * class loads.
 */
package com.solvatro.iznote.util;

import android.graphics.Color;
import android.os.Environment;

import com.solvatro.iznote.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StaticUtil {
	
	public enum TaskType { REFRESH, LOAD_MORE };
	
	public static final int NUM_ITEMS   = 10; // 每次加载数据数量
	public static final int 
			ATTACHMENT_RENAME = 9345, // 附件重命名
			ATTACHMENT_DELETE = 9346; // 附件删除
	
	/**
	 * APP_DIR_NAME and NOTE_DIR_NAME build NOTE_BASE_DIR; SHARE_CACHE names the folder
	 * ShareDetailDirHelper uses under it.
	 */
	public static final String
			APP_DIR_NAME = "iznote", SHARE_CACHE = "sharecache";
	
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	
	public static final float DEFAULT_FONTSIZE = 30F;
	
	public static String ISFIRSTLOAD = "isFirstLoad",
			APPID = "appId",
			SETTINGS_HANDWRITE_NUM = "setting_handwritenum",
			SETTINGS_HANDWRITE_LINE = "setting_handwriteline",
			SETTINGS_FONT_SIZE = "font_size",
			SETTINGS_SAVETIME = "setting_savetime",
			SETTINGS_OPEN = "setting_open",
			SETTINGS_ISNEWVERSION = "isNewVersion",
			SETTINGS_NEWVERSION = "newVersion",
			SETTINGS_UPLOADVERSION = "uploadVersion";
	
	public static String USER_ID = "user_id";
	public static String USER_NAME = "user_name";
	public static String USER_VISITOR_ID = ""; // 游客
	public static String USER_VISITOR = "游客";
	public static String USER_LOCATION = "location";
	public static String USER_HEADIMAGE_URL = "headurl";
	public static String FRIEND_GROUP = "group";
	public static String FRIEND_CONTACT = "contact";
	  
	// 提醒类型：1 系统自带 0 自定义
	public static int TYPE_SYSTEM = 1, TYPE_CUSTOM = 0;
	// 0 表示本地新建或未上传同步或者更新过的数据,1 表示同步过的数据
	public static int NOSYNC = 0, SYNCED = 1;
	
	// 便签的默认组ID
	public static final String DEFAULT_GROUPID = "00000000";
	public static final String DEFAULT_GROUPNAME = "默认组";

	// 查询数据的type
	public static String DATALIST = "datalist";
	/**
	 * DATALIST, DEVICE and USERINFO are the JSON keys RequestBuilder writes.
	 */
	public static String DEVICE = "device";
	public static String USERINFO = "userinfo";
	public static String TYPE = "type";
	
	// 默认语音后缀名
	public static String DRAWACTIVITY_LUYIN_SUFFIX = ".amr";
	// 默认视频后缀名
	public static String DRAWACTIVITY_SHIPIN_SUFFIX = ".3gp";
	// 默认照片后缀名
	public static String DRAWACTIVITY_ZHAOXIANG_SUFFIX = ".jpg";
		
	//录制音频的requestcode
	public static int AUDIO_RECORD = 40;
	
	// 录制音频播放个数限制
	public static final int AUDIO_SHOW_NUM = 2;
	// 录制照片显示个数限制
	public static final int PHOTO_SHOW_NUM = 6;
	
	/**
	 * Hex #RRGGBB strings: black, red, blue.
	 */
	public static String[] NOTE_COLOR_VALUES = { "#000000", "#FF0000",
			"#0000FF" };
	
	// 背景定义
	public static final int[] DRAW_IMG = new int[] {
		R.drawable.note_bg0,
		R.drawable.note_bg1,
		R.drawable.newyear,
		R.drawable.naoyuanxiao,
		R.drawable.yinweiaiqing,
		R.drawable.dayanmeng,
		R.drawable.hbnalai,
		R.drawable.yuanxiaojie,
		R.drawable.yndaji,
		R.drawable.zdjiecai,
		R.drawable.xxxiangying,
		R.drawable.fengongmingque,
    };
	
	/**
	 * Parallel to DRAW_IMG: the name at index i labels the drawable at the same index, so both
	 * arrays must keep the same order and this one at least the same length.
	 */
	public static final String[] DRAW_NAMW = new String[] {
		"夏季雨天",
		"田园风格",
		"新年快乐",
		"闹元宵",
		"因为爱情",
		"大眼萌",
		"红包拿来",
		"元宵节",
		"羊年大吉",
		"张灯结彩",
		"心心相映",
		"分工明确",
	};
	
	/**
	 * Returns one map per background with keys "img" (the drawable id) and "name"; e.g. entry 2
	 * pairs R.drawable.newyear with the third name.
	 */
	public static List<HashMap<String, Object>> getDrawStyle(){
		List<HashMap<String, Object>> drawStyleList = new ArrayList<HashMap<String, Object>>();
		for(int i=0;i<DRAW_IMG.length;i++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("img", DRAW_IMG[i]);
			map.put("name", DRAW_NAMW[i]);
			drawStyleList.add(map);
		}
		return drawStyleList;
	}
	
	public static String DEFAULT_ICON = "loosepapers";
	/**
	 * HISTORY_NOTE_NUM holds "6" as a String, so callers needing a number must parse it.
	 */
	public static final String
			SETTINGS_THEME = "theme",
			NOTE_THUMB = "thumb.jpg",
			SETTINGS_HANDWRITE_COLOR = "setting_color",
			SETTINGS_HANDWRITE_LINE_WIDTH = "setting_line_width",
			NOTE_DIR_NAME = "record",
			NOTE_SHOW_TYPE = "note_show_type", 
			NOTE_SHOW_DESC = "note_show_desc",
			HISTORY_NOTE_NUM = "6", 
			TITLE_NUM = "title_num", 
			NOTE_FILE_NAME = "note.json", 
			NOTE_SCRAWL_FILE_NAME = "scrawl",
			NOTE_ATTACHMENT_DIR_NAME = "attachment", 
			NOTE_HANDWORD_DIR_NAME = "handchar";	
	
	/**
	 * External storage directory plus "iznote/record", fixed at class load.
	 */
	public static final String NOTE_BASE_DIR = new File(Environment.getExternalStorageDirectory(), 
			APP_DIR_NAME + File.separator + NOTE_DIR_NAME).toString();
	
	public static final int DEFAULT_TITLE_BACKGROUND_ALPHA = 66;

	/**
	 * Color.rgb gives an opaque color, alpha 255.
	 */
	public static final int DEFAULT_TITLE_BACKGROUND_COLOR = Color.rgb(0x33, 0xB5, 0xE5);
	
	// 定义最小不旋转屏幕 的 尺寸
	public static final int MIN_NOT_ROTATION_SCREEN_SIZE = 550; 
	
	/**
	 * 附件类型定义
	 */
	public enum AttachType{
		/**
		 * Each constant carries its stored integer code in val.
		 */
		UNKOWN(-1), IMAGE_TYPE(0), VIDEO_TYPE(1), AUDIO_TYPE(2), OTHER_TYPE(3);
	
		public int val;
		
		AttachType(int val){
			this.val = val;
		}
		/**
		 * Linear search over the constants; an unknown code such as 5 gives UNKOWN, and so does
		 * -1, UNKOWN's own code.
		 */
		public static AttachType getType(int val){
			for (AttachType type : AttachType.values()){
				if (type.val==val){
					return type;
				}
			}
			return UNKOWN;
		}
	}
}
