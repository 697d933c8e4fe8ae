/*
 * Shows one exam's scores as a table with a fixed name column and horizontally scrolling score
 * columns that all move together. onCreate reads the exam and class ids from the intent and
 * registers the header scroll view. getScoreDatas then fetches the records off the main thread
 * while a spinner is shown. onPostExecute groups the flat records by student id into allScores,
 * takes the course names from the first group, and calls showScrollView, which fills the header
 * and binds one sorted row per student through ScrollAdapter. Each row's CHScrollView is added to
 * mHScrollViews so that onScrollChanged can move them all to the same offset.
 */
package com.ts.phone.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.util.Util;
import com.ts.phone.view.CHScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HListActivity extends Activity {
	private static final String TAG = "HListActivity";
	/** 当前触摸的滚动view */
	public HorizontalScrollView mTouchView;
	/**
	 * The header and every inflated row register here through addHViews; the last entry supplies
	 * the offset given to each newly added row.
	 */
	protected List<CHScrollView> mHScrollViews = new ArrayList<CHScrollView>();
	private ProgressDialog dg; // Dialog
	private MyApplication app;
	private User myUser;
	private ListView mListView;
	private String e_id,cl_id;
	private List<String> courseList;
	/**
	 * One inner list per student, holding that student's per-course records as returned by the
	 * service; the name, total and ranks are read from the first record of each list.
	 */
	private List<List<Map<String,Object>>> allScores;
	private List<Boolean> columnVisibleList;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hscroll_list);
		app=MyApplication.getInstance();
		app.addActivity(HListActivity.this);
		initData();
		initViews();
	}
	
	private void initData(){
		myUser=app.getUserInfo();
		Bundle bundle=this.getIntent().getExtras();
		e_id=bundle.getString("e_id");
		cl_id=bundle.getString("cl_id");
		courseList=new ArrayList<String>();
		allScores=new ArrayList<List<Map<String,Object>>>();
	}
	
	private void initViews(){
		initDialog();
		CHScrollView headerScroll = (CHScrollView) findViewById(
				R.id.item_scroll_title);
		// The header registers first, while the list is still empty, so addHViews does not touch
		// mListView before it is assigned on the next line.
		addHViews(headerScroll);
		mListView =(ListView)findViewById(R.id.scroll_list);
		getScoreDatas();
	}
	
	/**
	 * 加载ProgressDialog
	 */
	private void initDialog() {
		dg = new ProgressDialog(this);
		dg.setTitle("提示：");
		dg.setMessage("正在获取数据，请稍后...");
		dg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dg.setCancelable(false);
		dg.setMax(100);
	}
	
	/**
	 * 标题标头
	 */
	private void initTitleRow(){
		TextView tv1=(TextView)findViewById(R.id.static_title);
		TextView[] tvArray={
			(TextView)findViewById(R.id.scroll_title_1),
			(TextView)findViewById(R.id.scroll_title_2),
			(TextView)findViewById(R.id.scroll_title_3),
			(TextView)findViewById(R.id.scroll_title_4),
			(TextView)findViewById(R.id.scroll_title_5),
			(TextView)findViewById(R.id.scroll_title_6),
			(TextView)findViewById(R.id.scroll_title_7),
			(TextView)findViewById(R.id.scroll_title_8),	
			(TextView)findViewById(R.id.scroll_title_9),
			(TextView)findViewById(R.id.scroll_title_10),
			(TextView)findViewById(R.id.scroll_title_11),
			(TextView)findViewById(R.id.scroll_title_12),
			};
		//标题处理
		tv1.setText("姓名");
		// Only the first nine courses get a title. With 5 courses ix is 5, so the total and the
		// two rank titles land in slots 5, 6 and 7 right after them; with nine or more they fill
		// slots 9 to 11, the last of the twelve.
		int ix=9;
		if(courseList.size()<9){
			ix=courseList.size();
		}
		for(int i=0;i<ix;i++){
			tvArray[i].setText(courseList.get(i));
		}
		//设置总分,班级排名，年级排名
		tvArray[ix].setText("总分");
		tvArray[ix+1].setText("班级\n排名");
		tvArray[ix+2].setText("年级\n排名");
	}
	
	private void showScrollView(){
		initTitleRow();
		int ix=Math.min(courseList.size(), 9);//标题最多显示9门课程
		List<Map<String,String>> scrollDatas=new ArrayList<Map<String,String>>();
		for(int i=0;i<allScores.size();i++){
			Map<String,String> gdMap=new HashMap<String,String>();
			List<Map<String,Object>> stuScore=allScores.get(i);			
			//设置姓名
			gdMap.put("static_item", FormatUtils.getSoapString(stuScore.get(0).get("s_name")));
			//设置科目分数
			for(int j=0;j<ix;j++){
				// Score j comes from the student's j-th record, so the columns line up with
				// courseList only if each student's records arrive in the same course order as the
				// first student's. A student with fewer records shows 0 in the missing columns.
				if(j<stuScore.size())
					gdMap.put("scroll_item_"+(j+1), FormatUtils.getDoubleNumber(stuScore.get(j).get("cr_score")));
				else{
					gdMap.put("scroll_item_"+(j+1), "0");
				}
			}
			//设置总分,班级排名，年级排名
			gdMap.put("sortKey", FormatUtils.getDoubleNumber(stuScore.get(0).get("score")));
			// The total and ranks follow the last course column, matching the titles set in
			// initTitleRow; with 5 courses they go to scroll_item_6, 7 and 8.
			gdMap.put("scroll_item_"+(ix+1), FormatUtils.getDoubleNumber(stuScore.get(0).get("score")));
			gdMap.put("scroll_item_"+(ix+2), FormatUtils.getSoapString(stuScore.get(0).get("cl_rank")));
			gdMap.put("scroll_item_"+(ix+3), FormatUtils.getSoapString(stuScore.get(0).get("g_rank")));
			
			scrollDatas.add(gdMap);
		}
		
		//排序
		Collections.sort(scrollDatas, new Comparator<Map<String, String>>() {
			// Sorts by total in descending order, so the highest total comes first; equal totals
			// compare as 0 and keep their existing relative order, because Collections.sort is
			// stable.
			public int compare(Map<String, String> o1,
					Map<String, String> o2) {
				double num1=FormatUtils.getSoapDouble(o1.get("sortKey"));
				double num2=FormatUtils.getSoapDouble(o2.get("sortKey"));
				if(num1>num2){
					return -1;
				}else if(num1<num2){
					return 1;
				}else{
					return 0;
				}
			}
		});	
		
		// All twelve scroll columns are bound even when there are fewer courses; keys missing from
		// a row map are looked up as null and passed to FormatUtils.getSoapString in getView.
		SimpleAdapter sa = new ScrollAdapter(this, scrollDatas,
                R.layout.item_hlist, new String[] { "static_item",
                    "scroll_item_1","scroll_item_2","scroll_item_3",
                    "scroll_item_4","scroll_item_5","scroll_item_6","scroll_item_7",
                    "scroll_item_8","scroll_item_9","scroll_item_10",
                    "scroll_item_11","scroll_item_12"}, new int[] {
                        R.id.static_item, R.id.scroll_item_1,
                        R.id.scroll_item_2, R.id.scroll_item_3,R.id.scroll_item_4,
                        R.id.scroll_item_5, R.id.scroll_item_6,
                        R.id.scroll_item_7,R.id.scroll_item_8,
                        R.id.scroll_item_9, R.id.scroll_item_10,
                        R.id.scroll_item_11, R.id.scroll_item_12});
		mListView.setAdapter(sa);
	}
	/**
	 * 自定义适配器
	 */
	class ScrollAdapter extends SimpleAdapter {

        /**
         * The adapter keeps its own references to the constructor arguments because
         * SimpleAdapter's fields are private and getView is replaced here.
         */
        private Context context;

        private List<? extends Map<String, ?>> datas;

        private int res;

        private String[] from;

        private int[] to;

        public ScrollAdapter(Context context, List<? extends Map<String, ?>> data,
                int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            this.datas = data;
            this.res = resource;
            this.from = from;
            this.to = to;
        }

        /**
         * Inflates a row only when no recycled view is given. The new row's scroll view is
         * registered for syncing, and the column views are cached as the tag so that recycled rows
         * skip findViewById. Text is set for every position, recycled or not, with holders[i]
         * filled from key from[i].
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            if (convertView == null) {
                v = LayoutInflater.from(context).inflate(res, null);

                CHScrollView scrollView1 = (CHScrollView) v
                        .findViewById(R.id.item_scroll);
                addHViews(scrollView1);

                View[] views = new View[to.length];
                for (int i = 0; i < to.length; i++) {

                    View tv = v.findViewById(to[i]);
                    tv.setOnClickListener(clickListener);
                    views[i] = tv;
                }
                v.setTag(views);

            } else {
                v = convertView;
            }
            View[] holders = (View[]) v.getTag();

            int len = holders.length;
            for (int i = 0; i < len; i++) {
                ((TextView) holders[i]).setText(FormatUtils.getSoapString(datas.get(position).get(from[i])));
            }
            return v;

        }
    }
	
	/**
	 * Aligns a newly registered scroll view with the offset of the most recently added one. The
	 * scroll is posted through mListView's queue so it runs later on the UI thread, after the row
	 * being built has been handed back to the list.
	 */
	public void addHViews(final CHScrollView hScrollView) {
        if (!mHScrollViews.isEmpty()) {
            int size = mHScrollViews.size();
            CHScrollView scrollView = mHScrollViews.get(size - 1);
            final int scrollX = scrollView.getScrollX();
            // 新加入的行同步到当前的滚动位置
            if (scrollX != 0) {
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        hScrollView.scrollTo(scrollX, 0);
                    }
                });
            }
        }
        mHScrollViews.add(hScrollView);
    }
	
	protected View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };
	
	/**
	 * Moves every registered scroll view except mTouchView to offset l, so the header and rows
	 * stay aligned; skipping mTouchView keeps the view being dragged from being scrolled again by
	 * its own callback.
	 */
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
        for (CHScrollView scrollView : mHScrollViews) {
            // 防止重复滑动
            if (mTouchView != scrollView)
                scrollView.smoothScrollTo(l, t);
        }
    }
	
	/**
	 * 加载成绩
	 */
	private void getScoreDatas(){
		// Only the service call runs in doInBackground. The dialog is shown before it and
		// dismissed after it, and every list and view update happens in onPostExecute on the UI
		// thread.
		new AsyncTask<Void, Void, Void>() {
			List<Map<String, Object>> lts=new ArrayList<Map<String, Object>>();
			
			@Override
			protected void onPreExecute() {
				dg.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils uti = new SoapUtils();
				// User type 1 asks for the class passed in the intent with an empty student id;
				// any other type asks for the user's own class and own id.
				if(myUser.getUserType()==1){
					lts = uti.get("getStuExamScores",myUser.getCampusID(), e_id,cl_id,"");
				}else{
					lts = uti.get("getStuExamScores",myUser.getCampusID(), e_id,myUser.getCl_id(),myUser.getUserMyId());
				}
					
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dg.dismiss();
				if (lts.size() > 0) {
					//添加成绩
					//按照考试学生分组
					Map<String,String> group=new HashMap<String,String>();
					// Collects the distinct s_myid values; the map values are empty placeholders.
					// HashMap iteration order puts students in no set order until the sort in
					// showScrollView.
					for(int i=0;i<lts.size();i++){
						group.put(lts.get(i).get("s_myid").toString(), "");
					}
					//迭代
					for (Map.Entry<String, String> entry : group.entrySet()) {
						//某个同学的成绩
						List<Map<String,Object>> stuScore=new ArrayList<Map<String,Object>>();
						String s_myid=entry.getKey();
						// Scans all records once per student, so 40 students with 9 courses each
						// (360 records) means 40 × 360 = 14400 comparisons.
						for(int j=0;j<lts.size();j++){
							String s_my=lts.get(j).get("s_myid").toString();
							if(s_myid.equals(s_my)){
								stuScore.add(lts.get(j));
							}
						}
						allScores.add(stuScore);
					}
					//设置课程名称
					for(int i=0;i<allScores.get(0).size();i++){
						// Course names and their order are taken from the first student's group
						// only.
						courseList.add(allScores.get(0).get(i).get("cr_name").toString());
					}
					Log.d(TAG, "courseList:"+courseList.toString());
					showScrollView();
				}else {
					Util.t(HListActivity.this, "成绩暂未录入，请联系相关人员录入本次考试成绩!");
					// When no records come back, the activity shows a message and closes itself.
					HListActivity.this.finish();
				}
			}
		}.execute();
	}
}
