/*
 * Binds Message models into a list where one row at a time can be expanded to show full content
 * and reply buttons. setSelectedItemId toggles the expanded message id and redraws the list, and
 * getView compares each message id with it to choose the collapsed or expanded look. Each row's
 * ViewHolder also carries the sender id and receiver set. The shared reply listener reads these
 * through the button tag to build the recipient list it passes to MessageComposeActivity.
 */
package com.velrovia.standby_vanilla.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.MessageComposeActivity;
import com.velrovia.standby_vanilla.common.ModelListAdapter;
import com.velrovia.standby_vanilla.model.Message;
import com.velrovia.standby_vanilla.model.User;
import com.velrovia.standby_vanilla.util.DateFormatter;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.L;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class MessageAdapter extends ModelListAdapter<Message> {
	private static final String TAG = InboxAdapter.class.getCanonicalName();

	/**
	 * Empty string means no row is expanded; any other value is matched against message ids in
	 * getView.
	 */
	private String selectedItemId = "";
	
	
    private FirebaseAnalytics mFirebaseAnalytics;

	public MessageAdapter(Context ctx) {
		super(ctx);
		setupAppSettings();
	}

	public MessageAdapter(Context ctx, List<Message> items) {
		super(ctx, items);
		setupAppSettings();
		
	}

    public String getSelectedItemId(){
        return selectedItemId;
    }
    /**
     * Toggles selection: the id already selected, null or "" clears it, so setting "42" twice
     * expands and then collapses that row. The tracker event is sent on every call, clears
     * included.
     */
    public void setSelectedItemId(String selectedItemId) {
        EasyTracker.getTracker(getContext()).sendEvent("Message", "Open", "Message ID: " + selectedItemId, null);
        if (selectedItemId == null || selectedItemId.length()==0 || selectedItemId.equals(this.selectedItemId)) {
            Log.d(TAG, "setSelectedItemId: " + selectedItemId + " is null, empty, or equal to previous: setting to \"\"");
            this.selectedItemId = "";
        } else {
            Log.d(TAG, "setSelectedItemId: " + selectedItemId + " is set");
            this.selectedItemId = selectedItemId;
        }

        notifyDataSetChanged();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = newView(getContext());
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		Message message = getItem(position);
		// get name of sender or receivers
		String senderName = User.getDisplayName(message.getSenderFirstName(),
				message.getSenderLastName(), message.getSender());

		L.d("Gluing Message {0}", message);

		// creationTime is read as epoch milliseconds.
		holder.date.setText(DateFormatter.formatDateTime(getContext(), new Date(message.getCreationTime())));
		// Outbox messages list their receivers joined by ", " where the sender name would be.
		if (message.getBox().equalsIgnoreCase("outbox")) {
			// show list of receivers instead of sender
            holder.sender.setText(TextUtils.join(", ", message.getReceiver()));
		} else {
			holder.sender.setText(senderName);
		}
		// Subject and body are HTML-escaped before the italics are added, so markup in message
		// text shows as typed; a null value appears as "null".
		holder.subject.setText(Html.fromHtml("<i>" + TextUtils.htmlEncode(String.valueOf(message.getSubject()))
				+ "</i>"));
		holder.content.setText(Html.fromHtml("<i>" + TextUtils.htmlEncode(String.valueOf(message.getMessage()))
				+ "</i>"));

		// set behavior of the list item (expanded or not)
		boolean selected = selectedItemId.length()>0 && selectedItemId.equals(message.getId());
		// Collapsed rows show one ellipsized line of content; the expanded row shows all of it
		// over several lines.
		holder.content.setEllipsize(selected ? null : TextUtils.TruncateAt.END);
		holder.content.setSingleLine(!selected);

		// set visibility of interaction buttons
		if (selected) {
			holder.interactionsLayout.setVisibility(View.VISIBLE);
		} else {
			holder.interactionsLayout.setVisibility(View.GONE);
		}

		// initialize the view holder for the interactions (AND other parts...)
		holder.receiversList = message.getReceiver();
		holder.senderUserId = message.getSender();

		// set behavior of the buttons
		View.OnClickListener replyClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewHolder holder = (ViewHolder) view.getTag();

				Log.d(TAG, "Open message and reply to sender (ID:"+holder.senderUserId+") and all receivers " + holder.receiversList);
				EasyTracker.getTracker(getContext()).sendEvent("Message", "Reply", "Reply to: " + holder.senderUserId, null);
				
				// create a list of all the receivers of the new message
				ArrayList<String> receivers = new ArrayList<String>();
				
				// always contains the sender
				receivers.add(holder.senderUserId);
				
				// contains all receivers
				if (view.getId() == R.id.message_list_item_btn_reply_all) {
					for (String receiver : holder.receiversList) {
						Log.d(TAG, "Adding userID: " + receiver + " to the list of receivers of the 'reply message'");
						// TODO: decide on whether we should remove myself from receiver list
						receivers.add(receiver);
					}
				}

				L.d(TAG, "Starting activity 'MessageComposeActivity.class' with extra data...");
				Intent i = new Intent(getContext(), MessageComposeActivity.class);
				i.putExtra("receivers", receivers);
				i.putExtra("messagereplysubject", holder.subject.getText().toString());
				getContext().startActivity(i);
			}
		};
		holder.reply.setOnClickListener(replyClickListener);
		holder.replyAll.setOnClickListener(replyClickListener);
		
		String state = selected ? "expanded" : "collapsed";
		Log.d(TAG, "bindView message subject: "+message.getSubject()+", state: "+state);
		
		return view;
	}

	public View newView(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.message_list_item, null);

		ViewHolder holder = new ViewHolder();
		holder.senderPhoto = (ImageView) view.findViewById(R.id.message_list_item_sender_photo);
		holder.date = (TextView) view.findViewById(R.id.message_list_item_label_date);
		holder.sender = (TextView) view.findViewById(R.id.message_list_item_label_sender);
		holder.subject = (TextView) view.findViewById(R.id.message_list_item_label_subject);
		holder.content = (TextView) view.findViewById(R.id.message_list_item_label_content);

		holder.interactionsLayout = (LinearLayout) view.findViewById(R.id.message_list_item_interaction);
		holder.reply = (Button) view.findViewById(R.id.message_list_item_btn_reply);
		holder.replyAll = (Button) view.findViewById(R.id.message_list_item_btn_reply_all);

		// on each button, add in the entire holder to be able to get the userID's of sender and/or all receivers
		holder.reply.setTag(holder);
		holder.replyAll.setTag(holder);
		// also add it to the view
		view.setTag(holder);

		return view;
	}

	static class ViewHolder {
		ImageView senderPhoto;
		TextView date;
		TextView sender;
		TextView subject;
		TextView content;

		LinearLayout interactionsLayout;
		Button reply;
		Button replyAll;
		
		Set<String> receiversList;
		String senderUserId;
	}

	private void setupAppSettings() {
	}
}
