/*
 * Switches among three fragments in one container by hiding the shown one and showing the chosen
 * one, so each keeps its views and state. The fragments array, the index in current and the
 * fragment tags (each index as a string) must stay in step: onCreate adds only fragment 0, show
 * adds the others on first selection, and after recreation the restored instances replace the new
 * ones while current comes back from the saved bundle.
 */
package com.brinerex.bi.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.brinerex.bi.fragment.HomeFragment;
import com.brinerex.bi.fragment.UserFragment;
import com.brinerex.bi.fragment.WarnFragment;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.BaseActivity;

/**
 * BI module home (menu code "xsbi"): bottom tabs over the BI fragments home, alarms and user.
 */
public class MainActivity extends BaseActivity {
    private Fragment[] fragments = {new HomeFragment(), new WarnFragment(), new UserFragment()};
    private int current = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_bi);
        if (savedInstanceState == null) {
            fm.beginTransaction().add(R.id.fl_bi_content, fragments[0], "0").commit();
        } else {
            for (int i = 0; i < fragments.length; i++) {
                // The fragment manager re-adds fragments on recreation, so the tagged instances
                // must replace the fresh array entries or hide and show would act on fragments not
                // in the container.
                Fragment restored = fm.findFragmentByTag(String.valueOf(i));
                if (restored != null) {
                    fragments[i] = restored;
                }
            }
            current = savedInstanceState.getInt("current", 0);
        }
        ((RadioGroup) findViewById(R.id.rg_bi_tab)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The warn button maps to 1, the user button to 2, and any other id to 0.
                show(checkedId == R.id.rb_bi_warn ? 1 : checkedId == R.id.rb_bi_user ? 2 : 0);
            }
        });
    }

    private void show(int index) {
        if (index == current) {
            return;
        }
        FragmentTransaction trx = fm.beginTransaction().hide(fragments[current]);
        // A fragment is added only once, with its index as tag, so the restore lookup can find it.
        if (!fragments[index].isAdded()) {
            trx.add(R.id.fl_bi_content, fragments[index], String.valueOf(index));
        }
        trx.show(fragments[index]).commit();
        current = index;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current", current);
    }
}
