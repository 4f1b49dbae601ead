/*
 * Form item for text entry: a label above an EditText, optionally with a button to its right. The
 * constructors only store settings; attach builds the views, styles them through
 * ActivityHost.scheduler and applies the length limit, and from then on getText and setText work
 * against the live EditText instead of the stored string. Label changes made after attach are
 * posted to the host's handler and applied in run.
 */
package javax.ui;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordetix.android.GameActivity;

import javax.a.host.ActivityHost;

/**
 * Text field item with a label, an input field and an optional button.
 */
public class TextFieldItem extends FormItem implements Runnable {

    /**
     * label2 and input stay null until attach; setLabel, getText and setText test them to decide
     * whether the views exist yet.
     */
    private TextView label2;
    private EditText input;
    private String labelText;
    private String text;
    /**
     * maxSize is read only in attach, so setMaxSize after attach leaves the existing length filter
     * unchanged.
     */
    private int maxSize;
    private View container;
    private int inputType;
    private Button button;
    /**
     * hasButton stays false with the four-argument constructor, so attach then lays out the input
     * alone.
     */
    private boolean hasButton;
    private String buttonLabel;
    private ActivityHost owner;

 /**
   * <br /><br /><b>TextFieldItem()</b><br />
   * <br /><i>Initialises a new TextFieldItem with arguments.</i><br />
   * @param labelText - The label of the field (Username, Password, etc)
   * @param text - The text that is initially written into the field.
   * @param maxSize - The maximum length of the text.
   * @param inputType - The type of input (65536 makes it a password field).
   *
  */  
    public TextFieldItem(String labelText, String text, int maxSize, int inputType){
	    this.labelText = labelText;
	    this.text = text;
	    this.maxSize = maxSize;
	    this.inputType = inputType;
    }

    public TextFieldItem(String labelText, String text, int maxSize, int inputType, boolean hasButton, String buttonLabel){
	    this.labelText = labelText;
	    this.text = text;
	    this.maxSize = maxSize;
	    this.inputType = inputType;
	    this.hasButton = hasButton;
	    this.buttonLabel = buttonLabel;
    }   
    
    public static EditText createEditText(int inputType, Context context)
    {
		final ArrowKeyMovementMethod keyMove = new ArrowKeyMovementMethod();
		TransformationMethod pWordTransform = null;
		
		// 65536: password input
		if(inputType == 65536)
		{
			pWordTransform = new PasswordTransformationMethod();
		}
		else {
			pWordTransform = new SingleLineTransformationMethod();
		}
		
		final EditText editText = new EditText(context);
		editText.setMovementMethod(keyMove);
		editText.setTransformationMethod(pWordTransform);
		
		// Only password fields also get an explicit input type; others keep the EditText default.
		if (inputType == 65536) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		
		return (editText);
    }

    @Override
    public View getView(){
	    return container;
    }


    /**
     * <br /><br /><b>setMaxSize()</b><br />
     * <i>Sets the maximum length of the fields input.</i><br />
     *
     */
     public void setMaxSize(int maxSize){
	    this.maxSize = maxSize;
    }

 /**
   * <br /><br /><b>setlabel()</b><br />
   * <i>Sets the label of the field (Password, Username, etc).</i><br />
   *
   */
      @Override
      public void setLabel(String label){
	  this.labelText = label;
	  // Before attach the label is only stored and attach shows it; afterwards the update is
	  // posted to the host's handler, which then calls run.
	  if(label2 != null){
	    owner.getHandler().post(this);
	  }
    }
    
  /**
   * <br /><br /><b>attach()</b><br />
   * <i>Constructs all the views of this item.</i><br />
   *
   */
    @Override
    public void attach(ActivityHost owner, ViewGroup parent){
	    this.owner = owner;
	    Activity activity = owner.getActivity();
	    owner.getTaskRunner();
	    LinearLayout layout = new LinearLayout(ActivityHost.activity);
	    layout.setOrientation(LinearLayout.VERTICAL);
	    ViewGroup.LayoutParams LP = 
	               new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
	                     ViewGroup.LayoutParams.FILL_PARENT);
	    layout.setLayoutParams(LP);
	    label2 = new TextView(activity);
	    ActivityHost.scheduler.styleText(label2);
	    input = createEditText(inputType, activity);
	    ActivityHost.scheduler.styleText(input);
	    input.setFocusable(true);
	    // Width is computed as (screen * 7) / 8 - 10, so a 480-wide screen gives 410, and the
	    // button's one-eighth is 60, leaving the pair 10 short of the full width.
	    input.setWidth((GameActivity.screenWidth * 7/8) - 10);
	    // A single LengthFilter caps the text at maxSize characters, replacing any filters the
	    // EditText already had.
	    InputFilter[] FilterArray = new InputFilter[1];
	    FilterArray[0] = new InputFilter.LengthFilter(maxSize);
	    input.setFilters(FilterArray);
	    label2.setText(labelText);
	    // The initial text is set after the filter, so a starting string longer than maxSize is
	    // cut to fit.
	    input.setText(text);
	    layout.addView(label2);

	    // With a button, the input and button share a RelativeLayout, pinned to its left and right
	    // edges, placed under the label; without one the input goes directly below the label.
	    if(hasButton){
		    button = new Button(owner.getActivity());
		    button.setText(buttonLabel);
		    button.setWidth(GameActivity.screenWidth/8);
		    ActivityHost.scheduler.styleText(button);
		    RelativeLayout layout2 = new RelativeLayout(ActivityHost.activity);
		    RelativeLayout.LayoutParams RP2 = 
		          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
		                      RelativeLayout.LayoutParams.WRAP_CONTENT);
		    RP2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		    input.setLayoutParams(RP2);
		    RelativeLayout.LayoutParams RP3 = 
		          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
		                      RelativeLayout.LayoutParams.WRAP_CONTENT);
		    RP3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		    button.setLayoutParams(RP3);
		    layout2.addView(input);
		    layout2.addView(button);
		    layout.addView(layout2);
        }else{
		layout.addView(input);
	    }
	    this.container = layout;
	    this.label2 = label2;
	    this.input = input;
	    layout.setPadding(0,0,0,10);
    }

    public String getText(){
	  // After attach the live EditText is the source, so the user's edits are returned; before it,
	  // the constructor or setText value is returned.
	  return this.input != null ? this.input.getText().toString() : this.text;
    }

    public void setText(String text){
	  this.text = text;
	  // The stored copy is updated either way, so a later attach still shows it.
	  if(this.input != null){
	   this.input.setText(text);
	  }
	  Log.d("", "TextField.setString("+text+")");
    }

    @Override
    public String getLabel(){
	  return this.labelText;
    }

    /**
    * <br /><br /><b>getCaretPosition()</b><br />
    * <i>Returns the position of the text cursor.</i><br />
    *
    * @return Position of the Text Cursor
    */
    public int getCaretPosition(){
	  // Reads the EditText's selection start, so attach must have run first.
	  return this.input.getSelectionStart();
    }

    public Button getButton(){
	    button.getText();
	    return this.button;
    }

    public boolean hasButton(){
	    return this.hasButton;
    }
    
    @Override
    public void run(){
    	// Posted by setLabel after attach; copies the latest stored label into the label view.
    	label2.setText(labelText);
    }
}
