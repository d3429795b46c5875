/*
 * Uses MessageAdapter as is; outbox rows show their receivers instead of the sender.
 */
package com.velrovia.standby_vanilla.adapters;

import android.content.Context;

import com.velrovia.standby_vanilla.model.Message;

import java.util.List;

public class OutboxAdapter extends MessageAdapter {

	public OutboxAdapter(Context ctx){
		super(ctx);
	}

	public OutboxAdapter(Context ctx, List<Message> objects){
		super(ctx, objects);
	}

}
