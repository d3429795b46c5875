/*
 * Lists incidents as rows with a shortened title, the full text, a priority, a relative creation
 * time, an open/closed marker and an optional creator photo. The constructor reads the photo
 * settings once from the application's settings. getView then reuses or builds a row through
 * newView, fills its ViewHolder and attaches a click handler that opens the incident's detail
 * screen. Photos are loaded asynchronously with Picasso from a URL built by RestApi.
 */
package com.velrovia.standby_vanilla.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.AlarmDetailsActivity;
import com.velrovia.standby_vanilla.app.StandByApplication;
import com.velrovia.standby_vanilla.backend_entities.incident.Incident_row;
import com.velrovia.standby_vanilla.common.ModelListAdapter;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.AvatarImageView;
import com.velrovia.standby_vanilla.views.PriorityTextView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AlarmListAdapter extends ModelListAdapter<Incident_row>
{
    private static final String TAG = AlarmListAdapter.class.getCanonicalName();

    /**
     * Only the one-argument constructor assigns this field.
     */
    private Context _ctx;

    private Boolean _showAvatars   = false;
    private Boolean _showAvail   = true;


    /**
     * Default shape, replaced in the constructor by whatever the shape setting returns.
     */
    private String _shape = "circle";

    public AlarmListAdapter(Context ctx, List<Incident_row> alarmIncidents)
    {
        super(ctx, alarmIncidents);

        // ctx must be an Activity whose application is a StandByApplication, or these casts throw
        // ClassCastException.
        AppSettings appSettings = ((StandByApplication) ((Activity) ctx).getApplication()).getAppSettings();

        // _showAvatars starts false and only turns true here, so a false setting leaves it false.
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

    public AlarmListAdapter(Context ctx)
    {
        this(ctx, null);
        _ctx = ctx;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        if (convertView == null)
        {
            // Views built here already carry a ViewHolder tag from newView, so the tag read below
            // is present for them.
            convertView = newView(getContext());
        }
        holder = (ViewHolder) convertView.getTag();

        // bind item data
        final Incident_row item = getItem(position);
        // The title length is the text length capped at 60. A 100-character text gives a
        // 60-character title, a 12-character text gives the whole text, and a null text leaves the
        // title null.
        int textLength = 60;
        if (item.getText() != null && item.getText().length() < 60)
        {
            textLength = item.getText().length();
        }
        // Abbreviated span from the creation time to now; a minimum resolution of 0 lets the
        // finest unit be used.
        String timeAgo = DateUtils.getRelativeTimeSpanString(item.getCreationTime(), System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE).toString();

        holder.title.setText(item.getText() != null ? item.getText().substring(0, textLength) : null);
        holder.text.setText(item.getText());
        holder.priority.setPriority(item.getPriority());
        holder.datetime.setText(timeAgo);
        // A fresh listener is set on every bind, so a recycled row opens the incident it now
        // shows, passed under the incident_id extra.
        convertView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String incidentId = item.getID();
                Log.w(TAG,"Incident:"+incidentId);

                Bundle b = new Bundle();
                b.putString("incident_id", incidentId);

                Intent intent =new Intent(getContext(), AlarmDetailsActivity.class);
                intent.putExtra("incident_id",incidentId);
                getContext().startActivity(intent);
            }
        });

        // Both branches set the title colour and the marker's visibility, because recycled rows
        // keep whatever the previous item set.
        if (item.isOpen())
        {
            int red =  getContext().getResources().getColor(R.color.red);
            holder.title.setTextColor(red);
            holder.active.setVisibility(View.VISIBLE);
            holder.active.setColorFilter(red);
        }
        else
        {
            int grey =  getContext().getResources().getColor(R.color.grey_black);
            holder.title.setTextColor(grey);
            holder.active.setVisibility(View.GONE);
            holder.active.setColorFilter(grey);
        }
        try
        {
            // 50 dp converted to pixels for the current screen, e.g. 100 px at density 2; the
            // photo URL requests a square of that size.
            final int height =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,getContext().getResources().getDisplayMetrics());

            holder.avatar.setDrawAvailabilityShape(_shape);

            if (_showAvatars) {
                String profile = item.getCreationSource();
                // A null, empty or single-space creation source falls back to the default picture.
                if (profile != null && !profile.equals("") && !profile.equals(" ")) {
                    String incident_id = item.getID();
                    String url = RestApi.getInstance().getPhotoUrl(profile, incident_id, height, height);

                    // Picasso loads asynchronously and places the image in the avatar when it
                    // arrives.
                    Picasso.with(getContext()).load(url).into(holder.avatar);
                } else {
                    showDefaultImage(holder);
                }
            } else {
                // hide photo altogether
                holder.avatar.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            // Any failure while setting up the photo is only printed; the rest of the row has
            // already been filled.
            e.printStackTrace();
        }


        return convertView;
    }

    /**
     * Loads the bundled default picture through Picasso, the same path used for remote photos.
     */
    private void showDefaultImage(ViewHolder holder)
    {
        Picasso.with(getContext()).load(R.drawable.default_profile_picture).into(holder.avatar);
    }


    public View newView(Context ctx)
    {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Inflated without a parent; the list supplies layout parameters when it attaches the row.
        View convertView = inflater.inflate(R.layout.alarm_overview_list_item, null);
        ViewHolder holder = new ViewHolder();

        holder.container = (RelativeLayout) convertView.findViewById(R.id.alarm_list_item);
        holder.avatar = (AvatarImageView) convertView.findViewById(R.id.alarm_list_item_avatar);
        holder.active = (ImageView) convertView.findViewById(R.id.alarm_list_item_active_icon);
        holder.title = (TextView) convertView.findViewById(R.id.alarm_list_item_title);
        holder.text = (TextView) convertView.findViewById(R.id.alarm_list_item_text);
        holder.priority = (PriorityTextView) convertView.findViewById(R.id.alarm_list_item_prio);
        holder.datetime = (TextView) convertView.findViewById(R.id.alarm_list_item_datetime);

        // getView reads this tag back as its ViewHolder.
        convertView.setTag(holder);

        return convertView;
    }

    public class ViewHolder
    {
        RelativeLayout container;
        AvatarImageView avatar;
        ImageView active;
        TextView title;
        TextView text;
        PriorityTextView priority;
        TextView datetime;
    }

}
