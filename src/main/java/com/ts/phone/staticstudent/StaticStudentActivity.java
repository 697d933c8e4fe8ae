/*
 * Shows per-class boy and girl counts for a chosen semester, with a spinner to switch semesters.
 * onCreate runs initData and then initView, which builds the list, the spinner listener and the
 * presenter, and then asks the presenter for semesters. The presenter answers through
 * onGetDataSpinner, which fills the spinner and selects the user's current semester. Each
 * selection clears the list and requests that semester's rows, which come back through
 * onGetDataList. The list view's adapter and the activity share one dataList instance, which is
 * only cleared and refilled, never reassigned.
 */
package com.ts.phone.staticstudent;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.staticstudent.presenter.IStaticStudentPresenter;
import com.ts.phone.staticstudent.presenter.StaticStudentPresenterCompl;
import com.ts.phone.staticstudent.view.IStaticStudentView;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StaticStudentActivity extends Activity implements IStaticStudentView {
    private ActionBar actionBar;
    private MyApplication app;
    private User myUser;
    private IStaticStudentPresenter presenter;
    private Spinner semesterSp;
    private PullToRefreshListView mPullToRefreshListView;
    private MyAdapter adapter;
    /**
     * Backing list shared with the adapter; mutate it in place and notify, or the adapter keeps
     * showing a stale list.
     */
    private List<Map<String, Object>> dataList;
    /**
     * Inflated empty view, shown over the list while a semester loads and when it has no rows.
     */
    private View loadingView;
    private int selectedSsid;

    /**
     * Raw semester rows from the presenter; spinner positions index straight into this list
     * because initSpinner builds the names in the same order.
     */
    private List<Map<String, Object>> semesterData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staticstudent);
        app = MyApplication.getInstance();
        app.addActivity(this);
        // initData must run first, since the adapter and presenter built in initView use dataList
        // and myUser.
        initData();
        initView();

    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onGetDataSpinner(List<Map<String, Object>> spinnerData) {
        // Stored before initSpinner reads it, and kept so the selection listener can map a
        // position back to a semester id.
        semesterData = spinnerData;
        initSpinner();
    }

    @Override
    public void onGetDataList(List<Map<String, Object>> datas) {
        // Non-empty results replace the rows in place; a null or empty result leaves the list as
        // the selection listener cleared it, hides the loading view and shows a toast suggesting
        // another semester.
        if(datas!=null&&datas.size()>0){
            dataList.clear();
            dataList.addAll(datas);
            adapter.notifyDataSetChanged();
        }else{
            loadingView.setVisibility(View.GONE);
            Util.t(this,"本学期暂无数据，可切换其它学期查看！");
        }

    }

    private void initData(){
        myUser = app.getUserInfo();
        dataList = new ArrayList<Map<String, Object>>();
    }
    private void initView(){
        initCustomActionBar();
        semesterSp = (Spinner) findViewById(R.id.stu_semeter_sp);
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // Pull gestures are switched off; the widget serves only as a list that can take an empty
        // view.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        ViewGroup tabcontainer  = (ViewGroup) findViewById(R.id.layout_staticstudent);
        // Inflated with the container only for layout params (attach false), then added explicitly
        // below with full-size, centered params.
        loadingView = LayoutInflater.from(StaticStudentActivity.this).inflate(R.layout.item_empty_view,tabcontainer,false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);//将loading文字显著的居于父值的中央
        tabcontainer.addView(loadingView,params);
        // The same view doubles as the list's empty view, so it stands in for the list whenever
        // the adapter has no rows.
        mPullToRefreshListView.setEmptyView(loadingView);
        adapter = new MyAdapter(StaticStudentActivity.this, dataList);
        mPullToRefreshListView.setAdapter(adapter);
        // Listener and presenter are both ready before loadSemeters starts the chain: semesters
        // arrive, initSpinner selects one, and the listener asks the presenter for its rows.
        initSpClickListener();
        presenter = new StaticStudentPresenterCompl(this,this,myUser);
        presenter.loadSemeters();

    }
    private void initCustomActionBar() {
        actionBar=getActionBar();//获取系统actionBar
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);//设置自定义显示(应用程序icon左边的标题)
        actionBar.setDisplayShowCustomEnabled(true);//设置actionBar可以自定义标题
        actionBar.setCustomView(R.layout.top_center_back_bar);//自定义标题布局
        TextView titleTv=(TextView) actionBar.getCustomView().findViewById(R.id.tv_tbb_title);
        String title=getResources().getString(R.string.title_activity_staticstudent);
        titleTv.setText(title);
        Button backBtn=(Button) actionBar.getCustomView().findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticStudentActivity.this.finish();
            }
        });

    }
    private void initSpClickListener() {
        semesterSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes semesterData directly because nameList was built from it in the
                // same order.
                selectedSsid = FormatUtils.getSoapInt(semesterData.get(position).get("ss_id"));
                // Show the loading view and empty the list first so the previous semester's rows
                // don't linger while the new request runs.
                loadingView.setVisibility(View.VISIBLE);
                dataList.clear();
                adapter.notifyDataSetChanged();
                presenter.loadStaticDatas(selectedSsid);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    private void initSpinner(){

        List<String> nameList = new ArrayList<String>();
        // Falls back to the first semester when none matches the user's semester id; if several
        // match, the last one wins.
        int curSemesterIndex = 0;

        for(int i = 0;i < semesterData.size();i++){
            String ss_id = FormatUtils.getSoapString(semesterData.get(i).get("ss_id"));
            // Ids are compared as strings after converting the raw value with getSoapString.
            if(ss_id.equals(myUser.getSsid()))
                curSemesterIndex = i;
            String name = FormatUtils.getSoapString(semesterData.get(i).get("ss_name"));
            nameList.add(name);
        }

        setSpinnerAdapter(nameList, semesterSp);
        // Selecting the item fires the listener, which loads that semester's rows.
        semesterSp.setSelection(curSemesterIndex);
    }

    private void setSpinnerAdapter(List<String> list,Spinner spin) {

        ArrayAdapter<String> spAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(spAdapter);
    }
    /**
     * Adapter over the shared dataList that inflates and binds each row itself; the layout id 0
     * and null from/to mappings passed to SimpleAdapter go unused because getView is fully
     * overridden, while SimpleAdapter still supplies getCount and getItem from the same list.
     */
    class MyAdapter extends SimpleAdapter{
        private Context context;
        private List<Map<String, Object>> data;
        private ViewHolder viewHolder;
        public MyAdapter(Context context, List<Map<String, Object>> data) {
            super(context, data, 0, null, null);
            this.context=context;
            this. data=data;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows inflate the layout and cache their five text views in a ViewHolder tag;
            // recycled rows reuse that holder instead of looking the views up again.
            if(convertView==null){
                viewHolder=new ViewHolder();
                convertView=LayoutInflater.from(context).inflate(R.layout.item_stu_static, parent,false);
                viewHolder.stuGradeTv=(TextView) convertView.findViewById(R.id.stu_grade);
                viewHolder.stuClasstabTv=(TextView) convertView.findViewById(R.id.stu_classtab);
                viewHolder.stuBoyTv=(TextView) convertView.findViewById(R.id.stu_boy);
                viewHolder.stuGirlTv=(TextView) convertView.findViewById(R.id.stu_girl);
                viewHolder.stuSumTv=(TextView) convertView.findViewById(R.id.stu_sum);
                convertView.setTag(viewHolder);
            }else{
                viewHolder=(ViewHolder) convertView.getTag();
            }
            Map<String, Object>map= data.get(position);
            String g_name = FormatUtils.getSoapString(map.get("g_name"));
            // The grand-total row added by the presenter carries this name and gets red; subtotal
            // rows have no g_name key, and rows whose grade name is empty get green.
            if("总计".equals(g_name)){
                viewHolder.stuGradeTv.setBackgroundColor(Color.RED);
                viewHolder.stuClasstabTv.setBackgroundColor(Color.RED);
                viewHolder.stuBoyTv.setBackgroundColor(Color.RED);
                viewHolder.stuGirlTv.setBackgroundColor(Color.RED);
                viewHolder.stuSumTv.setBackgroundColor(Color.RED);
            }else if("".equals(g_name)){
                viewHolder.stuGradeTv.setBackgroundColor(Color.GREEN);
                viewHolder.stuClasstabTv.setBackgroundColor(Color.GREEN);
                viewHolder.stuBoyTv.setBackgroundColor(Color.GREEN);
                viewHolder.stuGirlTv.setBackgroundColor(Color.GREEN);
                viewHolder.stuSumTv.setBackgroundColor(Color.GREEN);
            }
            else{
                // Ordinary rows must reset to transparent, because a recycled view may still carry
                // a red or green background from a total row.
                viewHolder.stuGradeTv.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.stuClasstabTv.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.stuBoyTv.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.stuGirlTv.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.stuSumTv.setBackgroundColor(Color.TRANSPARENT);
            }

            viewHolder.stuGradeTv.setText(FormatUtils.getSoapString(map.get("g_name")));
            viewHolder.stuClasstabTv.setText(FormatUtils.getSoapString(map.get("cl_name")));
            viewHolder.stuBoyTv.setText(FormatUtils.getSoapString(map.get("m")));
            viewHolder.stuGirlTv.setText(FormatUtils.getSoapString(map.get("w")));
            // Total is computed here from the two counts, e.g. m 20 and w 18 give 38, rather than
            // read from the row.
            int stuSumCount = FormatUtils.getSoapInt(map.get("m"))+FormatUtils.getSoapInt(map.get("w"));
            // Concatenating to a String avoids setText(int), which would treat the number as a
            // resource id.
            viewHolder.stuSumTv.setText(""+stuSumCount);
            return convertView;
        }
    }
    /**
     * Holds one row's five text views; stored as the row view's tag.
     */
    static class ViewHolder{
        TextView stuGradeTv;
        TextView stuClasstabTv;
        TextView stuBoyTv;
        TextView stuGirlTv;
        TextView stuSumTv;
    }
}
