/*
 * Finds the column boundaries of a text table from rows of text chunks, and stores each column as
 * a TextRuling that holds a [left, right] position, its chunks and alignment flags.
 * getVerticalTextRulings groups rows by chunk count, picks the best group and merges the
 * horizontal spans of its chunks into columns. getVerticalTextRulings2 instead builds a tree that
 * links each row's chunks to the overlapping chunks of the row above, gives column indexes to tree
 * nodes, then builds, merges and prunes one ruling per column index. The other public methods work
 * on an existing ruling list in place: clearTextRulings, mergeTextRuling, resizeVerticalLine,
 * resizeVerticalLine2 and addTheExtraTextRuling. Nodes and rulings are mutable and shared between
 * steps, so their order within getVerticalTextRulings2 matters: each step reads the links, flags
 * and column indexes left by the step before.
 */
package com.valtavel.table.engine.pdf.v1.util;

import com.valtavel.table.engine.pdf.common.constants.RegSpecialSplit;
import com.valtavel.table.engine.pdf.common.extractor.CommonExtractor;
import com.valtavel.table.engine.pdf.common.model.ExtractConfig;
import com.valtavel.table.engine.pdf.common.util.TextElementUtil;
import com.valtavel.table.engine.pdf.v1.constant.ConfigEnum;
import com.valtavel.table.engine.pdf.v1.constant.ForceSplitWords;
import com.valtavel.table.engine.pdf.v1.model.TextRuling;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import technology.tabula.Rectangle;
import technology.tabula.Ruling;
import technology.tabula.TextChunk;
import technology.tabula.TextElement;

/**
 * @description: 文本线工具类
 */
public class TextRulingUtil {


    /**
     * 如果右侧还存在文本元素 并且文本比最后一个文本线的x坐标要大 说明最后一列还没有分完，手动设置一个新列（剩余文本均属于该列）
     *
     * @param right
     * @param textRulings
     */
    public static void addTheExtraTextRuling(float right, List<TextRuling> textRulings) {
        // An empty list has no last column to extend, and the get(size - 1) below would throw.
        if (textRulings.isEmpty()) {
            return;
        }
        TextRuling lastTextRuling = textRulings.get(textRulings.size() - 1);
        float lastRight = lastTextRuling.position[1];
        // A ruling is appended only when text reaches past the last column; e.g. last ruling [300,
        // 350] with right = 420 appends [354, 420], which starts 4 units after the old right edge.
        if (right > lastRight) {
            TextRuling extraTextRuling = new TextRuling();
            extraTextRuling.position = new float[]{lastTextRuling.position[1] + 4, right};
            textRulings.add(extraTextRuling);
        }
    }

    /**
     * 重新计算竖直线的位置(利用梯形模式)
     *
     * @param vLines
     * @param colLines
     */
    public static void resizeVerticalLine2(List<Ruling> vLines, List<TextRuling> colLines) {
        // With exactly two columns both alignment flags are cleared, so the pair is split at the
        // midpoint of the gap below, unless the second column's first chunk is exactly "附注" and
        // sets leftAlign again.
        if (colLines.size() == 2) {
            colLines.get(0).rightAlign = false;
            colLines.get(1).rightAlign = false;
            colLines.get(0).leftAlign = false;
            colLines.get(1).leftAlign = false;
        }

        // Walks each adjacent pair from left to right and moves crt's right edge and next's left
        // edge onto one shared x. The next pass only reads next's right edge, so each boundary is
        // set once.
        for (int i = 0; i < colLines.size() - 1; i++) {
            TextRuling crt = colLines.get(i);
            TextRuling next = colLines.get(i + 1);

            // Reads the first chunk of next, so every ruling passed in needs a non-empty
            // chunkList; matches() needs the whole text to be "附注".
            if (next.chunkList.get(0).getText().matches("附注")) {
                next.leftAlign = true;
            }

            // 先按照原线进行切割
            if (vLines != null) {
                // A drawn vertical line between the two first chunks overrides the text edges;
                // e.g. a line at x = 200 gives crt right 199 and next left 201, so the gap below
                // is 2.
                Ruling ruling = TextElementUtil.getVLineBetweenTwoChunk(crt.chunkList.get(0), next.chunkList.get(0), vLines);
                if (ruling != null) {
                    crt.position[1] = ruling.getLeft() - 1;
                    next.position[0] = ruling.getLeft() + 1;
                }
            }

            // A column flagged as both left and right aligned counts as neither, so it takes the
            // midpoint branch.
            if (crt.leftAlign && crt.rightAlign) {
                crt.rightAlign = false;
                crt.leftAlign = false;
            }
            if (next.leftAlign && next.rightAlign) {
                next.rightAlign = false;
                next.leftAlign = false;
            }

            // 调整相邻两列之间的位置（即将线调成梯形）
            if (crt.position[1] > next.position[0]) {
                crt.position[1] = next.position[0] - 2;
            }
            // len is the gap between the columns. Every branch ends with both edges at the same x.
            // Example with len 20: a right-aligned crt moves its edge 5 right and next moves 15
            // left; a left-aligned next moves 5 left and crt moves 15 right; otherwise both move
            // 10. With len 4 the aligned side stays put and the other side moves the whole gap.
            float len = next.position[0] - crt.position[1];
            // i != 0 ignores right alignment on the first column, so its boundary with the second
            // column comes from next.leftAlign or the midpoint.
            if (crt.rightAlign && i != 0) {
                if (len > 5) {
                    crt.position[1] += 5;
                    next.position[0] -= (len - 5);
                } else {
                    next.position[0] -= len;
                }
            } else if (next.leftAlign) {
                if (len > 5) {
                    next.position[0] -= 5;
                    crt.position[1] += (len - 5);
                } else {
                    crt.position[1] += len;
                }
            } else {
                crt.position[1] += (len / 2);
                next.position[0] -= (len / 2);
            }
        }
    }

    /**
     * 利用梯形的方式重新计算竖直投影线的位置
     *
     * @param colLines
     */
    public static void resizeVerticalLine(List<TextRuling> colLines) {
        // Walks from the right, pairing each column with the one before it; the loop stops at
        // index 0 because the first column has no left neighbour.
        for (int i = colLines.size() - 1; i >= 0; i--) {
            // 第一列不重新计算
            if (i == 0) {
                break;
            }
            TextRuling before = colLines.get(i - 1);
            TextRuling crt = colLines.get(i);

            // A fixed 1-unit step decides how far an aligned edge moves before the neighbour snaps
            // to it.
            float dynamicValue = 1.f;

            // Left-aligned current column: its left edge moves 1 unit left and the previous
            // column's right edge snaps to it; e.g. left 200 makes both 199.
            if (crt.leftAlign) {
                crt.position[0] -= dynamicValue;
                before.position[1] = crt.position[0];

            } else if (before.rightAlign && i != 1) {
                before.position[1] += dynamicValue;
                crt.position[0] = before.position[1];
            } else {
                // Otherwise the two edges meet halfway; e.g. before right 180 and crt left 200
                // give v = 10, so both become 190. For overlapping columns v is negative and they
                // still meet at the midpoint.
                float v = (crt.position[0] - before.position[1]) / 2;
                crt.position[0] -= v;
                before.position[1] += v;
            }
        }
    }

    /**
     * 判断是否要合并投影线
     *
     * @param colLines
     */
    public static void mergeTextRuling(List<TextRuling> colLines) {
        // Compares each adjacent pair whose ranges PositionUtil.isOverlap reports as overlapping.
        for (int i = 0; i < colLines.size() - 1; i++) {
            TextRuling crt = colLines.get(i);
            TextRuling next = colLines.get(i + 1);

            float[] crtPosition = crt.position;
            float[] nextPosition = next.position;

            boolean isOverlap = PositionUtil.isOverlap(crtPosition, nextPosition);
            if (isOverlap) {
                // When next has isFuzhuCol set, it stays separate and crt is trimmed to end 1 unit
                // before it; e.g. crt [100, 210] against next [200, 260] becomes [100, 199].
                if (next.isFuzhuCol) {
                    crt.position = new float[]{crtPosition[0], nextPosition[0] - 1};
                } else {
                    // Otherwise crt takes the union of both ranges; e.g. [100, 210] and [200, 260]
                    // give [100, 260].
                    crt.position = new float[]{Float.min(crtPosition[0], nextPosition[0]), Float.max(crtPosition[1], nextPosition[1])};
                    // 两列合并
                    colLines.remove(i + 1);
                    crt.rightAlign = next.rightAlign;
                    i--;
                }
            }
        }
    }

    /**
     * 其他行是否也有这么多以上竖直重叠的chunk
     *
     * @param rowChunkList
     * @param crtChunk
     * @return
     */
    private static boolean isMoreOverlapInOtherRow(List<List<TextChunk>> rowChunkList, TextChunk crtChunk) {
        // With fewer than two rows there is no other row to compare against.
        if (rowChunkList.size() < 2) {
            return false;
        }
        // Starts at row 1, so the first row never counts, and skips the row whose first chunk is
        // crtChunk itself (reference equality).
        for (int i = 1; i < rowChunkList.size(); i++) {
            if (rowChunkList.get(i).get(0) == crtChunk) {
                continue;
            }
            List<TextChunk> chunksOnSameRow = rowChunkList.get(i);
            // A row with fewer than two chunks cannot place two chunks under crtChunk.
            if (chunksOnSameRow.size() < 2) {
                continue;
            }
            int num = 0;
            for (int j = 0; j < chunksOnSameRow.size(); j++) {
                if (CommonExtractor.isOverlapByX(crtChunk, chunksOnSameRow.get(j), 0)) {
                    num++;
                }
            }
            // True as soon as one row has two or more chunks overlapping crtChunk, e.g. a single
            // wide cell above a row with values in two columns.
            if (num > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从每行文本中构建树节点
     *
     * @param rowTextChunkList
     * @return
     */
    public static List<TextChunkTreeNode> buildTree(List<List<TextChunk>> rowTextChunkList,
                                                    int maxCol, double averColCount, ExtractConfig config) {
        // The first row is read at once, so rowTextChunkList must hold at least one row.
        List<TextChunkTreeNode> colStartNodes = new ArrayList<>();
        List<TextChunk> header = rowTextChunkList.get(0);

        // 首行节点数满足列数条件时 首行节点作为根节点
        if (header.size() > 4
                || ((header.size() > 2 || (header.size() == 2 && maxCol == 3)) && header.size() >= (int) (averColCount * 0.8))
                || maxCol == 1
                || (header.size() == 2 && maxCol < 3)
                || (header.size() > 2 && (maxCol > 3 && (header.size() >= averColCount * 0.8)))
        ) {
            // The first row's chunks become roots when it has more than 4 chunks; or more than 2
            // (or 2 with maxCol 3) and at least (int)(averColCount * 0.8) of them; or maxCol is 1;
            // or 2 chunks with maxCol below 3; or more than 2 chunks with maxCol above 3 and at
            // least 80% of averColCount. E.g. 3 chunks with averColCount 4 gives (int)3.2 = 3, so
            // they are roots. Otherwise the roots start empty and come from later rows.
            for (TextChunk headerChunk : header) {
                TextChunkTreeNode node = new TextChunkTreeNode(headerChunk, 0);
                boolean noAdd = false;
                // Outside Liushui mode, a first-row chunk that overlaps an earlier root whose
                // bottom is greater is not added as a root.
                if (!config.isLiushui()) {
                    // 不是流水线 并且首行的chunk在其他chunk区域下
                    for (TextChunkTreeNode crtRootNode : colStartNodes) {
                        if (CommonExtractor.isOverlapByX(crtRootNode.getTextChunk(), node.getTextChunk(), 0)
                                && crtRootNode.getTextChunk().getBottom() > node.getTextChunk().getBottom()) {
                            noAdd = true;
                            // The root it lies under is moved to the end of the list, once.
                            colStartNodes.remove(crtRootNode);
                            colStartNodes.add(crtRootNode);
                            break;
                        }
                    }
                }
                if (!noAdd) {
                    colStartNodes.add(node);
                }
            }
        }

        // 层级遍历
        List<TextChunkTreeNode> lastChunkNodes = colStartNodes;
        // curChunkNodes holds the nodes of the row being built; lastChunkNodes holds those of the
        // last kept row, and new nodes are linked to them as children.
        List<TextChunkTreeNode> curChunkNodes = null;
        boolean isStartNode = true; // 首行节点是否需要进行判断
        // Row 0 was handled above as the header, so linking starts at row 1.
        for (int i = 1; i < rowTextChunkList.size(); i++) {
            // In Liushui mode a single-chunk row is skipped and never becomes a parent row.
            if (config.isLiushui()) {
                if (rowTextChunkList.get(i).size() == 1) {
                    continue;
                }
            } else {
                // Outside Liushui mode a single-chunk row is handled here only while there are no
                // roots or lastChunkNodes still holds every root; it always ends with continue and
                // never becomes lastChunkNodes.
                if (rowTextChunkList.get(i).size() == 1 && (colStartNodes.size() == 0 || lastChunkNodes.containsAll(colStartNodes))) {
                    TextChunk singleChunk = rowTextChunkList.get(i).get(0);
                    boolean containsTextChunks = false; // 上一行是否存在与当前textChunk重叠的节点
                    // With no previous-row nodes the single chunk is dropped.
                    if (lastChunkNodes.size() > 0) {
                        // The loop only sets a flag, so one overlapping node is enough to drop the
                        // chunk.
                        for (TextChunkTreeNode lastCrtTreeNode : lastChunkNodes) {
                            if (CommonExtractor.isOverlapByX(singleChunk, lastCrtTreeNode.getTextChunk(), 0)) {
                                containsTextChunks = true;
                            }
                        }
                        if (containsTextChunks) {
                            // A single cell under an existing node adds nothing; otherwise it is
                            // added as a new root and also to lastChunkNodes, when that is
                            // another list.
                            continue;
                        }
                        TextChunkTreeNode node = new TextChunkTreeNode(singleChunk, i);
                        // When lastChunkNodes is the root list itself, adding the node to both
                        // would add it to that list twice.
                        if (lastChunkNodes != colStartNodes) {
                            lastChunkNodes.add(node);
                        }
                        colStartNodes.add(node);
                    }
                    continue;
                }
            }

            // Each kept row gets a new list. Rows skipped by continue leave lastChunkNodes as it
            // was, so the next row links to the last kept row.
            curChunkNodes = new ArrayList<>();
            List<TextChunk> crtTextChunks = rowTextChunkList.get(i);

            // A sparse row (fewer than 80% of averColCount chunks) seen before the first kept row
            // is kept only if some previous-row node lies over more than one of its chunks. E.g.
            // averColCount 5 gives threshold 4, so a 3-chunk row is checked.
            if (crtTextChunks.size() < averColCount * 0.8 && isStartNode) {
                // 列数较少的表头行 若与上一行节点没有多个重叠 则忽略该行
                boolean ignoreLastRow = true; // 当前行是否可以忽略
                for (TextChunkTreeNode lastChunkNode : lastChunkNodes) {
                    int count = 0;  // 与上一行节点重合的数量
                    for (TextChunk tmp : crtTextChunks) {
                        if (CommonExtractor.isOverlapByX(tmp, lastChunkNode.getTextChunk(), 0)) {
                            count++;
                        }
                        if (count > 1) {
                            break;
                        }
                    }

                    // In Liushui mode the loop stops after the first node, before the count test,
                    // so ignoreLastRow stays true and the sparse row is skipped.
                    if (config.isLiushui()) {
                        break;
                    }

                    if (count > 1) {
                        ignoreLastRow = false;
                        break;
                    }
                }
                if (ignoreLastRow) {
                    continue;
                }
            }

            // After the first kept row, sparse rows are no longer skipped by the check above.
            isStartNode = false;

            // A single chunk lying well inside the next row's span is dropped; e.g. [200, 300]
            // above a row spanning [100, 400] clears the 50-unit margins on both sides. The next
            // row must have at least one chunk.
            if (!config.isLiushui() && crtTextChunks.size() == 1 && i < rowTextChunkList.size() - 1
                    && crtTextChunks.get(0).getLeft() > rowTextChunkList.get(i + 1).get(0).getLeft() + 50
                    && crtTextChunks.get(0).getRight() < rowTextChunkList.get(i + 1).get(rowTextChunkList.get(i + 1).size() - 1).getRight() - 50
            ) {
                // 当下一行的最左侧和最右侧要比当前行要大50px时,忽略当前行
                continue;
            }

            // A single-chunk row is dropped when another row places two or more chunks under it,
            // since it then spans several columns.
            if (crtTextChunks.size() == 1 && isMoreOverlapInOtherRow(rowTextChunkList, crtTextChunks.get(0))) {
                continue;
            }

            for (int j = 0; j < crtTextChunks.size(); j++) {
                // A chunk of one element that is one digit or hyphen is widened 2 units each way.
                // The chunk object itself changes, so later overlap tests and the returned column
                // positions see the wider range.
                if (crtTextChunks.get(j).getTextElements().size() == 1
                        && crtTextChunks.get(j).getTextElements().get(0).getText().matches("[0-9\\-]")) {
                    // 单个文本扩大文本范围
                    crtTextChunks.get(j).setLeft(crtTextChunks.get(j).getLeft() - 2);
                    crtTextChunks.get(j).setRight(crtTextChunks.get(j).getRight() + 2);
                }


                // num counts later chunks in this row that overlap chunk j; in Liushui mode chunk
                // j is skipped when any of them overlaps it.
                if (j < crtTextChunks.size() - 1) {
                    // 在该列下如果还有多个重叠元素需要忽略
                    int num = 0;
                    for (int m = j + 1; m < crtTextChunks.size(); m++) {
                        if (CommonExtractor.isOverlapByX(crtTextChunks.get(j), crtTextChunks.get(m), 0)) {
                            num++;
                        }
                    }
                    if (config.isLiushui()) {
                        if (num > 0) {
                            continue;
                        }
                    }
                }

                TextChunk crt = crtTextChunks.get(j);

                // Outside Liushui mode a chunk is skipped when two or more other chunks in its row
                // overlap it and start above it.
                if (!config.isLiushui() && hasTowChunksOverLap(crtTextChunks, crt)) {
                    // 禁止存在两个以上重叠元素
                    continue;
                }

                // In every mode a chunk is skipped when more than one later chunk in its row
                // overlaps it.
                int count = 0;
                boolean needStop = false;
                for (int n = j + 1; n < crtTextChunks.size(); n++) {
                    if (CommonExtractor.isOverlapByX(crtTextChunks.get(n), crt, 0)) {
                        count++;
                    }
                    if (count > 1) {
                        needStop = true;
                        break;
                    }
                }

                if (needStop) {
                    continue;
                }

                boolean isAddNode = false;

                // The node joins curChunkNodes before any parent is found, so the next row can
                // link to it even if it ends up as a new root.
                TextChunkTreeNode node = new TextChunkTreeNode(crt, i);
                curChunkNodes.add(node);

                // nextChunk is the chunk at j + 1 even if that chunk is skipped later, while
                // formerTreeNode is the last node actually created in this row.
                TextChunk nextChunk = null;
                if (j < crtTextChunks.size() - 1) {
                    nextChunk = crtTextChunks.get(j + 1);
                }

                TextChunkTreeNode formerTreeNode = null;
                if (curChunkNodes.size() > 1) {
                    formerTreeNode = curChunkNodes.get(curChunkNodes.size() - 2);
                }

                // Each previous-row node is tested on its own, so a node can get several parents,
                // one for each matching node above.
                for (int k = 0; k < lastChunkNodes.size(); k++) {
                    // 上一行文本 是否和当前行的对应节点存在重叠
                    TextChunkTreeNode lastNode = lastChunkNodes.get(k);
                    // 上一行文本的下一个文本节点
                    TextChunkTreeNode nextLastNode = null;
                    if (k < lastChunkNodes.size() - 1) {
                        nextLastNode = lastChunkNodes.get(k + 1);
                    }
                    TextChunk lastChunk = lastNode.getTextChunk();
                    // A previous node whose chunk also sits in the current row is not used as a
                    // parent.
                    if (crtTextChunks.contains(lastChunk)) {
                        continue;
                    }

                    // Both this chunk and its right neighbour lie under lastChunk, so lastChunk
                    // spans several columns and becomes the parent.
                    if (nextChunk != null && CommonExtractor.isOverlapByX(crt, lastChunk, 0) && CommonExtractor.isOverlapByX(nextChunk, lastChunk, 0)) {
                        // 当前节点与其右侧节点都与上一行节点重叠的情况下(因上一行是合并列所导致)，上一行节点 是 当前行的父节点
                        isAddNode = true;
                        lastNode.addChildNode(node);
                        node.addParentNode(lastNode);
                    } else if (formerTreeNode != null && CommonExtractor.isOverlapByX(crt, lastChunk, 0) && CommonExtractor.isOverlapByX(formerTreeNode.getTextChunk(), lastChunk, 0)) {
                        // 当前节点与其左侧节点都与上一行节点重叠的情况下，上一行节点 是 当前行的父节点
                        isAddNode = true;
                        lastNode.addChildNode(node);
                        node.addParentNode(lastNode);
                    } else {

                        // 例如 上一行的节点TEXTNODE与当前行节点NODE存在重叠的情况，以 TEXTNODE为父节点（TEXTNODE 作为父节点的条件）
                        // 取以TEXTNODE 为根节点 +n层子节点 最后总重叠的数量 > 1 或者 水平重叠率大于0.4

                        boolean ignore = false; // 是否树参与运算 true则上一行的文本节点对应的树不计算在内
                        // The look-ahead runs over at most three rows from row i, and the i + t
                        // bound stops before the last row.
                        int maxOverlapChunkCount = 0; // 根节点重叠处的文本数
                        boolean haveOverlapByCrtNode = false; // 当前节点是否也与重叠元素存在重叠情况
                        for (int t = 0; t < 3; t++) {
                            if (i + t < rowTextChunkList.size() - 1) {
                                // t = 0 examines the current row itself; t = 1 and 2 examine the
                                // rows below it.
                                List<TextChunk> chunksOnNextRow = rowTextChunkList.get(i + t);
                                // The counters reset for each row, so after the loop they hold the
                                // values of the last row examined.
                                maxOverlapChunkCount = 0;
                                haveOverlapByCrtNode = false;
                                for (TextChunk nextRowChunk : chunksOnNextRow) {
                                    if (CommonExtractor.isOverlapByX(nextRowChunk, lastNode.getTextChunk(), 0)) {
                                        maxOverlapChunkCount++;
                                        if (CommonExtractor.isOverlapByX(nextRowChunk, node.getTextChunk(), 0)) {
                                            haveOverlapByCrtNode = true;
                                        }
                                    }
                                    // The rest of the body runs only once two chunks of the row
                                    // lie under lastNode.
                                    if (maxOverlapChunkCount <= 1) {
                                        continue;
                                    }
                                    // 上一行的文本节点对应的树和后续行存在多个重叠时，则不计算其树
                                    if (t > 0) {
                                        ignore = true;
                                    } else {
                                        t = 5;
                                    }
                                    break;
                                }
                                if (ignore) {
                                    // ignoreCombine later removes lastNode from the roots in
                                    // getVerticalTextRulings2 when it is a root.
                                    lastNode.ignoreCombine = true;
                                    break;
                                }
                            }
                        }
                        // A link is made when the current row has two or more chunks under
                        // lastNode and one of those also overlaps this node, or when
                        // horizontalTextOverlapRatio exceeds 0.4 in either order; e.g. a header
                        // over a narrower value that covers half of it.
                        if (!ignore && (maxOverlapChunkCount > 1 && haveOverlapByCrtNode ||
                                TextElementUtil.horizontalTextOverlapRatio(lastNode.getTextChunk(), node.getTextChunk()) > 0.4 ||
                                TextElementUtil.horizontalTextOverlapRatio(node.getTextChunk(), lastNode.getTextChunk()) > 0.4)) {
                            // 当前树的重合元素数量大于1 或者 两节点水平重叠率大于0.4
                            isAddNode = true;
                            lastNode.addChildNode(node);
                            node.addParentNode(lastNode);
                        }
                    }
                }
                // A chunk with no parent starts its own tree, and stays in curChunkNodes as a
                // parent candidate.
                if (!isAddNode) {
                    // 不相连的文本节点作为新的根节点
                    colStartNodes.add(node);
                }
            }
            // The current row's nodes become the parent candidates for the next kept row.
            lastChunkNodes = curChunkNodes;
        }

        // Only roots are returned; every other node is reached through childNodes.
        return colStartNodes;
    }

    private static boolean hasTowChunksOverLap(List<TextChunk> crtTextChunks, TextChunk crt) {
        // Counts the other chunks of the row (compared by reference) that overlap crt and have a
        // smaller top; two or more make the result true.
        int count = 0;
        for (TextChunk crtTextChunk : crtTextChunks) {
            if (crtTextChunk == crt) {
                continue;
            }
            if (CommonExtractor.isOverlapByX(crtTextChunk, crt, 0) && crt.getTop() > crtTextChunk.getTop()) {
                count++;
            }
        }
        if (count > 1) {
            return true;
        }
        return false;
    }

    private static List<TextChunkTreeNode> getMaxChildNodes(TextChunkTreeNode rootNode, int maxCol) {
        // Returns the nodes that each take one column under rootNode, going down through children
        // that have a single parent.
        List<TextChunkTreeNode> children = new ArrayList<>();

        // A leaf counts as a column when it has no parents or exactly one parent; a leaf with
        // several parents returns an empty list and gets no column of its own here.
        if (!rootNode.hasChildNodes()) {
            if (rootNode.hasParentNodes()) {
                if (rootNode.parentsNodes.size() == 1) {
                    children.add(rootNode);
                }
            } else {
                children.add(rootNode);
            }
            return children;
        }

        // rootNode is replaced by any child that has it as its only parent; several such children
        // are all added.
        children.add(rootNode);

        // 子节点只有当前节点一个父节点时 以子节点替换当前节点
        for (TextChunkTreeNode child : rootNode.childNodes) {
            if (child.parentsNodes != null && child.parentsNodes.size() == 1) {
                children.remove(rootNode);
                children.add(child);
            }
        }

        // 节点树每行只有一个子结点或者有多个子结点的情况
        for (int i = 0; i < rootNode.childNodes.size(); i++) {
            TextChunkTreeNode child = rootNode.childNodes.get(i);

            // 该子节点的子节点树
            List<TextChunkTreeNode> tmpChildren = getMaxChildNodes(child, maxCol);

            // 1. 子节点底下只有一个子结点 则以该子树的根节点替换当前子节点
            if (child.parentsNodes == null || child.parentsNodes.size() <= 1) {
                if (1 == tmpChildren.size()) {
                    // 有且只有一个子树,移除本层子节点 添加子节点树的根节点,返给上一层继续判断
                    children.remove(child);
                    children.addAll(tmpChildren);
                }

                // 2.子节点底下有多个子树, 分别取各子树根节点进行添加
                if (1 < tmpChildren.size()) {
                    children.remove(child);
                    children.addAll(tmpChildren);
                }
            }
        }
        return children;
    }

    /**
     * 清除错误的合并格
     *
     * @param children
     */
    private static void clearWrongMultipleNode(List<TextChunkTreeNode> children) {
        // Nothing to merge in a null or empty sibling list.
        if (children == null || children.size() == 0) {
            return;
        }

        // 判断当前根结点是否符合合并条件(下级节点相同 上级节点相同 左右距离不超过两个字符) 不符合时 递归遍历子树
        while (children.size() > 1) {
            TextChunkTreeNode crt = children.get(0);

            // The first sibling must have exactly one parent and one child, or the method returns
            // without visiting deeper levels.
            if(!(crt.parentsNodes.size() == 1 && crt.childNodes.size() == 1)) {
                return;
            }

            TextChunkTreeNode parentNode = crt.parentsNodes.get(0);
            TextChunkTreeNode childNode = crt.childNodes.get(0);
            int count = 0;

            // beforeRight stays at the first sibling's right edge, so every gap is measured from
            // it.
            float beforeRight = crt.getTextChunk().getRight();

            for (int i = 1; i < children.size(); i++) {
                TextChunkTreeNode node = children.get(i);
                float left = node.getTextChunk().getLeft();
                // v is the wider of the first sibling's last character and this sibling's first
                // character. E.g. v = 8 allows a gap of 16, so right 100 and left 112 still pass.
                double v = Math.max(crt.getTextChunk().getTextElements().get(crt.getTextChunk().getTextElements().size() - 1).getWidth(), node.getTextChunk().getTextElements().get(0).width);


                // 文本之间的距离按两个字符宽度计算
                if (left - beforeRight > v * 2) {
                    break;
                }

                // 父节点和子节点都相同的节点
                if (children.get(i).hasParentNodes() && children.get(i).parentsNodes.get(0) == parentNode
                        && children.get(i).hasChildNodes() && children.get(i).childNodes.get(0) == childNode) {
                    count++;
                }
            }


            // count covers the nodes after the first, so all of them match when it is size - 1.
            if (count == children.size() - 1) {
                List<TextElement> textElements = new ArrayList<>();
                for (TextChunkTreeNode child : children) {
                    textElements.addAll(child.getTextChunk().getTextElements());
                }
                TextChunk textChunk = children.get(0).getTextChunk();
                textChunk.setTextElements(textElements);

                // 找到父节点 只保留父结点对应的子节点为当前节点
                for (int i = 0; i < parentNode.childNodes.size(); i++) {
                    if (parentNode.childNodes.get(i).getTextChunk() != textChunk) {
                        parentNode.childNodes.remove(i);
                        i--;
                    }
                }
                // After the removal the parent's first child is the merged node, and its children
                // are checked next.
                clearWrongMultipleNode(parentNode.childNodes.get(0).childNodes);
                return;
            }

            // 从每个节点分别走
            for (TextChunkTreeNode textChunkTreeNode : children) {
                clearWrongMultipleNode(textChunkTreeNode.childNodes);
            }
            break;
        }
    }

    public static void setParentNodeCol(TextChunkTreeNode rootNode) {
        // A node without parents has nothing above it to pass its column to.
        if (!rootNode.hasParentNodes()) {
            return;
        }

        // 当自己是单独列 设置父级节点为同列
        if (rootNode.startCol == rootNode.endCol && rootNode.parentsNodes.size() == 1 && rootNode.parentsNodes.get(0).childNodes.size() == 1) {
            rootNode.parentsNodes.get(0).startCol = rootNode.startCol;
            rootNode.parentsNodes.get(0).endCol = rootNode.endCol;
            setParentNodeCol(rootNode.parentsNodes.get(0));
        }
    }

    /**
     * 以startCol和endCol作为源， 递归给所有节点设置列(子节点设置列)
     *
     * @param rootNode
     */
    public static void setChildNodeCol(TextChunkTreeNode rootNode, int startCol, int endCol) {
        // Goes down through the first child only; other children are not visited by this method.
        if (!rootNode.hasChildNodes()) {
            return;
        }

        // Only a node whose start and end column are equal passes a column down; two -1 values
        // also count as equal.
        if (rootNode.endCol == rootNode.startCol) {
            if ((rootNode.childNodes.get(0).parentsNodes != null && rootNode.childNodes.get(0).parentsNodes.size() == 1)) {
                // A child that already has a column keeps it. Otherwise it takes the passed column
                // when one is given, or its parent's column when -1 is passed.
                if (rootNode.childNodes.get(0).startCol == -1) {

                    if (startCol == -1) {
                        rootNode.childNodes.get(0).startCol = rootNode.startCol;
                        rootNode.childNodes.get(0).endCol = rootNode.endCol;
                    } else {
                        rootNode.childNodes.get(0).startCol = startCol;
                        rootNode.childNodes.get(0).endCol = endCol;
                    }
                }
                setChildNodeCol(rootNode.childNodes.get(0), -1, -1);
            } else {
                // A first child with several parents gets no column here; the parent's column is
                // passed on to that child's own first child.
                setChildNodeCol(rootNode.childNodes.get(0), rootNode.startCol, rootNode.endCol);
            }
        }
    }

    /**
     * 获取所有的节点树
     *
     * @param rootNode
     * @param nodes
     */
    private static void getAllNodes(TextChunkTreeNode rootNode, List<TextChunkTreeNode> nodes) {
        // Nodes with several parents are reached once for each parent, so the contains checks keep
        // each node once in the list.
        if (!nodes.contains(rootNode)) {
            nodes.add(rootNode);
        }
        for (TextChunkTreeNode childNode : rootNode.childNodes) {
            if (!nodes.contains(childNode)) {
                nodes.add(childNode);
            }
            getAllNodes(childNode, nodes);
        }
    }

    /**
     * 判断两个文本线的范围是否在竖直方向上有重叠
     *
     * @param ruling1
     * @param ruling2
     * @return
     */
    public static boolean isTextRulingOverLapByX(TextRuling ruling1, TextRuling ruling2, int range) {
        // True as soon as any chunk pair overlaps by CommonExtractor.isOverlapByX with the given
        // range; an empty chunk list gives false.
        for (TextChunk chunk1 : ruling1.chunkList) {
            for (TextChunk chunk2 : ruling2.chunkList) {
                if (CommonExtractor.isOverlapByX(chunk1, chunk2, range)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断两个文本线的范围是否在横向方向上有重叠(竖直投影)
     *
     * @param ruling1
     * @param ruling2
     * @return
     */
    public static boolean isTextRulingOverLapByY(TextRuling ruling1, TextRuling ruling2) {
        // Same pairwise test with CommonExtractor.isOverLapByY and a fixed range of 5.
        for (TextChunk chunk1 : ruling1.chunkList) {
            for (TextChunk chunk2 : ruling2.chunkList) {
                if (CommonExtractor.isOverLapByY(chunk1, chunk2, 5)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 列上有元素删除 重新计算列的范围
     */
    public static void reCountTextRulingPosition(TextRuling ruling) {
        // Bounds start at 99999 and -1, so a ruling with no chunks is left with the reversed range
        // [99999, -1].
        float minLeft = 99999;
        float maxRight = -1;
        for (TextChunk c : ruling.chunkList) {
            if (c.getLeft() < minLeft) {
                minLeft = c.getLeft();
            }
            if (c.getRight() > maxRight) {
                maxRight = c.getRight();
            }
        }
        ruling.position[0] = minLeft;
        ruling.position[1] = maxRight;
    }

    /**
     * 清理重叠或孤立的列
     */
    public static void clearTextRulings(List<TextRuling> textRulings, int rowSize, ExtractConfig config) {
        // First pass, outside Liushui mode only: when two adjacent columns overlap, the single
        // chunk that causes the overlap is removed.
        if (!config.isLiushui()) {
            // 相邻两列有挨着重叠的 去除有重叠元素的一列 根据元素个数进行判断
            for (int i = 0; i < textRulings.size() - 1; i++) {
                TextRuling crt = textRulings.get(i);
                TextRuling next = textRulings.get(i + 1);
                if (crt.position[1] <= next.position[0]) {
                    continue;
                }
                List<TextChunk> textChunks = new ArrayList<>();
                for (int j = 0; j < crt.chunkList.size(); j++) {
                    // Collects crt's chunks that reach past next's left edge; when exactly one
                    // does, e.g. a chunk ending at 220 while next starts at 200, it is removed and
                    // crt's bounds are recomputed.
                    if (crt.chunkList.get(j).getRight() > next.position[0]) {
                        textChunks.add(crt.chunkList.get(j));
                    }
                }
                if (textChunks.size() == 1) {
                    crt.chunkList.remove(textChunks.get(0));
                    reCountTextRulingPosition(crt);
                } else {
                    // Otherwise the chunks of next that start before crt's right edge are tried
                    // the same way; with several on both sides, both columns stay as they are.
                    textChunks = new ArrayList<>();
                    for (int j = 0; j < next.chunkList.size(); j++) {
                        if (crt.position[1] > next.chunkList.get(j).getLeft()) {
                            textChunks.add(next.chunkList.get(j));
                        }
                    }
                    if (textChunks.size() == 1) {
                        next.chunkList.remove(textChunks.get(0));
                        reCountTextRulingPosition(next);
                    }
                }
            }
        }

        // Second pass: handles only columns whose range meets two or more other columns, counted
        // with closed-interval tests.
        for (int i = 0; i < textRulings.size(); i++) {
            int count = 0;
            TextRuling crt = textRulings.get(i);
            // tmpRuling is left at the last column the count loop reached, which is the second
            // overlapping column found.
            TextRuling tmpRuling = null;
            for (int j = 0; j < textRulings.size(); j++) {
                if (j == i) {
                    continue;
                }
                tmpRuling = textRulings.get(j);
                if (crt.position[1] < tmpRuling.position[0]) {
                    continue;
                }
                if (tmpRuling.position[1] < crt.position[0]) {
                    continue;
                }
                count++;
                if (count > 1) {
                    break;
                }
            }
            if (count > 1) {
                // 判断当前重叠列与其它列重叠的元素数 是否有一方过少
                boolean ignore = false;
                List<TextChunk> tempList = new ArrayList<>();
                List<TextChunk> aimList = new ArrayList<>();
                // tempList holds crt's chunks inside tmpRuling's range, and aimList holds
                // tmpRuling's chunks inside crt's range.
                for (int j = 0; j < crt.chunkList.size(); j++) {
                    TextChunk textChunk = crt.chunkList.get(j);
                    if (textChunk.getRight() < tmpRuling.position[0]) {
                        continue;
                    }
                    if (tmpRuling.position[1] < textChunk.getLeft()) {
                        continue;
                    }
                    tempList.add(textChunk);
                }
                for (int j = 0; j < tmpRuling.chunkList.size(); j++) {
                    TextChunk textChunk = tmpRuling.chunkList.get(j);
                    if (textChunk.getRight() < crt.position[0]) {
                        continue;
                    }
                    if (crt.position[1] < textChunk.getLeft()) {
                        continue;
                    }
                    aimList.add(textChunk);
                }
                // The side with fewer chunks in the overlap is trimmed, so fewer chunks in
                // tmpRuling switches the target to tmpRuling.
                if (aimList.size() < tempList.size()) {
                    // 若有单个元素过长  不参与去除竖直文本线
                    if (tmpRuling.chunkList.size() == 1) {
                        TextChunk tmpChunk = tmpRuling.chunkList.get(0);
                        for (int t = 0; t < crt.chunkList.size(); t++) {
                            if (CommonExtractor.isOverLapByY(crt.chunkList.get(t), tmpChunk, 0)) {
                                if (tmpChunk.getLeft() - crt.chunkList.get(t).getRight() > 0) {
                                    if (tmpChunk.getLeft() - crt.chunkList.get(t).getRight() > 10) {
                                        ignore = true;
                                    }
                                } else {
                                    if (crt.chunkList.get(t).getLeft() - tmpChunk.getRight() > 10) {
                                        ignore = true;
                                    }
                                }
                            }
                        }
                    }

                    if (!ignore) {
                        tempList = aimList;
                        crt = tmpRuling;
                    }
                }

                // Few chunks in the overlap (one, or fewer than 10% of rowSize, e.g. under 3 for
                // 30 rows) are removed and the same index is checked again; otherwise the column
                // at index i is removed.
                if (tempList.size() > 0 && (tempList.size() == 1 || tempList.size() < rowSize * 0.1)) {
                    for (TextChunk chunk : tempList) {
                        crt.chunkList.remove(chunk);
                    }
                    reCountTextRulingPosition(crt);
                    i--;
                } else {
                    textRulings.remove(i);
                    i--;
                }
            }
        }


        // Third pass: threshold is ceil(rowSize / 3), e.g. 4 for 10 rows. The loop stops before
        // the last column, so next is never null.
        double threshold = Math.ceil(rowSize / 3f);
        for (int i = 0; i < textRulings.size() - 1; i++) {
            TextRuling crt = textRulings.get(i);
            // A column is kept when its first chunk matches the SPECIL_ColumnName pattern, when it
            // has at least threshold chunks, or in Liushui mode when it has more than 4 chunks.
            if (crt.chunkList.size() > 0
                    && crt.chunkList.get(0).getText().matches(RegSpecialSplit.SPECIL_ColumnName.value)
            ) {
                continue;
            }

            if (crt.chunkList.size() >= threshold) {
                continue;
            }

            if (config.isLiushui()) {
                if (crt.chunkList.size() > 4) {
                    continue;
                }
            }

            TextRuling before = null;
            TextRuling next = null;
            if (i > 0) {
                before = textRulings.get(i - 1);
            }
            if (i < textRulings.size() - 1) {
                next = textRulings.get(i + 1);
            }
            // A sparse column is removed when none of its chunks shares a row with the column
            // before, or else with the column after; a column with no chunks never matches, so it
            // is always removed here.
            if (before != null) {
                boolean isOverlapBefore = isTextRulingOverLapByY(crt, before);
                if (!isOverlapBefore) {
                    textRulings.remove(i);
                    i--;
                    continue;
                }
            }
            if (next != null) {
                boolean isOverLapAfter = isTextRulingOverLapByY(crt, next);
                if (!isOverLapAfter) {
                    textRulings.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * 寻找index列之后不和ruling重叠的ruling
     *
     * @param textRulings
     * @param index
     * @param ruling
     * @return
     */
    private static TextRuling findNextNoOverlapRuling(List<TextRuling> textRulings, int index, TextRuling ruling) {
        // With index at or past the last position there is nothing after it to return.
        if (index >= textRulings.size() - 1) {
            return null;
        }
        index = index + 1;
        // Returns the first later column whose range does not meet ruling's; e.g. for [100, 150],
        // [140, 200] is passed over and [160, 220] is returned; null if there is none.
        for (; index < textRulings.size(); index++) {
            TextRuling r = textRulings.get(index);
            boolean isOverlap = false;
            if (r.position[1] < ruling.position[0]) {
                isOverlap = false;
            } else if (ruling.position[1] < r.position[0]) {
                isOverlap = false;
            } else {
                isOverlap = true;
            }
            if (!isOverlap) {
                return r;
            }
        }
        return null;
    }

    /**
     * 构建生成列树
     *
     * @param rowTextChunkList
     * @return
     */
    public static List<TextRuling> getVerticalTextRulings2(List<List<TextChunk>> rowTextChunkList, ExtractConfig config) {
        // 1. 构建树

        // 判断哪些TextChunks可能为表格列数
        List<TextRuling> colLines = new ArrayList<>();
        // Any exception in the steps below makes the method return null instead of a partial list.
        try {
            // maxCol is the widest row's chunk count, and averageCol is the ceiling of the mean
            // count over rows with two or more chunks; e.g. rows of 5, 5, 4 and 1 give ceil(14 /
            // 3) = 5. With no such row it is NaN, and every comparison with it is false.
            int maxCol = 0;
            int totalCol = 0;
            int lineCount = 0;

            for (List<TextChunk> rowChunks : rowTextChunkList) {
                if (rowChunks.size() > maxCol) {
                    maxCol = rowChunks.size();
                }

                if (rowChunks.size() > 1) {
                    totalCol += rowChunks.size();
                    lineCount++;
                }
            }
            double averageCol = Math.ceil((double) totalCol / lineCount);

            List<TextChunkTreeNode> rootNodes = buildTree(rowTextChunkList, maxCol, averageCol, config);

            // root结点context的继承判断 递归判断root结点的子树是否有两个以上的父树
            for (int i = 0; i < rootNodes.size(); i++) {
                TextChunkTreeNode rootNode = rootNodes.get(i);
                while (rootNode.hasChildNodes()) {
                    if (rootNode.childNodes.size() != 1) {
                        rootNode = rootNode.childNodes.get(0);
                        continue;
                    }
                    if (rootNode.childNodes.get(0).parentsNodes.size() <= 1) {
                        rootNode = rootNode.childNodes.get(0);
                        continue;
                    }
                    // 去除子节点 并将子节点的子节点添加成单独的树
                    TextChunkTreeNode childNode = rootNode.childNodes.get(0);

                    // 在树的父级中去除子节点
                    List<TextChunkTreeNode> parentNodes = childNode.parentsNodes;
                    for (TextChunkTreeNode parentNode : parentNodes) {
                        parentNode.childNodes.remove(childNode);
                    }
                    if (childNode.hasChildNodes()) {
                        for (TextChunkTreeNode child : childNode.childNodes) {
                            child.parentsNodes.remove(childNode);
                            rootNodes.add(child);
                        }
                    }
                    break;
                }
            }

            // 合并树
            for (int i = 0; i < rootNodes.size(); i++) {
                TextChunkTreeNode rootNode = rootNodes.get(i);
                if (rootNode.ignoreCombine) {
                    rootNodes.remove(rootNode);
                    i--;
                    continue;
                }
                if (!rootNode.hasChildNodes()) {
                    continue;
                }
                // A root whose only child has several children and several parents is removed, and
                // the child stays reachable through its other parents.
                if (rootNode.childNodes.size() == 1) {
                    TextChunkTreeNode childNode = rootNode.childNodes.get(0);
                    if (childNode.hasChildNodes() && childNode.childNodes.size() > 1 && childNode.parentsNodes.size() > 1) {
                        // 子节点只有一个 并且子节点树为多列 有多个父节点 去除当前根节点
                        rootNode.childNodes.remove(childNode);
                        childNode.parentsNodes.remove(rootNode);
                        rootNodes.remove(i);
                        i--;
                    }
                } else if (rootNode.childNodes.size() > 1) {
                    for (int j = 0; j < rootNode.childNodes.size(); j++) {
                        TextChunkTreeNode childNode = rootNode.childNodes.get(j);
                        if (childNode.parentsNodes.size() > 1) {
                            childNode.parentsNodes.remove(rootNode);
                            rootNodes.remove(rootNode);
                        } else {
                            childNode.parentsNodes = null;
                            rootNodes.add(childNode);
                            rootNodes.remove(rootNode);
                        }
                    }
                    i--;
                }
            }

            // 排序节点树 按照X坐标从小到大进行排序
            rootNodes.sort(Comparator.comparing(TextChunkTreeNode::getX));

            // Merges sibling cells that share the same parent and child before columns are
            // assigned.
            for (TextChunkTreeNode rootNode : rootNodes) {
                // 清洗错误的同列多合一格
                clearWrongMultipleNode(rootNode.childNodes);
            }

            // 2.给每颗树分配列

            // 算法: 利用递归的方式，先找到最下面根结点，再向上递归遍历父级节点是否只有一个(有两个父节点不向上遍历)
            int startCol = 0;
            for (TextChunkTreeNode rootNode : rootNodes) {
                List<TextChunkTreeNode> childNodes = getMaxChildNodes(rootNode, maxCol);
                for (TextChunkTreeNode childNode : childNodes) {
                    childNode.startCol = startCol;
                    childNode.endCol = startCol;
                    setParentNodeCol(childNode);
                    setChildNodeCol(childNode, -1, -1);
                    startCol++;
                }
            }

            // 3.每列构建TextRuling
            List<TextChunkTreeNode> allNodes = new ArrayList<>();
            for (TextChunkTreeNode rootNode : rootNodes) {
                getAllNodes(rootNode, allNodes);
            }

            // Groups single-column nodes by column index; nodes spanning several columns or left
            // at -1 do not shape any column.
            Map<Integer, List<TextChunkTreeNode>> colNodes = new HashMap<>();
            for (TextChunkTreeNode crtNode : allNodes) {
                // 多格区域不计算进来
                if (crtNode.startCol == -1 || crtNode.startCol != crtNode.endCol) {
                    continue;
                }


                if (!colNodes.containsKey(crtNode.startCol)) {
                    List<TextChunkTreeNode> mapNodes = new ArrayList<>();
                    mapNodes.add(crtNode);
                    colNodes.put(crtNode.startCol, mapNodes);
                } else {
                    colNodes.get(crtNode.startCol).add(crtNode);
                }
            }

            // HashMap order is not index order, so the finished rulings are sorted afterwards.
            for (Map.Entry<Integer, List<TextChunkTreeNode>> integerListEntry : colNodes.entrySet()) {
                List<TextChunkTreeNode> nodes = integerListEntry.getValue();
                TextRuling ruling = new TextRuling();
                for (TextChunkTreeNode node : nodes) {

                    TextChunk chunk = node.getTextChunk();
                    // maxTop ends as the largest chunk top in the column.
                    if (ruling.chunkList.size() == 0) {
                        ruling.maxTop = node.getTextChunk().getTop();
                    } else {
                        if (ruling.maxTop < node.getTextChunk().getTop()) {
                            ruling.maxTop = node.getTextChunk().getTop();
                        }
                    }
                    ruling.chunkList.add(node.getTextChunk());
                    if (ruling.position == null) {
                        ruling.position = new float[]{chunk.getLeft(), chunk.getRight()};
                    } else {
                        // leftAlign turns true when the second chunk's left is within 3 units of
                        // the first, and any later chunk farther from the bound turns it off for
                        // good. E.g. lefts 100 and 101 set it, a third at 110 clears it.
                        // rightAlign works the same way with 5 units.
                        if (Math.abs(ruling.position[0] - chunk.getLeft()) < 3) {
                            if (ruling.chunkList.size() == 2) {
                                ruling.leftAlign = true;
                            }
                        } else {
                            ruling.leftAlign = false;
                        }

                        if (Math.abs((ruling.position[1] - chunk.getRight())) < 5) {
                            if (ruling.chunkList.size() == 2) {
                                ruling.rightAlign = true;
                            }
                        } else {
                            ruling.rightAlign = false;
                        }
                        // The position widens to the union of all chunk ranges after the alignment
                        // tests, so each test compares with the bound built so far.
                        if (chunk.getLeft() < ruling.position[0]) {
                            ruling.position[0] = chunk.getLeft();
                        }

                        if (chunk.getRight() > ruling.position[1]) {
                            ruling.position[1] = chunk.getRight();
                        }
                    }
                }
                colLines.add(ruling);
            }

            // 对TextRuling排序
            colLines.sort(Comparator.comparing(TextRuling::getX));


            // 如果首行的第一个文本不在第一列里面 并且与第一列首个文本的范围重叠超过80% 就将该文本加入到第一列中
            TextChunk formerChunk = rowTextChunkList.get(0).get(0);
            if (colLines.size() > 0 && !colLines.get(0).chunkList.contains(formerChunk)) {
                TextRuling crtFirstRuling = colLines.get(0);
                // Every ruling built above holds at least one chunk, so this get(0) has an
                // element.
                TextChunk currentChunk = crtFirstRuling.chunkList.get(0);
                if (CommonExtractor.segmentOverlapRatio(formerChunk.getLeft(), formerChunk.getRight(), currentChunk.getLeft(), currentChunk.getRight()) > 0.8) {
                    crtFirstRuling.chunkList.add(0, formerChunk);
                }
            }

            // 合并相互包含的列
            for (int j = 0; j < colLines.size() - 1; j++) {
                TextRuling crt = colLines.get(j);
                for (int k = j + 1; k < colLines.size(); k++) {
                    TextRuling next = colLines.get(k);

                    // Two columns whose chunks together outnumber the rows cannot form one column,
                    // so the pair is skipped.
                    if (crt.chunkList.size() + next.chunkList.size() > rowTextChunkList.size()) {
                        continue;
                    }
                    // When next holds more than a third of the rows (ceil) and its first chunk has
                    // no "附注", a contained pair is merged into crt.
                    if (next.chunkList.size() > Math.ceil(rowTextChunkList.size() / 3f) && next.chunkList.get(0).getText().indexOf("附注") == -1) {
                        if ((crt.position[0] >= next.position[0] - 5 && crt.position[1] <= next.position[1] + 5)
                                || (crt.position[0] - 5 <= next.position[0] && crt.position[1] + 5 >= next.position[1])) {
                            crt.position[0] = Math.min(crt.position[0], next.position[0]);
                            crt.position[1] = Math.max(crt.position[1], next.position[1]);
                            crt.chunkList.addAll(next.chunkList);
                            colLines.remove(k);
                            k--;
                        }
                    } else if ((crt.position[0] - 5 <= next.position[0] && crt.position[1] + 5 >= next.position[1])
                            || (crt.position[0] >= next.position[0] - 5 && crt.position[1] <= next.position[1] + 5)) {
                        // Otherwise, before merging, the first column after next that is disjoint
                        // from next is found. When it overlaps crt and both it and crt are small
                        // (at most 3 chunks or at most rows / 3), crt itself is removed and this
                        // inner loop ends.
                        TextRuling nextnextRuling = findNextNoOverlapRuling(colLines, k, next);
                        if (nextnextRuling != null
                                && !(nextnextRuling.position[1] < crt.position[0])
                                && !(crt.position[1] < nextnextRuling.position[0])
                                && (nextnextRuling.chunkList.size() <= 3 || nextnextRuling.chunkList.size() <= rowTextChunkList.size() / 3)
                                && (crt.chunkList.size() <= 3 || crt.chunkList.size() <= rowTextChunkList.size() / 3)) {
                            colLines.remove(j);
                            j--;
                            break;
                        }
                        crt.position[0] = Math.min(crt.position[0], next.position[0]);
                        crt.position[1] = Math.max(crt.position[1], next.position[1]);
                        crt.chunkList.addAll(next.chunkList);
                        colLines.remove(k);
                        k--;
                    }
                }
            }

            // 相邻两列存在明显重叠时 去除元素较少的列或进行合并
            for (int j = 0; j < colLines.size() - 1; j++) {
                TextRuling crt = colLines.get(j);
                TextRuling next = colLines.get(j + 1);
                // Columns whose first chunk contains "附注" are not merged or removed in this pass.
                if (crt.chunkList.get(0).getText().contains("附注") || next.chunkList.get(0).getText().contains("附注")) {
                    continue;
                }
                // Overlap is tested after trimming half of the first character's width from the
                // right edge; e.g. right 205 with width 10 gives 200, which is below a next left
                // of 202, so the pair is skipped.
                if (crt.position[1] - crt.chunkList.get(0).getTextElements().get(0).width / 2 < next.position[0]) {
                    continue;
                }
                if (next.position[1] - next.chunkList.get(0).getTextElements().get(0).width / 2 < crt.position[0]) {
                    continue;
                }
                // The column with fewer chunks is dropped when it holds at most ceil(rows / 3)
                // chunks; a small first column is merged into the next one instead of being
                // dropped.
                if (next.chunkList.size() < crt.chunkList.size()) {
                    if (next.chunkList.size() <= Math.ceil(rowTextChunkList.size() / 3.0)) {
                        colLines.remove(j + 1);
                        j--;
                        continue;
                    }
                } else {
                    if (crt.chunkList.size() <= Math.ceil(rowTextChunkList.size() / 3.0)) {
                        if (j == 0) {
                            next.position[0] = Float.min(crt.position[0], next.position[0]);
                            next.position[1] = Float.max(crt.position[1], next.position[1]);
                            next.chunkList.addAll(crt.chunkList);
                            colLines.remove(crt);
                            j--;
                            continue;
                        } else {
                            colLines.remove(j);
                            j--;
                            continue;
                        }
                    }
                }
                // c1 is the overlap length over crt's width; e.g. [100, 200] and [150, 260] give
                // 50 / 100 = 0.5, which keeps them apart, while above 0.6 next is merged into crt.
                double c1 = (Math.min(crt.position[1], next.position[1]) - Math.max(crt.position[0], next.position[0])) / (crt.position[1] - crt.position[0]);
                if (c1 > 0.6) {
                    crt.position[0] = Float.min(crt.position[0], next.position[0]);
                    crt.position[1] = Float.max(crt.position[1], next.position[1]);
                    crt.chunkList.addAll(next.chunkList);
                    colLines.remove(next);
                    j--;
                }
            }

            // A first-row first chunk lying wholly left of the first column becomes a column of
            // its own at the front.
            TextChunk chunk = rowTextChunkList.get(0).get(0);
            if (colLines.size() > 0 && chunk.getRight() < colLines.get(0).position[0]) {
                TextRuling ruling = new TextRuling();
                ruling.chunkList.add(chunk);
                ruling.position = new float[]{chunk.getLeft(), chunk.getRight()};
                // 左侧为单独列需要加到列前
                colLines.add(0, ruling);
            }
        } catch (Exception ex) {
            return null;
        }

        return colLines;
    }

    /**
     * 利用连续性的办法 寻找竖直方向列线
     *
     * @param rowTextChunkList
     * @param isMoreFormat
     * @return
     */
    public static List<TextRuling> getVerticalTextRulings(List<List<TextChunk>> rowTextChunkList, boolean isMoreFormat) {
        // With no rows there is nothing to project.
        if (rowTextChunkList.isEmpty()) {
            return Collections.emptyList();
        }

        // A standard height of 0 means no usable single-character height was found, and no columns
        // are produced.
        float standardHeight = getStandardHeight(rowTextChunkList);
        if (standardHeight == 0) {
            return Collections.emptyList();
        }
        // 按列数对行进行分组
        Map<Integer, List<List<TextChunk>>> collect = getColumnGroupByColSize(rowTextChunkList, standardHeight);
        // Group keys are row chunk counts, and key 0 collects rejected rows; a non-empty row list
        // always gives at least one key, so the throw is not reached.
        Integer maxCol = collect.keySet().stream().max(Integer::compareTo).orElseThrow(() -> new RuntimeException("数据可能存在问题"));
        List<Integer> sortedKeys = collect.keySet().stream().sorted().collect(Collectors.toList());

        // 取最大的两个线群进行比较
        if (sortedKeys.size() >= 2 && sortedKeys.get(sortedKeys.size() - 2) > 0) {
            Integer secondKey = sortedKeys.get(sortedKeys.size() - 2);

            // 最大线群存在整列为空的列时 合并到次大线群并改用次大线群
            boolean hasEmptyCol = hasEmptyColumn(collect, maxCol);
            if (hasEmptyCol) {
                collect.get(secondKey).addAll(collect.get(maxCol));
                maxCol = secondKey;
            }

            // A widest group that has 2 or more extra columns but at least 2 fewer rows gives way;
            // e.g. 8 columns in 2 rows against 5 columns in 5 rows picks 5.
            if (!hasEmptyCol && maxCol - secondKey >= 2) {
                // 最大线群比次大线群多2列以上 并且行数明显更少时 改用次大线群
                if (collect.get(secondKey).size() - collect.get(maxCol).size() > 1) {
                    maxCol = secondKey;
                }
            }
        }

        // 检查最大线群是否只有一行的情况
        int tmpMaxCol = maxCol;
        while (collect.size() > 1 && collect.get(maxCol).size() == 1 && rowTextChunkList.size() > 6) {
            List<TextChunk> textChunks = collect.get(maxCol).get(0);
            boolean isAllValid = true;
            int emptyCount = 0;
            for (TextChunk textChunk : textChunks) {
                if (TextChunkUtil.isEmpty(textChunk)) {
                    emptyCount++;
                    if (emptyCount > 1) {
                        isAllValid = false;
                        break;
                    }
                }
            }
            if (isAllValid) {
                break;
            }

            tmpMaxCol--;
            if (tmpMaxCol == 0) {
                break;
            }
            if (collect.containsKey(tmpMaxCol) && collect.get(tmpMaxCol).size() > 1) {
                maxCol = tmpMaxCol;
            }
        }

        List<List<TextChunk>> maxList = collect.get(maxCol);

        // 找到该list中非空元素数满足列数的行
        List<List<TextChunk>> tmpRowList = new ArrayList<>();
        // Keeps rows with at least two chunks whose non-empty count reaches maxCol; e.g. with
        // maxCol 5 a 5-chunk row with one empty cell is skipped.
        for (int i = 0; i < maxList.size(); i++) {
            List<TextChunk> textChunks = maxList.get(i);
            if (textChunks.size() < 2) {
                continue;
            }
            // 如果该行非空元素数小于列数的话 直接跳过
            int emptyCount = 0;
            for (TextChunk textChunk : textChunks) {
                if (TextChunkUtil.isEmpty(textChunk)) {
                    emptyCount++;
                }
            }
            if ((textChunks.size() - emptyCount) < maxCol) {
                continue;
            }

            tmpRowList.add(textChunks);
        }

        List<TextRuling> textRulings;
        // Fewer than two complete rows gives too little to measure, so every row of the group is
        // used.
        if (tmpRowList.isEmpty() || tmpRowList.size() < 2) {
            // 寻找标准单元格线
            textRulings = getStandardTextRulings(maxList, rowTextChunkList);
        } else {
            // 寻找标准单元格线
            textRulings = getStandardTextRulings(tmpRowList, rowTextChunkList);
        }

        // 将单元格进行组合成文本线
        List<TextRuling> colLines = new ArrayList<>();
        // minX1 and maxX2 start at the sentinels 10000 and 0 for each ruling.
        for (int i = 0; i < textRulings.size(); i++) {
            float minX1 = 10000;
            float maxX2 = 0;
            TextRuling textRuling = textRulings.get(i);
            List<TextChunk> chunkList = textRuling.chunkList;
            // A ruling without chunks is kept as it is.
            if (null == chunkList || chunkList.isEmpty()) {
                colLines.add(textRuling);
            } else if (chunkList.size() == 1 && chunkList.get(0).getText().matches("[0-9,().\\-%]*")) {
                // 只有一个数字文本的列 视为右对齐
                TextChunk textChunk = chunkList.get(0);
                // A lone chunk of digits and number signs gives a right-aligned column whose range
                // comes from the values stored under the first key of TextChunkUtil's left and
                // right maps.
                Map<Float, Float> leftMap = TextChunkUtil.getLeft(textChunk);
                Map<Float, Float> rightMap = TextChunkUtil.getRight(textChunk);
                float dynCol1Left = new ArrayList<>(leftMap.keySet()).get(0);
                float dynCol1Right = new ArrayList<>(rightMap.keySet()).get(0);

                minX1 = Float.min(minX1, leftMap.get(dynCol1Left));

                maxX2 = Float.max(maxX2, rightMap.get(dynCol1Right));
                TextRuling textRuling1 = new TextRuling();
                textRuling1.rightAlign = true;
                textRuling1.leftAlign = false;
                textRuling1.position = new float[]{minX1, maxX2};
                textRuling1.isFuzhuCol = textRuling.isFuzhuCol;
                colLines.add(textRuling1);

            } else {

                // 将该列中水平方向重叠的chunk分为一组 取元素最多的一组
                List<List<TextChunk>> fcl = new ArrayList<>();

                // Splits the column's chunks into groups: a chunk joins the first group whose
                // bounds it overlaps horizontally, or starts a new group.
                for (int j = 0; j < chunkList.size(); j++) {
                    TextChunk textChunk = chunkList.get(j);

                    if (fcl.isEmpty()) {
                        List<TextChunk> tmpList = new ArrayList<>();
                        tmpList.add(textChunk);
                        fcl.add(tmpList);
                        continue;
                    }

                    // 是否添加到了已有分组中
                    boolean done = false;

                    for (int k = 0; k < fcl.size(); k++) {
                        Rectangle miniBounds = Utils.bounds(fcl.get(k));
                        if (PositionUtil.isOverlap(textChunk.getLeft(), textChunk.getRight(), miniBounds.getLeft(), miniBounds.getRight())) {
                            fcl.get(k).add(textChunk);
                            done = true;
                            break;
                        }
                    }

                    // 该文本单独作为一组
                    if (!done) {
                        List<TextChunk> tmpList = new ArrayList<>();
                        tmpList.add(textChunk);
                        fcl.add(tmpList);
                    }
                }

                if (fcl.isEmpty()) {
                    continue;
                }
                List<TextChunk> fullChunkList = null;
                // The largest group wins, and ties keep the earlier group because the test is
                // strict.
                for (int k = 0; k < fcl.size(); k++) {
                    if (k == 0) {
                        fullChunkList = fcl.get(0);
                        continue;
                    }

                    List<TextChunk> tmp = fcl.get(k);
                    if (tmp.size() > fullChunkList.size()) {
                        fullChunkList = tmp;
                    }
                }

                List<Float> minx1List = new ArrayList<>();
                List<Float> maxX2List = new ArrayList<>();
                // 判断是否所有textChunk都不超过2个字符
                boolean needSet = true;
                float[] position = new float[]{999, 0};

                for (int k = 0; k < fullChunkList.size(); k++) {
                    TextChunk textChunk = fullChunkList.get(k);
                    if (textChunk.getLeft() < position[0]) {
                        position[0] = textChunk.getLeft();
                    }

                    if (textChunk.getRight() > position[1]) {
                        position[1] = textChunk.getRight();
                    }

                    if (textChunk.getTextElements().size() > 2) {
                        needSet = false;
                        break;
                    }
                }


                // On the needSet path the group's union and chunks are added once at k = 0, and
                // the loop ends.
                for (int k = 0; k < fullChunkList.size(); k++) {
                    if (needSet) {
                        TextRuling textRuling1 = new TextRuling();
                        textRuling1.position = position;
                        textRuling1.chunkList = fullChunkList;
                        colLines.add(textRuling1);
                        break;
                    }
                    TextChunk textChunk = fullChunkList.get(k);

                    // 1.解决无法居中 因为左右占位无法居中
                    float crtLeft = textChunk.getLeft();
                    float crtRight = textChunk.getRight();

                    // A "-" chunk widens to the first non-empty, non-Chinese chunk it overlaps in
                    // each row; e.g. "-" at [300, 305] under a value at [270, 330] gives 270 to
                    // 330.
                    if ("-".equals(textChunk.getText())) {
                        for (List<TextChunk> list : rowTextChunkList) {
                            for (TextChunk textChunk1 : list) {
                                if (TextChunkUtil.isEmpty(textChunk1)) {
                                    continue;
                                }

                                List<TextElement> textElements = textChunk1.getTextElements();
                                boolean isContinue = false;
                                for (TextElement textElement : textElements) {
                                    if (StringUtil.isContainChineseChar(textElement.getText())) {
                                        isContinue = true;
                                        break;
                                    }
                                }
                                if (isContinue) {
                                    continue;
                                }

                                if (PositionUtil.isOverlap(textChunk1.getLeft(), textChunk1.getRight(), textChunk.getLeft(), textChunk.getRight())) {
                                    crtLeft = Float.min(crtLeft, textChunk1.getLeft());
                                    crtRight = Float.max(crtRight, textChunk1.getRight());
                                    break;
                                }
                            }
                        }
                    }

                    // 2.2个以上字符
                    Map<Float, Float> leftMap = TextChunkUtil.getLeft(textChunk);
                    Map<Float, Float> rightMap = TextChunkUtil.getRight(textChunk);
                    float dynCol1Left = new ArrayList<>(leftMap.keySet()).get(0);
                    float dynCol1Right = new ArrayList<>(rightMap.keySet()).get(0);

                    minX1 = Float.min(minX1, leftMap.get(dynCol1Left));

                    maxX2 = Float.max(maxX2, rightMap.get(dynCol1Right));
                    // 确保最终居中选取方案正确
                    minX1 = Float.min(crtLeft, minX1);
                    maxX2 = Float.max(crtRight, maxX2);

                    minx1List.add(dynCol1Left);
                    maxX2List.add(dynCol1Right);
                }
                minx1List.sort(Float::compare);
                maxX2List.sort(Float::compare);

                // 范围未被更新时不生成文本线
                if (Float.compare(10000, minX1) == 0 && Float.compare(maxX2, 0) == 0) {
                    continue;
                }

                TextRuling textRuling1 = new TextRuling();
                // leftAlign is tested only when the column is not right aligned, so at most one
                // flag is set here.
                textRuling1.rightAlign = LineUtil.isAlignByASide(maxX2List);
                if (!textRuling1.rightAlign) {
                    textRuling1.leftAlign = LineUtil.isAlignByASide(minx1List);
                }
                textRuling1.position = new float[]{minX1, maxX2};
                textRuling1.isFuzhuCol = textRuling.isFuzhuCol;
                colLines.add(textRuling1);
            }
        }

        if (colLines.isEmpty()) {
            return colLines;
        }

        // The first column's right edge is reset to the largest right edge among rows' first
        // chunks that end before the second column starts. E.g. second column left 200 and first
        // chunks ending at 150, 180 and 230 give 180. Rows shorter than the column count and EMPTY
        // first cells are skipped.
        if (isMoreFormat && colLines.size() > 1) {
            // 重新修正第一列 的范围(因可能存在需要合并的情况)
            float beforeRight = -1;
            for (List<TextChunk> textChunks : rowTextChunkList) {
                if (textChunks.size() < colLines.size()) {
                    continue;
                }
                TextChunk textChunk = textChunks.get(0);
                if (TextChunk.EMPTY.equals(textChunk)) {
                    continue;
                }
                float v = textChunk.getRight();

                TextRuling textRuling = colLines.get(1);
                if (v > textRuling.position[0]) {
                    continue;
                }
                beforeRight = Math.max(v, beforeRight);
            }
            TextRuling textRuling = colLines.get(0);
            // When no row qualifies, beforeRight stays -1 and the first column is left as it is.
            if (beforeRight > 0) {
                textRuling.position[1] = beforeRight;
            }
        }

        return colLines;
    }

    /**
     * 获取表格中常见高度的高度
     *
     * @param rowTextChunkList
     * @return
     */
    private static float getStandardHeight(List<List<TextChunk>> rowTextChunkList) {
        // 统计中文字符中出现次数最多的高度
        List<TextElement> textElements = new ArrayList<>();
        for (List<TextChunk> textChunks : rowTextChunkList) {
            for (TextChunk textChunk : textChunks) {
                if (TextChunk.EMPTY.equals(textChunk)) {
                    continue;
                }
                List<TextElement> textElements2 = textChunk.getTextElements();
                for (TextElement textElement : textElements2) {
                    if (textElement.getText().matches("[\\u4e00-\\u9fa5]")) {
                        textElements.add(textElement);
                    }
                }
            }
        }
        // Heights are grouped by integer part, so 10.5 and 10.8 share bucket 10.
        Map<Integer, List<Double>> collect = textElements.stream().map(Rectangle2D.Float::getHeight).collect(Collectors.groupingBy(Double::intValue));
        if (collect.isEmpty()) {
            return 0;
        }
        // Picks the bucket with the most elements and returns its first recorded height; e.g.
        // 10.5, 10.8 and 12.0 give 10.5. Bucket 0 returns 0, like having no heights at all.
        Integer integer = collect.keySet().stream().max((o1, o2) -> collect.get(o1).size() >= collect.get(o2).size() ? 1 : -1).orElse(0);
        if (integer == 0) {
            return 0;
        }
        return collect.get(integer).get(0).floatValue();
    }

    /**
     * 判断最大线群中是否存在整列为空的列
     *
     * @param collect
     * @param maxCol
     * @return
     */
    private static boolean hasEmptyColumn(Map<Integer, List<List<TextChunk>>> collect, Integer maxCol) {
        List<List<TextChunk>> maxList = collect.get(maxCol);

        boolean hasEmptyColumn = false;
        // Checks every column index below maxCol, so each row in the group needs at least maxCol
        // chunks.
        for (int i = 0; i < maxCol; i++) {
            int sameCount = 0;
            for (int j = 0; j < maxList.size(); j++) {
                TextChunk textChunk = maxList.get(j).get(i);
                if (!TextChunk.EMPTY.equals(textChunk)) {
                    break;
                }
                sameCount++;
            }
            // A column counts as empty only when it equals TextChunk.EMPTY in every row of the
            // group.
            if (sameCount == maxList.size()) {
                hasEmptyColumn = true;
                break;
            }
        }
        return hasEmptyColumn;
    }


    /**
     * 寻找每个chunk所占用的文本线的位置
     *
     * @param maxList
     * @return
     */
    private static List<TextRuling> getStandardTextRulings(List<List<TextChunk>> maxList, List<List<TextChunk>> rowTextChunkList) {
        List<TextRuling> textRulings = new ArrayList<>();

        // 找附注列(切割结束线)
        int min = Math.min(rowTextChunkList.size(), 5);
        for (int j = 0; j < min; j++) {
            List<TextChunk> chunks = rowTextChunkList.get(j);
            int maxIndex = Math.min(chunks.size(), 4);
            boolean bingo = false;
            for (int k = 0; k < maxIndex; k++) {
                TextChunk textChunk = chunks.get(k);
                if (textChunk.getText().matches("附注.*") || textChunk.getText().matches("注释.*")) {
                    float[] position = new float[]{textChunk.getLeft(), textChunk.getRight()};
                    TextRuling textRuling = new TextRuling();
                    textRuling.position = position;
                    textRuling.isFuzhuCol = true;
                    textRuling.chunkList = new ArrayList<>();
                    textRuling.chunkList.add(textChunk);
                    textRulings.add(textRuling);
                    bingo = true;
                    break;
                }
            }
            if (bingo) {
                break;
            }
        }

        // 寻找粗范围投影位置
        for (List<TextChunk> textChunks : maxList) {
            for (TextChunk textChunk : textChunks) {

                if (TextChunkUtil.isEmpty(textChunk)) {
                    continue;
                }

                float[] position = new float[]{textChunk.getLeft(), textChunk.getRight()};

                // 初次添加text Ruling
                if (textRulings.isEmpty()) {
                    TextRuling textRuling = new TextRuling();
                    textRuling.position = position;
                    textRuling.chunkList = new ArrayList<>();
                    textRuling.chunkList.add(textChunk);
                    textRulings.add(textRuling);
                    continue;
                }

                boolean isNotContain = true;
                for (TextRuling textRuling1 : textRulings) {
                    if (!PositionUtil.isOverlap(textRuling1.position, position)) {
                        continue;
                    }

                    if (!textRuling1.isFuzhuCol) {
                        isNotContain = false;
                        textRuling1.position[0] = Float.min(textRuling1.position[0], position[0]);
                        textRuling1.position[1] = Float.max(textRuling1.position[1], position[1]);
                        textRuling1.chunkList.add(textChunk);
                        break;
                    } else {
                        // An isFuzhuCol ruling takes a chunk only when PositionUtil.isContains
                        // holds and their widths differ by less than 50.
                        if (PositionUtil.isContains(textRuling1.position, position)) {
                            float width1 = position[1] - position[0];
                            float width2 = textRuling1.position[1] - textRuling1.position[0];
                            float abs = Math.abs(width1 - width2);
                            if (abs < 50) {
                                isNotContain = false;
                                textRuling1.position[0] = Float.min(textRuling1.position[0], position[0]);
                                textRuling1.position[1] = Float.max(textRuling1.position[1], position[1]);
                                textRuling1.chunkList.add(textChunk);
                                break;
                            }
                        }
                    }
                }

                if (isNotContain) {
                    TextRuling textRuling = new TextRuling();
                    textRuling.position = position;
                    textRuling.chunkList = new ArrayList<>();
                    textRuling.chunkList.add(textChunk);
                    textRulings.add(textRuling);
                }
            }
        }
        // After sorting by left edge, adjacent overlapping rulings merge, except where either has
        // isFuzhuCol set; i-- tests the merged ruling against its new neighbour.
        textRulings.sort(Comparator.comparing(o -> o.position[0]));
        // 合并存在重叠的ruling(附注列除外)
        for (int i = 0; i < textRulings.size() - 1; i++) {
            TextRuling crt = textRulings.get(i);
            TextRuling next = textRulings.get(i + 1);
            boolean isNeedMerge = PositionUtil.isOverlap(crt.position, next.position);
            if (isNeedMerge && !crt.isFuzhuCol && !next.isFuzhuCol) {
                crt.position[0] = Float.min(crt.position[0], next.position[0]);
                crt.position[1] = Float.max(crt.position[1], next.position[1]);

                for (int j = 0; j < next.chunkList.size(); j++) {
                    TextChunk nextChunk = next.chunkList.get(j);
                    boolean isNotContains = true;
                    for (int k = 0; k < crt.chunkList.size(); k++) {
                        TextChunk crtChunk = crt.chunkList.get(k);
                        // A chunk from the absorbed ruling that shares vertical extent with one of
                        // crt's chunks is joined with it into a new TextChunk built from both
                        // element lists; otherwise it is appended.
                        if (PositionUtil.isOverlap(crtChunk.y, crtChunk.getBottom(), nextChunk.y, nextChunk.getBottom())) {
                            List<TextElement> textElements = new ArrayList<>(crtChunk.getTextElements());
                            textElements.addAll(nextChunk.getTextElements());
                            crt.chunkList.set(k, new TextChunk(textElements));
                            isNotContains = false;
                            break;
                        }
                    }
                    if (isNotContains) {
                        crt.chunkList.add(nextChunk);
                    }
                }

                textRulings.remove(i + 1);
                i--;
            }
        }
        return textRulings;
    }


    /**
     * 最多可以存在两个连续的空列
     *
     * @param rowTextChunkList
     * @return
     */
    private static Map<Integer, List<List<TextChunk>>> getColumnGroupByColSize(List<List<TextChunk>> rowTextChunkList, float standardHeight) {
        // The lambda cannot assign local variables, so the flags are AtomicBoolean. They persist
        // across rows, which the sequential stream visits in list order, so only the first rows
        // that pass are held to the stricter checks.
        AtomicBoolean isDataRow = new AtomicBoolean(false);
        AtomicBoolean isFirstColumnBlank = new AtomicBoolean(false);
        return rowTextChunkList.stream().collect(Collectors.groupingBy(
                textChunks -> {
                    // Counts runs of empty chunks over every chunk but the last; e.g. A, empty,
                    // empty, empty, B has a run of 3.
                    int emptyRun = 0;
                    List<Integer> countArr = new ArrayList<>();
                    for (int i = 0; i < textChunks.size() - 1; i++) {
                        TextChunk cnk = textChunks.get(i);
                        if (cnk.isEmpty()) {
                            emptyRun++;
                        } else if (emptyRun != 0) {
                            countArr.add(emptyRun);
                            emptyRun = 0;
                        }
                    }
                    if (emptyRun != 0) {
                        countArr.add(emptyRun);
                    }
                    // 存在不合理数据(某行中存在三个以上连续空列 都当为无效数据)
                    for (Integer integer : countArr) {
                        // A run of three or more empty chunks puts the row in the rejected key 0.
                        if (integer >= 3) {
                            return 0;
                        }
                    }
                    StringBuilder sb = new StringBuilder();
                    for (TextChunk textChunk : textChunks) {
                        sb.append(textChunk.getText());
                    }
                    String word = sb.toString();
                    // 含有单位的行不参与计算
                    for (String dataUnit : ForceSplitWords.dataUnits) {
                        if (StringUtil.normalize(word).contains(dataUnit) && !StringUtil.normalize(word).contains("项目")) {
                            return 0;
                        }
                    }
                    // Rows whose combined text is under 10 characters are rejected.
                    if (word.length() < 10) {
                        return 0;
                    }

                    // 首个数据行需包含数字
                    if (!isDataRow.get()) {
                        if (!word.matches(".*[0-9-]+.*")) {
                            return 0;
                        }
                        isDataRow.set(true);
                    }

                    int result = textChunks.size();
                    // 首行首列需存在元素
                    if (!isFirstColumnBlank.get()) {
                        if ((textChunks.size() > 0) && (StringUtil.isEmpty(textChunks.get(0).getText()))) {
                            return 0;
                        }
                        if (textChunks.size() > 0) {
                            isFirstColumnBlank.set(true);
                        }
                    }

                    // 该行有文字高度小于满足可视化高度的文本，最大列不参与计算
                    int emptyChunkCount = 0;
                    int lastSize = textChunks.size();
                    for (int i = 0; i < lastSize; i++) {
                        TextChunk cnk = textChunks.get(i);
                        if (TextChunk.EMPTY.equals(cnk)) {
                            emptyChunkCount++;
                        }
                        for (TextElement textElement : cnk.getTextElements()) {
                            double height = textElement.getHeight();
                            // The cut-off is standardHeight times the CORNER_HEIGHT_SIZE
                            // threshold, rounded to two decimals; e.g. a product of 6.666 becomes
                            // 6.67, and any element below it rejects the row.
                            if (height < Math.round((standardHeight * ConfigEnum.CORNER_HEIGHT_SIZE.threshold) * 100) / 100f) {
                                result = 0;
                                break;
                            }
                        }
                    }

                    // A row in which every chunk but at most one is TextChunk.EMPTY is rejected;
                    // e.g. 4 chunks with 3 empty.
                    if (emptyChunkCount >= textChunks.size() - 1) {
                        result = 0;
                    }
                    return result;
                }
        ));
    }

    private static boolean ignoreRow(List<TextChunk> textChunkList) {
        // True when exactly one chunk of the row is not TextChunk.EMPTY.
        int cnt = 0;
        for (TextChunk textChunk : textChunkList) {
            if (TextChunk.EMPTY.equals(textChunk)) {
                continue;
            }
            cnt++;
        }
        return cnt == 1;
    }

}
