/*
 * Lets the user pick a school and returns its id to the calling activity. The candidate schools
 * arrive in the intent's "map" extra as rows with sl_name and sl_id, copied into the parallel
 * arrays schoolNames and schoolIds. They are listed sorted by the first letter of each name's
 * pinyin, with a side-bar letter index and a text filter. Above them are the logged-in user's
 * current school and a grid of up to six recently used schools read from the local database.
 * initDatas must run before initViews, which reads myUser, both arrays and recentUsedSchools.
 * Every kind of pick sets selectedSchoolId and selectedSchoolName, then calls goPreviousActivity,
 * which updates the recent-school table and finishes with the id as the result.
 */
package com.ts.phone.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.ts.phone.MyApplication;
import com.ts.phone.R;
import com.ts.phone.adapter.SortAdapter;
import com.ts.phone.model.RecentUsedSchool;
import com.ts.phone.model.SortModel;
import com.ts.phone.model.User;
import com.ts.phone.util.CharacterParser;
import com.ts.phone.util.FormatUtils;
import com.ts.phone.util.PinyinComparator;
import com.ts.phone.util.SerializableMap;
import com.ts.phone.view.ClearEditText;
import com.ts.phone.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchSchoolActivity extends Activity {
    private static final String TAG = "SearchSchoolActivity";

	/**
	 * Result code given to setResult when a school is chosen.
	 */
	public static final int GO_PREVIOUS_ACTIVITY = 1;

    /**
     * Full sorted list built once by filledData. filterData always filters from it, so clearing
     * the search text restores every school.
     */
    private List<SortModel> SourceDateList;
    private CharacterParser characterParser;
    private ListView sortListView;
    private SideBar sideBar;
    private TextView dialog;
    private SortAdapter adapter;
    private ClearEditText mClearEditText;
    private TextView currentSchoolTv;
    /**
     * Set by the current-school, grid and list click handlers just before goPreviousActivity,
     * which reads both fields.
     */
    private long selectedSchoolId;
    private String selectedSchoolName;
    private PinyinComparator pinyinComparator;

    private GridView recentSchoolGridView;

    private MyApplication app;

    private DbUtils dbUtils;

    private List<RecentUsedSchool> recentUsedSchools;
    
    /**
     * Same index as schoolIds, so schoolNames[i] and schoolIds[i] describe one school. Both stay
     * null when the intent has no extras.
     */
    private String[] schoolNames;

    private String[] schoolIds;

	private User myUser;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_school);
		app = MyApplication.getInstance();
		app.addActivity(this);
        // Must precede initViews, which uses myUser, the school arrays and recentUsedSchools
        // loaded here.
        initDatas();
        initViews();
    }

    private void initViews() {
    	//实例化汉字转拼音类
        characterParser = CharacterParser.getInstance();

        pinyinComparator = new PinyinComparator();

        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialog = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialog);
        currentSchoolTv = (TextView) findViewById(R.id.current_school);
        currentSchoolTv.setText(myUser.getSchoolName());
        currentSchoolTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedSchoolId = myUser.getSchoolID();
	        	selectedSchoolName = myUser.getSchoolName();
	        	goPreviousActivity();
			}
		});
        recentSchoolGridView = (GridView) findViewById(R.id.recent_school_grid);
        // Builds the recent-school grid from recentUsedSchools, which initDatas has already
        // queried.
        initRecentSchoolGirdView();
        //设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                	sortListView.setSelection(position);
                }
            }
        });
        sortListView = (ListView) findViewById(R.id.school_list);
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//这里要利用adapter.getItem(position)来获取当前position所对应的对象
				selectedSchoolId = FormatUtils.getSoapLong(((SortModel) adapter.getItem(position)).getId());
				selectedSchoolName = FormatUtils.getSoapString(((SortModel) adapter.getItem(position)).getName());
				goPreviousActivity();
			}
		});

        // filledData walks schoolNames, so it relies on the "map" extra having been supplied.
        SourceDateList = filledData();

        // 根据a-z进行排序源数据
        Collections.sort(SourceDateList, pinyinComparator);
        adapter = new SortAdapter(this, SourceDateList);
        sortListView.setAdapter(adapter);


        mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);

        //根据输入框输入值的改变来过滤搜索
        mClearEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
                filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    private void initDatas() {
    	myUser = app.getUserInfo();
    	Bundle bd=this.getIntent().getExtras();
    	if(bd != null){
    		SerializableMap serializableMap = (SerializableMap)bd.get("map");
    		List<Map<String, Object>> listMap = serializableMap.getListMap();
    		schoolNames = new String[listMap.size()];
    		schoolIds = new String[listMap.size()];
    		for (int i = 0; i < listMap.size(); i++) {
				// Each row's values pass through FormatUtils.getSoapString, and the ids are kept
				// as strings until compared in isSchoolExist.
				schoolNames[i] = FormatUtils.getSoapString(listMap.get(i).get("sl_name"));
				schoolIds[i] = FormatUtils.getSoapString(listMap.get(i).get("sl_id"));
			}
    	}
    	DbUtils.DaoConfig daoConfig = app.getDaoConfig();
    	dbUtils = DbUtils.create(daoConfig);
    	try {
			// The second orderBy argument makes the order descending, giving the six most recent
			// use_time values first. If the query throws, recentUsedSchools stays null, which
			// initRecentSchoolGirdView handles.
			recentUsedSchools = dbUtils.findAll(Selector.from(RecentUsedSchool.class).orderBy("use_time", true).limit(6));
		} catch (DbException e) {
			e.printStackTrace();
		}
    }

    /**
     * 为ListView填充数据
     */
    @SuppressLint("DefaultLocale")
	private List<SortModel> filledData() {
        List<SortModel> mSortList = new ArrayList<SortModel>();

        for (int i = 0; i < schoolNames.length; i++) {
            SortModel sortModel = new SortModel();
            sortModel.setName(schoolNames[i]);
            sortModel.setId(schoolIds[i]);
            //汉字转换成拼音
            String sortString = characterParser.getSelling(schoolNames[i]).substring(0, 1).toUpperCase();
            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
            } else {
                sortModel.setSortLetters("#");
            }

            mSortList.add(sortModel);
        }
        return mSortList;

    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     */
    private void filterData(String filterStr) {
        List<SortModel> filterDateList = new ArrayList<SortModel>();

        if (TextUtils.isEmpty(filterStr)) {
            // With empty input the source list itself is reused, so the sort below reorders
            // SourceDateList in place.
            filterDateList = SourceDateList;
        } else {
            filterDateList.clear();
            for (SortModel sortModel : SourceDateList) {
                String name = sortModel.getName();
                // A school matches if its name contains the typed text anywhere, or if its full
                // pinyin starts with it. Both tests are case-sensitive.
                if (name.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(name).startsWith(filterStr.toString())) {
                    filterDateList.add(sortModel);
                }
            }
        }

        // 根据a-z进行排序
        Collections.sort(filterDateList, pinyinComparator);
        adapter.updateListView(filterDateList);
    }
    
    private void initRecentSchoolGirdView() {
    	List<HashMap<String, String>> mapList = new ArrayList<HashMap<String, String>>();
    	// A null or empty result is replaced by an empty list, so the grid shows nothing and the
    	// click handler never indexes into null.
    	if (recentUsedSchools == null || recentUsedSchools.size() <= 0) {
    		recentUsedSchools = new ArrayList<RecentUsedSchool>();
		} else {
    		for (int i = 0; i < recentUsedSchools.size(); i++) {
        		HashMap<String, String> map= new HashMap<String, String>();
        		map.put("schoolName", recentUsedSchools.get(i).getSl_name());
        		mapList.add(map);
        	}
    	}
    	// Each map's "schoolName" value fills R.id.school_item in the school_item layout. Grid
    	// position i therefore matches recentUsedSchools.get(i).
    	SimpleAdapter simpleAdapter = new SimpleAdapter(this, mapList, R.layout.school_item, new String[]{"schoolName"}, new int[]{R.id.school_item});
    	recentSchoolGridView.setAdapter(simpleAdapter);
    	recentSchoolGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedSchoolId = recentUsedSchools.get(position).getSl_id();
				selectedSchoolName = recentUsedSchools.get(position).getSl_name();
				goPreviousActivity();
			}
		});
    }
    
    private void goPreviousActivity() {
    	// The recent-school table is updated synchronously on the UI thread before the result is
    	// set and the activity closes.
    	updateRecentUsedSchool();
    	Intent intent = new Intent();
		Bundle bundle=new Bundle();   
		// Only the id goes back to the caller, under "sl_id"; the name is used only for the
		// recent-school record.
		bundle.putLong("sl_id",selectedSchoolId);
		intent.putExtras(bundle);
		setResult(GO_PREVIOUS_ACTIVITY,intent);
		finish();
	}
    
    private void updateRecentUsedSchool() {
    	try {
			// Reusing the stored row for this sl_id lets saveOrUpdate overwrite it, so a school
			// picked twice keeps a single record. A school not seen before gets a new row.
			RecentUsedSchool recentUsedSchool = (RecentUsedSchool) dbUtils.findFirst(Selector.from(RecentUsedSchool.class).where("sl_id", "=", selectedSchoolId));
			if(recentUsedSchool == null) {
				recentUsedSchool = new RecentUsedSchool();
			} 
			Log.d(TAG, "update id:" + recentUsedSchool.getId());
			recentUsedSchool.setSl_id(selectedSchoolId);
			recentUsedSchool.setSl_name(selectedSchoolName);
			recentUsedSchool.setUse_time(FormatUtils.formatDate(null));
			// Prunes stored schools whose sl_id is not in the current schoolIds, using one IN
			// delete. With stored ids 3 and 7 and schoolIds ["3","5"], row 7 is removed. The
			// chosen school is saved after the pruning, so it is kept even when it came from the
			// current-school shortcut and is not in the list.
			List<RecentUsedSchool> existSchools = dbUtils.findAll(Selector.from(RecentUsedSchool.class));
			if( existSchools !=null && existSchools.size() > 0) {
				List<Long> deleteSchools = new ArrayList<Long>();
				for (int i = 0; i < existSchools.size(); i++) {
					long sl_id = existSchools.get(i).getSl_id();
					if(!isSchoolExist(sl_id)) {
						deleteSchools.add(sl_id);
					}
				}
				if(deleteSchools.size() > 0) {
					dbUtils.delete(RecentUsedSchool.class, WhereBuilder.b("sl_id", "in", deleteSchools));
				}
			}
			dbUtils.saveOrUpdate(recentUsedSchool);
		} catch (DbException e) {
			Log.d(TAG, "error:" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Scans schoolIds linearly, parsing each entry with FormatUtils.getSoapLong, and stops at the
	 * first match. For sl_id 5 and schoolIds ["3","5"] it returns true on the second entry.
	 */
	private boolean isSchoolExist(long sl_id) {
		boolean result = false;
		for (int i = 0; i < schoolIds.length; i++) {
			if(sl_id == FormatUtils.getSoapLong(schoolIds[i])) {
				result = true;
				break;
			}
		}
		return result;
	}

}
