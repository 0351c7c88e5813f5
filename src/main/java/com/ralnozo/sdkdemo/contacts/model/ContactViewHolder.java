/*
 * Caches the child views of one contact list row and fills them from a ContactRecord. The row
 * shows an avatar circle with a short form of the name, the name, the number, and an alphabet
 * header. The header appears only when this row's letter differs from the previous row's, so it
 * shows up only where the letter changes.
 */
package com.ralnozo.sdkdemo.contacts.model;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.contacts.view.CircleView;

public class ContactViewHolder {
	private TextView alphaText;
	private LinearLayout alphaLayout;
	private TextView nameText;
	private TextView numberText;
	private CircleView avatarView;
	
	private Context context;
	
	public ContactViewHolder(Context context, View view){
		this.context = context;
		findViews(view);
	}
	
	private void findViews(View view) {
		alphaText = (TextView) view.findViewById(R.id.alpha);
		alphaLayout = (LinearLayout) view.findViewById(R.id.alpha_linearLayout);
		nameText = (TextView) view.findViewById(R.id.name);
		numberText = (TextView) view.findViewById(R.id.number);
		avatarView = (CircleView) view.findViewById(R.id.qcb);
	}
	
	public void bind(ContactRecord record, String alpha, String last) {
		try {
			String name = record.getName();
			String ivName = name;
			// Names of three or more characters are cut to their last two, e.g. "abcd" shows "cd",
			// while one- and two-character names are shown whole.
			if(name.length() >= 3){
				ivName = name.substring(name.length() - 2, name.length());
			}
			avatarView.setText(ivName);
			// CircleView overrides setBackgroundColor to recolour only its circle paint, so this
			// tints the circle, not the view's background.
			avatarView.setBackgroundColor(context.getResources().getColor(R.color.blue));
			avatarView.invalidate();
			
			nameText.setText(record.getName());
			// alpha is this row's section letter and last is the previous row's, e.g. "B" after
			// "A" shows the header while "B" after "B" hides it.
			if (!alpha.equals(last)) {
				alphaLayout.setVisibility(View.VISIBLE);
				alphaText.setText(alpha);
			} else {
				alphaLayout.setVisibility(View.GONE);
			}
			
			numberText.setText(record.getNumber());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
