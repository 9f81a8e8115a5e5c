/*
 * Shows one of three help entries chosen by the "type" extra that QuestionListActivity passes.
 * init sets an image and up to three text lines for "1", "2" or "3"; other values leave the layout
 * as inflated. The back button finishes.
 */
package com.brinerex.hedaplatform.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 
 * @描述:问题详情页面
 */
public class QuestionDetailActivity extends BaseActivity {

	@ViewInject(R.id.tv_header_title)
	private TextView tvHeaderTitle;

	/** 控件声明 */
	@ViewInject(R.id.question_img)
	private ImageView img;
	@ViewInject(R.id.q_line1)
	private TextView line1;
	@ViewInject(R.id.q_line2)
	private TextView line2;
	@ViewInject(R.id.q_line3)
	private TextView line3;

	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_detail);
		ViewUtils.inject(this);
		init();
	}

	@SuppressLint("ResourceAsColor")
	private void init() {
		if (this.getIntent() != null) {
			tvHeaderTitle.setText(R.string.question);
			type = this.getIntent().getStringExtra("type");
			// Strings are compared by value; a type other than "1" to "3" leaves the image and
			// lines untouched.
			switch (type) {
			case "1":
				img.setImageResource(R.drawable.question_01);
				// Characters 10 to 15, "SCADA6", are coloured blue; the end index 16 is exclusive.
				SpannableStringBuilder style = new SpannableStringBuilder("请确保您的手机已存在SCADA6中");
				style.setSpan(new ForegroundColorSpan(Color.BLUE), 10, 16,
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				line2.setText(style);
				line1.setText(R.string.q1_line1);
				line3.setText(R.string.q1_line3);
				break;
			case "2":
				img.setImageResource(R.drawable.question_02);
				line1.setText(R.string.q2_line1);
				line2.setText(R.string.q2_line2);
				// Entry "2" has only two lines, so the third view is removed from the layout.
				line3.setVisibility(View.GONE);
				break;
			case "3":
				img.setImageResource(R.drawable.question_03);
				line1.setText(R.string.q3_line1);
				line2.setText(R.string.q3_line2);
				line3.setText(R.string.q3_line3);
				break;
			}
		}
	}

	@OnClick({ R.id.iv_back })
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.iv_back:
			finish();
			break;
		}
	}

}
