package shaft.scene;

import com.tordetix.engine.AppConfig;

/**
 * Gameplay settings on top of the base configuration, loaded from an
 * integer array.
 */
public class GameSettings extends AppConfig {
    public static int tileSize = 80;
    public static int nameShowDistance = 80;
    public static int targetRange = 160;
    public static int syncDistance = 20;
    public static int moveInterval = 2000;
    public static int[] directionPadBox = new int[4];
    public static boolean viewDraggable = true;
    public static int searchRadius = 140;
    public static boolean showDirectionPad = false;
    public static boolean autoShowNames = true;

    /**
     * Loads the base and gameplay settings from an integer array.
     * Fields past the end of a short array keep their values.
     */
    public static void applySettings(int[] values) {
        // Fields are set in index order until the first missing index. A 10-element array sets
        // fields 0..9, and moveInterval onward keeps its values.
        try {
            glyphStartFrame = values[0];
            defaultDigitSet = values[1];
            framesPerDigitSet = values[2];
            effectStartDelay = values[3];
            aiCount = values[4];
            maxVisibleAllies = values[5];
            keepGoingDistance = values[6];
            searchRadius = values[7];
            targetRange = values[8];
            syncDistance = values[9];
            moveInterval = values[10];
            tileSize = values[11];
            // These flags are true only for exactly 1.
            autoShowNames = values[12] == 1;
            nameShowDistance = values[13];
            viewDraggable = values[14] == 1;
            showDirectionPad = values[15] == 1;
            // The direction pad box comes from indices 16 to 19; an 18-element array sets only its
            // first two.
            for (int i = 0; i < 4; i++) {
                directionPadBox[i] = values[16 + i];
            }
        } catch (Exception e) {
            // missing values are ignored
        }
    }
}
