/*
 * Lists three common questions. Tapping one opens QuestionDetailActivity with "type" set to "1",
 * "2" or "3", which selects the content shown there. The back button finishes.
 */
package com.brinerex.hedaplatform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 
 * @描述:常见问题页面
 */
public class QuestionListActivity extends BaseActivity {


	@ViewInject(R.id.tv_header_title)
	private TextView tvHeaderTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_list);
		ViewUtils.inject(this);
		init();
	}

	private void init() {

		tvHeaderTitle.setText("常见问题");
	}

	@OnClick({ R.id.iv_back, R.id.question_1, R.id.question_2, R.id.question_3 })
	public void onClick(View v) {
		// One Intent is built per click and is only given a target class in the question cases;
		// the back case never starts it.
		Intent i = new Intent();
		switch (v.getId()) {

		case R.id.iv_back:
			finish();
			break;
		case R.id.question_1:
			i.setClass(this, QuestionDetailActivity.class);
			i.putExtra("type", "1");
			startActivity(i);
			break;
		case R.id.question_2:
			i.setClass(this, QuestionDetailActivity.class);
			i.putExtra("type", "2");
			startActivity(i);
			break;
		case R.id.question_3:
			i.setClass(this, QuestionDetailActivity.class);
			i.putExtra("type", "3");
			startActivity(i);
			break;
		}
	}

}
