/*
 * Drawer panel for editing a shared SearchCondition. setSearchCondition shows either a checkbox
 * tree of divisions (searchType 0) or two grids of type entries (searchType 1). Tree clicks and
 * choices turn the chosen node into an id path from the root, store it as the condition's first
 * selected path, set conditionChange when it differs from the stored path, and close the drawer.
 * The views come from ViewUtils.inject in onCreateView, so setSearchCondition needs the view
 * created first. callBack and drawerView must be set before the buttons or tree are used.
 */
package com.brinerex.hedaplatform.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.TypeAdapter;
import com.brinerex.hedaplatform.inserface.ConditionCallBackInterface;
import com.brinerex.hedaplatform.inserface.DrawerViewInterface;
import com.brinerex.hedaplatform.model.ScadaData.BaseEntity;
import com.brinerex.hedaplatform.model.SearchCondition;
import com.brinerex.hedaplatform.view.tree.CheckBoxTreeListViewAdapter;
import com.brinerex.hedaplatform.view.tree.Node;
import com.brinerex.hedaplatform.view.tree.TreeListViewAdapter;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class FilterFragment extends Fragment {

    /**
     * Receives the condition when the confirm button is pressed.
     */
    private ConditionCallBackInterface callBack;
    private SearchCondition condition;

    private DrawerViewInterface drawerView;

    @ViewInject(R.id.ll_root)
    private LinearLayout ll_root;

    @ViewInject(R.id.ll_condition_0)
    private LinearLayout ll_condition_0;
    @ViewInject(R.id.ll_condition_1)
    private LinearLayout ll_condition_1;
    @ViewInject(R.id.id_tree)
    private ListView id_tree;

    @ViewInject(R.id.sv_condition_1)
    private ScrollView sv_condition_1;


    @ViewInject(R.id.gv_zdlx)//对应页面的对应控件ID
    private GridView gv_zdlx;

    @ViewInject(R.id.gv_sjlx)//对应页面的对应控件ID
    private GridView gv_sjlx;


    /**
     * Resets conditionChange to false, so only a tree selection made later sets it again.
     */
    public void setSearchCondition(SearchCondition c) {
        condition = c;
        condition.conditionChange = false;
        switch (c.searchType) {
            case 0:
                ll_condition_0.setVisibility(View.VISIBLE);
                sv_condition_1.setVisibility(View.GONE);
                ll_root.setVisibility(View.GONE);
                try {
                    CheckBoxTreeListViewAdapter adapter = new CheckBoxTreeListViewAdapter(getContext(), id_tree, c.divistions, 0, true);
                    adapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
                        @Override
                        public void setOnClick(Node n, int position) {
                            // Only nodes whose icon is -1 are handled; clicks on any other node do
                            // nothing here.
                            if (n.getIcon() == -1) {
                                List<Node> nodes = new ArrayList();
                                // The node with id "root" is not marked as chosen, so clicking it
                                // only clears earlier choices.
                                if (!"root".equals(n.getId())) {
                                    nodes.add(n);
                                }
                                condition.clearChose(condition.divistions);
                                condition.updateChose(nodes, condition.divistions);

                                List<String> ids = new ArrayList<>();
                                if (nodes.size() > 0) {
                                    //不要all_
                                    if (!nodes.get(0).getId().startsWith("all_")) {
                                        ids.add(n.getId());
                                    }
                                }
                                // Adding each ancestor at index 0 orders the path from the top
                                // down.
                                while (n.getParent() != null) {
                                    n = n.getParent();
                                    ids.add(0, n.getId());
                                }
                                // Stores the path only when nothing is stored yet or it differs
                                // from the first stored path. An empty path clears the selection
                                // without adding anything.
                                if (condition.getselectIds().size() == 0 || !condition.getselectIds().get(0).equals(ids)) {
                                    condition.conditionChange = true;
                                    condition.clearselectIds();
                                    if (ids.size() > 0) {
                                        condition.addSelectIds(ids);
                                    }
                                }
                                drawerView.closeDrawer();
                            }
                        }
                    });
                    //节点选择监听
                    adapter.setOnTreedNodeChooseListener(new CheckBoxTreeListViewAdapter.OnTreeNodeChooseListener() {
                        @Override
                        public void OnTreeNodeChoose(List<Node> nodes) {
                            // Same path building as a click, but it is skipped when nothing is
                            // chosen. Unlike the click handler, it stores the path even when the
                            // path is empty.
                            if (nodes.size() > 0) {
                                condition.clearChose(condition.divistions);
                                condition.updateChose(nodes, condition.divistions);
                                Node n = nodes.get(0);//选中的标准树
                                List<String> ids = new ArrayList<>();
                                if (!nodes.get(0).getId().startsWith("all_")) {
                                    ids.add(n.getId());
                                }
                                while (n.getParent() != null) {
                                    n = n.getParent();
                                    ids.add(0, n.getId());
                                }
                                if (condition.getselectIds().size() == 0 || !condition.getselectIds().get(0).equals(ids)) {
                                    condition.conditionChange = true;
                                    condition.clearselectIds();
                                    condition.getselectIds().add(ids);
                                }
                                drawerView.closeDrawer();
                            }
                        }
                    });
                    id_tree.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 1:
                // Copies the current selections into the temp fields through their getters before
                // the grids are shown.
                c.selectDTYPETemp = c.getSelectDTYPETemp();
                c.selectSTYPETemp = c.getSelectSTYPETemp();
                c.selectSTTYPETemp = c.getSelectSTTYPETemp();

                // gv_zdlx lists the STTYPE entries returned by getUseSTTYPE, and gv_sjlx the DTYPE
                // entries from getUseDTYPE.
                TypeAdapter adapter_id_sttype = new TypeAdapter(getContext(), c.getUseSTTYPE());
                gv_zdlx.setAdapter(adapter_id_sttype);

                TypeAdapter adapter_id_dtype = new TypeAdapter(getContext(), c.getUseDTYPE());
                gv_sjlx.setAdapter(adapter_id_dtype);

                adapter_id_sttype.notifyDataSetChanged();
                adapter_id_dtype.notifyDataSetChanged();

                ll_condition_0.setVisibility(View.GONE);
                sv_condition_1.setVisibility(View.VISIBLE);
                ll_root.setVisibility(View.VISIBLE);

                break;
        }
    }

    public void setConditionCallBackInterface(ConditionCallBackInterface callBack) {
        this.callBack = callBack;
    }

    public void setDrawerViewInterface(DrawerViewInterface drawerView) {
        this.drawerView = drawerView;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent. ViewUtils.inject then binds the @ViewInject fields and the
        // @OnClick handlers to this view.
        View view = inflater.inflate(R.layout.fragment_patrol_filter, null);
        ViewUtils.inject(this, view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @OnClick(R.id.btn_confirm)
    public void onConfirm(View v) {
        // Passes the same condition object the tree and grids edit, including its conditionChange
        // flag.
        this.callBack.changeSearCondition(condition);
        drawerView.closeDrawer();
    }

    /**
     * For searchType 1 it unchecks every STTYPE and DTYPE entry; for other types it only closes
     * the drawer. It does not call callBack, so the cleared choices reach the listener only on a
     * later confirm.
     */
    @OnClick(R.id.btn_reset)
    public void onReset(View v) {
        switch (condition.searchType) {
            case 1:
                for (BaseEntity b : condition.STTYPE) {
                    b.isChecked = false;
                }
                for (BaseEntity b : condition.DTYPE) {
                    b.isChecked = false;
                }
                break;
        }
        drawerView.closeDrawer();
    }
}
