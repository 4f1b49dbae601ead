/*
 * Click listener that forwards its bound option and form to the form's handler through
 * onTransition, with no checks of its own.
 */
package javax.ui;

import android.view.View;

class ItemClickListener implements View.OnClickListener{
	final Form form;
	final ChoiceOption item;

	ItemClickListener(final Form form, final ChoiceOption item) {
		this.form = form;
		this.item = item;
	}

	@Override
	public void onClick(final View v) {
		form.handler.onTransition(item, form);
	}

}
