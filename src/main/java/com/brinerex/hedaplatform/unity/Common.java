package com.brinerex.hedaplatform.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.activity.MainActivity2;
import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.fragment.ContactFragment;
import com.brinerex.hedaplatform.fragment.GroupChatFragment;
import com.brinerex.hedaplatform.model.Contact;
import com.brinerex.hedaplatform.model.ContactGroup;
import com.brinerex.hedaplatform.model.GroupItem;
import com.brinerex.hedaplatform.model.GroupListItem;
import com.brinerex.hedaplatform.model.MessageTopic;
import com.brinerex.hedaplatform.model.PersonChat;
import com.brinerex.hedaplatform.model.PumpDataAll;
import com.brinerex.hedaplatform.model.ReceiveMsg;
import com.brinerex.hedaplatform.model.ShareTaskMsg;
import com.brinerex.hedaplatform.model.TokenCount;
import com.brinerex.hedaplatform.model.VersionMsg;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 公共方法：登录信息保存、服务器地址、未读数、声音震动、文件、版本更新等。
 * 作为 Comparator 时按时间倒序排列消息（最新的在前）。
 */
public class Common implements Comparator<MessageTopic> {
    /** 下载文件保存目录 */
    public static String file_save_path = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "hedaplatform" + File.separator + "download";
    /** 指挥中心消息的名称，其余 ReceiveMsg 为事件（报警） */
    private static final String SYSTEM_NAME = "指挥中心";
    private static final String JPUSH_URL = "https://service.example/app/auth/jpushid";
    private static final String UPDATE_SERVERAPK = "ApkUpdateAndroid.apk";
    private static long lastClickTime;
    private Context soundContext;
    private Ringtone ringtone;

    private SharedPreferences pref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** 最新的在前；时间为 yyyy-MM-dd HH:mm:ss 字符串 */
    @Override
    public int compare(MessageTopic a, MessageTopic b) {
        String ta = a.getTime() == null ? "" : a.getTime();
        String tb = b.getTime() == null ? "" : b.getTime();
        return tb.compareTo(ta);
    }

    /** 保存登录结果（auth2/token 的返回） */
    public void saveLogin(Context context, TokenCount tc) {
        SharedPreferences.Editor editor = pref(context).edit();
        put(editor, "token", tc.getToken());
        put(editor, "sn", tc.getSn());
        put(editor, "cid", tc.getCid());
        put(editor, "name", tc.getName());
        put(editor, "mid", tc.getMid());
        put(editor, "appName", tc.getAppName());
        put(editor, "url", tc.getDomain());
        put(editor, "Scadaurl", tc.getAppurl());
        put(editor, "doman_lan", tc.getDoman_lan());
        put(editor, "appurl_lan", tc.getAppurl_lan());
        put(editor, "implUrl", tc.getImplUrl());
        put(editor, "menuColumn", tc.getMenuColumn());
        put(editor, "hideMenu", tc.getHideMenu());
        put(editor, "hideContact", tc.getHideContact());
        editor.putBoolean("isnative", tc.isnative());
        editor.commit();
        AppSettings settings = AppSettings.getAppSetting(context);
        settings.TOKEN.set(tc.getToken() == null ? "" : tc.getToken());
        settings.CID.set(tc.getCid() == null ? "" : tc.getCid());
    }

    private void put(SharedPreferences.Editor editor, String key, String value) {
        if (value == null || value.length() == 0) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
    }

    public void toMainActivity(Context context) {
        context.startActivity(new Intent(context, MainActivity2.class));
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public String getUrl(String url, Context context) {
        if (url != null && url.startsWith("http")) {
            return url;
        }
        return "http://" + pref(context).getString("url", "") + url;
    }

    public String getScadaUrl(String url, Context context) {
        if (url != null && url.startsWith("http")) {
            return url;
        }
        return "http://" + pref(context).getString("Scadaurl", "") + url;
    }

    /** POST 一个 JSON 请求体 */
    private void post(String url, String json, RequestCallBack<String> callBack) throws Exception {
        RequestParams params = NetUtil.getJsonRequestParams();
        params.setBodyEntity(new StringEntity(json, "UTF-8"));
        NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, callBack);
    }

    /** 当前用户信息：uid 和用户名 */
    public void getTokenInfo(Context context) {
        final SharedPreferences pref = pref(context);
        try {
            String json = new JSONStringer().object().key("Token").value(pref.getString("token", ""))
                    .endObject().toString();
            post(getUrl("/hd/token/info.json", context), json, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseInfo.result);
                        if (jsonObject.optInt("Code") == 0) {
                            JSONObject resp = jsonObject.optJSONObject("Response");
                            MainActivity2.uid = resp.optString("uid");
                            pref.edit().putString("loginUser", resp.optString("nm")).apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 通讯录：填充 ContactFragment.mList 和 PERSONINFO */
    public void getMapData(Context context) {
        try {
            String json = new JSONStringer().object().key("Token").value(pref(context).getString("token", ""))
                    .endObject().toString();
            post(getUrl("/hd/app/1.0/maillist.json", context), json, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseInfo.result);
                        if (jsonObject.optInt("Code") != 0) {
                            return;
                        }
                        JSONArray jArr = jsonObject.optJSONArray("Response");
                        List<ContactGroup> groups = new ArrayList<>();
                        for (int i = 0; i < jArr.length(); i++) {
                            groups.add(new ContactGroup(jArr.optJSONObject(i).optString("Department"),
                                    jArr.optJSONObject(i).optString("User")));
                        }
                        ContactFragment.mList.clear();
                        ContactFragment.mList.addAll(groups);
                        ContactFragment.PERSONINFO.clear();
                        Gson gson = new Gson();
                        for (ContactGroup group : groups) {
                            List<Contact> cList = gson.fromJson(group.getUser(), new TypeToken<List<Contact>>() {
                            }.getType());
                            if (cList != null) {
                                for (Contact contact : cList) {
                                    ContactFragment.PERSONINFO.put(contact.getId(), contact);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 外网/内网切换：url、Scadaurl 与另一网络的地址（doman_lan、appurl_lan）互换 */
    public void exchangeSystem(Context context) {
        SharedPreferences pref = pref(context);
        SharedPreferences.Editor editor = pref.edit();
        String other = pref.getString("doman_lan", "");
        if (other.length() > 0) {
            editor.putString("doman_lan", pref.getString("url", ""));
            editor.putString("url", other);
        }
        other = pref.getString("appurl_lan", "");
        if (other.length() > 0) {
            editor.putString("appurl_lan", pref.getString("Scadaurl", ""));
            editor.putString("Scadaurl", other);
        }
        editor.commit();
    }

    /** 检测服务器能否连上，连接失败时切换内外网 */
    public void isConnect(final String url, final Context context) {
        if (url == null || url.replace("http://", "").length() == 0) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    exchangeSystem(context);
                }
            }
        }.start();
    }

    /** 登录页上报极光推送的设备 ID，成功后不再上报 */
    public void postjgIdEX(final Context context) {
        postJgId(context, JPushInterface.getRegistrationID(context), true);
    }

    /** 退出账号时解除设备 ID 的绑定 */
    public void postjgId(Context context) {
        postJgId(context, "", false);
    }

    private void postJgId(Context context, String registrationId, final boolean remember) {
        final SharedPreferences pref = pref(context);
        try {
            String json = new JSONStringer().object()
                    .key("Token").value(pref.getString("token", ""))
                    .key("Mobile").value(pref.getString("phone", ""))
                    .key("RegistrationId").value(registrationId == null ? "" : registrationId)
                    .endObject().toString();
            post(JPUSH_URL, json, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        if (remember && new JSONObject(responseInfo.result).optInt("Code") == 0) {
                            pref.edit().putBoolean("isJGSuccess", true).apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 提示更新，下载 MainActivity2.apkUrl 并安装 */
    public void doNewVersionUpdate(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("软件更新")
                .setMessage("发现有新版本是否更新")
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProgressDialog pd = new ProgressDialog(context);
                        pd.setTitle("正在下载");
                        pd.setMessage("请稍后。。。");
                        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pd.show();
                        downFile(context, MainActivity2.apkUrl, pd);
                    }
                })
                .setNegativeButton("暂不更新", null)
                .create().show();
    }

    private void downFile(final Context context, final String url, final ProgressDialog pd) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                final File file = new File(Environment.getExternalStorageDirectory(), UPDATE_SERVERAPK);
                boolean ok = false;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        copy(is, new FileOutputStream(file));
                        ok = true;
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean done = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pd.cancel();
                        if (!done) {
                            T.showShort(context, "下载失败");
                        } else if (!isSignedLikeThisApp(context, file)) {
                            file.delete();
                            T.showShort(context, "更新包校验失败");
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            context.startActivity(intent);
                        }
                    }
                });
            }
        }.start();
    }

    /** 安装包的包名和签名须与当前应用一致 */
    private boolean isSignedLikeThisApp(Context context, File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /** 消息中心未读数：系统消息、工单、指挥中心、群聊、单聊 */
    public int getUnreadMessage(Context context) {
        SharedPreferences pref = pref(context);
        String phone = pref.getString("phone", "");
        String cid = pref.getString("cid", "");
        int count = 0;
        try {
            DbUtils db = DbUtils.create(context);
            List<VersionMsg> versions = db.findAll(Selector.from(VersionMsg.class));
            if (versions != null) {
                for (VersionMsg v : versions) {
                    if (Boolean.FALSE.equals(v.getIsRead())) {
                        count++;
                    }
                }
            }
            List<ShareTaskMsg> tasks = db.findAll(Selector.from(ShareTaskMsg.class).where("phone", "=", phone)
                    .and("cid", "=", cid));
            if (tasks != null) {
                for (ShareTaskMsg m : tasks) {
                    count += m.getUnreadcount();
                }
            }
            count += getReceiveUnread(db, phone, cid, "=");
            List<GroupItem> groups = db.findAll(Selector.from(GroupItem.class).where("phone", "=", phone)
                    .and("cid", "=", cid));
            if (groups != null) {
                for (GroupItem g : groups) {
                    count += g.getUnreadCount();
                }
            }
            List<PersonChat> chats = db.findAll(Selector.from(PersonChat.class).where("phone", "=", phone)
                    .and("cid", "=", cid));
            if (chats != null) {
                for (PersonChat p : chats) {
                    count += p.getUnreadCount();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /** ReceiveMsg 未读数：op "=" 为指挥中心消息，"!=" 为事件（报警） */
    private int getReceiveUnread(DbUtils db, String phone, String cid, String op) throws Exception {
        int count = 0;
        List<ReceiveMsg> list = db.findAll(Selector.from(ReceiveMsg.class).where("phone", "=", phone)
                .and("cid", "=", cid).and(WhereBuilder.b("Name", op, SYSTEM_NAME)));
        if (list != null) {
            for (ReceiveMsg m : list) {
                count += m.getUnreadCount();
            }
        }
        return count;
    }

    /** 刷新角标：tvMsg 消息中心未读，tvAlarm 事件中心未读；超过 99 显示 99 */
    public void refreshNo(Context context, TextView tvMsg, TextView tvAlarm) {
        int alarm = 0;
        try {
            SharedPreferences pref = pref(context);
            alarm = getReceiveUnread(DbUtils.create(context), pref.getString("phone", ""),
                    pref.getString("cid", ""), "!=");
        } catch (Exception e) {
            e.printStackTrace();
        }
        setBadge(tvMsg, getUnreadMessage(context));
        setBadge(tvAlarm, alarm);
    }

    private void setBadge(TextView tv, int count) {
        if (tv == null) {
            return;
        }
        if (count > 0) {
            tv.setText(count > 99 ? "99" : String.valueOf(count));
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setText("0");
            tv.setVisibility(View.GONE);
        }
    }

    public void cleanNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /** 新消息提示音：系统默认通知铃声，第一次播放时取 */
    public void initSoundPool(Context context) {
        soundContext = context.getApplicationContext();
    }

    /** 播放提示音（只有 1 号：新消息），在“我的-设置”关闭声音时不响 */
    public void playSound(int sound) {
        if (soundContext == null || !pref(soundContext).getBoolean("isSoundChecked", true)) {
            return;
        }
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(soundContext,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if (ringtone != null && !ringtone.isPlaying()) {
            ringtone.play();
        }
    }

    /** 震动，在“我的-设置”关闭震动时不震 */
    public void vibrate(Context context) {
        if (!pref(context).getBoolean("isVibrateChecked", true)) {
            return;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(new long[]{0, 300, 200, 300}, -1);
        }
    }

    /** 两次调用间隔小于 time 毫秒时返回 true */
    public static synchronized boolean isFastDoubleClick(int time) {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < time;
        lastClickTime = now;
        return fast;
    }

    public static boolean isUrl(String url) {
        return url != null && url.matches("(?i)^https?://[^\\s/]+.*");
    }

    public int dip2px(Context context, float dpValue) {
        return BaseUtil.dip2px(context, dpValue);
    }

    public List<Contact> search(String key) {
        List<Contact> result = new ArrayList<>();
        for (Contact c : ContactFragment.PERSONINFO.values()) {
            if (contains(c.getName(), key) || contains(c.getMobi(), key) || contains(c.getShort(), key)) {
                result.add(c);
            }
        }
        return result;
    }

    public List<GroupListItem> searchGroup(String key) {
        List<GroupListItem> result = new ArrayList<>();
        for (GroupListItem g : GroupChatFragment.groupItemIds.values()) {
            if (contains(g.getName(), key)) {
                result.add(g);
            }
        }
        return result;
    }

    public List<PumpDataAll> searchMapPointName(String key, List<PumpDataAll> list) {
        List<PumpDataAll> result = new ArrayList<>();
        if (list != null) {
            for (PumpDataAll p : list) {
                if (p.getStation() != null && contains(p.getStation().getName(), key)) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    private static boolean contains(String s, String key) {
        return s != null && key != null && s.contains(key.trim());
    }

    public boolean existSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** 删除目录下的所有文件，保留目录本身 */
    public static void deletechildFiles(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deletechildFiles(f);
            }
            f.delete();
        }
    }

    /** 下载地址中的文件名（最后一段，去掉参数并解码） */
    public static String getReallyFileName(String url) {
        if (url == null) {
            return null;
        }
        String name = url.substring(url.lastIndexOf("/") + 1);
        int q = name.indexOf("?");
        if (q >= 0) {
            name = name.substring(0, q);
        }
        try {
            name = URLDecoder.decode(name, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new File(name).getName();
    }

    /** 把输入流写到 file_save_path 下的 fileName */
    public void writeToSDCard(String fileName, InputStream input) throws Exception {
        File dir = new File(file_save_path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        copy(input, new FileOutputStream(new File(dir, fileName)));
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            out.close();
        }
    }

    /** 扩展名（空格分隔）与 MIME 类型 */
    private static final String[][] MIME_TYPES = {
            {"xls xlsx", "application/vnd.ms-excel"}, {"doc docx", "application/vnd.ms-word"},
            {"jpg jpeg png gif bmp webp", "image/*"}, {"mp3 amr wav m4a aac", "audio/*"},
            {"mp4 3gp avi", "video/*"}, {"ppt pptx", "application/vnd.ms-powerpoint"},
            {"pdf", "application/pdf"}, {"txt log", "text/plain"}, {"htm html", "text/html"},
            {"zip", "application/zip"}, {"apk", "application/vnd.android.package-archive"}};

    /** 按扩展名取 MIME 类型，未知扩展名为任意类型 */
    public String getFileType(File file) {
        String name = file.getName().toLowerCase();
        String end = " " + name.substring(name.lastIndexOf(".") + 1) + " ";
        for (String[] type : MIME_TYPES) {
            if ((" " + type[0] + " ").contains(end)) {
                return type[1];
            }
        }
        return "*/*";
    }

    /** 用其他应用打开文件 */
    public Intent getFileIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), getFileType(file));
        return intent;
    }
}
