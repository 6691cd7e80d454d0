/*
 * Shows a list of group names as an ExpandableListView, with each group's child strings taken from
 * a map keyed by that name. Counts and items are found by looking up the name at a group position
 * in the map. Both kinds of row are filled by one helper, which reuses a recycled view when it
 * gets one and sets the text1 TextView of a built-in Android layout.
 */
package com.valtavo.lyricsearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * The scrape screen's choice list: one group a field (TITLE, ARTIST, LYRICS), its children the
 * candidates. Children are selectable, so that the list passes their clicks on.
 */
public class SelectorExpandableListAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	private List<String> mGroups;
	private HashMap<String, List<String>> mChildren;

	public SelectorExpandableListAdapter(Context context, List<String> groups, HashMap<String, List<String>> children) {
		mContext = context;
		mGroups = groups;
		mChildren = children;
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group name must have an entry in the map, or get returns null and size() throws
		// NullPointerException.
		return mChildren.get(mGroups.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChildren.get(mGroups.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Child ids are positions within their own group, so children of different groups share ids;
	 * hasStableIds returning false tells the list not to rely on them across data changes.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return row(android.R.layout.simple_expandable_list_item_1, (String) getGroup(groupPosition), convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return row(android.R.layout.simple_list_item_1, (String) getChild(groupPosition, childPosition), convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * A recycled row is used as it is, without inflating, which assumes it came from the same
	 * layout; both layouts used here contain android.R.id.text1.
	 */
	private View row(int layout, String text, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(layout, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(text);
		return convertView;
	}
}
