/*
 * Node for a graph of text chunks in which a node may have several parents and several children,
 * each node tagged with a row layer and a column span. The links are plain lists, so callers add
 * both directions themselves: addChildNode does not set the child's parent, and addParentNode does
 * not set the parent's child.
 */
package com.valtavel.table.engine.pdf.v1.util;

import java.util.ArrayList;
import java.util.List;

import technology.tabula.TextChunk;

/**
 * 用于构建文字块树结构
 */
public class TextChunkTreeNode {
    public List<TextChunkTreeNode> childNodes;
    private TextChunk textChunk;
    public List<TextChunkTreeNode> parentsNodes;

    /**
     * Layer number passed to the constructor.
     */
    public int row;

    /**
     * 存储表头的起止列Index
     */
    public int startCol = -1;
    /**
     * Both ends stay -1 until a caller assigns the column span.
     */
    public int endCol = -1;

    /**
     * Starts false and is changed only by callers.
     */
    public boolean ignoreCombine = false;

    public TextChunkTreeNode(TextChunk textChunk, int layer) {
        this.textChunk = textChunk;
        parentsNodes = new ArrayList<>();
        childNodes = new ArrayList<>();
        row = layer;
    }

    public boolean hasChildNodes() {
        if (childNodes != null && childNodes.size() > 0) {
            return true;
        }
        return false;
    }

    public boolean hasParentNodes() {
        return parentsNodes != null && parentsNodes.size() > 0;
    }

    /**
     * Position of the node is the left edge of its chunk.
     */
    public float getX() {
        return textChunk.getLeft();
    }

    public TextChunk getTextChunk() {
        return this.textChunk;
    }

    public void setTextChunk(TextChunk textChunk) {
        this.textChunk = textChunk;
    }

    public void addChildNode(TextChunkTreeNode textChunkTreeNode) {
        if (childNodes == null) {
            childNodes = new ArrayList<>();
        }
        childNodes.add(textChunkTreeNode);
    }

    public void addParentNode(TextChunkTreeNode textChunkTreeNode) {
        if (parentsNodes == null) {
            parentsNodes = new ArrayList<>();
        }
        parentsNodes.add(textChunkTreeNode);
    }
}
