/*
 * Presents a login form and, when the login button is pressed with a network available, posts the
 * username, the SHA-1 digest of the password and device info as JSON to the login endpoint through
 * a background UploaderRunner. A success reply replaces the user row held by the content provider,
 * caches avatar and address in shared preferences, records the logged-in user and closes the
 * screen. The uRunner field also guards against duplicate requests: while it is non-null another
 * tap only shows a wait message, and it is reset once the reply has been handled. The
 * forgot-password and register links open their screens and close this one.
 */
package com.solvatro.iznote.action;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.solvatro.iznote.R;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.HttpConnectManager;
import com.solvatro.iznote.util.ResponseUtil;
import com.solvatro.iznote.util.SHA1;
import com.solvatro.iznote.util.StaticUtil;
import com.solvatro.iznote.util.HttpPaths;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.peltevia.http.FormUploader;
import org.peltevia.http.SimpleFormUploader;
import org.peltevia.http.UploaderRunner;

import repack.org.apache.http.HttpResponse;

/**
 * 登录页面
 *
 */

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private EditText login_username, login_pwd;
	private TextView login_btn, login_forgetpwd, login_register;
	/**
	 * Preferences file named by preferences_file_key, opened in init and written after a
	 * successful login.
	 */
	private SharedPreferences sp;
	private String userName, userPwd;
	private UploaderRunner<HashMap<String, Object>> uRunner;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// init must run before setListener, because setListener attaches to the views that init
		// looks up.
		init();
		setListener();
	}

	private void init() {
		sp = getSharedPreferences(getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
		login_btn = (TextView) findViewById(R.id.login_btn);
		login_forgetpwd = (TextView) findViewById(R.id.login_forgetpwd);
		login_register = (TextView) findViewById(R.id.login_register);
		login_username = (EditText) findViewById(R.id.login_username);
		login_pwd = (EditText) findViewById(R.id.login_pwd);
	}

	private void setListener() {
		login_btn.setOnClickListener(this);
		login_forgetpwd.setOnClickListener(this);
		login_register.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home/up button closes this screen the same way Back does.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			if (new HttpConnectManager(LoginActivity.this).checkNetworkInfo()) {
				userName = login_username.getText().toString();
				userPwd = login_pwd.getText().toString();
				
				List<EUser> datalist = new ArrayList<EUser>();
				EUser user = new EUser();
				user.setUsername(userName);
				// Only the SHA-1 digest of the typed password goes into the request; the plain
				// text stays in userPwd.
				user.setPassword(SHA1.SHA1Digest(userPwd));
				datalist.add(user);
	            HashMap<String, Object> params = new HashMap<String, Object>();
	            // Both values are already JSON strings and the whole map is serialized again when
	            // the request is built, so the body carries JSON text nested inside JSON.
	            params.put(StaticUtil.DATALIST, JSON.toJSONString(datalist));
	            params.put(StaticUtil.DEVICE, JSON.toJSONString(CommonUtil.getDevice(this)));
				if (uRunner == null) {
					uRunner = new UploaderRunner<HashMap<String, Object>>() {
						@Override
						protected HashMap<String, Object> parse(Map<URI, HttpResponse> results) {
							// Only the first response is parsed, matching the single uploader
							// passed to execute.
							HttpResponse response = getFirstHttpResponse(results);
							return ResponseUtil.getResultMap(response);
						}
						
						@Override
					    protected void onPostExecute(HashMap<String, Object> result) {
					        // The server signals success with the string "1" in its success field;
					        // any other value, or a null result, takes the error branch.
					        if (result != null && "1".equals(result.get("success").toString())) {
					        	List<EUser> userlist = JSON.parseArray(result.get("datalist").toString(), EUser.class);
					        	if (userlist != null && userlist.size() > 0) {
					            	EUser eUser = userlist.get(0);
					                // Existing user rows are cleared first so the provider then
					                // holds the id, name and password returned for this login.
					                getContentResolver().delete(IZNoteProvide.DELETE_USER_URI, null, null);
					                ContentValues cv = new ContentValues();
					                cv.put("userid", eUser.getUserid());
					                cv.put("username", eUser.getUsername());
					                cv.put("password", eUser.getPassword());
					                getContentResolver().insert(IZNoteProvide.INSERT_USER_URI, cv);

					                // 缓存用户的头像和位置信息
					                SharedPreferences.Editor editor = sp.edit();
					                editor.putString(StaticUtil.USER_HEADIMAGE_URL, eUser.getAvatarUrl());
					                editor.putString(StaticUtil.USER_LOCATION, eUser.getAddress());
					                editor.commit();

				        			setLoginUser(eUser);
					                finish();
			        			} else {
			        				Toast.makeText(LoginActivity.this, getString(R.string.login_error), Toast.LENGTH_SHORT).show();
			        			}
				            } else {
				            	// On failure the server's msg text is shown; with no result at all
				            	// the generic login_error string is used instead.
				            	String err = result != null ? result.get("msg").toString() : getString(R.string.login_error);
				            	Toast.makeText(LoginActivity.this, err, Toast.LENGTH_SHORT).show();
				            }
							// Reached on both success and failure, so the next tap can start a
							// fresh request.
							uRunner = null;
					    }
					};
					// A single SimpleFormUploader posts the serialized params to LOGIN_URL; the
					// reply comes back through parse and then onPostExecute.
					uRunner.execute(new FormUploader[]{new SimpleFormUploader(URI.create(HttpPaths.LOGIN_URL), JSON.toJSONString(params))});
				} else {
					Toast.makeText(this, "正在处理，请稍候~", Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.login_forgetpwd:
			// finish drops the login screen from the back stack, so leaving the next screen does
			// not return here.
			startActivity(new Intent(LoginActivity.this, ForgetPwdActivity.class));
			finish();
			break;
		case R.id.login_register:
			startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			finish();
			break;
		default:
			break;
		}
	}
}
