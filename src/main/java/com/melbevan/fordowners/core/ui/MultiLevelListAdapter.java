/*
 * Binds the flattened rows of a MultiLevelListTreeElement tree to list row views. Each row is
 * indented by its level, shows an expand or collapse icon when it has visible children, and shows
 * a radio button or a checkbox depending on the node's multi-select flag. The buttons toggle the
 * node's selection directly and refresh the list. The row list is either copied in by addItemList
 * or shared through setItemList.
 */
package com.melbevan.fordowners.core.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melbevan.fordowners.core.R;

import java.util.ArrayList;

public class MultiLevelListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<MultiLevelListTreeElement> list;

	public MultiLevelListAdapter(Context context) {
		list = new ArrayList<MultiLevelListTreeElement>();
		this.context = context;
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

	public void clear() {
		list.clear();
	}

	/**
	 * Copies the elements into the adapter's own list, so later changes to newList do not show up.
	 */
	public void addItemList(ArrayList<MultiLevelListTreeElement> newList) {
		list.addAll(newList);
	}

	public void addItem(MultiLevelListTreeElement item) {
		list.add(item);
	}

	/**
	 * Keeps the caller's list itself, so the caller's later edits appear after
	 * notifyDataSetChanged.
	 */
	public void setItemList(ArrayList<MultiLevelListTreeElement> newList) {
		list = newList;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final MultiLevelListTreeElement treeElement = list.get(position);
		ViewHolder holder;

		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.emap_core_multi_level_list_item, null);

			holder = new ViewHolder();
			holder.ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
			holder.rbSelect = (RadioButton) view.findViewById(R.id.rbSelect);
			holder.cbSelect = (CheckBox) view.findViewById(R.id.cbSelect);
			holder.tvLabel = (TextView) view.findViewById(R.id.tvLabel);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Listeners are reattached on every bind because recycled views would otherwise act on the
		// element of an earlier row. In single-select mode, a new selection first clears the whole
		// tree from its root.
		holder.rbSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean select = treeElement.isSelected() ? false : true;
				if (select && !treeElement.isMultiSelect()) {
					treeElement.clearAllSelect();
				}
				treeElement.setSelected(select);
				notifyDataSetChanged();
			}
		});

		// The checkbox only toggles this node and leaves other selections as they are.
		holder.cbSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean select = treeElement.isSelected() ? false : true;
				treeElement.setSelected(select);
				notifyDataSetChanged();
			}
		});

		// 根据层级设置图标padding
		int level = treeElement.getLevel();
		// The row indent is the resource step times the level: level 0 gets no left padding, and
		// level 2 gets twice the step.
		int intent = (int) context.getResources().getDimension(
				R.dimen.multi_level_list_intent);
		holder.ivIcon.setPadding(intent * level, holder.ivIcon.getPaddingTop(),
				0, holder.ivIcon.getPaddingBottom());

		// 设置图标
		if (treeElement.hasChild() && treeElement.isAbleToHasChild()) {
			if (treeElement.isExpanded()) {
				holder.ivIcon.setImageResource(R.drawable.ic_action_expand);
			} else {
				holder.ivIcon.setImageResource(R.drawable.ic_action_collapse);
			}
			holder.ivIcon.setVisibility(View.VISIBLE);
		} else {
			holder.ivIcon.setVisibility(View.INVISIBLE);
		}

		holder.tvLabel.setText(treeElement.getTitle());
		// 根据设置选择按钮是否显示及是否选择
		if (treeElement.isMultiSelect()) {
			holder.rbSelect.setVisibility(View.GONE);
			if (treeElement.isSelectAble()) {
				holder.cbSelect.setChecked(treeElement.isSelected());
				holder.cbSelect.setVisibility(View.VISIBLE);
			} else {
				holder.cbSelect.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.cbSelect.setVisibility(View.GONE);
			if (treeElement.isSelectAble()) {
				holder.rbSelect.setChecked(treeElement.isSelected());
				holder.rbSelect.setVisibility(View.VISIBLE);
			} else {
				holder.rbSelect.setVisibility(View.INVISIBLE);
			}
		}

		return view;
	}

	static class ViewHolder {
		ImageView ivIcon;
		RadioButton rbSelect;
		CheckBox cbSelect;
		TextView tvLabel;
	}
}
