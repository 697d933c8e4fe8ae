/*
 * Shows one question with its answers and lets the user rate each answer. The question's fields
 * arrive as string extras, fill a header view, and that header is put on top of the answer list.
 * The answers are fetched in the background through a SOAP call and bound by AnswerAdapter. The
 * rating buttons on each row call addEvalution, which sends the rating and makes that row's
 * buttons unclickable if it succeeds. The add-answer button opens AddAnswer for a result, and a
 * matching result reloads the answers. Attached pictures are shown in grids, and tapping one opens
 * ImagePagerActivity at that picture.
 */
package com.ts.phone.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.util.Util;
import com.ts.phone.view.ExpandListView;
import com.ts.phone.view.MyGridView;
import com.ts.phone.view.RoundImageView;

import java.util.List;
import java.util.Map;

public class QuestionDetail extends Activity implements OnClickListener {
	
	private ExpandListView listView;
	/**
	 * Inflated once in onCreate and reused on every reload. loadDetail adds it to the list only
	 * while the list has no header views.
	 */
	private View header;
	private Button addAnswer;
	
	/**
	 * One dialog is shared by loadDetail and addEvalution. addEvalution replaces its message, and
	 * loadDetail never sets it back.
	 */
	private ProgressDialog pd;
	private MyApplication app;
	/**
	 * Shared by all rating tasks, which lock on it. addEvalution reads getError from it after the
	 * call. loadDetail creates its own local SoapUtils instead.
	 */
	private SoapUtils utils = new SoapUtils();
	
	/**
	 * The question fields are kept so onClick can pass them on to AddAnswer unchanged.
	 */
	private String title;
	private String time;
	
	private String count;
	private String content;
	private int qID;
	private int subjectid;
	private String qPic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_detail);
		
		listView = (ExpandListView) findViewById(R.id.answers);
		// Must run before any adapter calls ImageLoader.getInstance().displayImage.
		Util.initImageLoader(this);
		
		ImageView back = (ImageView) findViewById(R.id.header_back);
		back.setOnClickListener(this);
		
		TextView title = (TextView) findViewById(R.id.header_title);
		
		addAnswer = (Button) findViewById(R.id.question_add_answer);
		addAnswer.setOnClickListener(this);
		
		title.setText("问题详情");
		
		pd = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		pd.setMessage("正在请求数据");
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		// The title feature is requested on the dialog's window before the dialog is ever shown.
		pd.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		app = MyApplication.getInstance();
		
		header = LayoutInflater.from(this).inflate(R.layout.question_list_head, null);
		// initQuestionDetail must run before loadDetail, because it sets qID, which the background
		// query sends.
		initQuestionDetail();
		loadDetail();
	}
	
	private void initQuestionDetail() {
		title = getIntent().getStringExtra("title");
		time = getIntent().getStringExtra("time");
		content = getIntent().getStringExtra("content");
		count = getIntent().getStringExtra("count");
		TextView question_title = (TextView) header.findViewById(R.id.question_title);
		question_title.setText(title);
		TextView question_time = (TextView) header.findViewById(R.id.question_time);
		question_time.setText(time);
		WebView question_content = (WebView) header.findViewById(R.id.question_content);
		question_content.loadData(content, "text/html;charset=UTF-8", null);
		TextView question_answer_count = (TextView) header.findViewById(R.id.question_answer_count);
		// A count extra of "3" is shown as "3回答".
		question_answer_count.setText(count + "回答");
		
		// Integer.valueOf throws NumberFormatException if the qID or subjectid extra is missing or
		// not numeric, so the activity fails in onCreate.
		qID = Integer.valueOf(getIntent().getStringExtra("qID"));
		subjectid = Integer.valueOf(getIntent().getStringExtra("subjectid"));
		qPic = getIntent().getStringExtra("qpic");
		MyGridView question_extra_photo = (MyGridView) header.findViewById(R.id.question_extra_photo);
		// A qpic value that is empty or only whitespace hides the photo grid. trim() requires the
		// extra to be present.
		if("".equals(qPic.trim())) {
			question_extra_photo.setVisibility(View.GONE);
		} else {
			// A value of "a.jpg;b.jpg" becomes two entries, each prefixed with WEBPLAT_URL, and
			// these are shared by the grid and its click handler.
			String[] photos = qPic.split(";");
			for(int i = 0; i < photos.length; i++) {
				photos[i] = ConstantData.WEBPLAT_URL + photos[i];
			}
			ImageAdapter adapter = new ImageAdapter(this,photos);
			question_extra_photo.setAdapter(adapter);
			//为GridView设置监听器
			
			question_extra_photo.setOnItemClickListener(new GridItemOnClick(photos));
		}
	}
	
	private void loadDetail() {
		new AsyncTask<Void, Void, Void>(){
			// Written in doInBackground and read in onPostExecute on the UI thread.
			List<Map<String,Object>> mList;
			@Override
			protected void onPreExecute() {
				pd.show();
			}
			@Override
			protected Void doInBackground(Void... params) {
				SoapUtils utils = new SoapUtils();
				Log.d("QuestionDetail", "qId:"+qID);
				// Queries the answers for qID, sending the current user's id and type.
				mList = utils.get("getAllAnswers",app.getUserInfo().getUserMyId(),app.getUserInfo().getUserType(),qID);
				Log.d("QuestionDetail", "mList:"+mList);
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				pd.dismiss();
				// Both branches do the same work, so an empty answer list still shows the question
				// header above an empty adapter.
				if(mList.size() > 0) {
					// The guard matters on reloads from onActivityResult, which would otherwise
					// stack a second copy of the header.
					if(listView.getHeaderViewsCount() == 0){
						listView.addHeaderView(header);
					}
					// Each load builds a new adapter that replaces the previous one.
					AnswerAdapter adapter = new AnswerAdapter(mList,QuestionDetail.this);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}else{
					if(listView.getHeaderViewsCount() == 0){
						listView.addHeaderView(header);
					}
					AnswerAdapter adapter = new AnswerAdapter(mList,QuestionDetail.this);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}
	
	/**
	 * Sums the measured height of every item and adds one divider between each pair. For example,
	 * 3 items of 100 px with a 2 px divider give 300 + 2×2 = 304. It also sets 10 px margins, so
	 * the list's layout params must be MarginLayoutParams or the cast throws.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            int len = listAdapter.getCount();
            for (int i = 0; i < len; i++) {
                View listItem = listAdapter.getView(i, null, listView);
                // A spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so each item takes its own
                // natural size.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight
                    + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            ((MarginLayoutParams) params).setMargins(10, 10, 10, 10);
            listView.setLayoutParams(params);
        }
    }
	
	/**
	 * Stored as the row view's tag so a recycled row can reach its child views without
	 * findViewById.
	 */
	class ViewHolder{
		TextView name;//姓名
		TextView time;//时间
		WebView content;
		RoundImageView photo;//头像
		Button verygood;//十分满意
		Button good;//非常满意
		Button common;//一般
		MyGridView gridView;
		TextView isOnduty;//是否是值班医生
	}
	
	/**
	 * Binds one answer map per row, using the keys myName, aTime, aContent, myPhoto, isOnDuty,
	 * isRead, aID and aPic.
	 */
	private class AnswerAdapter extends BaseAdapter{
		
		private List<Map<String, Object>> list;
		private Context context;
		
		public AnswerAdapter(List<Map<String, Object>> list,Context context){
			this.list = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated and bound. A recycled row is bound again, and first every
			// state the earlier binding may have changed is reset: photo, duty label visibility,
			// button listeners and grid visibility.
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.question_detail_item, null);
				
				ViewHolder holder = new ViewHolder();
				
				holder.name = (TextView) convertView.findViewById(R.id.answer_name);
				Object o;
				o=list.get(position).get("myName");
				if(o!=null){
					holder.name.setText(o.toString());
				}else{
					holder.name.setText("");
				}
				o = list.get(position).get("aTime");
				holder.time = (TextView) convertView.findViewById(R.id.answer_time);
				if(o!=null){
					holder.time.setText(o.toString());
				}else{
					holder.time.setText("");
				}
				o = list.get(position).get("aContent");
				holder.content = (WebView) convertView.findViewById(R.id.answer_content);
				holder.content.getSettings().setDefaultTextEncodingName("utf-8");
				if(o!=null){
		    		holder.content.loadData(o.toString(),"text/html; charset=UTF-8", null);
				}else{
					holder.content.loadData("","text/html; charset=UTF-8", null);
				}
				
				o = list.get(position).get("myPhoto");
				holder.photo = (RoundImageView) convertView.findViewById(R.id.answer_photo);
				if(o!=null){
					ImageLoader.getInstance().displayImage(ConstantData.WEBPLAT_URL+o, holder.photo);
				}
				
				holder.isOnduty = (TextView) convertView.findViewById(R.id.isOnduty);
				o = list.get(position).get("isOnDuty");
				Log.d("QuestionDetail", "isOnduty:"+o);
				if(o!=null){
					// A flag of 0 hides the duty label with INVISIBLE, which keeps its space. Any
					// other number leaves the label shown.
					int flag = Integer.valueOf(o.toString());
					if(flag==0){
						holder.isOnduty.setVisibility(View.INVISIBLE);
					}
				}
				
				holder.verygood = (Button) convertView.findViewById(R.id.very_good);
				holder.good = (Button) convertView.findViewById(R.id.good);
				holder.common = (Button) convertView.findViewById(R.id.common);
				
				final Button butVery = holder.verygood;
				final Button butGood = holder.good;
				final Button butCom = holder.common;
				
				// Listeners are set only when isRead is present. Then aID must also be present and
				// numeric, or parsing throws.
				o = list.get(position).get("isRead");
				if(o!=null){
					final int isRead = Integer.valueOf(o.toString());
					Object aId = list.get(position).get("aID");
					final int aID = Integer.valueOf(aId.toString());
					OnClickListener click = new OnClickListener() {
						public void onClick(View v) {
							// isRead 1 only shows an "already rated" toast, and 0 sends a rating.
							// Since isRead is captured when the row is bound, it stays 0 after a
							// rating until the list reloads.
							if(isRead==1){
							    	Util.t(context, "您已评价过!");
							}else if(isRead==0){
								switch (v.getId()) {
								case R.id.very_good:
									// The rating codes sent are 1 for very good, 2 for good and 4
									// for common.
									addEvalution(butVery,butGood,butCom,aID,app.getUserInfo().getUserMyId(),app.getUserInfo().getUserType(),1);
									break;
								case R.id.good:
									addEvalution(butVery,butGood,butCom,aID,app.getUserInfo().getUserMyId(),app.getUserInfo().getUserType(),2);
									break;
								case R.id.common:
									addEvalution(butVery,butGood,butCom,aID,app.getUserInfo().getUserMyId(),app.getUserInfo().getUserType(),4);
									break;
								}
							}
						}
					};
					holder.verygood.setOnClickListener(click);
					holder.good.setOnClickListener(click);
					holder.common.setOnClickListener(click);
				}
				
				holder.gridView = (MyGridView) convertView.findViewById(R.id.answer_extra_photo);
				o = list.get(position).get("aPic");
				
				// Compares the raw map value with an empty string before splitting. The split and
				// prefix steps work as they do for the question's pictures.
				if(o!=null&&!o.equals("")){
					String[] urls = o.toString().split(";");
					String[] urls2 = new String[urls.length];
					for(int j = 0; j<urls.length;j++){
						urls2[j]=ConstantData.WEBPLAT_URL+urls[j];
					}
					Log.d("QuestionDetail", "urls:" + urls);
					ImageAdapter adapter = new ImageAdapter(QuestionDetail.this,urls2);
					holder.gridView.setAdapter(adapter);
					//为GridView设置监听器
					holder.gridView.setOnItemClickListener(new GridItemOnClick(urls2));
				}else{
					holder.gridView.setVisibility(View.GONE);
				}
				
				convertView.setTag(holder);
			}else{
				ViewHolder holder = (ViewHolder) convertView.getTag();
				Object o;
				o=list.get(position).get("myName");
				if(o!=null){
					holder.name.setText(o.toString());
				}else{
					holder.name.setText("");
				}
				o = list.get(position).get("aTime");
				if(o!=null){
					holder.time.setText(o.toString());
				}else{
					holder.time.setText("");
				}
				o = list.get(position).get("aContent");
				holder.content.getSettings().setDefaultTextEncodingName("utf-8");
				if(o!=null){
		    		holder.content.loadData(o.toString(),"text/html; charset=UTF-8", null);
				}else{
					holder.content.loadData("","text/html; charset=UTF-8", null);
				}
				
				o = list.get(position).get("myPhoto");
				// Puts the default face back first, so a recycled row shows neither the previous
				// answerer's photo nor a stale one while the new photo loads or when there is
				// none.
				holder.photo.setImageResource(R.drawable.default_face);
				if(o!=null){
					ImageLoader.getInstance().displayImage(ConstantData.WEBPLAT_URL+o, holder.photo);
				}
				
				o = list.get(position).get("isOnDuty");
				Log.d("QuestionDetail", "isOnduty:"+o);
				// Made visible again, because the row's previous answer may have hidden it.
				holder.isOnduty.setVisibility(View.VISIBLE);
				if(o!=null){
					int flag = Integer.valueOf(o.toString());
					Log.d("QuestionDetail", "flag:"+flag);
					if(flag==0){
						holder.isOnduty.setVisibility(View.INVISIBLE);
					}
				}
				
				holder.verygood = (Button) convertView.findViewById(R.id.very_good);
				holder.good = (Button) convertView.findViewById(R.id.good);
				holder.common = (Button) convertView.findViewById(R.id.common);
				
				final Button butVery = holder.verygood;
				final Button butGood = holder.good;
				final Button butCom = holder.common;
				// Cleared so that a row whose new answer has no isRead does not keep the old
				// answer's listener and its aID.
				holder.verygood.setOnClickListener(null);
				holder.good.setOnClickListener(null);
				holder.common.setOnClickListener(null);
				
				o = list.get(position).get("isRead");
				if(o!=null){
					final int isRead = Integer.valueOf(o.toString());
					
					Object aId = list.get(position).get("aID");
					final int aID = Integer.valueOf(aId.toString());
					OnClickListener click = new OnClickListener() {
						public void onClick(View v) {
							if(isRead==1){
							    	Util.t(context, "您已评价过!");
							}else if(isRead==0){
								switch (v.getId()) {
								case R.id.very_good:
									addEvalution(butVery,butGood,butCom,aID,app.getUserInfo().getUserMyId(),app.getUserInfo().getUserType(),1);
									break;
								case R.id.good:
									addEvalution(butVery,butGood,butCom,aID,app.getUserInfo().getUserMyId(),app.getUserInfo().getUserType(),2);
									break;
								case R.id.common:
									addEvalution(butVery,butGood,butCom,aID,app.getUserInfo().getUserMyId(),app.getUserInfo().getUserType(),4);
									break;
								}
							}
						}
					};
					holder.verygood.setOnClickListener(click);
					holder.good.setOnClickListener(click);
					holder.common.setOnClickListener(click);
				}
				
				o = list.get(position).get("aPic");
				// Made visible again, because a previous binding may have set the grid to GONE.
				holder.gridView.setVisibility(View.VISIBLE);
				if(o!=null&&!o.equals("")){
					String[] urls = o.toString().split(";");
					String[] urls2 = new String[urls.length];
					for(int j = 0; j<urls.length;j++){
						urls2[j]=ConstantData.WEBPLAT_URL+urls[j];
					}
					Log.d("QuestionDetail", "urls:" + urls);
					ImageAdapter adapter = new ImageAdapter(QuestionDetail.this,urls2);
					holder.gridView.setAdapter(adapter);
					//为GridView设置监听器
					holder.gridView.setOnItemClickListener(new GridItemOnClick(urls2));
					adapter.notifyDataSetChanged();
				}else{
					holder.gridView.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
		
	}
	
	/**
	 * Sends one rating in the background. If it succeeds, the three buttons passed from that row
	 * are made unclickable. On a load failure they stay clickable, so the user can try again.
	 */
	private void addEvalution(final Button verry,final Button good,final Button com,final int aID,final long myID,final int myType,final int eval){
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				pd.setMessage("评价中,请稍后...");
				pd.show();
			}
			@Override
			protected Void doInBackground(Void... params) {
				// The lock stops concurrent rating tasks from overlapping calls on the shared
				// utils. getError is read later, outside the lock.
				synchronized(utils){
					utils.handlerInfo("addEvaluation", aID, myID, myType, eval);
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// Only EC_LOAD_FAILURE counts as a failure here. Any other error state is reported
				// as a completed rating.
				if (utils.getError() == SoapUtils.EC_LOAD_FAILURE) { // 评价未送达,可再评价
					pd.dismiss();
					Util.t(QuestionDetail.this, "评价失败，请检查网络！");
					return;
				}
				verry.setClickable(false);
				good.setClickable(false);
				com.setClickable(false);
				pd.dismiss();
				Util.t(QuestionDetail.this, "评价完成");
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			this.finish();
			break;
		case R.id.question_add_answer:
			Intent intent = new Intent(this, AddAnswer.class);
			intent.putExtra("subjectid", subjectid);
			intent.putExtra("qID", qID);
			intent.putExtra("title", title);
			intent.putExtra("time", time);
			intent.putExtra("content", content);
			intent.putExtra("count", count);
			intent.putExtra("qpic", qPic);
			// Request code 2 is the one onActivityResult checks.
			this.startActivityForResult(intent, 2);
			break;
		default:
			break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both codes must be 2. Only the answers reload, and the header keeps the count text it
		// got from the original intent.
		if(requestCode == 2 && resultCode == 2) {
			loadDetail();
		}
	}
	/**
	 * Backs each picture grid with an array of full URLs, inflating a new ImageView for every
	 * position without recycling.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private DisplayImageOptions options;
		ImageLoader imageLoader;
		private String[] urls;
		
		public ImageAdapter(Context c,String[] urls) {
			this.mContext = c;
			this.urls = urls;
			// Shows damaged_pic for an empty URI or a failed load, caches in memory and on disk,
			// and clears the view before loading. RGB_565 uses 2 bytes per pixel instead of the 4
			// of ARGB_8888. Images fade in over 300 ms.
			options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.damaged_pic)
					.showImageOnFail(R.drawable.damaged_pic).cacheInMemory(true)
					.cacheOnDisk(true).resetViewBeforeLoading(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new FadeInBitmapDisplayer(300)).build();
					imageLoader = ImageLoader.getInstance();
		}
		//返回Item的数量
		@Override
		public int getCount() {
			return urls.length;
		}
		//返回Item所绑定的对象
		@Override
		public Object getItem(int position) {
			return urls[position];
		}
		//返回Item的ID
		@Override
		public long getItemId(int position) {
			return position;
		}
		//返回Item要显示的View对象
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			/* 声明并实例化一个ImageView对象 */
			ImageView imageView = (ImageView) LayoutInflater.from(
					mContext).inflate(R.layout.image_item, parent, false);
			// The view is tagged with its URL.
			imageView.setTag(urls[position]);
			imageLoader.displayImage(urls[position], imageView, options);
			/* 返回该ImageView对象用于显示 */
			return imageView;
		}
	}
	
	/**
	 * Holds the same URL array as the grid it listens to, so the tapped position indexes straight
	 * into it.
	 */
	private class GridItemOnClick implements OnItemClickListener {
		private String[] images;
		public GridItemOnClick(String[] images){
			this.images = images;
		}
		/**
		 * 打开新的Activity，从点击的position开始显示图片
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent();
			intent.setClass(QuestionDetail.this, ImagePagerActivity.class);
			Bundle b = new Bundle();
			// The viewer gets every picture under "images" and the tapped index under "position",
			// so it starts at the picture that was tapped.
			b.putStringArray("images", images);
			b.putInt("position", position);
			intent.putExtras(b);
			startActivity(intent);
		}
	}
	
}
