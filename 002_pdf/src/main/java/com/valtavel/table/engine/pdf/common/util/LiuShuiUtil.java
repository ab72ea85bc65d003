/*
 * Helpers that prepare tabula page content for table extraction from transaction-statement PDFs.
 * The is* detectors join the leading text elements of a page and search them for a marker literal.
 * The clear, add and resize methods prune, add or stretch rulings held in a Pair whose left list
 * is horizontal and whose right list is vertical. detectTable walks every page, cleans its text
 * and rulings, and derives one CoordSpec region per page with text from the text bounds, the
 * rulings and any header row. The chunk methods then split glued cell text, merge chunks within a
 * row and fuse neighbouring rows, and liushuiMergeLine ends by calling liushuiReMergeLine; no
 * fields are kept, and most methods work by changing the lists and objects they receive.
 */
package com.valtavel.table.engine.pdf.common.util;

import com.valtavel.table.engine.pdf.common.constants.RegSpecialSplit;
import com.valtavel.table.engine.pdf.common.extractor.CommonExtractor;
import com.valtavel.table.engine.pdf.common.model.CellItem;
import com.valtavel.table.engine.pdf.v1.model.CoordSpec;
import com.valtavel.table.engine.pdf.v1.model.TextRuling;
import com.valtavel.table.engine.pdf.v1.util.Utils;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import technology.tabula.ObjectExtractor;
import technology.tabula.Page;
import technology.tabula.PageIterator;
import technology.tabula.Pair;
import technology.tabula.Rectangle;
import technology.tabula.Ruling;
import technology.tabula.TextChunk;
import technology.tabula.TextElement;

public class LiuShuiUtil {

    // 前5个字符出现兴业，则认为是兴业银行
    public static boolean isXingYe(List<TextElement> originTextElement) {
        // Fewer than five elements returns false before the list is touched, so short inputs keep
        // their order.
        if (originTextElement.size() < 5) {
            return false;
        }
        try {
            // Sorts the caller's list in place with TextElementUtil.compare, so the new order
            // outlives this call; any exception from the sort is swallowed and the check runs on
            // whatever order remains. The detectors below that wrap their sort in try do the same.
            originTextElement.sort(TextElementUtil::compare);
        } catch (Exception e) {
        }
        String text = "";

        // The window counts elements, not characters, and the marker may appear anywhere inside
        // the joined string of those five elements.
        for (int i = 0; i < 5; i++) {
            text = text + originTextElement.get(i).getText();
        }
        if (text.contains("兴业")) {
            return true;
        }
        return false;
    }

    // 前20个字符出现中国邮政储蓄银行账户交易明细专用回单，则认为是邮储
    public static boolean isYouCu(List<TextElement> originTextElement) {
        // Needs at least 20 elements; youchuClearLines calls this on a page's text, so that page's
        // list is reordered as a side effect.
        if (originTextElement.size() < 20) {
            return false;
        }
        try {
            originTextElement.sort(TextElementUtil::compare);
        } catch (Exception e) {
        }
        String text = "";

        for (int i = 0; i < 20; i++) {
            text = text + originTextElement.get(i).getText();
        }
        if (text.contains("中国邮政储蓄银行账户交易明细专用回单")) {
            return true;
        }
        return false;
    }

    // 前100个字符出现微信支付交易明细证明，就算是交易明细
    public static boolean isWeixin(List<TextElement> originTextElement) {
        // Requires 100 elements; a page with fewer returns false even if its text holds the marker
        // literal.
        if (originTextElement.size() < 100) {
            return false;
        }
        try {
            originTextElement.sort(TextElementUtil::compare);
        } catch (Exception e) {
        }
        String text = "";

        for (int i = 0; i < 100; i++) {
            text = text + originTextElement.get(i).getText();
        }
        if (text.contains("微信支付交易明细证明")) {
            return true;
        }
        return false;
    }

    /**
     * Joins the first 10 elements after the same in-place sort and tests them for a marker
     * literal.
     */
    public static boolean isKunLun(List<TextElement> originTextElement) {
        if (originTextElement.size() < 10) {
            return false;
        }
        try {
            originTextElement.sort(TextElementUtil::compare);
        } catch (Exception e) {
        }
        String text = "";

        for (int i = 0; i < 10; i++) {
            text = text + originTextElement.get(i).getText();
        }
        // Spaces are stripped from the joined text before the search, so a marker broken up by
        // space elements still matches; no other detector here strips spaces.
        if (text.replace(" ", "").contains("账户交易明细账号")) {
            return true;
        }
        return false;
    }

    /**
     * Requires at least 20 elements and searches their joined text for a marker that mixes a
     * Chinese phrase with an English word, with no separator between them.
     */
    public static boolean isZhongxin(List<TextElement> originTextElement) {
        if (originTextElement.size() < 20) {
            return false;
        }
        try {
            originTextElement.sort(TextElementUtil::compare);
        } catch (Exception e) {
        }
        String text = "";

        for (int i = 0; i < 20; i++) {
            text = text + originTextElement.get(i).getText();
        }
        if (text.contains("账户交易明细Transaction")) {
            return true;
        }
        return false;
    }

    // 前20个字符出现单位活期存款账户交易明细
    public static boolean isWeihai(List<TextElement> originTextElement) {
        // The same marker literal drives special_remove, which looks for it past the twentieth
        // character of the full page text rather than within the first 20 elements.
        if (originTextElement.size() < 20) {
            return false;
        }
        try {
            originTextElement.sort(TextElementUtil::compare);
        } catch (Exception e) {
        }
        String text = "";

        for (int i = 0; i < 20; i++) {
            text = text + originTextElement.get(i).getText();
        }
        if (text.contains("单位活期存款账户交易明细")) {
            return true;
        }
        return false;
    }

    // 前20个字符出现江苏银行对公账户对账单
    public static boolean isJiangsu(List<TextElement> originTextElement) {
        // Same first-20-elements scan as isWeihai, with a different marker literal.
        if (originTextElement.size() < 20) {
            return false;
        }
        try {
            originTextElement.sort(TextElementUtil::compare);
        } catch (Exception e) {
        }
        String text = "";

        for (int i = 0; i < 20; i++) {
            text = text + originTextElement.get(i).getText();
        }
        if (text.contains("江苏银行对公账户对账单")) {
            return true;
        }
        return false;
    }

    // 长沙农村商业银行股份有限公司，判断交易明细与不是交易明细
    public static boolean isChangshanongcun(List<TextElement> originTextElement) {
        // The same literal, as a prefix of the page text, also selects a header-row rule in
        // detectTable.
        if (originTextElement.size() < 20) {
            return false;
        }
        try {
            originTextElement.sort(TextElementUtil::compare);
        } catch (Exception e) {
        }
        String text = "";

        for (int i = 0; i < 20; i++) {
            text = text + originTextElement.get(i).getText();
        }
        if (text.contains("长沙农村商业银行股份有限公司交易明细")) {
            return true;
        }
        return false;
    }

    /**
     * 前20个字符识别到中国工商银行借记账户历史明细这些关键字就是交易明细流水
     *
     * @param originTextElement
     */
    public static boolean isGongshang(List<TextElement> originTextElement) {
        // Requires at least 20 elements; the marker literal is searched in the joined text of the
        // first 20 after sorting.
        if (originTextElement.size() < 20) {
            return false;
        }
        try {
            originTextElement.sort(TextElementUtil::compare);
        } catch (Exception e) {
        }
        String text = "";

        for (int i = 0; i < 20; i++) {
            text = text + originTextElement.get(i).getText();
        }
        if (text.contains("中国工商银行借记账户历史明细")) {
            return true;
        }
        return false;
    }

    /**
     * 前300个字符出现“在其支付宝账号”关键字，认为是支付宝交易流水
     *
     * @param originTextElement
     */
    public static boolean isZFB(List<TextElement> originTextElement) {
        // Uses the largest window, 300 elements; a page with fewer elements never matches.
        if (originTextElement.size() < 300) {
            return false;
        }
        try {
            originTextElement.sort(TextElementUtil::compare);
        } catch (Exception e) {
        }
        String text = "";

        for (int i = 0; i < 300; i++) {
            text = text + originTextElement.get(i).getText();
        }
        if (text.contains("在其支付宝账号")) {
            return true;
        }
        return false;
    }

    /**
     * 江苏流水从-序号 开始解析，前面的去除
     *
     * @param originTextElement
     */
    public static void clearJiangsuElements(List<TextElement> originTextElement) {
        // Collects every element before the one that precedes the 序-号 pair, because the test looks
        // one and two places ahead. Example: [A, B, C, D, 序, 号, E, F] has size 8, so i runs 0 to
        // 4; A, B and C are collected and the loop breaks at i = 3, keeping D. Without the pair,
        // the first size - 3 elements are all collected.
        List<TextElement> needRemove = new ArrayList<>();
        for (int i = 0; i < originTextElement.size() - 3; i++) {
            if (originTextElement.get(i + 1).getText().equals("序")
                    && originTextElement.get(i + 2).getText().equals("号")) {
                break;
            }
            needRemove.add(originTextElement.get(i));
        }
        // Removal runs after the scan so indexes stay valid while searching; remove(Object)
        // deletes the first list entry equal to each collected element.
        for (int i = 0; i < needRemove.size(); i++) {
            originTextElement.remove(needRemove.get(i));
        }
    }

    /**
     * 过滤掉连续的 RMB 字符
     *
     * @param originTextElement
     */
    public static void zhongxinClearElements(List<TextElement> originTextElement) {
        List<TextElement> needRemove = new ArrayList<>();
        // The bound size - 2 keeps i + 2 in range; a list with fewer than three elements collects
        // nothing. Each R, M, B run found is queued as three elements.
        for (int i = 0; i < originTextElement.size() - 2; i++) {
            if (originTextElement.get(i).getText().equals("R")
                    && originTextElement.get(i + 1).getText().equals("M")
                    && originTextElement.get(i + 2).getText().equals("B")) {
                needRemove.add(originTextElement.get(i));
                needRemove.add(originTextElement.get(i + 1));
                needRemove.add(originTextElement.get(i + 2));
            }
        }
        for (int i = 0; i < needRemove.size(); i++) {
            originTextElement.remove(needRemove.get(i));
        }
    }


    /**
     * 微信支付宝流水：求竖线的平均高度，去除高度小于平均高度0.8倍的短线；
     * 去除后剩余不足6根时不做处理
     *
     * @param roiLine
     */
    public static void wxzfbClearLines(Pair<List<Ruling>, List<Ruling>> roiLine) {
        // getRight of the pair holds the vertical rulings and getLeft the horizontal ones; every
        // Pair-based method here follows this layout.
        List<Ruling> lines = roiLine.getRight();
        float total = 0;
        for (int i = 0; i < lines.size(); i++) {
            total += lines.get(i).getHeight();
        }
        // The average covers all vertical rulings, including the short ones that may then be
        // removed.
        float ave = total / lines.size();
        List<Ruling> needRemove = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            // Example: seven rulings of height 100 and one of 20 give a total of 720 and an
            // average of 90; the cutoff is 72, so only the 20-high ruling is marked.
            if (lines.get(i).getHeight() < ave * 0.8) {
                needRemove.add(lines.get(i));
            }
        }

        // When removal would leave fewer than six verticals, nothing is removed; in the example 8
        // - 1 = 7 survive, so the short ruling goes.
        if (lines.size() - needRemove.size() < 6) {
            return;
        }

        for (int i = 0; i < needRemove.size(); i++) {
            lines.remove(needRemove.get(i));
        }
    }

    // 微信支付宝 添加左边竖线，上面的横线不添加
    public static void addLeftLine(Pair<List<Ruling>, List<Ruling>> roiLine) {
        // Treats index 0 of the verticals as the leftmost line and the first and last horizontals
        // as the top and bottom lines.
        List<Ruling> v_lines = roiLine.getRight();
        List<Ruling> h_lines = roiLine.getLeft();

        if (v_lines.size() == 0 || h_lines.size() == 0) {
            return;
        }

        // Example: a first vertical at x = 50 and a first horizontal starting at x = 30 differ by
        // 20, so a vertical is added at x = 30; a gap under 5, or a vertical lying left of the
        // horizontal (negative difference), adds nothing.
        float v_left = v_lines.get(0).getLeft();
        float h_left = h_lines.get(0).getLeft();

        // 相差太少，说明本就有，不需要添加了
        if (v_left - h_left < 5) {
            return;
        }

        // The clone keeps the first vertical's top and bottom; only its x is moved, and the
        // alignment loop below later resets its ends.
        Ruling ruling = (Ruling) v_lines.get(0).clone();
        ruling.setLeft(h_left);
        ruling.setRight(h_left);
        v_lines.add(0, ruling);

        // 比最后一根横线短的横线，右端延长到与最后一根横线对齐
        for (int i = 0; i < h_lines.size() - 1; i++) {
            Ruling tmpRuling = h_lines.get(i);
            Ruling last_Ruling = h_lines.get(h_lines.size() - 1);
            if (last_Ruling.getRight() > tmpRuling.getRight()) {
                tmpRuling.setRight((last_Ruling.getRight()));
            }
        }

        // 所有竖线的开始点和结束点，与第一根和最后一根横线上下对齐
        for (int i = 0; i < v_lines.size(); i++) {
            Ruling tmpRuling = v_lines.get(i);
            // The new vertical is now part of v_lines, so it is aligned too; the stretching and
            // alignment only run on the path where a line was added, because the early returns
            // skip them.
            Ruling h_Ruling = h_lines.get(h_lines.size() - 1);
            tmpRuling.setBottom(h_Ruling.getBottom());
            tmpRuling.setTop(h_lines.get(0).getTop());
        }
    }

    // 微信支付宝 添加上面的横线
    public static void addTopLine(Pair<List<Ruling>, List<Ruling>> roiLine) {
        List<Ruling> v_lines = roiLine.getRight();
        List<Ruling> h_lines = roiLine.getLeft();

        if (v_lines.size() == 0 || h_lines.size() == 0) {
            return;
        }

        float v_top = v_lines.get(0).getTop();
        float h_top = h_lines.get(0).getTop();

        // 第一根竖线在页面最左边时去掉
        if (v_lines.get(0).getLeft() == 0.0f) {
            // After a vertical at x = 0 is dropped, the next vertical supplies the reference top.
            v_lines.remove(0);
            v_top = v_lines.get(0).getTop();
        }

        // 相差太少，说明本就有，不需要添加了
        if (h_top - v_top < 5) {
            return;
        }

        // Example: a first horizontal at top 120 and a vertical top of 100 differ by 20, so a copy
        // of the first horizontal is inserted at index 0 with top and bottom at 100, keeping the
        // list ordered top to bottom.
        Ruling ruling = (Ruling) h_lines.get(0).clone();
        ruling.setTop(v_top);
        ruling.setBottom(v_top);
        h_lines.add(0, ruling);
    }

    // 微信支付宝 添加下面的横线
    public static void addBottomLine(Pair<List<Ruling>, List<Ruling>> roiLine) {
        List<Ruling> v_lines = roiLine.getRight();
        List<Ruling> h_lines = roiLine.getLeft();

        if (v_lines.size() == 0 || h_lines.size() == 0) {
            return;
        }

        // The reference pair is the first vertical's bottom and the top of the last horizontal.
        float v_bottom = v_lines.get(0).getBottom();
        float h_bottom = h_lines.get(h_lines.size() - 1).getTop();

        // 最后一根横线从页面最左边开始时去掉
        if (h_lines.get(h_lines.size() - 1).getLeft() == 0.0f) {
            h_lines.remove(h_lines.size() - 1);
            h_bottom = h_lines.get(h_lines.size() - 1).getTop();
        }

        // 相差太少，说明本就有，不需要添加了
        if (v_bottom - h_bottom < 5) {
            return;
        }

        // The new line copies the first horizontal's x-range, not the last one's, and is appended
        // so it stays last in top-to-bottom order; verticals ending at 700 with a last horizontal
        // at 650 differ by 50 and add a line at 700.
        Ruling ruling = (Ruling) h_lines.get(0).clone();
        ruling.setTop(v_bottom);
        ruling.setBottom(v_bottom);
        h_lines.add(ruling);
    }


    // 流水ROI的线清理：去除页面两侧边线，以及第一页表头之上的线
    public static void liushuiClearLines(Pair<List<Ruling>, List<Ruling>> roiLine, Page page) {
        List<Ruling> rulings = roiLine.getLeft();
        List<Ruling> v_rulings = roiLine.getRight();

        // 过滤掉页面两侧的边线
        if (Math.abs(v_rulings.get(0).getRight() - 0.0f) < 2
                && Math.abs(v_rulings.get(v_rulings.size() - 1).getRight() - page.getWidth()) < 2) {
            // Both border verticals are removed only together: the first right edge within 2 of x
            // = 0 and the last within 2 of the page width; on a 595-wide page, edges at 1 and 594
            // qualify.
            v_rulings.remove(0);
            v_rulings.remove(v_rulings.size() - 1);
        }

        List<TextElement> text = page.getText();
        if (text.size() == 0) {
            return;
        }

        // Elements are joined without separators; offsets from indexOf on this string are used as
        // indexes into the element list, which line up only when each element contributes exactly
        // one character.
        String page_content = text.stream().map(TextElement::getText).collect(Collectors.joining());

        // 【账户交易明细表】第一页，去掉表头之上的线
        if (page.getPageNumber() == 1 && page_content.contains("流水号交易时间收入支出") && page_content.startsWith("账户交易明细表")) {
            int tmp_index = page_content.indexOf("流水号交易时间收入支出");
            // The cutoff sits two and a half element heights above the header text: top 200 and
            // height 10 give 175, and any ruling whose bottom lies above 175 is dropped.
            float top = (float) (text.get(tmp_index).getTop() - 2.5 * text.get(tmp_index).getHeight());

            for (int i = 0; i < rulings.size(); i++) {
                if (rulings.get(i).getBottom() < top) {
                    // Stepping i back after remove(i) keeps the ruling that shifted into position
                    // i from being skipped.
                    rulings.remove(i);
                    i--;
                }
            }

            for (int i = 0; i < v_rulings.size(); i++) {
                if (v_rulings.get(i).getBottom() < top) {
                    v_rulings.remove(i);
                    i--;
                }
            }
        }

        // 【中国光大银行账户明细查询清单】第一页，去掉“具体交易明细”之上的线
        if (page.getPageNumber() == 1 && page_content.contains("中国光大银行账户明细查询清单")
                && page_content.contains("基本信息")
                && page_content.contains("具体交易明细")) {
            int startIndex = page_content.indexOf("具体交易明细");
            // Here horizontals are tested by their top and verticals by their bottom, so a
            // vertical that starts above the marker but reaches below it survives.
            float top = text.get(startIndex).getTop();

            for (int i = 0; i < rulings.size(); i++) {
                if (rulings.get(i).getTop() < top) {
                    rulings.remove(i);
                    i--;
                }
            }

            for (int i = 0; i < v_rulings.size(); i++) {
                if (v_rulings.get(i).getBottom() < top) {
                    v_rulings.remove(i);
                    i--;
                }
            }

            // With more than five verticals left, the outer two are clipped so they start no
            // higher than the second vertical; a smaller top is higher on the page, so a first
            // vertical at 80 beside a second at 120 is moved to 120.
            if (v_rulings.size() > 5) {
                if (v_rulings.get(0).getTop() < v_rulings.get(1).getTop()) {
                    v_rulings.get(0).setTop(v_rulings.get(1).getTop());
                }

                int lastIndex = v_rulings.size() - 1;
                if (v_rulings.get(lastIndex).getTop() < v_rulings.get(1).getTop()) {
                    v_rulings.get(lastIndex).setTop(v_rulings.get(1).getTop());
                }
            }
        }
    }

    // 前15个字符出现交通银行个人客户交易清单
    public static boolean isJiaoTong(List<TextElement> originTextElement) {
        if (originTextElement.size() < 15) {
            return false;
        }
        // Unlike the detectors above, this sort is not wrapped in try, so an exception from the
        // comparator reaches the caller.
        originTextElement.sort(TextElementUtil::compare);
        String text = "";

        for (int i = 0; i < 15; i++) {
            text = text + originTextElement.get(i).getText();
        }
        if (text.contains("交通银行个人客户交易清单")) {
            return true;
        }
        return false;
    }

    public static boolean isYouChu(List<TextElement> originTextElements) {
        if (originTextElements.size() < 15) {
            return false;
        }

        // Searches the text of all elements in list order, with no sorting and no window, so the
        // marker may sit anywhere; the size check only rejects lists under 15 elements.
        String text = originTextElements.stream().map(TextElement::getText).collect(Collectors.joining());
        if (text.contains("中国邮政储蓄银行借记账户历史明细")) {
            return true;
        }

        return false;
    }

    // 将第一根和最后一根竖线的top、bottom与第一根、最后一根横线对齐
    public static void liushuiResizeLine(Pair<List<Ruling>, List<Ruling>> roiLinePair) {
        // Only the outermost verticals are changed; inner verticals keep their extent.
        List<Ruling> roiHLines = roiLinePair.getLeft();
        List<Ruling> roiVLines = roiLinePair.getRight();

        // top 与第一根横线对齐
        if (roiVLines.get(0).getTop() != roiHLines.get(0).getTop()) {
            roiVLines.get(0).setTop(roiHLines.get(0).getTop());
        }

        if (roiVLines.get(roiVLines.size() - 1).getTop() != roiHLines.get(0).getTop()) {
            roiVLines.get(roiVLines.size() - 1).setTop(roiHLines.get(0).getTop());

        }

        // bottom 与最后一根横线对齐
        if (roiVLines.get(0).getBottom() != roiHLines.get(roiHLines.size() - 1).getTop()) {
            // Both the new top and the new bottom are taken from horizontal tops, so the frame
            // ends on the last horizontal's top edge.
            roiVLines.get(0).setBottom(roiHLines.get(roiHLines.size() - 1).getTop());
        }
        if (roiVLines.get(roiVLines.size() - 1).getBottom() != roiHLines.get(roiHLines.size() - 1).getTop()) {
            roiVLines.get(roiVLines.size() - 1).setBottom(roiHLines.get(roiHLines.size() - 1).getTop());
        }
    }


    /**
     * 去除高度不小于平均高度 threshold 倍的大字
     *
     * @param elements
     * @param threshold
     */
    public static void washBigWord(List<TextElement> elements, Double threshold) {
        if (elements.size() == 0) {
            return;
        }

        // The average is taken once over the whole list before any removal, so deleting big
        // characters does not lower the cutoff mid-loop. Example: heights 10, 10, 10 and 30
        // average 15; with threshold 1.5 the cutoff is 22.5 and only the 30-high element is
        // removed.
        double sum = 0;
        for (TextElement element : elements) {
            sum += element.getHeight();
        }
        double avg = sum / elements.size();

        for (int i = 0; i < elements.size(); i++) {
            TextElement ele = elements.get(i);
            if (ele.getHeight() >= avg * threshold) {
                elements.remove(i);
                i--;
            }
        }
    }

    /**
     * 判断所有线的高度是否都小于阈值
     *
     * @param threshold : 高度阈值
     */
    public static boolean isAllRulingsHeightShort(List<Ruling> rulings, float threshold) {

        for (int i = 0; i < rulings.size(); i++) {
            // Written as a negated less-than, so a NaN height counts as not short; an empty list
            // returns true.
            if (!(rulings.get(i).getHeight() < threshold)) {
                return false;
            }
        }

        return true;
    }


    public static void youchuClearLines(Page page, List<Ruling> h_rulings, List<Ruling> v_rulings) {
        // Only page 1 is touched, and isYouCu sorts the page's text list in place. The reference
        // is the last vertical's top; every vertical and horizontal whose top is more than 5 away
        // from it is dropped, so with a reference of 300 a line at 306 goes and one at 303 stays.
        if (page.getPageNumber() == 1 && isYouCu(page.getText())) {
            float top = v_rulings.get(v_rulings.size() - 1).getTop();

            for (int i = 0; i < v_rulings.size(); i++) {
                Ruling ruling = v_rulings.get(i);
                if (Math.abs(ruling.getTop() - top) > 5) {
                    v_rulings.remove(i);
                    i--;
                }
            }

            for (int i = 0; i < h_rulings.size(); i++) {
                Ruling ruling = h_rulings.get(i);
                if (Math.abs(ruling.getTop() - top) > 5) {
                    h_rulings.remove(i);
                    i--;
                }
            }
        }
    }

    public static void special_remove(List<TextElement> textElements, CommonExtractor.SpecialLiushui specialLiushui) {
        // The three marker branches are exclusive: the first one that matches wins, and the others
        // are not tried.
        String page_content = textElements.stream().map(TextElement::getText).collect(Collectors.joining());

        // 单位活期存款账户交易明细：去除字号为10的数字、冒号、点号和空格
        if (page_content.indexOf("单位活期存款账户交易明细") > 20) {
            // indexOf returns -1 when the marker is absent, so this branch needs the marker
            // present and starting after the twentieth joined character.
            List<TextElement> need_remove = new ArrayList<>();
            for (TextElement ele : textElements) {
                // String.contains tests whether the element text occurs inside the listed
                // characters, so a single digit, ':', '.' or ' ' matches; the exact font-size
                // comparison limits removal to that one size.
                if ("0123456789:. ".contains(ele.getText()) && ele.getFontSize() == 10.0f) {
                    need_remove.add(ele);
                }
            }

            // Removal is deferred to a second loop because removing inside the for-each loop would
            // throw a ConcurrentModificationException.
            for (TextElement ele : need_remove) {
                textElements.remove(ele);
            }
        } else {
            // 邮储：去除字号为15的数字、冒号、点号、空格、横杠和斜杠
            if (page_content.contains("中国邮政储蓄银行借记账户历史明细（电子版）") || (specialLiushui != null && specialLiushui.isYouChu)) {
                // specialLiushui may be null, as detectTable passes it; then only the page text
                // decides this branch.
                List<TextElement> need_remove = new ArrayList<>();
                for (TextElement ele : textElements) {
                    if ("0123456789:. -/".contains(ele.getText()) && ele.getFontSize() == 15.0f) {
                        need_remove.add(ele);
                    }
                }

                for (TextElement ele : need_remove) {
                    textElements.remove(ele);
                }
            }
            // 江西水印：去除字号为14的水印字符
            else if (page_content.contains("江西・农商银行交易流水")
                    || page_content.contains("江西·农商银行江西·农商银行江西·农商银行")
                    || page_content.contains("江西·江西·江西")
                    || page_content.contains("银行银行银行")) {
                List<TextElement> need_remove = new ArrayList<>();
                for (TextElement ele : textElements) {
                    // Same substring test against the watermark characters, at font size 14, so
                    // the same characters in any other size are kept.
                    if ("江西·农商银行".contains(ele.getText()) && ele.getFontSize() == 14.0f) {
                        need_remove.add(ele);
                    }
                }

                for (TextElement ele : need_remove) {
                    textElements.remove(ele);
                }
            }
        }

    }

    public static void detectTable(List<CoordSpec> coordSpecs, ObjectExtractor objectExtractor) {
        // Walks every page of the extractor and appends at most one CoordSpec per page to
        // coordSpecs; a page with no text is skipped after its spec index is taken, so specIndex
        // values can have gaps.
        PageIterator pageIterator = objectExtractor.extract();
        int index = 0;

        while (pageIterator.hasNext()) {
            Page page = pageIterator.next();

            List<Ruling> rulings = page.getHorizontalRulings();
            List<Ruling> v_rulings = page.getVerticalRulings();

            // 第一页：高度大于35的竖线足够多时，去掉其上方的水平线
            List<Ruling> new_v_rulings = new ArrayList<>();

            if (page.getPageNumber() == 1) {
                for (int i = 0; i < v_rulings.size(); i++) {
                    // Only verticals taller than 35 count. Example: if 12 or more qualify and the
                    // first of them starts at top 150, every horizontal with a top under 140 is
                    // removed.
                    if (v_rulings.get(i).getHeight() > 35) {
                        new_v_rulings.add(v_rulings.get(i));
                    }
                }

                if (new_v_rulings.size() >= 12) {
                    for (int i = 0; i < rulings.size(); i++) {
                        if (new_v_rulings.get(0).getTop() - 10 > rulings.get(i).getTop()) {
                            rulings.remove(i);
                            i--;
                        }
                    }
                }
            }

            List<TextElement> text = page.getText();
            // Watermark and stray-digit cleanup runs before the empty-text check and before the
            // bounds are measured, with no special type given.
            special_remove(text, null);

            CoordSpec spec = new CoordSpec();
            spec.specIndex = index++;
            spec.setPage(page.getPageNumber());
            if (text.size() == 0) {
                continue;
            }

            String page_content = text.stream().map(TextElement::getText).collect(Collectors.joining());

            // Same cutoff and clipping logic as in liushuiClearLines for this page type, applied
            // here to the page's own ruling lists.
            if (page.getPageNumber() == 1 && page_content.contains("中国光大银行账户明细查询清单")
                    && page_content.contains("基本信息")
                    && page_content.contains("具体交易明细")) {
                int startIndex = page_content.indexOf("具体交易明细");
                float top = text.get(startIndex).getTop();

                for (int i = 0; i < rulings.size(); i++) {
                    if (rulings.get(i).getTop() < top) {
                        rulings.remove(i);
                        i--;
                    }
                }

                for (int i = 0; i < v_rulings.size(); i++) {
                    if (v_rulings.get(i).getBottom() < top) {
                        v_rulings.remove(i);
                        i--;
                    }
                }

                if (v_rulings.size() > 5) {
                    if (v_rulings.get(0).getTop() < v_rulings.get(1).getTop()) {
                        v_rulings.get(0).setTop(v_rulings.get(1).getTop());
                    }

                    int lastIndex = v_rulings.size() - 1;
                    if (v_rulings.get(lastIndex).getTop() < v_rulings.get(1).getTop()) {
                        v_rulings.get(lastIndex).setTop(v_rulings.get(1).getTop());
                    }
                }
            }

            // When the page text holds all five column labels, the horizontal rulings are
            // discarded, so the bounds below come from the text alone.
            if ((page_content.contains("账户序号") && page_content.contains("收入金额")) && (page_content.contains("被冲账标识") && page_content.contains("Reversal") && page_content.contains("SeqNo"))) {
                rulings.clear();
            }

            // 竖线都很短时，不使用水平线
            if (v_rulings.size() > 4 && isAllRulingsHeightShort(v_rulings, 10)) {
                // Example: five verticals all under 10 high clear the horizontals; four or fewer
                // verticals never do.
                rulings.clear();
            }

            // 武汉农村商业银行流水不使用水平线
            if (page_content.startsWith("武汉农村商业银行账户明细")) {
                rulings.clear();
            }

            // Characters 1.5 times the average height or taller are dropped before the bounds are
            // computed, so they do not enter the region.
            washBigWord(text, 1.5);

            // Utils.bounds gives the box around the remaining text; x1 and x2 keep its sides for
            // the rest of the method, while y1 and y2 may be replaced below.
            Rectangle minimal = Utils.bounds(text);
            spec.x1 = minimal.getLeft();
            spec.x2 = minimal.getRight();

            spec.addExtracted = true;
            spec.y1 = minimal.getTop();
            spec.y2 = minimal.getBottom();

            // new_content is rebuilt after washBigWord removed elements, so its offsets match the
            // current text list; page_content only serves the contains and startsWith tests.
            String new_content = text.stream().map(TextElement::getText).collect(Collectors.joining());
            if (page_content.contains("|序号|")) {
                int tmp_index = new_content.indexOf("|序号|");
                spec.y1 = text.get(tmp_index).getTop();
            }

            // 第一页流水号交易时间收入支出之上，没用！
            if (page.getPageNumber() == 1 && page_content.contains("流水号交易时间收入支出") && page_content.startsWith("账户交易明细表")) {
                int tmp_index = new_content.indexOf("流水号交易时间收入支出");
                // The upper edge is set one element height above the header; with top 200 and
                // height 10, y1 becomes 190.
                spec.y1 = (float) (text.get(tmp_index).getTop() - text.get(tmp_index).getHeight());
            }

            // 第一根竖线的上下端与第一根、最后一根水平线对齐
            boolean v_conditions = rulings.size() > 1 && v_rulings.size() >= 7
                    && Math.abs(v_rulings.get(0).getTop() - rulings.get(0).getTop()) < 2
                    && Math.abs(v_rulings.get(0).getBottom() - rulings.get(rulings.size() - 1).getTop()) < 2;

            // 水平线跨度超过120或竖线对齐时，用水平线确定上下边界
            if (rulings.size() > 0
                    && (rulings.get(rulings.size() - 1).getTop() - rulings.get(0).getTop() > 120 || v_conditions)) {

                // This block runs when the horizontals span more than 120 vertically, or when
                // there are at least two horizontals and seven verticals and the first vertical
                // meets the first and last horizontals within 2. A horizontal counts as a table
                // edge only when it is wider than 80% of the text bounds: with bounds 500 wide, a
                // ruling must exceed 400.
                if (rulings.size() > 1 && rulings.get(0).getWidth() > minimal.getWidth() * 0.8) {
                    spec.y1 = rulings.get(0).getTop();
                }

                int avaiableRulingCount = 0;
                for (int i = 0; i < rulings.size(); i++) {
                    if (rulings.get(i).getWidth() > minimal.getWidth() * 0.8) {
                        avaiableRulingCount++;
                    }
                }
                // y2 moves to the last ruling's bottom only with more than two rulings, more than
                // two wide ones, and the last ruling itself wide.
                if (rulings.size() > 2 && avaiableRulingCount > 2
                        && rulings.get(rulings.size() - 1).getWidth() > minimal.getWidth() * 0.8) {
                    spec.y2 = rulings.get(rulings.size() - 1).getBottom();
                }
            }

            // Width and height are set here and the height again after any later change to y1 below.
            spec.width = spec.x2 - spec.x1;
            spec.height = spec.y2 - spec.y1;

            if (rulings.size() > 0) {
                // Text lying above the first horizontal is grouped by exact y; the first group
                // whose joined text fits one of three header patterns sets y1 to that row's y and
                // ends the search.
                double firstHorizoneY1 = rulings.get(0).getY1();

                Map<Double, List<TextElement>> collect = text.stream()
                        .filter(f -> f.getY() < firstHorizoneY1)
                        .collect(Collectors.groupingBy(Rectangle2D.Float::getY));

                for (Map.Entry<Double, List<TextElement>> entry : collect.entrySet()) {
                    Double y = entry.getKey();
                    List<TextElement> elements = entry.getValue();
                    String content = elements.stream().map(TextElement::getText).collect(Collectors.joining());

                    if (content.contains("交易日期") && content.contains("账户序号") && content.endsWith("被冲账标识")) {
                        spec.y1 = (float) elements.get(0).getY();
                        break;
                    } else if (content.contains("对方账号") && content.contains("账户余额") && content.endsWith("对方户名")) {
                        spec.y1 = (float) elements.get(0).getY();
                        break;
                    } else if (content.contains("交易金额对方账号对方户名摘要备注") && page_content.startsWith("长沙农村商业银行股份有限公司交易明细")) {
                        spec.y1 = (float) elements.get(0).getY();
                        break;
                    }
                }

                // 对公客户账户明细：以表头行为上边界
                if (page_content.contains("交易日期交易发生金额账户余额对方账号") && page_content.startsWith("对公客户账户明细")) {
                    // Applied after the grouped search, so for this page type it overrides any y1
                    // found there; it relies on new_content offsets matching element indexes.
                    int tmp_index = new_content.indexOf("交易日期交易发生金额账户余额对方账号");
                    spec.y1 = (float) (text.get(tmp_index).getTop() - text.get(tmp_index).getHeight());
                }
            }

            spec.height = spec.y2 - spec.y1;
            coordSpecs.add(spec);
        }
    }


    // 根据表头上方的表格线调整区域的上边界
    public static void resizeRectByTableLine(List<TextChunk> chunks, Rectangle roi, Page page) {
        List<Ruling> hLines = page.getHorizontalRulings();
        // A page without horizontal rulings leaves the roi unchanged.
        if (hLines.size() == 0) {
            return;
        }

        float headTop = 0;
        float headBottom = 0;
        double chunkHeight = 0;

        // The first chunk whose whole text matches the header regex supplies the header's top,
        // bottom and height; a header at top 0 is treated the same as no header.
        for (TextChunk chunk : chunks) {
            if (chunk.getText().matches(RegSpecialSplit.LiuSHui_Head.value)) {
                headTop = chunk.getTop();
                headBottom = chunk.getBottom();
                chunkHeight = chunk.getHeight();
                break;
            }
        }

        if (headTop == 0) {
            return;
        }

        // 找表头之上（或落在表头内）最靠下的水平线
        float newTop = 0;
        // Sorts the returned list in place by top, so the scan below can stop at the first line
        // lying under the header.
        hLines.sort(Comparator.comparing(Ruling::getTop));

        // Example: header top 200, bottom 212, height 12; lines at 150, 195 and one at 205 with
        // bottom 205 set newTop to 150, 195 and then 205, and a line at 260 stops the scan. An roi
        // starting at 100 then moves to 205 + 12 = 217, just below the header's bottom.
        for (Ruling line : hLines) {
            if (line.getTop() <= headTop) {
                newTop = line.getTop();
            } else if (line.getTop() > headTop && line.getBottom() < headBottom) {
                newTop = line.getTop();
            } else {
                break;
            }
        }

        // The roi is only moved down, never up; if its top already lies at or below newTop,
        // nothing changes.
        if (roi.getTop() < newTop) {
            roi.setTop(newTop + (float) chunkHeight);
        }
    }

    // 是否包含特殊表头
    public static boolean isContainSpecialHead(List<TextRuling> verticalTextRulings) {
        // Checks the chunks of every vertical text ruling against SPECIAL_COL_NOT_CLEAR as a
        // whole-string match; an empty list gives false.
        for (TextRuling ruling : verticalTextRulings) {
            for (TextChunk chunk : ruling.chunkList) {
                if (chunk.getText().matches(RegSpecialSplit.SPECIAL_COL_NOT_CLEAR.value)) {
                    return true;
                }
            }
        }

        return false;
    }

    // “消费”向右扩展3.5个字宽
    public static void resizeChunkSize(List<TextChunk> textChunks) {
        // The width comes from the first element only; with a 10-wide first character, the right
        // edge grows by 35. Only chunks whose text is exactly that two-character literal are
        // widened.
        for (TextChunk chunk : textChunks) {
            if (chunk.getText().equals("消费")) {
                float width = chunk.getTextElements().get(0).width;
                chunk.setRight(chunk.getRight() + (float) (width * 3.5));
            }
        }
    }

    /**
     * Same whole-text test as isContainSpecialHead, applied to the chunk of each cell.
     */
    public static boolean isCellsContainSpecialHead(List<CellItem> cellItems) {
        for (CellItem item : cellItems) {
            if (item.getTextChunk().getText().matches(RegSpecialSplit.SPECIAL_COL_NOT_CLEAR.value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same test over every chunk of every row; liushuiSpecialMergeTextChunk uses it as its gate.
     */
    public static boolean isRowChunksContainSpecialHead(List<List<TextChunk>> rowChunks) {
        for (List<TextChunk> rowChunk : rowChunks) {
            for (TextChunk textChunk : rowChunk) {
                if (textChunk.getText().matches(RegSpecialSplit.SPECIAL_COL_NOT_CLEAR.value)) {
                    return true;
                }
            }
        }

        return false;
    }

    // 两个chunk中间是否存在单元格分割线
    public static boolean isSpecialVLineBetweenTwoChunk(TextChunk current, TextChunk next, List<Ruling> vLines) {
        // An empty ruling list means no separator.
        if (!vLines.isEmpty()) {
            // merge is the integer java.awt box covering both chunks, used for the intersection
            // test below.
            java.awt.Rectangle merge = current.getBounds().union(next.getBounds());

            for (Ruling ruling : vLines) {
                // 竖线较多时，只考虑同一位置还有其他较高竖线的
                if (vLines.size() > 24) {
                    // With more than 24 verticals, a ruling counts only if some other ruling sits
                    // within 1 of its x and is taller than 10; a lone ruling at a position is
                    // skipped. This pairing check compares every ruling with every other.
                    int count = 0;
                    for (Ruling tmpRuling : vLines) {
                        if (tmpRuling != ruling && Math.abs(tmpRuling.getLeft() - ruling.getLeft()) < 1
                                && tmpRuling.getHeight() > 10) {
                            count++;
                        }
                    }

                    if (count < 1) {
                        continue;
                    }
                }

                // 竖线位于两个chunk的左边之间
                if (ruling.getLeft() < next.getLeft() && ruling.getLeft() > current.getLeft()) {
                    // Example: current at left 100, next at left 180 and a ruling at 150 give
                    // true. The test uses left edges only, so chunk order matters: with the chunks
                    // swapped, this test never passes.
                    return true;
                }

                // Second case: the ruling crosses the combined box, starts right of its left edge
                // and ends right of its right edge.
                if (merge.intersects(ruling.getBounds())
                        && ruling.getLeft() > merge.getMinX()
                        && ruling.getRight() > merge.getMaxX()) {
                    return true;
                }
            }
        }

        return false;
    }

    // 包含特殊表头时，合并同一行中间没有分割线且纵向重叠的chunk
    public static void liushuiSpecialMergeTextChunk(Page page, List<List<TextChunk>> rowChunks) {
        // Runs only when some chunk in the page rows matches the special header pattern.
        if (!isRowChunksContainSpecialHead(rowChunks)) {
            return;
        }

        List<Ruling> vLines = page.getVerticalRulings();

        for (List<TextChunk> rowChunk : rowChunks) {
            if (rowChunk.size() < 2) {
                continue;
            }

            for (int i = 0; i < rowChunk.size() - 1; i++) {
                TextChunk currentChunk = rowChunk.get(i);
                TextChunk nextChunk = rowChunk.get(i + 1);

                // Pairs split by a ruling, and pairs with no vertical overlap, are left apart.
                if (isSpecialVLineBetweenTwoChunk(currentChunk, nextChunk, vLines)) {
                    continue;
                }

                if (!CommonExtractor.isOverLapByY(currentChunk, nextChunk, 0.0f)) {
                    continue;
                }

                // The pair is combined through CommonExtractor.combineTextChunks and the second
                // chunk leaves the row; stepping i back makes the loop compare the combined chunk
                // with its new right neighbour, so a run of several chunks collapses into one.
                CommonExtractor.combineTextChunks(currentChunk, nextChunk);
                rowChunk.remove(nextChunk);
                i--;
            }
        }
    }

    // 合并被拆开的卡号：以 **** 结尾的chunk与后面的4位数字合并
    public static void liushuiCombine(Page page, List<List<TextChunk>> rowChunks) {
        List<Ruling> vLines = page.getVerticalRulings();

        for (List<TextChunk> rowChunk : rowChunks) {
            if (rowChunk.size() < 2) {
                continue;
            }

            for (int i = 0; i < rowChunk.size() - 1; i++) {
                TextChunk currentChunk = rowChunk.get(i);
                TextChunk nextChunk = rowChunk.get(i + 1);

                if (isSpecialVLineBetweenTwoChunk(currentChunk, nextChunk, vLines)) {
                    continue;
                }

                // Example: 6222**** followed by 1234 is joined; the second text must be exactly
                // four digits, with no spaces, while the first is trimmed before its suffix test.
                String text = currentChunk.getText().trim();
                if (text.endsWith("****") && nextChunk.getText().matches("\\d{4}")) {
                    CommonExtractor.combineTextChunks(currentChunk, nextChunk);
                    rowChunk.remove(nextChunk);
                    i--;
                }
            }
        }
    }

    /**
     * 对分割后的行进一步进行优化拆分操作
     *
     * @param rowTextChunks : 行分割后的集合
     * @param specialLiushui : 扩展用特殊流水类型
     */
    public static void liushuiSpecialSplit(List<List<TextChunk>> rowTextChunks, CommonExtractor.SpecialLiushui specialLiushui) {
        // Each split replaces chunk j with two chunks, and the j-- that follows makes the loop
        // look at index j again, so the first half can be split once more by a later rule.
        for (int i = 0; i < rowTextChunks.size(); i++) {
            List<TextChunk> textChunks = rowTextChunks.get(i);

            for (int j = 0; j < textChunks.size(); j++) {
                TextChunk chunk = textChunks.get(j);
                String chunkText = chunk.getText();

                // Splits after two elements; split points count text elements, and the string
                // lengths used in this method assume one element per character.
                if ("余额摘要".equals(chunkText)) {
                    spliteSpecialWords(textChunks, j, chunk, 2);
                    j--;

                } else if (j > 0 && j < textChunks.size() - 1 && chunkText.matches("^-?[\\d\\,]+(\\.\\d{2})-?[\\d\\,]+(\\.\\d{2})")) {
                    // Only inner chunks qualify: two amounts glued together, such as
                    // 1,200.00350.50. find takes the first amount greedily, 1,200.00, eight long,
                    // so the chunk splits into 1,200.00 and 350.50.
                    Pattern pattern = Pattern.compile("-?[\\d\\,]+(\\.\\d{2})?");
                    Matcher matcher = pattern.matcher(chunk.getText());
                    if (matcher.find()) {
                        String matchedText = matcher.group();
                        spliteSpecialWords(textChunks, j, chunk, matchedText.length());
                        j--;
                        continue;
                    }

                } else if (j == 0 && chunkText.matches("[0-9]{8}.{4,5}")) {
                    // Example: a first chunk 2023010112:30 has eight digits and then five more
                    // characters, so it splits into 20230101 and 12:30.
                    spliteSpecialWords(textChunks, j, chunk, 8);
                    j--;

                } else if ("Trans Date交易日期Trans Time交易时间".equals(chunkText)) {
                    // For each fixed header literal in this chain, the length of its leading label
                    // literal is the split point.
                    spliteSpecialWords(textChunks, j, chunk, "Trans Date交易日期".length());
                    j--;

                } else if ("摘要账簿号".equals(chunkText)) {
                    spliteSpecialWords(textChunks, j, chunk, "摘要".length());
                    j--;

                } else if ("序号交易日期".equals(chunkText)) {
                    spliteSpecialWords(textChunks, j, chunk, "序号".length());
                    j--;

                } else if ("日期时间日志号短摘要".equals(chunkText)) {
                    spliteSpecialWords(textChunks, j, chunk, "日期".length());
                    j--;

                } else if ("时间日志号短摘要".equals(chunkText)) {
                    spliteSpecialWords(textChunks, j, chunk, "时间".length());
                    j--;

                } else if ("日志号短摘要".equals(chunkText)) {
                    spliteSpecialWords(textChunks, j, chunk, "日志号".length());
                    j--;

                } else if (chunkText.equals("支/收交易金额")) {
                    spliteSpecialWords(textChunks, j, chunk, "支/收".length());
                    j--;

                } else if (chunkText.equals("账户余额交易地点")) {
                    spliteSpecialWords(textChunks, j, chunk, "账户余额".length());
                    j--;

                } else if (chunkText.equals("交易地点对方户名")) {
                    spliteSpecialWords(textChunks, j, chunk, "交易地点".length());
                    j--;

                } else if (chunkText.equals("摘要支/收")) {
                    spliteSpecialWords(textChunks, j, chunk, "摘要".length());
                    j--;

                } else if (specialLiushui.isXingquan) {
                    // 兴全基金流水，兼容
                    if (chunkText.startsWith("支/收") && chunkText.length() > "支/收".length()) {
                        // Reached only when specialLiushui.isXingquan is true; that else-if test
                        // dereferences specialLiushui, so it must be non-null for any chunk that
                        // falls through to it.
                        spliteSpecialWords(textChunks, j, chunk, "支/收".length());
                        j--;
                    }

                    if (chunkText.equals("交易金额账户余额")) {
                        spliteSpecialWords(textChunks, j, chunk, "交易金额".length());
                        j--;
                    }

                    // At column index 2, a chunk ending in one of the two direction characters,
                    // without the combined label, has that last character split into its own
                    // chunk.
                    if (j == 2 && (chunkText.endsWith("收") || chunkText.endsWith("支")) && !chunkText.contains("支/收")) {
                        spliteSpecialWords(textChunks, j, chunk, chunkText.length() - 1);
                        j--;
                    }
                }

                // 兴全基金流水，兼容
                if (specialLiushui.isXingquan && chunkText.length() > 10 && chunkText.matches("[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}[0-9]{2}:[0-9]{2}:[0-9]{2}:[0-9]{2}")) {
                    // This datetime with a fourth time part is left whole; continue skips the date
                    // split below, which would otherwise cut it after the date.
                    continue;
                }

                // 日期后紧跟其他内容时拆开
                if (chunkText.length() > 10 && chunkText.matches("[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}[^\\-~].*")) {
                    // Example: 2023-10-0112:30:45 qualifies because its eleventh character is
                    // neither '-' nor '~'; matcher.end() is 10, giving 2023-10-01 and 12:30:45.
                    Pattern pattern = Pattern.compile("[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}");
                    Matcher matcher = pattern.matcher(chunkText);
                    if (matcher.find()) {
                        spliteSpecialWords(textChunks, j, chunk, matcher.end());
                        j--;
                    }
                }

                // 金额后连着其他内容时拆开
                if (chunk.getTextElements().size() >= 5
                        && chunkText.matches("[\\-0-9\\,]*\\.[0-9]{2,2}.{1,}")) {
                    // Reached for chunks of five or more elements whose text starts as an amount
                    // with two decimals followed by more characters.
                    Pattern pattern = Pattern.compile(RegSpecialSplit.BAOLIU2.value);
                    Matcher matcher = pattern.matcher(chunkText);

                    // The split is skipped when the match ends exactly one element before the end
                    // and the text ends with 元, so a single trailing unit character stays
                    // attached; any other tail is cut off at matcher.end().
                    if (matcher.find() && (matcher.end() + 1 != chunkText.length() || !chunkText.endsWith("元"))) {
                        spliteSpecialWords(textChunks, j, chunk, matcher.end());
                        j--;
                        continue;
                    }
                }
            }
        }
    }

    private static void spliteSpecialWords(List<TextChunk> textChunks, int j, TextChunk chunk, int end) {
        // Both parts are subList views of the chunk's element list; end must lie between 1 and
        // size - 1 so both parts are non-empty, otherwise get on an empty part throws.
        List<TextElement> textElements = chunk.getTextElements();
        List<TextElement> n1 = textElements.subList(0, end);
        List<TextElement> n2 = textElements.subList(end, textElements.size());

        TextElement tmpElement = n1.get(n1.size() - 1);
        // The last element of the first part is pulled 3 left and the first element of the second
        // part pushed 3 right, which opens a gap between the new chunks. The elements are shared,
        // so these edits change the original elements.
        tmpElement.setRight(tmpElement.getRight() - 3.0f);

        tmpElement = n2.get(0);
        tmpElement.setLeft(tmpElement.getLeft() + 3.0f);

        // Each new TextChunk is built from one part; the original chunk is removed from the row
        // and the two halves take its place at j and j + 1.
        TextChunk c1 = new TextChunk(n1);
        TextChunk c2 = new TextChunk(n2);

        textChunks.remove(j);
        textChunks.add(j, c1);
        textChunks.add(j + 1, c2);
    }

    private static boolean hasFee(List<TextChunk> chunks) {
        for (TextChunk chunk : chunks) {
            // True when any chunk's whole text matches BAOLIU2; liushuiMergeLine uses it to block
            // fusing two rows that both carry such a value.
            if (chunk.getText().matches(RegSpecialSplit.BAOLIU2.value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAllEnglish(List<TextChunk> chunks) {
        for (TextChunk chunk : chunks) {
            // Letters, spaces, slashes and dots only; an empty text and an empty list both count
            // as English.
            if (!chunk.getText().matches("[a-zA-Z \\/\\.]*")) {
                return false;
            }
        }
        return true;
    }

    // 日期格式，如 2023-10-01 或 2023/10/01
    private static boolean isMatchDate(TextChunk chunk) {
        // The two separators may differ and the day may have one digit, so 2023/10-1 also matches.
        return chunk.getText().matches("[0-9]{4}[\\-/][0-9]{2}[\\-/][0-9]{1,2}");
    }

    // 时间格式，如 15:48:40
    private static boolean isMatchTime(TextChunk chunk) {
        // Each part takes one or two digits, so 1:2:3 matches while 123:00:00 does not.
        return chunk.getText().matches("[0-9]{1,2}\\:[0-9]{1,2}\\:[0-9]{1,2}");
    }


    /**
     * 处理流水的行合并问题，流水存在行信息拆分过多的情况
     * 同一行内：水平间距不大于平均字体宽度2.5倍，且附近行有同时与两块重叠的内容时合并
     * 行与行之间：按列重叠情况向上或向下融合
     *
     * @param rowTextChunks : 一页的行信息集合
     * @param specialLiushui : 特殊流水类型
     */
    public static void liushuiMergeLine(Page page, List<List<TextChunk>> rowTextChunks, CommonExtractor.SpecialLiushui specialLiushui) {
        // Layout check: more than two rows, a second row starting with the 附言 label, and a first
        // row of exactly eight chunks whose third is the 日志号 label.
        boolean condition1 = rowTextChunks.size() > 2 && rowTextChunks.get(1).get(0).getText().equals("附言") && rowTextChunks.get(0).size() == 8 && rowTextChunks.get(0).get(2).getText().equals("日志号");
        if (condition1) {
            for (int i = 1; i < rowTextChunks.size(); i++) {
                List<TextChunk> chunks = rowTextChunks.get(i);
                if (chunks.size() == 1 && i >= 1) {
                    TextChunk lastChunk = rowTextChunks.get(i - 1).get(rowTextChunks.get(i - 1).size() - 1);
                    TextChunk chunk = chunks.get(0);
                    // Each single-chunk row is attached to the end of the row above: moved 20
                    // right of that row's last chunk and given its y. Example: a last chunk at x
                    // 400 with width 50 places the moved chunk at x 470. After the removal, i
                    // steps back so the row that slid into place is checked.
                    chunk.x = lastChunk.x + lastChunk.width + 20;
                    chunk.y = lastChunk.y;
                    rowTextChunks.get(i - 1).add(chunk);
                    rowTextChunks.remove(chunks);
                    i--;
                }
            }
            // In this layout the method returns here; the general merging and liushuiReMergeLine
            // are skipped.
            return;
        }

        if (rowTextChunks.size() < 2) {
            return;
        }

        List<Ruling> hLines = page.getHorizontalRulings();
        List<Ruling> vLines = page.getVerticalRulings();
        // The average font width over all rows is the unit for the horizontal gap limit below.
        float averageFontWidth = CommonExtractor.getAverageFontWidth(rowTextChunks);

        // 同一行内的合并
        for (int i = 0; i < rowTextChunks.size(); i++) {
            List<TextChunk> rowChunk = rowTextChunks.get(i);
            // Rows are sorted in place by top and then left, so adjacent entries are neighbours in
            // reading order.
            rowChunk.sort(Comparator.comparing(Rectangle::getTop).thenComparing(Rectangle::getLeft));

            for (int j = 0; j < rowChunk.size() - 1; j++) {
                TextChunk currentChunk = rowChunk.get(j);
                TextChunk nextChunk = rowChunk.get(j + 1);

                // 判断水平间距是否比较大
                if (nextChunk.getLeft() - currentChunk.getRight() > averageFontWidth * 2.5) {
                    // Example: with an average font width of 6 the limit is 15, so chunks more
                    // than 15 apart are never joined.
                    continue;
                }

                // 下一块整体在当前块首字之上，不合并
                if (currentChunk.getBottom() - currentChunk.getTextElements().get(0).height > nextChunk.getTextElements().get(0).getBottom()) {
                    continue;
                }

                // 纵向差距太大，不合并
                if (nextChunk.getTop() - currentChunk.getTop() > currentChunk.getHeight() * 0.8) {
                    continue;
                }

                // 中间有竖线分割
                if (TextElementUtil.isVLineBetweenTwoChunk(currentChunk, nextChunk, vLines)) {
                    continue;
                }

                // Counts rows among the five above and four below (m - i < 5) that hold a chunk
                // reaching over both candidates with an overlap ratio above 0.3 in either
                // direction; each row adds at most one. The merge test runs inside this loop after
                // each row, so it fires as soon as the count reaches 2.
                int count = 0;
                for (int m = Math.max(0, i - 5); m < rowTextChunks.size() && m - i < 5; m++) {
                    if (m == i) {
                        continue;
                    }

                    List<TextChunk> tmpRowChunk = rowTextChunks.get(m);

                    // 每行只统计第一块同时与两块重叠的内容
                    for (int n = 0; n < tmpRowChunk.size(); n++) {
                        // Rows with fewer than two chunks add nothing to the count.
                        if (tmpRowChunk.size() < 2) {
                            continue;
                        }

                        TextChunk tmpChunk = tmpRowChunk.get(n);
                        if (CommonExtractor.isOverlapByX(currentChunk, tmpChunk, 0.0f)
                                && CommonExtractor.isOverlapByX(nextChunk, tmpChunk, 0.0f)
                                && (TextElementUtil.horizontalTextOverlapRatio(currentChunk, tmpChunk) > 0.3 || TextElementUtil.horizontalTextOverlapRatio(tmpChunk, currentChunk) > 0.3)
                                && (TextElementUtil.horizontalTextOverlapRatio(nextChunk, tmpChunk) > 0.3 || TextElementUtil.horizontalTextOverlapRatio(tmpChunk, nextChunk) > 0.3)) {
                            count++;
                            break;
                        }
                    }

                    boolean conditionTime = false;
                    boolean conditionDate = false;

                    // Scans the whole page for the two column labels; a chunk holding the time
                    // label is not also tested for the date label.
                    for (List<TextChunk> chunks : rowTextChunks) {
                        for (TextChunk tmpChunk : chunks) {
                            if (tmpChunk.getText().contains("交易时间")) {
                                conditionTime = true;
                                continue;
                            }

                            if (tmpChunk.getText().contains("交易日期")) {
                                conditionDate = true;
                            }
                        }
                    }

                    // 日期和时间紧挨着
                    boolean isClosedDateTime = !(conditionTime & conditionDate) && isMatchDate(currentChunk) && isMatchTime(nextChunk) && nextChunk.getLeft() - currentChunk.getRight() < currentChunk.getTextElements().get(0).getWidth() * 1.8;
                    // Date-time adjacency lets a pair merge without neighbour support unless both
                    // labels occur on the page, and needs a gap under 1.8 times the width of the
                    // date's first character. The slash case needs a slash at the join and a gap
                    // under 2 but above -100.
                    boolean isClosedSpecial = (currentChunk.getText().endsWith("/") || nextChunk.getText().startsWith("/")) && nextChunk.getLeft() - currentChunk.getRight() < 2 && Math.abs(nextChunk.getLeft() - currentChunk.getRight()) < 100;

                    if (count < 2 && !isClosedDateTime && !isClosedSpecial) {
                        continue;
                    }

                    // 中间有水平分割
                    if (TextElementUtil.isHLineBetweenTwoChunk(currentChunk, nextChunk, hLines)) {
                        continue;
                    }

                    // 判断是否是同一行
                    if (Math.abs(currentChunk.getTop() - nextChunk.getTop()) > 2) {
                        continue;
                    }

                    // After merging, j steps back and the neighbour-row loop ends, so the combined
                    // chunk is tested against the next chunk in the row.
                    CommonExtractor.combineTextChunks(currentChunk, nextChunk);
                    rowChunk.remove(nextChunk);
                    j--;
                    break;
                }
            }
        }

        // 行与行之间的上下融合
        for (int i = 1; i < rowTextChunks.size(); i++) {
            List<TextChunk> currentRow = rowTextChunks.get(i);
            List<TextChunk> lastRow = rowTextChunks.get(i - 1);

            // 超过5列的行不参与融合（第二行除外）
            if (currentRow.size() > 5 && i > 1) {
                continue;
            }

            // Rows made only of Latin letters, spaces, slashes and dots never fuse.
            if (isAllEnglish(currentRow)) {
                continue;
            }

            List<TextChunk> nextRow = null;
            if (i < rowTextChunks.size() - 1) {
                nextRow = rowTextChunks.get(i + 1);
            }

            boolean isUp = false;
            double overlapThreshold = 0.8;

            // 兴全流水放宽重叠阈值
            if (specialLiushui.isXingquan) {
                // horizontalTextOverlapRatio must exceed this threshold for a pair to count;
                // isXingquan raises it from 0.8 to 1.2.
                overlapThreshold = 1.2;
            }

            // 判断是否与上一行融合
            if ((lastRow.size() >= 5 && !isAllEnglish(lastRow) && (!hasFee(lastRow) || !hasFee(currentRow))
                    || isMatchDate(lastRow.get(0)) && isMatchTime(currentRow.get(0))
                    || (i == 1) && (lastRow.size() < 4))
                    && !TextElementUtil.isHLineBetweenTwoChunk(lastRow.get(0), currentRow.get(0), hLines)) {
                // Upward fusion is tried when the row above has five or more chunks, is not all
                // English and the two rows do not both hold an amount; or when the row above
                // begins with a date and this one with a time; or for the second row when the
                // first has fewer than four chunks. In every case no horizontal ruling may
                // separate the first chunks of the two rows.
                for (int j = 0; j < currentRow.size(); j++) {
                    for (int k = 0; k < lastRow.size(); k++) {
                        // A chunk above that ends in '-' and has more than one element joins on
                        // any horizontal overlap, even below the ratio threshold.
                        boolean condition = lastRow.get(k).getText().endsWith("-") && lastRow.get(k).getTextElements().size() > 1 && CommonExtractor.isOverlapByX(lastRow.get(k), currentRow.get(j), 0.0f);

                        // 列重叠超过阈值
                        if (TextElementUtil.horizontalTextOverlapRatio(lastRow.get(k), currentRow.get(j)) > overlapThreshold || condition) {
                            TextChunk last = lastRow.get(k);
                            TextChunk current = currentRow.get(j);

                            // 间隙太大，不需要融合
                            if (current.getTop() - last.getBottom() > last.getHeight() * 1.5 || current.getTop() - last.getBottom() > 5) {
                                // The gap must be at most 5 and at most 1.5 times the upper
                                // chunk's height: an upper chunk 10 high allows 5, one 2 high
                                // allows 3.
                                continue;
                            }

                            // An asterisk run ends the search for this chunk without fusing; the
                            // other chunks of the row are still checked.
                            if (current.getText().startsWith("* * * * * * * * * * * *") || last.getText().startsWith("* * * * * * * * * * * *")) {
                                isUp = false;
                                break;
                            }

                            // 当前块字少而上一块字多，向上融合
                            if (current.getTextElements().size() < 6 && last.getTextElements().size() > 6) {
                                isUp = true;
                                break;
                            }

                            if (last.getText().equals("它代本")) {
                                isUp = true;
                                break;
                            }

                            // 上一行是日期，当前行是时间
                            if (isMatchDate(last) && isMatchTime(current)) {
                                isUp = true;
                                break;
                            }

                            // 斜杠或横杠连接的内容
                            if (last.getText().endsWith("/") || current.getText().startsWith("/") || last.getText().endsWith("--") || last.getText().endsWith("-") && last.getTextElements().size() > 1 || current.getText().startsWith("--")) {
                                isUp = true;
                                break;
                            }

                            // A company or centre word within the first five characters marks this
                            // chunk as the tail of the name above.
                            if (current.getText().contains("公司") && current.getText().indexOf("公司") < 5) {
                                isUp = true;
                                break;
                            }

                            if (current.getText().contains("中心") && current.getText().indexOf("中心") < 5) {
                                isUp = true;
                                break;
                            }

                            if (CommonExtractor.isOverlapByX(current, last, 0.0f)
                                    && current.getText().contains(")") && !current.getText().contains("(")
                                    && last.getText().contains("(") && !last.getText().contains(")")) {
                                isUp = true;
                                break;
                            }

                            if (current.getText().endsWith("中心") || current.getText().endsWith("公司") && current.getTextElements().size() < last.getTextElements().size()) {
                                isUp = true;
                                break;
                            }

                            // While a next row exists, the remaining pairs are left to the
                            // downward check; on the last row, any close overlapping pair fuses
                            // up.
                            if (nextRow != null) {
                                continue;
                            }

                            isUp = true;
                            break;
                        }
                    }

                    if (isUp) {
                        break;
                    }
                }

                if (isUp) {
                    // The whole row is appended to the row above without re-sorting, and i steps
                    // back so the fused row is compared with its new successor.
                    lastRow.addAll(currentRow);
                    rowTextChunks.remove(currentRow);
                    i--;
                    continue;
                }
            }

            // The last row, or a next row made only of Latin text, is never a downward target.
            if (nextRow == null || isAllEnglish(nextRow)) {
                continue;
            }

            // 判断是否与下一行融合
            if ((nextRow.size() >= 5 && (!hasFee(nextRow) || !hasFee(currentRow))
                    || isMatchDate(currentRow.get(0)) && isMatchTime(nextRow.get(0)))
                    && !TextElementUtil.isHLineBetweenTwoChunk(currentRow.get(0), nextRow.get(0), hLines)) {
                // Downward fusion mirrors the upward rules, with the gap limited only by 1.5 times
                // the current chunk's height.
                boolean isDown = false;

                for (int j = 0; j < currentRow.size(); j++) {
                    for (int k = 0; k < nextRow.size(); k++) {
                        if (TextElementUtil.horizontalTextOverlapRatio(currentRow.get(j), nextRow.get(k)) > overlapThreshold) {
                            TextChunk next = nextRow.get(k);
                            TextChunk current = currentRow.get(j);

                            // 间隙太大，不需要融合
                            if (next.getTop() - current.getBottom() > current.getHeight() * 1.5) {
                                continue;
                            }

                            // 当前行是日期，下一行是时间
                            if (isMatchDate(current) && isMatchTime(next)) {
                                // The date-time case sets isDown but keeps scanning; because only
                                // the inner loop breaks, a later pair with an asterisk run can
                                // still reset isDown to false.
                                isDown = true;
                                continue;
                            }

                            // 下一块字少而当前块字多，向下融合
                            if (next.getTextElements().size() < 6 && current.getTextElements().size() > 6) {
                                isDown = true;
                                break;
                            }

                            if (current.getText().startsWith("* * * * * * * * * * * *") || next.getText().startsWith("* * * * * * * * * * * *")) {
                                isDown = false;
                                break;
                            }

                            if (CommonExtractor.isOverlapByX(current, next, 0.0f)
                                    && next.getText().contains(")") && !next.getText().contains("(")
                                    && current.getText().contains("(") && !current.getText().contains(")")) {
                                isDown = true;
                                break;
                            }

                            // 下一块字很少，且下一行有金额而当前行没有
                            if (next.getTextElements().size() < 3 && hasFee(nextRow) && !hasFee(currentRow)) {
                                isDown = true;
                                break;
                            }

                            // “司”开头，或以“--”结尾，属于被拆开的内容
                            if (next.getText().startsWith("司")
                                    || current.getText().endsWith("--")
                                    || current.getText().contains("公司") && current.getText().endsWith("-")) {
                                isDown = true;
                                break;
                            }

                            if (next.getText().contains("公司") && next.getText().indexOf("公司") < 5) {
                                isDown = true;
                                break;
                            }
                        }
                    }
                }

                if (isDown) {
                    // The current row's chunks go to the end of the next row; that row then sits
                    // at index i and, after i--, is examined as the current row next.
                    nextRow.addAll(currentRow);
                    rowTextChunks.remove(currentRow);
                    i--;
                }
            }
        }

        // 上下融合后，可能有误差，二次检查
        liushuiReMergeLine(page, rowTextChunks);
    }

    private static float getBottom(List<TextChunk> chunks) {
        // Largest bottom among the chunks; 0 for an empty list.
        float bottom = 0;
        for (TextChunk chunk : chunks) {
            if (chunk.getBottom() > bottom) {
                bottom = chunk.getBottom();
            }
        }
        return bottom;
    }

    private static float getTop(List<TextChunk> chunks) {
        // Smallest top, starting from 9999, which is returned unchanged for an empty list; getLeft
        // below works the same way on left edges.
        float top = 9999;
        for (TextChunk chunk : chunks) {
            if (chunk.getTop() < top) {
                top = chunk.getTop();
            }
        }
        return top;
    }

    private static float getLeft(List<TextChunk> chunks) {
        float left = 9999;
        for (TextChunk chunk : chunks) {
            if (chunk.getLeft() < left) {
                left = chunk.getLeft();
            }
        }
        return left;
    }

    /**
     * 上下融合后，可能有误差，二次检查
     *
     * @param page
     * @param rowTextChunks
     */
    public static void liushuiReMergeLine(Page page, List<List<TextChunk>> rowTextChunks) {
        // Fewer than three rows leaves nothing with a row both above and below, so the method
        // returns.
        List<Ruling> hLines = page.getHorizontalRulings();
        if (rowTextChunks.size() < 3) {
            return;
        }

        // Only interior rows are tested, each having a row above and below; rows with more than
        // three chunks stay as they are.
        for (int i = 1; i < rowTextChunks.size() - 1; i++) {
            List<TextChunk> currentRow = rowTextChunks.get(i);
            List<TextChunk> lastRow = rowTextChunks.get(i - 1);
            List<TextChunk> nextRow = rowTextChunks.get(i + 1);

            // 当前行不能超过3
            if (currentRow.size() > 3) {
                continue;
            }

            boolean isUp = false;
            boolean isDown = false;

            // A row starting with the carried-balance label, or one next to an asterisk run above,
            // is never moved.
            if (currentRow.get(0).getText().trim().equals("承上余额")
                    || currentRow.get(0).getText().startsWith("* * * * * * * * * * * *")
                    || lastRow.get(0).getText().startsWith("* * * * * * * * * * * *")) {
                continue;
            }

            // A multi-chunk row fenced by horizontal rulings on both sides is kept as a row of its
            // own.
            if (currentRow.size() > 1 && TextElementUtil.isHLineBetweenTwoChunk(lastRow.get(0), currentRow.get(0), hLines)
                    && TextElementUtil.isHLineBetweenTwoChunk(currentRow.get(0), nextRow.get(0), hLines)) {
                continue;
            }

            // 根据水平线判断
            if (TextElementUtil.isHLineBetweenTwoChunk(lastRow.get(0), currentRow.get(0), hLines)) {
                // A ruling above sends the row down and a ruling below sends it up; these
                // line-based choices skip the distance vetoes below.
                isDown = true;
            } else if (TextElementUtil.isHLineBetweenTwoChunk(currentRow.get(0), nextRow.get(0), hLines)) {
                isUp = true;
            } else {
                // 垂直空间太近
                float upSpan = getTop(currentRow) - getBottom(lastRow);
                float downSpan = getTop(nextRow) - getBottom(currentRow);

                // 有一边间距小于3时，向间距更小的一边融合
                if (upSpan < 3 || downSpan < 3) {
                    // Example: upSpan 1 and downSpan 8 fuse upward, and equal spans go down. A
                    // span is negative when the rows overlap.
                    if (upSpan < downSpan) {
                        isUp = true;
                    } else {
                        isDown = true;
                    }
                }

                // 判断向上合并, 两行的距离，大于上一行TextChunk的高度，那么不能向上合并
                if (isUp && currentRow.size() > 1 && (getTop(currentRow) - getBottom(lastRow) > lastRow.get(0).getHeight() ||
                        (currentRow.get(0).getText().matches(RegSpecialSplit.SPECIL_HEAD_SLPIT.value) && getLeft(currentRow) < 200))) {
                    // Vetoed for multi-chunk rows when the gap above exceeds the height of the
                    // upper row's first chunk, or when the row starts with a SPECIL_HEAD_SLPIT
                    // match lying left of x 200.
                    isUp = false;
                }

                // 判断向下合并, 两行的距离，大于下一行TextChunk的高度，那么不能向下合并
                if (isDown && currentRow.size() > 1 && getTop(nextRow) - getBottom(currentRow) > nextRow.get(0).getHeight()) {
                    isDown = false;
                }
            }

            // 向下融合
            if (isDown) {
                // Down is checked first; the removed row's chunks are appended to the next row,
                // and i-- makes that row the next one examined.
                nextRow.addAll(currentRow);
                rowTextChunks.remove(currentRow);
                i--;

                continue;
            }

            // 向上融合
            if (isUp) {
                // After fusing up, i-- followed by the loop's i++ moves on to the row that came
                // after the removed one.
                lastRow.addAll(currentRow);
                rowTextChunks.remove(currentRow);
                i--;
            }
        }
    }
}
