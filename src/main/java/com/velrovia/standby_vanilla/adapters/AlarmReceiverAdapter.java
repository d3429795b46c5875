/*
 * Lists the responders of an incident, grouped into runs of confirmed, not confirmed and
 * unanswered entries. setData scans the list and records the position where each run starts.
 * getView shows a separator and a status icon only on those positions, and fills each row with the
 * responder's name and an optional photo. Tapping a row opens that responder's profile. Photo
 * display settings are read once in the constructor from the application's settings.
 */
package com.velrovia.standby_vanilla.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.ProfileActivity;
import com.velrovia.standby_vanilla.app.StandByApplication;
import com.velrovia.standby_vanilla.backend_entities.incident.IncidentResponder;
import com.velrovia.standby_vanilla.common.ModelListAdapter;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.AvatarImageView;
import com.velrovia.standby_vanilla.util.FindUserNameFromUserID;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AlarmReceiverAdapter extends ModelListAdapter<IncidentResponder>
{
    private Context _ctx;

    private Boolean _showAvatars   = false;
    private Boolean _showAvail   = true;

    private String _shape = "circle";

    /**
     * Section start positions computed by setData; -1 means no such run and never equals a list
     * position.
     */
    private Integer startIndexUnknown = -1;
    private Integer startIndexConfirmed = -1;
    private Integer startIndexNotConfirmed = -1;

    private static final String TAG = AlarmReceiverAdapter.class.getCanonicalName();

    public AlarmReceiverAdapter(Context ctx, List<IncidentResponder> responders)
    {
        super(ctx, responders);
        //generate indexes for the sections

        setData(responders);

        _ctx = ctx;

        // ctx must be an Activity whose application is a StandByApplication, or these casts throw
        // ClassCastException.
        AppSettings appSettings = ((StandByApplication) ((Activity) ctx).getApplication()).getAppSettings();

        if (appSettings.getBoolSetting("profilePhotosShow"))
        {
            _showAvatars = true;
        }
        Log.w(TAG, "Show avatars (settings value): " + _showAvatars);
        _shape = appSettings.getStringSetting("profilePhotosShowShape");
        Log.w(TAG, "Avatars shape (settings value): " + _shape);
        _showAvail = appSettings.getBoolSetting("profilePhotosShowAvailability");
        Log.w(TAG, "Avatars show avail (settings value): " + _showAvail);

    }

    public AlarmReceiverAdapter(Context ctx)
    {
        this(ctx, null);
        _ctx = ctx;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            //get new view for recycling
            convertView = newView(getContext());
            holder = (ViewHolder) convertView.getTag();
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        final IncidentResponder item = getItem(position);

        final String userData = item.getID();

        // The listener is replaced on each bind, so a recycled row opens the profile of the
        // responder it now shows, passed as the uuid extra.
        convertView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(getContext(), ProfileActivity.class);

                intent.putExtra("uuid", userData);

                getContext().startActivity(intent);
            }
        });

        // Only the first row of each run shows the separator and a tinted status icon: unknown,
        // accepted or rejected.
        if(position == startIndexUnknown) {
            holder.separator.setVisibility(View.VISIBLE);
            holder.confirmedImage.setVisibility(View.VISIBLE);
            holder.confirmedImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.unknown));
            holder.confirmedImage.setColorFilter(Color.parseColor("#a0a0a0"));
        } else if (position == startIndexConfirmed) {
            holder.separator.setVisibility(View.VISIBLE);
            holder.confirmedImage.setVisibility(View.VISIBLE);
            holder.confirmedImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.accepted));
            holder.confirmedImage.setColorFilter(Color.parseColor("#33bc56"));
        } else if (position == startIndexNotConfirmed) {
            holder.separator.setVisibility(View.VISIBLE);
            holder.confirmedImage.setVisibility(View.VISIBLE);
            holder.confirmedImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rejected));
            holder.confirmedImage.setColorFilter(Color.parseColor("#ec5339"));
        } else {
            // Other rows clear the icon and tint because recycled views may still hold a section
            // header's look; INVISIBLE keeps the separator's space so rows stay aligned.
            holder.separator.setVisibility(View.INVISIBLE);
            holder.confirmedImage.setVisibility(View.VISIBLE);
            holder.confirmedImage.setImageDrawable(null);
            holder.confirmedImage.setColorFilter(null);
        }


        // Looked up on every bind rather than through the holder; the name is resolved from the
        // responder ID using the context kept in _ctx.
        TextView title = (TextView) convertView.findViewById(R.id.receiverText);
        title.setText(FindUserNameFromUserID.getUserNameFromUserID(item.getID(), _ctx));


        try
        {
            AvatarImageView avatar = (AvatarImageView) convertView.findViewById(R.id.avatar_receiver);
            avatar.setDrawAvailabilityShape(_shape);

            // The responder ID serves as the profile key and is passed to getPhotoUrl for both ID
            // arguments.
            String profile = item.getID();
            // 50 dp in pixels, e.g. 150 px at density 3, used as both the width and the height of
            // the requested photo.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,getContext().getResources().getDisplayMetrics());

            if (_showAvatars)
            {
                if (profile != null && !profile.equals("") && !profile.equals(" "))
                {
                    String incident_id = item.getID();
                    String url = RestApi.getInstance().getPhotoUrl(profile, incident_id, height, height);

                    Picasso.with(getContext()).load(url).into(avatar);
                } else
                {
                    Picasso.with(getContext()).load(R.drawable.default_profile_picture).into(avatar);
                }
            }
            else
            {
                // hide photo altogether
                avatar.setVisibility(View.GONE);
            }
        } catch (Exception e)
        {
            // Failures while loading the photo are printed, and the row is still returned.
            e.printStackTrace();
        }

        return convertView;
    }

    private View newView(Context ctx)
    {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View convertView = inflater.inflate(R.layout.simple_details_receiver_alarm, null);
        ViewHolder holder = new ViewHolder();

        holder.confirmedImage = (ImageView) convertView.findViewById(R.id.imageConfirmed);
        holder.separator = convertView.findViewById(R.id.separator);

        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public void setData(List<IncidentResponder> data) {
        super.setData(data);


        // With null data, the section indexes keep their previous values.
        if(data == null) {
            return;
        }

        //Hacky way of setting position of sections
        startIndexUnknown = -1;
        startIndexConfirmed = -1;
        startIndexNotConfirmed = -1;
        int oldvalue = 0;
        // Each non-null responder is coded 1 for confirmed, 2 for not confirmed and 3 for no
        // answer, and a run start is recorded whenever the code differs from the previous non-null
        // one. Because oldvalue starts at 0, the first responder always opens a run. For example,
        // [true, true, null, false] gives confirmed 0, unknown 2 and not confirmed 3. If a code
        // appears in two separate runs, the later run's position wins.
        for (IncidentResponder responder : data) {
            if (responder != null) {
                int value;
                if (responder.getConfirmed() == null) {
                    value = 3;
                } else if (responder.getConfirmed()) {
                    value = 1;
                } else {
                    value = 2;
                }
                if (value != oldvalue) {
                    if (value == 1) {
                        // indexOf returns the first element equal to responder, so the recorded
                        // index depends on how IncidentResponder defines equality.
                        startIndexConfirmed = data.indexOf(responder);
                    }
                    if (value == 2) {
                        startIndexNotConfirmed = data.indexOf(responder);
                    }
                    if (value == 3) {
                        startIndexUnknown = data.indexOf(responder);
                    }
                    oldvalue = value;
                }
            }
        }
    }

    /**
     * Holds only the two views that getView changes per section; the title and avatar are found on
     * each bind.
     */
    static class ViewHolder
    {
        ImageView confirmedImage;
        View separator;
    }

}
