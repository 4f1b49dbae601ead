/*
 * Neutral-button handler for an alert: on a click it passes its option and alert to
 * owner.handler.onTransition; the dialog and button index go unused.
 */
package javax.ui;

import android.content.DialogInterface;

class NeutralClickListener implements DialogInterface.OnClickListener {
    final AlertDisplayable owner;
    final ChoiceOption command;

    NeutralClickListener(AlertDisplayable owner, ChoiceOption command) {
	this.owner = owner;
	this.command = command;
    }
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
	owner.handler.onTransition(this.command, this.owner);
    }
}
