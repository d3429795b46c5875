/*
 * Shows the messages of the "outbox" box in a pull-to-refresh list whose rows can be swiped away
 * behind a confirm dialog. Data arrives as Otto bus events: a matching response is applied to the
 * list adapter when the fragment is visible and has an adapter. Otherwise it is kept in mMessages
 * with viewNotReadyButShouldDisplay set, and onViewCreated replays it. Refresh and load requests
 * go to the parent fragment, which must be a MessagesFragment because getParentFragment() is cast
 * to it. Confirming a swipe posts an update carrying a copy of the message in state TRASH and
 * removes the row at once.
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
import com.velrovia.standby_vanilla.adapters.OutboxAdapter;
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

public class OutboxSubFragment extends StandByListTabFragment<Message> implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Used as the log tag and as the view name sent to analytics in onFragmentSelected.
	 */
	private static final String TAG = OutboxSubFragment.class.getCanonicalName();
    SwipeRefreshLayout swipeLayout;
    /**
     * Set together with mMessages whenever messages arrive while the list cannot show them;
     * onViewCreated consumes both and resets the flag.
     */
    private boolean viewNotReadyButShouldDisplay = false;
	List<Message> mMessages;
    /**
     * When true, the next outbox response that could be shown is ignored and the flag goes back to
     * false, so exactly one update is dropped.
     */
    private boolean skipNextGet = false;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		L.d("onViewCreated");
        try {
            // A failure while setting the placeholder text is printed and ignored, so the rest of
            // view setup still runs.
            setEmptyText(getString(R.string.messages_outbox_loading));
        } catch (Exception e) {e.printStackTrace();}
		// Replays a response that arrived before the view existed; afterwards the stash is emptied
		// and the flag cleared so the replay happens once.
		if(this.viewNotReadyButShouldDisplay) {
			// Displaying the messages from before
			this.handleMessages(mMessages);
			setListShown(true);
            if (mMessages != null) {
                mMessages.clear();
            }
			this.viewNotReadyButShouldDisplay = false;
		}
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View orig = super.onCreateView(inflater, container, savedInstanceState);
        // The default list view is wrapped in the swipe layout, and the wrapper is what gets
        // returned; container supplies the Context, so it must not be null here.
        swipeLayout = new ListFragmentSwipeRefreshLayout(container.getContext(),this);
        // -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so the list fills the swipe layout in
        // both directions.
        swipeLayout.addView(orig,-1,-1);
        swipeLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(R.color.group_state_shortage, R.color.group_state_exact,
                R.color.group_state_surplus, R.color.group_state_no_wish);
        return swipeLayout;
    }

    @Override
    public void onRefresh() {
        ((MessagesFragment) getParentFragment()).triggerRefresh(MessagesFragment.BOX_MESSAGES);
    }
    @Override
    public void onRefreshDone() {
        Log.i(TAG, "Stop swipelayout refreshing for "+ this.getClass().getCanonicalName().toString());
        swipeLayout.setRefreshing(false);
    }

    @Override
    public void refresh(boolean b) {
        // Only starts the spinner; the boolean argument is not read.
        swipeLayout.setRefreshing(true);
    }
    /**
     * Wrap the original adapter in a SwipeDialogAdapter
     * @param adapter the internal adapter
     */
    @Override
    public void setListAdapter(BaseAdapter adapter) {
        // The row adapter is wrapped so that a swiped row shows the dialog_row layout with its
        // confirm and cancel buttons.
        SwipeDialogAdapter dialogAdapter = new SwipeDialogAdapter(adapter,R.layout.dialog_row,R.id.dialog_row_confirm,R.id.dialog_row_cancel);
        dialogAdapter.setAbsListView(getListView());
        dialogAdapter.setConfirmItemCallback(new SwipeDialogAdapter.ConfirmItemCallback() {
            @Override
            public void confirmItem(int i) {
                // i is the row position, looked up in mAdapter, the wrapped adapter.
                Message oldMessage = mAdapter.getItem(i);
                // A new Message is built instead of editing the old one, so the request carries
                // both versions; every copied field keeps its value and only the state becomes
                // TRASH.
                Message newMessage = new Message();
                newMessage.setId(oldMessage.getId());
                newMessage.setSenderFirstName(oldMessage.getSenderFirstName());
                newMessage.setSenderLastName(oldMessage.getSenderLastName());
                newMessage.setSender(oldMessage.getSender());
                // The receivers go into a new ArrayList, so the two messages do not share one list
                // object.
                ArrayList<String> ids = new ArrayList<String>(oldMessage.getReceiver());
                newMessage.setReceiver(ids);
                newMessage.setMessage(oldMessage.getMessage());
                newMessage.setSubject(oldMessage.getSubject());
                newMessage.setBox(oldMessage.getBox());
                newMessage.setState("TRASH");
                newMessage.setAgent(oldMessage.getAgent());
                newMessage.setCreationTime(oldMessage.getCreationTime());

                // The removal below does not wait for the result of this request.
                BusProvider.getBus().post(new MessageUpdateRunnable.Request(newMessage, oldMessage));
                EasyTracker.getTracker(getContext()).sendEvent("Message","Delete","Outbox",null);
                mAdapter.remove(oldMessage);
                mAdapter.notifyDataSetChanged();
            }
        });
        super.setListAdapter(dialogAdapter);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
    public void onFragmentSelected() {
        super.onFragmentSelected();
        // Each selection of this tab records one analytics view named TAG.
        EasyTracker.getTracker(this.getContext()).sendView(TAG);
        Log.w(TAG, "[Analytics] Send view: "+TAG);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		((MessagesFragment) getParentFragment()).loadData();				
	}

    @Override
    public void onListItemClick(ListView parent, View clickedView, int position, long id) {
        super.onListItemClick(parent, clickedView, position, id);
        Message item = getListAdapter().getItem(position);
        if(item != null) {
            ((OutboxAdapter) mAdapter).setSelectedItemId(item.getId());

            // redraw the clicked row so it shows as selected
            ListView list = getListView();
            // Only a visible row is redrawn; child indexes count from the first visible row, so
            // with rows 10 to 15 visible a click on 12 uses getChildAt(2). getView with that child
            // as convertView rebinds it in place.
            int start = list.getFirstVisiblePosition();
            int end = list.getLastVisiblePosition();
            for(int i=start;i<=end;i++) {
                if(position == i) {
                    View child = list.getChildAt(i - start);
                    list.getAdapter().getView(i,child,list);
                    break;
                }
            }
        }
    }

	@Override
	protected ModelListAdapter<Message> onCreateModelListAdapter(Context context) {
		return new OutboxAdapter(context); 
	}
	
	@Override
	public int getIconId() {
		return 0;
	}

	@Override
	public int getTitleId() {
		return R.string.sub_messages_outbox;
	}
	
	@Subscribe
	public void onMessageGetRequest(MessagesGetRunnable.Request request) {
		if(null != request.getBox() && request.getBox().equals("outbox")) {
            isVisible();
		}
	}
	@Subscribe
	public void onMessageGetResponse(MessagesGetRunnable.Response response) {
        L.i("onMessageGetResponse");
		// Only "outbox" responses are handled; a missing box is skipped before equals is called.
		if(null != response.getBox() && response.getBox().equals("outbox")) {
			List<Message> messages;
			messages = response.getMessages();
			if(isVisible() && getListAdapter() != null) {
                if (this.skipNextGet) {
                    L.d("Skipping 1 update for InboxSubFragment");
                    this.skipNextGet = false;
                } else {
                    // A null list becomes an empty LinkedList so the size check and handleMessages
                    // get a list; null and empty both show the "none found" text.
                    if (null == messages) {
                        try {
                            setEmptyText(getString(R.string.messages_outbox_none_found));
                        } catch (Exception e) {e.printStackTrace();}
						messages = new LinkedList<>();
					}
					if(messages.size() == 0) {
						try {
							setEmptyText(getString(R.string.messages_outbox_none_found));
						} catch (Exception e) {e.printStackTrace();}
					}

					handleMessages(messages);
				}
			} else {
				// Kept for onViewCreated to display once the view exists.
				this.viewNotReadyButShouldDisplay = true;
				this.mMessages = messages;
			}
		}
	}

    @Subscribe
    public void onMessageRefreshResponse(MessageRefreshRunnable.Response response) {
        // Only logs; the list is updated through onMessageGetResponse.
        L.d("onMessageRefreshResponse");
    }

	private void handleMessages(List<Message> messages) {
		// Writes to the adapter only when it can show the data; otherwise the same stash used by
		// onMessageGetResponse is filled.
		if(isVisible() && getListAdapter() != null) {
			setListShown(true);
			getListAdapter().setData(messages);
		} else {
			this.viewNotReadyButShouldDisplay = true;
			this.mMessages = messages;
		}
	}
}
