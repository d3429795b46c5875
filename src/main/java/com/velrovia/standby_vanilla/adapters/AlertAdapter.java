package com.velrovia.standby_vanilla.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.backend_entities.dialog.Answer;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.common.ModelListAdapter;
import com.velrovia.standby_vanilla.util.DateFormatter;
import com.velrovia.standby_vanilla.util.L;

import java.util.Date;
import java.util.List;

/**
 * Shows questions as alerts with zero, one or two answer buttons. The adapter itself handles
 * clicks on those buttons.
 */
public class AlertAdapter extends ModelListAdapter<Question> implements View.OnClickListener
{

	public AlertAdapter(Context ctx)
	{
		super(ctx);
	}

	public AlertAdapter(Context ctx, List<Question> alerts)
	{
		super(ctx, alerts);
	}
	
	/***
	 * Enum to differentiate between Alerts with no answer(notifications),
	 * Alerts with one answer (ack) and Alerts with 2 answers (confirm) 
	 */
	public enum AlertTypes
	{
		/**
		 * The ordinals 0, 1 and 2 match the number of answers, which getFromOrdinal relies on.
		 */
		NOTIFICATION, ONE_ANSWER, TWO_ANSWERS;
		
		/***
		 * Gets the enum value by ordinal
		 */
		public static AlertTypes getFromOrdinal(int ordinal)
		{
			// Any other count, such as 3 answers, falls back to NOTIFICATION.
			if(ordinal < 0 || ordinal >= AlertTypes.values().length)
				return AlertTypes.NOTIFICATION;
			
			return AlertTypes.values()[ordinal];
		}
	}

	static class ViewHolder
	{
		Button	btnSingle;
		Button	btnYes;
		Button	btnNo;
		TextView 	alertText;
		TextView 	alertDate;
		View		buttonsHidden;
		View		buttonsShown;
	};
	
	/** Callback to call once a user responded to a question */
	 public interface AnswerButtonClickListener {
		 public void onAnswerButtonClick(Button btn, Question question, Answer answer);
	 }
	 
	 public AnswerButtonClickListener answerButtonClickListener;

	 /**
	  * Sets the callback that'll be called once a user clicks an answer button
	  */
	 public void setOnAnswerButtonClickListener(AnswerButtonClickListener answerButtonClickListener) {
		 this.answerButtonClickListener = answerButtonClickListener;
	 }

	/**
	 * Returns 0, 1 or 2. Like getView, this treats null getAnswers() as a notification.
	 */
	@Override
	public int getItemViewType(int position)
	{
		//get the alert object
		Question alert = getItem(position);
		
		if(alert.getAnswers() == null)
			return AlertTypes.NOTIFICATION.ordinal();
		
		//compare it's number of answers with the enum
		return alert.getAnswers().size() == 1 ? AlertTypes.ONE_ANSWER.ordinal() : (alert.getAnswers().size() == 2 ? AlertTypes.TWO_ANSWERS.ordinal() : AlertTypes.NOTIFICATION.ordinal());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = newView(getContext());
			holder = (ViewHolder) convertView.getTag();
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		final Question item = getItem(position);
		long now = System.currentTimeMillis();

		long creationTime = item.getCreationTime();
		//check if the alert is new (not older then 15 minutes)
		boolean isNew = ((now - creationTime) < (1000 * 60 * 15));
		
		holder.alertText.setText(item.getQuestionText());
		holder.alertDate.setText(DateFormatter.formatDateTime(getContext(), new Date(creationTime)));
		
		//get the enum according to the number of answers, or set to NOTIFICATION if there are none
		AlertTypes type = AlertTypes.NOTIFICATION;
		
		if(item.getAnswers() != null)
			type = AlertTypes.getFromOrdinal(item.getAnswers().size());		
		
		//reset texts as we recycled views
		holder.btnSingle.setText("");
		holder.btnYes.setText("");
		holder.btnNo.setText("");		

		//set the position of the question in the tag, so we know which methods to call
		//once user presses a button
		holder.btnSingle.setTag(position);
		holder.btnYes.setTag(position);
		holder.btnNo.setTag(position);
		
		//make sure we set the correct states of the buttons and labels
		switch(type)
		{
			case ONE_ANSWER:
				holder.btnSingle.setVisibility(View.VISIBLE);
				holder.btnSingle.setText(item.getAnswers().get(0).getAnswerText());
				holder.btnYes.setVisibility(View.GONE);
				holder.btnNo.setVisibility(View.GONE);
				break;
			case TWO_ANSWERS:
				holder.btnSingle.setVisibility(View.GONE);
				holder.btnYes.setVisibility(View.VISIBLE);
				// With two answers, "yes" shows answer 1 and "no" shows answer 0. onClick uses the
				// same mapping.
				holder.btnYes.setText(item.getAnswers().get(1).getAnswerText());
				holder.btnNo.setVisibility(View.VISIBLE);
				holder.btnNo.setText(item.getAnswers().get(0).getAnswerText());
				break;
			default:
				holder.btnSingle.setVisibility(View.GONE);
				holder.btnYes.setVisibility(View.GONE);
				holder.btnNo.setVisibility(View.GONE);
				break;
		}
		
		//set background color depending on question state (read, unread)
		//change the color if the state of this alert is set to read
		if(item.getState() != null && !item.getState().equals(Question.STATE.NEW))
			convertView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.item_background));
		else
			convertView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.item_background_unread));
		
		//check if a response is marked in the metadata
		boolean hasResponded = false;
		// Only the presence of the key matters. Its value is not read.
		if(item.getMetadata() != null && item.getMetadata().containsKey("responded"))
			hasResponded = true;		
		
		// Buttons show only for alerts younger than 15 minutes with no response. Older or answered
		// alerts show the hidden panel, and notifications show neither.
		if(isNew && !hasResponded)
		{
			//show buttons
			holder.buttonsHidden.setVisibility(View.GONE);
			holder.buttonsShown.setVisibility(View.VISIBLE);
		}
		else
		{
			if(type == AlertTypes.NOTIFICATION)
			{
				//gone
				holder.buttonsHidden.setVisibility(View.GONE);
				holder.buttonsShown.setVisibility(View.GONE);
			}
			else
			{
				//hidden
				holder.buttonsHidden.setVisibility(View.VISIBLE);
				holder.buttonsShown.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	@Override
	public void onClick(View v)
	{
		if(!(v instanceof Button) || ((
		v.getId() 	!= R.id.message_alert_item_btn_no &&
				v.getId() 	!= R.id.message_alert_item_btn_yes &&
				v.getId() 	!= R.id.message_alert_item_btn_single)))
		{
			L.e("The clicked View doesn't have all the necessary stuff we need to identify the button!");
		}
		//get the question back, using tag
		Question question = getItem((int)v.getTag());
		Answer ans = null;
		
		//set the answer
		switch(v.getId())
		{
			case R.id.message_alert_item_btn_no:
				ans = question.getAnswers().get(0);
				break;
			case R.id.message_alert_item_btn_yes:
				ans = question.getAnswers().get(1);
				break;
			case R.id.message_alert_item_btn_single:
				ans = question.getAnswers().get(0);
				break;
		}
		
		// With no listener set, the click has no further effect.
		if(answerButtonClickListener != null) {
			answerButtonClickListener.onAnswerButtonClick((Button)v, question, ans);
		}
	}

	private View newView(Context ctx)
	{
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View convertView = inflater.inflate(R.layout.message_alert_list_item, null);
		ViewHolder holder = new ViewHolder();

		holder.buttonsHidden = convertView.findViewById(R.id.message_alert_buttons_hidden);
		holder.buttonsShown = convertView.findViewById(R.id.message_alert_buttons_shown);
		holder.alertDate = (TextView) convertView.findViewById(R.id.alert_list_item_label_date);
		holder.alertText = (TextView) convertView.findViewById(R.id.message_alert_item_lbl);		
		holder.btnSingle = (Button) convertView.findViewById(R.id.message_alert_item_btn_single);
		holder.btnYes = (Button) convertView.findViewById(R.id.message_alert_item_btn_yes);
		holder.btnNo = (Button) convertView.findViewById(R.id.message_alert_item_btn_no);
		
		//set onclick receivers to these buttons
		holder.btnSingle.setOnClickListener(this);
		holder.btnYes.setOnClickListener(this);		
		holder.btnNo.setOnClickListener(this);
		
		convertView.setTag(holder);

		return convertView;
	}
	
}
