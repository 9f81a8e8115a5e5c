package com.brinerex.hedaplatform.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.ScadaDetailPagerAdapter;
import com.brinerex.hedaplatform.fragment.BaseFragmentEx;
import com.brinerex.hedaplatform.fragment.ScadaDDRealtimeFragment;
import com.brinerex.hedaplatform.fragment.ScadaDetailInfo;
import com.brinerex.hedaplatform.fragment.ScadaDetailReport;
import com.brinerex.hedaplatform.fragment.ScadaDetailWarn;
import com.brinerex.hedaplatform.model.ScadaData.StationIdData;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.view.NoScrollViewPager;
import com.brinerex.hedaplatform.widget.MyTextView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail screen for one station with four tabs. It is opened with either a single ID and Name, or
 * an idList plus a position that the prev/next arrows step through.
 */
public class ScadaDetailActivity extends BaseActivity {


    @ViewInject(R.id.tabs)
    private TabLayout tabs;
    @ViewInject(R.id.vp_view)
    private NoScrollViewPager vp_view;
    @ViewInject(R.id.tv_header_title)
    private MyTextView tv_header_title;
    private List<BaseFragmentEx> fragmentList = new ArrayList<>();
    private ScadaDetailWarn fragmentWarn;
    private ScadaDetailReport fragmentScadaDetailReport;
    private ScadaDetailInfo fragmentScadaDetailInfo;
    private ScadaDDRealtimeFragment scadaDDRealtimeFragment;
    private String stationId;
    @ViewInject(R.id.tv_msg_count)
    private TextView tv_msg_count;
    @ViewInject(R.id.tv_arm_count)
    private TextView tv_arm_count;
    @ViewInject(R.id.ll_message)
    private LinearLayout ll_message;
    @ViewInject(R.id.iv_nex)
    private ImageView iv_nex;
    @ViewInject(R.id.iv_bre)
    private ImageView iv_bre;
    private int position;
    private messageCountReceiver receiver;

    public String getStationId() {
        return stationId;
    }
    private List<StationIdData> mlist = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scada_detail);
        ViewUtils.inject(this);
        // Registered first, so count broadcasts update the badge while the screen lives. It is
        // unregistered in onDestroy.
        initBroadCast();
        vp_view.setNoScroll(true);
        // getnumber reads the counts back from the two views passed to refreshNo, so it must come
        // after.
        common.refreshNo(ScadaDetailActivity.this, tv_msg_count, tv_arm_count);

        Intent intent = getIntent();
        if(intent!= null) {
            if(intent.getStringExtra("ID")!=null) {
                stationId = intent.getStringExtra("ID");
                tv_header_title.setText(intent.getStringExtra("Name"));
                // A single station has nothing to step through, so the arrows are hidden.
                iv_bre.setVisibility(View.GONE);
                iv_nex.setVisibility(View.GONE);
            }else {
                mlist = (ArrayList) intent.getSerializableExtra("idList");
                position = intent.getIntExtra("posioton",0);
                getreshInfo();
            }
            getnumber();
        }
        // Without network at creation, the load-fail view is shown and no fragments or tabs are
        // created. Nothing here retries.
        if(!NetUtil.isNetworkAvailable(this)){
            findViewById(R.id.v_loadfail).setVisibility(View.VISIBLE);
            findViewById(R.id.llay).setVisibility(View.GONE);
            return;
        }

        fragmentWarn =  new ScadaDetailWarn();
        fragmentScadaDetailInfo =  new ScadaDetailInfo();
        scadaDDRealtimeFragment =  new ScadaDDRealtimeFragment();
        fragmentScadaDetailReport =  new ScadaDetailReport();
        // This order is the tab order. Index 1 is the alarm tab, used by the "warn" source below.
        // refrsh also relies on list index matching tab position.
        fragmentList.add(scadaDDRealtimeFragment);
        fragmentList.add(fragmentWarn);
        fragmentList.add(fragmentScadaDetailReport);
        fragmentList.add(fragmentScadaDetailInfo);
        ScadaDetailPagerAdapter adapter = new ScadaDetailPagerAdapter(this.getSupportFragmentManager(),fragmentList);
        vp_view.setAdapter(adapter);
        tabs.setupWithViewPager(vp_view);
        tabs.setTabsFromPagerAdapter(adapter);
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                vp_view.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        if (intent.hasExtra("source") && intent.getStringExtra("source").equals("warn")){
            vp_view.setCurrentItem(1);//进入报警列表
        }
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @OnClick(2131624121)
    public void onBack(View v) {
        finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only to the info tab.
        fragmentScadaDetailInfo.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * A non-zero count shows a 20dp badge with the number. Zero or null shows an empty 8dp dot
     * when the message count view is visible, otherwise hides the badge.
     */
    private void settv(TextView tv, String mesaage) {
        if (mesaage != null && !mesaage.equals("0")) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(mesaage);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(common.dip2px(this, 20), common.dip2px(this, 20));
            tv.setLayoutParams(params);
        } else {
            if (tv_msg_count.getVisibility() == View.VISIBLE) {
                tv.setVisibility(View.VISIBLE);
                tv.setText("");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(common.dip2px(this, 8), common.dip2px(this, 8));
                tv.setLayoutParams(params);
            } else
                tv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Combines message and alarm counts into one badge, capped at 99. For example, 80 + 30 = 110
     * shows "99". An empty or "-1" message count counts as 0. A visible alarm count must parse as
     * an integer.
     */
    private void getnumber() {
        int msg = 0, arm = 0;
        if (tv_msg_count.getVisibility() == View.VISIBLE) {
            String Smsg = tv_msg_count.getText().toString();
            if (!"".equals(Smsg) && !"-1".equals(Smsg
            ))
                msg = Integer.valueOf(Smsg);
        }
        if (tv_arm_count.getVisibility() == View.VISIBLE) {
            arm = Integer.valueOf(tv_arm_count.getText().toString());
        }
        if (msg + arm > 99) {

            settv(unread_msg, "99");

        } else {

            settv(unread_msg, String.valueOf(msg + arm));
        }
    }
    @ViewInject(R.id.unread_msg)
    private TextView unread_msg;

    private void initBroadCast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brinerex.hedaplatform.MESSAGE");
        filter.addAction("com.brinerex.hedaplatform.TASK");
        // A high priority for ordered broadcasts on these two actions.
        filter.setPriority(1000);
        receiver = new messageCountReceiver();
        registerReceiver(receiver, filter);
    }
    @OnClick({R.id.iv_count,R.id.iv_bre,R.id.iv_nex,R.id.rl_home,R.id.rl_msg,R.id.rl_arm})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_count:
                showdialog();
                break;
            case R.id.iv_bre:
                refrsh(-1);
                break;
            case R.id.iv_nex:
                refrsh(1);
                break;
            case R.id.rl_msg:
                startActivity(new Intent(this, MessageTopicActivity.class));
                break;
            case R.id.rl_arm:
                startActivity(new Intent(this, AlarmTopicActivity.class));
                break;
            case R.id.rl_home:
                startActivity(new Intent(this, MainActivity2.class));
                break;
        }
    }

    private void showdialog(){

        ll_message.setVisibility(View.VISIBLE);
        // The message panel hides itself again after 2000 ms.
        ll_message.postDelayed(new Runnable() {
            @Override
            public void run() {
                ll_message.setVisibility(View.GONE);
            }
        },2000);
    }
    /**
     * Steps by style (-1 or +1) through mlist and wraps at the ends: back from 0 goes to the last
     * item, forward from the last goes to 0. It then reloads only the selected tab.
     */
    private void refrsh(int style ){
        if(position<mlist.size()-1&&position>0) {
            position += style;
            getreshInfo();
        } else  if(position==0){

            if(style>0) {
                position += style;
            }else{
                position =mlist.size()-1;
            }
        }else  if(position==mlist.size()-1){
            if(style>0) {
                position =0;
            }else{
                position += style;
            }
        }

        getreshInfo();
        // The other tabs load the new station when they are next shown.
        for (int i = 0; i < fragmentList.size(); i++) {
            if (i != tabs.getSelectedTabPosition()) fragmentList.get(i).isFirst = true;
        }
        fragmentList.get(tabs.getSelectedTabPosition()).initData();
    }

    private void getreshInfo() {
        // An out-of-range position leaves the current station and title unchanged.
        if (position<mlist.size() && position >=0) {
            stationId = mlist.get(position).getStId();
            tv_header_title.setText(mlist.get(position).getStName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        common.refreshNo(ScadaDetailActivity.this, tv_msg_count, tv_arm_count);
        getnumber();
    }

    public class messageCountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any failure while refreshing counts from a broadcast is swallowed.
                common.refreshNo(ScadaDetailActivity.this, tv_msg_count, tv_arm_count);
                getnumber();
            } catch (Exception e) {

            }
        }
    }
}
