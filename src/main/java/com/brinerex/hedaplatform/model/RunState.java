package com.brinerex.hedaplatform.model;

/**
 * 运行状态
 */

public enum RunState {
    /**
     * 人员下车  人员上车
     * 驾车  停车
     */
    Person_Off, Person_On, Car_On, Car_Off
}
