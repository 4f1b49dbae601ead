package javax.ui;

import android.view.View;
import android.view.ViewGroup;

import com.tordetix.android.ui.CheckGroupView;
import com.tordetix.android.ui.GroupView;
import com.tordetix.android.ui.RadioGroupView;

import javax.a.host.ActivityHost;

/**
 * ChoiceItem represents a GUI component that wraps and displays a set of
 * selectable options.
 */
public class ChoiceItem extends FormItem implements ChoiceModel {

  /**
   * Set only for choice types 1, 2 and 4, and every ChoiceModel and view method forwards to it.
   */
  private GroupView delegate;
  int choiceType;

  /**
   * Constructor that rejects unsupported choice types.
   * 
   * @param name
   *          a string label
   * @param choiceType
   *          the type of choice
   * @param stringElements
   *          items
   * @param imageElements
   *          images of the items
   */
  public ChoiceItem(String name, int choiceType, String[] stringElements, Picture[] imageElements) {
    // Public callers always have unsupported types rejected.
    this(name, choiceType, stringElements, imageElements, true);
  }

  /**
   * @param name
   *          a string label
   * @param choiceType
   *          the type of choice
   * @param stringElements
   *          items
   * @param imageElements
   *          images of the items
   * @param throwException
   *          whether an unsupported choice type is rejected
   */
  ChoiceItem(String name, int choiceType, String[] stringElements, Picture[] imageElements,
      boolean throwException) {
    super(name);
    // The type is checked before any group view is built, so a rejected type throws first.
    setChoiceType(choiceType, throwException);
    // 1: exclusive choice, 2: multiple choice
    switch (choiceType) {
      case 1:
      case 4:
        delegate = new RadioGroupView(name, stringElements, imageElements);
        break;
      case 2:
        delegate = new CheckGroupView(name, stringElements, imageElements);
        break;
    };
  }

  public int pickIndex(boolean[] choiceGroupStates) {
    return delegate.pickIndex(choiceGroupStates);
  }

  /**
   * The number of options.
   */
  public int getCount() {
    return delegate.getCount();
  }

  public int getState() {
    return delegate.getState();
  }

  public void setStates(boolean[] choiceGroupStates) {
    delegate.setStates(choiceGroupStates);
  }

  @Override
  public View getView() {
    return delegate.getView();
  }

  void setChoiceType(int choiceType, boolean throwException) {
    // Types 1, 2 and 4 pass. Any other type throws only when throwException is set, and it is
    // stored either way.
    if (throwException && choiceType != 4
        && choiceType != 2
        && choiceType != 1) {
      throw new IllegalArgumentException("Illegal choice type");
    }
    this.choiceType = choiceType;
  }

  @Override
  public void attach(ActivityHost host, ViewGroup layout) {
    delegate.attach(host, layout);
  }
}
