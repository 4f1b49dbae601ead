/*
 * Positive-button handler that reports its bound option and alert through
 * owner.handler.onTransition when clicked, whatever the button index.
 */
package javax.ui;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
    PositiveClickListener(AlertDisplayable owner, ChoiceOption command) {
	this.owner = owner;
	this.command = command;
    }
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
	this.owner.handler.onTransition(this.command, this.owner);
    }
    final AlertDisplayable owner;
    final ChoiceOption command;
}
