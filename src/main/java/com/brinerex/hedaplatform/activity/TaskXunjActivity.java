package com.brinerex.hedaplatform.activity;

import android.os.Bundle;

import com.brinerex.hedaplatform.fragment.TaskTopicFragment;

/**
 * Patrol tasks (menu code "yggs_xj"): hosts TaskTopicFragment on its own.
 */
public class TaskXunjActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            fm.beginTransaction().add(android.R.id.content, new TaskTopicFragment()).commit();
        }
    }
}
