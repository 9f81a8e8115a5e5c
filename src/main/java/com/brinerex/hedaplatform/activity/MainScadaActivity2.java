/*
 * Hosts a drawer screen with MainScadaFragment as its content and FilterFragment in a right-hand
 * drawer that the user cannot swipe open. The drawer opens only when a fragment calls openDrawer
 * with a search condition and a callback, and closing it notifies the center fragment. On resume
 * and on each message or task broadcast, the message and alarm count views are refreshed through
 * Common. The two counts are then summed into one unread badge capped at 99. Bottom buttons start
 * the message, alarm and main activities.
 */
package com.brinerex.hedaplatform.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.fragment.FilterFragment;
import com.brinerex.hedaplatform.fragment.MainScadaFragment;
import com.brinerex.hedaplatform.inserface.ConditionCallBackInterface;
import com.brinerex.hedaplatform.inserface.DrawerViewInterface;
import com.brinerex.hedaplatform.model.SearchCondition;
import com.brinerex.hedaplatform.unity.Config;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class MainScadaActivity2 extends BaseActivity implements DrawerViewInterface {

    @ViewInject(R.id.drawer_layout)
    private DrawerLayout drawer_layout;

    private messageCountReceiver receiver;
    /**
     * Hold the last text read from the message and alarm count views by getnumber.
     */
    public String Smsg,Sarm;
    private MainScadaFragment centerFragment;
    private FilterFragment filterFragment;
    @ViewInject(R.id.tv_msg_count)
    private TextView tv_msg_count;
    @ViewInject(R.id.tv_arm_count)
    private TextView tv_arm_count;
    @ViewInject(R.id.ll_message)
    private LinearLayout ll_message;
    @ViewInject(R.id.unread_msg)
    private TextView unread_msg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the contact context as "SCADA"; MainActivity2 sets "HOME" on its own resume.
        Config.TO_CONTACT="SCADA";
        setContentView(R.layout.activity_main_scada);
        ViewUtils.inject(this);
        initBroadCast();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        filterFragment = new FilterFragment();
        // The filter and center fragments both get this activity as their DrawerViewInterface,
        // which is how they reach openDrawer and closeDrawer.
        filterFragment.setDrawerViewInterface(this);

        drawer_layout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing the drawer, by closeDrawer or otherwise, is the signal for the center
                // fragment to apply or drop the filter.
                centerFragment.onCloseFiler();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // replace swaps out any fragment already in each container, so both containers hold only
        // the new instances.
        transaction.replace(R.id.drawer_content, filterFragment);

        centerFragment = new MainScadaFragment();
        centerFragment.setDrawerViewInterface(this);
        transaction.replace(R.id.fl_content, centerFragment);

        transaction.commit();
        // Locked closed blocks swipe gestures only; the programmatic openDrawer call in openDrawer
        // still opens the drawer.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Order matters: refreshNo updates the two count views first, then getnumber reads their
        // text to build the combined badge.
        common.refreshNo(this,tv_msg_count,tv_arm_count);
        getnumber();
    }

    @Override
    public void openDrawer(int resId, SearchCondition sc, ConditionCallBackInterface listener) {
        // Only the patrol filter layout is handled: its condition and callback go to the filter
        // fragment before the right drawer opens. Any other id is ignored.
        switch (resId) {
            case R.layout.fragment_patrol_filter: {
                filterFragment.setSearchCondition(sc);
                filterFragment.setConditionCallBackInterface(listener);
                drawer_layout.openDrawer(Gravity.RIGHT);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void closeDrawer() {
        drawer_layout.closeDrawers();
    }

    /**
     * 注册更新的消息广播
     */
    private void initBroadCast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brinerex.hedaplatform.MESSAGE");
        filter.addAction("com.brinerex.hedaplatform.TASK");
        filter.setPriority(1000);
        receiver = new messageCountReceiver();
        registerReceiver(receiver, filter);
    }
    /**
     * 实时更新消息,任务数目
     *
     */
    public class messageCountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                common.refreshNo(MainScadaActivity2.this,tv_msg_count,tv_arm_count);
                getnumber();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * A non-zero count shows as a 20dp badge with the number. Otherwise the badge becomes an empty
     * 8dp dot if the message count view is visible, or is hidden.
     */
    private void settv(TextView tv, String num){
        if (num != null && !num.equals("0")){
            tv.setVisibility(View.VISIBLE);
            tv.setText(num);
            RelativeLayout.LayoutParams layoutParams_msg = new RelativeLayout.LayoutParams(
                    common.dip2px(this, 20), common.dip2px(this, 20));
            tv.setLayoutParams(layoutParams_msg);
        }else{
            if (tv_msg_count.getVisibility() == View.VISIBLE){
                tv.setVisibility(View.VISIBLE);
                tv.setText("");
                RelativeLayout.LayoutParams layoutParams_msg = new RelativeLayout.LayoutParams(
                        common.dip2px(this, 8), common.dip2px(this, 8));
                tv.setLayoutParams(layoutParams_msg);
            }else{
                tv.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * The message text is skipped when it is "" or "-1"; the alarm text is parsed whenever its
     * view is visible. Example: 60 messages plus 50 alarms is 110, shown as "99"; 0 plus 0 gives
     * "0", which falls to the dot or hidden branch.
     */
    private void getnumber() {
        int msg=0;
        int arm=0;
        if (tv_msg_count.getVisibility() == View.VISIBLE) {
            Smsg = tv_msg_count.getText().toString();
            if (!"".equals(Smsg) && !"-1".equals(Smsg)) {
                msg = Integer.valueOf(Smsg);

            }
        }
        if (tv_arm_count.getVisibility() == View.VISIBLE) {
            Sarm = tv_arm_count.getText().toString();
            arm = Integer.valueOf(Sarm);
        }
        if (msg +arm>99){
            settv(unread_msg,"99");
        }else{
            settv(unread_msg,String.valueOf(msg + arm));
        }
    }
    /**
     * Shows the message bar for 2000 ms, then hides it by a delayed post on the same view.
     */
    public void showdialog() {
        ll_message.setVisibility(View.VISIBLE);
        ll_message.postDelayed(new Runnable() {
            @Override
            public void run() {
                ll_message.setVisibility(View.GONE);
            }
        }, 2000);

    }

    /**
     * Each button starts a new activity and leaves this one on the back stack.
     */
    @OnClick({R.id.rl_home,R.id.rl_msg,R.id.rl_arm})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_msg: {
                Intent msgIntent = new Intent(this, MessageTopicActivity.class);
                startActivity(msgIntent);
                break;
            }
            case R.id.rl_arm: {
                Intent msgIntent = new Intent(this, AlarmTopicActivity.class);
                startActivity(msgIntent);
                break;
            }
            case R.id.rl_home:
                Intent mainIntent = new Intent(this, MainActivity2.class);
                startActivity(mainIntent);
                break;
        }
    }
}
