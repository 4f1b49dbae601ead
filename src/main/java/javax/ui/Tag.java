/*
 * Five singleton markers compared by identity; the protected constructor limits new instances to
 * subclasses and this package.
 */
package javax.ui;

/**
 * Five distinct marker instances.
 */

public class Tag {
  public static final Tag FIRST = new Tag(),
                             SECOND = new Tag(),
                             THIRD = new Tag(),
                             FOURTH = new Tag(),
                             FIFTH = new Tag();

  protected Tag() {}
}
