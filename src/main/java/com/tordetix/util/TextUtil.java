/*
 * Lays out marked-up text into rows that fit a pixel width, then rebuilds each row as a markup
 * string. wrapMarkup scans the text one character at a time, keeping the current row, the x
 * offset, the color and a run of plain text not yet written out. Each tag, newline, overflow or
 * final character writes that run out as a fragment. toMarkupLines calls wrapMarkup with sprites
 * left as raw tags and joins fragments that share a row, wrapping colored runs back in their tags.
 * The remaining helpers measure the widest line, join strings, or split text on one character.
 */
package com.tordetix.util;

import com.tordetix.cache2.ScriptRunner;
import com.tordetix.engine.AppConfig;
import com.tordetix.sprite.FrameSprite;
import java.util.Vector;

public class TextUtil {
    /**
     * Joins the elements with no separator; each element must be a String.
     */
    public static String joinLines(Vector lines) {
        StringBuffer buf = new StringBuffer();
        int size = lines.size();
        for (int i = 0; i < size; i++) {
            buf.append((String) lines.elementAt(i));
        }
        return buf.toString();
    }

    /**
     * Splits marked-up text into positioned fragments. Each fragment is an array of
     * {row, color, text or sprite, x offset, '|' marker, {x}/{d} marker, extra}.
     */
    public static Vector wrapMarkup(String text, int lineWidth, javax.ui.TextStyle style, boolean resolveSprites) {
        Vector fragments = new Vector();
        int len = text.length();
        // Current color: null means no color. firstColor and singleColor decide what a "</" close
        // restores. After one color tag, the close resets the color to null. After a second color
        // tag, the close restores the first color: in "<cff0000>a<c00ff00>b</c>", the color after
        // the close is ff0000.
        Integer color = null;
        boolean singleColor = true;
        Integer firstColor = null;
        boolean xMarked = false;
        boolean dMarked = false;
        String underline = null;
        int rowNum = 0;
        int xOffset = 0;
        // Holds the run not yet written out. It starts at xOffset and its measured width is
        // textWidth.
        String visibleText = "";
        int textWidth = 0;
        Object[] info = null;
        // Set by '|' and stored as 1 in slot 4 of the next fragment that is written out; the '|'
        // is not added to visibleText.
        boolean barMarked = false;
        int next;
        // Each branch leaves next on the last index it used, and the loop step moves one past it.
        for (int pos = 0; pos < len; pos = next + 1) {
            next = pos;
            char ch = text.charAt(pos);
            // sprite tag: {#name,frame} or {#name,frame,name2,frame2}
            if (ch == '{' && text.charAt(pos + 1) == '#') {
                int close = text.indexOf(125, pos + 2);
                if (close != -1) {
                    String[] tokens = splitOn(text.substring(pos + 2, close), ',');
                    if (tokens.length >= 2) {
                        // Writes out the run before the sprite so the run keeps its own x offset
                        // and the sprite starts where the run ends.
                        if (textWidth > 0) {
                            info = new Object[7];
                            info[0] = new Integer(rowNum);
                            info[1] = color;
                            info[2] = visibleText;
                            info[3] = new Integer(xOffset);
                            if (barMarked) {
                                info[4] = new Integer(1);
                            }
                            xOffset = xOffset + textWidth;
                            visibleText = "";
                            fragments.addElement(info);
                        }
                        if (tokens.length == 2) {
                            info = new Object[7];
                        } else if (tokens.length == 4) {
                            info = new Object[8];
                        }
                        info[0] = new Integer(rowNum);
                        // Color -1 marks a sprite fragment; toMarkupLines writes its text slot out
                        // as it is.
                        info[1] = new Integer(-1);
                        boolean failed;
                        try {
                            info[2] = tokens[0];
                            info[3] = new Integer(xOffset);
                            info[4] = new Integer(Integer.parseInt(tokens[1]));
                            // The first token names a script variable, which is replaced by its
                            // value. If that value is not a FrameSprite, the check below fails and
                            // the tag's characters are laid out as ordinary text.
                            info[2] = ScriptRunner.getVariable((String) info[2]);
                            if (tokens.length == 4 && Integer.parseInt(tokens[3]) >= 0) {
                                info[5] = tokens[2];
                                info[7] = new Integer(Integer.parseInt(tokens[3]));
                                info[5] = ScriptRunner.getVariable((String) info[5]);
                                // With a second sprite whose frame is non-negative, slot 6 gets
                                // half the difference of the frame widths. For example, widths 20
                                // and 12 give 4 whichever sprite is wider.
                                int firstWidth = ((FrameSprite) info[2]).getFrameWidth(((Integer) info[4]).intValue());
                                int secondWidth = ((FrameSprite) info[5]).getFrameWidth(((Integer) info[7]).intValue());
                                if (firstWidth > secondWidth) {
                                    info[6] = new Integer((firstWidth - secondWidth) / 2);
                                } else {
                                    info[6] = new Integer((secondWidth - firstWidth) / 2);
                                }
                            }
                            failed = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            failed = true;
                        }
                        if (!failed && info[2] instanceof FrameSprite) {
                            int frameWidth = ((FrameSprite) info[2]).getFrameWidth(((Integer) info[4]).intValue());
                            // Only the first sprite's frame width decides wrapping. A sprite that
                            // would pass lineWidth moves to x 0 on the next row.
                            if (xOffset + frameWidth > lineWidth) {
                                xOffset = 0;
                                rowNum = rowNum + 1;
                            }
                            if (!resolveSprites) {
                                // The raw tag "{#...}" is kept instead of the sprite so
                                // toMarkupLines can write it back unchanged.
                                info[2] = text.substring(pos, close + 1);
                            }
                            info[0] = new Integer(rowNum);
                            info[3] = new Integer(xOffset);
                            fragments.addElement(info);
                            xOffset = xOffset + frameWidth;
                            textWidth = 0;
                            next = close;
                            continue;
                        }
                    }
                }
            }
            if (ch == '<') {
                if (text.charAt(pos + 1) == 'i') {
                    // number tag: <i>123</i>
                    if (text.charAt(pos + 2) == '>') {
                        // Code 60 is '<'. The tag is accepted only when the first '<' after "<i>"
                        // starts "</i>", so a tag nested inside it is refused. Then the digits up
                        // to that '<' must parse as an int; "<i></i>" fails because parseInt("")
                        // throws, and its characters become plain text.
                        int tagStart = text.indexOf(60, pos + 3);
                        int closeTag = text.indexOf("</i>", pos + 3);
                        if (tagStart != -1 && tagStart == closeTag) {
                            String number = "";
                            for (int k = 0; text.charAt(pos + 3 + k) != '<'; k++) {
                                number = number + text.charAt(pos + 3 + k);
                            }
                            boolean failed = false;
                            try {
                                Integer.parseInt(number);
                            } catch (Exception e) {
                                failed = true;
                            }
                            if (!failed) {
                                if (textWidth > 0) {
                                    Object[] pending = new Object[7];
                                    pending[0] = new Integer(rowNum);
                                    pending[1] = color;
                                    pending[2] = visibleText;
                                    pending[3] = new Integer(xOffset);
                                    if (barMarked) {
                                        pending[4] = new Integer(1);
                                    }
                                    xOffset = xOffset + textWidth;
                                    visibleText = "";
                                    fragments.addElement(pending);
                                }
                                // The width is the value drawGlyphString returns for the digits,
                                // plus 2.
                                int newWidth = DrawHelper.drawGlyphString(null, AppConfig.numberImage, AppConfig.glyphStartFrame, number, 0, 0, 0, 20) + 2;
                                info = new Object[7];
                                info[1] = null;
                                // The whole "<i>…</i>" text is kept with a null color, so
                                // toMarkupLines writes it out as it is.
                                info[2] = text.substring(pos, closeTag + 4);
                                if (xOffset + newWidth > lineWidth) {
                                    xOffset = 0;
                                    rowNum = rowNum + 1;
                                }
                                info[0] = new Integer(rowNum);
                                info[3] = new Integer(xOffset);
                                fragments.addElement(info);
                                // closeTag + 3 is the '>' of "</i>".
                                next = closeTag + 3;
                                xOffset = xOffset + newWidth;
                                textWidth = 0;
                                continue;
                            }
                        }
                    }
                } else {
                    // color tag: <cRRGGBB>
                    if (text.charAt(pos + 1) == 'c') {
                        // Collects the hex digits up to '>'; parseInt below uses radix 16, so
                        // "<cff0000>" gives 16711680. Content that is not hex throws
                        // NumberFormatException out of wrapMarkup.
                        next = pos + 2;
                        String tagContent = "";
                        for (; text.charAt(next) != '>'; next++) {
                            tagContent = tagContent + text.charAt(next);
                        }
                        // The run before the tag is written out in the old color; visibleText is
                        // reset after the new color is set.
                        if (textWidth > 0) {
                            info = new Object[7];
                            info[0] = new Integer(rowNum);
                            info[1] = color;
                            info[2] = visibleText;
                            info[3] = new Integer(xOffset);
                            if (barMarked) {
                                info[4] = new Integer(1);
                                barMarked = false;
                            }
                            xOffset = xOffset + textWidth;
                            fragments.addElement(info);
                        }
                        // The substring needs at least three characters after '>'. "{x}" or "{d}"
                        // right after the tag sets a marker that is written on the run closed by
                        // the next "</"; any other text clears both markers.
                        if ("{x}".equals(text.substring(next + 1, next + 4))) {
                            xMarked = true;
                            next += 3;
                        } else if ("{d}".equals(text.substring(next + 1, next + 4))) {
                            next += 3;
                            dMarked = true;
                        } else {
                            xMarked = false;
                            dMarked = false;
                        }
                        color = new Integer(Integer.parseInt(tagContent, 16));
                        if (firstColor == null) {
                            firstColor = color;
                        } else if (singleColor) {
                            singleColor = false;
                        }
                        visibleText = "";
                        textWidth = 0;
                        continue;
                    }
                    if (text.charAt(pos + 1) == '/') {
                        // Skips four characters, assuming a two-letter close such as "</c>". The x
                        // and d markers are not reset here.
                        next = pos + 3;
                        if (textWidth > 0) {
                            info = new Object[7];
                            info[0] = new Integer(rowNum);
                            info[1] = color;
                            info[2] = visibleText;
                            info[3] = new Integer(xOffset);
                            if (barMarked) {
                                info[4] = new Integer(1);
                                barMarked = false;
                            }
                            if (xMarked) {
                                info[5] = new Integer(1);
                            } else if (dMarked) {
                                info[5] = new Integer(2);
                            }
                            xOffset = xOffset + textWidth;
                            fragments.addElement(info);
                            textWidth = 0;
                            visibleText = "";
                        }
                        if (singleColor) {
                            firstColor = null;
                        }
                        color = firstColor;
                        continue;
                    }
                }
            } else if (ch == '{') {
                // underline color tag: {uRRGGBB}
                if (text.charAt(pos + 1) == 'u') {
                    next = pos + 2;
                    String tagContent = "";
                    for (; text.charAt(next) != '}'; next++) {
                        tagContent = tagContent + text.charAt(next);
                    }
                    if (textWidth > 0) {
                        info = new Object[7];
                        info[0] = new Integer(rowNum);
                        info[1] = color;
                        info[2] = visibleText;
                        info[3] = new Integer(xOffset);
                        if (barMarked) {
                            info[4] = new Integer(1);
                            barMarked = false;
                        }
                        xOffset = xOffset + textWidth;
                        fragments.addElement(info);
                    }
                    if ("{x}".equals(text.substring(next + 1, next + 4))) {
                        xMarked = true;
                        next += 3;
                    } else if ("{d}".equals(text.substring(next + 1, next + 4))) {
                        next += 3;
                        dMarked = true;
                    } else {
                        xMarked = false;
                        dMarked = false;
                    }
                    color = new Integer(Integer.parseInt(tagContent, 16));
                    visibleText = "";
                    textWidth = 0;
                    underline = "u";
                    continue;
                }
                if (text.charAt(pos + 1) == '/') {
                    // Besides the x/d marker, the run gets the underline flag in slot 6, which
                    // toMarkupLines checks first.
                    next = pos + 3;
                    if (textWidth > 0) {
                        info = new Object[7];
                        info[0] = new Integer(rowNum);
                        info[1] = color;
                        info[2] = visibleText;
                        info[3] = new Integer(xOffset);
                        if (barMarked) {
                            info[4] = new Integer(1);
                            barMarked = false;
                        }
                        if (xMarked) {
                            info[5] = new Integer(1);
                        } else if (dMarked) {
                            info[5] = new Integer(2);
                        }
                        if (underline != null) {
                            info[6] = underline;
                        }
                        xOffset = xOffset + textWidth;
                        fragments.addElement(info);
                        textWidth = 0;
                        visibleText = "";
                    }
                    color = null;
                    continue;
                }
            } else if (ch == '|') {
                barMarked = true;
            }
            char c = text.charAt(pos);
            // Carriage returns are dropped.
            if (c == '\r') {
                continue;
            }
            // A newline ends the row and writes out the run even when it is empty, with no
            // markers.
            if (c == '\n') {
                fragments.addElement(new Object[]{new Integer(rowNum), color, visibleText, new Integer(xOffset), null, null, null});
                xOffset = 0;
                visibleText = "";
                textWidth = 0;
                rowNum = rowNum + 1;
            } else {
                int charWidth = style.measureChar(c);
                // Wrapping happens at characters, not words. With lineWidth 100, xOffset 40,
                // textWidth 55 and a character 8 wide, 103 is over 100: the run is written at x 40
                // and the character starts the next row at x 0 with textWidth 8.
                if (xOffset + textWidth + charWidth > lineWidth) {
                    info = new Object[7];
                    info[0] = new Integer(rowNum);
                    info[1] = color;
                    info[2] = visibleText;
                    info[3] = new Integer(xOffset);
                    if (barMarked) {
                        info[4] = new Integer(1);
                        barMarked = false;
                    }
                    visibleText = "" + c;
                    fragments.addElement(info);
                    rowNum = rowNum + 1;
                    xOffset = 0;
                    textWidth = charWidth;
                } else if (c != '\n' && c != '|') {
                    visibleText = visibleText + c;
                    textWidth = textWidth + charWidth;
                }
                // The last character of the text writes out the run and moves to a new row.
                if (c == '\n' || pos == text.length() - 1) {
                    info = new Object[7];
                    info[0] = new Integer(rowNum);
                    info[1] = color;
                    info[2] = visibleText;
                    info[3] = new Integer(xOffset);
                    if (barMarked) {
                        info[4] = new Integer(1);
                        barMarked = false;
                    }
                    xOffset = 0;
                    visibleText = "";
                    textWidth = 0;
                    fragments.addElement(info);
                    rowNum = rowNum + 1;
                }
            }
        }
        return fragments;
    }

    public static String[] toMarkupLines(String text, int lineWidth, javax.ui.TextStyle style) {
        Vector vectFrags = new Vector();
        Vector allFragments = wrapMarkup(text, lineWidth, style, false);
        Vector vectAllFragments = new Vector();
        int numFragments = allFragments.size();
        int currRowNum = 0;
        Object[] pieceInfo = null;
        String wordBuf = "";
        for (int i = 0; i < numFragments; i++) {
            pieceInfo = (Object[]) allFragments.elementAt(i);
            int pieceRowNum = ((Integer) pieceInfo[0]).intValue();
            String thisPiece = "";
            // A null color gives plain text, and -1 gives a raw sprite or number tag. Any other
            // color is wrapped as underline first, then with the {x}/{d} marker, then as plain
            // color. toHexString drops leading zeros, so 0x00ff00 is written "ff00", which parses
            // back to the same value.
            if (pieceInfo[1] == null) {
                thisPiece = (String) pieceInfo[2];
            } else {
                int colorVal = ((Integer) pieceInfo[1]).intValue();
                if (colorVal != -1) {
                    if (pieceInfo[6] != null) {
                        thisPiece = "{u" + Integer.toHexString(colorVal) + "}";
                        thisPiece = thisPiece + pieceInfo[2];
                        thisPiece = thisPiece + "{/u}";
                    } else if (pieceInfo[5] != null) {
                        thisPiece = "<c" + Integer.toHexString(colorVal) + ">";
                        thisPiece = thisPiece + (((Integer) pieceInfo[5]).intValue() == 2 ? "{d}" : "{x}");
                        thisPiece = thisPiece + pieceInfo[2];
                        thisPiece = thisPiece + "</c>";
                    } else {
                        thisPiece = "<c" + Integer.toHexString(colorVal) + ">";
                        thisPiece = thisPiece + pieceInfo[2];
                        thisPiece = thisPiece + "</c>";
                    }
                } else {
                    thisPiece = (String) pieceInfo[2];
                }
            }
            // A fragment on a new row pushes the text built for the previous row and starts the
            // buffer with its own piece.
            if (pieceRowNum != currRowNum) {
                vectAllFragments.addElement(wordBuf);
                wordBuf = thisPiece;
                currRowNum = pieceRowNum;
            } else {
                wordBuf = wordBuf + thisPiece;
            }
        }
        // The last row is added when it has text, or when nothing was added at all, so empty input
        // gives one "" element.
        if (wordBuf.length() > 0 || vectAllFragments.size() == 0) {
            vectAllFragments.addElement(wordBuf);
        }
        String[] finalText = new String[vectAllFragments.size()];
        vectAllFragments.copyInto(finalText);
        return finalText;
    }

    public static int maxStringWidth(String[] str, boolean ignoreTags) {
        int maxWidth = 0;
        if (str != null) {
            int size = str.length;
            for (int i = 0; i < size; i++) {
                int stringLen;
                if (ignoreTags) {
                    // With ignoreTags set, the width is the value DrawHelper.drawText returns when
                    // called with a null first argument; otherwise the font measures the raw
                    // string, tags included. A null array gives 0.
                    stringLen = DrawHelper.drawText(null, str[i], 0, 0, 0, 0, true, 0);
                } else {
                    stringLen = DrawHelper.font.measureString(str[i]);
                }
                if (maxWidth < stringLen) {
                    maxWidth = stringLen;
                }
            }
        }
        return maxWidth;
    }

    public static String[] splitLines(String text) {
        return splitOn(text, '\n');
    }

    /**
     * Always returns at least one element, and separators at the ends give empty strings:
     * splitting "a,,b," on ',' gives "a", "", "b", "".
     */
    public static String[] splitOn(String text, char sep) {
        String tmp;
        int start = 0;
        Vector lines = new Vector();
        do {
            int sepIndex = text.indexOf(sep, start);
            if (sepIndex == -1) {
                lines.addElement(text.substring(start));
                String result[] = new String[lines.size()];
                lines.copyInto(result);
                return result;
            }
            tmp = text.substring(start, sepIndex);
            lines.addElement(tmp);
            start = sepIndex + 1;
        } while (true);
    }
}
