/*
 * Shows each header string in its own refill_layout_row, with a period appended ("Refill" becomes
 * "Refill.") and the Arial font from the app's assets.
 */
package com.welretec.shirecares;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class RefillAdapter extends ArrayAdapter<String>{
	private final Context context;
	private final ArrayList<String> headers;
	public RefillAdapter(Context context, ArrayList<String> headers) {
		super(context, R.layout.refill_layout_row, headers);
		this.context	= context;
		this.headers	=headers;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater	= (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is not reused, so each call inflates a new row view.
		View rowView	= inflater.inflate(R.layout.refill_layout_row, parent, false);
		TextView refillRowHeader	= (TextView)rowView.findViewById(R.id.refill_row_header);
		refillRowHeader.setText(headers.get(position)+".");
		// The font is loaded from assets again on every getView call.
		Typeface typeFace	= Typeface.createFromAsset(refillRowHeader.getContext().getAssets(), "fonts/arial.ttf");
		refillRowHeader.setTypeface(typeFace);
		return rowView;
	}
}
