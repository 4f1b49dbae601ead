/*
 * Wraps an AlertDialog.Builder: the constructor sets the title, message and icon when each is
 * non-null, addItem records each option in count order and binds it to a dialog button, and show
 * builds the dialog that getDialog then returns (null until show runs).
 */
package javax.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import javax.a.host.ActivityHost;

public class AlertDisplayable extends ItemPanel {
    private String title;
    private String message;
    private Picture icon;
    private long timeout = 3000;
    private Thread creatorThread = Thread.currentThread();
    private Tag listener;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    public AlertDisplayable(String title, String message, Picture icon, Tag listener) {
		this.title = title;
		this.message = message;
		this.icon = icon;
		this.listener = listener;
		builder = new AlertDialog.Builder(ActivityHost.activity);
		if (this.title != null)
		    builder.setTitle(this.title);
		if (this.message != null)
	 	    builder.setMessage(this.message);
		if (this.icon != null)
		    builder.setIcon(new BitmapDrawable(this.icon.getBitmap()));

		builder.setCancelable(true);
    }

    @Override
    public View getView() {
    	return null;
    }

    public void setTimeout(long millis) {
		timeout = millis;
    }

    @Override
    public void addItem(ChoiceOption command) {
		// keep the items ordered by count
		boolean added = false;
		// Inserts before the first item with a larger count, so ties keep their arrival order:
		// counts 1,3 plus a new 3 become 1,3,3.
		for (int q = 0; q < items.size(); q++)
		    if (((ChoiceOption)items.elementAt(q)).getCount() > command.getCount()) {
				items.insertElementAt(command, q);
				added = true;
				break;
			}
		if (added == false)
		    items.addElement(command);

		// Indices 1–3 go to the negative button and 9 to the neutral one; a second option for the
		// same slot replaces the earlier label and listener.
		switch (command.getIndex()) {
			case 1:
			case 2:
			case 3:
				builder.setNegativeButton(command.getLabel(), new NegativeClickListener(this, command));
				break;
			case 9:
				builder.setNeutralButton(command.getLabel(), new NeutralClickListener(this, command));
				break;
			default:
				builder.setPositiveButton(command.getLabel(), new PositiveClickListener(this, command));
		}
    }

    @Override
    public void show(ActivityHost handler) {	
		dialog = builder.create();
		// Made non-cancelable here, overriding the builder setting.
		dialog.setCancelable(false);
    }

	public  Dialog getDialog(){
	    return dialog;
	}
}
