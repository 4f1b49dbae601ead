package javax.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.tordetix.android.GameActivity;
import com.tordetix.android.PortActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tordetix.android.PortTestRunner;

@RunWith(PortTestRunner.class)
public class ScreenManagerTest {
	ChoiceOption pressed;
	Panel from;
	String typed;

	ScreenCallback callback(final TextFieldItem field) {
		return new ScreenCallback() {
			public void onTransition(ChoiceOption command, Panel screen) {
				pressed = command;
				from = screen;
				typed = field == null ? null : field.getText();
			}
		};
	}

	@Test
	public void aFormGivesTheTypedTextAndThePressedCommandToItsCallback() {
		PortActivity.Host host = PortActivity.start();
		Form form = new Form("Login");
		TextFieldItem name = new TextFieldItem("Name", "", 16, 0);
		form.addEntry(name);
		ChoiceItem side = new ChoiceItem("Side", 1, new String[] { "East", "West" }, null);
		form.addEntry(side);
		ChoiceItem pick = new ChoiceItem("Pick", 4, new String[] { "a", "b" }, null);
		form.addEntry(pick);
		ChoiceOption ok = new ChoiceOption("OK", 4, 0);
		ChoiceOption back = new ChoiceOption("返回", 2, 0);
		form.addItem(ok);
		form.addItem(back);
		form.setHandler(callback(name));
		ScreenManager manager = ScreenManager.forActivity(host);
		manager.navigateTo(form);
		assertSame(form, manager.getCurrentScreen());
		assertSame(manager.contentFrame, form.getView().getParent());

		// the player taps into the field and types
		EditText edit = PortActivity.find(form.getView(), EditText.class, null);
		shadowOf(host.getActivity()).setCurrentFocus(edit);
		edit.setText("hero");
		PortActivity.find(form.getView(), RadioButton.class, "West").performClick();
		PortActivity.find(form.getView(), Button.class, "OK").performClick();
		assertSame(ok, pressed);
		assertSame(form, from);
		assertEquals("hero", typed);
		boolean[] flags = new boolean[side.getCount()];
		assertEquals(1, side.pickIndex(flags));
		assertArrayEquals(new boolean[] { false, true }, flags);
		assertEquals(2, pick.getCount());

		// an entry replaced on the shown form takes the place of its view, under the title
		StringItem greeting = new StringItem("Name", "hero");
		form.setEntry(0, greeting);
		ViewGroup layout = (ViewGroup) greeting.getView().getParent();
		assertEquals(1, layout.indexOfChild(greeting.getView()));
		assertSame(null, PortActivity.find(form.getView(), EditText.class, null));

		// Back on a form fires its command labelled 返回
		GameActivity activity = (GameActivity) host.getActivity();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertSame(back, pressed);

		// back on the game's canvas, the keyboard of the form is put away
		GameViewTest.Canvas canvas = new GameViewTest.Canvas();
		manager.navigateTo(canvas);
		assertSame(canvas, activity.currentScreen);
	}

	@Test
	public void anAlertShowsAsADialogAndItsButtonsReachTheCallback() {
		PortActivity.Host host = PortActivity.start();
		AlertDisplayable alert = new AlertDisplayable("Notice", "Server closed", null, Tag.FOURTH);
		ChoiceOption confirm = new ChoiceOption("确认", 6, 0);
		ChoiceOption cancel = new ChoiceOption("取消", 3, 0);
		alert.addItem(confirm);
		alert.addItem(cancel);
		alert.setHandler(callback(null));
		ScreenManager.forActivity(host).navigateTo(alert);

		AlertDialog dialog = (AlertDialog) alert.getDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(confirm, pressed);
		assertSame(alert, from);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(cancel, pressed);
	}
}
