package com.brinerex.hedaplatform.unity;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 反馈图片和站点照片上传（multipart/form-data，文件字段名 "file"）。同步执行，须在后台线程调用。
 */
public class FileFeedbackUpload {

    /** 问题反馈图片，带单位 Cid；返回服务器的应答，失败时为 null */
    public String uploadFile(File file, String url, String cid) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("Cid", cid);
        return FileImageUpload.upload(file, url, fields);
    }

    /** 站点照片，带 Token 和服务器地址 Doman；返回服务器的应答，失败时为 null */
    public String uploadFile(File file, String url, String token, String serverAddress) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("Token", token);
        fields.put("Doman", serverAddress);
        return FileImageUpload.upload(file, url, fields);
    }
}
