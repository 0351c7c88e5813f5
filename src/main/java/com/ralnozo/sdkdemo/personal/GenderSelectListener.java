/*
 * Callback for the value chosen in GenderDialog: 0 female, 1 male.
 */
package com.ralnozo.sdkdemo.personal;

public interface GenderSelectListener {

	public void onGenderSelected(int gender);
}
