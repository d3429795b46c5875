/*
 * Extends MessageAdapter by letting it build and fill each row, then choosing the row background.
 * A message whose state equals "NEW", ignoring case, gets the unread drawable, and any other
 * state, null included, gets the normal item background. The background is set on every bind, so a
 * recycled row never keeps the unread look.
 */
package com.velrovia.standby_vanilla.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.model.Message;

import java.util.List;

public class InboxAdapter extends MessageAdapter {

	public InboxAdapter(Context ctx) {
		super(ctx);
	}
	
	public InboxAdapter(Context ctx, List<Message> items) {
		super(ctx, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.d("inbox test2 inbox", "getview #" + position);
		View view = super.getView(position, convertView, parent);

		// Update the background depending on whether the message is new

		Message message = getItem(position);

		int itemBackgroundRes = message.getState() != null && 
				message.getState().equalsIgnoreCase("NEW")
						? R.drawable.item_background_unread
								: R.drawable.item_background;

				view.setBackgroundDrawable(getContext().getResources().getDrawable(itemBackgroundRes));

				return view;
	}
}
