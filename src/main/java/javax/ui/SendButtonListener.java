/*
 * Command-button listener for Form: it passes its option to the form's handler through
 * onTransition, except on the chat-send form, where the button with the send label is ignored
 * while the first entry's text is null or empty.
 */
package javax.ui;

import android.view.View;

class SendButtonListener implements View.OnClickListener {
	final Form form;
	final ChoiceOption item;

	SendButtonListener(final Form form, final ChoiceOption item) {
		this.form = form;
		this.item = item;
	}

	@Override
	public void onClick(final View v) {
		boolean shouldSend = true;
		
		// an empty chat message is not sent
		if("发送聊天".equals(form.title)) {
			if("发送".equals(item.getLabel())) {
				// Assumes entry 0 of the chat-send form is a TextFieldItem; any other entry type
				// there would make this cast throw.
				final TextFieldItem ref = (TextFieldItem)form.entries.get(0);
				final String tmp = ref.getText();
				if(tmp != null && tmp.length() != 0) {
				} else {
					shouldSend = false;
				}
			}
		}
		if(shouldSend) {
			form.handler.onTransition(item, form);
		}
	}
}
