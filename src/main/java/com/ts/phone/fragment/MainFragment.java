/*
 * Builds the home screen of a school app: a row of quick-action buttons above a grid of modules,
 * chosen and labelled by the signed-in user's type, each grid cell carrying a badge count taken
 * from static counters in PushServiceUtil. The user is loaded in onCreate, the grid view is found
 * in onCreateView, and onActivityCreated then builds the adapter and registers a local broadcast
 * receiver; both refresh paths (onResume and the "updateCount.MainFragment" broadcast) rebuild the
 * badge texts on that same list. Tapping a module clears its counter and either opens an activity
 * directly or first fetches a list over SOAP in an AsyncTask and offers it in an action sheet. The
 * scan button runs a chain of camera permission, the capture activity and onActivityResult, and
 * ends in loginByQrImage posting the user's credentials to the scanned address.
 */
package com.ts.phone.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallalix.zxing.activity.CaptureActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.activity.AddHomeworkActivity;
import com.ts.phone.activity.AttendanceListActivity;
import com.ts.phone.activity.ClassExamArrgActivity;
import com.ts.phone.activity.ClassPerListActivity;
import com.ts.phone.activity.ClassSchedule;
import com.ts.phone.activity.CommonAcListActivity;
import com.ts.phone.activity.ExamList;
import com.ts.phone.activity.ExamWarnList;
import com.ts.phone.activity.LocationActivity;
import com.ts.phone.activity.NetworkDiskListActivity;
import com.ts.phone.activity.SelectStuActivity;
import com.ts.phone.activity.StuExamArrangeActivity;
import com.ts.phone.activity.StuExamWarn;
import com.ts.phone.activity.StuGrowInfo;
import com.ts.phone.activity.StuScoreList;
import com.ts.phone.activity.StuWorkListActivity;
import com.ts.phone.activity.TeaHomeworkListActivity;
import com.ts.phone.activity.TeaInvigilateActivity;
import com.ts.phone.activity.TeaStuSearchActivity;
import com.ts.phone.adapter.GridBadgeAdapter;
import com.ts.phone.impl.OnItemClickListener;
import com.ts.phone.model.User;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.PermissionUtil;
import com.ts.phone.util.PushServiceUtil;
import com.ts.phone.util.SoapUtils;
import com.ts.phone.util.Util;
import com.ts.phone.view.AlertView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainFragment extends Fragment implements View.OnClickListener {
    private User myUser;
    private List<Map<String, Object>> commonModuleList, myClasstabList, examList, adminModuleList;
    private GridBadgeAdapter badgeAdapter;
    private AlertView alertView;
    private ClassTabClickType myType;
    private ProgressDialog dialog;
    private GridView gv;

    private static final String TAG = "MainFragment";
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Receives the local broadcast registered in onActivityCreated; only the
     * "updateCount.MainFragment" action triggers a badge refresh, so other actions sent to this
     * receiver are logged and dropped.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "收到新的推送消息");
            if (intent.getAction().equals("updateCount.MainFragment")) {
                refreshPushCount();
            }
        }
    };

    /**
     * Remembers which destination a class picked from the class-list sheet should open;
     * loadMyClasstab stores it in myType before showing the sheet and classTabItemClick reads it
     * back.
     */
    public enum ClassTabClickType {
        TYPE_SCORE_SEARCH, TYPE_SCORE_WARN, TYPE_GROW_RECORD, TYPE_ClASS_SCHEDULE, TYPE_ADD_STUGROWTH
    }

    /**
     * Tag stored under the "module" key of each grid item; both the badge lookup and the click
     * dispatch switch on it, so a grid position never needs to be mapped to a fixed index.
     */
    private enum MainModule {
        ONLINE_TEACHING, SCORE_SEARCH, SCORE_WARN, CLASS_PERFORMANCE, COMMON_ACTIVITY, HOMEWORK, SCHEDULE,
        ATTEND_INFO, EXAM_ARRANGE, CLASS_EXAM_ARRANGE, TEA_STU_SEARCH, EAMIL, NETWORK_DISK, NOTICE, LOCATION_TRACK, MONITOR
    }


    /**
     * The user is read here because onCreateView, initMenu and every click handler branch on its
     * type, and onCreate runs before all of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myUser = MyApplication.getInstance().getUserInfo();
    }

    /**
     * Pairs with the registration in onActivityCreated, so a recreated view registers the receiver
     * once again rather than twice.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBroadcastManager.unregisterReceiver(pushReceiver);
    }

    /**
     * The title comes from the fragment's tag and is written into the activity's custom action bar
     * view, which must contain tv_tbb_title. The grid view is only looked up here; it is filled
     * later in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        TextView titleTv = (TextView) getActivity().getActionBar().getCustomView().findViewById(R.id.tv_tbb_title);
        String title = getTag();

        titleTv.setText(title);
        View view = inflater.inflate(R.layout.fragment_main, null);
        initQuickModuleView(view);
        gv = (GridView) view.findViewById(R.id.main_frament_gv);
        return view;
    }

    /**
     * The order matters: initMenu needs gv from onCreateView and creates badgeAdapter, and the
     * receiver is registered only afterwards because its refresh writes into that adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initDg();
        initMenu();
        //注册广播接收器
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());//获取本地广播实例
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("updateCount.MainFragment");
        mBroadcastManager.registerReceiver(pushReceiver, intentFilter);
    }

    /**
     * Runs on every return to this screen, so counters reset by a module click or changed while
     * away show up here; badgeAdapter already exists because onActivityCreated precedes onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshPushCount();
    }

    /**
     * Handles the three quick-action buttons wired in initQuickModuleView. Type 1 users get the
     * evaluation-type sheet and the homework-type sheet; other users see a toast for evaluation
     * and go straight to their own homework list.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.scanLoginImage:
                requestPermission(Manifest.permission.CAMERA, PermissionUtil.PERMISSIONS_REQUEST_CAMERA);
                break;
            case R.id.evaluateImage:
                if (1 == myUser.getUserType()) {
                    showPerformanceType();
                } else {
                    Util.t(getActivity(), "本校暂未开通此功能！");
                }
                break;
            case R.id.publishWorkImage:
                if (1 == myUser.getUserType()) {
                    loadWorkType();
                } else {
                    intent.setClass(getActivity(), StuWorkListActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Any RESULT_OK result, whatever the request code, is read as a scan whose text sits in the
     * "result" extra. A REFRESH_LIST result with data, returned after the add-homework screen
     * started from workTypeClick, opens the homework list instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // data must be non-null here, since its extras are read without a check.
            String scanResult = data.getExtras().getString("result");
            loginByQrImage(scanResult);
        } else if (TeaHomeworkListActivity.REFRESH_LIST == resultCode && null != data) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), TeaHomeworkListActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Wires all three quick-action images to this fragment's onClick; it must run after onCreate
     * because it reads the user type.
     */
    private void initQuickModuleView(View view) {
        ImageView scanLoginBtn = (ImageView) view.findViewById(R.id.scanLoginImage);
        ImageView evaluateBtn = (ImageView) view.findViewById(R.id.evaluateImage);
        ImageView publishHomeworkBtn = (ImageView) view.findViewById(R.id.publishWorkImage);
        // For user types 2 and 4 only the captions change, to the evaluate_tea and my_homework
        // strings; the click routing still depends on type 1 alone.
        if (2 == myUser.getUserType() || 4 == myUser.getUserType()) {
            TextView evaluateTv = (TextView) view.findViewById(R.id.evaluateText);
            TextView workTv = (TextView) view.findViewById(R.id.publishWorkText);
            evaluateTv.setText(getResources().getString(R.string.evaluate_tea));
            workTv.setText(getResources().getString(R.string.my_homework));
        }

        scanLoginBtn.setOnClickListener(this);
        evaluateBtn.setOnClickListener(this);
        publishHomeworkBtn.setOnClickListener(this);
    }

    /**
     * Recomputes every badge text from the current static counters, then hands the same list back
     * to the adapter and redraws the grid.
     */
    private void refreshPushCount() {
        initBadgeData();
        badgeAdapter.setData(commonModuleList);
        badgeAdapter.notifyDataSetChanged();
    }


    /**
     * Builds the grid from three parallel arrays, one entry per cell: icon, caption and module
     * tag. The loop runs to menuIcon.length, so the caption array from resources and moduleTypes
     * must be at least that long, and each index must describe the same module in all three. Type
     * 1 users get 12 cells including HOMEWORK and CLASS_EXAM_ARRANGE; others get 11, with
     * LOCATION_TRACK instead.
     */
    private void initMenu() {
        int[] menuIcon;
        String[] menuText;
        MainModule[] moduleTypes;
        if (1 == myUser.getUserType()) {
            menuIcon = new int[]{R.drawable.online_teaching, R.drawable.score_search, R.drawable.score_warn, R.drawable.grow_record,
                    R.drawable.attend_info, R.drawable.homework, R.drawable.attend_info, R.drawable.schedule, R.drawable.user_search, R.drawable.network_disk,
                    R.drawable.exam_arrange, R.drawable.exam_arrange};
            menuText = getResources().getStringArray(R.array.tea_main_menu);
            moduleTypes = new MainModule[]{MainModule.ONLINE_TEACHING, MainModule.SCORE_SEARCH, MainModule.SCORE_WARN, MainModule.CLASS_PERFORMANCE,
                    MainModule.COMMON_ACTIVITY, MainModule.HOMEWORK, MainModule.ATTEND_INFO, MainModule.SCHEDULE, MainModule.TEA_STU_SEARCH, MainModule.NETWORK_DISK,
                    MainModule.EXAM_ARRANGE, MainModule.CLASS_EXAM_ARRANGE};
        } else {
            menuIcon = new int[]{R.drawable.online_teaching, R.drawable.score_search, R.drawable.score_warn, R.drawable.grow_record,
                    R.drawable.attend_info, R.drawable.attend_info, R.drawable.schedule, R.drawable.user_search, R.drawable.network_disk,
                    R.drawable.location_track, R.drawable.exam_arrange};
            menuText = getResources().getStringArray(R.array.stu_main_menu);
            moduleTypes = new MainModule[]{MainModule.ONLINE_TEACHING, MainModule.SCORE_SEARCH, MainModule.SCORE_WARN, MainModule.CLASS_PERFORMANCE,
                    MainModule.COMMON_ACTIVITY, MainModule.ATTEND_INFO, MainModule.SCHEDULE, MainModule.TEA_STU_SEARCH, MainModule.NETWORK_DISK,
                    MainModule.LOCATION_TRACK, MainModule.EXAM_ARRANGE};
        }


        // Each map uses the keys "ItemImage", "ItemText" and "module"; initBadgeData later adds
        // "badgeText" to the same maps.
        commonModuleList = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < menuIcon.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ItemImage", menuIcon[i]);
            map.put("ItemText", menuText[i]);
            map.put("module", moduleTypes[i]);
            commonModuleList.add(map);
        }

        // The adapter is given this list before admin items are added, so extra items appended to
        // commonModuleList still appear in the grid.
        badgeAdapter = new GridBadgeAdapter(getActivity(), commonModuleList);
        initAdminModule();
        // Badges are not filled yet at this point; onResume, which follows onActivityCreated,
        // fills them through refreshPushCount.
        gv.setAdapter(badgeAdapter);
        gv.setOnItemClickListener(new ModuleClickListener());
    }

    /**
     * Adds admin-only cells for type 1 users in the same three-key map form as initMenu, when its
     * admin flag is set.
     */
    private void initAdminModule() {
        if (1 == myUser.getUserType()) {
            boolean isAdmin = false;
            if (isAdmin) {
                adminModuleList = new ArrayList<Map<String, Object>>();
                int[] menuIcon = new int[]{R.drawable.monitor};
                String[] menuText = getResources().getStringArray(R.array.tea_admin_menu);
                MainModule[] moduleTypes = new MainModule[]{MainModule.MONITOR};
                for (int i = 0; i < menuIcon.length; i++) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("ItemImage", menuIcon[i]);
                    map.put("ItemText", menuText[i]);
                    map.put("module", moduleTypes[i]);
                    adminModuleList.add(map);
                }
                // Admin items are appended after the common ones, so the positions of the common
                // modules in the grid do not shift.
                commonModuleList.addAll(adminModuleList);
            }
        }
    }

    /**
     * Assigns each cell's "badgeText" from the static counter matching its module tag, and "" for
     * modules with no counter. Because the same maps are updated in place, values written by an
     * earlier refresh are overwritten and never left stale.
     */
    private void initBadgeData() {
        for (int i = 0; i < commonModuleList.size(); i++) {
            MainModule moduleType = (MainModule) commonModuleList.get(i).get("module");
            switch (moduleType) {
                case ONLINE_TEACHING:
                    commonModuleList.get(i).put("badgeText", PushServiceUtil.QUESTION_COUNT);
                    break;
                case CLASS_PERFORMANCE:
                    commonModuleList.get(i).put("badgeText", PushServiceUtil.CLASS_PERFORMANCE_COUNT);
                    break;
                case COMMON_ACTIVITY:
                    commonModuleList.get(i).put("badgeText", PushServiceUtil.COMMON_ACTIVITY_COUNT);
                    break;
                case EXAM_ARRANGE:
                    commonModuleList.get(i).put("badgeText", PushServiceUtil.INVIGILATOR_COUNT);
                    break;
                case SCORE_WARN:
                    commonModuleList.get(i).put("badgeText", PushServiceUtil.STU_SCOREWARN_COUNT);
                    break;
                // Homework counts come from a different counter depending on user type.
                case HOMEWORK:
                    if (1 == myUser.getUserType()) {
                        commonModuleList.get(i).put("badgeText", PushServiceUtil.STU_HANDWORK_COUNT);
                    } else {
                        commonModuleList.get(i).put("badgeText", PushServiceUtil.STU_MYWORK_COUNT);
                    }
                    break;
                default:
                    commonModuleList.get(i).put("badgeText", "");
                    break;
            }
        }
    }

    /**
     * One dialog is reused by both list loaders, which only change its message before showing it.
     */
    private void initDg() {
        dialog = new ProgressDialog(getActivity());
        dialog.setTitle("提示：");
        dialog.setMessage("正在获取数据，请稍后...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user waits until onPostExecute dismisses it after the SOAP call
        // returns.
        dialog.setCancelable(false);
        dialog.setMax(100);
    }

    /**
     * Offers two homework kinds, "课前预习" and "家庭作业"; the selected index (0 or 1) is forwarded by
     * workTypeClick.
     */
    private void loadWorkType() {
        String[] workTypes = {"课前预习", "家庭作业"};
        alertView = new AlertView("作业类型", null, "取消", null,
                workTypes, getActivity(), AlertView.Style.ActionSheet, workTypeClick);

        alertView.show();
    }

    /**
     * Offers a personal or a class timetable; scheduleTypeClick passes the chosen index on as
     * "type".
     */
    private void loadScheduleType() {
        String[] scheduleTypes = {"个人课表", "班级课表"};
        alertView = new AlertView("课表类型", null, "取消", null,
                scheduleTypes, getActivity(), AlertView.Style.ActionSheet, scheduleTypeClick);
        alertView.show();
    }

    /**
     * Offers "课堂表现" and "平时表现"; perTypeItemClick maps index 0 and index 1 to two different list
     * activities.
     */
    private void showPerformanceType() {
        String[] types = {"课堂表现", "平时表现"};
        alertView = new AlertView("评价类型", null, "取消", null,
                types, getActivity(), AlertView.Style.ActionSheet, perTypeItemClick);

        alertView.show();
    }

    /**
     * A position of -1 is ignored; any other index is passed as the homework kind.
     */
    private OnItemClickListener workTypeClick = new OnItemClickListener() {//作业类型点击事件
        @Override
        public void onItemClick(Object o, int position) {
            if (position != -1) {
                Intent intent = new Intent(getActivity(), AddHomeworkActivity.class);
                intent.putExtra("w_type", position);
                // Started for a result so that onActivityResult can open the teacher homework list
                // when the add screen returns REFRESH_LIST.
                startActivityForResult(intent, TeaHomeworkListActivity.GO_ADD_HOMEWORK);
            }
        }
    };

    /**
     * The sheet index is forwarded unchanged: 0 for the first option, the personal timetable, and
     * 1 for the class timetable.
     */
    private OnItemClickListener scheduleTypeClick = new OnItemClickListener() {//课表类型
        @Override
        public void onItemClick(Object o, int position) {
            if (position != -1) {
                Intent intent = new Intent(getActivity(), ClassSchedule.class);
                intent.putExtra("type", position);
                startActivity(intent);
            }
        }
    };
    /**
     * Turns a chosen row of myClasstabList into an intent carrying its cs_id, cl_id and cl_name,
     * then picks the destination from myType. Because sheet positions follow the order classNames
     * was built in, position 2 reads the third class in the list.
     */
    private OnItemClickListener classTabItemClick = new OnItemClickListener() {
        @Override
        public void onItemClick(Object o, int position) {
            if (position != -1) {
                Intent intent = new Intent();
                // These three fields are read with toString() and no null check, so every row the
                // service returns must contain them.
                String cs_id = myClasstabList.get(position).get("cs_id").toString();
                intent.putExtra("cs_id", cs_id);
                intent.putExtra("cl_id", myClasstabList.get(position).get("cl_id").toString());
                intent.putExtra("cl_name", myClasstabList.get(position).get("cl_name").toString());
                // Every case carries the same three class extras; TYPE_ADD_STUGROWTH also adds
                // goActivityType 1 for the student picker.
                switch (myType) {
                    case TYPE_SCORE_SEARCH:
                        intent.setClass(getActivity(), ExamList.class);
                        startActivity(intent);
                        break;
                    case TYPE_SCORE_WARN:
                        intent.setClass(getActivity(), ExamWarnList.class);
                        startActivity(intent);
                        break;
                    case TYPE_GROW_RECORD:
                        intent.setClass(getActivity(), StuGrowInfo.class);
                        startActivity(intent);
                        break;
                    case TYPE_ClASS_SCHEDULE:
                        intent.setClass(getActivity(), ClassSchedule.class);
                        startActivity(intent);
                        break;
                    case TYPE_ADD_STUGROWTH:
                        intent.putExtra("goActivityType", 1);
                        intent.setClass(getActivity(), SelectStuActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        }
    };

    /**
     * Opens the chosen exam by id: type 1 users go to the invigilation screen, others to their own
     * exam arrangement, both receiving "e_id" in a bundle.
     */
    private OnItemClickListener examItemClick = new OnItemClickListener() {
        @Override
        public void onItemClick(Object o, int position) {
            if (position != -1) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                Map<String, Object> map = examList.get(position);
                if (1 == myUser.getUserType()) {
                    intent.setClass(getActivity(), TeaInvigilateActivity.class);
                } else {
                    intent.setClass(getActivity(), StuExamArrangeActivity.class);
                }
                // The value comes from the SOAP map and goes through FormatUtils.getSoapInt before
                // being put in the bundle as an int.
                int e_id = FormatUtils.getSoapInt(map.get("e_id"));
                bundle.putInt("e_id", e_id);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };
    /**
     * Index 0 opens the classroom-performance list and index 1 the common-activity list; the
     * bundle passed along carries no entries.
     */
    private OnItemClickListener perTypeItemClick = new OnItemClickListener() {
        @Override
        public void onItemClick(Object o, int position) {
            if (position != -1) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                if (position == 0) {
                    intent.setClass(getActivity(), ClassPerListActivity.class);
                } else if (1 == position) {
                    intent.setClass(getActivity(), CommonAcListActivity.class);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    /**
     * Fetches the classes this user teaches off the main thread, then shows them as a sheet whose
     * rows follow list order. The chosen type is captured here and copied into myType only once
     * the list has arrived.
     */
    private void loadMyClasstab(final ClassTabClickType type) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                dialog.setMessage("正在获取所教班级，请稍后...");
                dialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                SoapUtils soapUtils = new SoapUtils();
                // Assigns the shared field from the worker thread; onPostExecute and
                // classTabItemClick then read it on the main thread.
                myClasstabList = soapUtils.get("getMyClasstab", myUser.getCampusID(), myUser.getSsid(), myUser.getUserMyId());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                dialog.dismiss();
                // An empty result gives a toast instead of an empty sheet.
                if (myClasstabList.size() > 0) {
                    String[] classNames = new String[myClasstabList.size()];
                    for (int i = 0; i < myClasstabList.size(); i++) {
                        // Each row label is grade name followed by class name with no separator;
                        // for g_name "A" and cl_name "1" the label is "A1".
                        classNames[i] = FormatUtils.getSoapString(myClasstabList.get(i).get("g_name"))
                                + FormatUtils.getSoapString(myClasstabList.get(i).get("cl_name"));
                    }
                    // Set only when a sheet is actually shown, so an empty result leaves the
                    // earlier type in place.
                    myType = type;
                    alertView = new AlertView("班级列表", null, "取消", null,
                            classNames, getActivity(), AlertView.Style.ActionSheet, classTabItemClick);

                    alertView.show();
                } else {
                    Util.t(getActivity(), "您目前没有教学班级！");
                }
            }
        }.execute();

    }

    /**
     * Same shape as loadMyClasstab: fetch in the background, then offer the exam names in a sheet
     * whose index selects the row of examList that examItemClick reads.
     */
    private void loadExamList() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                dialog.setMessage("正在获取考试列表，请稍后...");
                dialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                SoapUtils soapUtils = new SoapUtils();
                // Type 1 users query their invigilation list by ssid; other users query exams
                // arranged for their class id.
                if (1 == myUser.getUserType()) {
                    examList = soapUtils.get("myInvigilateExamList", myUser.getCampusID(), myUser.getSsid(), myUser.getUserMyId());
                } else {
                    examList = soapUtils.get("getStuArrangedExam", myUser.getCampusID(), myUser.getCl_id(), myUser.getUserMyId());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                dialog.dismiss();
                if (examList.size() > 0) {
                    String[] exams = new String[examList.size()];
                    for (int i = 0; i < examList.size(); i++) {
                        exams[i] = FormatUtils.getSoapString(examList.get(i).get("e_name"));
                    }
                    alertView = new AlertView("考试列表", null, "取消", null,
                            exams, getActivity(), AlertView.Style.ActionSheet, examItemClick);

                    alertView.show();
                } else {
                    // The empty-list message matches the query used: no invigilation for type 1,
                    // no exams otherwise.
                    if (1 == myUser.getUserType()) {
                        Util.t(getActivity(), "本学期您暂无监考安排！");
                    } else {
                        Util.t(getActivity(), "本学期您暂无考试！");
                    }
                }
            }
        }.execute();
    }

    /**
     * Sends the stored school id, user id and password to a server address made from the scanned
     * text, and reports only success or failure by toast; the response body is not read.
     */
    public void loginByQrImage(String loginServlet) {
        HttpUtils client = new HttpUtils();
        // The scanned text is appended to the server base and web name, so a scan of "x" becomes
        // SERVER_URL + WEB_NAME + "x".
        String url = ConstantData.SERVER_URL + ConstantData.WEB_NAME + loginServlet;
        // The joined URL must pass Util.isSchoolUrl before any request is made; otherwise the scan
        // is rejected with a toast.
        if (!Util.isSchoolUrl(url)) {
            Util.t(getActivity(), "无效的二维码！");
            return;
        }
        // 账号和密码放在POST的正文里,不放进地址
        RequestParams params = new RequestParams();
        params.addBodyParameter("schoolID", String.valueOf(myUser.getSchoolID()));
        params.addBodyParameter("userID", myUser.getUserID());
        params.addBodyParameter("userPwd", myUser.getUserPwd());
        // The send call is given a callback, and only that callback reports the outcome by toast.
        client.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException exception, String s) {
                Util.t(getActivity(), "网络出错，请稍后重试！");
                Log.d(TAG, "exception:" + exception.toString());
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Util.t(getActivity(), "已授权，正在登录！！！");
            }
        });
    }

    /**
     * If the permission is already granted the next step runs at once; otherwise the system is
     * asked, and the answer is handled in onRequestPermissionsResult when it reaches this
     * fragment.
     */
    private void requestPermission(String permission, int requestCode) {
        if (!PermissionUtil.isGranted(getActivity(), permission)) {//当前没有授予某项权限
            ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);
        } else {
            nextAfterGranted(requestCode);
        }
    }

    /**
     * Only the first grant result is checked, matching the single permission requested above; a
     * refusal or an empty result array shows a toast naming the permission by its request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            nextAfterGranted(requestCode);
        } else {//没有授予权限
            Toast.makeText(getActivity(), "您没有授权" + PermissionUtil.getPermissionName(requestCode) + "权限，可能导致功能不可用！", Toast.LENGTH_SHORT).show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 权限允许后执行的下一步
    private void nextAfterGranted(int requestCode) {
        // Only the camera request code leads anywhere; any other code does nothing.
        switch (requestCode) {
            case PermissionUtil.PERMISSIONS_REQUEST_CAMERA:
                openCaptureActivity();
                break;
        }
    }

    /**
     * Opens the QR scanner; its answer comes back through onActivityResult.
     */
    private void openCaptureActivity() {
        Intent openCameraIntent = new Intent(getActivity(), CaptureActivity.class);
        // Request code 0 is never checked on return; onActivityResult reacts to the result code
        // alone.
        startActivityForResult(openCameraIntent, 0);
    }

    /**
     * Routes a grid tap by the cell's module tag rather than its position, so the two user menus
     * can order cells differently.
     */
    class ModuleClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            // position indexes commonModuleList directly, which works because the adapter was
            // built from this same list.
            MainModule moduleType = (MainModule) commonModuleList.get(position).get("module");
            switch (moduleType) {
                case ONLINE_TEACHING:
                    // Counters are cleared before leaving, but the badge only changes on the next
                    // refreshPushCount, such as in onResume after returning.
                    PushServiceUtil.QUESTION_COUNT = 0;
                    FragmentControlCenter.goListViewActivity(getActivity(), "QUESTION", null, null);
                    break;
                case CLASS_PERFORMANCE:
                    PushServiceUtil.CLASS_PERFORMANCE_COUNT = 0;
                    intent.setClass(getActivity(), ClassPerListActivity.class);
                    startActivity(intent);
                    break;
                case COMMON_ACTIVITY:
                    PushServiceUtil.COMMON_ACTIVITY_COUNT = 0;
                    intent.setClass(getActivity(), CommonAcListActivity.class);
                    startActivity(intent);
                    break;
                case EXAM_ARRANGE:
                    PushServiceUtil.INVIGILATOR_COUNT = 0;
                    // Clears the exam counter, then fetches the exam list and shows it in a sheet.
                    loadExamList();
                    break;
                case SCORE_WARN:
                    PushServiceUtil.STU_SCOREWARN_COUNT = 0;
                    // Type 1 users must first pick a class; others open their own score warnings
                    // directly.
                    if (myUser.getUserType() == 1) {
                        loadMyClasstab(ClassTabClickType.TYPE_SCORE_WARN);
                    } else {
                        intent.setClass(getActivity(), StuExamWarn.class);
                        startActivity(intent);
                    }
                    break;
                case HOMEWORK:
                    if (1 == myUser.getUserType()) {
                        intent.setClass(getActivity(), TeaHomeworkListActivity.class);
                    } else {
                        intent.setClass(getActivity(), StuWorkListActivity.class);
                    }
                    startActivity(intent);
                    break;
                case SCORE_SEARCH:
                    if (myUser.getUserType() == 1) {
                        loadMyClasstab(ClassTabClickType.TYPE_SCORE_SEARCH);
                    } else {
                        intent.setClass(getActivity(), StuScoreList.class);
                        startActivity(intent);
                    }
                    break;
                case SCHEDULE:
                    if (myUser.getUserType() == 1) {
                        loadScheduleType();
                    } else {
                        intent.setClass(getActivity(), ClassSchedule.class);
                        startActivity(intent);
                    }
                    break;
                case MONITOR:
                    FragmentControlCenter.goListViewActivity(getActivity(), "MONITOR", null, null);
                    break;
                case CLASS_EXAM_ARRANGE:
                    intent.setClass(getActivity(), ClassExamArrgActivity.class);
                    startActivity(intent);
                    break;
                case NETWORK_DISK:
                    intent.setClass(getActivity(), NetworkDiskListActivity.class);
                    startActivity(intent);
                    break;
                case TEA_STU_SEARCH:
                    intent.setClass(getActivity(), TeaStuSearchActivity.class);
                    startActivity(intent);
                    break;
                case ATTEND_INFO:
                    intent.setClass(getActivity(), AttendanceListActivity.class);
                    startActivity(intent);
                    break;
                case LOCATION_TRACK:
                    intent.setClass(getActivity(), LocationActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    }

}
