/*
 * Hooks a game loop drives: lifecycle notices, a per-frame update, pointer and size events decoded
 * from pending input, base and overlay painting, and access to the current screen.
 */
package com.tordetix.engine.core;

import com.tordetix.engine.GameScreen;

import javax.ui.Graphics;

public interface GameCallbacks {
	void onStart();

	void onPointerPressed(int i, int j);

	void paint(Graphics g);

	void onReady();

	void onSecondPointerPressed(int i, int j);

	void paintOverlay(Graphics g);

	void onUpdate();

	void onPointerReleased(int i, int j);

	GameScreen getCurrentScreen();

	void onSecondPointerReleased(int i, int j);

	void onPointerDragged(int i, int j);

	void onSizeChanged(int w, int h);
}
