package com.tordetix.android.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import javax.a.host.ActivityHost;
import javax.ui.ChoiceModel;
import javax.ui.Picture;

/**
 * The Android view of a ChoiceItem: its label over one button per option. The states are kept
 * here, so they can be set and read before and after the views exist.
 */
public abstract class GroupView implements ChoiceModel, Runnable, CompoundButton.OnCheckedChangeListener {
	private String label;
	private String[] options;
	private Picture[] images;
	private boolean[] states;
	private CompoundButton[] buttons;
	private ActivityHost owner;
	private View view;

	protected GroupView(String label, String[] options, Picture[] images) {
		this.label = label;
		this.options = options;
		this.images = images;
		this.states = new boolean[options.length];
	}

	/** The group that holds the buttons. */
	protected abstract ViewGroup createGroup(Context context);

	protected abstract CompoundButton createButton(Context context);

	public int getCount() {
		return options.length;
	}

	/**
	 * Fills flags with the option states and returns how many are selected.
	 */
	public int pickIndex(boolean[] flags) {
		int selected = 0;
		for (int i = 0; i < states.length; i++) {
			flags[i] = states[i];
			if (states[i]) {
				selected++;
			}
		}
		return selected;
	}

	/**
	 * The index of the first selected option, or -1.
	 */
	public int getState() {
		for (int i = 0; i < states.length; i++) {
			if (states[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Once the views exist, they take the states on the UI thread.
	 */
	public void setStates(boolean[] flags) {
		System.arraycopy(flags, 0, states, 0, states.length);
		if (buttons != null) {
			owner.getHandler().post(this);
		}
	}

	public View getView() {
		return view;
	}

	public void attach(ActivityHost owner, ViewGroup parent) {
		this.owner = owner;
		Context context = owner.getActivity();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView labelView = new TextView(context);
		labelView.setText(label);
		ActivityHost.scheduler.styleText(labelView);
		layout.addView(labelView);
		ViewGroup group = createGroup(context);
		buttons = new CompoundButton[options.length];
		for (int i = 0; i < options.length; i++) {
			buttons[i] = createButton(context);
			buttons[i].setId(i + 1);
			buttons[i].setText(options[i]);
			ActivityHost.scheduler.styleText(buttons[i]);
			if (images != null && images[i] != null) {
				buttons[i].setCompoundDrawablesWithIntrinsicBounds(
						new BitmapDrawable(context.getResources(), images[i].getBitmap()), null, null, null);
			}
			group.addView(buttons[i]);
		}
		run();
		for (int i = 0; i < options.length; i++) {
			buttons[i].setOnCheckedChangeListener(this);
		}
		layout.addView(group);
		view = layout;
	}

	public void run() {
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setChecked(states[i]);
		}
	}

	public void onCheckedChanged(CompoundButton button, boolean checked) {
		states[button.getId() - 1] = checked;
	}
}
