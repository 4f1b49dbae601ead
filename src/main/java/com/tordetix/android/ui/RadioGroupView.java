package com.tordetix.android.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import javax.ui.Picture;

/**
 * An exclusive choice: radio buttons in one group, of which one at a time is selected.
 */
public class RadioGroupView extends GroupView {

	public RadioGroupView(String label, String[] options, Picture[] images) {
		super(label, options, images);
	}

	protected ViewGroup createGroup(Context context) {
		return new RadioGroup(context);
	}

	protected CompoundButton createButton(Context context) {
		return new RadioButton(context);
	}
}
