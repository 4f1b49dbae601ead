/*
 * Builds and maintains an Android view tree for a titled form: a scroll view holding a vertical
 * layout with the title, one view per non-null entry, and a button table that stays last. Entries
 * can be added, inserted or replaced before or after display. Until show runs with a host, only
 * the entry list changes; show then attaches each entry and builds the views. Commands come from
 * the inherited items vector and become buttons in rows of three that click through
 * SendButtonListener. A text field's own button is wired to ItemClickListener, and both listeners
 * end in the handler's onTransition.
 */
package javax.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import javax.a.host.ActivityHost;

/**
 * A scrolling panel with a title, a list of form items and a table of
 * command buttons.
 */
public class Form extends ItemPanel {
	/**
	 * Also compared by buildTable and SendButtonListener to switch on chat-form behaviour, so
	 * changing it changes button layout and send checks.
	 */
	String title;
	/**
	 * Holds FormItem objects in display order and may contain nulls, which keep their position but
	 * get no view. It is package-visible because SendButtonListener reads entry 0.
	 */
	List entries = new ArrayList();

	/**
	 * Null until the first show, which also creates scroll, layout and table, so every method uses
	 * a non-null context to mean that the views exist.
	 */
	private ActivityHost context;
	private TextView titleView;
	private ScrollView scroll;
	private TableLayout table;
	private LinearLayout layout;

	public Form (final String title) {
		this.title = title;
		this.titleView = new TextView(ActivityHost.activity);
		this.titleView.setGravity(Gravity.CENTER_HORIZONTAL);
		ActivityHost.scheduler.styleText(this.titleView);
		this.titleView.setPadding(0, 0, 0, 5);
	}

	/**
	 * Creates the command table, appends it to the end of layout and fills it with one button per
	 * ChoiceOption in items. It must run after show has set context and layout, and again whenever
	 * layout is cleared.
	 */
	private void buildTable () {
		this.context.getTaskRunner();
		this.table = new TableLayout(ActivityHost.activity);
		this.table.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		this.table.setPadding(0, TextStyle.createDefault().getLineHeight(), 0,
				0);
		this.table.setStretchAllColumns(true);
		this.layout.addView(this.table);

		// For example, 5 items give 5 % 3 = 2, so 5 / 3 + 1 = 2 rows: the first holds buttons 0 to
		// 2 and the second holds buttons 3 and 4.
		final int itemCount = this.items.size();
		final int moduloThree = itemCount % 3;
		TableRow[] rows;
		if (moduloThree == 0) {
			rows = new TableRow[itemCount / 3];
		} else {
			rows = new TableRow[(itemCount / 3) + 1];
		}
		TableRow row = null;

		for (int i = 0; i < itemCount; i++) {
			final ChoiceOption item = (ChoiceOption) this.items.elementAt(i);
			final Button button = new Button(this.context.getActivity());
			button.setText(item.getLabel());
			ActivityHost.scheduler.styleText(button);
			button.setOnClickListener(new SendButtonListener(this, item));

			// three buttons per row
			if (i % 3 == 0) {
				// A row is started at indices 0, 3, 6 and so on, so row always refers to the row
				// being filled when the button is added below.
				rows[0] = new TableRow(this.context.getActivity());
				row = rows[0];
				this.table.addView(row, new TableLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			// On the chat-send form, the button with this label gets two empty TextViews before
			// it, so it lands in the third of the stretched columns.
			if ("发送聊天".equals(this.title) && "返回".equals(item.getLabel())) {
				row.addView(new TextView(this.context.getActivity()));
				row.addView(new TextView(this.context.getActivity()));
				row.addView(button);
			} else {
				row.addView(button);
			}
		}
	}

	/**
	 * Returns the new entry's index, which also counts null entries. A null item only reserves a
	 * slot.
	 */
	public int addEntry (final FormItem item) {
		if (item != null && this.context != null) {
			item.attach(this.context, this.layout);
			// Inserting at the table's current position puts the entry view after the existing
			// entries and before the buttons.
			this.layout.addView(item.getView(), this.layout.indexOfChild(this.table));
		}
		this.entries.add(item);
		return this.entries.size() - 1;
	}

	@Override
	public View getView () {
		return this.scroll;
	}

	public FormItem getEntry (final int num) {
		return (FormItem) this.entries.get(num);
	}

	/**
	 * num may equal the size, which appends; for example, inserting C at 1 into [A, B] gives [A,
	 * C, B]. A null item leaves the list unchanged, because neither branch below runs.
	 */
	public void insertEntry (final int num, final FormItem item) {
		final int size = this.entries.size();
		if (num < 0 || num > size) {
			throw new IndexOutOfBoundsException(
					"item number is outside range of Form");
		} else {
			if (item != null && this.context != null) {
				// Rather than computing a view position, the whole layout is rebuilt from the
				// title and the new entry order.
				this.layout.removeAllViews();
				this.layout.addView(this.titleView);
				final List tempEntries = new ArrayList();
				tempEntries.addAll(this.entries.subList(0, num));
				tempEntries.add(item);
				item.attach(this.context, this.layout);
				tempEntries.addAll(this.entries.subList(num, size));
				this.entries = tempEntries;
				final int tempListSize = this.entries.size();
				for (int i = 0; i < tempListSize; i++) {
					if (this.entries.get(i) != null) {
						this.layout.addView(((FormItem) this.entries.get(i))
								.getView());
					}
				}
				// removeAllViews also dropped the table, so a new table with new buttons is built
				// from items.
				this.buildTable();
			}
			// Before show, only the list is spliced; the views are built later by show.
			if (item != null && this.context == null) {
				final List tempList = new ArrayList();
				tempList.addAll(this.entries.subList(0, num));
				tempList.add(item);
				tempList.addAll(this.entries.subList(num, size));
				this.entries = tempList;
			}
		}
	}

	/**
	 * Replaces the entry at num, and its view once the form is shown.
	 */
	public void setEntry (final int num, final FormItem item) {
		// List.set throws IndexOutOfBoundsException when num is not an existing index, before any
		// view is touched.
		final FormItem old = (FormItem) this.entries.set(num, item);
		if (this.context != null) {
			if (item != null) {
				item.attach(this.context, this.layout);
			}
			// The title occupies child 0, so the target position is 1 plus the non-null entries
			// before num. For [A, null, C], setEntry(1, X) gives 1 + 1 = 2, which puts X between A
			// and C.
			int index = 1;
			for (int i = 0; i < num; i++) {
				if (this.entries.get(i) != null) {
					index++;
				}
			}
			if (old != null) {
				// When an old view exists, its actual position overrides the counted one, and the
				// new view takes its place.
				index = this.layout.indexOfChild(old.getView());
				this.layout.removeViewAt(index);
			}
			if (item != null) {
				this.layout.addView(item.getView(), index);
			}
		}
	}

	@Override
	public void show (final ActivityHost parent) {
		// Views are built once; later calls only move focus back to the existing scroll view.
		if (this.scroll != null) {
			this.scroll.requestFocus();
		} else {
			parent.getTaskRunner();
			this.scroll = new ScrollView(ActivityHost.activity);
			this.scroll.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			// ARGB colour: mostly opaque black behind the form.
			this.scroll.setBackgroundColor(0xD0000000);
			this.layout = new LinearLayout(ActivityHost.activity);
			this.layout.setOrientation(LinearLayout.VERTICAL);
			this.layout.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			this.scroll.setFocusable(true);
			this.scroll.setFocusableInTouchMode(true);
			this.scroll.requestFocus();
			// context is set before any entry is attached, so calls made during and after this
			// build see the form as shown.
			this.context = parent;
			this.titleView.setText(this.title);
	
			this.scroll.addView(this.layout);
			this.layout.addView(this.titleView);
			for (int i = 0; i < this.entries.size(); i++) {
				final FormItem item = (FormItem) this.entries.get(i);
				if (item == null) {
					continue;
				}
				item.attach(parent, this.layout);
				final View view = item.getView();
				this.layout.addView(view);
				// A text field that has its own button gets a new ChoiceOption labelled with that
				// button's text, and the click goes to the handler like a command.
				if (item instanceof TextFieldItem) {
					if (((TextFieldItem) item).hasButton()) {
						final ChoiceOption newItem = new ChoiceOption(
								((TextFieldItem) item).getButton().getText()
										.toString(), 6, 0);
						((TextFieldItem) item).getButton().setOnClickListener(
								new ItemClickListener(this, newItem));
					}
				}
			}
			// The table is added after every entry view, which addEntry relies on when it inserts
			// before the table.
			this.buildTable();
		}
	}
}
