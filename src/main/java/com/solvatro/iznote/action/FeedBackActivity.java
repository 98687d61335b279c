/*
 * Sends the text typed on the feedback screen to the server, and closes the screen once the server
 * reports success. A tap on the submit button runs getDate. getDate checks connectivity and
 * non-empty text, wraps the text in a single FeedBack, and posts it through an UploaderRunner; for
 * signed-in users the FeedBack also carries their user id. The runner field is shared between the
 * click path and the runner's own callback: it is set before the upload starts and cleared when
 * the result arrives, so a tap during an upload only shows a notice.
 */
package com.solvatro.iznote.action;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.solvatro.iznote.R;
import com.solvatro.iznote.entity.FeedBack;
import com.solvatro.iznote.util.CommonUtil;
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

public class FeedBackActivity extends BaseActivity implements View.OnClickListener {


	private TextView fbBtn;
	private TextView fbContent;

	private String mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		init();
		setListener();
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fbBtn:
			getDate();
			break;

		default:
			break;
		}
	}

	private void init() {
		fbContent = (TextView) findViewById(R.id.fbContent);
		fbBtn = (TextView) findViewById(R.id.fbBtn);
	}

	private void setListener() {
		fbBtn.setOnClickListener(this);
	}

	/**
	 * Non-null exactly while an upload is in flight; getDate refuses to start another until
	 * onPostExecute clears it.
	 */
	private UploaderRunner<HashMap<String, Object>> uRunner;
	private void getDate() {
		if (new HttpConnectManager(this).checkNetworkInfo()) {
			mContent = fbContent.getText().toString();
			if (!TextUtils.isEmpty(mContent)) {
				List<FeedBack> list = new ArrayList<FeedBack>();
				FeedBack feedBack = new FeedBack();
				// Visitors get no user id, so their FeedBack carries only its content.
				if (!CommonUtil.getUser(this).getUserid().equals(StaticUtil.USER_VISITOR_ID)) {
					feedBack.setUserid(CommonUtil.getUser(this).getUserid());
				}
				feedBack.setContent(mContent);
				list.add(feedBack);
				HashMap<String, Object> map = new HashMap<String, Object>();
				// The list becomes a JSON string here, and the map holding it is serialized again
				// at upload, so DATALIST arrives as JSON text nested inside JSON.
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
							// Success means the string form of the response's success field equals
							// "1"; any other value shows the server's msg text, and a null result
							// shows nothing.
							if (result != null && "1".equals(result.get("success").toString())) {
								Toast.makeText(
										FeedBackActivity.this,
										FeedBackActivity.this
												.getString(R.string.FeedbackActivity_feedbacksuccess), Toast.LENGTH_SHORT)
										.show();
								finish();
							} else if (result != null) {
								String message = result.get("msg").toString();
								Toast.makeText(FeedBackActivity.this, message,
										Toast.LENGTH_SHORT).show();
							}
							// Reset on every outcome, including a null result, so the button can
							// send again after a failure.
							uRunner = null;
						}
					};
					uRunner.execute(new SimpleFormUploader(URI.create(HttpPaths.FEEDBACK_URL), JSON.toJSONString(map)));
				} else {
					Toast.makeText(this, "\u6b63\u5728\u5904\u7406\uff0c\u8bf7\u7a0d\u5019~", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.no_feedback), Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(this, "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc", Toast.LENGTH_SHORT).show();
		}
	}
}
