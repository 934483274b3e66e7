/*
 * A node of a selectable tree that the list screen flattens into rows. addChild gives each child a
 * dotted index-path id, its depth and the parent's multi-select flag. getNext provides the
 * pre-order walk used to collect, restore and clear selections. filterString marks nodes hidden
 * for a search, and hasChild ignores hidden children.
 */
package com.melbevan.fordowners.core.ui;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class MultiLevelListTreeElement implements Serializable {
	private static final long serialVersionUID = -8213649337722309591L;

	private String key; // 章节树对应的的key
	private String title; // 章节树的标题
	private MultiLevelListTreeElement parent; // 父节点
	private boolean selectAble = true; // 是否可以被选择
	/**
	 * Records that setSelectAble was called, so addChild and the minimum-level rule leave
	 * selectAble alone.
	 */
	private boolean setSelectable = false; // 是否设置可被选的状态
	private boolean isSelected = false; // 是否被选择
	private boolean collapseAble = true; // 是否可以被折叠
	private boolean expanded = false; // 是否被展开
	private boolean ableToHasChild = true; // 是否能拥有子节点
	private int level = 0; // 层级关系
	private boolean multiSelect = false; // 是否多选
	private String id = ""; // 节点在树中的位置路径，如 "0.1.2"
	private boolean isHide = false; // 是否隐藏，搜索功能使用
	private ArrayList<MultiLevelListTreeElement> childList = new ArrayList<MultiLevelListTreeElement>();

	public MultiLevelListTreeElement(String key, String title) {
		this.key = key;
		this.title = title;
	}

	public void addChild(MultiLevelListTreeElement element) {
		// The id is the parent's path plus this child's index: the third child of node "2" gets
		// "2.2", while a child of a node with an empty id, such as the root, gets just "2".
		if (id.length() > 0) {
			element.id = id + "." + childList.size();
		} else {
			element.id = "" + childList.size();
		}
		childList.add(element);
		element.parent = this;
		element.multiSelect = this.multiSelect;
		// A parent never set explicitly becomes unselectable as soon as it gets a child, so by
		// default only leaves can be chosen.
		if (!element.parent.setSelectable) {
			element.parent.selectAble = false;
		}
		// The level comes from the parent at add time, so a root at -1 gives its children level 0.
		element.level = level + 1;
	}

	public MultiLevelListTreeElement getNext() {
		MultiLevelListTreeElement nextBrother;
		// Pre-order successor. With root holding A(child A1) and B, A1 has no brother, so the walk
		// climbs to A and returns B; from B the walk climbs to root, which has no brother, and
		// ends with null.
		if (hasChild()) {
			nextBrother = childList.get(0);
		} else {
			nextBrother = getNextBrother();
			if (nextBrother == null) {
				MultiLevelListTreeElement tmp = parent;
				while (tmp != null) {
					MultiLevelListTreeElement parentNextBrother = tmp
							.getNextBrother();
					if (parentNextBrother != null) {
						nextBrother = parentNextBrother;
						break;
					}
					tmp = tmp.parent;
				}
				// Climbing past the top ancestor without finding a brother means the walk is over.
				if (tmp == null) {
					nextBrother = null;
				}
			}
		}
		return nextBrother;
	}

	private MultiLevelListTreeElement getNextBrother() {
		if (this.parent != null) {
			ArrayList<MultiLevelListTreeElement> brothers = this.parent
					.getChildList();
			int index = brothers.indexOf(this);
			if (++index < brothers.size()) {
				return brothers.get(index);
			}
		}
		return null;
	}

	public MultiLevelListTreeElement getRoot() {
		MultiLevelListTreeElement tmp = this;
		while (tmp.parent != null) {
			tmp = tmp.parent;
		}
		return tmp;
	}

	public void clearAllSelect() {
		// The walk starts at the top ancestor, so a single-choice selection clears the whole tree
		// and not just this subtree.
		MultiLevelListTreeElement tmp = getRoot();
		while (tmp != null) {
			tmp.setSelected(false);
			tmp = tmp.getNext();
		}
	}

	public boolean filterString(String filterStr) {
		boolean find = false;
		// 如果当前节点不符合条件
		if (!checkFilter(filterStr)) {
			// 如果有子节点，则需要更新子节点的状态
			if (this.hasChild()) {
				boolean findTmp = false;
				for (MultiLevelListTreeElement child : this.childList) {
					// 子节点以下是否有符合条件的节点，可以是自己或子孙节点
					if (child.filterString(filterStr) || findTmp) {
						findTmp = true;
					} else {
						findTmp = false;
					}
				}
				// 如果当前节点的子孙节点都没有符合条件的，则当前节点为无效节点
				if (!findTmp) {
					this.isHide = true;
				} else {
					find = true;
				}
			} else {
				this.isHide = true;
			}
		} else {
			// 当前节点符合条件的，其子节点默认都有效
			if (this.hasChild()) {
				for (MultiLevelListTreeElement child : this.childList) {
					child.filterString(filterStr);
				}
			}
			find = true;
		}
		return find;
	}

	private boolean checkFilter(String filterStr) {
		// 根据key来搜索，如果其他需求，则此处按需求设置
		if (!TextUtils.isEmpty(key)) {
			// Case-sensitive substring match on key; an empty or null key never matches.
			if (key.indexOf(filterStr) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Deep copy built through addChild, which rebuilds parent links, ids, levels and multiSelect.
	 * The hide flags are not copied, so a clone starts fully visible.
	 */
	public MultiLevelListTreeElement clone() {
		MultiLevelListTreeElement element = new MultiLevelListTreeElement(key,
				title);
		element.selectAble = this.selectAble;
		element.setSelectable = this.setSelectable;
		element.isSelected = this.isSelected;
		element.collapseAble = this.collapseAble;
		element.expanded = this.expanded;
		element.ableToHasChild = this.ableToHasChild;
		element.level = this.level;
		element.multiSelect = this.multiSelect;
		element.id = this.id;
		for (MultiLevelListTreeElement child : this.childList) {
			element.addChild(child.clone());
		}
		return element;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean hasChild() {
		// A node with ableToHasChild false, or one whose children are all hidden, counts as
		// childless.
		if ((childList.size() != 0) && ableToHasChild) {
			// 至少有一个未隐藏的子节点才算拥有子节点
			for (MultiLevelListTreeElement element : this.childList) {
				if (!element.isHide) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isSelectAble() {
		return selectAble;
	}

	public void setSelectAble(boolean selectAble) {
		this.setSelectable = true;
		this.selectAble = selectAble;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public MultiLevelListTreeElement getParent() {
		return parent;
	}

	public void setParent(MultiLevelListTreeElement parent) {
		this.parent = parent;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public ArrayList<MultiLevelListTreeElement> getChildList() {
		return childList;
	}

	public void setChildList(ArrayList<MultiLevelListTreeElement> childList) {
		this.childList = childList;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	public boolean isCollapseAble() {
		return collapseAble;
	}

	public void setCollapseAble(boolean collapseAble) {
		this.collapseAble = collapseAble;
		// A node that may not collapse is forced open.
		if (!collapseAble) {
			this.setExpanded(true);
		}
	}

	public boolean isAbleToHasChild() {
		return ableToHasChild;
	}

	public void setAbleToHasChild(boolean ableToHasChild) {
		this.ableToHasChild = ableToHasChild;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public boolean isHide() {
		return isHide;
	}

	public void setHide(boolean isHide) {
		this.isHide = isHide;
	}

	public String getId() {
		return id;
	}

	public boolean isSetSelectable() {
		return setSelectable;
	}
}
