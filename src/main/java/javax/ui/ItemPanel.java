/*
 * Abstract Panel subclass that adds no members of its own; Form extends it.
 */
package javax.ui;

public abstract class ItemPanel extends Panel{
}
