/*
 * Gives GroupView a vertical LinearLayout holding one CheckBox per option, so each option toggles
 * independently and any number can be selected at once.
 */
package com.tordetix.android.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import javax.ui.Picture;

/**
 * A multiple choice: a check box per option, each selected on its own.
 */
public class CheckGroupView extends GroupView {

	public CheckGroupView(String label, String[] options, Picture[] images) {
		super(label, options, images);
	}

	protected ViewGroup createGroup(Context context) {
		LinearLayout group = new LinearLayout(context);
		// Stacks the check boxes top to bottom.
		group.setOrientation(LinearLayout.VERTICAL);
		return group;
	}

	protected CompoundButton createButton(Context context) {
		return new CheckBox(context);
	}
}
