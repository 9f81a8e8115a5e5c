/*
 * Runs the messaging screens against the stub server as the signed-in user u1, with MessageService
 * polling driven by hand. poll starts the service that the main screen requested, advances the
 * main clock 2500 ms on each later turn, and waits until enough MESSAGE broadcasts have been sent.
 * Messages are seeded on the server with queue, message and groupMessage, before or between polls.
 * Results are checked in three places: the rows the app stored through DbUtils, the screens' list
 * adapters as read by texts and bubbles, and the requests and data the server kept. setUp puts the
 * app in front, turns sound off and grants permissions. tearDown clears the static caches that
 * main() waits on, so each test loads them afresh.
 */
package com.brinerex.hedaplatform;

import static com.brinerex.hedaplatform.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinerex.hedaplatform.Service.MessageService;
import com.brinerex.hedaplatform.activity.*;
import com.brinerex.hedaplatform.fragment.AlarmFragment;
import com.brinerex.hedaplatform.fragment.ContactFragment;
import com.brinerex.hedaplatform.fragment.GroupChatFragment;
import com.brinerex.hedaplatform.fragment.MessageFragment;
import com.brinerex.hedaplatform.model.GroupItem;
import com.brinerex.hedaplatform.model.PersonChat;
import com.brinerex.hedaplatform.model.ReceiveMsg;
import com.brinerex.hedaplatform.model.ShareTaskMsg;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Messages (M1–M4), the message and event centres, the directory (C1), chats and groups (C2–C4), as 张三 (u1). */
@RunWith(RobolectricTestRunner.class)
public class MessagesChatTest {
    private StubServer server;
    /**
     * Whether this test has started MessageService yet; later poll calls only advance the clock.
     * It is false again in each test because JUnit makes a new instance per test.
     */
    private boolean polling;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        server.reset();
        MessageService.MESSAGEING = true;
        TestSupport.signIn("13800000001");
        // With sound off, an announced message only vibrates; the background test asserts the
        // vibration pattern.
        TestSupport.prefs().edit().putBoolean("isSoundChecked", false).commit();
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the app is in front
        top.topActivity = new ComponentName(TestSupport.app(), MainActivity2.class);
        // getRunningTasks callers are given this single task, with MainActivity2 on top.
        shadowOf((ActivityManager) TestSupport.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
    }

    @After
    public void tearDown() throws Exception {
        // These statics outlive a test's activities, and main() waits for them to fill; clearing
        // them makes that wait mean a fresh load.
        MainActivity2.uid = null;
        ContactFragment.PERSONINFO.clear();
        ContactFragment.mList.clear();
        GroupChatFragment.groupItemIds.clear();
        TestSupport.reset();
    }

    /** The main screen, once it knows who I am, my groups, the directory and the version notes. */
    private static MainActivity2 main() throws Exception {
        MainActivity2 a = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // The wait needs all four: my id, at least one group, the directory, and the version name
        // 1.0 from the version notes.
        waitFor("the main screen's data", () -> MainActivity2.uid != null && !GroupChatFragment.groupItemIds.isEmpty()
                && !ContactFragment.PERSONINFO.isEmpty() && "1.0".equals(TestSupport.prefs().getString("versionname", "")));
        return a;
    }

    /** Starts MessageService as MainActivity2 asked (later: lets its next turn come) and waits until n messages were announced. */
    private void poll(Activity main, int n) throws Exception {
        if (!polling) {
            // The first turn starts the service from the intent MainActivity2 started, with flags
            // 0 and start id 1.
            for (Intent i : shadowOf(main).getAllStartedServices()) {
                if (MessageService.class.getName().equals(i.getComponent().getClassName())) {
                    Robolectric.buildService(MessageService.class, i).create().startCommand(0, 1);
                    polling = true;
                }
            }
        } else {
            // Later turns advance the main clock by 2500 ms so that the running service's next
            // turn can come.
            ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        }
        // All of this test's message broadcasts that carry a Created extra are counted, so n is
        // cumulative: 5, then 6 after one more message.
        waitFor(n + " messages", () -> {
            int k = 0;
            for (Intent i : shadowOf(TestSupport.app()).getBroadcastIntents()) {
                k += "com.brinerex.hedaplatform.MESSAGE".equals(i.getAction()) && i.hasExtra("Created") ? 1 : 0;
            }
            return k >= n;
        });
    }

    private static <T> List<T> rows(Class<T> c) throws Exception {
        List<T> l = DbUtils.create(TestSupport.app()).findAll(Selector.from(c));
        // A null result becomes an empty list, so callers can use isEmpty and size.
        return l == null ? new ArrayList<T>() : l;
    }

    /**
     * Builds an ordered map from alternating keys and values; an odd count of arguments throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** The activity the given one started, checked for its class and brought up with that intent. */
    private static <T extends Activity> T next(Activity from, Class<T> c) {
        Intent i = started(from);
        assertEquals(c.getName(), i.getComponent().getClassName());
        // The started screen is built with the same intent, so it sees the extras it was given.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static View frag(FragmentActivity a, Class<? extends Fragment> c, int id) {
        // Takes the first fragment of that class; its view must already exist, so the fragment has
        // to be on screen.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) {
                return f.getView().findViewById(id);
            }
        }
        throw new AssertionError("no " + c.getSimpleName());
    }

    private static View row(AdapterView<?> lv, int p) {
        return lv.getAdapter().getView(p, null, lv);
    }

    private static int head(AdapterView<?> lv) {
        // Only a ListView has header rows; other adapter views start counting at 0.
        return lv instanceof ListView ? ((ListView) lv).getHeaderViewsCount() : 0;
    }

    /** The text of view id in each row of the list (headers left out). */
    private static List<String> texts(AdapterView<?> lv, int id) {
        List<String> out = new ArrayList<String>();
        // A null adapter gives an empty list instead of a failure.
        for (int p = head(lv); lv.getAdapter() != null && p < lv.getAdapter().getCount(); p++) {
            out.add(((TextView) row(lv, p).findViewById(id)).getText().toString());
        }
        return out;
    }

    /** The row whose view id shows the text, by its position in the list. */
    private static int find(AdapterView<?> lv, int id, String text) {
        int p = texts(lv, id).indexOf(text);
        assertTrue(text, p >= 0);
        // Adds the headers back: text index 0 in a list with one header is position 1.
        return p + head(lv);
    }

    private static void tap(AdapterView<?> lv, int id, String text) {
        int p = find(lv, id, text);
        // The position is passed as both the position and the id of the clicked row.
        lv.performItemClick(row(lv, p), p, p);
    }

    private static ListView list(Activity a, int id) {
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** A chat's bubbles, mine marked "我:". */
    private static List<String> bubbles(Activity a) {
        List<String> out = new ArrayList<String>();
        ListView l = list(a, R.id.lv_chat);
        // Starts at position 1, leaving out the refreshable list's leading row.
        for (int p = 1; l.getAdapter() != null && p < l.getAdapter().getCount(); p++) {
            View v = row(l, p);
            // A row is mine when its own-side layout is visible, and the text is then read from
            // that side.
            boolean me = v.findViewById(R.id.rl_me).getVisibility() == View.VISIBLE;
            out.add((me ? "我:" : "") + ((TextView) v.findViewById(me ? R.id.tv_content_me : R.id.tv_content_other)).getText());
        }
        return out;
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_chat)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
    }

    private static void toast(String text) throws Exception {
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types into the latest dialog's text box (if any) and confirms. */
    private static void answer(String text) {
        // A null text only presses the confirm button; otherwise the dialog's view must be an
        // EditText.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) shadowOf(d).getView()).setText(text);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ListView messageCentre(MainActivity2 a, int threads) throws Exception {
        a.findViewById(R.id.message).performClick();
        ListView lv = (ListView) frag(a, MessageFragment.class, R.id.lv_message);
        // The adapter holds one row more than the thread count: the work-order row at position 0.
        waitFor("the threads", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == threads + 1);
        return lv;
    }

    /** The directory, opened from the message centre's top button. */
    private static ContactFragmentActivity directory(MainActivity2 a) {
        a.findViewById(R.id.message).performClick();
        frag(a, MessageFragment.class, R.id.iv_action).performClick();
        return next(a, ContactFragmentActivity.class);
    }

    /** A group's chat, opened from the directory's group tab (its row reads "name(members)"). */
    private static GroupChatListActivity groupChat(String row) throws Exception {
        ContactFragmentActivity c = directory(main());
        c.findViewById(R.id.rl_group_contact).performClick();
        // The group list exists only once its tab is shown, so the wait checks for the view before
        // reading it.
        waitFor("my groups", () -> c.findViewById(R.id.lv_group) != null && texts(list(c, R.id.lv_group), R.id.tv_title).contains(row));
        tap(list(c, R.id.lv_group), R.id.tv_title, row);
        return next(c, GroupChatListActivity.class);
    }

    private static void pick(ExpandableListView ex, int dept, int person) {
        ex.expandGroup(dept);
        // Expands the department, then clicks the flat position of that person, which opens their
        // card.
        ex.performItemClick(null, ex.getFlatListPosition(ExpandableListView.getPackedPositionForChild(dept, person)), 0);
    }

    @SuppressWarnings("unchecked")
    private List<Object> groups() {
        // The server's live group list: changes made here are seen by later requests, and changes
        // made by the app appear here.
        return (List<Object>) server.data().get("groups");
    }

    private Map<?, ?> group(String id) {
        for (Object g : groups()) {
            if (id.equals(((Map<?, ?>) g).get("Id"))) {
                return (Map<?, ?>) g;
            }
        }
        return null;
    }

    private void groupMessageFromLisi() {
        // Queues a group message for u1, to be delivered by the next poll.
        server.queue("u1", "c1", map("From", "u2", "Type", "Text", "Name", "李四", "Message", "今晚加班", "Group", "g1", "GroupName", "调度班组"));
    }

    @Test
    public void backgroundMessagesAreFiledAnnouncedAndCounted() throws Exception {
        groupMessageFromLisi();
        MainActivity2 a = main();
        poll(a, 5);
        List<ReceiveMsg> system = rows(ReceiveMsg.class);
        assertEquals("指挥中心", system.get(0).getName());
        assertEquals("今晚22:00至次日6:00东湖路停水检修", system.get(0).getMessage());
        assertEquals("滨江泵站水位超上限", system.get(1).getName());
        assertEquals("s4", system.get(1).getStId());
        assertEquals("新工单：东湖路漏水抢修", rows(ShareTaskMsg.class).get(0).getMsg());
        // Chats are filed under the other party's id, here u4.
        assertEquals("u4 东湖路阀门已关闭", rows(PersonChat.class).get(0).getChatManId() + " " + rows(PersonChat.class).get(0).getMessage());
        assertEquals("g1 今晚加班", rows(GroupItem.class).get(0).getGroupId() + " " + rows(GroupItem.class).get(0).getMessage());
        Vibrator v = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern 0, 300, 200, 300 means no delay, 300 ms on, 200 ms off, then 300 ms on.
        assertArrayEquals(new long[]{0, 300, 200, 300}, shadowOf(v).getPattern()); // sound off, vibration on
        TestSupport.waitShown("5", () -> text(a, R.id.unread_msg)); // version notes, command centre, work order, chat, group
        TestSupport.waitShown("1", () -> text(a, R.id.unread_tsk)); // the alarm

        server.message("u4", "u1", "阀门已重新开启");
        // The new message updates the existing chat row instead of adding one, so its unread count
        // goes from 1 to 2.
        poll(a, 6);
        assertEquals("阀门已重新开启", rows(PersonChat.class).get(0).getMessage());
        assertEquals(2, rows(PersonChat.class).get(0).getUnreadCount());
        TestSupport.waitShown("6", () -> text(a, R.id.unread_msg));
    }

    @Test
    public void messageCentreListsThreadsAndOpensEach() throws Exception {
        groupMessageFromLisi();
        MainActivity2 a = main();
        poll(a, 5);
        ListView lv = messageCentre(a, 4);
        assertTrue(texts(lv, R.id.tv_title).containsAll(Arrays.asList("系统消息", "指挥中心", "调度班组", "赵六")));
        View chat = row(lv, find(lv, R.id.tv_title, "赵六"));
        // The row shows the last message and the unread count, joined here with a space.
        assertEquals("东湖路阀门已关闭 1", ((TextView) chat.findViewById(R.id.tv_content)).getText() + " " + ((TextView) chat.findViewById(R.id.tv_unread)).getText());
        assertEquals("李四:今晚加班", ((TextView) row(lv, find(lv, R.id.tv_title, "调度班组")).findViewById(R.id.tv_content)).getText());
        assertEquals("新工单：东湖路漏水抢修", ((TextView) row(lv, 0).findViewById(R.id.tv_task_count)).getText());

        tap(lv, R.id.tv_title, "赵六");
        assertEquals("u4", started(a).getStringExtra("id"));
        tap(lv, R.id.tv_title, "调度班组");
        Intent group = started(a);
        assertEquals("g1 u1", group.getStringExtra("groupid") + " " + group.getStringExtra("owner"));
        tap(lv, R.id.tv_title, "指挥中心");
        MessageSystemActivity m = next(a, MessageSystemActivity.class);
        assertEquals("系统消息", text(m, R.id.tv_header_title));
        assertEquals("[今晚22:00至次日6:00东湖路停水检修]", texts(list(m, R.id.lv_message), R.id.tv_content).toString());
        // Opening the notice thread marks it as read in the database.
        assertEquals(0, rows(ReceiveMsg.class).get(0).getUnreadCount());
        tap(lv, R.id.tv_title, "系统消息");
        VersionSystemActivity v = next(a, VersionSystemActivity.class);
        assertEquals("[首个正式版本\n消息与报警实时提醒]", texts(list(v, R.id.lv_message), R.id.tv_content).toString());
        // Position 0 is the work-order row above the threads.
        row(lv, 0).performClick(); // my work orders
        assertEquals(TaskShareListActivity.class.getName(), started(a).getComponent().getClassName());
        assertEquals(0, rows(ShareTaskMsg.class).get(0).getUnreadcount());
    }

    @Test
    public void deletingAThreadDropsItsRowsAndTheServersChatOnlyWithMessageSync() throws Exception {
        // With message sync on, deleting a chat also sends a delete request. The second half turns
        // sync off and expects the request count to stay at 1.
        TestSupport.prefs().edit().putBoolean("isMsgChecked", true).commit();
        MainActivity2 a = main();
        poll(a, 4);
        // 3 threads here, because no group message was queued in this test.
        ListView lv = messageCentre(a, 3);
        row(lv, find(lv, R.id.tv_title, "赵六")).findViewById(R.id.delete).performClick();
        Map<String, Object> m4 = TestSupport.sent("/hd/msg/delete.json", r -> "u4".equals(r.get("From"))); // M4 for 赵六's chat: the wait checks From
        assertEquals(TestSupport.prefs().getString("token", ""), m4.get("Token"));
        assertTrue(rows(PersonChat.class).isEmpty());
        waitFor("the list", () -> !texts(lv, R.id.tv_title).contains("赵六"));
        row(lv, find(lv, R.id.tv_title, "指挥中心")).findViewById(R.id.delete).performClick();
        // Deleting the notice thread removes only its own row; the alarm row in the same table
        // stays.
        assertEquals(1, rows(ReceiveMsg.class).size()); // the alarm stays

        TestSupport.prefs().edit().putBoolean("isMsgChecked", false).commit();
        server.message("u4", "u1", "收到请回复");
        poll(a, 5);
        waitFor("the chat again", () -> texts(lv, R.id.tv_title).contains("赵六"));
        row(lv, find(lv, R.id.tv_title, "赵六")).findViewById(R.id.delete).performClick();
        TestSupport.settle();
        assertTrue(rows(PersonChat.class).isEmpty());
        // Only the delete made while sync was on reached the server.
        assertEquals(1, server.requests("/hd/msg/delete.json").size());
    }

    @Test
    public void eventCentreShowsAlarmsTheirDetailAndAnnotation() throws Exception {
        MainActivity2 a = main();
        poll(a, 4);
        a.findViewById(R.id.task).performClick();
        ListView lv = (ListView) frag(a, AlarmFragment.class, R.id.lv_message);
        waitFor("the events", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        assertEquals("[报警滨江泵站水位超上限]", texts(lv, R.id.tv_title).toString());
        assertEquals("[1]", texts(lv, R.id.tv_unread).toString());

        row(lv, 0).findViewById(R.id.pizhu).performClick(); // 批注 (the row keeps it hidden)
        ScadaMainActivity w = next(a, ScadaMainActivity.class);
        assertEquals("批注", text(w, R.id.tv_header_title));
        // The annotation page URL carries the token, then the station code, id, name and serial
        // number taken from the alarm.
        assertEquals("http://" + server.address() + "/static/apps/scada/zw/index.html?token=" + TestSupport.prefs().getString("token", "")
                + "#&view/detail.html?station=o41&id=s4&name=滨江泵站&sn=SN-0004", shadowOf((WebView) w.findViewById(R.id.wv_main)).getLastLoadedUrl());

        tap(lv, R.id.tv_title, "报警滨江泵站水位超上限");
        MessageSystemActivity m = next(a, MessageSystemActivity.class);
        assertEquals("告警消息", text(m, R.id.tv_header_title));
        assertEquals("[滨江泵站 水位 5.1m 超上限 4.8m]", texts(list(m, R.id.lv_message), R.id.tv_content).toString());
        // The alarm is the second ReceiveMsg row, and opening it clears its unread count.
        assertEquals(0, rows(ReceiveMsg.class).get(1).getUnreadCount());
    }

    @Test
    public void scadaScreensOpenTheTwinCentres() throws Exception {
        groupMessageFromLisi();
        poll(main(), 5);
        // The SCADA main screen shows the same stored threads: 5 rows, being the work-order row
        // plus four threads.
        MainScadaActivity2 s = Robolectric.buildActivity(MainScadaActivity2.class).setup().get();
        s.findViewById(R.id.rl_msg).performClick();
        MessageTopicActivity m = next(s, MessageTopicActivity.class);
        ListView lv = (ListView) m.findViewById(R.id.lv_message);
        waitFor("the threads", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 5);
        assertEquals("新工单：东湖路漏水抢修", ((TextView) row(lv, 0).findViewById(R.id.tv_task_count)).getText());
        tap(lv, R.id.tv_title, "调度班组");
        Intent group = started(m);
        assertEquals("g1 u1", group.getStringExtra("groupid") + " " + group.getStringExtra("owner"));
        s.findViewById(R.id.rl_arm).performClick();
        AlarmTopicActivity t = next(s, AlarmTopicActivity.class);
        assertEquals("[报警滨江泵站水位超上限]", texts((ListView) t.findViewById(R.id.lv_message), R.id.tv_title).toString());
    }

    @Test
    public void directoryListsDepartmentsAndOpensCards() throws Exception {
        ContactFragmentActivity c = directory(main());
        ExpandableListView ex = (ExpandableListView) c.findViewById(R.id.explistview);
        // waitShown polls the department count until it reads 3.
        TestSupport.waitShown(3, () -> ex.getExpandableListAdapter() == null ? 0 : ex.getExpandableListAdapter().getGroupCount()); // the departments
        pick(ex, 0, 1);
        PersonActivity p = next(c, PersonActivity.class);
        assertEquals("李四 13800000002", text(p, R.id.tv_name) + " " + text(p, R.id.tv_phone));
        p.findViewById(R.id.iv_phone).performClick();
        // Confirming the call dialog starts the ACTION_CALL intent that is checked next.
        answer(null);
        Intent call = started(p);
        assertEquals(Intent.ACTION_CALL + " tel:13800000002", call.getAction() + " " + call.getDataString());
        p.findViewById(R.id.iv_phonebook_save).performClick();
        Intent save = started(p);
        assertEquals(Intent.ACTION_INSERT, save.getAction());
        assertEquals("李四", save.getCharSequenceExtra(ContactsContract.Intents.Insert.NAME).toString());
        p.findViewById(R.id.iv_phonebook_email).performClick();
        // The e-mail action starts a chooser, and the mailto intent travels as its EXTRA_INTENT.
        assertEquals("mailto:lisi@water.example", ((Intent) started(p).getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        p.findViewById(R.id.iv_chat).performClick();
        assertEquals("u2", started(p).getStringExtra("id"));

        pick(ex, 0, 0);
        UserActivity me = next(c, UserActivity.class);
        assertEquals("张三 13800000001", text(me, R.id.tv_name) + " " + text(me, R.id.tv_phone));
        // On my own card the chat button is hidden.
        assertEquals(View.GONE, me.findViewById(R.id.iv_chat).getVisibility());
    }

    @Test
    public void leavingTheDirectoryWhileItLoadsEndsQuietlyWhenTheLoadsFail() throws Exception {
        // Port 0 lets the system pick a free port; connections are queued and never answered, so
        // the screen's loads stay pending.
        try (ServerSocket silent = new ServerSocket(0)) { // takes the requests and answers none
            TestSupport.prefs().edit().putString("url", "127.0.0.1:" + silent.getLocalPort()).commit();
            ActivityController<ContactFragmentActivity> c = Robolectric.buildActivity(ContactFragmentActivity.class).setup();
            c.get().findViewById(R.id.rl_group_contact).performClick(); // the groups too
            ShadowLooper.idleMainLooper();
            // The screen is destroyed while its loads are pending. Closing the socket then fails
            // them, and settle runs those failures, so the test passes only if they end without
            // throwing.
            c.pause().stop().destroy();
        } // closed: the requests fail once the screen is gone
        TestSupport.settle();
    }

    @Test
    public void directorySearchFindsPeopleAndGroups() throws Exception {
        ContactFragmentActivity c = directory(main());
        EditText search = (EditText) c.findViewById(R.id.et_users);
        ListView hits = (ListView) c.findViewById(R.id.lv_contact);
        search.setText("赵");
        assertEquals("[赵六]", texts(hits, R.id.tv_name).toString());
        tap(hits, R.id.tv_name, "赵六");
        assertEquals("u4", next(c, PersonActivity.class).getIntent().getStringExtra("id"));
        c.findViewById(R.id.rl_group_contact).performClick();
        ShadowLooper.idleMainLooper();
        search.setText("调度");
        // Group search rows read as the name followed by the member count in brackets.
        assertEquals("[调度班组(3)]", texts(hits, R.id.tv_title).toString());
        tap(hits, R.id.tv_title, "调度班组(3)");
        assertEquals("u1", next(c, GroupChatListActivity.class).getIntent().getStringExtra("owner"));
    }

    @Test
    public void oneToOneChatPagesBackSendsAndReceives() throws Exception {
        // Twelve alternating messages: odd k goes from u4 to me, even k from me to u4, so message
        // 12 is mine.
        for (int k = 1; k <= 12; k++) {
            server.message(k % 2 == 1 ? "u4" : "u1", k % 2 == 1 ? "u1" : "u4", "消息" + k);
        }
        MainActivity2 a = main();
        poll(a, 10);
        tap(messageCentre(a, 3), R.id.tv_title, "赵六");
        ChatListActivity c = next(a, ChatListActivity.class);
        // The chat opens on its last page of 10, messages 3 to 12, oldest first.
        waitFor("the last page", () -> bubbles(c).size() == 10);
        assertEquals("消息3", bubbles(c).get(0));
        assertEquals("我:消息12", bubbles(c).get(9));
        assertEquals(0, rows(PersonChat.class).get(0).getUnreadCount());
        // Pulling down asks for the page before, with LastId set, which adds the remaining 2
        // messages.
        TestSupport.pull(c.findViewById(R.id.lv_chat), true);
        waitFor("the page before", () -> bubbles(c).size() == 12);
        assertEquals("消息1", bubbles(c).get(0));
        Map<String, Object> m2 = TestSupport.sent("/hd/msg/list.json", r -> r.get("LastId") != null && !"".equals(r.get("LastId"))); // the wait checks LastId
        assertEquals("u4", m2.get("From"));

        send(c, "收到");
        waitFor("the sent message", () -> bubbles(c).size() == 13);
        assertEquals("我:收到", bubbles(c).get(12));
        // Index 12 is the 13th kept message, the one just sent after the 12 seeded ones.
        Map<?, ?> sent = (Map<?, ?>) server.kept("messages").get(12);
        assertEquals("u1 [u4] 收到", sent.get("From") + " " + sent.get("To") + " " + sent.get("Message"));
        assertEquals("收到", rows(PersonChat.class).get(0).getMessage());

        server.message("u2", "u1", "在吗"); // 李四's: not for this chat
        server.message("u4", "u1", "好的");
        poll(a, 12);
        waitFor("the answer", () -> bubbles(c).contains("好的"));
        // Only the reply from u4 is added after my message; the other sender's message stays out
        // of this chat.
        assertEquals("[我:收到, 好的]", bubbles(c).subList(12, bubbles(c).size()).toString());
    }

    @Test
    public void groupChatShowsHistoryAndSendsToTheGroup() throws Exception {
        server.groupMessage("u2", "g1", "今晚加班");
        GroupChatListActivity g = groupChat("调度班组(3)");
        waitFor("the history", () -> bubbles(g).size() == 1);
        assertEquals("调度班组", text(g, R.id.tv_header_title));
        assertEquals("[今晚加班]", bubbles(g).toString());
        assertEquals("[李四]", texts(list(g, R.id.lv_chat), R.id.tv_other_name).toString());
        send(g, "收到");
        waitFor("the sent message", () -> bubbles(g).size() == 2);
        assertEquals("我:收到", bubbles(g).get(1));
        Map<?, ?> sent = (Map<?, ?>) server.kept("messages").get(1);
        // A group message is addressed to every member except the sender: u2 and u4 among g1's
        // three members.
        assertEquals("g1 [u2, u4]", sent.get("Group") + " " + sent.get("To"));
        assertEquals("收到", rows(GroupItem.class).get(0).getMessage());
        // Quotation marks inside the text must reach the server unchanged.
        send(g, "泵房\"2号\"门已锁");
        waitFor("the quoted message", () -> bubbles(g).size() == 3);
        assertEquals("泵房\"2号\"门已锁", ((Map<?, ?>) server.kept("messages").get(2)).get("Message"));
    }

    @Test
    public void aGroupIsCreatedFromTheTreeAndTheSearch() throws Exception {
        ContactFragmentActivity c = directory(main());
        c.findViewById(R.id.iv_create_group).performClick();
        CreateGroupActivity cg = next(c, CreateGroupActivity.class);
        pick((ExpandableListView) cg.findViewById(R.id.explistview), 1, 0); // 赵六
        ((EditText) cg.findViewById(R.id.et_person)).setText("钱");
        tap((ListView) cg.findViewById(R.id.lv_search_person), R.id.tv_name, "钱七");
        // Each chosen person appears in the chosen grid as the name followed by a comma.
        assertEquals("[赵六,, 钱七,]", texts((AdapterView<?>) cg.findViewById(R.id.gv_checked_person), R.id.tv_name).toString());
        cg.findViewById(R.id.tv_finish).performClick();
        // An empty group name is refused with a toast, and no save request is sent.
        answer("");
        toast("请输入群名称");
        TestSupport.settle();
        assertTrue(server.requests("/hd/user/group/save.json").isEmpty());
        cg.findViewById(R.id.tv_finish).performClick();
        answer("抢修群");
        toast("创建成功");
        Map<?, ?> made = (Map<?, ?>) groups().get(2);
        // The creator is the owner and is appended after the chosen members.
        assertEquals("抢修群 u1 [u4, u5, u1]", made.get("Name") + " " + made.get("Owner") + " " + made.get("Users"));
        assertTrue(cg.isFinishing());
    }

    @Test
    public void theOwnerInvitesRenamesRemovesAndDissolves() throws Exception {
        GroupChatListActivity g = groupChat("调度班组(3)");
        g.findViewById(R.id.iv_person).performClick();
        // Kept as a controller so that pause and resume can reload the members after the invite.
        ActivityController<ChatSetActivity> set = Robolectric.buildActivity(ChatSetActivity.class, started(g)).setup();
        ChatSetActivity s = set.get();
        AdapterView<?> gv = (AdapterView<?>) s.findViewById(R.id.gv_person);
        // As owner, the grid ends with the invite cell.
        assertEquals("[张三, 李四, 赵六, 邀请]", texts(gv, R.id.tv_name).toString());
        tap(gv, R.id.tv_name, "邀请");
        CreateGroupActivity cg = next(s, CreateGroupActivity.class);
        ((EditText) cg.findViewById(R.id.et_person)).setText("钱");
        tap((ListView) cg.findViewById(R.id.lv_search_person), R.id.tv_name, "钱七");
        cg.findViewById(R.id.tv_finish).performClick();
        toast("邀请成功");
        assertEquals("[u1, u2, u4, u5]", group("g1").get("Users").toString());
        // Pausing and resuming reloads the member grid, which now includes the invited person.
        set.pause().resume();
        assertEquals("[张三, 李四, 赵六, 钱七, 邀请]", texts(gv, R.id.tv_name).toString());

        s.findViewById(R.id.rl_replace_name).performClick();
        answer("调度一班");
        toast("修改成功");
        assertEquals("调度一班 调度一班", text(s, R.id.tv_group_name) + " " + group("g1").get("Name"));

        gv.getOnItemLongClickListener().onItemLongClick(gv, row(gv, 1), 1, 1); // long press on 李四, release, tap
        gv.performItemClick(row(gv, 1), 1, 1);
        tap(gv, R.id.tv_name, "李四");
        toast("删除成功");
        assertEquals("[u1, u4, u5]", group("g1").get("Users").toString());

        s.findViewById(R.id.bt_dissolution).performClick();
        toast("解散成功");
        assertNull(group("g1"));
        assertEquals(MainActivity2.class.getName(), started(s).getComponent().getClassName());
        // After the group is gone, a second dissolve gets the refusal toast and leaves no dialog
        // showing.
        s.findViewById(R.id.bt_dissolution).performClick(); // again, once it is gone
        toast("群组不存在");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void onlyTheOwnerManagesAGroupAndARemovedGroupRefusesMessages() throws Exception {
        // A group owned by u2 with u1 as an ordinary member, so the owner-only controls should be
        // withheld.
        groups().add(map("Id", "g3", "Name", "水质通报", "Owner", "u2", "Users", new ArrayList<Object>(Arrays.asList("u2", "u1", "u5")),
                "Created", 1714694400L, "Cid", "c1"));
        GroupChatListActivity g = groupChat("水质通报(3)");
        g.findViewById(R.id.iv_person).performClick();
        ChatSetActivity s = next(g, ChatSetActivity.class);
        AdapterView<?> gv = (AdapterView<?>) s.findViewById(R.id.gv_person);
        assertEquals("[李四, 张三, 钱七]", texts(gv, R.id.tv_name).toString()); // no 邀请 cell
        assertEquals(View.GONE, s.findViewById(R.id.bt_dissolution).getVisibility());
        assertFalse(s.findViewById(R.id.rl_replace_name).isClickable());
        gv.getOnItemLongClickListener().onItemLongClick(gv, row(gv, 2), 2, 2);
        gv.performItemClick(row(gv, 2), 2, 2);
        gv.performItemClick(row(gv, 2), 2, 2);
        TestSupport.settle();
        // None of the taps by a non-owner sent a save request.
        assertTrue(server.requests("/hd/user/group/save.json").isEmpty());

        // The group is removed on the server only; the open chat still sends, and the server
        // answers that the group no longer exists.
        groups().remove(group("g3")); // its owner dissolves it
        send(g, "还在吗");
        toast("群组不存在");
    }
}
