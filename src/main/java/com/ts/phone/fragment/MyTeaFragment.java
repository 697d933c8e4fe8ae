/*
 * Loads the current user's teachers from a SOAP service in the background and shows them in a
 * pull-to-refresh list. onCreate takes the user and creates dataList, and onCreateView inflates
 * the list with pulling switched off. onActivityCreated binds MyAdapter to dataList, routes every
 * pull to getListData(0), then calls refreshList to show the loading view and start the first
 * fetch. onPostExecute hides that view, shows a toast on failure or an empty result, and otherwise
 * refills dataList and enables pulling. The adapter holds the same list object, so each change to
 * dataList must be followed by notifyDataSetChanged.
 */
package com.ts.phone.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.model.User;
import com.ts.phone.util.AnimateFirstDisplayListener;
import com.ts.phone.util.ConstantData;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.SoapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyTeaFragment extends Fragment {
    private static final String TAG = "MyTeaFragment";

    /**
     * Read once in onCreate. Its ids are the query arguments, and its getTloginlen value sets the
     * width of each teacher number.
     */
    private User myUser;
    /**
     * Shared by reference with the adapter, so it is only ever cleared and appended to in place,
     * never replaced.
     */
    private List<Map<String, Object>> dataList;
    private PullToRefreshListView mPullToRefreshListView;
    private MyAdapter adapter;
    /**
     * Loading overlay shown by refreshList and hidden by onPostExecute on every outcome, unless
     * the fragment has been detached by then.
     */
    private RelativeLayout rl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        myUser = MyApplication.getInstance().getUserInfo();
        dataList = new ArrayList<Map<String, Object>>();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pull_refresh_listview, null);
        mPullToRefreshListView = (PullToRefreshListView) view
                .findViewById(R.id.pull_refresh_list);
        rl = (RelativeLayout) view.findViewById(R.id.rl);
        // Pulling stays disabled until the first successful load sets BOTH. After a failed or
        // empty first load, the list cannot be pulled.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter must exist before refreshList runs, because refreshList calls
        // adapter.notifyDataSetChanged.
        initAdapter(mPullToRefreshListView, dataList);
        // 下拉刷新/上拉重新加载
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulls in both directions pass 0, so pulling up also reloads the whole list
                // instead of appending a page.
                getListData(0);
            }
        });
        refreshList();
    }

    private void initAdapter(PullToRefreshListView mPullToRefreshListView,
                             List<Map<String, Object>> dataList) {
        adapter = new MyAdapter(getActivity(), dataList);
        mPullToRefreshListView.setAdapter(adapter);

    }

    /*********************
     * 加载列表数据
     * ******************/
    private void refreshList() {
        // Emptying the list and notifying first removes stale rows before the loading view
        // appears.
        dataList.clear();
        adapter.notifyDataSetChanged();
        rl.setVisibility(View.VISIBLE);
        getListData(0);
    }

    // refreshType : 0--refresh
    private void getListData(final int refreshType) {
        new AsyncTask<Void, Void, Void>() {
            // Written on the worker thread in doInBackground and read on the main thread in
            // onPostExecute, which AsyncTask runs after it.
            List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
            // Each task gets its own instance, so the getError code checked later belongs to this
            // request alone.
            SoapUtils soapUtils = new SoapUtils();

            @Override
            protected Void doInBackground(final Void... params) {

                resultList = soapUtils.get("getMyTeachers", myUser.getCampusID(), myUser.getG_id(),
                        myUser.getCl_id(), myUser.getSsid());
                Log.d(TAG, "teacher list size:" + resultList.size());
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                // The fragment may be detached by the time the task finishes. Returning early
                // avoids a null Context in Toast and touching dead views.
                if (getActivity() == null) {
                    return;
                }
                rl.setVisibility(View.GONE);
                // A failure leaves dataList as it was, so earlier rows stay visible.
                // onRefreshComplete still stops the pull indicator.
                if (soapUtils.getError() == SoapUtils.EC_LOAD_FAILURE) {
                    Toast.makeText(getActivity(), "数据加载失败",
                            Toast.LENGTH_SHORT).show();
                    mPullToRefreshListView.onRefreshComplete();

                } else if (soapUtils.getError() == SoapUtils.EC_LOAD_EMPTY) {
                    Toast.makeText(getActivity(), "暂无数据",
                            Toast.LENGTH_SHORT).show();
                    if (refreshType == 0) {
                        dataList.clear();
                    }
                    adapter.notifyDataSetChanged();
                    mPullToRefreshListView.onRefreshComplete();
                } else {
                    if (refreshType == 0) {
                        dataList.clear();
                    }

                    // Copies the results into the shared list instead of assigning resultList,
                    // which keeps the adapter's reference valid.
                    for (int i = 0; i < resultList.size(); i++) {
                        dataList.add(resultList.get(i));
                    }

                    adapter.notifyDataSetChanged();
                    mPullToRefreshListView.onRefreshComplete();
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                }
            }
        }.execute();

    }

    /**
     * Passes layout 0 and null from/to arrays, so SimpleAdapter's own binding is unused. getView
     * fills every row from data, while the row count still comes from the same list.
     */
    class MyAdapter extends SimpleAdapter {
        private Context context;
        /**
         * Overwritten on every getView call; it only means anything within the current call.
         */
        private ViewHolder viewHolder;
        private List<Map<String, Object>> data;
        private String teaNameLable;
        private String teaNoLabel;
        private String teaMobileLabel;

        private DisplayImageOptions options;
        private ImageLoader imageLoader;
        private ImageLoadingListener animateFirstListener;

        /**
         * The three label strings are read from resources once here rather than for each row.
         */
        public MyAdapter(Context context, List<Map<String, Object>> data) {
            super(context, data, 0, null, null);
            this.context = context;
            this.data = data;
            teaNameLable = getResources().getString(R.string.tea_name);
            teaNoLabel = getResources().getString(R.string.tea_no);
            teaMobileLabel = getResources().getString(R.string.tea_mobile);

            // 照片显示初始化
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.default_face) // 设置图片在加载期间显示的图片
                    .showImageForEmptyUri(R.drawable.default_face) // 设置图片 Uri 为空或是错误的时候显示的图片
                    .showImageOnFail(R.drawable.default_face) // 设置图片加载/解码过程中错误时候显示的图片
                    .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                    .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                    .resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300)) // 是否图片加载好后渐入的动画时间
                    .build(); // 构建完成

            // ImageLoader is a process-wide singleton and must already be configured elsewhere
            // before displayImage is called.
            imageLoader = ImageLoader.getInstance();
            animateFirstListener = new AnimateFirstDisplayListener();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // When convertView is null, a new row is inflated and its views are looked up
                // once. Recycled rows reuse the holder stored in their tag.
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_stu_search, null, true);
                // The row layout's student-named ids are reused: the photo, name line, id field
                // and parent_tel field show the teacher's photo, name and course, number and
                // mobile.
                viewHolder.teaPhotoIv = (ImageView) convertView
                        .findViewById(R.id.stu_photo);
                viewHolder.teaNameTv = (TextView) convertView
                        .findViewById(R.id.stu_name);
                viewHolder.teaNoTv = (TextView) convertView
                        .findViewById(R.id.stu_id);
                viewHolder.teaMobileTv = (TextView) convertView
                        .findViewById(R.id.parent_tel);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Map<String, Object> map = data.get(position);

            // resetViewBeforeLoading in options clears a recycled ImageView, so the previous
            // teacher's photo does not show while this one loads.
            imageLoader.displayImage(ConstantData.WEBPLAT_URL + FormatUtils.getSoapString(map.get("t_Photo")), viewHolder.teaPhotoIv,
                    options, animateFirstListener);

            viewHolder.teaNameTv.setText(getTeaCourse(map));
            // tloginlen is parsed with Integer.parseInt for every row. A non-numeric value throws
            // NumberFormatException while binding.
            viewHolder.teaNoTv.setText(teaNoLabel
                    + FormatUtils.getStaticLengthStr(FormatUtils.getSoapLong(map.get("t_No")), Integer
                    .parseInt(myUser.getTloginlen())));
            viewHolder.teaMobileTv.setText(teaMobileLabel
                    + FormatUtils.getSoapString(map.get("t_Mobil1")));

            return convertView;
        }

        /**
         * Builds the name line: the name label, the t_Name value, then a role in parentheses. A
         * cr_id of 0 gives "(班主任)". Otherwise cr_name is used, so a cr_name of 数学 gives "(数学老师)".
         */
        private String getTeaCourse(Map<String, Object> map) {
            String t_name = FormatUtils.getSoapString(map.get("t_Name"));
            int cr_id = FormatUtils.getSoapInt(map.get("cr_id"));
            String tea_course = "";

            if (cr_id == 0) {
                tea_course = teaNameLable + t_name + " (班主任)";
            } else {
                String cr_name = FormatUtils.getSoapString(map.get("cr_name"));
                tea_course = teaNameLable + t_name + " ("
                        + cr_name + "老师)";
            }

            return tea_course;
        }

    }

    /**
     * Static, so it holds no reference to the fragment. Each instance caches the four views of one
     * row and is kept as that row's tag.
     */
    static class ViewHolder {
        ImageView teaPhotoIv;
        TextView teaNameTv;
        TextView teaNoTv;
        TextView teaMobileTv;
    }

}
