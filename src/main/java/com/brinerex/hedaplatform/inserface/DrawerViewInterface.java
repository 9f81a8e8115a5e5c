package com.brinerex.hedaplatform.inserface;

import com.brinerex.hedaplatform.model.SearchCondition;

/**
 * 侧边栏弹出窗口
 */

public interface DrawerViewInterface {
    /**
     * 弹出抽屉
     * @param searchType 查询页面的位置
     * @param condition 当前已选择的数据
     * @param callBack 触发条件选择后的回调
     */
    void openDrawer(int searchType,SearchCondition condition,ConditionCallBackInterface callBack);

    /**
     * 关闭
     */
    void closeDrawer();
}
