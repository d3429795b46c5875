/*
 * Shows a user's profile inside the main activity and lets permitted users replace the avatar
 * photo. Loading starts in onCreateView, which asks the activity for the StandByService. Once the
 * service arrives, a background thread runs a user data refresh, and the response posted on the
 * event bus is unpacked field by field into the text views by onUserDataResponse. The role read
 * from that response is kept in _role; onPrepareOptionsMenu later uses it to decide whether the
 * avatar menu item and a tap on the avatar open the camera or gallery picker. A captured or picked
 * image is written as a JPEG to the external cache directory, uploaded on another thread and then
 * deleted, and swipe-to-refresh repeats the same loading path.
 */
package com.velrovia.standby_vanilla.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.backend_entities.Group;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.runnables.UploadUserPhotoRunnable;
import com.velrovia.standby_vanilla.runnables.UserDataRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.AvatarImageView;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.Camera;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.DateFormatter;
import com.velrovia.standby_vanilla.util.RequestPermissions;
import com.velrovia.standby_vanilla.util.RoundedTransformation;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private static final String TAG = ProfileFragment.class.getCanonicalName();

	/**
	 * Joins location and certificate lines, while COMMA_SEPERATOR joins groups, extra emails and
	 * extra phone numbers. The length of each separator is exactly what the trimming steps cut off
	 * the end of the joined text.
	 */
	private static final String LINE_SEPERATOR = "\n";
	private static final String COMMA_SEPERATOR = ", ";


	/**
	 * Argument keys read in onCreateView: UUID_EXTRA_FIELD selects whose data is requested, and
	 * IS_USERS_PROFILE allows avatar upload whatever the role.
	 */
	public static final String UUID_EXTRA_FIELD = "uuid";
	public static final String IS_USERS_PROFILE = "is_users_profile";

	/**
	 * Stays null only when the fragment has no arguments at all; with arguments but no uuid key it
	 * becomes an empty string, which fails the null test in onPrepareOptionsMenu.
	 */
	private String _uuid = null;
	/**
	 * Stays -1 until a user data response arrives, so the role-based upload check in
	 * onPrepareOptionsMenu fails before then. Afterwards it holds the parsed rolenumber, or 3 when
	 * the response has none.
	 */
	private int _role = -1;
	private boolean isUsersProfile = false;
	private AppSettings _appSettings;
    /**
     * Inclusive role bounds for avatar upload. They are static, so values parsed by one instance
     * carry over to later instances; the defaults 0 and 6 hold until a non-empty numeric setting
     * replaces them.
     */
    private static Integer _minUploadRole = 0;
    private static Integer _maxUploadRole = 6;

   //USER INTERFACE COMPONENTS
	private AvatarImageView pAvatar;
	private TextView pHeading;
	private TextView pUsername;
	private TextView pUserLocations;
	private TextView pPincode;
	private TextView pDomain;
	private TextView pName;
	private TextView pGroups;
	private TextView pAddress;
	private TextView pEmail;
	private TextView pEmails;
	private TextView pPhone;
	private TextView pPhones;
    private TextView pCertificates;
	private TextView pUserRole;


	/**
	 * Set by the service callback; the loading and upload threads dereference it, so they must not
	 * run before onStandByServiceReady.
	 */
	private StandByService standByService = null;
	/**
	 * Lets the anonymous service callback in loadData call this fragment's method without an
	 * outer-class qualifier.
	 */
	private final ProfileFragment self = this;
	private MainActivity mainActivity;
	SwipeRefreshLayout swipeLayout;

    /**
     * Passed to startActivityForResult and matched again in onActivityResult to route a result to
     * the camera or the gallery handler.
     */
    public static final int CAMERA_REQUEST_CODE = 101;
    public static final int GALLERY_REQUEST_CODE = 102;

    //Photo upload section
    static final int REQUEST_IMAGE_CAPTURE = 1;
    private String mCurrentPhotoPath;


    /**
     * The host must be a MainActivity, or the cast below fails. The bus registration here and the
     * unregistration in onDestroy let onUserDataResponse receive responses between creation and
     * destruction.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		// Without this call onPrepareOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);

		mainActivity = (MainActivity) getActivity();
		_appSettings = mainActivity.getStandByApplication().getAppSettings();

		BusProvider.getBus().register(this);
	}

	@Override
	public void onDestroy() {
		BusProvider.getBus().unregister(this);
		super.onDestroy();
	}

	/**
	 * loadData runs last, after the views and the swipe layout are bound, because
	 * loadActivitySpecificData turns on swipeLayout's spinner.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.profile_activity, container, false);
        String minUploadRole =  _appSettings.getStringSetting("feature_upload_profile_picture_min_role");
        String maxUploadRole =  _appSettings.getStringSetting("feature_upload_profile_picture_max_role");
        // An empty setting keeps the current bound. Parsing stops at the first non-numeric value,
        // so if the minimum fails the maximum is not parsed either. A null setting also lands in
        // the catch, because equals is called on it.
        try {
            if(!minUploadRole.equals(""))
            _minUploadRole = Integer.parseInt(minUploadRole);
            if(!maxUploadRole.equals(""))
            _maxUploadRole = Integer.parseInt(maxUploadRole);
        }catch(Exception exc){
            Log.w(TAG,"Only use numbers in the min and max feature.");
            exc.printStackTrace();
        }
		pAvatar = (AvatarImageView) view.findViewById(R.id.profile_avatar);
		pHeading = (TextView) view.findViewById(R.id.profile_heading);
		pUsername = (TextView) view.findViewById(R.id.profile_username);
		pUserRole = (TextView) view.findViewById(R.id.profile_role);
		pUserLocations = (TextView) view.findViewById(R.id.profile_locations);
		pPincode = (TextView) view.findViewById(R.id.profile_pincode);
		pDomain = (TextView) view.findViewById(R.id.profile_domain);
		pDomain = (TextView) view.findViewById(R.id.profile_domain);
		pName = (TextView) view.findViewById(R.id.profile_name);
		pGroups = (TextView) view.findViewById(R.id.profile_groups);
		pAddress = (TextView) view.findViewById(R.id.profile_address);
		pEmail = (TextView) view.findViewById(R.id.profile_email_address);
		pEmails = (TextView) view.findViewById(R.id.profile_email_addresses);
		pPhone = (TextView) view.findViewById(R.id.profile_phone_number);
		pPhones = (TextView) view.findViewById(R.id.profile_phone_numbers);
        pCertificates = (TextView) view.findViewById(R.id.profile_certificates);

		Bundle extras;
		// Without arguments, _uuid stays null and isUsersProfile stays false.
		if ((extras = getArguments()) != null) {
			_uuid = extras.getString(UUID_EXTRA_FIELD, "");
			isUsersProfile = extras.getBoolean(IS_USERS_PROFILE, false);
		}

		// This fragment is the refresh listener, so a pull calls onRefresh.
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);

		swipeLayout.setColorScheme(
			R.color.group_state_shortage,
			R.color.group_state_exact,
			R.color.group_state_surplus,
			R.color.group_state_no_wish
		);

		loadData();

		return view;
	}


	/**
	 * Rebuilds the menu on each preparation. Example with the default bounds 0 to 6 and the upload
	 * feature on: a profile opened without arguments (_uuid null) and a response with rolenumber 3
	 * give _role 3, so the avatar item shows and a tap on the avatar opens the picker. While _uuid
	 * is non-null, even empty, only isUsersProfile can enable upload.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuInflater menuInflater = mainActivity.getMenuInflater();

		// Both branches inflate the same menu resource into this menu, so clearing first keeps
		// repeated preparations from adding the items again.
		menu.clear();

        //Make sure not all the users can upload

		if (((_uuid == null && _role >= 0) || isUsersProfile ) &&  _appSettings.getBoolSetting("feature_upload_profile_picture"))
        {
			menuInflater.inflate(R.menu.main, menu);
            // only allow users whose role is within the configured range, or the user's own profile
            if((_role >= _minUploadRole && _role <= _maxUploadRole) || isUsersProfile) {
                menu.findItem(R.id.action_settings_avatar).setVisible(true);

                pAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                       openPictureSelectionDialog();
                    }
                });
            }
		} else {
			menuInflater.inflate(R.menu.main, menu);
		}

		// These items are hidden on every preparation; the visibility of the other items comes
		// from the menu resource.
		if (!_appSettings.getBoolSetting("feature_geofence"))
			menu.findItem(R.id.action_settings_geofence).setVisible(false);

		menu.findItem(R.id.action_settings_two_level_login).setVisible(false);
		menu.findItem(R.id.action_settings_profile).setVisible(false);
		menu.findItem(R.id.action_logout).setVisible(false);
		menu.findItem(R.id.action_about).setVisible(false);
	}

	/**
	 * When the activity reports being offline, every selection is consumed before any action runs.
	 * The avatar item returns false only when no camera is found; any exception while preparing
	 * shows an alert and still counts as handled. Refresh is consumed without any action here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mainActivity.notifyIfOffline())
			return true;

		switch (item.getItemId()) {
			case android.R.id.home:
				mainActivity.onBackPressed();
				return true;
			case R.id.action_settings_avatar:
                try {
                     if (!Camera.isCameraAvailable(mainActivity)) {
                        Crouton.showText(mainActivity, "No camera!", Style.ALERT);
                        return false;
                    }
                    openPictureSelectionDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crouton.showText(mainActivity, "Photo prepare failed", Style.ALERT);
                }
                return true;
			case R.id.action_refresh:
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

   //Check the results
  @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only successful results are handled: a cancelled camera or gallery screen is ignored, and
      // unknown request codes fall through.
      super.onActivityResult(requestCode, resultCode, data);
       if (resultCode == Activity.RESULT_OK) {
          switch (requestCode) {
                   case CAMERA_REQUEST_CODE:
                       openCameraResult(data);
                       break;

                   case GALLERY_REQUEST_CODE:
                       openGalleryResult(data);
                       break;
                   default:
                    break;
          }

       }
  }

  /**
   * Only the first grant entry is checked. Request codes 100 and 101 both reopen the picker dialog
   * and log the accepted permission, and a grant under any other code does nothing. A denial, or
   * an empty result array, alerts the user and logs the rejection; the permission name is guarded
   * against an empty array.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      if(grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED){
          if(requestCode == 100 ){
              openPictureSelectionDialog();
              //post log event
              BusProvider.getBus().post(new PresenceAppLogEvent().setText("Profile: User accepted permission "+permissions[0]));
          }else if (requestCode == 101){
              openPictureSelectionDialog();
              //post log event
              BusProvider.getBus().post(new PresenceAppLogEvent().setText("Profile: User accepted permission "+permissions[0]));
          }
      }else{
          Crouton.showText(mainActivity, "Please accept permissions", Style.ALERT);
          //post log event
          BusProvider.getBus().post(new PresenceAppLogEvent().setText("Profile: User rejected permission "+(permissions.length > 0 ? permissions[0] : "")));

      }
  }

	/**
	 * Does nothing when no activity was attached at onCreate. Otherwise the activity passes the
	 * service to the callback, which forwards it to onStandByServiceReady.
	 */
	public void loadData() {
		if (mainActivity != null) {
			mainActivity.requestService(new onStandByServiceReady() {
				@Override
				public void onStandByServiceReady(StandByService standByService) {
					self.onStandByServiceReady(standByService);
				}
			});
		}
	}

	/**
	 * The service is stored before the load starts, because the thread in loadActivitySpecificData
	 * reads standByService.
	 */
	protected void onStandByServiceReady(StandByService standByService) {
        Log.w(TAG,"[ProfileFragment] onStandByServiceReady");
		this.self.standByService = standByService;

		loadActivitySpecificData();
	}
	
	/**
	 * Turns the spinner on, then runs the refresh synchronously on a new thread so it stays off
	 * the UI thread. The profile fields are not filled on this path. It only times the call and
	 * then switches the spinner off on the UI thread, whether the call returned or threw.
	 */
	public void loadActivitySpecificData() {
		swipeLayout.setRefreshing(true);
		new Thread(
			() -> {
				try {
					final long start = System.currentTimeMillis();
					new UserDataRefreshRunnable(
						standByService.getMobileAgent(),
						new UserDataRefreshRunnable.Request()
							.setUuid(_uuid),
						new UserDataRefreshRunnable.Response(), standByService).run();
					final long end = System.currentTimeMillis();
					final long diff = end - start;
					Log.w(TAG, "Loading userdata took; " + diff + " ms");
					mainActivity.runOnUiThread(self::processActivitySpecificData);
				}
				catch (Throwable e) {
					e.printStackTrace();
					mainActivity.runOnUiThread(() -> swipeLayout.setRefreshing(false));
				}
			}
		).start();
	}

	/**
	 * Only stops the spinner; the views are filled by onUserDataResponse.
	 */
	public void processActivitySpecificData() {
		swipeLayout.setRefreshing(false);
	}

	/**
	 * Receives refresh responses posted on the event bus. Each field sits in its own try block, so
	 * a missing key (get returns null and toString throws) or a bad value skips only that field.
	 * If getData throws, data stays an empty map and nearly every block fails, though the role
	 * block still sets _role to 3 and shows that label. A response carrying a throwable instead
	 * replaces any alerts on screen with its message.
	 */
	@Subscribe
	public void onUserDataResponse(UserDataRefreshRunnable.Response response) {
		String name = "";

		if (response.getThrowable() == null) {
			Map<String, Object> data = new HashMap<>();
			System.out.println(data);
			try {
				data = response.getData();
			} catch (Exception e) {
				e.printStackTrace();
			}


			try {
				// A missing avatarId throws on toString and leaves the avatar as it was; an empty
				// id hides it.
				String avatarId = data.get("avatarId").toString();
				if (avatarId != null && !avatarId.equals("")) {
                    pAvatar.setVisibility(View.VISIBLE);
                    try{
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        //Transform a density-independent measurement (dp) to pixels, because the Picasso transform function uses pixels for sizes.
                        //In this case it's also a square so it's the same for x and y
                        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,130, dm);
                        // At a screen density of 2.0, 130 dp gives 260, so the photo is requested
                        // at 260 by 260 pixels.
                        System.out.println("Photo dimensions remote loaded images (fit the imageview 100%): " + size + " / " + size);

                        // The user id, the avatar id and the pixel size together form the photo
                        // URL; the placeholder logo shows until the download finishes.
                        String url = RestApi.getInstance().getPhotoUrl(data.get("id").toString(), data.get("avatarId").toString(), size,size);
                        Picasso.with(mainActivity).load(url)
                                .placeholder(R.drawable.ic_logo)
                                .transform(new RoundedTransformation(80, 0))
                                .into(pAvatar);
                    } catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					pAvatar.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();

			}

			try {
				pHeading.setText(data.get("firstname").toString() + " " + data.get("lastname").toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

            try {
                // Falls back to the user id when the heading is empty or shows "...".
                if(pHeading.getText().equals("") || pHeading.getText().equals("..."))
                pHeading.setText(data.get("id").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }


			try {
				// The displayed domain comes from environmentname when that key is present and
				// non-null, otherwise from domain. A missing domain skips the whole block, so the
				// username is not set either.
				String domain = data.get("domain").toString();
				String dName = domain;

				if (data.containsKey("environmentname") && data.get("environmentname") != null) {
					dName = data.get("environmentname").toString();
				}

				pUsername.setText(data.get("id").toString() );
				pDomain.setText(dName);

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Set before parsing, so a response without rolenumber gives role 3. The value
				// stays in _role for onPrepareOptionsMenu even if the label lookup below fails.
				// Example: rolenumber "5" shows the sixth entry of user_roles, while a number
				// outside the array throws into the catch and no label is set.
				_role = 3;

				if (data.containsKey("rolenumber")) {
					_role = Integer.parseInt(data.get("rolenumber").toString());
				}


				String[] roles = getResources().getStringArray(R.array.user_roles);

				String role = roles[_role];

				pUserRole.setText(role);
			} catch (Exception e) {
				e.printStackTrace();
			}

			ObjectMapper om = JOM.getInstance();

			try {
				List<HashMap<String, String>> ls;
				// A value that is not an ArrayList throws here and skips the whole locations
				// block. When the key is absent, the null is converted instead, and the loop below
				// then fails into the catch.
				ArrayList<HashMap<String, String>> locations = (ArrayList<HashMap<String, String>>) data.get("locations");
				if (locations != null) {
					// Sorts the list from the response in place, ignoring case. Entries with a
					// null name come after all named entries.
					Collections.sort(locations, new Comparator<HashMap<String, String>>() {
						@Override
						public int compare(HashMap<String, String> s1, HashMap<String, String> s2) {
							if (s1.get("name") != null && s2.get("name") != null)
								return s1.get("name").compareToIgnoreCase(s2.get("name"));
							return s1.get("name") == s2.get("name") ? 0 : s1.get("name") == null ? 1 : -1;
						}
					});
					ls = om.convertValue(locations, List.class);
				} else {
					ls = om.convertValue(data.get("locations"), List.class);
				}


				name = "";
                String capitalName = "";
				// Each location is mapped to Group and its name gets an upper-case first letter,
				// so "north wing" becomes "North wing". An empty or null name throws, the whole
				// block is skipped and no locations are shown.
				for (HashMap<String,String> o : ls) {
                    Group g = om.convertValue(o, Group.class);
                    capitalName=  g.getName().substring(0, 1).toUpperCase()+g.getName().substring(1);
					name += capitalName + LINE_SEPERATOR;
                }

				// Removes the one-character newline left after the last entry.
				if (name.length() >= 1) {
					name = name.substring(0, name.length() - 1);

				}

				// With no locations, both the list and its title are hidden. The title is looked
				// up through the activity's view tree, not this fragment's view.
				if (name.equals("")) {
					pUserLocations.setVisibility(View.GONE);
					mainActivity.findViewById(R.id.profile_locations_text).setVisibility(View.GONE);
				} else {
					pUserLocations.setText(name);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				pPincode.setText(data.get("pincode").toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				name = "";
				// Groups named "Default", in any case, are skipped. Example: default, sales, ops
				// gives "Sales, Ops" once the trailing comma and space are cut.
				List<HashMap<String,String>> ls = om.convertValue(data.get("groups"), List.class);
                String capitalName = "";
				for (HashMap<String, String> o : ls) {
					Group g = om.convertValue(o, Group.class);

					if(g.getName().equalsIgnoreCase("Default"))
						continue;
                    capitalName = g.getName().substring(0, 1).toUpperCase() + g.getName().substring(1);
                    name += capitalName+ COMMA_SEPERATOR;
				}

				if (name.length() >= 2) {
					name = name.substring(0, name.length() - 2);
				}
				pGroups.setText(name);

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				pName.setText(data.get("firstname").toString() + " " + data.get("lastname").toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Address, zip code and city each go on their own line; any missing part skips the
				// whole address.
				pAddress.setText(data.get("address").toString() + " \n" + data.get("zipcode").toString() + " \n" + data.get("city").toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Declared outside the try so the additional-emails block can leave out the primary
			// address. When the email key is missing it stays empty, and then only empty entries
			// are excluded.
			String emailAddress = "";
			try {
				emailAddress = data.get("email").toString();

				pEmail.setText(emailAddress);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				String emailAddresses = "";
				// Lists every address except the primary one, compared ignoring case, joined by
				// comma and space. When nothing is left, the list and its title are hidden.
				List< String> ls = om.convertValue(data.get("emails"), List.class);
				for (String s : ls) {
					if (s.equalsIgnoreCase(emailAddress))
						continue;
					emailAddresses += s + COMMA_SEPERATOR;
				}
				if (emailAddresses.length() >= 2) {
					emailAddresses = emailAddresses.substring(0, emailAddresses.length() - 2);
				}
				if (emailAddresses.length() > 0) {
					pEmails.setText(emailAddresses);
				} else {
					pEmails.setVisibility(View.GONE);
					mainActivity.findViewById(R.id.profile_email_addresses_title_placeholder).setVisibility(View.GONE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Kept outside the try, as with email, so the extra numbers can leave out the primary
			// one.
			String phoneNumber = "";

			try {
				phoneNumber = data.get("phonenumber").toString();

				pPhone.setText(phoneNumber);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				String phoneNumbers = "";
				// Numbers equal to the primary one, ignoring case, are skipped; the rest are
				// joined by comma and space, and the final two characters are trimmed.
				List<String> ls = om.convertValue(data.get("phonenumbers"), List.class);
				for (String s : ls) {
					if (s.equalsIgnoreCase(phoneNumber))
						continue;
					phoneNumbers += s + COMMA_SEPERATOR;
				}
				if (phoneNumbers.length() >= 2) {
					phoneNumbers = phoneNumbers.substring(0, phoneNumbers.length() - 2);
				}
				if (phoneNumbers.length() > 0) {
					pPhones.setText(phoneNumbers);
				} else {
					pPhones.setVisibility(View.GONE);
					mainActivity.findViewById(R.id.profile_phone_numbers_title_placeholder).setVisibility(View.GONE);
				}

				pPhones.setText(phoneNumbers);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
                name = "";
				// Each certificate becomes one line, "name: day". expires is read as a number and
				// passed to Date, which takes milliseconds since the epoch. A missing or
				// non-numeric expires throws and skips all certificates.
				List<HashMap<String,Object>> ls = om.convertValue(data.get("certificates"), List.class);
				for (HashMap<String,Object> s : ls) {

                    //format the expiry timestamp as a day, we don't want to display the UNIX timestamp
                    Long val = Long.valueOf(s.get("expires").toString());
                    String transformedEpoch = DateFormatter.formatDay(mainActivity,new Date(val));

                    name += s.get("name") + ": " + transformedEpoch + LINE_SEPERATOR;

                }
				// With no certificates, the view and its title are hidden, and setText then writes
				// the empty string.
				if (name.length() >= 1) {
					name = name.substring(0, name.length() - 1);

				} else {
                    pCertificates.setVisibility(View.GONE);
                    mainActivity.findViewById(R.id.profile_certificates_title_placeholder).setVisibility(View.GONE);
                }

				pCertificates.setText(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			// Alerts on screen are cancelled first, so only this error message shows.
			Throwable throwable = response.getThrowable();

			if (throwable != null) {
				Crouton.cancelAllCroutons();
				Crouton.makeText(
					mainActivity,
					throwable.getMessage(),
					Style.ALERT
				).show();
			}
		}
	}

    /**
     * Runs on a new thread and turns the spinner on and off through runOnUiThread, since views may
     * only be touched on the UI thread. The upload runs synchronously inside this thread with the
     * square option set, and the elapsed time is logged.
     */
    private void uploadPhoto(final String fileLocation){

        new Thread(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        final long start = System.currentTimeMillis();
                        mainActivity.runOnUiThread(() -> {
                            swipeLayout.setRefreshing(true);                            });
                        new UploadUserPhotoRunnable(
                            standByService.getMobileAgent(),
                            new UploadUserPhotoRunnable.Request()
                                .setAsSquare(true)
                                .setFileLocation(fileLocation),
                            new UploadUserPhotoRunnable.Response(), standByService).run();
                        final long end = System.currentTimeMillis();
                        final long diff = end - start;
                        Log.w(TAG, "Full loading took; " + diff + " ms");

                        File file = new File(fileLocation);

                        // The cache file is deleted once run() returns. If the upload throws, the
                        // catch below deletes it, resets the spinner and tells the user.
                        boolean b = file.delete();
                        if (b) {
                            Log.w(TAG,"File from path: "+fileLocation+" has been deleted successfully");
                        } else {
                            Log.w(TAG,"File from path: "+fileLocation+" has not been deleted");
                        }

                        mainActivity.runOnUiThread(() ->{
                            swipeLayout.setRefreshing(false);
                        });

                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                        new File(fileLocation).delete();
                        mainActivity.runOnUiThread(() -> {
                            swipeLayout.setRefreshing(false);
                            Crouton.showText(mainActivity, "Photo upload failed", Style.ALERT);
                        });
                    }
                }
            }
        ).start();
    }

    //Open the bottom sheet dialog with a camera and gallery options, then check if the permissions are enabled and then start a new intent
    private void openPictureSelectionDialog() {
        // The dialog is shown before the click listeners are attached. Each option dismisses it
        // after either requesting missing permissions or launching the picker.
        final BottomSheetDialog dialog = new BottomSheetDialog(mainActivity);
        View dialogLayout = getLayoutInflater().inflate(R.layout.bottom_sheet_camera, null);
        dialog.setContentView(dialogLayout);
        dialog.show();

        LinearLayout cameraButton = dialogLayout.findViewById(R.id.camera_option);
        LinearLayout galleryButton = dialogLayout.findViewById(R.id.gallery_option);

        //Using an intent to make use of third-party apps
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Missing permissions are requested through the activity, and the camera is not
                // started on this tap.
                if (!CheckPermissions.checkCameraPermissions(mainActivity)) {
                    RequestPermissions.requestCameraAndStoragePermission(mainActivity);
                } else {
                    // With no output location given, the camera app returns a small bitmap in the
                    // "data" extra, which openCameraResult reads.
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, CAMERA_REQUEST_CODE);
                }
                dialog.dismiss();
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CheckPermissions.checkExternalStoragePermissions(mainActivity)) {
                    RequestPermissions.requestStoragePermission(mainActivity);
                } else {
                    // Picks from external image storage; the chosen image's URI comes back in the
                    // result data and is read by openGalleryResult.
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, GALLERY_REQUEST_CODE);
                }
                dialog.dismiss();
            }
        });
    }

    //Save the camera result to a cache file and upload it
    private void openCameraResult(Intent data){
        // Only the small bitmap from the result extras is saved, not a full-size photo.
        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");

	    // convert bitmap to file
	    File file = new File(mainActivity.getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
	    // The cache file is named by the current time in milliseconds and written at JPEG quality
	    // 100. A null thumbnail leaves it empty, and a write error returns before any upload.
	    FileOutputStream fos = null;
	    try {
		    fos = new FileOutputStream(file);
            if (thumbnail != null) {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
	    } catch (Exception ex) {
            ex.printStackTrace();
            return;
	    } finally {
            // Closed in finally so the stream is released on both paths, and before uploadPhoto
            // reads the file.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
	    }

	    // The upload starts only after the stream is closed, so the whole JPEG is on disk.
	    uploadPhoto(file.getAbsolutePath());
    }

    //Save the picked gallery image to a cache file and upload it
    private void openGalleryResult(Intent data){
	    // Named by the current time in milliseconds in the external cache directory, like the
	    // camera file.
	    File file = new File(mainActivity.getExternalCacheDir(), System.currentTimeMillis() + ".jpg");

	    FileOutputStream fos = null;
	    try {
		    // Decodes the full picked image from its content URI. An IOException deletes the cache
		    // file and alerts the user instead of uploading.
		    Bitmap bmp = MediaStore.Images.Media.getBitmap(mainActivity.getContentResolver(), data.getData());
		    fos = new FileOutputStream(file);
		    if (bmp != null) {
			    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		    }
	    } catch (IOException ex) {
		    ex.printStackTrace();
		    file.delete();
		    Crouton.showText(mainActivity, "Photo prepare failed", Style.ALERT);
		    return;
	    } finally {
		    if (fos != null) {
			    try {
				    fos.close();
			    } catch (IOException ex2) {
				    ex2.printStackTrace();
			    }
		    }
	    }
	    // Skipped when decoding throws. A null bitmap still leaves an empty file that is passed on.
	    uploadPhoto(file.getAbsolutePath());
    }

	/**
	 * A pull requests the service again, which reruns the whole loading path and brings a fresh
	 * response.
	 */
	@Override
	public void onRefresh() {
		loadData();
	}
}
