/*
 * Forwards clicks to myOnClick with the position and view type read from the view's tags.
 */
package com.brinerex.hedaplatform.listener;

import android.view.View;

import com.brinerex.hedaplatform.R;

/**
 * 事件绑定时通过setTag来传递其他参数
 */

public abstract class MyClickListener implements View.OnClickListener {

    public abstract void myOnClick(int position, int viewType, View view);

	@Override
	public void onClick(View v)
    {
       // Unboxing throws if either tag is unset.
       myOnClick((Integer)v.getTag(R.id.tag_1),(Integer) v.getTag(R.id.tag_2) ,v);
	}

}
