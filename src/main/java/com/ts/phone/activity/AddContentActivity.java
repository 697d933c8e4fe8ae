/*
 * A shared text-entry screen whose save action depends on the requestCode extra. Each REQUEST_
 * code maps to one SOAP method, called with the entered text, fields of the current user and, for
 * most codes, an id read from the same extras. The extras also supply the bar title, the hints and
 * any text to prefill. Only the question mode shows the title field. On save the input is checked
 * and the call runs in the background. When the reply's success field reads "true", the activity
 * sets RESULT_ADD_CONTENT and finishes, so the caller receives that result code.
 */
package com.ts.phone.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.NetworkProber;
import com.ts.phone.util.SoapUtils;

import java.util.Map;

public class AddContentActivity extends Activity implements View.OnClickListener {

	private static String TAG = AddContentActivity.class.getSimpleName();
	/**
	 * These codes are compared with the "requestCode" extra read in initData, not with any
	 * startActivityForResult code.
	 */
	public static final int REQUEST_EVALUATE_TR = 1;// 远程答疑评价
	public static final int REQUEST_EIDT_LOSTFOUND = 3; // 发布失物认领
	public static final int REQUEST_EIDT_LF_REMARK = 4; // 失物认领添加备注
	public static final int REQUEST_EVALUATE_ESSAYS = 5;// 校园通讯社习作评价
	public static final int REQUEST_INSERT_TSQUESIONT = 6;// 提问
	public static final int REQUEST_INSERT_TSANSWER = 7;// 回复
	/**
	 * Result code set only after a successful save; other exits set none.
	 */
	public static final int RESULT_ADD_CONTENT = 2;

	private MyApplication app;
	private User myUser;
	private ProgressDialog dg;
	private ActionBar actionBar;
	private EditText contentText;
	private EditText titleText;
	private String content;
	private String title;
	private String actionBarTitle;
	private Bundle bundle;
	private int requestCode;
	/**
	 * Existing text to prefill the content field, from the "content" extra.
	 */
	private String oldContend;
	private String content_hint;
	private String title_hint;

	/**
	 * Local address from NetworkProber; it is sent only with the essay evaluation.
	 */
	private String ip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_content);
		// initData runs first because the action bar and views read the title, hints and
		// requestCode it loads.
		initData();
		initCustomActionBar();
		initDg();
		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.addBtn:
			if (checkContent()) {
				addContent();
			}
			break;
		default:
			break;
		}
	}

	private void initCustomActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_center_back_add_bar);
		TextView titleTv = (TextView) actionBar.getCustomView().findViewById(
				R.id.tv_tbb_title);
		// A missing "title" extra shows an empty title instead of null.
		if (actionBarTitle == null) {
			actionBarTitle = "";
		}
		titleTv.setText(actionBarTitle);
		Button backBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.back);
		Button saveBtn = (Button) actionBar.getCustomView().findViewById(
				R.id.addBtn);
		saveBtn.setText("保存");
		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
	}

	private void initDg() {
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在获取数据...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
		dg.setMax(100);
	}

	private void initView() {
		titleText = (EditText) findViewById(R.id.et_title);
		contentText = (EditText) findViewById(R.id.et_content);
		// Hints and prefilled text are applied only when non-empty, so the layout's defaults stay
		// otherwise.
		if (content_hint != null && !"".equals(content_hint)) {
			contentText.setHint(content_hint);
		}
		if (title_hint != null && !"".equals(title_hint)) {
			titleText.setHint(title_hint);
		}

		if (oldContend != null && !"".equals(oldContend)) {
			contentText.setText(oldContend);
		}
		showTitleTv();
	}

	/**
	 * 如果是提问，显示标题输入框
	 */
	private void showTitleTv() {
		if (REQUEST_INSERT_TSQUESIONT == requestCode) {
			titleText.setVisibility(View.VISIBLE);
		} else {
			titleText.setVisibility(View.GONE);
		}
	}

	private void initData() {
		app = MyApplication.getInstance();
		app.addActivity(this);
		myUser = app.getUserInfo();
		bundle = getIntent().getExtras();
		// getInt returns 0 when the key is absent; 0 matches no case, so saving would yield a null
		// result and the failure toast.
		requestCode = bundle.getInt("requestCode");
		oldContend = bundle.getString("content");
		actionBarTitle = bundle.getString("title");
		content_hint = bundle.getString("hint");
		title_hint = bundle.getString("titleHint");
		ip = NetworkProber.getLocalIpAddress(this);
		Log.d(TAG, "ip:" + ip);
	}

	private void addContent() {
		dg.setMessage("正在保存...");
		dg.show();
		new AsyncTask<Void, Void, Boolean>() {
			Map<String, Object> result;

			@Override
			protected Boolean doInBackground(Void... params) {
				SoapUtils soapUtils = new SoapUtils();
				// Each case reads its own id key from the extras; a missing key gives 0 from
				// getInt.
				switch (requestCode) {
				case REQUEST_EVALUATE_TR:// 评价远程答疑
					result = soapUtils.getMapByMap("evaluateTr",
							bundle.getInt("tr_id"), myUser.getUserType(),
							myUser.getUserMyId(), content);
					break;
				case REQUEST_EIDT_LOSTFOUND:// 发布失物认领
					result = soapUtils.getMapByMap("insertLostFound",
							bundle.getInt("lf_id"), myUser.getCampusID(),
							content, myUser.getUserMyId());
					break;
				case REQUEST_EIDT_LF_REMARK:// 失物认领添加备注
					result = soapUtils.getMapByMap("updateLfStatus",
							bundle.getInt("lf_id"), 1, content);
					break;
				case REQUEST_EVALUATE_ESSAYS:// 评价校园通讯社习作
					result = soapUtils.getMapByMap("insertEssaysEval",
							myUser.getUserMyId(), myUser.getUserType(),
							bundle.getInt("essaysID"), content, ip);
					break;
				case REQUEST_INSERT_TSQUESIONT:// 校园通讯社提问
					// Only this case uses title; all other modes hide and ignore the title field.
					result = soapUtils.getMapByMap("insertTSQuestion",
							myUser.getSchoolID(), myUser.getUserMyId(),
							myUser.getUserType(), title, content);
					break;
				case REQUEST_INSERT_TSANSWER:// 校园通讯社回答
					result = soapUtils.getMapByMap("insertTSQuesAns",
							myUser.getUserMyId(), myUser.getUserType(),
							bundle.getInt("tsqid"), content);
					break;
				// An unknown code leaves result null, which shows the failure toast.
				default:
					break;
				}
				return result != null ? true : false;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				dg.dismiss();

				// The reply must carry a success field of "true"; any other reply counts as
				// failure.
				if (result != null && "true".equals(FormatUtils.getSoapString(
						result.get("success")))) {
					setResult(RESULT_ADD_CONTENT);
					finish();
				} else {
					Toast.makeText(AddContentActivity.this, "发送失败，请检查网络！",
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	private boolean checkContent() {
		boolean flag = false;
		content = contentText.getText().toString();
		title = titleText.getText().toString();
		// In question mode only the title is required and content may be empty; in every other
		// mode the content is required.
		if (REQUEST_INSERT_TSQUESIONT == requestCode) {
			if (title.equals("")) {
				Toast.makeText(AddContentActivity.this, "请输入标题内容！",
						Toast.LENGTH_SHORT).show();
			} else {
				flag = true;
			}
		} else {
			if (content.equals("")) {
				Toast.makeText(AddContentActivity.this, "请输入相关内容！",
						Toast.LENGTH_SHORT).show();
			} else {
				flag = true;
			}
		}
		return flag;
	}

}
