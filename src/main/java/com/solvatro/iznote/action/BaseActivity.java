/*
 * Gives every screen a shared base: a private preferences file, the login user cached in a static
 * field shared by all activities, reflection helpers that force the overflow menu and its item
 * icons to show, and an Up button that closes the screen. getLoginUser reads the stored user
 * through CommonUtil and returns the cached object only while both user ids match, so the cache is
 * used only after setLoginUser has been called.
 */
package com.solvatro.iznote.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.Window;

import com.solvatro.iznote.R;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.StaticUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 各界面的基类：support FragmentActivity，使用系统ActionBar；提供配置文件、当前登录用户和公用Handler
 */
public class BaseActivity extends FragmentActivity {

	// 登录后保存在内存中的用户，只在与数据库中的用户一致时使用
	private static EUser loginUser;

	/**
	 * 静态Handler，不持有所属的界面（Fragment的字段初始化时getActivity()还是null，会传入null）
	 */
	public static class MyHandler extends Handler {
		/**
		 * The Context is accepted but not stored, so a null passed from a Fragment field
		 * initialiser does no harm and the handler keeps no screen alive.
		 */
		public MyHandler(Context context) {
		}
	}

	/**
	 * 配置文件 R.string.preferences_file_key
	 */
	public SharedPreferences getSp() {
		return getSharedPreferences(getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
	}

	/**
	 * 当前登录用户，未登录时为游客（userid为""），不返回null
	 */
	public EUser getLoginUser() {
		EUser user = CommonUtil.getUser(this);
		// Example: the cache holds id "a1" and the stored user has "a1", so the cached object
		// wins. Once the stored user becomes "b2", the cache is ignored and the stored user is
		// returned. CommonUtil.getUser must not return null, since getUserid is called on it.
		if (loginUser != null && user.getUserid() != null
				&& user.getUserid().equals(loginUser.getUserid())) {
			return loginUser;
		}
		return user;
	}

	/**
	 * 更新内存中的登录用户，并保存用户名（我的界面显示）
	 */
	public void setLoginUser(EUser user) {
		loginUser = user;
		// commit() writes synchronously, and its boolean result is not checked.
		getSp().edit().putString(StaticUtil.USER_NAME, user.getUsername()).commit();
	}

	/**
	 * 有实体菜单键的设备上也在ActionBar上显示溢出菜单
	 */
	public void getOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Setting this private flag to false makes the framework act as if there were no
			// hardware menu key. If the field cannot be found or set, the exception is only
			// printed.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 溢出菜单中显示菜单项的图标
	 */
	public void setOverflowIconVisible(int featureId, Menu menu) {
		if ((featureId == Window.FEATURE_ACTION_BAR || featureId == Window.FEATURE_OPTIONS_PANEL) && menu != null) {
			try {
				// getDeclaredMethod looks only at the runtime menu class itself. When that class
				// lacks the hidden method, the call throws, the error is logged, and the icons
				// stay hidden.
				Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
				m.setAccessible(true);
				m.invoke(menu, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 左上角返回图标：没有自己处理的界面直接关闭
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the ActionBar Up icon. Returning true consumes it, so a screen that
		// wants other behaviour must override this.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
