/*
 * Turns a flat list of exam score rows into groups for an ExpandableListView, one group per exam.
 * The constructor regroups the rows once into examList (one e_id/e_name map per exam) and childs
 * (that exam's rows), which share indexes. Every child list starts with an empty map that
 * getChildView renders as a column header, so real scores start at child 1.
 */
package com.ts.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ts.phone.R;
import com.ts.phone.util.FormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExamExpandListAdapter extends BaseExpandableListAdapter {
	
	private Context context;
	private LayoutInflater layoutInflater;
	private List<Map<String, Object>> examList;
	private List<List<Map<String, Object>>> childs;
	
	/**
	 * The grouping must run before any getter is called, since examList and childs are only
	 * created there.
	 */
	public ExamExpandListAdapter(Context context, List<Map<String, Object>> exam_scoreList) {
		this.context = context;
		getExamScore(exam_scoreList);
		layoutInflater = LayoutInflater.from(this.context);
	}
	
	@Override
	public int getGroupCount() {
		return examList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childs.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return examList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childs.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are only unique within a group, which is acceptable because hasStableIds
		// returns false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		if(convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_exam_group, null);
		}
		
		TextView ev = (TextView) convertView.findViewById(R.id.exam_name);
		
		ImageView arrow = (ImageView) convertView.findViewById(R.id.category_iv_itemone_arrow);
		
		// The arrow drawable follows the expansion state on every bind, so a recycled group view
		// never keeps a stale arrow.
		if (isExpanded) {
			arrow.setBackgroundResource(R.drawable.category_iv_oneitem_arrow_up);
		} else {
			arrow.setBackgroundResource(R.drawable.category_iv_oneitem_arrow_down);
		}
		
		ev.setText(FormatUtils.getSoapString(examList.get(groupPosition).get("e_name")));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		View view;
		// Child 0 is the empty header map added during grouping and gets the header layout with no
		// data bound; other children fill five columns from their row map.
		if(childPosition==0) {
			view = layoutInflater.inflate(R.layout.child_stu_score_head, null);
		} else {
			view = layoutInflater.inflate(R.layout.child_stu_score, null);
		
			TextView subject = (TextView) view.findViewById(R.id.subject);
			TextView score = (TextView) view.findViewById(R.id.score);
			TextView classRank = (TextView) view.findViewById(R.id.class_rank);
			TextView gradeRank = (TextView) view.findViewById(R.id.grade_rank);
			TextView max_score = (TextView) view.findViewById(R.id.max_score);
			
			Map<String, Object> item = childs.get(groupPosition).get(childPosition);
			subject.setText(FormatUtils.getSoapString(item.get("cr_name")));
			score.setText(FormatUtils.getSoapString(item.get("score")));
			classRank.setText(FormatUtils.getSoapString(item.get("classRank")));
			gradeRank.setText(FormatUtils.getSoapString(item.get("gradeRank")));
			max_score.setText(FormatUtils.getSoapString(item.get("max")));
		}
		
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Groups only consecutive rows. A new group starts whenever e_id differs from the previous
	 * row's, so rows e_id 7,7,9 give two groups with children [head,r1,r2] and [head,r3]. If rows
	 * for one exam are split, for example 7,9,7, exam 7 appears as two separate groups.
	 */
	private void getExamScore(List<Map<String, Object>> exam_score) {
		int e_id = 0;
		
		examList = new ArrayList<Map<String, Object>>();
		childs = new ArrayList<List<Map<String,Object>>>();
		
		for (Map<String, Object> map : exam_score) {
			
			// Unequal e_id opens a new group; its header map stores only e_id and e_name copied
			// from this first row.
			if(e_id != FormatUtils.getSoapInt(map.get("e_id"))) {
				e_id = FormatUtils.getSoapInt(map.get("e_id"));
				Map<String, Object> map_temp = new HashMap<String, Object>();
				map_temp.put("e_id", map.get("e_id"));
				map_temp.put("e_name", map.get("e_name"));
				examList.add(map_temp);
				
				List<Map<String, Object>> childTemp = new ArrayList<Map<String,Object>>();
				Map<String, Object> headMap = new HashMap<String, Object>();
				// The empty head map goes in first so that index 0 is always the header row.
				childTemp.add(headMap);
				childTemp.add(map);
				childs.add(childTemp);
				
			} else {
				// Equal e_id appends to the last group, whose index is examList.size() - 1 because
				// both lists grow together.
				List<Map<String, Object>> child_sample = childs.get(examList.size() - 1);
				child_sample.add(map);
			}
		}
		
	}

}
