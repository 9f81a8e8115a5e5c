/*
 * Callback for the condition drawer: one method signals closing, the other delivers an updated
 * SearchCondition.
 */
package com.brinerex.hedaplatform.inserface;

import com.brinerex.hedaplatform.model.SearchCondition;

/**
 * 弹出抽屉后选择条件
 */
public interface ConditionCallBackInterface {
    void closeCondition();
    void changeSearCondition(SearchCondition condition);
}
