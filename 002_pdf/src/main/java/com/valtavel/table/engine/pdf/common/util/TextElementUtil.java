/*
 * Groups a page's text elements into text chunks using geometry and text rules, and offers helpers
 * for overlap ratios, ruling-line checks, line spacing and element ordering.
 * parseTextChunksFromOriginText walks the elements in list order. isMergeSafety decides whether
 * each element joins the running group, and safeAdd turns each finished group into one or more
 * chunks. A fixed series of in-place passes then splits on double blanks, drops blank chunks,
 * trims, splits around amounts and dates, removes underline runs and reattaches lone brackets. The
 * class holds only static constants, and most passes mutate the lists they are given.
 */
package com.valtavel.table.engine.pdf.common.util;

import com.google.common.collect.ImmutableList;
import com.valtavel.table.engine.pdf.common.constants.RegexEnum;
import com.valtavel.table.engine.pdf.v1.util.PositionUtil;
import com.valtavel.table.engine.pdf.v1.util.StringUtil;
import com.valtavel.table.engine.pdf.v1.util.TextChunkUtil;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import technology.tabula.Page;
import technology.tabula.Rectangle;
import technology.tabula.Ruling;
import technology.tabula.TextChunk;
import technology.tabula.TextElement;
import technology.tabula.Utils;

/**
 * Holds only static members; the private constructor throws, so the class cannot be instantiated
 * even by reflection.
 */
public class TextElementUtil {
	private TextElementUtil() {
		throw new IllegalStateException("utility class");
	}

	/**
	 * In isTextChunkMergeSafety, a chunk whose average element font size exceeds this value is
	 * never joined vertically with another.
	 */
	public static final int MINIMAL_FONT_SIZE = 16;
	/**
	 * When the previous element's text is one of these, isSomeSignBreak lets the current element
	 * join at a looser distance.
	 */
	public static List<String> LEFT_START_SIGNS = ImmutableList.of("、", "", "(", "（", "{", "【", "[", ",", "，", "及", "与", "和");
	/**
	 * When the current element's text is one of these, isSomeSignBreak lets it join the previous
	 * element at a looser distance.
	 */
	public static List<String> RIGHT_PART = ImmutableList.of("，", ",", "、", ";", "。", ".", "!", "！", ")", "）", "%", "/", "]", "}", "】", ":", "：");
	/** 判断是否是一个完整的chunk结束标志**/
	public static List<String> CHUNK_END_SIGN = ImmutableList.of(":", "：", ";", "；", "。");
	/** 只有一行时推断行距的系数，即行距=整体高度*系数 */
	public static float LINE_SPACE_SCALE = 1.75f;
	/** 允许误差 **/
	public static float LINE_SPACE_THRESH = 1.3f;

	/** TextChunk小于标准size该类 开头不能是出现如下元素 */
	public static List<String> CHUNK_START_SIGN = ImmutableList.of("-", String.valueOf('—'), "(", "（");

	/** 下一行以这些元素开头时不与上一行合并 */
	public static List<String> NEXT_LINE_START_NOT_MERGE = ImmutableList.of("-", "其中","—");

	private static String[] NOT_ALONE_WORDS = {"bp", "bps"};

	private static List<String> CONSTANTS_WORDS = ImmutableList.of("合计", "小计", "总计", "总和", "项目", "注释", "序号");


	/**
	 * Concatenates element texts in list order with no separator; an empty list yields an empty
	 * string.
	 */
	public static String getText(List<TextElement> textElementList) {
		StringBuilder sb = new StringBuilder();
		for (TextElement textElement : textElementList) {
			sb.append(textElement.getText());
		}
		return sb.toString();
	}

	/**
	 * Returns the fraction of the text's height that falls within the cell's vertical span.
	 * Example: cell top 10, bottom 20; text top 5, bottom 15, height 10 gives (15-10)/10 = 0.5.
	 */
	public static double verticalTextOverlapRatio(Rectangle cellRect, Rectangle textRect) {
		if (textRect.getTop() >= cellRect.getTop() && textRect.getBottom() <= cellRect.getBottom()) {
			// 在cellRect内
			return 1;
		} else if (textRect.getTop() <= cellRect.getTop() && textRect.getBottom() <= cellRect.getBottom()) {
			// Text starts above the cell and ends inside it, so the counted part runs from the
			// cell top down to the text bottom.
			return (textRect.getBottom() - cellRect.getTop()) / textRect.getHeight();
		} else if (textRect.getTop() >= cellRect.getTop() && textRect.getBottom() >= cellRect.getBottom()) {
			// Text starts inside the cell and runs below it, so the counted part runs from the
			// text top down to the cell bottom.
			return (cellRect.getBottom() - textRect.getTop()) / textRect.getHeight();
		} else if (textRect.getTop() <= cellRect.getTop() && textRect.getBottom() >= cellRect.getBottom()) {
			// Text covers the whole cell span; this counts as full overlap, like the inside case.
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Horizontal counterpart of verticalTextOverlapRatio. Example: cell left 0, right 50; text
	 * left 40, right 60, width 20 gives (50-40)/20 = 0.5.
	 */
	public static double horizontalTextOverlapRatio(Rectangle cellRect, Rectangle textRect) {
		if (textRect.getLeft() >= cellRect.getLeft() && textRect.getRight() <= cellRect.getRight()) {
			// 在cellRect内
			return 1;
		} else if (textRect.getLeft() <= cellRect.getLeft() && textRect.getRight() <= cellRect.getRight()) {
			return (textRect.getRight() - cellRect.getLeft()) / textRect.getWidth();
		} else if (textRect.getLeft() >= cellRect.getLeft() && textRect.getRight() >= cellRect.getRight()) {
			return (cellRect.getRight() - textRect.getLeft()) / textRect.getWidth();
		} else if (textRect.getLeft() <= cellRect.getLeft() && textRect.getRight() >= cellRect.getRight()) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * 使用规则，将页面上的字符合并
	 *
	 * @param list
	 * @return
	 */
	public static List<TextChunk> parseTextChunksFromOriginText(List<TextElement> list, Page page) {
		// Returns Collections.emptyList, which is immutable, so callers must not add to the result
		// in this case.
		if (list.isEmpty()) {
			return Collections.emptyList();
		}

		// Vertical rulings let isMergeSafety refuse to join text across a column line.
		List<Ruling> vLines = page.getVerticalRulings();
		List<TextChunk> lines = new ArrayList<>();
		TextElement last = null;
		List<TextElement> tmpList = new ArrayList<>();
		// Mutates the caller's list before grouping.
		removeSomeBlankUnuseful(list);
		for (int i = 0; i < list.size(); i++) {
			TextElement current = list.get(i);
			// The first element seeds the group; every later element is tested against the group
			// built so far.
			if (null == last) {
				last = current;
				tmpList.add(current);
				continue;
			}
			// On refusal, the finished group is flushed through safeAdd and a new group starts
			// with the current element.
			if (!isMergeSafety(tmpList, current, vLines)) {
				if (!tmpList.isEmpty()) {
					safeAdd(lines, tmpList);

					tmpList.clear();
					tmpList.add(current);
				}
			} else {
				tmpList.add(current);
			}
			last = current;
		}
		// Flushes the last group, which the loop never closes.
		if (!tmpList.isEmpty()) {
			safeAdd(lines, tmpList);
		}

		// Order matters: splitting on double blanks leaves blanks at chunk ends, which trimming
		// removes. splitTextChunksAgain relies on trimmed chunks so that the text on both sides of
		// an inner blank is real. Brackets are remerged last so that no later split separates them
		// again.
		splitTextChunks(lines);
		removeBlankChunks(lines);
		trimTextChunks(lines);
		splitTextChunksAgain(lines);
		removeUnderLineTextChunks(lines);
		remergeTextChunks(lines);
		return lines;
	}

	private static void removeSomeBlankUnuseful(List<TextElement> list) {
		// Drops an empty element when the next element is non-empty, overlaps it vertically by at
		// least half and starts at exactly the same left coordinate. The last element is never
		// checked, and i-- re-examines the element that slides into position i.
		for (int i = 0; i < list.size()-1; i++) {
			TextElement te = list.get(i);
			if (!StringUtil.isNotEmpty(te.getText())) {
				TextElement nextTe = list.get(i+1);
				if (StringUtil.isEmpty(nextTe.getText())
						|| PositionUtil.segmentOverlapRatio(te.getTop(), te.getBottom(), nextTe.getTop(), nextTe.getBottom()) < 0.5
						) {
					continue;
				}
				if (te.getLeft() == nextTe.getLeft()) {
					list.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * 为了处理特殊数字示例： textChunk 'Accounts           receivable            for            (expenses),            including            (including            including            7,000,000,            'Accounts           receivable            for            (expenses), 2,500,000,            and            related            including            from            43,000,000            4,550,000            product               Prepaid               expenses'
	 *
	 * @param textChunks
	 */
	private static void splitTextChunksAgain(List<TextChunk> textChunks) {
		// At the first blank in a chunk where the text before or after matches the
		// thousands-amount or date regex, the chunk is replaced by those two parts and the blank
		// is dropped. The break moves to index i+1, which is the new after part, so that part is
		// scanned again and can split further.
		for (int i = 0; i < textChunks.size(); i++) {
			TextChunk textChunk = textChunks.get(i);
			List<TextElement> textElements = textChunk.getTextElements();
			for (int j = 0; j < textElements.size(); j++) {
				TextElement textElement = textElements.get(j);
				if (StringUtil.isEmpty(textElement.getText())) {
					// After trimTextChunks no blank sits at either end, so both sides hold at
					// least one element here.
					List<TextElement> prevList = textElements.subList(0, j);
					List<TextElement> nextList = textElements.subList(j + 1, textElements.size());
					TextChunk prevChunk = new TextChunk(prevList);
					TextChunk nextChunk = new TextChunk(nextList);
					String prevChunkText = prevChunk.getText();
					String nextChunkText = nextChunk.getText();

					if (prevChunkText.matches(RegexEnum.THOUSANDTH_PERCENTILE_AMOUNT_REGEX.value)
							|| nextChunkText.matches(RegexEnum.THOUSANDTH_PERCENTILE_AMOUNT_REGEX.value)) {
						doSplit(textChunks, i, prevChunk, nextChunk);
						break;
					} else if (prevChunkText.matches(RegexEnum.NORMAL_DATE.value)
							|| nextChunkText.matches(RegexEnum.NORMAL_DATE.value)) {
						doSplit(textChunks, i, prevChunk, nextChunk);
						break;
					}
				}
			}
		}
	}

	/**
	 * Inserting next, then prev, at the same index leaves prev first. Example: [A, X, B] with X at
	 * 1 becomes [A, B], then [A, next, B], then [A, prev, next, B].
	 */
	private static void doSplit(List<TextChunk> textChunks, int i, TextChunk prevChunk, TextChunk nextChunk) {
		textChunks.remove(i);
		textChunks.add(i, nextChunk);
		textChunks.add(i, prevChunk);
	}

	/**
	 * Removes leading and trailing empty elements from every chunk. A chunk left with no elements
	 * is deleted, and any other chunk is rebuilt from its trimmed elements.
	 */
	private static void trimTextChunks(List<TextChunk> textChunks) {
		for (int i = 0; i < textChunks.size(); i++) {
			TextChunk textChunk = textChunks.get(i);
			List<TextElement> textElements = textChunk.getTextElements();
			// j stays at 0, so each pass looks at the current first element. Every removal shifts
			// the next element to index 0, and the loop stops at the first non-blank element. The
			// result is that leading blanks are stripped.
			for (int j = 0; j < textElements.size(); ) {
				TextElement textElement = textElements.get(j);
				if (StringUtil.isNotEmpty(textElement.getText())) {
					break;
				} else {
					textElements.remove(j);
				}
			}
			// Strips trailing empty elements, scanning backwards from the last one.
			for (int j = textElements.size() - 1; j >= 0; j--) {
				TextElement textElement = textElements.get(j);
				if (StringUtil.isNotEmpty(textElement.getText())) {
					break;
				} else {
					textElements.remove(j);
				}
			}
			// i-- keeps the loop on the chunk that moves into the removed slot.
			if (textElements.isEmpty()) {
				textChunks.remove(i);
				i--;
			} else {
				textChunks.set(i, new TextChunk(textElements));
			}
		}
	}


	/**
	 * A chunk whose whole text is an opening parenthesis absorbs the chunk after it, and a chunk
	 * absorbs a following chunk that is just a closing parenthesis. i-- rechecks the merged chunk.
	 * Example: ["(", "12", ")"] becomes ["(12", ")"], then ["(12)"].
	 */
	private static void remergeTextChunks(List<TextChunk> textChunks) {
		for (int i = 0; i < textChunks.size() - 1; i++) {
			TextChunk current = textChunks.get(i);
			TextChunk next = textChunks.get(i + 1);
			String currentText = current.getText();
			// Copied into a new list, so appending never grows the current chunk's own element
			// list.
			List<TextElement> currentTextElements = new ArrayList<>(current.getTextElements());
			List<TextElement> nextTextElements = next.getTextElements();
			if ("(".equals(currentText) || "（".equals(currentText)) {
				currentTextElements.addAll(nextTextElements);
				textChunks.set(i, new TextChunk(currentTextElements));
				textChunks.remove(i + 1);
				i--;
				continue;
			}
			String nextText = next.getText();
			if (")".equals(nextText) || "）".equals(nextText)) {
				currentTextElements.addAll(nextTextElements);
				textChunks.set(i, new TextChunk(currentTextElements));
				textChunks.remove(i + 1);
				i--;
			}
		}
	}

	/**
	 * Removes chunks whose entire text is three or more underscores or spaces, such as "___" or "_
	 * _"; "__" is kept.
	 */
	private static void removeUnderLineTextChunks(List<TextChunk> textChunks) {
		for (int i = 0; i < textChunks.size(); i++) {
			TextChunk textChunk = textChunks.get(i);
			if (textChunk.getText().matches("[_ ]{3,}")) {
				textChunks.remove(i);
				i--;
			}
		}
	}

	/**
	 * For each chunk, finds the first group whose first chunk equals it. It then removes as many
	 * entries from index i as the group has, without checking them, so each group's chunks must
	 * sit consecutively from the matched chunk. One chunk holding all their elements is inserted,
	 * and the used group is dropped.
	 */
	private static void mergeTextChunks(List<TextChunk> textChunks, List<List<TextChunk>> preMergeChunks) {
		for (int i = 0; i < textChunks.size(); i++) {
			TextChunk textChunk = textChunks.get(i);
			for (int j = 0; j < preMergeChunks.size(); j++) {
				List<TextChunk> chunks = preMergeChunks.get(j);
				TextChunk firstToMerge = chunks.get(0);
				boolean finded = false;
				if (textChunk.equals(firstToMerge)) {
					finded = true;
					List<TextElement> textElements = new ArrayList<>();
					for (int k = 0; k < chunks.size(); k++) {
						TextChunk tmpChunk = chunks.get(k);
						textElements.addAll(tmpChunk.getTextElements());
						textChunks.remove(i);
					}
					preMergeChunks.remove(j);
					j--;
					textChunks.add(i, new TextChunk(textElements));
				}
				if (finded) {
					break;
				}
			}
		}
	}

	/**
	 * Decides whether next continues a vertical block; current is the block's first chunk and last
	 * is its latest. It refuses when next overlaps current vertically, starts above it, misses it
	 * horizontally, uses a large font, is cut off by a horizontal ruling, starts with a no-merge
	 * prefix, or is a full Chinese date.
	 */
	private static boolean isTextChunkMergeSafety(List<TextChunk> tmpChunks, TextChunk next, List<Ruling> hLines, List<TextChunk> subList) {
		TextChunk current = tmpChunks.get(0);
		if (PositionUtil.isOverlap(current.getTop(), current.getBottom(), next.getTop(), next.getBottom())) {
			return false;
		}

		if (next.getTop() < current.getTop()) {
			return false;
		}

		if (!PositionUtil.isOverlap(current.getLeft(), current.getRight(), next.getLeft(), next.getRight())) {
			return false;
		}

		// 根据字体判断 大于一定字体大小 就不再判断了
		if (averageOfFontSize(current) > MINIMAL_FONT_SIZE || averageOfFontSize(next) > MINIMAL_FONT_SIZE) {
			return false;
		}

		// 判断有没有线隔开了
		boolean lineBetweenTwoChunk = isHLineBetweenTwoChunk(current, next, hLines);
		if (lineBetweenTwoChunk) {
			return false;
		}

		// 是否next chunk是一个 unreasonable chunk
		for (String s : NEXT_LINE_START_NOT_MERGE) {
			if (next.getText().startsWith(s)) {
				return false;
			}
		}

		// 对于日期的处理 应该由更好的方法来处理 注意防止类似 2年或1.5年这种情况
		if (next.getText().matches(" *\\d{4} *年 *\\d{1,2} *月 *\\d{1,2} *日 *")) {
			return false;
		}

		// 判断left
		TextChunk last = tmpChunks.get(tmpChunks.size() - 1);
		// Thresholds scale with the last chunk's average font size. Example: size 10 gives a left
		// tolerance of 40, a top gap limit of 25 and an offset limit of 18.
		double averageOfFontSize = averageOfFontSize(last);
		// 先不合并 后面决定是否合并
		if (Math.abs(last.getLeft() - next.getLeft()) > averageOfFontSize * 4) {
			return false;
		}

		// 判断top
		if (next.getTop() - last.getTop() > averageOfFontSize * 2.5) {
			return false;
		}

		// Looks at entries 1 to 9 of subList. The first one whose top is more than 4 above next's
		// top decides the result: true only if current's top is less than 1.5 font sizes below it.
		// Example: font 10, current top 100, entry top 90 gives 10 < 15, so true.
		for (int i = 1; i < subList.size() && i !=10; i++) {
			TextChunk tmpTextChunk = subList.get(i);
			if (tmpTextChunk.getTop() < next.getTop() - 4f) {
				// 相隔超过两行 直接合并
				if (current.getTop() - tmpTextChunk.getTop() < averageOfFontSize * 1.5) {
					return true;
				} else {
					return false;
				}
			}
		}

		// 判断offset
		if (next.getTop() - last.getTop() > averageOfFontSize * 1.8) {
			// 先不合并 后面决定是否合并
			return false;
		}

		// 判断return
		if (tmpChunks.size() >= 2) {
			// Refuses when next lines up with the second-last chunk on both edges within one font
			// size but differs from the last chunk by more than that on an edge.
			TextChunk first = tmpChunks.get(tmpChunks.size() - 2);
			// 这里可以继续优化 可以对return进行进一步验证
			if (Math.abs(first.getLeft() - next.getLeft()) <= averageOfFontSize &&
					Math.abs(first.getRight() - next.getRight()) <= averageOfFontSize &&
					(Math.abs(last.getLeft() - next.getLeft()) > averageOfFontSize ||
							Math.abs(last.getRight() - next.getRight()) > averageOfFontSize
					)
			) {
				return false;
			}
			// Next must align with the last chunk within two font sizes on at least one edge.
			// Example: font 10, last 50 to 200, next 80 to 230 gives both differences 30 > 20, so
			// refused.
			double v = averageOfFontSize * 2;
			if (!(Math.abs(last.getLeft() - next.getLeft()) <= v) &&
					!(Math.abs(last.getRight() - next.getRight()) <= v)
			) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * isBlank
	 */
	private static void removeBlankChunks(List<TextChunk> textChunks) {
		// i-- keeps the loop on the chunk that moves into the removed slot.
		for (int i = 0; i < textChunks.size(); i++) {
			if (TextChunkUtil.isEmpty(textChunks.get(i))) {
				textChunks.remove(i);
				i--;
			}
		}
	}

	/**
	 * If the group's text contains a space and has only digits, backslashes, parentheses, spaces,
	 * commas, dots or hyphens, it is cut at each empty element into separate chunks, and the empty
	 * elements are dropped. This keeps adjacent numbers such as two amounts on one row apart; any
	 * other group becomes one chunk.
	 */
	private static void safeAdd(List<TextChunk> lines, List<TextElement> tmpList) {
		TextChunk tmpChunk = new TextChunk(tmpList);
		String text = tmpChunk.getText();
		if (text.matches("[0-9\\\\() ,.-]*") && text.contains(" ")) {
			List<TextElement> little = new ArrayList<>();
			for (TextElement textElement : tmpList) {
				if (StringUtil.isNotEmpty(textElement.getText())) {
					little.add(textElement);
				} else {
					if (!little.isEmpty()) {
						lines.add(new TextChunk(little));
						little.clear();
					}
				}
			}
			if (!little.isEmpty()) {
				lines.add(new TextChunk(little));
			}
		} else {
			lines.add(tmpChunk);
		}
	}

	// 紧密相连则合并
	public static boolean isMergeSafety(List<TextElement> tmpList, TextElement current, List<Ruling> vLines) {
		// An empty group accepts any element.
		if (tmpList.isEmpty()) {
			return true;
		}

		TextElement lastTe = tmpList.get(tmpList.size() - 1);
		String lastText = lastTe.getText();
		String text = current.getText();
		TextChunk tmpChunk = new TextChunk(tmpList);

		// Vertical overlap below half refuses the merge, except that a numeric element with
		// overlap above 0.4 passes. Example: ratio 0.45 lets "5" continue but not "a".
		float segmentOverlapRatio = PositionUtil.segmentOverlapRatio(lastTe.getTop(), lastTe.getBottom(), current.getTop(), current.getBottom());
		if (segmentOverlapRatio < 0.5) {
			if (!Utils.isNumeric(current.getText()) || !(segmentOverlapRatio > 0.4)) {
				return false;
			}
		}

		// The group ends in an empty element. A group of only that element never absorbs. The
		// merge is also refused after a digit or %, for a numeric next element, for a gap over 1.5
		// past the blank, or when the text before the blank is an amount or a date.
		if (StringUtil.isEmpty(lastText)) {
			if (tmpList.size() == 1) {
				return false;
			}
			TextElement lastSecond = tmpList.get(tmpList.size() - 2);
			String lastSecondText = lastSecond.getText();

			// matches tests the whole string, so this only fires when the element before the blank
			// is a single digit or %.
			if (lastSecondText.matches("[0-9%]") && Utils.isNumeric(text)) {
				return false;
			}

			// TODO: 过滤日期 后期写正则表达式
			if (Math.abs(current.getLeft() - lastTe.getRight()) > 1.5 ) {
				return false;
			}

			// 如果 欲添加元素之前的空格两边 合并起来的文本时千分位数字 则不合并 千分位数字样例如  172,850,029
			List<TextElement> subList = tmpList.subList(0, tmpList.size() - 1);
			String chunkText = new TextChunk(subList).getText();
			if (chunkText.matches(RegexEnum.THOUSANDTH_PERCENTILE_AMOUNT_REGEX.value)) {
				return false;
			}
			// 过滤日期
			if (chunkText.replaceAll("[0-9]", "").matches(RegexEnum.YEAR_MONTH_DAY_CN.value)) {
				return false;
			}
		}

		// 判断有没有线打断了
		if (isVLineBetween(current, vLines, tmpChunk)) {
			return false;
		}


		// 注意 后面的合并策略以及误差 不应该只取决于前面两个合并的textElement 而最好是由 页面上的存在的 整个textChunk得来
		double max = Math.max(lastTe.getWidth(), current.getWidth());
		float distance = PositionUtil.distanceOfCenter(lastTe, current);
		if (isSomeSignBreak(lastText, text) && distance < max * 2) {
			return true;
		}


		// Two numeric elements separated by at least a space width stay apart, so adjacent numbers
		// are not fused.
		if (Utils.isNumeric(lastText) && Utils.isNumeric(text)) {
			if (Math.abs(current.getLeft() - lastTe.getRight()) >= lastTe.getWidthOfSpace()) {
				return false;
			}
		}
		float leftDiff = current.getLeft() - lastTe.getRight();
		// 识别括号时 需注意 括号左右 不应该空格隔开了
		if (text.matches("[0-9(（-]") && lastText.matches("[）)-]")) {
			if (leftDiff > 0 && leftDiff > lastTe.getWidthOfSpace()) {
				return false;
			}
		}

		if (distance <= max * 1.3) {
			return true;
		}
		return false;
	}

	/**
	 * True when the previous text is a listed opening or joining sign, or the current text is
	 * listed trailing punctuation.
	 */
	private static boolean isSomeSignBreak(String lastText, String text) {
		if (LEFT_START_SIGNS.contains(lastText)) {
			return true;
		}
		if (RIGHT_PART.contains(text)) {
			return true;
		}
		return false;
	}


	/**
	 * 这里检测的时包括边线等线，ruling.length() > 1过滤
	 *
	 * @param textElement
	 * @param vLines
	 * @param tmpChunk
	 * @return
	 */
	public static boolean isVLineBetween(TextElement textElement, List<Ruling> vLines, TextChunk tmpChunk) {
		// 优化 只取 右侧边在chunk右侧 且 左侧界小于的
		List<Ruling> collect = vLines.stream().filter(ruling ->
				ruling.length() > 1 && ruling.getLeft() > tmpChunk.getRight() && ruling.getRight() < textElement.getLeft()).collect(Collectors.toList());
		// Candidates are rulings longer than 1 that lie strictly between the chunk's right edge
		// and the element's left edge. Such a ruling breaks the merge only if its vertical span
		// meets the element's.
		if (!collect.isEmpty()) {
			java.awt.Rectangle merge = tmpChunk.getBounds().union(textElement.getBounds());
			for (Ruling ruling : collect) {
				if (ruling.getLeft() < textElement.getLeft() && ruling.getLeft() > tmpChunk.getLeft()) {
					// 线与当前文字上下不重叠时，不算打断
					if (textElement.getBottom() < ruling.getTop() || textElement.getTop() > ruling.getBottom()) {
						continue;
					}
					return true;
				}

				if (merge.intersects(ruling.getBounds())
						&& ruling.getLeft() > merge.getMinX()
						&& ruling.getRight() > merge.getMaxX()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 暂时该方法只用在 难以获取cell的 的方法上
	 * 这里检测的时包括边线等线，ruling.length() > 1过滤
	 */
	private static boolean isHLineBetween(TextElement textElement, List<Ruling> hLines, TextChunk tmpChunk) {
		// Collects horizontal rulings longer than 1 that lie between the chunk's bottom and the
		// element's top. It reports a break only if one of them also extends past the union of
		// both boxes on the left and right.
		List<Ruling> collect = new ArrayList<>();
		for (Ruling hLine : hLines) {
			if (hLine.length() <= 1) {
				continue;
			}
			if (hLine.getTop() > tmpChunk.getBottom() && hLine.getBottom() < textElement.getTop()) {
				collect.add(hLine);
			}
		}
		if (!collect.isEmpty()) {
			java.awt.Rectangle merge = tmpChunk.getBounds().union(textElement.getBounds());
			for (Ruling ruling : collect) {
				if (merge.intersects(ruling.getBounds())
						&& ruling.getLeft() < merge.getMinX()
						&& ruling.getRight() > merge.getMaxX()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first ruling between the chunks whose vertical span meets next's, or null if
	 * there is none. Rulings less than 5 tall are skipped, so short ticks are ignored.
	 */
	public static Ruling getVLineBetweenTwoChunk(TextChunk current, TextChunk next, List<Ruling> vLines) {
		// 优化 只取 最右边在current右侧 且 左侧界小于的
		List<Ruling> collect = vLines.stream().filter(ruling ->
				ruling.length() > 1 && ruling.getLeft() > current.getRight() && ruling.getRight() < next.getLeft()).collect(Collectors.toList());
		if (!collect.isEmpty()) {
			java.awt.Rectangle merge = current.getBounds().union(next.getBounds());
			for (Ruling ruling : collect) {
				if (ruling.getBottom() - ruling.getTop() < 5) {
					continue;
				}

				if (ruling.getLeft() < next.getLeft() && ruling.getLeft() > current.getLeft()) {
					// 左线在中间 但上下有包括或交叉的行 直接否定
					if (next.getBottom() < ruling.getTop() || next.getY() > ruling.getBottom()) {
						continue;
					}
					return ruling;
				}

				if (merge.intersects(ruling.getBounds())
						&& ruling.getLeft() > merge.getMinX()
						&& ruling.getRight() > merge.getMaxX()) {
					return ruling;
				}
			}
		}
		return null;
	}

	public static boolean isVLineBetweenTwoChunk(TextChunk current, TextChunk next, List<Ruling> vLines) {
		if (getVLineBetweenTwoChunk(current, next, vLines) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Candidates are rulings longer than 1 whose top is below current's top and whose bottom is
	 * above next's bottom.
	 */
	public static boolean isHLineBetweenTwoChunk(TextChunk current, TextChunk next, List<Ruling> hLines) {
		List<Ruling> collect = new ArrayList<>();
		for (Ruling hLine : hLines) {
			if (hLine.length() <= 1) {
				continue;
			}
			if (hLine.getTop() > current.getTop() && hLine.getBottom() < next.getBottom()) {
				collect.add(hLine);
			}
		}
		if (!collect.isEmpty()) {
			java.awt.Rectangle merge = current.getBounds().union(next.getBounds());
			for (int i = 0; i < collect.size(); i++) {
				Ruling ruling = collect.get(i);
				java.awt.Rectangle lineRect = ruling.getBounds();
				// java.awt.Rectangle.intersects is false for zero-height rectangles, so flat
				// rulings get a height of 1 to be detectable.
				if (lineRect.getHeight() == 0) {
					lineRect.setRect(lineRect.getX(), lineRect.getY(), lineRect.getWidth(), 1);
				}

				// The ruling must also lie between current's mid-height and next's mid-height.
				// Example: current top 100, height 10; next bottom 140, height 10 requires top >
				// 105 and bottom < 135.
				if (merge.intersects(lineRect)
						// 应该关注下是否是在两给chunk中间的横线
						&& ruling.getTop() > merge.getMinY() + current.getHeight() / 2
						&& ruling.getBottom() < merge.getMaxY() - next.getHeight() / 2) {
					boolean isIntersect = true;
					// A later candidate narrower than 10 is ignored when the previous candidate's
					// top differs from current's top. It is also ignored when the tops match but
					// the gap from the previous candidate's right edge exceeds 20.
					if (i > 0) {
						Ruling lastRuling = collect.get(i-1);
						// 这里这么处理 是为了 防止 底线过长 如果下一条线不完全在左边十个像素内 且 与当前线之间距离超过20个像素
						// 这里就忽略当前线
						if(ruling.getRight() - ruling.getLeft() < 10) {
							if (lastRuling.getTop() != current.getTop()) {
								isIntersect = false;
							}
							if (lastRuling.getTop() == current.getTop() && ruling.getLeft() - lastRuling.getRight() > 20) {
								isIntersect = false;
							}
						}
					}
					if (isIntersect) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 按行分组后推断字符的平均行距
	 *
	 * @param textElements
	 * @return
	 */
	public static float getLineSpace(List<TextElement> textElements) {
		// Returns 0 for empty input. It sorts the caller's list in place with compare, then groups
		// consecutive elements whose vertical spans overlap into rows.
		if (textElements.isEmpty()) {
			return 0f;
		}
		// The total bounds are taken before sorting; they do not depend on element order.
		TextChunk total = new TextChunk(textElements);
		textElements.sort(TextElementUtil::compare);
		List<TextChunk> textChunks = new ArrayList<>();
		TextElement last = null;
		List<TextElement> tmpList = new ArrayList<>();
		for (TextElement current : textElements) {
			if (null == last) {
				last = current;
				tmpList.add(current);
				continue;
			}
			if (PositionUtil.isOverlap(last.getTop(),last.getBottom(),current.getTop(),current.getBottom())) {
				tmpList.add(current);
			} else {
				textChunks.add(new TextChunk(tmpList));
				tmpList.clear();
				tmpList.add(current);
			}
			last = current;
		}
		if (!tmpList.isEmpty()) {
			textChunks.add(new TextChunk(tmpList));
		}

		// One row gives total height times 1.75, so a height of 12 yields 21. Otherwise the result
		// is (total height - sum of row heights) / (rows - 1). Example: total 50 with three rows
		// of 10 gives (50-30)/2 = 10.
		if (textChunks.size() == 1) {
			return total.height * LINE_SPACE_SCALE;
		} else {
			Double textHeight = textChunks.stream()
					.map(Rectangle2D.Float::getHeight)
					.reduce(Double::sum)
					.get();
			return (float) (total.getHeight() - textHeight) / (textChunks.size() - 1);
		}
	}

	/**
	 * Comparator used to sort elements in getLineSpace.
	 */
	public static int compare(TextElement o1, TextElement o2) {
		float my1 = o1.getTop();
		float my2 = o1.getBottom();
		float ny1 = o2.getTop();
		float ny2 = o2.getBottom();

		// Elements on overlapping rows whose tops fall in the same band of 2 are ordered left to
		// right; all others are ordered by top. Fixed bands keep the order transitive.
		if (PositionUtil.isOverlap(my1,my2,ny1,ny2)) {
			if (Math.floor(my1 / 2) != Math.floor(ny1 / 2)) {
				return Float.compare(my1,ny1);
			}
			return Float.compare(o1.getLeft(), o2.getLeft());
		} else {
			return Float.compare(my1, ny1);
		}
	}


	private static void splitTextChunks(List<TextChunk> textChunks) {
		twoEmptyStringSplit(textChunks);
	}

	/** 就算超过两个空格都进行分割 */
	private static void twoEmptyStringSplit(List<TextChunk> textChunks) {
		// Cuts after every second consecutive empty element, leaving both blanks at the end of the
		// earlier piece for trimTextChunks to remove. Example: [a, _, _, b] gives [a, _, _] and
		// [b]; [a, _, _, _, b] gives [a, _, _] and [_, b].
		for (int i = 0; i < textChunks.size(); i++) {
			TextChunk textChunk = textChunks.get(i);
			List<TextElement> textElements = textChunk.getTextElements();
			List<TextElement> tmpList = new ArrayList<>();
			List<TextChunk> tmpChunks = new ArrayList<>();
			int emptyCnt = 0;
			for (int j = 0; j < textElements.size(); j++) {
				TextElement textElement = textElements.get(j);
				if (StringUtil.isEmpty(textElement.getText())) {
					emptyCnt++;
				} else {
					emptyCnt = 0;
				}
				tmpList.add(textElement);
				// 当为两个连续空格时两边分割 两个以内 都不用分割
				if(emptyCnt == 2) {
					tmpChunks.add(new TextChunk(tmpList));
					tmpList = new ArrayList<>();
					emptyCnt = 0;
				}
			}
			if (!tmpList.isEmpty()) {
				tmpChunks.add(new TextChunk(tmpList));
			}
			if (!tmpChunks.isEmpty()) {
				textChunks.remove(i);
				for (int j = 0; j < tmpChunks.size(); j++) {
					textChunks.add(i+j, tmpChunks.get(j));
				}
				// Skips past the inserted pieces so they are not split again.
				i += tmpChunks.size() - 1;
			}
		}
	}

	/**
	 * Returns 0 for a chunk with no elements, which makes every font-scaled threshold 0.
	 */
	private static double averageOfFontSize(TextChunk textChunk) {
		return textChunk.getTextElements().stream()
				.mapToDouble(TextElement::getFontSize)
				.average()
				.orElse(0);
	}

}
