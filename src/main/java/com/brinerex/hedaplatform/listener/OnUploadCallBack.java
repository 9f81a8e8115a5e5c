package com.brinerex.hedaplatform.listener;

/**
 * 处理回调接口
 */

public interface OnUploadCallBack {


    /**
     * 根据不同表特殊处理上传的文件
     * @param code 回调code
     * @return 返回数据
     */
    String onUpload (String code);
}
