/*
 * Shows a list of roles, one row each, with the role name and a grid of module tiles, and sends a
 * tapped tile to the right screen. goModActivity routes on the tile's activity-name string. It
 * either starts a screen at once, opens an action sheet of fixed choices, or first runs an
 * AsyncTask that fetches classes or exams over SOAP and lists them in a sheet. Each loader stores
 * its result list and a click type in fields before showing its sheet, and that sheet's listener
 * reads those fields to build the Intent. One shared ProgressDialog covers every fetch.
 */
package com.ts.phone.home.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.activity.ClassSchedule;
import com.ts.phone.activity.ExamList;
import com.ts.phone.activity.ExamWarnList;
import com.ts.phone.activity.SelectStuActivity;
import com.ts.phone.activity.StuGrowInfo;
import com.ts.phone.activity.TeaInvigilateActivity;
import com.ts.phone.activity.WebActivity;
import com.ts.phone.fragment.FragmentControlCenter;
import com.ts.phone.home.model.ModClass;
import com.ts.phone.home.model.Role;
import com.ts.phone.impl.OnItemClickListener;
import com.ts.phone.model.User;
import com.ts.phone.staticgrowth.StaticTimeFilterActivity;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.PushServiceUtil;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.util.Util;
import com.ts.phone.view.AlertView;

import java.util.List;
import java.util.Map;

public class HomeListAdapter extends BaseAdapter {

    /**
     * Log tag used when a module tile is clicked.
     */
    private static final String TAG = "HomeListAdapter";
    /**
     * 班级列表项点击类型
     */
    private enum ClassTabClickType {
        /**
         * goModActivity picks one of these and loadMyClasstab keeps it in classTabClickType, so
         * classTabItemClick knows which activity to open once a class is picked.
         */
        TYPE_SCORE_SEARCH,
        TYPE_SCORE_WARN,
        TYPE_GROW_RECORD,
        TYPE_ClASS_SCHEDULE,
        TYPE_ADD_STUGROWTH,
    }
    /**
     * 考试列表项点击类型
     */
    private enum ExamClickType {
        /**
         * Works like ClassTabClickType for the exam sheet: loadExamList stores the value in
         * examClickType and examItemClick reads it.
         */
        MY_INVIGILATE,
        INVIGILATE_SUMMARY,
    }

    /**
     * One entry per list row; each Role supplies the row title and the module tiles for its grid.
     */
    private List<Role> list;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Built once in initDg and shared by both loaders, which each set their own message before
     * calling show().
     */
    private ProgressDialog dialog;// 进度对话框
    /**
     * Written on the background thread of loadMyClasstab and read on the UI thread by
     * onPostExecute and classTabItemClick. Sheet labels are built in list order, so a sheet
     * position is also an index into this list.
     */
    private List<Map<String, Object>> myClasstabList;
    private User myUser;
    /**
     * Set only after a non-empty class list arrives, just before the class sheet is shown.
     */
    private ClassTabClickType classTabClickType;
    /**
     * Holds the most recent action sheet; each load or type chooser replaces it.
     */
    private AlertView alertView;
    /**
     * Filled by loadExamList in the same way as myClasstabList, and indexed by examItemClick with
     * the sheet position.
     */
    private List<Map<String, Object>> examList;
    private ExamClickType examClickType;

    public HomeListAdapter(Context context, List<Role> list) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.list = list;
        // The user is read once, here; every later SOAP call and URL takes its campus, session and
        // user ids from this object.
        this.myUser = MyApplication.getInstance().getUserInfo();// 获取用户信息
        // The dialog needs the context, so it is built here, before any load can run.
        initDg();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Inflates only when no recycled view is offered; the Holder kept in the tag saves
        // repeated findViewById calls on reuse.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.item_home, parent,false);

            holder = new Holder();
            holder.title = (TextView) convertView.findViewById(R.id.lv_item_tv_title);
            holder.gvImgs = (GridView) convertView.findViewById(R.id.lv_item_gv_imgs);
            convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }

        holder.title.setText(list.get(position).getR_name());

        // Declared final so the click listener below can capture it. The grid adapter and the
        // listener are replaced on every bind, so a recycled row always refers to the modules of
        // its current position.
        final List<ModClass> modList = list.get(position).getModList();
        holder.gvImgs.setAdapter(new HomeGridAdapter(mContext, modList));
        holder.gvImgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int modPosition, long id) {
                Log.d(TAG, "click mod:" + modPosition + ", " + modList.get(modPosition).getAppMname());
                // modPosition indexes the same modList that was handed to the grid adapter, so the
                // tapped tile and its activity name always match.
                String activityName = modList.get(modPosition).getAndroidActivityName();
                goModActivity(activityName); // 根据不同的activity名称，跳转到不同的模块
            }
        });
        return convertView;
    }

    private void initDg() {
        dialog = new ProgressDialog(mContext);
        dialog.setTitle("提示：");
        dialog.setMessage("正在获取数据，请稍后...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so it stays up until onPostExecute dismisses it.
        dialog.setCancelable(false);
        dialog.setMax(100);
    }

    public class Holder{
        TextView title;
        GridView gvImgs;
    }

    /**
     * 根据不同的activity名称，跳转到不同的模块
     * @param activityName 各模块的activity名称，或者需要直接调用的class名称
     */
    private void goModActivity(String activityName) {
        // String switch on the module's activity name; a null name throws NullPointerException
        // here.
        switch (activityName){
            case "QUESTION":
                // Sets the pending-question counter in PushServiceUtil to zero before the question
                // list opens.
                PushServiceUtil.QUESTION_COUNT = 0;
                FragmentControlCenter.goListViewActivity(mContext, "QUESTION", null, null);
                break;
            case "SCORE_SEARCH":
                loadMyClasstab(ClassTabClickType.TYPE_SCORE_SEARCH);
                break;
            case "SCORE_WARN":
                // Sets the score-warning counter to zero, then loads classes just as a score
                // search does.
                PushServiceUtil.STU_SCOREWARN_COUNT = 0;
                loadMyClasstab(ClassTabClickType.TYPE_SCORE_WARN);
                break;
            case "GROW_RECORD":
                loadMyClasstab(ClassTabClickType.TYPE_GROW_RECORD);
                break;
            case "ADD_STUGROWTH":
                loadMyClasstab(ClassTabClickType.TYPE_ADD_STUGROWTH);
                break;
            case "SCHEDULE":
                // The schedule asks for personal or class first and needs no fetch.
                loadScheduleType();
                break;
            case "MONITOR":
                FragmentControlCenter.goListViewActivity(mContext, "MONITOR", null, null);
                break;
            case "EXAM_ARRANGE":
                // Sets the invigilation counter to zero before the exam list loads.
                PushServiceUtil.INVIGILATOR_COUNT = 0;
                loadExamList(ExamClickType.MY_INVIGILATE);
                break;
            case "InvigilateSummary":
                loadExamList(ExamClickType.INVIGILATE_SUMMARY);
                break;
            case "SemesterDocStatics":
                loadGrowthStaticType();
                break;
            default:
                // Any other name is treated as a fully qualified class name and started directly.
                // If the class is not found, the stack trace is printed and a maintenance toast is
                // shown instead.
                try {
                    Class<?> activity = Class.forName(activityName);
                    if(activity != null){
                        mContext.startActivity(new Intent(mContext, activity));
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "此功能正在维护中，请留意版本更新！", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * 加载课表类型（个人课表、班级课表）
     */
    private void loadScheduleType() {
        // Sheet order fixes the type value: 0 is the personal schedule and 1 is the class
        // schedule.
        String[] scheduleTypes = {"个人课表","班级课表"};
        this.alertView = new AlertView("课表类型", null, "取消", null, scheduleTypes, mContext, AlertView.Style.ActionSheet,
                scheduleTypeClick);
        this.alertView.show();
    }

    /**
     * 课表类型选择点击事件
     */
    private OnItemClickListener scheduleTypeClick = new OnItemClickListener() {

        @Override
        public void onItemClick(Object o, int position) {
            // Position -1 is skipped; any other position goes to ClassSchedule as the "type"
            // extra.
            if (position != -1) {
                Intent intent = new Intent(mContext, ClassSchedule.class);
                intent.putExtra("type", position);
                mContext.startActivity(intent);
            }
        }
    };

    /**
     * 加载班级列表
     * @param type 班级列表功能类型
     */
    private void loadMyClasstab(ClassTabClickType type) {
        // onPreExecute shows the dialog on the UI thread, doInBackground makes the SOAP call, and
        // onPostExecute dismisses the dialog and either builds the class sheet or shows the empty
        // message.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                dialog.setMessage("正在获取所教班级，请稍后...");
                dialog.show();
            }

            protected Void doInBackground(Void... params) {
                SoapUtils soapUtils = new SoapUtils();
                // The SOAP method getMyClasstab is called with the campus id, session id and user
                // id. Later steps read the keys g_name, cl_name, cs_id and cl_id from each
                // returned map.
                myClasstabList = soapUtils.get("getMyClasstab", myUser.getCampusID(),
                        myUser.getSsid(), myUser.getUserMyId());
                return null;
            }

            protected void onPostExecute(Void result) {
                dialog.dismiss();
                if (myClasstabList.size() > 0) {
                    String[] classNames = new String[myClasstabList.size()];
                    for (int i = 0; i < myClasstabList.size(); i++) {
                        // Each label joins the grade-name string and the class-name string with no
                        // separator, in list order.
                        classNames[i] = FormatUtils.getSoapString(myClasstabList.get(i).get("g_name")) +
                                FormatUtils.getSoapString(myClasstabList.get(i).get("cl_name"));
                    }

                    // The click type is stored only here, so classTabItemClick always sees the
                    // type of the list it is showing.
                    classTabClickType = type;
                    alertView = new AlertView("班级列表", null, "取消", null, classNames, mContext, AlertView.Style.ActionSheet,
                            classTabItemClick);
                    alertView.show();
                } else {
                    Util.t(mContext, "您目前没有教学班级！");
                }
            }
        }.execute();
    }

    private OnItemClickListener classTabItemClick = new OnItemClickListener() {

        @Override
        public void onItemClick(Object o, int position) {
            if (position != -1) {
                Intent intent = new Intent();
                // Every target gets the same three extras from the chosen row: cs_id, cl_id and
                // cl_name, each turned into a String with toString().
                String csID = myClasstabList.get(position).get("cs_id").toString();
                intent.putExtra("cs_id", csID);
                intent.putExtra("cl_id",myClasstabList.get(position).get("cl_id").toString());
                intent.putExtra("cl_name",myClasstabList.get(position).get("cl_name").toString());
                //根据 跳转类型跳转Activity
                switch (classTabClickType){
                    case TYPE_ADD_STUGROWTH:
                        // Only the add-growth path sets goActivityType to 1 before
                        // SelectStuActivity opens.
                        intent.putExtra("goActivityType", 1);
                        intent.setClass(mContext, SelectStuActivity.class);
                        mContext.startActivity(intent);
                        break;
                    case TYPE_ClASS_SCHEDULE:
                        intent.setClass(mContext, ClassSchedule.class);
                        mContext.startActivity(intent);
                        break;
                    case TYPE_GROW_RECORD:
                        intent.setClass(mContext, StuGrowInfo.class);
                        mContext.startActivity(intent);
                        break;
                    case TYPE_SCORE_WARN:
                        intent.setClass(mContext, ExamWarnList.class);
                        mContext.startActivity(intent);
                        break;
                    case TYPE_SCORE_SEARCH:// 查询班级具体考试的成绩
                        intent.setClass(mContext, ExamList.class);
                        mContext.startActivity(intent);
                        break;
                }
            }
        }
    };

    /**
     * 加载考试列表
     * @param type 考试列表功能类型
     */
    private void loadExamList(ExamClickType type) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                dialog.setMessage("正在获取考试列表，请稍后...");
                dialog.show();
            }

            protected Void doInBackground(Void... params) {
                SoapUtils soapUtils = new SoapUtils();
                // User type 1 gets the exam list from myInvigilateExamList, for both exam click
                // types. Other users get getStuArrangedExam, which takes the user's class id where
                // the session id would go.
                if(1 == myUser.getUserType()){
                    if(ExamClickType.MY_INVIGILATE == type){
                        examList = soapUtils.get("myInvigilateExamList", myUser.getCampusID(),
                                myUser.getSsid(), myUser.getUserMyId());
                    }else{
                        examList = soapUtils.get("myInvigilateExamList", myUser.getCampusID(),
                                myUser.getSsid(), myUser.getUserMyId());
                    }
                }else{
                    examList = soapUtils.get("getStuArrangedExam", myUser.getCampusID(),
                            myUser.getCl_id(), myUser.getUserMyId());
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                dialog.dismiss();
                if (examList.size() > 0) {
                    String[] exams = new String[examList.size()];
                    for (int i = 0; i < examList.size(); i++) {
                        // Labels come from e_name in list order, so the sheet position also
                        // indexes examList.
                        exams[i] = FormatUtils.getSoapString(examList.get(i).get("e_name"));
                    }
                    examClickType = type;
                    alertView = new AlertView("考试列表", null, "取消", null, exams, mContext, AlertView.Style.ActionSheet,
                            examItemClick);
                    alertView.show();
                } else {
                    // The empty-list message depends on the same user-type test used for the
                    // fetch.
                    if(1 == myUser.getUserType()){
                        Util.t(mContext, "本学期您暂无监考安排！");
                    }else{
                        Util.t(mContext, "本学期您暂无考试！");
                    }
                }
            }
        }.execute();
    }

    private OnItemClickListener examItemClick = new OnItemClickListener() {

        @Override
        public void onItemClick(Object o, int position) {
            if (position != -1) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The exam id of the chosen row, read as an int and passed on by either branch.
                int eID = FormatUtils.getSoapInt(examList.get(position).get("e_id"));
                // 根据 跳转类型跳转Activity
                if (ExamClickType.MY_INVIGILATE == examClickType) {// 我监考的考试
                    bundle.putInt("e_id", eID);
                    intent.setClass(mContext, TeaInvigilateActivity.class);
                } else if (ExamClickType.INVIGILATE_SUMMARY == examClickType) {// 监考汇总
                    // Builds a query string on the summary base URL. For example, exam id 12,
                    // session id 5 and campus id 2 give "?e_id=12&ss_id=5&c_id=2" after
                    // GET_INVIGILATE_SUMMARY.
                    String url = ConstantData.GET_INVIGILATE_SUMMARY + "?e_id=" + eID + "&ss_id=" + myUser.getSsid() +
                            "&c_id=" + myUser.getCampusID();
                    bundle.putString("url", url);
                    intent.setClass(mContext, WebActivity.class);
                }
                // The bundle holds e_id for the invigilation screen or url for the web screen,
                // depending on the branch taken.
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        }
    };

    /**
     * 加载成长档案统计类型
     */
    private void loadGrowthStaticType() {
        // Sheet items come from the string array resource stugrowth_child_module, so its order
        // fixes what each position means in growthStaticTypeClick.
        String[] growthStaticTypes = mContext.getResources().getStringArray(R.array.stugrowth_child_module);
        this.alertView = new AlertView("统计类型", null, "取消", null, growthStaticTypes, mContext,
                AlertView.Style.ActionSheet, growthStaticTypeClick);
        this.alertView.show();
    }

    private OnItemClickListener growthStaticTypeClick = new OnItemClickListener() {

        @Override
        public void onItemClick(Object o, int position) {
            if (position != -1) {
                // The array is read again so the next screen's title is the text of the chosen
                // item.
                String[] growthStaticTypes = mContext.getResources().getStringArray(R.array.stugrowth_child_module);

                // Position 0 maps to the grade growth code and 1 to the teacher growth code; any
                // other position keeps 0.
                int requestCode = 0;
                if(position == 0){
                    requestCode = StaticTimeFilterActivity.REQUEST_STATIC_GRADE_GROWTH;
                }else if(1 == position){
                    requestCode = StaticTimeFilterActivity.REQUEST_STATIC_TEA_GROWTH;
                }
                Intent intent = new Intent(mContext, StaticTimeFilterActivity.class);
                // The code travels as an ordinary extra, since the screen is started with
                // startActivity, not for a result.
                intent.putExtra("requestCode", requestCode);
                intent.putExtra("title", growthStaticTypes[position]);
                mContext.startActivity(intent);

            }
        }
    };
}
