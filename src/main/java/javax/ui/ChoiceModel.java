package javax.ui;

/**
 * A component that holds a set of selectable options.
 */
public interface ChoiceModel {

  /**
   * ChoiceItem passes all three calls unchanged to its group view.
   */
  int pickIndex(boolean[] choiceGroupStates);

  int getState();

  /**
   * Sets the items' states.
   * 
   * @param choiceGroupStates
   *          to set
   */
  void setStates(boolean[] choiceGroupStates);
}
