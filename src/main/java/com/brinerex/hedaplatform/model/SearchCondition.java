/*
 * Holds the state of a search filter: option lists for station type, data source type and station
 * kind, whose entries carry isChecked and Use flags, plus a flattened division list and the
 * selected division id paths. The getSelect methods rebuild their results from the isChecked flags
 * on every call. Division choices live in two places, each Divistion's Checked flag and selectIds,
 * and the methods differ in which of the two they change.
 */
package com.brinerex.hedaplatform.model;

import com.brinerex.hedaplatform.view.tree.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询条件
 */

public class SearchCondition {
    /**
     * 是否有条件改变，提供给查询页面监听改变
     */
    public Boolean conditionChange = false;
    /**
     * 区域数据
     */
    public List<ScadaData.Divistion> divistions = new ArrayList<>();
    /**
     * 站点类型
     */
    public List<ScadaData.BaseEntity> STTYPE = new ArrayList<>();
    /**
     * 数据源类型
     */
    public List<ScadaData.BaseEntity> DTYPE = new ArrayList<>();

    /**
     * 选择的数据源类型
     */
    public List<String> selectDTYPETemp = new ArrayList<>();

    /**
     * 选择的类型id
     */
    public List<String> selectSTTYPETemp = new ArrayList<>();

    /**
     * 站点种类
     */
    public List<ScadaData.BaseEntity> STYPE = new ArrayList<>();

    /**
     * 选择的站点种类
     */
    public List<String> selectSTYPETemp = new ArrayList<>();
    /**
     * 选择的区域
     */
    private List<List<String>> selectIds = new ArrayList<>();
    public int searchType;

    /**
     * 当前选择的站点类型
     */
    public List<ScadaData.BaseEntity> getSelectSTTYPE() {
        // Returns a new list on each call, in STTYPE order; changing it does not change the
        // selection.
        List<ScadaData.BaseEntity> ds = new ArrayList<>();
        for (ScadaData.BaseEntity b : STTYPE) {
            if (b.isChecked) {
                ds.add(b);
            }
        }
        return ds;
    }

    /**
     * 站点类型
     */
    public List<ScadaData.BaseEntity> getUseSTTYPE() {
        // Only entries with Use exactly 1 are returned; isChecked plays no part.
        List<ScadaData.BaseEntity> ds = new ArrayList<>();
        for (ScadaData.BaseEntity b : STTYPE) {
            if (b.Use == 1) {
                ds.add(b);
            }
        }
        return ds;
    }

    /**
     * 数据源类型
     */
    public List<ScadaData.BaseEntity> getUseDTYPE() {
        List<ScadaData.BaseEntity> ds = new ArrayList<>();
        for (ScadaData.BaseEntity b : DTYPE) {
            if (b.Use == 1) {
                ds.add(b);
            }
        }
        return ds;
    }

    /**
     * 已选数据源类型
     */
    public List<ScadaData.BaseEntity> getSelectDTYPE() {
        List<ScadaData.BaseEntity> ds = new ArrayList<>();
        for (ScadaData.BaseEntity b : DTYPE) {
            if (b.isChecked) {
                ds.add(b);
            }
        }
        return ds;
    }

    /**
     * 已选数据源类型
     */
    public List<String> getSelectDTYPETemp() {
        // Derived from DTYPE's isChecked flags; the public field selectDTYPETemp is not read or
        // updated here.
        List<String> ds = new ArrayList<>();
        for (ScadaData.BaseEntity b : DTYPE) {
            if (b.isChecked) {
                ds.add(b.Value);
            }
        }
        return ds;
    }

    /**
     * 已选站点类型
     */
    public List<String> getSelectSTTYPETemp() {
        List<String> ds = new ArrayList<>();
        for (ScadaData.BaseEntity b : STTYPE) {
            if (b.isChecked) {
                ds.add(b.Value);
            }
        }
        return ds;
    }

    /**
     * 站点种类
     */
    public List<ScadaData.BaseEntity> getSelectSTYPE() {
        List<ScadaData.BaseEntity> ds = new ArrayList<>();
        for (ScadaData.BaseEntity b : STYPE) {
            if (b.isChecked) {
                ds.add(b);
            }
        }
        return ds;
    }

    /**
     * 站点种类
     */
    public List<String> getSelectSTYPETemp() {
        List<String> ds = new ArrayList<>();
        for (ScadaData.BaseEntity b : STYPE) {
            if (b.isChecked) {
                ds.add(b.Value);
            }
        }
        return ds;
    }

    /**
     * 区域id
     */
    public List<List<String>> getselectIds() {


        // Returns the internal list itself, so changes made by the caller alter this condition.
        return selectIds;
    }

    public void setSelectIds(List<String> areas) {

        // Appends a path without touching any Divistion.Checked flag, unlike addSelectIds.
        selectIds.add(areas);
    }

    public void clearselectIds() {
        selectIds.clear();
        // divistions is the flattened list from initDivistions, so this unchecks every level, not
        // just the top.
        for (ScadaData.Divistion d : divistions) {
            d.Checked = false;
        }
    }

    /**
     * 区域
     */
    public void addSelectIds(List<String> ids) {
        selectIds.add(ids);
        for (ScadaData.Divistion d : divistions) {
            // Only the last id of the path is compared, against Id with every "all_" removed, so
            // path ["1","5"] checks both "5" and "all_5". An empty list throws
            // IndexOutOfBoundsException.
            if (ids.get(ids.size() - 1).equals(d.Id.replace("all_", ""))) {
                d.Checked = true;
            }
        }
    }

    /**
     * 构建区域树
     *
     * @param dvs 区域数据
     */
    public void initDivistions(List<ScadaData.Divistion> dvs) {
        // Root is added only when the list is empty, but the other nodes are appended on every
        // call, so calling twice with the same data lists them twice.
        if (divistions.size() == 0) {
            ScadaData.Divistion root = new ScadaData.Divistion();
            root.Name = "全部";
            root.Id = "root";
            root.PId = "";
            divistions.add(root);
        }

        for (ScadaData.Divistion d : dvs) {
            if (d.Child.size() > 0) {
                // A parent with children gets a synthetic "all_"+Id entry, a child of that parent
                // placed just before it; d.Child must be non-null here.
                ScadaData.Divistion all = new ScadaData.Divistion();
                all.Name = "全部";
                all.Id = "all_" + d.Id;
                all.PId = d.Id;
                divistions.add(all);
            }
            divistions.add(d);
            if (d.PId == null) {
                d.PId = "";
            }
            for (ScadaData.Divistion cd : d.Child) {
                cd.PId = d.Id;
            }
            // Recursion appends descendants right after their parent, giving pre-order: [A{B}]
            // becomes root, all_A, A, B, with B.PId set to A.
            initDivistions(d.Child);
        }
    }

    /**
     * 更新选中的区域
     *
     * @param nodes 区域
     * @param divs  数据
     */
    public void updateChose(List<Node> nodes, List<ScadaData.Divistion> divs) {
        for (Node n : nodes) {
            for (ScadaData.Divistion d : divs) {
                // Checks matching nodes but never unchecks any; the children of a matched node are
                // not searched for that n.
                if (d.Id.equals(n.getId())) {
                    d.Checked = true;
                } else {
                    if (d.Child != null && d.Child.size() > 0) {
                        updateChose(nodes, d.Child);
                    }
                }
            }
        }
    }

    /**
     * 区域
     */
    public void clearChose(List<ScadaData.Divistion> divs) {
        for (ScadaData.Divistion d : divs) {
            d.Checked = false;
            // Recurses through every level, so nested Child lists are cleared too.
            if (d.Child != null && d.Child.size() > 0) {
                clearChose(d.Child);
            }
        }
    }

    /**
     * 清空及站点信息
     */
    public void clearAll() {
        for (ScadaData.BaseEntity b : STTYPE) {
            b.isChecked = false;
        }
        for (ScadaData.BaseEntity b : DTYPE) {
            b.isChecked = false;
        }
        for (ScadaData.BaseEntity b : STYPE) {
            b.isChecked = false;
        }
        // Division Checked flags and conditionChange are left as they are.
        selectIds.clear();
    }


}
