/*
 * Registers a new account. A button click copies the four form fields, validate checks them in a
 * fixed order, and getDate posts the username, the SHA-1 digest of the password and the email
 * together with device info. On a successful reply, the returned user replaces any local user row
 * through the content provider, and the avatar URL goes to shared preferences. The user is then
 * passed to setLoginUser and the screen closes. The uRunner field doubles as an in-flight flag: a
 * click made while a request is pending sends nothing, and the reply handler clears the field.
 */
package com.solvatro.iznote.action;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.solvatro.iznote.R;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.CheckStrUtil;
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

import org.peltevia.http.SimpleFormUploader;
import org.peltevia.http.UploaderRunner;

import repack.org.apache.http.HttpResponse;

public class RegisterActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	/**
	 * Non-null only while a registration request is pending. It is set and executed in getDate and
	 * cleared at the end of onPostExecute, whatever the outcome.
	 */
	private UploaderRunner<HashMap<String, Object>> uRunner;
	private TextView register_btn, register_agreetv;
	private TextView register_email, register_username, register_pwd,
			register_repwd;
	/**
	 * Snapshots of the form text taken on each button click; validate and getDate read these
	 * values, not the views.
	 */
	private String email, userName, pwd, repwd;
	/**
	 * Private preferences file named by preferences_file_key, where the avatar URL is stored after
	 * registration.
	 */
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		init();
		setListener();

	}

	private void init() {
		register_btn = (TextView) findViewById(R.id.register_btn);
		register_agreetv = (TextView) findViewById(R.id.register_agreetv);
		register_email = (TextView) findViewById(R.id.register_email);
		register_username = (TextView) findViewById(R.id.register_username);
		register_pwd = (TextView) findViewById(R.id.register_pwd);
		register_repwd = (TextView) findViewById(R.id.register_repwd);
		sp = getSharedPreferences(getString(R.string.preferences_file_key),
				MODE_PRIVATE);
	}

	private void setListener() {
		register_btn.setOnClickListener(this);
		register_agreetv.setOnClickListener(this);
	}

	private void getDate() {
		HttpConnectManager httpConnectManager = new HttpConnectManager(this);
		// With no network, a toast is shown and nothing is sent.
		if (httpConnectManager.checkNetworkInfo()) {
			List<EUser> list = new ArrayList<EUser>();
			EUser user = new EUser();
			user.setUsername(userName);
			// Only the SHA-1 digest of the password is sent; the plain text stays in pwd.
			user.setPassword(SHA1.SHA1Digest(pwd));
			user.setEmail(email);

			list.add(user);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(StaticUtil.DATALIST, JSON.toJSONString(list));
			// Both entries are JSON strings inside the outer map, and the whole map is
			// JSON-encoded again as the request body.
			map.put(StaticUtil.DEVICE, JSON.toJSONString(CommonUtil.getDevice(RegisterActivity.this)));
			// A second click while a request is pending builds the payload but sends nothing.
			if (uRunner == null) {
				uRunner = new UploaderRunner<HashMap<String, Object>>() {
					@Override
					protected HashMap<String, Object> parse(
							Map<URI, HttpResponse> results) {
						HttpResponse response=getFirstHttpResponse(results);
						// 返回结果为字符串，将字符串转换为map
						return ResponseUtil.getResultMap(response);
					}

					@Override
					protected void onPostExecute(HashMap<String, Object> result) {
						// A reply counts as success only when "success" prints as "1". A success
						// whose datalist is empty shows register_error instead.
						if(result!=null&&"1".equals(result.get("success").toString())){
							List<EUser> userlist=JSON.parseArray(result.get("datalist").toString(), EUser.class);
							if(userlist!=null&&userlist.size()>0){
								// Only the first returned user is used.
								EUser eUser=userlist.get(0);
								//先删除用户表数据，确保表中只存在一条数据
								getContentResolver().delete(IZNoteProvide.DELETE_USER_URI, null,null);
								// 注册后保存用户信息到本地数据库
								ContentValues values = new ContentValues();
								values.put("userid", eUser.getUserid());
								values.put("username", eUser.getUsername());
								values.put("password", eUser.getPassword());
								getContentResolver().insert(IZNoteProvide.INSERT_USER_URI, values);
								// commit() writes the preference synchronously, before the screen
								// closes.
								sp.edit().putString(StaticUtil.USER_HEADIMAGE_URL, eUser.getAvatarUrl()).commit();
								setLoginUser(eUser);
								Toast.makeText(RegisterActivity.this, getString(R.string.register_success), Toast.LENGTH_SHORT).show();
								finish();
							}else{
								Toast.makeText(RegisterActivity.this, getString(R.string.register_error), Toast.LENGTH_SHORT).show();
							}
						}else if(result!=null){
							String message=result.get("msg").toString();
							Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
						}
						// Clearing the field here lets the next click send a new request.
						uRunner = null;
					}
				};
				uRunner.execute(new SimpleFormUploader(URI.create(HttpPaths.REGISTER_URL), JSON.toJSONString(map)));
			}
		}else{
			Toast.makeText(RegisterActivity.this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Checks stop at the first failure, and each failure shows its own toast. The order is: email
	 * present, email format, username present, password present, password length, confirmation
	 * present, confirmation length, then the two passwords equal. For example, a valid email with
	 * an empty username shows null_username and returns false. The username is checked only for
	 * being empty.
	 */
	private boolean validate() {
		if (email != null && !"".equals(email)) {
			if (!CheckStrUtil.checkEmail(email)) {
				Toast.makeText(RegisterActivity.this, R.string.wrong_email,
						Toast.LENGTH_SHORT).show();
			} else {
				if (userName != null && !"".equals(userName)) {
					if (pwd != null && !"".equals(pwd)) {
						if (!CheckStrUtil.checkPasswordLength(pwd)) {
							Toast.makeText(RegisterActivity.this,
									R.string.wrong_pwd, Toast.LENGTH_SHORT)
									.show();
						} else {
							if (repwd != null && !"".equals(repwd)) {
								if (!CheckStrUtil.checkPasswordLength(repwd)) {
									Toast.makeText(RegisterActivity.this,
											R.string.wrong_pwd,
											Toast.LENGTH_SHORT).show();
								} else if (!pwd.equals(repwd)) {
									Toast.makeText(RegisterActivity.this,
											R.string.unequal_pwd,
											Toast.LENGTH_SHORT).show();
								} else {
									return true;
								}
							} else {
								Toast.makeText(RegisterActivity.this,
										R.string.null_repwd, Toast.LENGTH_SHORT)
										.show();
							}
						}
					} else {
						Toast.makeText(RegisterActivity.this, R.string.null_pwd,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(RegisterActivity.this,
							R.string.null_username, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(RegisterActivity.this, R.string.null_email,
					Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bool = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			bool = super.onOptionsItemSelected(item);
			break;
		}
		return bool;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_btn:
			// The fields are re-read on every click, so validate sees the current text. Clicks on
			// other views fall to the default case and do nothing.
			email = register_email.getText().toString();
			userName = register_username.getText().toString();
			pwd = register_pwd.getText().toString();
			repwd = register_repwd.getText().toString();
			if (validate()) {
				getDate();
			}
			break;
		default:
			break;
		}
	}
}
