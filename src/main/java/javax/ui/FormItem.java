/*
 * Abstract form entry holding an optional label; a subclass supplies its view, and Form attaches
 * it to the host and layout before placing that view.
 */
package javax.ui;

import android.view.View;
import android.view.ViewGroup;

import javax.a.host.ActivityHost;

public abstract class FormItem {
	private String label;

	protected FormItem () {
	}

	protected FormItem (final String label) {
		this.label = label;
	}

	public abstract View getView ();

	public void setLabel (final String label) {
		this.label = label;
	}

	public abstract void attach (ActivityHost context, ViewGroup group);

	public String getLabel () {
		return this.label;
	}
}
