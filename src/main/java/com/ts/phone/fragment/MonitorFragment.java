/*
 * Shows a pull-to-refresh list of video monitors and opens one for viewing at a chosen quality.
 * When the view is created with an empty around list, it shows the loading overlay and starts a
 * background SOAP fetch of getAroundVideoMonitors for the user's campus. Each returned row gets
 * login details parsed from its video_url before the list is bound, which hides the overlay and
 * re-enables pulling. A pull from the top fetches again the list matching the current type, and
 * tapping a row asks for clear or smooth quality before passing that row's connection fields to
 * MonitorDetailActivity.
 */
package com.ts.phone.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.activity.MonitorDetailActivity;
import com.ts.phone.model.User;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorFragment extends Fragment {
    private static String TAG = "MonitorFragment";
    private View mView;
    private PullToRefreshListView mPullToRefreshListView;
    

    /**
     * as1 loads the around list and as2 the classroom list; both are kept in fields so onDetach
     * can cancel them and their callbacks can check isCancelled.
     */
    private AsyncTask<Void, Void, Void> as1, as2;
    private User myUser;
    private MyApplication app;
    
    public static final int AROUND_MONITOR = 1, CLASSROOM_MONITOR = 2; //监控类型：周边监控、教室监控
    /**
     * Quality codes passed to MonitorDetailActivity as the definition extra: 0 for the clear
     * option, 1 for the smooth one.
     */
    public static final int DEFINITION_OF_CLEAR = 0, DEFINITION_OF_SMOOTH = 1;
    
    /**
     * Public and static, so every instance shares these lists; onCreate replaces both with new
     * empty lists and onDetach empties them, which makes the next onCreateView fetch again.
     */
    public static List<Map<String, Object>> aroundList,
                    classRoomList;
    // 默认显示周边监控列表
    private int type = AROUND_MONITOR;
    
    /**
     * Loading overlay: showRefreshHeader makes it visible and initAdapter hides it once a list is
     * bound.
     */
    private RelativeLayout rl;

    public static MonitorFragment newInstance() {
        MonitorFragment f = new MonitorFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The user is read once here; its campus ID is the argument of every around-list fetch.
        app = MyApplication.getInstance();
        myUser = app.getUserInfo();
        classRoomList = new ArrayList<Map<String, Object>>();
        aroundList = new ArrayList<Map<String, Object>>();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // 通过反射将mFragmentManager置空
        Field childFragmentManager;
        try {
            // Sets the support Fragment's private mFragmentManager field to null by reflection; if
            // that field is missing or cannot be written, detaching ends in a RuntimeException
            // instead of going on.
            childFragmentManager = Fragment.class
                    .getDeclaredField("mFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        
        // Cancelling keeps a pending task from binding data to a detached view, since both task
        // callbacks check isCancelled before binding.
        if(as1 != null)
            as1.cancel(true);
        if(as2 != null)
            as2.cancel(true);
        
        // Emptying the shared lists makes a later onCreateView see size zero and load again.
        aroundList.clear();
        classRoomList.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.pull_refresh_listview,null);
        mPullToRefreshListView = (PullToRefreshListView) mView
                .findViewById(R.id.pull_refresh_list);
        
        rl = (RelativeLayout) mView
                .findViewById(R.id.rl);
        // Pulling is allowed only from the top, so every refresh goes through the header branch of
        // the listener below.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        
        // Only an empty around list triggers the automatic load with the overlay shown; otherwise
        // nothing is fetched until the user pulls.
        if(aroundList.size() == 0){
            showRefreshHeader();
            getAroundList();
        }
        
        mPullToRefreshListView
        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int arg2, long arg3) {
                // Video viewing needs API level 9 or higher as reported by the application; lower
                // levels only get a toast.
                if(app.getPhoneSDKInt() >= 9){
                    showSelectDefinition(arg2);
                }else{
                    Toast.makeText(getActivity(), "您的设备系统等级过低，无法查看视频！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        mPullToRefreshListView
        .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                // isHeaderShown is true for a pull from the top, the only mode that is set; which
                // list is fetched depends on type, which starts as around monitors.
                if (refreshView.isHeaderShown()) {
                    if (type == AROUND_MONITOR) {
                        getAroundList();
                    } else if (type == CLASSROOM_MONITOR) {
                        getClassRoomList();
                    }
                }
            }
        });
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    private void setupViews() {

        // Switches the host activity's action bar to list navigation with no tabs and the title
        // 监控; getActivity is non-null here because this runs from onActivityCreated.
        final ActionBar actionbar = getActivity().getActionBar();

        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        actionbar.removeAllTabs();
        
        actionbar.setTitle("监控");
        
        List<String> typeStrings = new ArrayList<String>();
        typeStrings.add("周边监控管理");
        typeStrings.add("教室监控管理");
    }
    
    /**
     * Disables pulling while a load runs, so no second refresh can start until initAdapter
     * restores PULL_FROM_START.
     */
    private void showRefreshHeader(){
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        rl.setVisibility(View.VISIBLE);
    }
    
    /**
     * Synchronized on the fragment only while the task is built and started; its callback binds
     * classRoomList as it stands unless as2 was cancelled.
     */
    synchronized void getClassRoomList() {
        as2 = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                if (!as2.isCancelled()) {
                    // 显示监控列表
                    initAdapter(mPullToRefreshListView, classRoomList);

                }
            }
        };
        as2.execute();
    }
    
    /**
     * Runs the fetch on the AsyncTask worker thread, replacing the static aroundList with the SOAP
     * result and then overwriting each entry with its parsed copy; the bind happens in
     * onPostExecute on the main thread.
     */
    synchronized void getAroundList() {
        as1 = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
               if (!as1.isCancelled()) {
                   SoapUtils soapUtils = new SoapUtils();
                   aroundList = soapUtils.get("getAroundVideoMonitors",
                           myUser.getCampusID());
                   //处理返回的监控列表url链接数据
                   for(int i = 0; i < aroundList.size(); i++){
                       // getMonitorDetailByUrl adds user, pwd, ip, port and channel keys to the
                       // same map, and showSelectDefinition later reads them.
                       Map<String, Object> map = getMonitorDetailByUrl(aroundList.get(i));
                       aroundList.set(i, map);
                   }
               }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                if (!as1.isCancelled()) {
                    // 显示监控列表
                    initAdapter(mPullToRefreshListView, aroundList);
                }
            }
        };
        as1.execute();
    }
    
    /**
     * monitorPosition is the raw ListView position from the pull-to-refresh list, where position 0
     * is the refresh header, so the data index is monitorPosition minus one. The dialog cannot be
     * dismissed by back or an outside touch; it closes through 取消 or by picking a quality, which
     * also starts MonitorDetailActivity.
     */
    public void showSelectDefinition(final int monitorPosition){
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.monitor_definition_item, null);
        // 构造监控画质选择对话框
        final ListView list = (ListView) v.findViewById(R.id.list);
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        //清晰度选项列表
        map.put("name", "清晰模式(占用流量大)");
        l.add(map);
        Map<String, Object> map2 = new HashMap<String, Object>();
        map2.put("name", "流畅模式(占用流量小)");
        l.add(map2);
        // The two option maps are shown by their name key, and their order decides the codes: 0
        // for clear and 1 for smooth.
        initDefinitionAdapter(list, l);
        
        // 构造对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("提示：请选择视频清晰度!").setView(v)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int num,
                    long arg3) {
                // Any position other than 0 or 1 keeps the clear code 0.
                int definition=0;
                switch (num) {
                    case 0:
                        definition = DEFINITION_OF_CLEAR;
                        break;
                    case 1:
                        definition = DEFINITION_OF_SMOOTH;
                        break;
                    default:
                        break;
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                Map<String, Object> map = new HashMap<String, Object>();
                // Example: tapping the first monitor gives monitorPosition 1, so index 0 of the
                // list for the current type is read.
                if (type == MonitorFragment.AROUND_MONITOR) {
                    map = aroundList.get(monitorPosition - 1);
                } else if (type == MonitorFragment.CLASSROOM_MONITOR) {
                    map = classRoomList.get(monitorPosition - 1);
                }
                // Every key read here must be present, because a missing one makes toString throw;
                // entries need vm_name and video_url from the service plus the five fields that
                // getMonitorDetailByUrl adds.
                bundle.putString("user", map.get("user")
                        .toString());
                bundle.putString("pwd", map.get("pwd")
                        .toString());
                bundle.putString("ip", map.get("ip")
                        .toString());
                bundle.putString("port", map.get("port")
                        .toString());
                bundle.putString("channel", map.get("channel")
                        .toString());
                bundle.putString("name", map.get("vm_name")
                        .toString());
                bundle.putString("url", map.get("video_url")
                        .toString());
                bundle.putInt("definition", definition);
                bundle.putInt("monitorType", type);
                // The zero-based data index is sent together with monitorType, not the raw list
                // position.
                bundle.putInt("position", monitorPosition - 1);
               
                intent.putExtras(bundle);
                intent.setClass(getActivity(), MonitorDetailActivity.class);
                startActivity(intent);
                dialog.dismiss();
            }

        });
    }
    
    private void initDefinitionAdapter(ListView listview,
            List<Map<String, Object>> roster) {
        // Shows each option's name value in R.id.friendsname of the searchitem row layout.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), roster,
                R.layout.searchitem, new String[] { "name" },
                new int[] { R.id.friendsname });
        listview.setAdapter(adapter);
    }
    
    /**
     * Binds each row's vm_name to R.id.title, then ends the load: it hides the overlay, completes
     * the refresh animation and re-enables the pulling that showRefreshHeader disabled.
     */
    private void initAdapter(PullToRefreshListView listview,
            List<Map<String, Object>> data) {
                SimpleAdapter adapter = new SimpleAdapter(getActivity(), data,
                        R.layout.monitor_list_item, new String[] { "vm_name" },
                        new int[] { R.id.title });
                listview.setAdapter(adapter);
                
                rl.setVisibility(View.GONE);
                mPullToRefreshListView.onRefreshComplete();
                mPullToRefreshListView
                .setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                
    }
    
    /**
     * Splits video_url at question marks, splits the part after the first one at ampersands, and
     * reads the parameters by position, not by name: ip, username, password, port, then channel.
     * Example: a url ending in ?ip=A&username=B&password=C&port=D&channel=E yields ip A, user B,
     * pwd C, port D, channel E. With no question mark or fewer than five parameters, all five stay
     * empty strings. The map passed in is changed and returned.
     */
    private Map<String, Object> getMonitorDetailByUrl(Map<String, Object> map){
        String tmp;
        tmp = FormatUtils.getSoapString(map.get("video_url"));
        String user = "", pwd = "", ip = "", port = "",
                channel = "";
        String[] items = tmp.split("\\?");
        String[] item = items.length > 1 ? items[1].split("&") : new String[0];

        // 链接为空或缺少参数时各项留空
        if (item.length >= 5) {
            // 填充虚拟信号机用户名
            user = item[1].replace("username=", "");
            // 填充虚拟信号机密码
            pwd = item[2].replace("password=", "");
            // 填充虚拟信号机IP地址
            ip = item[0].replace("ip=", "");
            // 填充虚拟信号机端口
            port = item[3].replace("port=", "");
            // 填充虚拟信号机的通道号
            channel = item[4].replace("channel=", "");
        }
        
        map.put("user", user);
        map.put("pwd", pwd);
        map.put("ip", ip);
        map.put("port", port);
        map.put("channel", channel);
        
        return map;
    }

}
