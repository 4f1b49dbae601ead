/*
 * Shows text wrapped to the node's inner width and edits it through a separate form. showDialog
 * builds a form with one text field and two choices, sets this node as its handler and navigates
 * to it. onTransition copies the field text back and rewraps it only for the confirm choice,
 * writes the outcome to attribute 50 and navigates back to GameLoop.current. dialogOpen keeps a
 * second form from opening before the first returns.
 */
package com.tordetix.ui;

import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.cache2.SceneManager;
import com.tordetix.util.DrawHelper;
import com.tordetix.util.TextUtil;

import javax.ui.TextFieldItem;
import javax.ui.ChoiceOption;
import javax.ui.ScreenCallback;
import javax.ui.Panel;
import javax.ui.Form;
import javax.ui.Graphics;

/**
 * Node that shows its text and edits it in an input form.
 */
public class TextInputNode extends ViewNode implements ScreenCallback {
    protected String text = "";
    protected Form dialog = null;
    protected boolean dialogOpen = false;
    /**
     * Zero or less leaves the field at the 1000 limit given when the field is built.
     */
    protected int maxLength = 0;
    protected boolean password;
    /**
     * Null until setText or a confirmed dialog fills it; while null, draw shows only the base
     * node.
     */
    String[] lines;

    public TextInputNode(SceneManager sceneManager, int[] input, String nodeName, boolean flag) {
        super(sceneManager, input, nodeName);
        this.setKind(23);
        this.password = flag;
    }

    public void setMaxLength(int length) {
        this.maxLength = length;
    }

    /**
     * Wraps to the inner width at call time; a later resize does not rewrap until the text is set
     * again.
     */
    public void setText(String text) {
        this.text = text;
        this.getInnerBounds(ViewNode.scratchRect);
        this.lines = TextUtil.toMarkupLines(this.text, ViewNode.scratchRect.width, DrawHelper.font);
    }

    @Override
    public void onTransition(ChoiceOption chosenOption, Panel panel) {
        // command type 6 is the confirm command; attribute 50 holds the result
        if (chosenOption.getIndex() == 6) {
            // Entry 0 is the only text field the form holds.
            this.text = ((TextFieldItem) this.dialog.getEntry(0)).getText();
            this.getInnerBounds(ViewNode.scratchRect);
            this.lines = TextUtil.toMarkupLines(this.text, ViewNode.scratchRect.width, DrawHelper.font);
            this.attributes[50] = 2;
        } else {
            this.attributes[50] = 3;
        }
        // Runs for either choice, and clearing dialogOpen afterwards lets showDialog open a new
        // form.
        GameCanvas.session.navigateTo(GameLoop.current);
        this.dialogOpen = false;
    }

    @Override
    public void draw(Graphics g) {
        // Attribute 50 equal to 1 suppresses all drawing, base background included.
        if (this.attributes[50] != 1) {
            super.draw(g);
            if (this.lines != null) {
                this.computeAbsolutePosition(ViewNode.tmpPoint);
                this.getInnerBounds(ViewNode.scratchRect);
                ViewNode.scratchRect.x += ViewNode.tmpPoint.x;
                ViewNode.scratchRect.y += ViewNode.tmpPoint.y;
                // Lines start at the inner top-left in screen coordinates, and each following line
                // moves down by one font height.
                for (int idx = 0; idx < this.lines.length; ++idx) {
                    DrawHelper.drawText(
                            g,
                            this.lines[idx],
                            ViewNode.scratchRect.x,
                            ViewNode.scratchRect.y,
                            this.attributes[26],
                            0,
                            false,
                            20
                    );
                    ViewNode.scratchRect.y += DrawHelper.getFontHeight();
                }
            }
        }
    }

    public String getText() {
        return this.text;
    }

    public void clear() {
        setText("");
    }

    /**
     * Calls while a form is open are ignored. The current text is put in the field before the
     * optional max size is applied.
     */
    public void showDialog() {
        if (!this.dialogOpen) {
            this.registerFocus();
            this.dialogOpen = true;
            this.dialog = new Form("输入框");

            ChoiceOption confirmChoice =  new ChoiceOption("确认", 6, 0);
            ChoiceOption cancelChoice = new ChoiceOption("返回", 2, 0);
            TextFieldItem field = new TextFieldItem("请在下面输入", "", 1000, password ? 65536 : 0);
            
            this.dialog.addEntry(field);
            field.setText(this.text);
            if (this.maxLength > 0) {
                field.setMaxSize(this.maxLength);
            }
            this.dialog.addItem(confirmChoice);
            this.dialog.addItem(cancelChoice);
            this.dialog.setHandler(this);
            GameCanvas.session.navigateTo(this.dialog);
        }
    }
}
