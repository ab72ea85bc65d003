/*
 * Represents one line of text as a Tabula text container holding its line number, its text
 * elements and one combined TextChunk. getText builds its result from the elements and ignores the
 * stored text field. toPositionArray reports the combined chunk's x, y, width and height, so the
 * chunk must be set before that call.
 */
package com.valtavel.table.engine.pdf.v1.model;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import technology.tabula.Rectangle;
import technology.tabula.RectangularTextContainer;
import technology.tabula.TextChunk;
import technology.tabula.TextElement;

/**
 * Desc: 以行为单位的 chunk
 */
@EqualsAndHashCode(callSuper = false)
public class LineChunk extends RectangularTextContainer<TextElement> {

    /**
     * line number
     * */
    private int lineNo;

    /**
     * text
     * */
    private String text;

    /**
     * text element list
     * */
    private List<TextElement> textElements;

    /**
     * the whole combined text chunk
     * */
    private TextChunk textChunk;

    public LineChunk(float top, float left, float width, float height) {
        super(top, left, width, height);
    }

    @Override
    public String getText() {
        return getText(false);
    }

    public void setText(String text) {
        this.text = text;
    }

    public double[] toPositionArray(){
        return new double[]{ this.textChunk.x,  this.textChunk.y, this.textChunk.getWidth(), this.textChunk.getHeight()};
    }

    /**
     * Sorts the element list in place with Tabula's ILL_DEFINED_ORDER, then appends each element's
     * text. With line returns on, a carriage return goes before any element whose top is greater
     * than the previous element's. The result is trimmed. An empty list gives an empty string, and
     * the elements must be set before any call.
     */
    public String getText(boolean useLineReturns) {
        if (this.textElements.isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            Collections.sort(this.textElements, Rectangle.ILL_DEFINED_ORDER);
            double curTop = this.textElements.get(0).getTop();
            for (TextElement tc : this.textElements) {
                if (useLineReturns && tc.getTop() > curTop) {
                    sb.append('\r');
                }
                sb.append(tc.getText());
                curTop = tc.getTop();
            }
            return sb.toString().trim();
        }
    }

    @Override
    public List<TextElement> getTextElements() {
        return this.textElements;
    }

    public void setTextElements(List<TextElement> textElements) {
        this.textElements = textElements;
    }

    public int getLineNo() {
        return this.lineNo;
    }

    public void setLineNo(int lineNo) {
        this.lineNo = lineNo;
    }

    public TextChunk getTextChunk() {
        return this.textChunk;
    }

    public void setTextChunk(TextChunk textChunk) {
        this.textChunk = textChunk;
    }


}
