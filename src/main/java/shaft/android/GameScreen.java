/*
 * Empty final class whose Class object the activity reports as its main class.
 */
package shaft.android;

public final class GameScreen {
}
