/*
 * Changes the logged-in user's password. A button click checks the network, reads the three fields
 * and, if check passes, sends the logged-in user carrying the SHA-1 digests of the old and new
 * passwords. A success reply copies the new digest into the password, writes it to the local user
 * row matched by userid, hands the user to setLoginUser and closes the screen. Any other non-null
 * reply only shows its message. uRunner stays non-null while a request is pending, so repeated
 * clicks send nothing.
 */
package com.solvatro.iznote.action;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.solvatro.iznote.R;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.provide.IZNoteProvide;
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

public class ResetPwdActivity extends BaseActivity implements View.OnClickListener {
	private TextView resetpwd_btn;
	private EditText resetpwd_oldpwd,
	resetpwd_pwd,resetpwd_repwd;
	private String oldPwd,pwd,rePwd;
	/**
	 * Taken from getLoginUser on each valid click and changed in place. The reply handler reads
	 * its newpwd and userid.
	 */
	private EUser loginUser; 

	/**
	 * Non-null only from the moment the request is sent until the end of onPostExecute.
	 */
	private UploaderRunner<HashMap<String, Object>> uRunner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pwd);
		setActionBar();
		init();
		setListener();
	}

	private void setActionBar() {		
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	private void init() {
		resetpwd_btn = (TextView) findViewById(R.id.resetpwd_btn);
		resetpwd_oldpwd=(EditText) findViewById(R.id.resetpwd_oldpwd);
		resetpwd_pwd=(EditText) findViewById(R.id.resetpwd_pwd);
		resetpwd_repwd=(EditText) findViewById(R.id.resetpwd_repwd);
	}

	private void setListener() {
		resetpwd_btn.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bool=true;
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		default:
			bool=super.onOptionsItemSelected(item);
			break;
		}
		return bool;
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.resetpwd_btn:
			HttpConnectManager httpConnectManager = new HttpConnectManager(ResetPwdActivity.this);
			// The network is checked before the fields are read; when offline, a toast appears and
			// nothing else happens.
			if (httpConnectManager.checkNetworkInfo()) {
				oldPwd=resetpwd_oldpwd.getText().toString();
				pwd=resetpwd_pwd.getText().toString();
				rePwd=resetpwd_repwd.getText().toString();
				if (check()) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					List<EUser> list = new ArrayList<EUser>();
					loginUser = getLoginUser();
					// password carries the old password's digest and newpwd the new one's, and
					// both travel to the server inside DATALIST.
					loginUser.setPassword(SHA1.SHA1Digest(oldPwd));
					loginUser.setNewpwd(SHA1.SHA1Digest(pwd));
					list.add(loginUser);
					map.put(StaticUtil.DATALIST,JSON.toJSONString(list));
					// A click while a request is pending still changes loginUser but sends
					// nothing.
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
							protected void onPostExecute(
									HashMap<String, Object> result) {
								if(result!=null&&"1".equals(result.get("success").toString())){
									// The stored password becomes the new digest, so the local row
									// and the user passed to setLoginUser match what was sent.
									loginUser.setPassword(loginUser.getNewpwd());
									ContentValues values = new ContentValues();
									values.put("password", loginUser.getPassword());
									getContentResolver().update(IZNoteProvide.UPDATE_USER_URI,values, "userid=?", new String[] { loginUser.getUserid() });
									setLoginUser(loginUser);//更新内存
									Toast.makeText(ResetPwdActivity.this, getString(R.string.reset_pwd_success), Toast.LENGTH_SHORT).show();
									finish();
								}else if(result!=null){
									String message=result.get("msg").toString();
									Toast.makeText(ResetPwdActivity.this, message, Toast.LENGTH_SHORT).show();
								}
								uRunner=null;
							}
						};

						uRunner.execute(new SimpleFormUploader(URI.create(HttpPaths.UPD_PWD_URL),JSON.toJSONString(map)));
					}
				}
			} else {
				Toast.makeText(ResetPwdActivity.this, "网络异常，请检查网络",
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Returns false with no message when any field is empty or the two new entries differ. No
	 * length rule applies here, and the old password is checked only for being present.
	 */
	private boolean check() {
		if(TextUtils.isEmpty(oldPwd)||TextUtils.isEmpty(pwd)||TextUtils.isEmpty(rePwd)){
			return false;
		}else{
			if(!pwd.equals(rePwd)){
				return false;
			}
		}
		return true;
	}
	
}
