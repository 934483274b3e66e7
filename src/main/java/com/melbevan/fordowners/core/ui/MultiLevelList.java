/*
 * Shows a tree of items, passed as JSON in the launching intent's "bundle" extra, as an indented,
 * expandable list and returns the ids of the chosen nodes. onCreate parses the JSON into
 * MultiLevelListTreeElement nodes under a hidden root and restores an initial selection. It then
 * flattens the visible part of the tree into elementList, which MultiLevelListAdapter displays. A
 * row click either collapses or expands a node, splicing its descendants out of or into
 * elementList, or toggles the node's selection. Typing in the filter box rebuilds elementList
 * either from root or from a filtered clone, which then becomes currentRoot.
 */
package com.melbevan.fordowners.core.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevan.fordowners.core.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiLevelList extends Activity {
	private static final String TAG = MultiLevelList.class.getSimpleName();
	/**
	 * Hidden top of the parsed tree, set to level -1 so its children sit at level 0; its id is the
	 * empty string.
	 */
	private MultiLevelListTreeElement root;

	private MultiLevelListAdapter adapter;
	/**
	 * Rows currently shown, in tree order; once setItemList has been called the adapter holds this
	 * same list, so later edits need only notifyDataSetChanged.
	 */
	private ArrayList<MultiLevelListTreeElement> elementList;
	/**
	 * Tree that the selection is read from and written to: root, or while a filter is active, the
	 * filtered clone of root, so choices made during a search live on the clone.
	 */
	private MultiLevelListTreeElement currentRoot;
	/**
	 * With the default, no level reached in expandTreeElement becomes selectable there; with 1,
	 * nodes at level 1 and deeper become selectable unless their selectability was set explicitly.
	 */
	private int minLevel = 10000; // 可选择的最小层级
	/**
	 * Nodes deeper than this level are not listed, and nodes exactly at it are shown without their
	 * children.
	 */
	private int maxLevel = 10000; // 展示的最大层级
	private boolean isSingleChoice = true; // 是否为单选，默认单选
	private boolean isInitExpandAll = false; // 初始是否展开所有节点

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.emap_core_multi_level_list);

		// 获取从父页面传递过来的参数
		Bundle bundle = this.getIntent().getBundleExtra("bundle");

		String titleParam = bundle.getString("title");
		// The initial selection is a single node id, which is the dotted child-index path such as
		// "0.2" and not the key.
		String selectedParam = bundle.getString("selected");
		int minLevelParam = bundle.getInt("minLevel", -1);
		// A missing key, like a negative value, keeps the default.
		if (minLevelParam >= 0) {
			minLevel = minLevelParam;
		}
		int maxLevelParam = bundle.getInt("maxLevel", -1);
		if (maxLevelParam >= 0) {
			maxLevel = maxLevelParam;
		}

		String dataStr = this.getIntent().getBundleExtra("bundle")
				.getString("items");

		root = new MultiLevelListTreeElement("", "root");
		root.setLevel(-1);
		// Must run before initTreeData, because addChild copies the parent's multi-select flag
		// into each child as it is added.
		root.setMultiSelect(!isSingleChoice);
		currentRoot = root;
		// 初始化树的节点
		try {
			JSONArray jsonArray = new JSONArray(dataStr);
			// Nodes are attached as they are parsed, so after a parse error the nodes read before
			// it stay in the tree.
			initTreeData(jsonArray, root);
		} catch (JSONException e) {
			Log.e(TAG,
					"multi level list init data parse error: " + e.getMessage());
		}

		// 如果设置了初始值
		if (!TextUtils.isEmpty(selectedParam)) {
			String[] ids = { selectedParam };
			// A match also expands every ancestor of that node, so the later expandTreeElement
			// call lists it.
			setListSelected(root, ids);
		}

		// 设置标题
		TextView tvTitle = (TextView) this.findViewById(R.id.tvMultiLevelListTitle);
		tvTitle.setText(titleParam);
		// 后退
		this.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				MultiLevelList.this.setResult(RESULT_CANCELED, data);
				MultiLevelList.this.finish();
			}
		});
		// 确定按钮
		Button btnOk = (Button) this.findViewById(R.id.btnOK);
		Button btnCancle = (Button) this.findViewById(R.id.btnCancel);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] idArray = getListSelected(currentRoot);

				Intent data = new Intent();
				data.putExtra("choice", idArray);
				// getListSelected returns null only for a null root; an empty selection keeps the
				// activity open behind an alert, and otherwise the ids go back under "choice" with
				// RESULT_OK.
				if (idArray == null || idArray.length <= 0) {
					AlertDialog alert = new AlertDialog.Builder(v.getContext())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("提示")
							.setMessage("请先选择城市")
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).create();
					alert.show();
				} else {
					setResult(RESULT_OK, data);
					MultiLevelList.this.finish();
				}
			}
		});
		// 取消按钮
		btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				MultiLevelList.this.setResult(RESULT_CANCELED, data);
				MultiLevelList.this.finish();
			}
		});

		// 初始化listView
		ListView listView = (ListView) this.findViewById(R.id.lvMultiLevelList);
		adapter = new MultiLevelListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				MultiLevelListTreeElement treeElement = (MultiLevelListTreeElement) adapter
						.getItem(position);

				// 如果节点下有子元素，并且允许折叠章节
				if (treeElement.hasChild() && treeElement.isCollapseAble()) {
					if (treeElement.isExpanded()) {
						// 折叠包括其子节点及孙节点
						treeElement.setExpanded(false);
						ArrayList<MultiLevelListTreeElement> temp = new ArrayList<MultiLevelListTreeElement>();
						// Rows after the clicked one with a greater level are its visible
						// descendants, and the scan stops at the first row at the same or a
						// shallower level. For example, clicking a level-0 row at position 2, with
						// rows 3 and 4 at levels 1 and 2 and row 5 at level 0, removes rows 3 and
						// 4.
						for (int i = position + 1; i < elementList.size()
								&& treeElement.getLevel() < elementList.get(i)
										.getLevel(); i++) {
							temp.add(elementList.get(i));
						}
						elementList.removeAll(temp);
					} else {
						ArrayList<MultiLevelListTreeElement> temp = new ArrayList<MultiLevelListTreeElement>();
						// 展开该节点子节点，默认不展开孙节点
						expandTreeElement(treeElement, temp, false);
						elementList.addAll(position + 1, temp);
					}
					// From here the adapter shares elementList instead of holding its own copy.
					adapter.setItemList(elementList);
					adapter.notifyDataSetChanged();
				} else { // 如果无子节点或不允许折叠
					// 如果可以选择
					if (treeElement.isSelectAble()) {
						// 如果互斥单选模式
						if (!treeElement.isSelected() && isSingleChoice) {
							// 清除所有的选择
							treeElement.clearAllSelect();
						}
						// In single mode, a newly selected row has just cleared every selection
						// from the tree's root; deselecting a selected row skips that clear.
						treeElement.setSelected(!treeElement.isSelected());
						adapter.notifyDataSetChanged();
					}
				}
			}
		});

		// 按key搜索过滤
		ClearEditText clearEditText = (ClearEditText) this
				.findViewById(R.id.filter_edit);
		clearEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 存储选中的值
				String[] ids = getListSelected(currentRoot);
				// 根据输入的内容进行过滤
				String filterStr = s.toString();
				// The ids captured above from the old currentRoot are reapplied to the new one,
				// carrying selections by id path between the full tree and a filtered clone.
				elementList.clear();
				if (TextUtils.isEmpty(filterStr)) {
					expandTreeElement(root, elementList, false);
					currentRoot = root;
				} else {
					// The search works on a deep copy, so the hide flags it sets never reach root;
					// the filtered result is listed fully expanded.
					MultiLevelListTreeElement newRoot = root.clone();
					newRoot.filterString(filterStr);
					expandTreeElement(newRoot, elementList, true);
					currentRoot = newRoot;
				}
				// 还原选中状态
				setListSelected(currentRoot, ids);
				adapter.setItemList(elementList);
				adapter.notifyDataSetChanged();
			}
		});

		elementList = new ArrayList<MultiLevelListTreeElement>();
		expandTreeElement(root, elementList, isInitExpandAll);
		// The adapter receives a copy of these rows here and shares elementList only after the
		// first setItemList call.
		adapter.addItemList(elementList);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 展开章节树节点，并获取所展开的元素列表
	 * 
	 * @param treeElement
	 *            需要展开的节点
	 * @param list
	 *            展开后的节点列表
	 * @param isExpandChildren
	 *            是否展开子节点
	 */
	private void expandTreeElement(MultiLevelListTreeElement treeElement,
			ArrayList<MultiLevelListTreeElement> list, boolean isExpandChildren) {
		// Marks the node expanded and appends its unhidden children in depth-first order. It
		// recurses into a child when everything is being expanded or when that child was already
		// expanded.
		if (treeElement != null) {
			treeElement.setExpanded(true);

			for (MultiLevelListTreeElement child : treeElement.getChildList()) {
				// 不展示无效节点
				if (!child.isHide()) {
					int level = child.getLevel();
					// 设置最小可选层级
					if (level >= minLevel && !child.isSetSelectable()) {
						child.setSelectAble(true);
					}
					// 显示到该层级
					if (level <= maxLevel) {
						// 最大层级的节点不再展开其子节点
						if (level == maxLevel) {
							// This makes hasChild false, so the node shows no icon, is never
							// recursed into, and getNext does not walk below it.
							child.setAbleToHasChild(false);
						}

						// 添加该节点
						list.add(child);
						if (child.hasChild()
								&& (isExpandChildren || child.isExpanded())) {
							// 展开其子节点
							expandTreeElement(child, list, isExpandChildren);
						}
					}
				}
			}
		}
	}

	/**
	 * 解析json数据初始化章节树节点
	 * 
	 * @param jsonArray
	 *            json数组
	 * @param parent
	 *            父节点
	 * @throws JSONException
	 */
	private void initTreeData(JSONArray jsonArray,
			MultiLevelListTreeElement parent) throws JSONException {
		for (int i = 0; i < jsonArray.length(); ++i) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			// "text" is required, because getString throws when it is absent and ends the parse;
			// the key falls back to the title.
			String title = jsonObj.getString("text"); // 章节树的标题
			String key = title;
			if (jsonObj.has("key")) {
				key = jsonObj.getString("key"); // 章节树对应的的key
			}
			MultiLevelListTreeElement node = new MultiLevelListTreeElement(key,
					title);

			if (jsonObj.has("selectable")) {
				// Being set before addChild marks the node as explicit, so the children added to
				// it later do not make it unselectable.
				node.setSelectAble(jsonObj.getInt("selectable") != 0);
			}

			parent.addChild(node);

			if (jsonObj.has("items")) {
				JSONArray childsJsonArray = jsonObj.getJSONArray("items");
				initTreeData(childsJsonArray, node);
			}
		}
	}

	/**
	 * 获取选中元素的id列表
	 * 
	 * @param root
	 *            顶级目录
	 * @return 选中元素的id列表
	 */
	private String[] getListSelected(MultiLevelListTreeElement root) {
		if (root != null) {
			ArrayList<String> idList = new ArrayList<String>();

			MultiLevelListTreeElement tmp = root;
			// Pre-order walk through getNext, starting with the root itself; it does not go below
			// nodes whose hasChild is false, such as maxLevel nodes or nodes whose children are
			// all hidden.
			while (tmp != null) {
				if (tmp.isSelected()) {
					idList.add(tmp.getId());
				}
				tmp = tmp.getNext();
			}
			// With nothing selected the result is an empty array, not null.
			String[] idArray = new String[idList.size()];
			return idList.toArray(idArray);
		}
		return null;
	}

	/**
	 * 根据id列表设置选中元素
	 * 
	 * @param root
	 *            顶级目录
	 * @param ids
	 *            选中元素的id列表
	 */
	private void setListSelected(MultiLevelListTreeElement root, String[] ids) {
		if (root != null && ids != null && ids.length != 0) {
			MultiLevelListTreeElement tmp = root;
			while (tmp != null) {
				String id = tmp.getId();
				// Each node's id path is compared with the given ids; a match selects the node and
				// expands every ancestor up to the root.
				for (String tmpId : ids) {
					if (id.equals(tmpId)) {
						tmp.setSelected(true);

						// 选中后展开父节点
						MultiLevelListTreeElement p = tmp.getParent();
						while (p != null) {
							p.setExpanded(true);
							p = p.getParent();
						}
					} else {
						tmp.setSelected(false);
					}
				}
				tmp = tmp.getNext();
			}
		}
	}
}
