/*
 * Adapter for person message rows that inflates item_message_person but binds no data, so each row
 * shows only what that layout itself defines.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.MessagePerson;

import java.util.List;

public class MessagePersonAdapter extends CommonAdapter<MessagePerson> {

	public MessagePersonAdapter(Context context, List<MessagePerson> list) {
		super(context, list, R.layout.item_message_person);
	}

	@Override
	public void convert(ViewHolder holder, MessagePerson messagePerson,
			int position) {

	}

}
