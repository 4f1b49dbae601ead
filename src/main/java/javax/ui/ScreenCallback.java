/*
 * Receives the ChoiceOption and target Panel for a screen transition.
 */
package javax.ui;

public interface ScreenCallback {
  void onTransition(ChoiceOption route, Panel screen);
}
