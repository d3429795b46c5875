package com.velrovia.standby_vanilla.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.dialogs.DateTimePickerDialog;
import com.velrovia.standby_vanilla.fragments.MyAgendaFragment;
import com.velrovia.standby_vanilla.fragments.RolesAgendaFragment;
import com.velrovia.standby_vanilla.model.Slot_Old;
import com.velrovia.standby_vanilla.receivers.NetworkConnectionUpdateReceiver;
import com.velrovia.standby_vanilla.runnables.ShortagePrecheckRunnable;
import com.velrovia.standby_vanilla.runnables.SlotSetRunnable;
import com.velrovia.standby_vanilla.runnables.StateLabelsGetRunnable;
import com.velrovia.standby_vanilla.runnables.StateLabelsRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AgendaStates;
import com.velrovia.standby_vanilla.util.DateFormatter;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.Planning;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AgendaEditActivity extends BaseActivity {

    private static final String TAG = AgendaEditActivity.class.getName();

	MenuItem mSaveItem;
    Slot_Old mNewSlot;
    Slot_Old mOldSlot;

	/**
	 * The status of the form
	 */
	View mEditStatus;
	View mEditForm;

	/**
	 * The spinner to select the state label
	 */
	Spinner mStateSpinner;
	ArrayList<CharSequence> mStateNames = new ArrayList<CharSequence>();
	ArrayList<AgendaStates.State> mStates = new ArrayList<AgendaStates.State>();

	/**
	 * The adapter for the state labels
	 */
	private ArrayAdapter<CharSequence> mStateAdapter;

	/**
	 * Text fields for start and end time and date to allow finegrained editing
	 */
	TextView mStartTimeTextView;
	TextView mStartDateTextView;
	TextView mEndTimeTextView;
	TextView mEndDateTextView;

	/**
	 * The spinner to select the "repeat every week" option
	 */
	Spinner mRepeatSpinner;

	/**
	 * The options menu
	 */
	private Menu _menu;

	/**
	 * Delete menu options should be shown
	 */
	private boolean _enableDelete;

	/**
	 * Key for extra that indicates a new slot
	 */
	public static final String EXTRA_ISNEW = "isnew";

	public static final String EXTRA_NOW = "now";

	/**
	 * State relevant for the editing process
	 */
	boolean isNew;
	long now;

	/**
	 * Internally used self-reference
	 */
	private final AgendaEditActivity self = this;

	private StandByService standByService = null;
	private SlotSetRunnable.Request slotSetRequest = null;
	private boolean needRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

		// Allow sub-navigation for this activity
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Inflate the layout for this activity
		setContentView(R.layout.agenda_edit_activity);

		// Decompress slot from the supplied extras
        mOldSlot = new Slot_Old();
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The intent must carry extras, or getExtras returns null here. Missing keys default to
		// false and 0.
		isNew = extras.getBoolean(EXTRA_ISNEW);
		now = extras.getLong(EXTRA_NOW);
        mOldSlot.getFromExtras(extras);

		// Copy the slot for editing
        mNewSlot = new Slot_Old(mOldSlot);

		// Detect various views
		mEditForm = this.findViewById(R.id.agenda_edit_form);
		mEditStatus = this.findViewById(R.id.agenda_edit_status);

		// Initialize the state spinner
		mStateSpinner = (Spinner) this
				.findViewById(R.id.agenda_edit_availability);
		mStateAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, mStateNames);
		mStateAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mStateSpinner.setAdapter(mStateAdapter);

		/*
		 * Get the various text fields for the time and date
		 */
		mStartTimeTextView = (TextView) this
				.findViewById(R.id.agenda_edit_start_time);
		mStartDateTextView = (TextView) this
				.findViewById(R.id.agenda_edit_start_date);
		mEndTimeTextView = (TextView) this
				.findViewById(R.id.agenda_edit_end_time);
		mEndDateTextView = (TextView) this
				.findViewById(R.id.agenda_edit_end_date);

		/*
		 * Initialize the repeat spinner
		 */
		mRepeatSpinner = (Spinner) this.findViewById(R.id.agenda_edit_repeat);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.repeats,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mRepeatSpinner.setAdapter(adapter);

		
		// Repeat settings are hidden for existing slots, so their repeat stays as supplied.
		if (!isNew) {
			// Repeat settings can only be changed for new slots
			((TextView) this.findViewById(R.id.agenda_edit_repeat_text))
					.setVisibility(View.GONE);
			mRepeatSpinner.setVisibility(View.GONE);

			// Show delete button
			if (_menu != null) {
				MenuItem deleteItem = _menu
						.findItem(R.id.action_agenda_delete);
				deleteItem.setVisible(true);
			} else {
				_enableDelete = true;
			}
		}

		// Listen to events on the state spinner
		mStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Retrieve the state label
				String stateName = ""
						+ AgendaEditActivity.this.mStateAdapter
								.getItem(position);
				// mStateNames and mStates are parallel lists, so a name's index is also its
				// state's index. Display names must be distinct, or indexOf picks the first match.
				AgendaStates.State state = AgendaEditActivity.this.mStates
						.get(AgendaEditActivity.this.mStateNames
								.indexOf(stateName));

				// Apply the changes
				AgendaEditActivity.this.mNewSlot.setValue(state.mIndex);
				AgendaEditActivity.this.reflect();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// The spinner is expected to always hold a selection. An empty selection crashes
				// the activity.
				throw new RuntimeException("unexpected: nothing selected");
			}
		});

		// Listen to events on the repeat spinner
		mRepeatSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int position, long id) {
						// Process the changes
						AgendaEditActivity.this.mNewSlot
								.setRepeat(position);
						AgendaEditActivity.this.reflect();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						throw new RuntimeException("unexpected: nothing selected");
					}
				});

		// Request the general service model
		requestService(new onStandByServiceReady() {
			@Override
			public void onStandByServiceReady(StandByService standByService) {
				// The service arrives asynchronously. State labels are loaded only once it is
				// available, because the runnables need its mobile agent.
				self.onStandByServiceReady(standByService);
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Inflate the menu
		MenuInflater inflater = getMenuInflater();
		// onPrepareOptionsMenu runs on every invalidate, so the menu is cleared before inflating.
		// Otherwise its items would be added again each time.
		menu.clear();
		inflater.inflate(R.menu.main, menu);

		// Ref menu
		_menu = menu;

		// Enable the save action only when there is something to save
		mSaveItem = menu.findItem(R.id.action_agenda_save);
		if (this.mSaveItem != null)
			mSaveItem.setEnabled(isNew ? true : !mOldSlot.equals(mNewSlot));

		// Show the menu options
		menu.findItem(R.id.action_agenda_save).setVisible(true);
		menu.findItem(R.id.action_close).setVisible(true);
		if (_enableDelete) {
			menu.findItem(R.id.action_agenda_delete).setVisible(true);
		}

		// Disable settings
		menu.findItem(R.id.action_settings_profile).setVisible(false);
        menu.findItem(R.id.action_settings_two_level_login).setVisible(false);
        menu.findItem(R.id.action_settings_geofence).setVisible(false);

        menu.findItem(R.id.action_about).setVisible(false);
        menu.findItem(R.id.action_logout).setVisible(false);

		// Done
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Do not process events when offline
		if (notifyIfOffline())
			return true;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_close: {
            EasyTracker.getTracker(getApplicationContext()).sendEvent("AgendaEdit", "Planner", "Cancel", null);
			cancel();
			return true;
		}
		case R.id.action_agenda_save: {
            EasyTracker.getTracker(getApplicationContext()).sendEvent("AgendaEdit", "Planner", "Save", null);
			save();
			return true;
		}
		case R.id.action_agenda_delete: {
            EasyTracker.getTracker(getApplicationContext()).sendEvent("AgendaEdit", "Planner", "Delete", null);
			// Deleting means setting the value to the state with an empty label and saving. It
			// therefore passes the same validation and shortage precheck as a normal save.
			AgendaStates.State state = AgendaStates.getStateByLabel("");
			mNewSlot.setValue(state.mIndex);
			save();
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called, so cancel alone decides whether and how the activity finishes.
		cancel();
	}

	/**
	 * Return to the overview, but only if the user confirmation is granted
	 */
	private void cancel() {
		// Check the difference between the new and old slot
		if (!this.mOldSlot.equals(this.mNewSlot)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.confirm_cancel_title))
					.setMessage(getString(R.string.confirm_cancel_message))
					.setNegativeButton(
							getString(R.string.confirm_continue_editing),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									EasyTracker.getTracker(getApplicationContext()).sendEvent("AgendaEdit", "Planner", "CancelCancel", null);
								}
							})
					.setPositiveButton(
							getString(R.string.confirm_back_overview),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									returnWithResult(false);
									EasyTracker.getTracker(getApplicationContext()).sendEvent("AgendaEdit", "Planner", "ConfirmCancel", null);
								}
							}).show();
		} else {
			// No changes made, simply return to the overview
			returnWithResult(false);
		}
	}


	/**
	 * Validate and save the user slot
	 */
	private void save() {
		// Check the difference between the new and old slot
		if (isNew || !mOldSlot.equals(mNewSlot)) {

			// Slot times are in seconds, and this cutoff lies two minutes in the past as a grace
			// margin. For example, 1,000,000,000,000 ms gives 1,000,000,000 − 120 = 999,999,880 s.
			Long currentTimeInSeconds = System.currentTimeMillis() / 1000 - 120;
			// Past-time checks apply only when the repeat option is not position 1. For repeat
			// option 1 only the start-after-end check below runs.
			boolean repeatIsNone = mNewSlot.getRepeat() != 1;

			// Check for end time before now
			if (repeatIsNone == true && mNewSlot.getEnd() < currentTimeInSeconds) {
				Crouton.showText(this, R.string.end_before_now, Style.ALERT);
			} else if (repeatIsNone == true && mNewSlot.getStart() < currentTimeInSeconds && isNew == true) {
				Crouton.showText(this, R.string.start_before_now, Style.ALERT);
			} else if (mNewSlot.getStart() > mNewSlot.getEnd()) {
				Crouton.showText(this, R.string.start_after_end, Style.ALERT);
			} else {
				// Save the slot
				if (repeatIsNone == true && isNew == false && mNewSlot.getStart() < currentTimeInSeconds) {
					Crouton.showText(this, R.string.start_in_past_updated_from_now, Style.INFO);
					Calendar instance = Calendar.getInstance();
					instance.setTimeInMillis(System.currentTimeMillis());
					instance.set(Calendar.SECOND, 0);
					instance.set(Calendar.MILLISECOND, 0);
					long timeInMillis = instance.getTimeInMillis();
					long timeInSeconds = timeInMillis / 1000;
					mNewSlot.setStart(timeInSeconds);
				}

                if (Planning.shouldRunShortagePrecheck(mNewSlot)) {
                    Log.w(TAG, "Run shortage precheck");
                    EasyTracker.getTracker(getApplicationContext()).sendEvent("AgendaEdit", "ShortageCheck", "Running", null);
                    runShortagePrecheck(mNewSlot, mOldSlot, isNew);
                } else {
                    Log.w(TAG, "Don't shortage precheck, directly update user planning");
                    insertUserTimeSlot(mNewSlot, mOldSlot, isNew);
                }
			}
		} else {
			// No changes made, simply return to the overview
			returnWithResult(false);
		}
	}

    private void insertUserTimeSlot(Slot_Old newSlot, Slot_Old oldSlot, boolean isNew) {
        if (isNew) {
            saveTimeSlot(new SlotSetRunnable.Request(newSlot, 0L, 0L));
        } else {
            // The request takes the old slot's bounds in milliseconds, so seconds are multiplied
            // by 1000. New slots have no old bounds and send 0 for both.
            saveTimeSlot(new SlotSetRunnable.Request(newSlot, oldSlot.getStart() * 1000, oldSlot.getEnd() * 1000));
        }
    }

    private void runShortagePrecheck(final Slot_Old checkSlot, final Slot_Old oldSlot, final boolean isNew) {
        startLoadingScreen(LOADING_TYPE_SHORTAGE_PRECHECK);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Execute
                    long start = System.currentTimeMillis();
                    // The precheck runs synchronously on this worker thread. Its result reaches
                    // onShortagePrecheckRunnable through the bus, carrying the old slot and new
                    // flag needed to continue the save.
                    new ShortagePrecheckRunnable(
                            standByService.getMobileAgent(),
                            new ShortagePrecheckRunnable.Request().setUuid(standByService.getMobileAgent().getUsername()).setSlot(checkSlot),
                            new ShortagePrecheckRunnable.Response().setPageToCheck(AgendaEditActivity.class).setOldSlot(oldSlot).setIsNew(isNew),
                            standByService).run();
                    long runtime = System.currentTimeMillis() - start;
                    Log.w(TAG, "Precheck shortage took; " + runtime + " ms");

                    // Notify on the main thread that we're done
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingScreen();
                        }
                    });
                } catch (final Throwable e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Crouton.showText(self, "Could not execute: precheck slot", Style.ALERT);
                            hideLoadingScreen();
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Callback to handle responses from shortage precheck request
     *
     * @param data Response containing shortage pre-check information
     */
    @Subscribe
    public void onShortagePrecheckRunnable(final ShortagePrecheckRunnable.Response data) {
        // The event bus delivers every precheck response to every subscriber. Only responses
        // tagged with this activity's class are handled here.
        if(!data.getPageToCheck().equals(AgendaEditActivity.class)) {
            return;
        }

        System.out.println("[Shortage precheck] Data from shortage precheck:");
        System.out.println(data.getData());

        if(data.getShortageCount() > 0) {
            System.out.println("[Shortage precheck] This change will cause a shortage in " + data.getShortageCount() + " of your groups");
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(self);
            builder.setTitle(R.string.state_group_shortage);
            builder.setMessage(getResources().getString(R.string.alert_causing_shortage, data.getShortageCount()));

            // On pressing Yes, continue with original request
            builder.setPositiveButton(getResources().getString(R.string.yes_continue), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    EasyTracker.getTracker(getApplicationContext()).sendEvent("AgendaEdit", "ShortageCheck", "IgnoreWarning", null);
                    dialog.dismiss();
                    // The slot, old slot and new flag come from the response rather than the
                    // fields. The saved slot is therefore exactly the one that was prechecked,
                    // even if the form changed since.
                    insertUserTimeSlot(data.getSlot(), data.getOldSlot(), data.getIsNew());
                }
            });

            // On pressing No, do not proceed and allow user to cancel or change it
            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                // Declining leaves the activity open with the edited slot, so the user can change
                // it or cancel.
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    EasyTracker.getTracker(getApplicationContext()).sendEvent("AgendaEdit", "ShortageCheck", "AcceptWarning", null);
                    dialog.dismiss();
                }
            });

            // Show the dialog
            builder.show();
        } else {
            System.out.println("[Shortage precheck] This change will not cause any shortage in any of your groups");
            insertUserTimeSlot(data.getSlot(), data.getOldSlot(), data.getIsNew());
        }
    }

    /**
	 * Save the modified time slot to the server back end
	 * 
	 * @param request The request to save a slot
	 */
	private void saveTimeSlot(final SlotSetRunnable.Request request) {
		// Remember the request for the background thread
		this.slotSetRequest = request;

		// Determine if we need to do an agenda update
		needRefresh = false;
		// This is decided on the UI thread before the save thread starts.
		needRefresh = needRefresh(this);

		// Show the loading animation
		startLoadingScreen(LOADING_TYPE_GENERAL);

		// Run in background
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Save the slot
					long start = System.currentTimeMillis();
					final SlotSetRunnable.Response response = new SlotSetRunnable.Response();
					new SlotSetRunnable(standByService.getMobileAgent(),
							self.slotSetRequest,
							response, standByService)
							.run();
					long runtime = System.currentTimeMillis() - start;
					Log.w(TAG, "Loading set slots took; " + runtime + " ms");

					// Notify on the main thread that we're done
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Stop the dialog
							hideLoadingScreen();

							// The error is shown through onSlotSetResponse; stay on this screen
							if (response.getThrowable() != null)
								return;

							// Reset the last refresh time of the agenda fragments
							self.resetLastRefreshTime(MyAgendaFragment.class
									.getCanonicalName());
							self.resetLastRefreshTime(RolesAgendaFragment.class
									.getCanonicalName());

							// Return to the overview
							returnWithResult(true);
						}
					});
				} catch (final Throwable e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Crouton.showText(self,
									"Could not execute set slot", Style.ALERT);
							hideLoadingScreen();
							// On failure the activity still finishes, with RESULT_CANCELED, and
							// the edits are discarded.
							returnWithResult(false);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Callback method for when the system delivers the standbyService
	 */
	@Override
	protected void onStandByServiceReady(StandByService standByService) {
        Log.w(TAG, "[AgendaEditActivity] onStandByServiceReady");

		self.standByService = standByService;
		loadActivitySpecificData();
	}

	/**
	 * Load the state labels in the background
	 */
	public void loadActivitySpecificData() {
		// Show the loading animation
		startLoadingScreen(LOADING_TYPE_LOAD_STATES);

		// Run in background
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Request the state labels
					long start = System.currentTimeMillis();
					// The refresh time is recorded before refreshing the labels. The labels are
					// fetched afterwards whether or not a refresh ran.
					needRefresh = needRefresh(self);
					if (needRefresh) {
						self.setLatestRefreshNow(self);
						new StateLabelsRefreshRunnable(standByService
								.getMobileAgent(),
								new StateLabelsRefreshRunnable.Request(),
								new StateLabelsRefreshRunnable.Response(),
								standByService).run();
					}
					new StateLabelsGetRunnable(standByService.getMobileAgent(),
							new StateLabelsGetRunnable.Request(),
							new StateLabelsGetRunnable.Response(),
							standByService).run();
					long runtime = System.currentTimeMillis() - start;
					Log.w(TAG, "Loading state labels took; " + runtime + " ms");

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The labels themselves arrive through onStateLabelsGetResponse. This
							// only closes the loading screen.
							self.processActivitySpecificData();
						}
					});
				} catch (final Throwable e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Crouton.showText(self,
									"Could not execute get state labels",
									Style.ALERT);
							hideLoadingScreen();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Process the data of this activity
	 */
	public void processActivitySpecificData() {
		// Hide the progress bar
		this.hideLoadingScreen();
	}

	// /////////////////////////////////////////////////////////////////////
	// ///////////////CALLBACKS//////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////

	/**
	 * Callback to handle responses to SlotSetRunnable requests
	 * 
	 * @param result The response to a SlotSetRunnable request
	 */
	@Subscribe
	public void onSlotSetResponse(final SlotSetRunnable.Response result) {
		// If there was a problem, show the error
		Throwable e = result.getThrowable();
		if (e != null) {
			// Pending croutons are cancelled first so the error shows at once instead of waiting
			// in the queue.
			Crouton.cancelAllCroutons();
			Crouton.makeText(this, e.getMessage(), Style.ALERT).show();
			return;
		} else {
			// Otherwise, return to overview
			returnWithResult(true);
		}
	}

	/**
	 * Callback to handle responses to StateLabelsGetRunnable requests
	 * 
	 * @param result The response to a StateLabelsGetRunnable request
	 */
	@Subscribe
	public void onStateLabelsGetResponse(
			final StateLabelsGetRunnable.Response result) {
		// Fill the names array with the required names
		this.mStateNames.clear();
		// Both lists are cleared and filled together to keep their indices aligned. The adapter
		// wraps mStateNames directly, so it must be notified after the refill.
		this.mStates.clear();
		for (String label : result.getResult()) {
			// Add the state label to the array
			AgendaStates.State state = AgendaStates.getStateByLabel(label);
			this.mStateNames.add(getString(state.mNameRes));
			this.mStates.add(state);
		}

		// Notify the adapter
		this.mStateAdapter.notifyDataSetChanged();

		// Refresh UI
		this.reflect();
	}

	/**
	 * Process a change in connectivity to the server
	 * 
	 * @param event Any information about the change in connectivity
	 */
	@Override
	@Subscribe
	public void onNetworkConnectionUpdate(
			final NetworkConnectionUpdateReceiver.NetworkConnectionUpdateEvent event) {
		super.onNetworkConnectionUpdate(event);
	}

	// //////////////////////////////////////////////////////////////////////
	// //////////////////////////UTILITY//METHODS////////////////////////////////

	/**
	 * Fill all UI components to reflect the state in the Slot
	 */
	private void reflect() {
		// State
		AgendaStates.State state = AgendaStates.getStateByIndex(mNewSlot
				.getValue());
		// mStates is in spinner order, so this index is the spinner position of the slot's current
		// value.
		int stateIndex = mStates.indexOf(state);
		this.mStateSpinner.setSelection(stateIndex);

		// Repeat selection
		int repeatOption = mNewSlot.getRepeat();

		// now comes from the extras and is compared directly with slot times in seconds. For a
		// non-repeating slot that lies entirely before now, the state cannot be changed.
		if (repeatOption == 0) {
			if (this.mNewSlot.getStart() < this.now
					&& this.mNewSlot.getEnd() < this.now) {
				this.mStateSpinner.setEnabled(false);
			}

			// Adjust start
			if (this.isNew && this.mNewSlot.getStart() < this.now) {
				// A new non-repeating slot may not start before now, so its start is clamped
				// forward.
				this.mNewSlot.setStart(this.now);
			}
		} else {
			// Any other repeat option re-enables all inputs, undoing an earlier disable.
			this.mStateSpinner.setEnabled(true);
			this.mStartDateTextView.setEnabled(true);
			this.mStartTimeTextView.setEnabled(true);
			this.mEndDateTextView.setEnabled(true);
			this.mEndTimeTextView.setEnabled(true);
		}

		// Start/end time
		Date startDate = new Date(mNewSlot.getStart() * 1000);
		Date endDate = new Date(mNewSlot.getEnd() * 1000);
		this.mStartTimeTextView.setText(DateFormatter.formatTime(startDate));

		// Listeners are reassigned on every reflect. Each picker writes its result back to
		// mNewSlot in seconds, as calendar milliseconds divided by 1000.
		this.mStartTimeTextView.setOnClickListener(v -> {
			DateTimePickerDialog dialog = new DateTimePickerDialog();
			dialog.setTime(this, mNewSlot.getStart());
			dialog.setOnDateTimeChangeListener(cal -> {
				mStartTimeTextView.setText(DateFormatter.formatTime(cal.getTime()));
				mNewSlot.setStart(cal.getTimeInMillis() / 1000);
				supportInvalidateOptionsMenu();
			});
		});

		this.mStartDateTextView.setText(DateFormatter.dateWithDay(this, startDate, true));

		this.mStartDateTextView.setOnClickListener(view -> {
			DateTimePickerDialog dialog = new DateTimePickerDialog();
			dialog.setDate(this, mNewSlot.getStart());
			dialog.setOnDateTimeChangeListener(cal -> {
				this.mStartDateTextView.setText(DateFormatter.dateWithDay(getApplicationContext(), cal.getTime(), true));
				this.mNewSlot.setStart(cal.getTimeInMillis() / 1000);
				supportInvalidateOptionsMenu();
			});
		});

		this.mEndTimeTextView.setText(DateFormatter.formatTime(endDate));
		this.mEndTimeTextView.setOnClickListener(view -> {
			DateTimePickerDialog dialog = new DateTimePickerDialog();
			dialog.setTime(this, mNewSlot.getEnd());
			dialog.setOnDateTimeChangeListener(cal -> {
				this.mEndTimeTextView.setText(DateFormatter.formatTime(cal.getTime()));
				this.mNewSlot.setEnd(cal.getTimeInMillis() / 1000);
				supportInvalidateOptionsMenu();
			});
		});

		this.mEndDateTextView.setText(DateFormatter.dateWithDay(this, endDate, true));
		this.mEndDateTextView.setOnClickListener(view -> {
			DateTimePickerDialog dialog = new DateTimePickerDialog();
			dialog.setDate(this, mNewSlot.getEnd());
			dialog.setOnDateTimeChangeListener(cal -> {
				this.mEndDateTextView.setText(DateFormatter.dateWithDay(getApplicationContext(), cal.getTime(), true));
				this.mNewSlot.setEnd(cal.getTimeInMillis() / 1000);
				supportInvalidateOptionsMenu();
			});
		});

		// Repeat
		this.mRepeatSpinner.setSelection(mNewSlot.getRepeat());

		// Check for activation of the save button
		supportInvalidateOptionsMenu();
	}

	/**
	 * Complete the activity with the supplied result
	 * 
	 * @param actionDone Was the action done? Determined the result code
	 */
	private void returnWithResult(boolean actionDone) {
		Intent returnIntent;
		returnIntent = new Intent(this, MainActivity.class);
		Bundle result = new Bundle();

		// With the save result
		this.setResult(actionDone ? Activity.RESULT_OK : Activity.RESULT_CANCELED, returnIntent);
		finish();
	}

}
