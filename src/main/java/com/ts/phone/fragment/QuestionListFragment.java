/*
 * Shows a paged, pull-to-refresh list of questions fetched over SOAP, in one of three modes: all
 * questions filtered by question type and subject, the user's own questions, or the school's duty
 * questions. onCreate picks the starting mode from the user type, and buttons placed in the host
 * activity's action bar switch it. Each mode switch, filter pick or return from asking a question
 * resets the paging offset begin and calls getData("up"). getData runs the request on an AsyncTask
 * and, back on the UI thread, writes the rows into questionListlList, the same list object the
 * adapter draws from, then advances begin by the number of rows received. The loadNo counter lets
 * a newer "up" load cause older pending results to be dropped, and the filter menus read type and
 * subject lists that initSearchParam loads when the view is created.
 */
package com.ts.phone.fragment;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.activity.AskQuestionActivity;
import com.ts.phone.activity.QuestionDetail;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SerializableMap;
import com.ts.phone.util.SoapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// 配置了handmark-lib，集成上拉下拉刷新库。
public class QuestionListFragment extends Fragment implements View.OnClickListener {

    /**
     * Header labels that open the type and subject dropdowns; each popup is as wide as its label,
     * and picking an item writes the chosen name into the label in red.
     */
    private TextView questionTypeTv;
    private TextView questionSubjectTv;
    private Button askQuestionBtn;// 提问按钮
    // 三个页面共用一个actionbar中的三个按钮
    private Button dutyQuestionsBtn, allQuestionsBtn, myQuestionsBtn;
    /**
     * Row holding both filter labels; it is visible only in the all-questions mode, because the
     * other two requests take no type or subject.
     */
    private LinearLayout filterLayout;
    private RelativeLayout rl;// 数据加载进度条
    /**
     * Prefix for each row's answer count, so a count of 3 is shown as "回答 3".
     */
    private String answerCountLabel = "回答 ";

    /**
     * 适配器对象
     */
    private QuestionListAdapter adapter;
    /**
     * 上拉下拉刷新
     */
    private PullToRefreshListView mPullToRefreshListView;

    /**
     * 问题列表数据
     */
    private List<Map<String, Object>> questionListlList = new ArrayList<Map<String, Object>>();

    /**
     * Host activity's action bar; its custom view is replaced by the mode buttons in
     * initCustomActionBar and set back to top_center_bar in onDestroyView.
     */
    private ActionBar actionBar;
    private final static String TAG = "QuestionListFragment";
    /*****
     * 枚举控制 0 获取全部问题：参数（类型id，科目id，初始位置，数量）; 1获取本身提出的问题：参数（userID,userType,开始位置，数量);
     * 2获取老师的责任问题：参数（學校ID,老師ID,開始位置，數量） （没有科目筛选）
     */
    private enum Method {
        // 获取全部问题;有科目和类型筛选
        GET_ALL_QUESTION,
        // 获取自己提出的问题
        GET_MY_QUESTION,
        // 老师的责任问题（老师默认使用）
        GET_DUTY_QUESTION
    }

    /*****
     * 控制获取数据
     */
    private Method myMethod;
    /*****
     * 参数1 加载位置 参数2 加载数量
     */
    private int begin = 0, size = 20;
    /**
     * 当前加载的序号，之前加载的返回结果不再改变列表和加载位置
     */
    private int loadNo = 0;
    /**
     * 筛选（科目和类型）弹出菜单
     */
    private PopupWindow popQuestionType, popQuestionSubject;
    /**
     * Popup contents are inflated again each time a menu opens, so these fields always refer to
     * the most recently built popup.
     */
    private ListView menuQuestionType, menuQuestionSubject;
    private View layoutQuestionType, layoutQuestionSubject;

    /**
     * IDs of the chosen filters, sent only with GET_ALL_QUESTION; 0 means nothing is chosen, and a
     * type of 0 keeps the subject menu from opening.
     */
    private int selectedSubject, selectedQuestionType;
    /**
     * Replaced by the background load in initSearchParam and empty until it finishes; type rows
     * carry st_name and st_id, subject rows carry subjname, subjectid and the st_id of their type.
     * Both lists are also handed to AskQuestionActivity.
     */
    private List<Map<String, Object>> questionTypeData, questionSubjectData;
    /**
     * 对话框控制对象
     */
    private ProgressDialog dialog;

    /**
     * Logged-in account; its user type picks the default mode and the action bar, and its IDs are
     * the parameters of the my-questions and duty-questions requests.
     */
    private User myUser;

    /**
     * Chooses the starting mode before any view exists, because initCustomActionBar and the first
     * getData call both read myMethod: user type 1 starts on duty questions, and every other type
     * starts on all questions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);// 设置fragment有选项菜单
        myUser = MyApplication.getInstance().getUserInfo();// 获取当前登录的账户
        if (1 == myUser.getUserType()) {
            myMethod = Method.GET_DUTY_QUESTION;
        } else {
            myMethod = Method.GET_ALL_QUESTION;
        }
    }

    /**
     * 当AcitivityFragment在前台重新显示时，更新adapter内容
     */
    @Override
    public void onResume() {
        super.onResume();
        // The adapter is created only in onActivityCreated by initAdapter, so the null check
        // covers a resume before that has happened.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 在切换fragment时 custom view显示异常 切换到其他fragment时首先恢复到原始状态
     */
    @Override
    public void onDestroyView() {
        // Replaces the mode buttons installed by initTeaActionBar or initStuActionBar with the
        // plain top_center_bar view, so they do not stay in the action bar after this fragment's
        // view is gone.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        this.actionBar
                .setCustomView(R.layout.top_center_bar);
        super.onDestroyView();
    }

    /**
     * Starts the filter-data load, binds the views, and builds the action bar last.
     * initCustomActionBar has to run after filterLayout is found, because both bar builders set
     * its visibility.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        initSearchParam();
        View view = inflater.inflate(R.layout.question_listview, null);
        filterLayout = (LinearLayout) view.findViewById(R.id.filter_ll);
        questionTypeTv = (TextView) view.findViewById(R.id.question_type);
        questionTypeTv.setOnClickListener(this);
        questionSubjectTv = (TextView) view.findViewById(R.id.question_subject);
        questionSubjectTv.setOnClickListener(this);
        mPullToRefreshListView = (PullToRefreshListView) view
                .findViewById(R.id.pull_refresh_list);
        askQuestionBtn = (Button) view.findViewById(R.id.askQuestion);
        askQuestionBtn.setOnClickListener(this);

        rl = (RelativeLayout) view.findViewById(R.id.rl);

        this.mPullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {

                        // A pull from the top (header shown) resets the offset to 0 and replaces
                        // the whole list; a pull from the bottom requests the next page at the
                        // current begin and appends it.
                        if (refreshView.isHeaderShown()) {
                            begin = 0;
                            getData("up");
                        } else {
                            getData("down");
                        }
                    }
                });
        initCustomActionBar();
        return view;
    }

    /**
     * Attaches the adapter to the shared list, sets the row click handler, and runs the first
     * load. Refresh gestures stay disabled until getData's result arrives and sets Mode.BOTH, so a
     * pull cannot start a second load while the first is still running.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initAdapter(this.mPullToRefreshListView, questionListlList);

        this.mPullToRefreshListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {// 点击条进入问题详细页面
                        Intent inent =
                                new Intent(getActivity(), QuestionDetail.class);// 打开问题详情

                        // The code treats position 0 as the pull-to-refresh list's own header row,
                        // so position - 1 indexes questionListlList; the first question row, at
                        // position 1, reads element 0. Any missing field is sent as an empty
                        // string, so QuestionDetail always receives every extra.
                        Object t = questionListlList.get(position - 1).get("qtitle");
                        if (t != null)
                            inent.putExtra("title", t.toString());
                        else inent.putExtra("title", "");

                        t = questionListlList.get(position - 1).get("qtime");
                        if (t != null) inent.putExtra("time", t.toString());
                        else inent.putExtra("time", "");

                        t = questionListlList.get(position - 1).get("qcontent");
                        if (t != null) inent.putExtra("content", t.toString());
                        else inent.putExtra("content", "");

                        t = questionListlList.get(position - 1).get("count");
                        if (t != null) inent.putExtra("count", t.toString());
                        else inent.putExtra("count", "");

                        t = questionListlList.get(position - 1).get("qpic");
                        if (t != null) inent.putExtra("qpic", t.toString());
                        else inent.putExtra("qpic", "");

                        t = questionListlList.get(position - 1).get("qid");
                        if (t != null) inent.putExtra("qID", t.toString());
                        else inent.putExtra("qID", "");

                        t = questionListlList.get(position - 1).get("subjectid");
                        if (t != null) inent.putExtra("subjectid", t.toString());
                        else inent.putExtra("subjectid", "");

                        startActivity(inent);
                    }
                });
        this.mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        questionListlList.clear();
        begin = 0;
        rl.setVisibility(View.VISIBLE);
        getData("up");
    }

    /**
     * The two filter labels toggle their dropdowns. The ask button starts AskQuestionActivity with
     * request code 2 and hands it the loaded type and subject lists wrapped in SerializableMap so
     * they can travel in a Bundle; onActivityResult handles a result for that request code.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.question_type:
                clickQuestionType();
                break;
            case R.id.question_subject:
                clickQuestionSubject();
                break;
            case R.id.askQuestion:
                Intent intent = new Intent();
                SerializableMap questionTypes = new SerializableMap();
                questionTypes.setListMap(questionTypeData);
                SerializableMap questionSubjects = new SerializableMap();
                questionSubjects.setListMap(questionSubjectData);
                Bundle bundle = new Bundle();
                bundle.putSerializable("questionTypes", questionTypes);
                bundle.putSerializable("questionSubjects", questionSubjects);
                intent.putExtras(bundle);
                intent.setClass(getActivity(), AskQuestionActivity.class);
                startActivityForResult(intent, 2);
                break;
        }
    }

    /**
     * Builds a spinner dialog that cannot be cancelled; initSearchParam shows it and dismisses it
     * once the filter lists have loaded, so the user waits until both are present.
     */
    private void initDg() {

        this.dialog = new ProgressDialog(getActivity());
        this.dialog.setTitle("提示：");
        this.dialog.setMessage("正在加载数据...");
        this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.dialog.setCancelable(false);
        this.dialog.setMax(100);
    }

    /**
     * 初始化问题类型/科目选择数据
     */
    private void initSearchParam() {
        this.initDg();// 初始化dialog
        questionTypeData = new ArrayList<Map<String, Object>>();
        questionSubjectData = new ArrayList<Map<String, Object>>();
        this.dialog.show();
        // Both SOAP calls run off the UI thread and replace the empty lists created above. The
        // dialog stays up until both calls have returned.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SoapUtils soapUtils = new SoapUtils();
                questionTypeData = soapUtils
                        .get("getSchoolType");
                questionSubjectData = soapUtils.get("getQASubj");
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                dialog.dismiss();
            }
        }.execute();
    }

    /**
     * 问题类型筛选 弹出下拉菜单
     */
    private void clickQuestionType() {
        // Tapping the label while its popup is open only closes it; otherwise a new popup is built
        // from the current questionTypeData, so data loaded after an earlier opening is picked up.
        if (popQuestionType != null && popQuestionType.isShowing()) {
            popQuestionType.dismiss();
        } else {
            layoutQuestionType = getActivity().getLayoutInflater().inflate(
                    R.layout.simple_listview, null);
            menuQuestionType = (ListView) layoutQuestionType
                    .findViewById(R.id.simple_listview);
            SimpleAdapter listAdapter = new SimpleAdapter(getActivity(), questionTypeData,
                    R.layout.question_popwindow_item, new String[]{"st_name"},
                    new int[]{R.id.name});
            menuQuestionType.setAdapter(listAdapter);
            menuQuestionType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position,
                                        long id) {
                    String strItem = questionTypeData.get(position).get("st_name")
                            .toString();

                    // The chosen st_id becomes the type parameter of getQuestionList; the subject
                    // choice and its label are reset below, because subjects are grouped by type.
                    selectedQuestionType = FormatUtils
                            .getSoapInt(questionTypeData.get(position).get("st_id"));

                    questionTypeTv.setText(strItem);
                    questionTypeTv.setTextColor(getResources().getColor(
                            R.color.red));
                    // 科目属于原来的问题类型，重新选择
                    selectedSubject = 0;
                    questionSubjectTv.setText("问题科目");
                    if (popQuestionType != null
                            && popQuestionType.isShowing()) {
                        popQuestionType.dismiss();
                    }
                    // 加载期间禁止刷新
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    // Clearing the list and zeroing begin restart paging for the new filter;
                    // getData("up") also raises loadNo, so a result still pending for the old
                    // filter is discarded when it arrives.
                    questionListlList.clear();
                    begin = 0;
                    rl.setVisibility(View.VISIBLE);
                    getData("up");
                }
            });

            popQuestionType = new PopupWindow(layoutQuestionType, questionTypeTv.getWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Transparent background for the popup; with outside-touchable and focusable set, a
            // touch outside closes it, and the interceptor below also dismisses it on
            // ACTION_OUTSIDE.
            ColorDrawable cd = new ColorDrawable(0);
            popQuestionType.setBackgroundDrawable(cd);
            popQuestionType.update();
            popQuestionType.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popQuestionType.setTouchable(true);
            popQuestionType.setOutsideTouchable(true);
            popQuestionType.setFocusable(true);
            // The vertical offset is half of the label's top inside its parent, plus 5 px. For
            // example, a bottom of 60 and a height of 40 give (60 - 40) / 2 + 5 = 15 px below the
            // label.
            int topBarHeight = questionTypeTv.getBottom();
            popQuestionType
                    .showAsDropDown(
                            questionTypeTv,
                            0,
                            ((topBarHeight - questionTypeTv.getHeight()) / 2) + 5);
            popQuestionType.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popQuestionType.dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * 问题科目筛选 弹出下拉菜单，需先选择问题类型
     */
    private void clickQuestionSubject() {
        // Same toggle as the type menu. A selectedQuestionType of 0 means no type is chosen yet,
        // so a toast asks for one instead of opening an empty menu.
        if (popQuestionSubject != null && popQuestionSubject.isShowing()) {
            popQuestionSubject.dismiss();
        } else if (selectedQuestionType == 0) {
            Toast.makeText(getActivity(), "请先选择问题类型!", Toast.LENGTH_SHORT).show();
        } else {
            // Only subjects whose st_id matches the chosen type are listed. The item handler
            // indexes this final local list, because the click positions refer to it and not to
            // questionSubjectData.
            final List<Map<String, Object>> mySubjectList = getMySubject(selectedQuestionType, questionSubjectData);
            layoutQuestionSubject = getActivity().getLayoutInflater()
                    .inflate(R.layout.simple_listview, null);
            menuQuestionSubject = (ListView) layoutQuestionSubject
                    .findViewById(R.id.simple_listview);
            SimpleAdapter listAdapter = new SimpleAdapter(getActivity(),
                    mySubjectList, R.layout.question_popwindow_item,
                    new String[]{"subjname"}, new int[]{R.id.name});
            menuQuestionSubject.setAdapter(listAdapter);
            menuQuestionSubject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position,
                                        long id) {

                    String strItem = mySubjectList.get(position).get("subjname").toString();
                    // The chosen subjectid is sent to getQuestionList together with the type that
                    // is still selected; the list then reloads from offset 0, as it does for the
                    // type menu.
                    selectedSubject = FormatUtils.getSoapInt(mySubjectList.get(position).get("subjectid"));
                    questionSubjectTv.setText(strItem);
                    questionSubjectTv.setTextColor(getResources().getColor(
                            R.color.red));
                    if (popQuestionSubject != null
                            && popQuestionSubject.isShowing()) {
                        popQuestionSubject.dismiss();
                    }
                    // 加载期间禁止刷新
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    questionListlList.clear();
                    begin = 0;
                    rl.setVisibility(View.VISIBLE);
                    getData("up");
                }
            });

            popQuestionSubject = new PopupWindow(layoutQuestionSubject,
                    questionSubjectTv.getWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ColorDrawable cd = new ColorDrawable(0);
            popQuestionSubject.setBackgroundDrawable(cd);
            popQuestionSubject.update();
            popQuestionSubject
                    .setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popQuestionSubject.setTouchable(true);
            popQuestionSubject.setOutsideTouchable(true);
            popQuestionSubject.setFocusable(true);
            int topBarHeight = questionSubjectTv.getBottom();
            // Uses the same offset rule as the type popup: half the label's top plus 5 px below
            // the label.
            popQuestionSubject.showAsDropDown(questionSubjectTv, 0,
                    ((topBarHeight - questionSubjectTv.getHeight()) / 2) + 5);
            popQuestionSubject.setTouchInterceptor(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popQuestionSubject.dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Turns on the custom view and installs the three-tab bar for user type 1, or the two-tab bar
     * for any other type. Both layouts must contain R.id.back, because the back button is looked
     * up after either layout is set.
     */
    private void initCustomActionBar() {
        this.actionBar = getActivity().getActionBar();
        this.actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        this.actionBar.setDisplayShowCustomEnabled(true);

        if (1 == myUser.getUserType()) {
            initTeaActionBar();
        } else {
            initStuActionBar();
        }

        Button backBtn = (Button) this.actionBar.getCustomView().findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Marks the current mode's button as selected through its background and hides the filter row
     * except in all-questions mode. Each handler switches myMethod, repeats that marking and
     * reloads from offset 0; the loadNo bump in getData drops any result still pending for the
     * previous mode.
     */
    private void initTeaActionBar() {

        this.actionBar.setCustomView(R.layout.fragment_tea_questionlist_bar);

        this.dutyQuestionsBtn = (Button) this.actionBar.getCustomView().findViewById(
                R.id.duty_question);
        this.allQuestionsBtn = (Button) this.actionBar.getCustomView().findViewById(
                R.id.all_question);
        this.myQuestionsBtn = (Button) this.actionBar.getCustomView().findViewById(R.id.my_question);
        if (Method.GET_DUTY_QUESTION == this.myMethod) {
            this.filterLayout.setVisibility(View.GONE);
            this.dutyQuestionsBtn
                    .setBackgroundResource(R.drawable.select_yes_latest);
            this.allQuestionsBtn
                    .setBackgroundResource(R.drawable.select_no_middle);
            this.myQuestionsBtn
                    .setBackgroundResource(R.drawable.select_no_hottest);
        } else if (Method.GET_ALL_QUESTION == this.myMethod) {
            this.filterLayout.setVisibility(View.VISIBLE);
            this.dutyQuestionsBtn
                    .setBackgroundResource(R.drawable.select_no_latest);
            this.allQuestionsBtn
                    .setBackgroundResource(R.drawable.select_yes_middle);
            this.myQuestionsBtn
                    .setBackgroundResource(R.drawable.select_no_hottest);
        } else {
            this.filterLayout.setVisibility(View.GONE);
            this.dutyQuestionsBtn
                    .setBackgroundResource(R.drawable.select_no_latest);
            this.allQuestionsBtn
                    .setBackgroundResource(R.drawable.select_no_middle);
            this.myQuestionsBtn
                    .setBackgroundResource(R.drawable.select_yes_hottest);
        }

        this.dutyQuestionsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                filterLayout.setVisibility(View.GONE);
                myMethod = Method.GET_DUTY_QUESTION;
                dutyQuestionsBtn
                        .setBackgroundResource(R.drawable.select_yes_latest);
                allQuestionsBtn
                        .setBackgroundResource(R.drawable.select_no_middle);
                myQuestionsBtn
                        .setBackgroundResource(R.drawable.select_no_hottest);

                // 加载期间禁止刷新
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                questionListlList.clear();
                begin = 0;
                rl.setVisibility(View.VISIBLE);
                getData("up");
            }
        });
        this.allQuestionsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                filterLayout.setVisibility(View.VISIBLE);
                myMethod = Method.GET_ALL_QUESTION;
                dutyQuestionsBtn
                        .setBackgroundResource(R.drawable.select_no_latest);
                allQuestionsBtn
                        .setBackgroundResource(R.drawable.select_yes_middle);
                myQuestionsBtn
                        .setBackgroundResource(R.drawable.select_no_hottest);

                // 加载期间禁止刷新
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                questionListlList.clear();
                begin = 0;
                rl.setVisibility(View.VISIBLE);
                getData("up");
            }
        });
        this.myQuestionsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                filterLayout.setVisibility(View.GONE);
                myMethod = Method.GET_MY_QUESTION;
                dutyQuestionsBtn
                        .setBackgroundResource(R.drawable.select_no_latest);
                allQuestionsBtn
                        .setBackgroundResource(R.drawable.select_no_middle);
                myQuestionsBtn
                        .setBackgroundResource(R.drawable.select_yes_hottest);

                // The mode and offset are set before getData, whose background task reads myMethod
                // and begin when it runs.
                begin = 0;
                questionListlList.clear();
                rl.setVisibility(View.VISIBLE);
                getData("up");
            }
        });
    }

    /**
     * Two tabs, all questions and my questions. No handler here selects GET_DUTY_QUESTION, and
     * onCreate gives these users GET_ALL_QUESTION, so myMethod only holds one of those two values
     * for them.
     */
    private void initStuActionBar() {

        this.actionBar.setCustomView(R.layout.fragment_stu_questionlist_bar);

        this.allQuestionsBtn = (Button) this.actionBar.getCustomView().findViewById(
                R.id.all_question);
        this.myQuestionsBtn = (Button) this.actionBar.getCustomView().findViewById(R.id.my_question);

        if (Method.GET_ALL_QUESTION == myMethod) {
            this.filterLayout.setVisibility(View.VISIBLE);
            this.allQuestionsBtn
                    .setBackgroundResource(R.drawable.select_yes_latest);
            this.myQuestionsBtn
                    .setBackgroundResource(R.drawable.select_no_hottest);
        } else {
            this.filterLayout.setVisibility(View.GONE);
            this.allQuestionsBtn
                    .setBackgroundResource(R.drawable.select_no_latest);
            this.myQuestionsBtn
                    .setBackgroundResource(R.drawable.select_yes_hottest);
        }

        this.allQuestionsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                filterLayout.setVisibility(View.VISIBLE);
                myMethod = Method.GET_ALL_QUESTION;
                allQuestionsBtn
                        .setBackgroundResource(R.drawable.select_yes_latest);
                myQuestionsBtn
                        .setBackgroundResource(R.drawable.select_no_hottest);

                // 加载期间禁止刷新
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                questionListlList.clear();
                begin = 0;
                rl.setVisibility(View.VISIBLE);
                getData("up");
            }
        });

        this.myQuestionsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                filterLayout.setVisibility(View.GONE);
                myMethod = Method.GET_MY_QUESTION;
                allQuestionsBtn
                        .setBackgroundResource(R.drawable.select_no_latest);
                myQuestionsBtn
                        .setBackgroundResource(R.drawable.select_yes_hottest);
                begin = 0;
                questionListlList.clear();
                rl.setVisibility(View.VISIBLE);
                getData("up");
            }
        });
    }

    /**
     * Back key pressed
     */
    private void onBackPressed() {
        // Makes the bar's back button behave like the system back key by passing the press to the
        // activity.
        this.getActivity().onBackPressed();
    }

    /**
     * adapter的初始化
     *
     * @param listv ListView
     * @param list  列表数据
     */
    private void initAdapter(
            PullToRefreshListView listv,
            List<Map<String, Object>> list) {
        // The adapter keeps the passed list object itself, so later changes to questionListlList
        // appear after notifyDataSetChanged.
        this.adapter = new QuestionListAdapter(this.getActivity(), list);
        listv.setAdapter(adapter);
    }

    /**
     * 响应上下拉动刷新
     *
     * @param how 参数 "up" "down"
     */
    private void getData(String how) {

        final String cz = how;
        // "up" takes a new load number and "down" reuses the current one. For example, a first
        // load gets no 1; if the user switches tab before it returns, the new load gets no 2, and
        // when the first finishes, 1 != 2, so its rows are discarded. A "down" is also dropped if
        // any "up" starts after it.
        final int no = cz.equals("up") ? ++loadNo : loadNo;
        new AsyncTask<Void, Void, Void>() {
            List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();

            @Override
            protected Void doInBackground(Void... params) {
                Log.d(TAG, "st_id:" + selectedQuestionType + "/subjectid:" + selectedSubject);
                SoapUtils soapUtils = new SoapUtils();

                // Runs on the worker thread and reads myMethod, begin and the filters at that
                // moment. The parameters are: all = type id, subject id, begin, size; my = user
                // id, user type, begin, size; duty = school id, user id, begin, size.
                if (Method.GET_ALL_QUESTION == myMethod) {
                    resultList =
                            soapUtils.get("getQuestionList", selectedQuestionType,
                                    selectedSubject, begin, size);
                } else if (Method.GET_MY_QUESTION == myMethod) {
                    resultList = soapUtils.get("getMyQuestionList", myUser.getUserMyId(),
                            myUser.getUserType(), begin, size);
                } else if (Method.GET_DUTY_QUESTION == myMethod) {
                    resultList = soapUtils.get("getSchoolDutyQuestion", myUser.getSchoolID(),
                            myUser.getUserMyId(), begin, size);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A stale result changes nothing, so the progress overlay stays up for the newer
                // load that will hide it.
                if (no != loadNo) {
                    return;
                }
                //当数据加载出来时，隐藏进度条
                rl.setVisibility(View.GONE);
                // "up" replaces the rows and "down" appends them; both advance begin by the count
                // received. Callers set begin to 0 before "up", so with size 20 a first page of 20
                // gives begin 20, and a later pull from the bottom returning 15 gives begin 35 and
                // 35 rows.
                if (cz.equals("up")) {  //加载数据的方式
                    questionListlList.clear();
                    begin = begin + resultList.size();
                } else {
                    begin = begin + resultList.size();
                }
                for (int i = 0; i < resultList.size(); i++) {
                    questionListlList.add(resultList.get(i));
                }
                adapter.notifyDataSetChanged();
                //数据刷新结束
                mPullToRefreshListView.onRefreshComplete();
                //重新允许上拉下拉刷新
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            }
        }.execute();
    }

    /**
     * 自定义类继承SimpleAdapter
     */
    class QuestionListAdapter extends SimpleAdapter {
        // 属性值
        private final Context context;
        /**
         * Same list object the fragment fills; getView reads each row from it by position.
         */
        private List<Map<String, Object>> data;
        /**
         * Holder of the row currently being bound, replaced on every getView call.
         */
        private ViewHolder viewHolder;

        /**
         * 适配器的构造函数
         *
         * @param context Fragment活动的上下文
         * @param data    调用该适配器时传递过来的数据 ---List<Map<String, Object>>
         */
        public QuestionListAdapter(Context context,
                                   List<Map<String, Object>> data) {
            // Resource 0 and null from/to are passed because getView is overridden and
            // SimpleAdapter's own binding is never used; its item count still comes from the data
            // list.
            super(context, data, 0, null, null);
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A newly inflated row looks up its three TextViews once and stores them as its tag; a
            // recycled row gets them back from that tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // 重用convertView
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.question_item, null, true);
                this.viewHolder.titleTv = (TextView) convertView.findViewById(R.id.title);
                this.viewHolder.timeTv = (TextView) convertView.findViewById(R.id.time);
                this.viewHolder.answerCountTv = (TextView) convertView.findViewById(R.id.answerCount);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Map<String, Object> questionMap = data.get(position);

            // The title, time and answer count come from the keys qtitle, qtime and count of the
            // row's map.
            this.viewHolder.titleTv.setText(FormatUtils.getSoapString(questionMap.get("qtitle")));
            this.viewHolder.timeTv.setText(FormatUtils.getSoapString(questionMap.get("qtime")));
            this.viewHolder.answerCountTv.setText(answerCountLabel + FormatUtils.getSoapString(questionMap.get("count")));

            return convertView;
        }
    }

    /**
     * Only a result for request code 2 (the ask button) with result code 2 and non-null data
     * triggers a reload from offset 0. The list is not cleared here, because the "up" result
     * clears the old rows itself.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 返回处理
        if (requestCode == 2 && resultCode == 2 && data != null) {
            begin = 0;
            // 加载期间禁止刷新
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
            rl.setVisibility(View.VISIBLE);
            getData("up");
        }
    }

    /**
     * Returns a new list holding, in input order, the subject maps whose st_id equals the given
     * id; the maps themselves are shared with the input list. Empty input or no match gives an
     * empty list, and with type 3 only rows whose st_id is 3 are kept.
     */
    public static List<Map<String, Object>> getMySubject(int st_id, List<Map<String, Object>> subjectList) {
        List<Map<String, Object>> mySubjectList = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < subjectList.size(); i++) {
            if (st_id == FormatUtils.getSoapInt(subjectList.get(i).get("st_id"))) {
                mySubjectList.add(subjectList.get(i));
            }
        }
        return mySubjectList;
    }

    /**
     * 一个View只初始化一次
     */
    static class ViewHolder {
        /**
         * Filled once when a row view is inflated and reused for as long as that view is recycled.
         */
        TextView titleTv;
        TextView timeTv;
        TextView answerCountTv;
    }
}
