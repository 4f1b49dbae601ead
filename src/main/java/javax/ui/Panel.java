/*
 * Base for screens: holds the command items, a ScreenCallback handler, and the ScreenManager
 * surface the items are bound to. Adding an item binds it at once when a surface is set, and
 * setSurface unbinds everything from the old surface before binding to the new one. Subclasses
 * provide the Android view and show it under an ActivityHost. Width, height and visibility read
 * shared static state from GameActivity.
 */
package javax.ui;

import android.view.View;

import com.tordetix.android.GameActivity;

import java.util.Vector;

import javax.a.host.ActivityHost;

/**
 * Contains a collection of screen items.
 */
public abstract class Panel {
	protected ScreenManager surface;
	protected ScreenCallback handler;
	/**
	 * Vector of ChoiceOption objects; Form turns each one into a button when it builds its command
	 * table.
	 */
	Vector items = new Vector();
	Panel parent;
	
	private void unbindItem (final ChoiceOption item, final ScreenManager screen) {
	}

	private void bindItem (final ChoiceOption item, final ScreenManager screen) {
	}

	private void unbindAll (final ScreenManager screen) {
		final int count = this.items.size();
		for (int i = 0; i < count; i++) {
			final ChoiceOption item = (ChoiceOption) this.items.elementAt(i);
			this.unbindItem(item, screen);
		}
	}

	/**
	 * Add button to the menu.
	 */
	public void addItem (final ChoiceOption item) {
		this.items.addElement(item);
		if (this.surface != null) {
			this.bindItem(item, this.surface);
		}
	}

	/**
	 * Set menu handler.
	 */
	public void setHandler (final ScreenCallback listener) {
		this.handler = listener;
	}

	public abstract View getView ();

	/**
	 * Sets the surface on which this
	 * <code>Panel</code> is displayed.
	 */
	public void setSurface (final ScreenManager screen) {
		// The old surface is unbound first, so no item stays bound to two surfaces; passing null
		// just detaches the panel.
		if (this.surface != null) {
			this.unbindAll(this.surface);
		}
		this.surface = screen;
		if (screen != null) {
			this.bindAll(screen);
		}
	}

	public abstract void show (ActivityHost parent);

	public void bindAll (final ScreenManager surface) {
		final int count = this.items.size();
		for (int i = 0; i < count; i++) {
			final ChoiceOption item = (ChoiceOption) this.items.elementAt(i);
			this.bindItem(item, surface);
		}
	}

	/**
	 * Get list of items on menu.
	 */
	public Vector getItems () {
		// Returns the live vector, so callers' changes show up in the next command table a Form
		// builds.
		return this.items;
	}

	/**
	 * Get menu handler.
	 */
	public ScreenCallback getHandler () {
		return this.handler;
	}
	
	public int getWidth () {
		return GameActivity.screenWidth;
	}
	
	public int getHeight () {
		// For SDK version strings "11" and "12", 50 is subtracted from the shared static
		// GameActivity.screenHeight itself before it is returned.
		if(GameActivity.getSdkVersion() != null) {
			if(GameActivity.getSdkVersion().equals("11")
					|| GameActivity.getSdkVersion().equals("12")) {
				GameActivity.screenHeight -= 50;
			}
		}
		return GameActivity.screenHeight;
	}
	
	public boolean isShowing() {
		// Requires a set surface, a view that Android reports as shown, and an active
		// GameActivity.
		if(surface != null && getView().isShown() && GameActivity.active) {
			return true;
		} else {
			return false;
		}
	}
}
