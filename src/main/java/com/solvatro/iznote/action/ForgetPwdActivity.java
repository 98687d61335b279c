/*
 * Asks the server to handle a forgotten password for an email address the user types. On a tap of
 * the submit button, onClick checks connectivity and the address, then copies the address onto the
 * user object from getLoginUser. It posts that user, as a one-element JSON list under DATALIST, to
 * the forgot-password URL through an UploaderRunner. The runner field guards against overlapping
 * requests: while it is set, further taps only show a notice, and the runner's callback clears it
 * once the response is handled.
 */
package com.solvatro.iznote.action;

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
import com.solvatro.iznote.util.CheckStrUtil;
import com.solvatro.iznote.util.HttpConnectManager;
import com.solvatro.iznote.util.ResponseUtil;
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

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {

	private TextView forgetpwd_btn;
	private EditText forgetpwd_email;

	private String email;
	private EUser loginUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		setActionBar();
		init();
		setListener();
	}

	private void setActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void init() {
		forgetpwd_btn = (TextView) findViewById(R.id.forgetpwd_btn);
		forgetpwd_email = (EditText) findViewById(R.id.forgetpwd_email);
	}

	private void setListener() {
		forgetpwd_btn.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}

	/**
	 * Set before the request starts and cleared in onPostExecute; a non-null value means a request
	 * is pending.
	 */
	private UploaderRunner<HashMap<String, Object>> uRunner;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forgetpwd_btn:
			if (new HttpConnectManager(this).checkNetworkInfo()) {
				email = forgetpwd_email.getText().toString();
				// A failed check returns without any message, so an empty or malformed address
				// makes the tap do nothing.
				if (check()) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					List<EUser> list = new ArrayList<EUser>();
					loginUser = getLoginUser();
					loginUser.setEmail(email);
					list.add(loginUser);
					// The list is JSON-encoded into the map, and the whole map is encoded again as
					// the request body.
					map.put(StaticUtil.DATALIST, JSON.toJSONString(list));
					if (uRunner == null) {
						uRunner = new UploaderRunner<HashMap<String, Object>>() {

							@Override
							protected HashMap<String, Object> parse(Map<URI, HttpResponse> results) {
								HttpResponse response = this.getFirstHttpResponse(results);
								return ResponseUtil.getResultMap(response);
							}

							@Override
							protected void onPostExecute(HashMap<String, Object> result) {
								// A success field of "1" shows the success text and closes the
								// screen; any other value shows the server's msg, and a null
								// result shows nothing.
								if (result != null && "1".equals(result.get("success").toString())) {
									Toast.makeText(ForgetPwdActivity.this,
											getString(R.string.forgetpwd_success), Toast.LENGTH_SHORT).show();
									finish();
								} else if (result != null) {
									String message = result.get("msg").toString();
									Toast.makeText(ForgetPwdActivity.this, message, Toast.LENGTH_SHORT).show();
								}
								// Cleared on every outcome so the button can send again.
								uRunner = null;
							}
						};
						uRunner.execute(new SimpleFormUploader(URI.create(HttpPaths.FORGET_PWD_URL),
								JSON.toJSONString(map)));
					} else {
						Toast.makeText(this, "\u6b63\u5728\u5904\u7406\uff0c\u8bf7\u7a0d\u5019~", Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(this, "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	private boolean check() {
		// Emptiness is tested first, so the short-circuit never passes an empty value to
		// CheckStrUtil.checkEmail.
		if (TextUtils.isEmpty(email) || !CheckStrUtil.checkEmail(email)) {
			return false;
		}
		return true;
	}
}
