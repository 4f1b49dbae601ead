/*
 * Keeps actors in one static Vector that every ObjectList instance shares. The list is re-sorted
 * by ascending firstParam on each add, and the update and paint passes touch only actors whose
 * params[0] lies in the half-open range [min, max).
 */
package shaft.scene;

import java.util.Vector;

import javax.ui.Graphics;

public class ObjectList {

    public static int keyEvent;
    private static Vector items;
    public static int touchEvent;
    public static int timerEvent;

    public ObjectList() {
    }

    public void clear() {
        items.removeAllElements();
    }

    public void removeById(int id) {
        Actor elem;
        for (int i = 0; i < items.size(); i++) {
            elem = (Actor) items.elementAt(i);
            if (elem.objectId == id) {
                items.removeElementAt(i);
                // Stepping back rechecks index i, which now holds the element that followed the
                // removed one, so every actor with the id is removed.
                i--;
            }
        }
    }

    public void updateRange(int min, int max) {
        for (int i = items.size() - 1; i >= 0; i--) {
            Actor elem = (Actor) items.elementAt(i);
            if (elem.params[0] >= min && elem.params[0] < max) {
                elem.update();
                // An actor's update can shrink the list, so clamping keeps the backward walk
                // inside the list after removals.
                if (i >= items.size()) {
                    i = items.size() - 1;
                }
            }
        }
    }

    public void paintRange(Graphics g, int min, int max) {
        for (int i = 0; i < items.size(); i++) {
            Actor elem = (Actor) items.elementAt(i);
            if (elem.params[0] >= min && elem.params[0] < max) {
                elem.paint(g);
            }
        }
    }

    public void add(Actor elem) {
        Actor candidate;
        int targetIdx;
        int n;
        items.addElement(elem);
        elem.visible = true;
        n = items.size();

        // Selection sort by ascending firstParam
        for (int i = 0; i < n; i++) {
            // Each pass picks the smallest firstParam from i onward and moves it to index i; the
            // earliest actor wins a tie. For example, firstParam 5, 2, 9 ends as 2, 5, 9.
            candidate = (Actor) items.elementAt(i);
            for (int j = i; j < n; j++) {
                Actor b = (Actor) items.elementAt(j);
                candidate = b.firstParam >= candidate.firstParam ? candidate : b;
            }
            targetIdx = items.indexOf(candidate);
            if (targetIdx > i) {
                items.removeElementAt(targetIdx);
                items.insertElementAt(candidate, i);
            }
        }
    }

    public Actor findById(int id) {
        Actor elem;
        for (int i = 0; i < items.size(); i++) {
            elem = (Actor) items.elementAt(i);
            if (elem.objectId == id) {
                return elem;
            }
        }
        return null;
    }

    public void remove(Actor elem) {
        items.removeElement(elem);
    }

    static {
        items = new Vector();
    }
}
