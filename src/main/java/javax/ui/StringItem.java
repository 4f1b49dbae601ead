/*
 * Shows a read-only label and value as two single-line text views stacked vertically. attach
 * builds the views and remembers the host; after that, label changes are applied by posting this
 * object to the host's handler, whose run copies the current text and label into the views. Before
 * attach, setLabel only stores the label, which attach then displays.
 */
package javax.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import javax.a.host.ActivityHost;

public class StringItem extends FormItem implements Runnable {
    private View view;
    private TextView labelView, valueView;
    private String text;
    private int appearance;
    private ActivityHost owner;

    public StringItem(String label, String text) {
	this(label, text, 0);
    }

    public StringItem(String label, String text, int appearance) {
	setLabel(label);
	this.text = text;
	this.appearance = appearance;
    }

    @Override
    public View getView() { return view; }

    @Override
    public void setLabel(String label) {
	// The super call comes first so that run, posted below, reads the new label.
	super.setLabel(label);
	// labelView is null until attach, which also keeps the constructor's setLabel call from
	// touching the still-null owner.
	if(labelView != null){
	    owner.getHandler().post(this);
	}
    }

  @Override
  public void attach(ActivityHost owner, ViewGroup parent){
	this.owner = owner;
	LinearLayout layout = new LinearLayout(ActivityHost.activity);
	layout.setOrientation(LinearLayout.VERTICAL);
	 ViewGroup.LayoutParams LP = 
               new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                     ViewGroup.LayoutParams.WRAP_CONTENT);
	layout.setLayoutParams(LP);
	this.view = layout;
	labelView = new TextView(ActivityHost.activity);
	labelView.setSingleLine(true);
	LP = 
               new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                     ViewGroup.LayoutParams.WRAP_CONTENT);
	labelView.setLayoutParams(LP);

	valueView = new TextView(ActivityHost.activity);
	valueView.setSingleLine(true);
	LP = 
               new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                     ViewGroup.LayoutParams.WRAP_CONTENT);
	valueView.setLayoutParams(LP);

	layout.addView(labelView);
	layout.addView(valueView);
	valueView.setText(text);
	labelView.setText(getLabel());
	ActivityHost.scheduler.styleText(valueView);
	ActivityHost.scheduler.styleText(labelView);

    }
    
    @Override
    public void run(){
    	if(valueView != null){
    		valueView.setText(text);
    	}
    	if(labelView != null){
    		labelView.setText(getLabel());
    	}
    }
}
