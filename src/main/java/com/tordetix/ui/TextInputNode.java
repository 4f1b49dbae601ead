package com.tordetix.ui;

import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.cache2.SceneManager;
import com.tordetix.util.DrawHelper;
import com.tordetix.util.TextUtil;

import javax.ui.ab;
import javax.ui.l;
import javax.ui.m;
import javax.ui.r;
import javax.ui.t;
import javax.ui.w;

/**
 * Node that shows its text and edits it in an input form.
 */
public class TextInputNode extends ViewNode implements m {
    protected String text = "";
    protected t dialog = null;
    protected boolean dialogOpen = false;
    protected int maxLength = 0;
    String[] lines;

    public TextInputNode(SceneManager sceneManager, int[] input, String nodeName, boolean flag) {
        super(sceneManager, input, nodeName);
        this.setKind(23);
    }

    public void setMaxLength(int length) {
        this.maxLength = length;
    }

    /**
     * Lines are wrapped to the current inner width; a later resize does not rewrap them until the
     * text is set again.
     */
    public void setText(String text) {
        this.text = text;
        this.getInnerBounds(ViewNode.scratchRect);
        this.lines = TextUtil.toMarkupLines(this.text, ViewNode.scratchRect.width, DrawHelper.font);
    }

    @Override
    public void a(l chosenOption, r panel) {
        // command type 6 is the confirm command; attribute 50 holds the result
        if (chosenOption.a() == 6) {
            this.text = ((ab) this.dialog.a(0)).b();
            this.getInnerBounds(ViewNode.scratchRect);
            this.lines = TextUtil.toMarkupLines(this.text, ViewNode.scratchRect.width, DrawHelper.font);
            this.attributes[50] = 2;
        } else {
            this.attributes[50] = 3;
        }
        // Closing the form by either command hands GameLoop.current back to the session and lets
        // showDialog open a new form.
        GameCanvas.session.a(GameLoop.current);
        this.dialogOpen = false;
    }

    @Override
    public void draw(w g) {
        // Nothing is drawn while slot 50 is 1.
        if (this.attributes[50] != 1) {
            super.draw(g);
            if (this.lines != null) {
                this.computeAbsolutePosition(ViewNode.tmpPoint);
                this.getInnerBounds(ViewNode.scratchRect);
                // Text starts at the content area's screen position and moves down one font height
                // per line.
                ViewNode.scratchRect.x += ViewNode.tmpPoint.x;
                ViewNode.scratchRect.y += ViewNode.tmpPoint.y;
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

    /**
     * dialogOpen stops a second form from opening. The field is prefilled with the current text,
     * and a length limit applies only when maxLength is positive.
     */
    public void showDialog() {
        if (!this.dialogOpen) {
            this.registerFocus();
            this.dialogOpen = true;
            this.dialog = new t("输入框");

            l confirmChoice =  new l("确认", 6, 0);
            l cancelChoice = new l("返回", 2, 0);
            ab field = new ab("请在下面输入", "", 1000, 0);
            
            this.dialog.a(field);
            field.b(this.text);
            if (this.maxLength > 0) {
                field.a(this.maxLength);
            }
            this.dialog.a(confirmChoice);
            this.dialog.a(cancelChoice);
            this.dialog.a(this);
            GameCanvas.session.a(this.dialog);
        }
    }
}
