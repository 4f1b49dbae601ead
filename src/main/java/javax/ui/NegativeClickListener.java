/*
 * Negative-button handler: a click forwards its stored option and owning alert to the owner's
 * handler through onTransition, ignoring the reported button index.
 */
package javax.ui;

import android.content.DialogInterface;

    class NegativeClickListener implements DialogInterface.OnClickListener {
	final AlertDisplayable owner;
	final ChoiceOption command;

	NegativeClickListener(AlertDisplayable owner, ChoiceOption command) {
	    this.owner = owner;
	    this.command = command;
	}
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
	    owner.handler.onTransition(this.command, this.owner);
	}
    }
