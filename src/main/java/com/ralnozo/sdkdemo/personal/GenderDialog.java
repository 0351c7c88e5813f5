/*
 * Shows a two-option gender picker styled by R.style.GenderDialog, highlighting the value passed
 * in and reporting a tap to a GenderSelectListener before closing. The constructor stores the
 * starting value, onCreate inflates the layout and wires both rows, and each row's click handler
 * sets the value, calls the listener, then dismisses.
 */
package com.ralnozo.sdkdemo.personal;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnozo.sdkdemo.R;

public class GenderDialog extends Dialog {

	private GenderSelectListener genderListener;
	private RelativeLayout maleLayout;
	private ImageView maleImage;
	private RelativeLayout femaleLayout;
	private ImageView femaleImage;
	/**
	 * Current selection, 0 for female and 1 for male; any other value leaves both images with the
	 * layout's own backgrounds.
	 */
	private int gender;

	public GenderDialog(Context context, int gender, GenderSelectListener listener) {
		super(context, R.style.GenderDialog);
		this.gender = gender;
		this.genderListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gender_dialog);
		initViews();
	}

	private void initViews() {

		maleLayout = (RelativeLayout) findViewById(R.id.male_relativelayout);
		maleLayout.setOnClickListener(maleClickListener);
		maleImage = (ImageView) findViewById(R.id.male_show_image);
		femaleLayout = (RelativeLayout) findViewById(R.id.female_relativelayout);
		femaleLayout.setOnClickListener(femaleClickListener);
		femaleImage = (ImageView) findViewById(R.id.female_show_image);

		// 0 = female, 1 = male
		if (gender == 0) {
			maleImage.setBackgroundResource(R.drawable.gender_unselect);
			femaleImage.setBackgroundResource(R.drawable.gender_select);
		} else if (gender == 1) {
			maleImage.setBackgroundResource(R.drawable.gender_select);
			femaleImage.setBackgroundResource(R.drawable.gender_unselect);
		}
	}

	private View.OnClickListener maleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The listener runs before dismiss, so if it throws, or is null, the exception is
			// printed and the dialog stays open.
			try {
				gender = 1;
				genderListener.onGenderSelected(gender);
				GenderDialog.this.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener femaleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			try {
				gender = 0;
				genderListener.onGenderSelected(gender);
				GenderDialog.this.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

}
