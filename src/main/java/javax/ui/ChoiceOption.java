package javax.ui;

/**
 * Represents a choice option.
 */
public class ChoiceOption {

  /**
   * All fields are set once in the constructor and never changed.
   */
  private String label;
  private String hint;
  private int index;
  private int count;

  /**
   * Constructs an option without a hint.
   * 
   * @param label
   *          the string of the option
   * @param index
   *          the index of the option
   * @param count
   *          the count of the option
   */
  public ChoiceOption(String label, int index, int count) {
    // Same as the full constructor with a null hint.
    this(label, null, index, count);
  }

  /**
   * @param label
   *          the string of the option
   * @param url
   *          the hint of the option
   * @param index
   *          the index of the option
   * @param count
   *          the count of the option
   */
  public ChoiceOption(String label, String url, int index, int count) {
    this.label = label;
    this.hint = url;
    this.index = index;
    this.count = count;
  }

  /**
   * @return the option index
   */
  public int getIndex() {
    return index;
  }

  /**
   * @return the option string
   */
  public String getLabel() {
    return label;
  }

  /**
   * @return the option count
   */
  public int getCount() {
    return count;
  }
}
