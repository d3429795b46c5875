/*
 * Shows inbox messages as a list tab inside MessagesFragment, with pull-to-refresh, swipe-to-trash
 * and tap-to-read. Messages arrive as MessagesGetRunnable.Response on the Otto bus, and only inbox
 * responses are used. When the fragment is visible and has an adapter, the list goes through
 * showMessages and then handleMessages. Otherwise it is kept in mMessages with
 * viewNotReadyButShouldDisplay set, and displayStoredMessages shows it on resume or on selection.
 * Marking a message read sets skipNextGet, which makes the next inbox response while visible be
 * ignored.
 */
package com.velrovia.standby_vanilla.fragments.messages;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.InboxAdapter;
import com.velrovia.standby_vanilla.common.ModelListAdapter;
import com.velrovia.standby_vanilla.common.StandByListTabFragment;
import com.velrovia.standby_vanilla.fragments.drawermenu.MessagesFragment;
import com.velrovia.standby_vanilla.model.Message;
import com.velrovia.standby_vanilla.runnables.MessageRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.MessageUpdateRunnable;
import com.velrovia.standby_vanilla.runnables.MessagesGetRunnable;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.L;
import com.velrovia.standby_vanilla.util.ListFragmentSwipeRefreshLayout;
import com.nhaarman.listviewanimations.itemmanipulation.swipedialog.SwipeDialogAdapter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Fragment that displays a list of the inbox messages.
 */
public class InboxSubFragment extends StandByListTabFragment<Message> implements SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = InboxSubFragment.class.getCanonicalName();
	/**
	 * True while a received list is waiting to be shown; displayStoredMessages and a visible get
	 * response clear it.
	 */
	private boolean viewNotReadyButShouldDisplay = false;

	/**
	 * The list held while hidden. It may be null, and it is cleared once shown or replaced.
	 */
	List<Message> mMessages;
	SwipeRefreshLayout swipeLayout;
	/**
	 * Set when a tap marks a message read; the next inbox response received while visible is
	 * dropped and the flag is reset.
	 */
	private boolean skipNextGet = false;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		L.d("onViewCreated");

		// Any exception from loading or setting the text is printed and ignored.
		try {
			setEmptyText(getString(R.string.messages_inbox_loading));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The list view from the superclass is wrapped, and the swipe layout is returned as the
		// root view.
		swipeLayout = new ListFragmentSwipeRefreshLayout(container.getContext(), this);
		swipeLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		swipeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(R.color.group_state_shortage, R.color.group_state_exact, R.color.group_state_surplus, R.color.group_state_no_wish);

		return swipeLayout;
	}
	@Override public void onRefresh() {
		MessagesFragment parent = (MessagesFragment)getParentFragment();
		// Asks the parent to refresh only the messages box.
		parent.triggerRefresh(MessagesFragment.BOX_MESSAGES);
	}

	@Override
	public void onRefreshDone(){

		Log.i(TAG, "Stop swipelayout refreshing for " + getClass().getCanonicalName().toString());
		// Stops the spinner started by refresh() or by the pull gesture.
		swipeLayout.setRefreshing(false);
	}

	@Override
	public void refresh(boolean requested){
		swipeLayout.setRefreshing(true);
	}

	@Override
	public void setListAdapter(BaseAdapter adapter){

		// Wrap the adapter for swipe to dismiss functionality
		SwipeDialogAdapter dialogadapter = new SwipeDialogAdapter(adapter, R.layout.dialog_row, R.id.dialog_row_confirm, R.id.dialog_row_cancel);
		// getListView() throws if the content view does not exist yet.
		dialogadapter.setAbsListView(getListView());
		// Set callback for deleting an item
		dialogadapter.setConfirmItemCallback(new SwipeDialogAdapter.ConfirmItemCallback() {

			@Override
			public void confirmItem(int position) {
				final Message message = (Message) mAdapter.getItem(position);

				// Copy with state "TRASH". The receiver list goes into a new ArrayList, so the
				// copy does not share it with the original.
				Message message_temp = new Message();
				message_temp.setId(message.getId());
				message_temp.setReceiver(new ArrayList<>(message.getReceiver()));
				message_temp.setMessage(message.getMessage());
				message_temp.setSenderFirstName(message.getSenderFirstName());
				message_temp.setSenderLastName(message.getSenderLastName());
				message_temp.setSender(message.getSender());
				message_temp.setSubject(message.getSubject());
				message_temp.setBox(message.getBox());
				message_temp.setState("TRASH");
				message_temp.setAgent(message.getAgent());
				message_temp.setCreationTime(message.getCreationTime());

				MessageUpdateRunnable.Request request = new MessageUpdateRunnable.Request(message_temp, message);
				BusProvider.getBus().post(request);

				EasyTracker.getTracker(getContext()).sendEvent("Message", "Delete", "Inbox", null);
				// The row is removed and redrawn locally without waiting for the update response.
				mAdapter.remove(message);
				mAdapter.notifyDataSetChanged();
			}

		});

		super.setListAdapter(dialogadapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onFragmentSelected() {

		super.onFragmentSelected();

		// Record analytics view
		final EasyTracker easyTracker = EasyTracker.getTracker(getContext());

		easyTracker.sendView(TAG);

		Log.w(TAG, "[Analytics] Send view: " + TAG);

		// Selecting the tab also shows any list kept while it was hidden.
		displayStoredMessages();
	}

	/**
	 * Shows the inbox list kept while the fragment was hidden or had no adapter.
	 */
	private void displayStoredMessages() {
		// The flag is cleared before showing, so the stored list is shown at most once. A null
		// store becomes an empty list, which shows the none-found text.
		if (viewNotReadyButShouldDisplay && isVisible() && getListAdapter() != null) {
			viewNotReadyButShouldDisplay = false;
			List<Message> messages = mMessages != null ? mMessages : new LinkedList<Message>();
			mMessages = null;
			showMessages(messages);
		}
	}

	/**
	 * Shows the list, with the "none found" text when it is empty.
	 */
	private void showMessages(List<Message> messages) {
		// The empty text is set before handleMessages, so an empty list shows "none found" instead
		// of "loading".
		if (messages.size() == 0) {
			try {
				setEmptyText(getString(R.string.messages_inbox_none_found));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		handleMessages(messages);
	}

	@Override
	public void onResume() {
		super.onResume();

		final MessagesFragment parentFragment = (MessagesFragment) getParentFragment();
		// Each resume asks the parent to reload; the stored list, if any, is shown at once without
		// waiting for the reload.
		parentFragment.loadData();

		displayStoredMessages();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Log.d("InboxSubFragment", "onListItemClick");
		// Indexes the inner model adapter with the clicked position.
		final Message messageClicked = mAdapter.getItem(position);

		if (messageClicked != null) {

			// Mark as read
			//  - only do this if the item has not been read already
			if(messageClicked.getState()==null || messageClicked.getState().equalsIgnoreCase("NEW")){
				
				messageClicked.setState("READ");

				// Flag to not reget the list from server
				// - we want to avoid this given we are in the process of
				// updating messages already
				skipNextGet = true;

				getListAdapter().notifyDataSetChanged();
				
				// Copy with state "READ", sent together with the original, which has already been
				// changed locally.
				Message message_temp = new Message();
				message_temp.setAgent(messageClicked.getAgent());
				message_temp.setBox(messageClicked.getBox());
				message_temp.setCreationTime(messageClicked.getCreationTime());
				message_temp.setId(messageClicked.getId());
				message_temp.setMessage(messageClicked.getMessage());
				message_temp.setReceiver(new ArrayList<>(messageClicked.getReceiver()));
				message_temp.setSenderFirstName(messageClicked.getSenderFirstName());
				message_temp.setSenderLastName(messageClicked.getSenderLastName());
				message_temp.setState("READ");
				message_temp.setSubject(messageClicked.getSubject());
				message_temp.setSender(messageClicked.getSender());

				MessageUpdateRunnable.Request request = new MessageUpdateRunnable.Request(message_temp, messageClicked);
				BusProvider.getBus().post(request);
			}

			// Mark as selected
			((InboxAdapter) mAdapter).setSelectedItemId(messageClicked.getId());

			// Re-render the clicked row if it is visible
			final ListView listView = getListView();
			// Visible rows are indexed from the first visible position; for example, if the first
			// visible position is 10 and the click was at 12, the child is at index 2.
			int start = listView.getFirstVisiblePosition();
			for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++) {
				if (position == i) {
					// Get view
					final View selectedView = listView.getChildAt(i - start);
					// Render the view given the adapter
					listView.getAdapter().getView(i, selectedView, listView);
					break;
				} else {
					continue;
				}
			}

		}
	}

	@Override
	protected ModelListAdapter<Message> onCreateModelListAdapter(Context context) {
		return new InboxAdapter(context);
	}

	@Override
	public int getIconId() {
		return 0;
	}

	@Override
	public int getTitleId() {
		return R.string.sub_messages_inbox;
	}

	@Subscribe
	public void onMessageGetRequest(MessagesGetRunnable.Request request) {
		if (request.getBox() != null && request.getBox().equals("inbox")) {
			isVisible();
		}
	}


	// GET box contents
	@Subscribe
	public void onMessageGetResponse(MessagesGetRunnable.Response response) {
		L.i("onMessageGetResponse");

		// Responses for other boxes are ignored.
		if (response.getBox() != null && response.getBox().equals("inbox")) {

			List<Message> messages = response.getMessages();

			if (isVisible() && getListAdapter() != null) {
				// A list received while shown replaces any list kept while hidden.
				viewNotReadyButShouldDisplay = false;
				mMessages = null;

				// Drops this one response so the state just set by a tap is not overwritten.
				if (skipNextGet) {
					// Patch to prevent override update
					L.d("Skipping 1 update for InboxSubFragment");
					skipNextGet = false;
				} else {

					// A null list shows the none-found text and is then handled as an empty list.
					if (messages == null) {
						try {
							setEmptyText(getString(R.string.messages_inbox_none_found));
						} catch (Exception e) {
							e.printStackTrace();
						}
						messages = new LinkedList<Message>();
					}
					showMessages(messages);
				}

			} else {
				// Force display if not visible on next turn
				// - check that the view was truly not ready on creation
				viewNotReadyButShouldDisplay = true;

				// May store null; displayStoredMessages turns that into an empty list.
				mMessages = messages;
			}

		}

	}

	@Subscribe
	public void onMessageRefreshResponse(MessageRefreshRunnable.Response response) {
		// Only logged; no data is changed.
		L.d("onMessageRefreshResponse");
	}

	private void handleMessages(List<Message> messages) {

		// When not visible, only the flag is set; the list itself is not stored in mMessages.
		if (isVisible() && getListAdapter() != null) {

			setListShown(true);
			getListAdapter().setData(messages);
			int unreadEntries = 0;

			for (Message message : messages) {
				// Case-insensitive, and a null state is not counted; for example, states NEW, new
				// and READ give a bubble of 2.
				if ("NEW".equalsIgnoreCase(message.getState())) {
					unreadEntries++;
				}
			}
			setBubble(unreadEntries);


		} else {
			// Force display if not visible on next turn
			// - check that the view was truly not ready on creation
			viewNotReadyButShouldDisplay = true;
		}

	}

}
