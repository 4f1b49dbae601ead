package com.tordetix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

import com.tordetix.android.PortActivity;
import com.tordetix.android.PortTestRunner;
import com.tordetix.engine.core.GameCallbacks;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;

import java.lang.reflect.Proxy;

import javax.ui.Form;
import javax.ui.ScreenManager;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PortTestRunner.class)
public class TextInputNodeTest {
	PortActivity.Host host;

	/** Opens the node's form as command 8372 does, the field showing the node's text, types and presses. */
	EditText type(TextInputNode node, String text, String button) {
		node.showDialog();
		shadowOf(Looper.getMainLooper()).idle();
		Form form = (Form) GameCanvas.session.getCurrentScreen();
		EditText edit = PortActivity.find(form.getView(), EditText.class, null);
		assertEquals(node.getText(), edit.getText().toString());
		shadowOf(host.getActivity()).setCurrentFocus(edit);
		edit.setText(text);
		PortActivity.find(form.getView(), Button.class, button).performClick();
		return edit;
	}

	@Test
	public void aTextInputNodeOpensTheFormAndTheTypedTextComesBack() {
		host = PortActivity.start();
		GameCanvas.session = ScreenManager.forActivity(host);
		GameLoop game = new GameLoop((GameCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { GameCallbacks.class }, (proxy, method, args) -> null));
		GameCanvas.session.navigateTo(game);
		TextInputNode node = new TextInputNode(null, new int[70], "name", false);
		node.setBounds(0, 0, 200, 40);
		// a line break inside a coloured section still gives two lines
		node.setText("<cff0000>a\nb</c>");
		assertEquals(2, node.lines.length);
		node.setText("old");

		// confirmed: the text and state 2 reach the node, and the game comes back
		EditText edit = type(node, "hero", "确认");
		assertEquals("hero", node.getText());
		assertEquals(2, node.attributes[50]);
		assertSame(game, GameCanvas.session.getCurrentScreen());
		assertEquals(0, edit.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// going back keeps the text, with state 3
		edit = type(node, "other", "返回");
		assertEquals("hero", node.getText());
		assertEquals(3, node.attributes[50]);
		assertSame(game, GameCanvas.session.getCurrentScreen());

		// a password node asks through a password field
		edit = type(new TextInputNode(null, new int[70], "secret", true), "abc", "确认");
		assertTrue((edit.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
	}
}
