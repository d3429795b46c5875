/*
 * Shows agenda entries from a database cursor as list rows, each with a date range, a state name
 * and a state icon. newView inflates a row and stores a ViewHolder in its tag, and bindView reads
 * that holder back and fills it from the cursor's current row, so every row passed to bindView
 * must come from newView. Rows whose end time has passed are drawn at half opacity.
 */
package com.velrovia.standby_vanilla.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.util.AgendaStates;
import com.velrovia.standby_vanilla.util.DateFormatter;
import com.nineoldandroids.view.ViewHelper;

import java.util.Date;

public class AgendaListAdapter extends CursorAdapter
{
    @SuppressWarnings("unused")
    private static final String TAG = AgendaListAdapter.class.getCanonicalName();

    protected Context mContext;

    public AgendaListAdapter(Context context)
    {
        // Starts with no cursor, so the list stays empty until a cursor is handed to the adapter;
        // that cursor must have start, end, value, repeat and _id columns.
        super(context, null, android.R.layout.simple_list_item_2);

        mContext = context;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.CursorAdapter#bindView(android.view.View,
     * android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(View row, Context context, Cursor cursor)
    {
        ViewHolder holder = (ViewHolder) row.getTag();

        // The start and end columns hold seconds, so they are scaled to milliseconds; for example
        // 90 becomes 90000 ms after the epoch.
        Date timeStart = new Date(cursor.getLong(cursor.getColumnIndex("start")) * 1000L);
        Date timeEnd = new Date(cursor.getLong(cursor.getColumnIndex("end")) * 1000L);
        AgendaStates.State state = AgendaStates.getStateByIndex(cursor.getInt(cursor.getColumnIndex("value")));
        int repeat = cursor.getInt(cursor.getColumnIndex("repeat"));

        String datetime = DateFormatter.formatDateTime(mContext, timeStart, timeEnd);
        // A repeat of 0 picks the one-time drawable, and any other value picks the weekly
        // drawable.
        int stateImageRes = repeat == 0 ? state.mDrawableOnceRes : state.mDrawableWeeklyRes;
        String stateName = mContext.getString(state.mNameRes);

        holder.stateImage.setBackgroundColor(context.getResources().getColor(state.mColorRes));
        // Only repeating entries show an icon. For repeat <= 0 the image is cleared, but the
        // view's minimum size is still taken from the drawable, so rows line up whether or not an
        // icon is shown.
        if (repeat > 0) {
            holder.stateImage.setImageResource(stateImageRes);
        } else {
            holder.stateImage.setImageDrawable(null);
            Drawable imageDrawable = context.getResources().getDrawable(stateImageRes);

            int minHeight = imageDrawable.getMinimumHeight();
            int minWidth = imageDrawable.getMinimumWidth();
            holder.stateImage.setMinimumWidth(minWidth);
            holder.stateImage.setMinimumHeight(minHeight);
        }
        holder.datetimeText.setText(Html.fromHtml("<b>" + datetime + "</b>"));
        holder.stateText.setText(Html.fromHtml("<i>" + stateName + "</i>"));

        // dim items in the past
        if (timeEnd.before(new Date())) {
            // Both branches set alpha because rows are recycled, and a reused dimmed row would
            // otherwise stay dim.
            ViewHelper.setAlpha(row, 0.5f);
        } else {
            ViewHelper.setAlpha(row, 1);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.CursorAdapter#newView(android.content.Context,
     * android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // Inflating against parent without attaching gives the row the parent's layout parameters;
        // the list attaches the row itself.
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.agenda_item, parent, false );
        ViewHolder holder = new ViewHolder();

        holder.stateImage = (ImageView) convertView.findViewById(R.id.agenda_item_occurrence);
        holder.datetimeText = (TextView) convertView.findViewById(R.id.agenda_item_datetime);
        holder.stateText = (TextView) convertView.findViewById(R.id.agenda_item_state);

        convertView.setTag(holder);

        return convertView;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.CursorAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position)
    {
        Cursor cursor = (Cursor) getItem(position);

        // getItem moves the cursor to position, so this reads that row's _id column, widened to
        // long.
        return cursor.getInt(cursor.getColumnIndex("_id"));
    }

    /**
     * ViewHolder - fast list views!
     *
     *
     */
    public class ViewHolder
    {
        ImageView stateImage;
        TextView   datetimeText;
        TextView   stateText;
    }
}
