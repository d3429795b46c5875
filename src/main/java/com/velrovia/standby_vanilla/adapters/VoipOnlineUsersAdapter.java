/*
 * Feeds a RecyclerView with online VoIP users, each row showing an avatar and a display name.
 * onBindViewHolder treats each user's getUserName value as an id. FindUserNameFromUserID turns
 * that id into the shown name, and getUsersAvatar loads the picture with Picasso, either a bundled
 * default or a photo URL built by RestApi for a 50 dp square. The context passed to the
 * constructor serves resources, Picasso and name lookup, while inflation uses the parent's
 * context.
 */
package com.velrovia.standby_vanilla.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.model.UserVoip;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.util.AvatarImageView;
import com.velrovia.standby_vanilla.util.FindUserNameFromUserID;
import com.squareup.picasso.Picasso;

import java.util.List;

public class VoipOnlineUsersAdapter extends RecyclerView.Adapter<VoipOnlineUsersAdapter.VoipOnlineUsersViewHolder> {

    private final List<UserVoip> userList;
    /**
     * Used at bind time for resources, Picasso and name lookup, so it must outlive the list's use
     * of the adapter.
     */
    private Context context;

    public class VoipOnlineUsersViewHolder extends RecyclerView.ViewHolder {

        public VoipOnlineUsersViewHolder(View view) {
            super(view);

            usersAvatar = (AvatarImageView) view.findViewById(R.id.voip_online_user_item_icon);
            usersName = (TextView) view.findViewById(R.id.voip_online_user_item_name);
        }

        AvatarImageView usersAvatar;
        TextView usersName;
    }

    public VoipOnlineUsersAdapter (List<UserVoip> userList, Context context) {

        this.userList = userList;
        this.context = context;
    }

    @Override
    public VoipOnlineUsersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context cont = parent.getContext();
        int layoutIdForListItem = R.layout.voip_online_user_item;
        LayoutInflater inflater = LayoutInflater.from(cont);
        // RecyclerView attaches the row itself, and the parent is passed so the root's layout
        // params resolve.
        boolean shouldAttachToParentImmediately = false;

        View view = inflater.inflate(layoutIdForListItem, parent, shouldAttachToParentImmediately);
        VoipOnlineUsersViewHolder viewHolder = new VoipOnlineUsersViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(VoipOnlineUsersViewHolder holder, int position) {

        getUsersAvatar(userList.get(position).getUserName(), holder.usersAvatar);
        holder.usersName.setText(FindUserNameFromUserID.getUserNameFromUserID(userList.get(position).getUserName(), context));
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    private void getUsersAvatar(String UserID, AvatarImageView avatarImageView) {

        try {
            // The circle shape is set on every bind, so a recycled avatar view always draws it.
            avatarImageView.setDrawAvailabilityShape("circle");

            Resources r = context.getResources();

            // Converts 50 dp to pixels for the display's density, e.g. 100 px at density 2.0; this
            // becomes both the width and height of the requested photo.
            int px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 50,
                    r.getDisplayMetrics()
            );

            // A null, empty or single-space id loads the bundled default picture instead of making
            // a network request.
            if (UserID == null || UserID.equals("") || UserID.equals(" ")) {

                Picasso.with(context)
                        .load(R.drawable.default_profile_picture)
                        .into(avatarImageView);
            }
            else {

                // The same id is passed as the first two arguments of getPhotoUrl.
                String queryUrl = RestApi.getInstance().getPhotoUrl(UserID, UserID, px, px);
                Picasso.with(context)
                        .load(queryUrl)
                        .into(avatarImageView);
            }
        }
        catch (Exception e) {
            // Any exception while setting up the load is printed and swallowed, so binding carries
            // on and the row still gets its name.
            e.printStackTrace();
        }

    }
}
