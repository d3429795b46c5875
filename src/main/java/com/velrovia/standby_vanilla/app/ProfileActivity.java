/*
 * Shows one user's profile and, on the user's own profile, lets them replace the avatar with a
 * photo from the camera or gallery. onCreate reads the upload role bounds from settings, binds the
 * views and calls loadData, which waits for the service and then runs UserDataRefreshRunnable on a
 * worker thread. The result comes back as a Response handled by the @Subscribe method
 * onUserDataResponse, which fills each section from a map and hides sections whose data is missing
 * or empty. An avatar pick goes through onActivityResult, is written to a JPEG in the external
 * cache and is sent by uploadPhoto; on status 200 the upload response reloads the profile. _role
 * starts at -1 and is set only by a user data response, so the upload option appears only once a
 * load has finished and the menu is prepared again.
 */
package com.velrovia.standby_vanilla.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.backend_entities.Group;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.events.logevents.AppLogEvent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.receivers.NetworkConnectionUpdateReceiver;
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
import com.velrovia.standby_vanilla.util.FindUserNameFromUserID;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Being an OnRefreshListener means a pull-down on swipe_container calls onRefresh, which runs the
 * same load as onCreate.
 */
@Deprecated
public class ProfileActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Intent extra key for the id of the user to show; when it is absent _uuid stays null, which
     * onPrepareOptionsMenu treats as the user's own profile and which is also passed as-is to the
     * data request.
     */
    public static final String UUID_EXTRA_FIELD = "uuid";
    private static final String TAG = ProfileActivity.class.getCanonicalName();
    private static final String COMMA_SEPERATOR = ", ";
    private static final String LINE_SEPERATOR = "\n";
    /**
     * Inclusive role bounds for the upload option; they are static, so every instance shares them,
     * and each onCreate overwrites them from settings, keeping 0 and 6 only while a setting is
     * empty or fails to parse.
     */
    private static Integer _minUploadRole = 0;
    private static Integer _maxUploadRole = 6;
    /**
     * Both codes are passed to startActivityForResult and matched in onActivityResult;
     * CAMERA_REQUEST_CODE is also matched in onRequestPermissionsResult.
     */
    public static final int CAMERA_REQUEST_CODE = 101;
    public static final int GALLERY_REQUEST_CODE = 102;
    private TextView pName, pHeading, pPincode, pAddress, pCertificates, pEmail, pEmails, pGroups, pPhone, pPhones, pUsername, pUserLocations, pUserRole;
    private TextView pDomain;
    private AvatarImageView pAvatar;
    SwipeRefreshLayout swipeLayout;
    private AppSettings _appSettings;
    private String _uuid = null;
    /**
     * -1 means no profile has loaded yet; onPrepareOptionsMenu requires a value of at least 0
     * before it offers the upload option.
     */
    private int _role = -1;
    /**
     * Set in onStandByServiceReady and then read by the worker thread in loadActivitySpecificData.
     */
    private StandByService standByServiceHandle = null;

    /**
     * Lets the anonymous callback in loadData and the lambdas reach this activity, where a bare
     * this would mean the callback object.
     */
    private final ProfileActivity self = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_activity);

        _appSettings = getStandByApplication().getAppSettings();

        String min = _appSettings.getStringSetting("feature_upload_profile_picture_min_role");
        String max = _appSettings.getStringSetting("feature_upload_profile_picture_max_role");

        // An empty setting keeps the current bound; a value such as "abc" makes parseInt throw,
        // and the catch keeps whatever was already parsed, so a valid min with a bad max still
        // updates min.
        try{
            if (!min.equals(""))
                _minUploadRole = Integer.parseInt(min);
            if (!max.equals(""))
                _maxUploadRole =  Integer.parseInt(max);
        } catch(Exception e){
            Log.w(TAG, "Only use numbers in the min and max feature.");
            e.printStackTrace();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        pAvatar = (AvatarImageView)findViewById(R.id.profile_avatar);

        pHeading = (TextView)findViewById(R.id.profile_heading);
        pUsername = (TextView)findViewById(R.id.profile_username);
        pUserRole = (TextView)findViewById(R.id.profile_role);
        pUserLocations = (TextView)findViewById(R.id.profile_locations);
        pPincode = (TextView)findViewById(R.id.profile_pincode);
        pDomain = (TextView)findViewById(R.id.profile_domain);

        pName = (TextView)findViewById(R.id.profile_name);
        pGroups = (TextView)findViewById(R.id.profile_groups);
        pAddress = (TextView)findViewById(R.id.profile_address);
        pEmail = (TextView)findViewById(R.id.profile_email_address);
        pEmails = (TextView)findViewById(R.id.profile_email_addresses);
        pPhone = (TextView)findViewById(R.id.profile_phone_number);
        pPhones = (TextView)findViewById(R.id.profile_phone_numbers);
        pCertificates = (TextView)findViewById(R.id.profile_certificates);
        // Without the extra, _uuid stays null and the title lookup below is done with null.
        if (getIntent().hasExtra(UUID_EXTRA_FIELD)){
            _uuid = getIntent().getStringExtra(UUID_EXTRA_FIELD);
        }

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(FindUserNameFromUserID.getUserNameFromUserID(_uuid, this) + "'s profile");

        // Setup swipe listener
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // The four colours are cycled by the refresh spinner.
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(R.color.group_state_shortage, R.color.group_state_exact,
                R.color.group_state_surplus, R.color.group_state_no_wish);

        // First load; later loads come from onRefresh and from a successful photo upload.
        loadData();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Clearing before inflating keeps repeated prepares from adding the menu items twice.
        menu.clear();
        inflater.inflate(R.menu.main, menu);

        //Show option to upload image if you own the profile.
        if(_uuid == null && _role >= 0 && _appSettings.getBoolSetting("feature_upload_profile_picture"))
            if(_role >= _minUploadRole && _role <= _maxUploadRole){
                // Reached only for the own profile (_uuid null), a loaded role, the feature flag
                // on and a role inside the inclusive bounds; with the defaults 0 and 6, role 3
                // passes and role 7 does not. The avatar click listener is attached only here, so
                // the avatar becomes tappable only after such a prepare.
                menu.findItem(R.id.action_settings_avatar).setVisible(true);
                pAvatar.setOnClickListener(v -> openPictureSelectionDialog());
            }

        if(!_appSettings.getBoolSetting("feature_geofence"))
            menu.findItem(R.id.action_settings_geofence).setVisible(false);

        if(!_appSettings.getBoolSetting("feature_login_locations"))
            menu.findItem(R.id.action_settings_two_level_login).setVisible(false);

        // Hides entries of the shared main menu that this screen does not use.
        menu.findItem(R.id.action_settings_profile).setVisible(false);
        menu.findItem(R.id.action_logout).setVisible(false);
        menu.findItem(R.id.action_about).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Runs before the switch, so while offline every item, the home arrow included, is
        // consumed without any action.
        if (this.notifyIfOffline()) {
            return true;
        }

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            // Consumed without loading; reloading is done by pulling down the swipe layout.
            case R.id.action_refresh:
                return true;
            case R.id.action_settings_avatar:
                // Without a camera the menu path stops here, so the gallery option in the dialog
                // is not reachable from the menu either, only from the avatar tap.
                try {
                    // Try to find the camera!
                    if (!Camera.isCameraAvailable(this)) {
                        Crouton.showText(this, "No camera!", Style.ALERT);
                        return false;
                    }

                    openPictureSelectionDialog();

                } catch (Exception e) {
                    e.printStackTrace();
                    Crouton.showText(this, "Photo prepare failed", Style.ALERT);
                }

                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks are ignored; only an OK result with one of the two request
        // codes leads to a file write and an upload.
        if (resultCode == RESULT_OK) {
            if (requestCode == CAMERA_REQUEST_CODE) {
                openCameraResult(data);
            } else if (requestCode == GALLERY_REQUEST_CODE) {
                openGalleryResult(data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result decides the outcome; on a grant, either request code reopens
        // the picture dialog so the user can choose again.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 100) {
                openPictureSelectionDialog();
                BusProvider.getBus().post(new AppLogEvent().setCategory("Permissions").setText("Profile: User accepted permission " + permissions[0]));
            } else if (requestCode == CAMERA_REQUEST_CODE) {
                openPictureSelectionDialog();
                BusProvider.getBus().post(new AppLogEvent().setCategory("Permissions").setText("Profile: User accepted permission " + permissions[0]));
            }
        } else {
            Crouton.showText(this, "Please accept permissions", Style.ALERT);
            // permissions is checked for length because it can be empty, while the accept branches
            // read permissions[0] only after grantResults was found non-empty.
            BusProvider.getBus().post(new AppLogEvent().setCategory("Permissions").setText("Profile: User rejected permission " + (permissions.length > 0 ? permissions[0] : "")));
        }
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    /**
     * Passes network connection updates on to the base activity.
     *
     * @param event The generated event
     */
    @Override
    @Subscribe
    public void onNetworkConnectionUpdate(final NetworkConnectionUpdateReceiver.NetworkConnectionUpdateEvent event) {
        // Redeclared with @Subscribe here because Otto looks for subscriber methods on the
        // registered object's own class, not its superclasses.
        super.onNetworkConnectionUpdate(event);
    }

    @Subscribe
    @SuppressWarnings("unchecked")
    public void onUserDataResponse(final UserDataRefreshRunnable.Response response) {
        if (response.getThrowable() == null) {

            // If getData throws, data stays this empty map, so each section below fails or finds
            // nothing on its own: the avatar is hidden, and the heading, name and groups keep
            // their current text.
            Map<String, Object> data = new HashMap<>();

            System.out.println(data);

            try {
                data = response.getData();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Photo
            try {
                // A missing or empty avatarId hides the avatar view instead of loading an image.
                if (data.get("avatarId") == null || data.get("avatarId").toString().equals("")) {
                    pAvatar.setVisibility(View.GONE);
                } else {
                    pAvatar.setVisibility(View.VISIBLE);
                    // 130 dp is turned into pixels for both sides, e.g. 260 by 260 on a density of
                    // 2.0, and that size is requested from the server so the image fits the view.
                    DisplayMetrics metrics = getResources().getDisplayMetrics();

                    // For resolution independence
                    int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130,
                            metrics);
                    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130,
                            metrics);

                    System.out.println("Photo dimensions remote loaded images (fit the imageview 100%): " + width + " / " + height);
                    String url = RestApi.getInstance().getPhotoUrl(
                            data.get("id").toString(), data.get("avatarId").toString(), width, height);
                    // The placeholder logo shows until Picasso has fetched the image; a load
                    // failure does not reach the surrounding catch.
                    Picasso.with(this)
                            .load(url)
                            .placeholder(R.drawable.ic_logo)
                            .transform(new RoundedTransformation(80, 0))
                            .into(pAvatar);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Heading
            try {
                // A missing firstname or lastname throws and leaves the heading as it was, which
                // the next block then checks.
                pHeading.setText(data.get("firstname").toString() + " " + data.get("lastname").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Falls back to the user id when the heading is blank or still shows "...".
                if (pHeading.getText().equals("") || pHeading.getText().equals("...")) {
                    pHeading.setText(data.get("id").toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The environment name is shown instead of the domain id when it is present and
                // non-null; a missing domain throws before either text view is set, so the
                // username is not set either.
                String domainId = data.get("domain").toString();
                String domainName = domainId;
                if (data.containsKey("environmentname") && data.get("environmentname") != null)
                    domainName = data.get("environmentname").toString();

                pUsername.setText(data.get("id").toString());
                pDomain.setText(domainName);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Set role
            try {
                // Defaults to 3 when rolenumber is absent; e.g. "5" picks the sixth label of
                // user_roles. An index outside the array throws after _role is set, so the menu
                // still uses the parsed role while the role label is left unchanged.
                _role = 3;
                if (data.containsKey("rolenumber"))
                    _role = Integer.parseInt(data.get("rolenumber").toString());

                String[] roles = getResources().getStringArray(R.array.user_roles);
                String role = roles[_role];

                pUserRole.setText(role);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ObjectMapper mapper = JOM.getInstance();

            // Locations
            try {
                // A locations value that is not a list fails the cast, and the catch hides the
                // section.
                ArrayList<HashMap<String, String>> locations_list
                    = (ArrayList<HashMap<String, String>>) data.get("locations");
                List<HashMap> locations;

                // When the cast gives null, the else branch passes the same null on, and the loop
                // then fails into the catch, which hides the section.
                if (locations_list != null) {
                    // Sorts locations by name, ignoring case. Entries without a name come after all
                    // named entries.
                    Collections.sort(locations_list, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                            if(lhs.get("name") != null && rhs.get("name") != null)
                                return lhs.get("name").compareToIgnoreCase(rhs.get("name"));
                            else
                                return lhs.get("name") == rhs.get("name") ? 0 : lhs.get("name") == null ? 1 : -1;
                        }
                    });

                    locations = mapper.convertValue(locations_list, List.class);
                } else {
                    locations = mapper.convertValue(data.get("locations"), List.class);
                }

                String location_list_string = "";
                for (HashMap location : locations) {
                    Group g = mapper.convertValue(location, Group.class);

                    // Capitalises the first letter, e.g. "north" becomes "North"; an empty name
                    // makes substring throw, which hides the whole locations section.
                    location_list_string += g.getName().substring(0, 1)
                            .toUpperCase() + g.getName().substring(1) + LINE_SEPERATOR;
                }

                // Drops the single trailing newline left by the loop.
                if (location_list_string.length() >= 1)
                    location_list_string = location_list_string.substring(0, location_list_string.length() - 1);

                // An empty list hides both the value and its title.
                if (location_list_string.equals("")) {
                    pUserLocations.setVisibility(View.GONE);
                    this.findViewById(R.id.profile_locations_text).setVisibility(View.GONE);
                } else {
                    pUserLocations.setText(location_list_string);
                }
            } catch (Exception e) {
                e.printStackTrace();
                pUserLocations.setVisibility(View.GONE);
                this.findViewById(R.id.profile_locations_text).setVisibility(View.GONE);
            }

            // Pincode
            try {
                // A missing pincode hides the pincode value and its title.
                pPincode.setText(data.get("pincode").toString());
            } catch (Exception e) {
                e.printStackTrace();
                pPincode.setVisibility(View.GONE);
                this.findViewById(R.id.profile_pincode_title).setVisibility(View.GONE);
            }

            // Groups
            try {
                List<HashMap> groups = mapper.convertValue(data.get("groups"), List.class);

                String groups_string = "";
                for (HashMap group : groups) {
                    Group g = mapper.convertValue(group, Group.class);

                    // Groups named "Default" in any case are skipped; e.g. "default", "team a" and
                    // "ops" become "Team a, Ops".
                    if (!g.getName().equalsIgnoreCase("Default")) {
                        groups_string += g.getName().substring(0, 1)
                                .toUpperCase() + g.getName().substring(1) + COMMA_SEPERATOR;
                    }
                }

                // Drops the trailing ", ", which is two characters long; a failure in this block
                // leaves pGroups unchanged but still visible.
                if (groups_string.length() >= 2)
                    groups_string = groups_string.substring(0, groups_string.length() - 2);

                pGroups.setText(groups_string);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Name
            try {
                // Same text as the heading, but without the fallback to the id.
                pName.setText(data.get("firstname").toString() + " " + data.get("lastname").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Address
            try {
                // Address, zipcode and city each go on their own line; if any of the three is
                // missing, the catch hides the whole address section.
                pAddress.setText(data.get("address").toString() + " " + LINE_SEPERATOR
                        + data.get("zipcode").toString() + " " + LINE_SEPERATOR
                        + data.get("city").toString());
            } catch (Exception e) {
                e.printStackTrace();

                pAddress.setVisibility(View.GONE);
                this.findViewById(R.id.profile_address_title).setVisibility(View.GONE);
            }

            // Email address
            String emailAddress = "";
            // The primary address is kept so the list below can leave it out; if it is missing, it
            // stays "" and only an empty list entry would be skipped.
            try {
                emailAddress = data.get("email").toString();
                pEmail.setText(emailAddress);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Email addresses
            try {
                List emails = mapper.convertValue(data.get("emails"), List.class);

                String email_list_string = "";
                for (Object email : emails) {
                    String emailString = (String)email;

                    if(emailString.equalsIgnoreCase(emailAddress))
                        continue;

                    email_list_string += emailString + COMMA_SEPERATOR;
                }

                if (email_list_string.length() >= 2)
                    email_list_string = email_list_string.substring(0, email_list_string.length() - 2);

                // A list that held only the primary address hides the section.
                if (email_list_string.length() > 0) {
                    pEmails.setText(email_list_string);
                } else {
                    pEmails.setVisibility(View.GONE);
                    this.findViewById(R.id.profile_email_addresses_title_placeholder).setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                pEmails.setVisibility(View.GONE);
                this.findViewById(R.id.profile_email_addresses_title_placeholder).setVisibility(View.GONE);
            }

            // Phone numbers
            String phonenumber = "";
            // Kept so the list below can skip it, just as with the primary email.
            try {
                phonenumber = data.get("phonenumber").toString();
                pPhone.setText(phonenumber);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Phone numbers
            try {
                List phone_numbers = mapper.convertValue(data.get("phonenumbers"), List.class);

                String phone_numbers_list_string = "";
                for (Object phone_number : phone_numbers) {
                    String numberString = (String)phone_number;
                    // The primary number is left out, using the same case-insensitive match as the
                    // emails.
                    if(numberString.equalsIgnoreCase(phonenumber))
                        continue;

                    phone_numbers_list_string += numberString + COMMA_SEPERATOR;
                }

                if (phone_numbers_list_string.length() >= 2)
                    phone_numbers_list_string = phone_numbers_list_string.substring(0, phone_numbers_list_string.length() - 2);

                if (phone_numbers_list_string.length() > 0) {
                    pPhones.setText(phone_numbers_list_string);
                } else {
                    pPhones.setVisibility(View.GONE);
                    this.findViewById(R.id.profile_phone_numbers_title_placeholder).setVisibility(View.GONE);
                }

                pPhones.setText(phone_numbers_list_string);
            } catch (Exception e) {
                e.printStackTrace();
                pPhones.setVisibility(View.GONE);
                this.findViewById(R.id.profile_phone_numbers_title_placeholder).setVisibility(View.GONE);
            }

            // Certificates
            try {
                String certificateText = "";
                // expires is read as milliseconds since the epoch and shown as a day, giving one
                // "name: day" line per certificate; a missing or non-numeric expires sends the
                // whole section into the catch.
                List ordered_certificates_list = mapper.convertValue(data.get("certificates"), List.class);
                for (Object o : ordered_certificates_list) {
                    HashMap certificate = (HashMap) o;

                    long expires = Long.valueOf(certificate.get("expires").toString());
                    String date = DateFormatter.formatDay(this, new Date(expires));

                    certificateText += certificate.get("name") + ": " + date + LINE_SEPERATOR;
                }

                // A non-empty text loses its trailing newline; an empty list hides the section,
                // and the empty text is still set.
                if (certificateText.length() >= 1)
                    certificateText = certificateText.substring(0, certificateText.length() - 1);
                else {
                    pCertificates.setVisibility(View.GONE);
                    this.findViewById(R.id.profile_certificates_title_placeholder).setVisibility(View.GONE);
                }

                pCertificates.setText(certificateText);
            } catch (Exception e) {
                e.printStackTrace();
                pCertificates.setVisibility(View.GONE);
                this.findViewById(R.id.profile_certificates_title_placeholder).setVisibility(View.GONE);
            }

        } else {
            // Reached only when the response carries a throwable; any alert already on screen is
            // cancelled before its message is shown.
            Throwable t = response.getThrowable();

            if (t != null) {
                Crouton.cancelAllCroutons();
                Crouton.makeText(this, t.getMessage(), Style.ALERT).show();
            }

        }
    }

    @Subscribe
    public void onUploadDoneResponse(final UploadUserPhotoRunnable.Response response) {
        Log.d(TAG, "onCurrentRefreshResponse");

        Throwable t = response.getThrowable();
        // Upload errors cancel any shown alerts and display the throwable's message.
        if (t != null) {
            t.printStackTrace();
            Crouton.cancelAllCroutons();
            Crouton.makeText(this, t.getMessage(), Style.ALERT).show();
        } else {

            retrofit.client.Response data = response.getData();

            // Only status 200 counts as success and triggers a reload so the new avatar id is
            // fetched; any other status shows the reason with its code, e.g. "Bad Request [400]".
            if (data.getStatus() == 200) {
                Crouton.makeText(this, R.string.profile_photo_uploaded_success, Style.INFO).show();
                loadData();
            } else {
                Crouton.makeText(this, data.getReason() + " [" + data.getStatus() + "]", Style.ALERT).show();
            }
        }
    }

    static final int REQUEST_IMAGE_CAPTURE = 1;
    private String mCurrentPhotoPath;

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    private void uploadPhoto(final String fileLocation){
        // The upload runs on its own thread, and the spinner is switched only through
        // runOnUiThread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // For performance measurement
                    long startTime = System.currentTimeMillis();

                    // The runnable's run is called directly, so the upload blocks this worker
                    // thread until it ends.
                    runOnUiThread(() -> swipeLayout.setRefreshing(true));

                    // Upload the photo
                    new UploadUserPhotoRunnable(
                            standByService.getMobileAgent(),
                            new UploadUserPhotoRunnable.Request().setAsSquare(true).setFileLocation(fileLocation),
                            new UploadUserPhotoRunnable.Response(),
                            standByService).run();

                    long endTime = System.currentTimeMillis();
                    long totalTime = endTime - startTime;
                    Log.w(TAG, "Full loading took; " + totalTime + " ms");

                    // The temporary file is deleted after the runnable returns, whatever the
                    // upload result; if run throws, the catch below is reached first and the file
                    // is kept.
                    File fdelete = new File(fileLocation);
                    if (fdelete.delete()) {
                        Log.w(TAG, "File from path: " + fileLocation + " has been deleted successfully");
                    } else {
                        Log.w(TAG, "File from path: " + fileLocation + " has not been deleted");
                    }

                    runOnUiThread(() -> swipeLayout.setRefreshing(false));

                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    runOnUiThread(() -> swipeLayout.setRefreshing(false));
                }
            }
        }).start();
    }

    public void loadData() {
        // The service may not be ready yet, so the load continues in the callback once
        // requestService delivers it.
        requestService(new onStandByServiceReady() {
            @Override
            public void onStandByServiceReady(StandByService service) {
                self.onStandByServiceReady(service);
            }
        });
    }

    @Override
    protected void onStandByServiceReady(StandByService sbm) {
        Log.w(TAG, "[ProfileActivity] onStandByServiceReady");
        // The handle is stored before the load starts because the worker thread reads it.
        this.standByServiceHandle = sbm;
        this.loadActivitySpecificData();
    }

    public void loadActivitySpecificData() {

        // Called on the UI thread before the worker starts; processActivitySpecificData or the
        // catch switches the spinner off again.
        swipeLayout.setRefreshing(true);

        // Do networking on background thread
        new Thread(() -> {

            try {
                // For performance measurement
                long startTime = System.currentTimeMillis();

                // Retrieve latest data
                new UserDataRefreshRunnable(
                        this.standByServiceHandle.getMobileAgent(),
                        new UserDataRefreshRunnable.Request().setUuid(_uuid),
                        new UserDataRefreshRunnable.Response(),
                        standByServiceHandle).run();

                // Only the time taken by the request is logged; the profile fields are filled by
                // onUserDataResponse, not here.
                long endTime = System.currentTimeMillis();
                long totalTime = endTime - startTime;
                Log.w(TAG, "Loading userdata took; " + totalTime + " ms");

                // Stops the spinner once the runnable has returned.
                runOnUiThread(() -> self.processActivitySpecificData());

            } catch (Throwable throwable) {
                throwable.printStackTrace();
                runOnUiThread(() -> swipeLayout.setRefreshing(false));
            }

        }).start();
    }

    public void processActivitySpecificData() {
        swipeLayout.setRefreshing(false);
    }

    private void openPictureSelectionDialog() {

        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_camera, null);
        dialog.setContentView(sheetView);
        // The dialog is shown before its listeners are set, which works because taps are handled
        // later on the UI thread.
        dialog.show();


        final LinearLayout cameraOption = sheetView.findViewById(R.id.camera_option);
        final LinearLayout galleryOption = sheetView.findViewById(R.id.gallery_option);


        cameraOption.setOnClickListener(view -> {
            // Without the permission, the tap only asks for it and closes the dialog; a grant then
            // reopens the dialog through onRequestPermissionsResult.
            if (!CheckPermissions.checkCameraPermissions(this)) {
                RequestPermissions.requestCameraAndStoragePermission(this);
            } else {
                // Without an output URI, the camera app returns a small bitmap in the "data"
                // extra, which openCameraResult reads.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
            }
            dialog.dismiss();
        });

        galleryOption.setOnClickListener(view -> {
            if (!CheckPermissions.checkExternalStoragePermissions(this)) {
                RequestPermissions.requestStoragePermission(this);
            } else {
                // Opens a picker over images in external storage; the chosen item comes back as a
                // content URI in the result data.
                Intent takePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(takePictureIntent, GALLERY_REQUEST_CODE);
            }
            dialog.dismiss();
        });

    }

    private void openCameraResult(Intent data) {
        // The bitmap from the "data" extra is written at full JPEG quality.
        Bitmap bitmapPhoto = (Bitmap) data.getExtras().get("data");

        // The file is named after the current time in milliseconds inside the external cache. The
        // upload starts after the finally block even when no bitmap was given, unless writing fails.
        File file = new File(getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);

            if (bitmapPhoto != null) {
                bitmapPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure to open or write the file returns before any upload starts, and so does a
            // failure to close it.
            return;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        uploadPhoto(file.getAbsolutePath());
    }

    private void openGalleryResult(Intent data) {
        Bitmap bitmapPhoto;
        File file = new File(getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = null;

        try {
            // getBitmap decodes the picked image from its content URI; an IOException here or
            // while writing skips the upload.
            bitmapPhoto = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
            fos = new FileOutputStream(file);

            if (bitmapPhoto != null) {
                bitmapPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                return;
            }
        }
        // The upload is started here, after the stream has been closed.
        uploadPhoto(file.getAbsolutePath());
    }
}
