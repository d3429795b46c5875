/*
 * Lets the user write a message, choose recipients from groups and their members, and send it.
 * Once the service is ready, a background thread refreshes and then fetches groups and members.
 * The result arrives in the @Subscribe handler, which fills one RecipientAdapter with sorted group
 * rows followed by sorted user rows and then prefills recipients and subject from intent extras.
 * That adapter backs a single ListView that is reused as the recipients dialog's content, so the
 * view's checked positions and the adapter's indexes always refer to the same rows. On send, the
 * checked rows are expanded into a set of user ids and validated, the message is sent on a
 * background thread, and the activity finishes with RESULT_OK or RESULT_CANCELED.
 */
package com.velrovia.standby_vanilla.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.InboxAdapter;
import com.velrovia.standby_vanilla.adapters.RecipientAdapter;
import com.velrovia.standby_vanilla.backend_entities.Message;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.fragments.drawermenu.MessagesFragment;
import com.velrovia.standby_vanilla.model.Group;
import com.velrovia.standby_vanilla.model.User;
import com.velrovia.standby_vanilla.receivers.NetworkConnectionUpdateReceiver;
import com.velrovia.standby_vanilla.runnables.GroupsMembersGetRunnable;
import com.velrovia.standby_vanilla.runnables.GroupsMembersRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.MessageSendRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class MessageComposeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Extra key for an ArrayList of ids to pre-check. Each id is matched against both group and
	 * user rows by getPositionByUserID, and ids with no matching row are ignored.
	 */
	public static final String MESSAGE_RECEIVERS = "receivers";
	/**
	 * Extra key for the subject being replied to; preFillFields puts it in the subject box, adding
	 * the prefix if it is not already there.
	 */
	public static final String MESSAGE_REPLY_TITLE = "messagereplysubject";
	/**
	 * Four characters long; preFillFields compares it against the first four characters of the
	 * reply subject.
	 */
	public static final String MESSAGE_REPLY_TITLE_PREPEND = "RE: ";

	/**
	 * The ordinal of each constant is the integer returned by Row.getViewType, and
	 * generateRecipientListFromRows compares against GROUP.ordinal(), so reordering the constants
	 * changes which rows count as groups.
	 */
	public enum VIEW_TYPES {
		GROUP,
		USER
	}

	// Display string for the SelectRecipientsDialog
	public interface Row {
		/**
		 * Text shown for the row in the recipients list and in the chosen recipients label.
		 */
		String getDisplayName();
		/**
		 * Id used both to match prefill receivers and, for user rows, as the receiver id that is
		 * sent.
		 */
		String getId();
        int getViewType();
	}

	/**
	 * Row for a single user; its id goes straight into the receiver set when it is checked.
	 */
	class UserRow implements Row {
        private User mUser;

		UserRow(User user) {
			mUser = user;
		}

		@Override
		public String getDisplayName() {
			return mUser.getDisplayName();
		}

        @Override
        public int getViewType() { return MessageComposeActivity.VIEW_TYPES.USER.ordinal(); }

        @Override
        public String getId() {
            return mUser.getId();
        }
	}

	/**
	 * Row for a group. It is an inner class because getDisplayName needs the activity's resources;
	 * the label reads as the localized role string, then ": ", then the group name.
	 */
	class GroupRow implements Row {

        private Group group;
		GroupRow(Group group) {
			this.group = group;
		}

		@Override
		public String getDisplayName() {
			return getResources().getString(R.string.receiver_role) + ": " + group.getName();
		}

        /**
         * generateRecipientListFromRows uses this after a cast to expand a checked group into its
         * member ids.
         */
        Group getGroup() {
            return group;
        }

        @Override
        public int getViewType() { return MessageComposeActivity.VIEW_TYPES.GROUP.ordinal(); }

        @Override
        public String getId() {
            return group.getId();
        }

	}

    //Tag for debugging purpose
    private static final String TAG = InboxAdapter.class.getCanonicalName();

	/**
	 * Outer-instance reference used inside the anonymous callbacks and threads below.
	 */
	private final MessageComposeActivity self = this;


	// UI
	protected LinearLayout loadingContactListIndicator;

	protected EditText subject;
	protected EditText content;

	protected Button selectRecipients;
	/**
	 * Shows the comma-separated names of the checked rows; cancel treats a non-empty label as
	 * entered data.
	 */
	protected TextView chosenRecipients;
	protected AlertDialog recipientDialog;
    protected RecipientAdapter recipientAdapter;
	/**
	 * Created once in onCreate and kept for the activity's life; its checked positions are the
	 * selection that gets sent.
	 */
	protected ListView recipientListView;


	/**
	 * Stays null until onStandByServiceReady; both worker threads dereference it, so they must
	 * start only after that callback.
	 */
	private StandByService standByService = null;

	/**
	 * Set by startSendMessage before the worker starts; the worker reads the request from this
	 * field.
	 */
	private MessageSendRunnable.Request messageSendRequest = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.message_compose);

		selectRecipients = (Button) findViewById(R.id.message_compose_select_recipients);
		subject = (EditText) findViewById(R.id.message_compose_subject);
		content = (EditText) findViewById(R.id.message_compose_content);
		this.chosenRecipients = (TextView) findViewById(R.id.message_compose_chosen_recipients);

        // When contacts loading is finished we hide loadingContactListIndicator and enable select recipients button
		this.loadingContactListIndicator = (LinearLayout) findViewById(R.id.message_compose_loading_contacts_indicator);

        // Same list as in select recipients dialog. Here the adapter is set. In select recipients dialog, the same
        // list is used as view.
		this.recipientListView = (ListView) getLayoutInflater().inflate(R.layout.message_select_recipient, null);
		// The adapter starts with no rows; onGroupOverviewResponse fills it once the members have
		// loaded.
		this.recipientAdapter = new RecipientAdapter(this, null);
		this.recipientListView.setAdapter(this.recipientAdapter);


		// Loading cannot start here; the callback forwards to onStandByServiceReady, which stores
		// the service and starts the load.
		requestService(new onStandByServiceReady() {
			@Override
			public void onStandByServiceReady(StandByService standByService) {
				self.onStandByServiceReady(standByService);
			}
		});
	}



    /***********************************************************************************
     *
     * Sent message to backend
     *
     **********************************************************************************/

    /**
     * Sends the given request to the backend
     */
    private void startSendMessage(MessageSendRunnable.Request msg) {
        // Stored first so the worker thread can read it. The loading screen stays up until one of
        // the UI-thread blocks below hides it.
        this.messageSendRequest = msg;
        this.startLoadingScreen(LOADING_TYPE_GENERAL);

        final MessageComposeActivity self = this;
        (new Thread(new Runnable() {
            public void run() {
                try {
                    // MessageSendRunnable runs synchronously on this worker thread, so the
                    // measured time covers the whole backend call.
                    long start = System.currentTimeMillis();
                    (new MessageSendRunnable(standByService.getMobileAgent(), self.messageSendRequest, new MessageSendRunnable.Response(),
                            standByService)).run();
                    long stop = System.currentTimeMillis();
                    Log.w(TAG, "Loading send message took; "+(stop - start)+" ms");

                    // Views and finish() must be touched on the UI thread, so the success path is
                    // posted back to it.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            hideLoadingScreen();
                            // Clears the last refresh time stored under the MessagesFragment key,
                            // then finishes with RESULT_OK.
                            self.resetLastRefreshTime(MessagesFragment.class.getCanonicalName());

                            returnWithResult(true);
                        }
                    });
                } catch (Throwable e) {
                    // Any Throwable, including runtime errors, ends here. The alert is shown and
                    // the activity still finishes, with RESULT_CANCELED, so the typed text is not
                    // kept.
                    e.printStackTrace();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Crouton.showText(
                                self,
                                "Could not execute send message",
                                Style.ALERT
                            );

                            hideLoadingScreen();
                            returnWithResult(false);
                        }
                    });
                }
            }
        })).start();
    }


	/***********************************************************************************
	 *
     * Get members and contacts
     *
     * When service is ready: request all members and contacts
     * and other data for Activity implementation.
	 *
	 **********************************************************************************/

	@Override
	protected void onStandByServiceReady(StandByService standByService) {
	    // Invoked through the requestService callback set up in onCreate.
	    Log.w(TAG, "[MessageComposeActivity] onStandByServiceReady");

        // Set service, so we can use self.standByService in subfunctions
        self.standByService = standByService;

		// Stuff specific to this activity, in this case initiate loading of the group members
		loadActivitySpecificData();
	}

	/**
	 * This method should be called when the service is constructed. It is called in the
	 * function onStandByServiceReady. Here the activity can load it's initial data.
	 */
	public void loadActivitySpecificData() {
	    // Make loading communicate with backend as backgroundtask
	    this.startLoadingScreen(LOADING_TYPE_GENERAL);

        // Stuff specific to this activity, in this case only get members and groups list
        try {
            // The refresh runs first and the get runs after it on the same thread, so the get
            // starts only once the refresh has returned. setLatestRefreshNow records the time
            // before either call, even if they then fail.
            final MessageComposeActivity self = this;
            (new Thread(new Runnable() {
                public void run() {
                    try {
                        long start = System.currentTimeMillis();

                        setLatestRefreshNow(self);
                        (new GroupsMembersRefreshRunnable(standByService.getMobileAgent(), new GroupsMembersRefreshRunnable.Request(), new GroupsMembersRefreshRunnable.Response(),
                           standByService)).run();
                        (new GroupsMembersGetRunnable(standByService.getMobileAgent(), new GroupsMembersGetRunnable.Request(), new GroupsMembersGetRunnable.Response(),
                            standByService)).run();

                        long stop = System.currentTimeMillis();
                        // Logged time covers the refresh and the get together.
                        Log.w(TAG, "Loading group members took; " + (stop - start) + " ms");

                        runOnUiThread(new Runnable() {
                            public void run() {
                                // This only hides the loading screen; the recipient list is filled
                                // by onGroupOverviewResponse, not here.
                                self.processActivitySpecificData();
                            }
                        });
                    } catch (Throwable e) {
                        e.printStackTrace();

                        runOnUiThread(new Runnable() {
                            public void run() {
                                // On failure the select recipients button stays hidden and the
                                // loading indicator stays visible, because only a successful
                                // response changes them.
                                Crouton.showText(
                                        self,
                                        "Could not execute get group members",
                                        Style.ALERT
                                );

                                hideLoadingScreen();
                            }
                        });
                    }
                }
            })).start();
        } catch (Exception e) {
            // Reached only if creating or starting the thread fails; exceptions inside run() are
            // handled by the inner catch.
            Log.w(TAG, "[asyncCall] Could not get the activity specific data");
            Crouton.showText(this, getResources().getString(R.string.error_no_result), Style.ALERT);
            e.printStackTrace();
            this.hideLoadingScreen();
        }
	}

	/**
	 * This method should be called after the service is constructed and you could
	 * build all the necessary elements for this activity.
	 */
	public void processActivitySpecificData() {
	    // Done loading
	    this.hideLoadingScreen();
	}




    /***********************************************************************************
     *
     * Get members from backend
     *
     **********************************************************************************/

    /**
     * Get the Members
     */
    @Subscribe
    public void onGroupOverviewResponse(GroupsMembersGetRunnable.Response response) {

        // Without a throwable but with null groups, nothing is added and the button stays hidden,
        // yet preFillFields still runs. Group rows are added before user rows, so with g groups
        // the users start at position g.
        if (response.getThrowable() == null) {
            if (response.getGroups() != null) {
                ArrayList<Row> recipients = new ArrayList<Row>();

                Set<Group> groups = response.getGroups();
                // Set to contain groups sorted. Order by name
                SortedSet<Group> sortedGroups = new TreeSet<Group>(new Comparator<Group>() {
                    @Override
                    public int compare(Group g1, Group g2) {
                        // Names are compared case-insensitively and ties are broken by id. A
                        // TreeSet drops any element that compares 0, so "Staff" and "staff" with
                        // different ids are both kept, and only entries with the same name and id
                        // collapse.
                        int compare = g1.getName().toLowerCase().compareTo(g2.getName().toLowerCase());
                        return compare != 0 ? compare : g1.getId().compareTo(g2.getId());
                    }
                });
                // The order of the incoming set does not matter; the TreeSet orders the groups as
                // they are added.
                sortedGroups.addAll(groups);
                for (Group g : sortedGroups) {
                    recipients.add(new GroupRow(g));
                }

                // Set to contain users sorted. Order by lastname, then by firstname
				// If lastname or firstname is not filled in use id for sorting
                SortedSet<User> sortedUsers = new TreeSet<User>(new Comparator<User>() {
                    @Override
                    public int compare(User u1, User u2) {
                        // A missing last name falls back to the id, so a user "u7" with no last
                        // name sorts as "u7" among the other last names.
                        String lastName1 = u1.getLastName() != null ? u1.getLastName() : u1.getId();
                        String lastName2 = u2.getLastName() != null ? u2.getLastName() : u2.getId();
                        // Compare lastnames
                        int compare = lastName1.toLowerCase().compareTo(lastName2.toLowerCase());
                        if (compare == 0) {
                            // 0 means the lastnames are equal ignoring case. In that case compare firstnames
							String firstName1 = u1.getFirstName() != null ? u1.getFirstName() : u1.getId();
							String firstName2 = u2.getFirstName() != null ? u2.getFirstName() : u2.getId();
                            compare = firstName1.toLowerCase().compareTo(firstName2.toLowerCase());
                        }
                        if (compare == 0) {
                            // The final id tie-break means a user listed in several groups, with
                            // the same id and names each time, compares 0 and is kept only once.
                            compare = u1.getId().compareTo(u2.getId());
                        }
                        return compare;
                    }
                });
                // Iterate through all groups and loop through all members of each group
                // All Users will automatically be added and sorted in the Set.
                for (Group g : groups) {
                    // Users come from every group's members; a member of several groups still gets
                    // a single row because the set removes duplicates.
                    Set<User> members = g.getMemberUsers();
                    sortedUsers.addAll(members);
                }
                for (User u : sortedUsers) {
                    recipients.add(new UserRow(u));
                }

                // Replaces the adapter's rows. Positions checked in recipientListView now index
                // into this list, so it should not be reordered once items are checked.
                recipientAdapter.setItems(recipients);
                // The indicator is hidden and the button shown only on this success path.
                loadingContactListIndicator.setVisibility(View.GONE);
                selectRecipients.setVisibility(View.VISIBLE);
            }
        } else {
            Throwable throwable = response.getThrowable();
            if (throwable != null) {
                // Clears any queued croutons so only this error is shown. The method then returns
                // before preFillFields, so the extras are not applied.
                Crouton.cancelAllCroutons();
                Crouton croutonObject = Crouton.makeText(this, throwable.getMessage(), Style.ALERT);
                croutonObject.show();
                return;
            }
        }
		// The data has been loaded. Now prefill form (recipients and title) if required
		preFillFields();
    }






    /***********************************************************************************
     *
     * Prefill fields functions
     *
     **********************************************************************************/

    /**
     * Fills fields if required. This method will be called when the group members are loaded
     */
    private void preFillFields() {
        /**
         * We make use of extras to prefill required groups, users and message titles
         */
        Intent intent = this.getIntent();

        // Prefill receivers if defined
        if (intent.hasExtra(MESSAGE_RECEIVERS)) {
            // Each id goes through getPositionByUserID, and only ids that match a row get checked.
            // This relies on the adapter being filled first, which is why this runs after the
            // response.
            ArrayList<String> receivers = intent.getStringArrayListExtra(MESSAGE_RECEIVERS);
            for (String id : receivers) {
                Integer position = getPositionByUserID(id);
                if (position != null) {
                    recipientListView.setItemChecked(position, true);
                }
            }
            // Visualize the selected contacts
            displayChosenRecipientsInLabel();
        }
        // Prefill title with RE:
        if(intent.hasExtra(MESSAGE_REPLY_TITLE)) {
            String messageReplyTitle = intent.getStringExtra(MESSAGE_REPLY_TITLE);
            // Subjects shorter than four characters are always prefixed, so "Hi" becomes "RE: Hi".
            // Longer ones are prefixed only when they do not start exactly with "RE: ", and the
            // check is case-sensitive, so "RE: Hi" stays as it is while "Re: Hi" becomes "RE: Re:
            // Hi".
            if (messageReplyTitle.length() < 4) {
                messageReplyTitle = MESSAGE_REPLY_TITLE_PREPEND+messageReplyTitle;
            } else {
                if(!messageReplyTitle.substring(0,4).equals(MESSAGE_REPLY_TITLE_PREPEND))
                    messageReplyTitle = MESSAGE_REPLY_TITLE_PREPEND + messageReplyTitle;
            }
            // With a reply subject set, focus moves to the body so the user can start typing.
            subject.setText(messageReplyTitle);
            // Move focus to the message content
            content.requestFocus();
        }
    }




    /**
     * Single exit point for send success, send failure and cancel. It sets the result code with an
     * explicit MainActivity intent and then finishes.
     */
    private void returnWithResult(boolean result) {
        Intent intentData = new Intent(this, MainActivity.class);

        Bundle b = new Bundle();

        if (result) {
            setResult(RESULT_OK, intentData);
        } else {
            setResult(RESULT_CANCELED, intentData);
        }
        finish();
    }


    /***********************************************************************************
     *
     * Load the menu bar (Send/Close)
     *
     **********************************************************************************/

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The menu is cleared and re-inflated on every prepare, so only send and close are shown,
        // whatever the shared main menu contains.
        menu.clear();
        inflater.inflate(R.menu.main, menu);

        menu.findItem(R.id.action_message_send).setVisible(true);
        menu.findItem(R.id.action_close).setVisible(true);

        menu.findItem(R.id.action_settings_profile).setVisible(false);
        menu.findItem(R.id.action_settings_two_level_login).setVisible(false);
        menu.findItem(R.id.action_settings_geofence).setVisible(false);
        menu.findItem(R.id.action_about).setVisible(false);
        menu.findItem(R.id.action_logout).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When offline, notifyIfOffline returns true and the item is consumed, so neither send,
        // close nor the default handling runs.
        if (notifyIfOffline()) {
            return true;
        }

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_message_send:
                // Analytics event sent before validation; sendMessage sends its own event
                // recording whether the message was valid.
                EasyTracker.getTracker(getApplicationContext()).sendEvent("AgendaEdit",
                        "Planner",
                        "Save",
                        null
                );
                // Validation and the backend call both happen inside sendMessage.
                sendMessage();
                return true;

            case R.id.action_close:
                EasyTracker.getTracker(getApplicationContext()).sendEvent("AgendaEdit",
                        "Planner",
                        "Cancel",
                        null
                );
                cancel();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Ask for confirmation when clicking back
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; leaving only happens through returnWithResult, after
        // confirmation if anything was entered.
        cancel();
    }



    private void cancel() {

        // A non-empty recipient label also counts as entered data, so just choosing recipients
        // triggers the confirmation.
        boolean enteredText = (
            chosenRecipients.getText().length() > 0 ||
            subject.getText().length() > 0 ||
            content.getText().length() > 0
        );

        if (enteredText) {
            // The negative button does nothing and leaves the form open; the positive one finishes
            // with RESULT_CANCELED.
            new AlertDialog.Builder(this)
            .setTitle(getString(R.string.confirm_cancel_title))
            .setMessage(getString(R.string.confirm_cancel_message))
            .setNegativeButton(getString(R.string.confirm_continue_editing), new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Keep editing
                }
            })

            .setPositiveButton(getString(R.string.confirm_back_overview), new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    returnWithResult(false);
                }
            })

            .show();

        } else {
            // Nothing entered anyway
            returnWithResult(false);
        }
    }



	/***********************************************************************************
	 *
     * Choose recipients functions
     *
	 **********************************************************************************/

	// Handle select recipients button
	@Override
	public void onClick(View v) {
		// Only the select recipients button is handled; other views are ignored.
		if (v.getId() == R.id.message_compose_select_recipients) {
			displayChooseRecipientsDialog();
		}
	}

	// Create dialog to present recipients
	private void displayChooseRecipientsDialog() {
		// The dialog is built lazily once and reused. Its view is the shared recipientListView, so
		// the checks made earlier are still there when it is reopened.
		if (this.recipientDialog == null) {
			this.recipientDialog = new AlertDialog.Builder(this)

				.setTitle(R.string.message_compose_select_recipients)

				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// When ok button is pressed, the checked contacts can be displayed
					displayChosenRecipientsInLabel();
					// hide rather than dismiss keeps the same dialog instance for the next show.
					recipientDialog.hide(); // Dialog closed after clicking ok
				}
			})

			.setView(recipientListView)
			.create();
		}

		this.recipientDialog.show();
	}

	private void displayChosenRecipientsInLabel() {
		// Show users only when we have a receivers list. Otherwise just return
		if (this.recipientListView.getCount() == 0) { return; }

		// Used only to size the builder; the label lists just the checked rows.
		int numEntries = this.recipientListView.getCount();
		StringBuilder sb = new StringBuilder(numEntries * 2);

		ArrayList<Row> selected = extractSelectedRows(this.recipientListView.getCheckedItemPositions());

		for (int i = 0, l = selected.size(); i < l; ++i) {
			sb.append(selected.get(i).getDisplayName());
			sb.append(", ");
		}

		String str = sb.toString();
		// Removes the trailing ", " from the last entry, so "A, B, " becomes "A, B". With nothing
		// checked the builder is empty and the label is cleared.
		str = (sb.length() >= 2 ? str.substring(0, str.length() - 2) : str);

		this.chosenRecipients.setText(str);
	}

	private ArrayList<Row> extractSelectedRows(SparseBooleanArray valuesSelected) {
		ArrayList<Row> selected = new ArrayList<Row>();

		// A null or empty sparse array gives an empty list, so unchecking everything results in no
		// rows.
		if (valuesSelected == null || valuesSelected.size() == 0) { return selected; }

		for (int i = 0, end = this.recipientAdapter.getCount(); i < end; ++i) {
			// SparseBooleanArray.get returns false for positions never set, so each adapter
			// position is checked directly.
			if (valuesSelected.get(i)) {
				selected.add(this.recipientAdapter.getItem(i));
			}
		}

		return selected;
	}

    /**
     * Use this function in case you already now the UserID, and you want to know it's position in the list.
     * This position will be used to check it in the recipients list
     */
    private Integer getPositionByUserID(final String userID) {
        // Linear scan that returns the first row whose id equals the given id, or null. Group rows
        // come first, so a group id equal to a user id matches the group row.
        Log.d(TAG, "Started searching for UserID: "+userID);
        Log.d(TAG, "recipientAdapter count: "+recipientAdapter.getCount());
        for(int i = 0; i < recipientAdapter.getCount(); i++) {
            Log.d(TAG, "Compare recipientAdapter item: "+recipientAdapter.getItem(i).getId()+" with: "+userID);
            if(recipientAdapter.getItem(i).getId().equals(userID)) {
                Log.d(TAG, "Those are equal, so return this position");
                return i;
            }
        }
        return null;
    }


	/***********************************************************************************
	 *
     * Function for the assembly of the data to send to the backend
     *
	 **********************************************************************************/

	private Set<String> generateRecipientListFromRows() {
		// A HashSet, so a user who is checked directly and is also a member of a checked group is
		// sent only once. For example, checking user "u1" and a group with members {"u1","u2"}
		// gives {"u1","u2"}.
		Set<String> selectedUserIds = new HashSet<String>();
		final ArrayList<Row> selectedRows = extractSelectedRows(recipientListView.getCheckedItemPositions());
		for (Row row : selectedRows) {
			if (row.getViewType() == VIEW_TYPES.GROUP.ordinal()) {
                // A checked group sends its member ids rather than the group id; a group with no
                // members adds nothing.
                selectedUserIds.addAll(((GroupRow) row).getGroup().getMemberIds());
			} else {
				selectedUserIds.add(row.getId());
			}
		}
		return selectedUserIds;
	}


	private void sendMessage() {
		Set<String> selectedUserIds = generateRecipientListFromRows();
        // Copied into a list for the message; its order follows the set's iteration order, not the
        // list order.
        ArrayList<String> receivers = new ArrayList<String>(selectedUserIds);

		// Verify if message is filled in correctly
		// Currently we only check if we have any receivers, message content and message subject
        boolean everythingValid = (
            selectedUserIds.size() != 0 &&
            content.getText().length() != 0 &&
            subject.getText().length() != 0
        );

        // Valid means at least one resolved user id plus a non-empty subject and body; whitespace
        // counts as text. Checking only member-less groups gives zero ids and so fails.
        if (everythingValid) {

            Message message = new Message();

            message.setMessage(content.getText().toString());
            message.setSubject(subject.getText().toString());
            message.setReceiver(receivers);

            // Records a valid send before the backend call, so it does not reflect whether the
            // send then succeeds.
            EasyTracker.getTracker(getApplicationContext()).sendEvent("Message",
                    "Send",
                    "Success",
                    null
            );

            MessageSendRunnable.Request req = new MessageSendRunnable.Request(message);
            startSendMessage(req);

        } else {
            EasyTracker.getTracker(getApplicationContext()).sendEvent("Message",
                    "Send",
                    "Invalid",
                    null
            );
            // The form stays open so the user can correct it.
            Crouton.showText(this, R.string.message_compose_not_valid, Style.ALERT);
        }
	}




    /***********************************************************************************
     *
     * Networkstate observer function
     *
     **********************************************************************************/

    @Override
    @Subscribe
    public void onNetworkConnectionUpdate(NetworkConnectionUpdateReceiver.NetworkConnectionUpdateEvent event) {
        // Redeclared with @Subscribe so this class carries the subscription annotation; the work
        // is left to the base implementation.
        super.onNetworkConnectionUpdate(event);
    }
}
