/*
 * Loads a class's exam-warning rows from a SOAP service and renders each one as a four-cell row in
 * a TableLayout, under a caption naming the exam. onCreate sets up the title bar and the progress
 * dialog, reads the class id when the user type is 1, and starts getData. The SOAP call is made
 * only for user type 1. For any other user the result list stays empty, so the failure toast is
 * shown. New cells copy their layout from the table's first row, which acts as a header template.
 */
package com.ts.phone.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 显示：最近一次考试名、学生成绩预警及排名变化情况
 */
public class ExamWarnList extends Activity implements View.OnClickListener {
	private ProgressDialog dg;
	private ImageView back;
	private MyApplication app;
	private ImageView refreshIv;
	private TableLayout mTab;
	/**
	 * Set from the intent only for user type 1. Otherwise it stays null, and no request uses it.
	 */
	private String mCl_id;
	private TextView lastExamTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.examwarn_list);
		// 这里使用TableLayout
		mTab = (TableLayout) findViewById(R.id.examwarn_content);
		TextView title = (TextView) findViewById(R.id.clszuoye_head_title);
		back = (ImageView) findViewById(R.id.clszuoye_back);
		refreshIv = (ImageView) findViewById(R.id.clszuoye_head_refresh);
		lastExamTv = (TextView) findViewById(R.id.last_exam);

		back.setOnClickListener(this);
		refreshIv.setVisibility(View.GONE);
		title.setText("成绩预警列表");

		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在获取数据，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
		dg.setMax(100);

		app = MyApplication.getInstance();
		app.addActivity(this);
		
		// 老师需要从intent中获取班级编号
		if (1 == app.getUserInfo().getUserType()) {
			mCl_id = getIntent().getStringExtra("cl_id");
		}
		
		getData();
	}

	private void getData() {
		new AsyncTask<Void, Void, Void>() {
			// Starts empty, so when no request is made onPostExecute takes the empty branch.
			List<Map<String, Object>> lts = new ArrayList<Map<String, Object>>();

			@Override
			protected void onPreExecute() {
				dg.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils uti = new SoapUtils();
				if (1 == app.getUserInfo().getUserType()) {
					// The request sends the school id plus the class id from the intent.
					lts = uti.get("getClsExamWarning",
							app.getUserInfo().getSchoolID(), mCl_id);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dg.dismiss();
				if (lts.size() > 0) {
					// 将数据显示在TableLayout中
					String lastExamName = "最近一次考试：" + FormatUtils.getSoapString(lts.get(0).get("e_name"));
					lastExamTv.setText(lastExamName);
					lastExamTv.setVisibility(View.VISIBLE);
					
					// The table's first child is the template row. Data rows are appended after
					// it, so the header stays on top.
					TableRow tr = (TableRow) mTab.getChildAt(0);
					for (int i = 0; i < lts.size(); i++) {
						TableRow newRow = new TableRow(ExamWarnList.this);
						// 设置新建TableRow的LayoutParam
						newRow.setLayoutParams(tr.getLayoutParams());
						for (int j = 0; j < 4; j++) {
							// 新建TextView并设置TextView的相关属性
							TextView tv = new TextView(ExamWarnList.this);
							tv.setTextSize(16);
							// 使tv的LayoutParams和tr第j个子视图的layoutParams一样
							// 获取第一行的第j个单元格
							TextView tvInTr = (TextView) tr.getChildAt(j);
							tv.setLayoutParams(tvInTr.getLayoutParams());
							tv.setWidth(tvInTr.getWidth());
							tv.setGravity(Gravity.CENTER);

							// 将相关数据添加到TextView中
							if (j == 0) {
								// s_id is padded to a fixed length by getStaticLengthStr, using
								// the user's login length. A non-numeric login length makes
								// parseInt throw.
								tv.setText(FormatUtils.getStaticLengthStr(
										FormatUtils.getSoapLong(lts.get(i).get("s_id")), 
										Integer.parseInt(app.getUserInfo().getSloginlen())));
							} else if (j == 1) {
								tv.setText(lts.get(i).get("s_name").toString());
							} else if (j == 2) {//将解读的包含“0(正常),1(轻微),2(普通),3(严重)”参数写成“正常，轻微，普通或严重”的形式
								// Only "0", "1" and "2" have their own labels. Any other value,
								// including an unexpected code, is shown as a severe warning.
								String warn = lts.get(i).get("ew_type").toString();
								if ("0".equals(warn)) {
									tv.setText("正常");
								} else if ("1".equals(warn)) {
									tv.setText("轻微预警");
								} else if ("2".equals(warn)) {
									tv.setText("普通预警");
								} else {
									tv.setText("严重预警");
								}
								
							} else if (j == 3) {
								// The rank change is shown exactly as the service sent it.
								tv.setText(lts.get(i).get("rankChange").toString());
							}
							// 将tv添加到newRow中
							newRow.addView(tv);
						}
						// 将newRow添加到TableLayout中
						mTab.addView(newRow);
					}
				} else {
					// On an empty result the caption is hidden, and the template row remains the
					// table's only row.
					lastExamTv.setVisibility(View.GONE);
					Util.t(ExamWarnList.this, "数据获取失败!");
				}

			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clszuoye_back:
			finish();
			break;
		}
	}
}
