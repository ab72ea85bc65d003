/*
 * Decides whether a region of a PDF page holds a ruled table. isTableWithLine extracts merged
 * horizontal and vertical rulings for the region, then runs a chain of tests on line layout, cell
 * coverage and text alignment; each failed test returns false at once, and true comes only from an
 * early acceptance or from passing every test. Cells come from tabula's
 * SpreadsheetExtractionAlgorithm, and the last stage hands them with the region's text chunks to
 * one of two private checks that look for cells holding several separated text blocks. The gap
 * counter getBigDistanceTextElementsCount is shared by both checks and is also public.
 */
package com.valtavel.table.engine.pdf.v1.util;

import com.valtavel.table.engine.pdf.common.extractor.CommonExtractor;
import com.valtavel.table.engine.pdf.common.model.ExtractConfig;
import com.valtavel.table.engine.pdf.common.util.LiuShuiUtil;
import com.valtavel.table.engine.pdf.common.util.TextElementUtil;
import com.valtavel.table.engine.pdf.v1.extraction.LatticeExtractor;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;

import technology.tabula.Cell;
import technology.tabula.Line;
import technology.tabula.Page;
import technology.tabula.Pair;
import technology.tabula.Rectangle;
import technology.tabula.Ruling;
import technology.tabula.TextChunk;
import technology.tabula.extractors.SpreadsheetExtractionAlgorithm;

public final class PageUtil {
	/**
	 * When roiLineMap is given, the extracted line pair is stored for roi before any later test
	 * can reject the region, so the caller gets the lines even on a false result. Any IOException
	 * from text or line extraction makes the result false.
	 */
	public static boolean isTableWithLine(final ExtractConfig config, final PDDocument pdDocument, final Rectangle roi,
                                          final Page page, final Map<Rectangle, Pair<List<Ruling>, List<Ruling>>> roiLineMap,
                                          final List<TextChunk> roiChunks, Map<Integer, BufferedImage> bufferedImages,
                                          final boolean return_directly) {
        Page roiPage = page.getArea(roi);
        try {
            // A region with no text is never a table, and returning here skips the line
            // extraction.
            if (roiPage.getText().isEmpty()) {
                return false;
            }
            // 表格线抽取,抽取合并后的横纵线
            Pair<List<Ruling>, List<Ruling>> linesPair = LatticeExtractor.extractHVLines(config, pdDocument, page, roi, bufferedImages, return_directly);
            if (linesPair == null) {
                return false;
            }
            if (roiLineMap != null) {
                roiLineMap.put(roi, linesPair);
            }
            List<Ruling> horizontalRulings = linesPair.getLeft();
            List<Ruling> verticalRulings = linesPair.getRight();
            if (horizontalRulings.size() == 0 || verticalRulings.size() == 0) {
                return false;
            }
            // In liushui mode the line pair is passed to LiuShuiUtil first, so the two-line
            // minimum below is checked after that call.
            if (config.isLiushui()) {
                LiuShuiUtil.liushuiResizeLine(linesPair);
            }

            if (horizontalRulings.size() < 2 || verticalRulings.size() < 2) {
                return false;
            }
            boolean isNumTable = TextChunkUtil.isNumTable(roiChunks);
            int longHLinesCount = 0;
            int longVLinesCount = 0;

            int count = 0;
            int count0 = 0;

            // Spans from the first to the last horizontal by top in their current order; the list
            // is only sorted further down, so this uses the order extraction returned.
            float maxHeight = horizontalRulings.get(horizontalRulings.size() - 1).getTop() - horizontalRulings.get(0).getTop();

            // 有很多竖线但线不一样长为文本表且线太多不是表,或竖线太多不是表
            if (verticalRulings.size() > 2) {
                boolean allSameX = true;
                float tempX = -1;
                // Only interior verticals are scanned. A line is partial (count0) when it starts
                // over 5 below the top ruling or ends over 25 above the bottom ruling, and short
                // (count) when it is also over 25 tall but under 80% of maxHeight.
                for (int i = 1; i < verticalRulings.size() - 1; i++) {
                    if (horizontalRulings.get(0).getTop() - verticalRulings.get(i).getTop() > 5 ||
                            horizontalRulings.get(horizontalRulings.size() - 1).getBottom() - verticalRulings.get(i).getBottom() > 25) {
                        count0++;
                        if (verticalRulings.get(i).getHeight() > 25 && verticalRulings.get(i).getHeight() / maxHeight < 0.8) {
                            count++;
                        }
                    }

                    // tempX stays fixed to the first interior line's left. Each later line within
                    // 5 of it is taken as the same line and lowers count, even if it was not
                    // counted as short, so count can go below zero.
                    if (tempX == -1) {
                        tempX = verticalRulings.get(i).getLeft();
                    } else {
                        if (Math.abs(tempX - verticalRulings.get(i).getLeft()) > 5) {
                            allSameX = false;
                        } else {
                            //如果线的X坐标相近，则按重合为一根线处理
                            count--;
                        }
                    }
                }

                // With three verticals there is one interior line, so the same-x test proves
                // nothing and is turned off.
                if (verticalRulings.size() == 3) {
                    allSameX = false;
                }

                if (!allSameX) {
                    // Because && binds tighter than ||, the size part reduces to fewer than 8
                    // verticals. Example: 5 verticals with count 3 gives 5-3=2<4, count>2 and 5<8,
                    // so the region is rejected.
                    if ((verticalRulings.size() - count < 4 && count > 2 && (!isNumTable && verticalRulings.size() < 6 || verticalRulings.size() < 8))
                    ) {
                        return false;
                    }
                }
            }


            if (horizontalRulings.size() < 3) {//横线不足3条时，只有两条横线且相距较近才继续判断
                // Only exactly two lines less than 30 apart in either order are allowed here.
                if (horizontalRulings.size() != 2 || !(Math.abs(horizontalRulings.get(0).getTop() - horizontalRulings.get(1).getTop()) < 30)) {
                    return false;
                }
            }
            // Long verticals are all verticals minus the partial interior ones; count0 is then
            // reused for horizontals.
            longVLinesCount = verticalRulings.size() - count0;
            count0 = 0;
            int count2 = 0;
            int count3 = 0;
            float lastY = 0;
            // The sort is in place, so the list stored in roiLineMap and every later use here see
            // horizontals ordered by top.
            horizontalRulings.sort(Comparator.comparing(Ruling::getTop));
            // 有很多横单线文本表，X坐标差距非常大,横线太多不是表
            if (horizontalRulings.size() > 2) {
                // An interior horizontal is partial when it starts over 5 right of the first
                // vertical, or ends over 5 before the last vertical's x. Left-short lines within 5
                // of the previous partial line's top are merged by lowering count2, and count3
                // counts left-short lines that start a new y.
                for (int i = 1; i < horizontalRulings.size() - 1; i++) {
                    if (horizontalRulings.get(i).getLeft() - verticalRulings.get(0).getLeft() > 5) {
                        count0++;
                        if (Math.abs(horizontalRulings.get(i).getTop() - lastY) < 5) {
                            //如果线的Y坐标相近，则按重合为一根线处理
                            count2--;
                        } else {
                            count2++;
                            count3++;
                        }
                        lastY = horizontalRulings.get(i).getTop();
                    } else if (verticalRulings.get(verticalRulings.size() - 1).getLeft() - horizontalRulings.get(i).getRight() > 5) {
                        count0++;
                        count2++;
                        lastY = horizontalRulings.get(i).getTop();
                    }
                }
                // Only interior lines can add to count2, so the ratio needs at least 7 horizontals
                // to pass 0.7. Example: 8 horizontals with 6 left-short interior lines at distinct
                // tops give 6/8=0.75 with count2 6 < 15, so the region is rejected.
                if (count2 / (float) horizontalRulings.size() > 0.7 && count2 < 15) {
                    return false;
                }
            }
            // Long horizontals include the two outer lines, which the loop never counts as
            // partial.
            longHLinesCount = horizontalRulings.size() - count0;
            if (count > 0 && count2 > 0 && (horizontalRulings.size() - 2) == count2 && (verticalRulings.size() - 2) == count) {
                //横线和竖线都是一侧散乱时返回
                return false;
            }
            // A numeric region is rejected when every interior horizontal is left-short at its own
            // y and there are fewer than 5 verticals.
            if (isNumTable && (count3 > 0 && count3 + 2 == horizontalRulings.size()) && verticalRulings.size() < 5){
                return false;
            }
            // 无法构成表,通过线是否能拼接成格子
            List<Cell> cells = SpreadsheetExtractionAlgorithm.findCells(horizontalRulings, verticalRulings);
            if (isNumTable) {
                Collection<List<Cell>> values = cells.stream().collect(Collectors.groupingBy(Rectangle::getLeft)).values();
                if (values.size() == 1) {
                    //表格只有一列且是数字表时返回
                    return false;
                }
            }

            // Outside liushui mode, cells must cover at least two thirds of the text bounds area.
            // Example: text bounds of 300 and cells totalling 150 fall under 200 and are rejected.
            float cellArea = cells.stream().map(Rectangle::getArea).reduce(Float::sum).orElse(0F);
            float area = roiPage.getTextBounds().getArea();
            if (cellArea < area * 2 / 3 && !config.isLiushui()) {
                return false;
            }
            // For numeric regions with more than 10 chunks, any single cell over 40% of the text
            // bounds area rejects the region.
            if (isNumTable && roiChunks.size() > 10 && !config.isLiushui()) {
                for (Cell cell : cells) {
                    if (cell.getArea() > area * 0.40) {
                        return false;
                    }
                }
            }

            // These early acceptances skip the text alignment and per-cell checks below; a liushui
            // region with 25 or fewer cells falls through to them.
            if (config.isLiushui()) {
                //流水表格子数超过25时直接认为是表
                if (cells.size() > 25) {
                    return true;
                }
            } else if (cells.size() > 30 && longVLinesCount > 5 && longHLinesCount > 5) {
                //格子和长线都足够多时认为是表
                return true;
            }

            //检查文本每行左右有太多不对齐现象。
            List<TextChunk> chunks = new ArrayList<>();
            // The chunks are copied into a new list, so grouping works on that list rather than on
            // the caller's roiChunks.
            chunks.addAll(roiChunks);
            List<Line> lines = TextChunk.groupByLines(chunks);
            CommonExtractor.mergeLines(lines);//合并行

            if (lines.size()>0) {
                count0 = 0;
                // Horizontals are sorted by now, so this is the topmost ruling; more than one
                // merged text line above it rejects the region.
                Ruling ruling = horizontalRulings.get(0);
                for (Line line : lines) {
                    if (line.getTop() < ruling.getTop()) {
                        count0++;
                    }
                }
                if (count0>1) {
                    return false;
                }

                count0 = 0;
                // When the first line lies above the top ruling, more than one gap over 10 between
                // its adjacent chunks rejects the region.
                if (lines.get(0).getTop() < horizontalRulings.get(0).getTop()) {
                    Line line = lines.get(0);
                    for (int i = 0; i < line.getTextElements().size()-1; i++) {
                        TextChunk c = line.getTextElements().get(i);
                        TextChunk c1 = line.getTextElements().get(i+1);
                        if (c1.getLeft() - c.getRight()>10) {
                            count0++;
                        }
                    }
                }
                if (count0>1) {
                    return false;
                }
            }

            if (cells.isEmpty()) {
                return false;
            }


            // 无法构成表,通过线是否能拼接成格子
            if ((horizontalRulings.size() - cells.size()) >= 2 || verticalRulings.size() - cells.size() >= 2) {
                return false;
            }

            // Text and numeric regions use different per-cell tests, and either one returning true
            // rejects the region.
            if (!isNumTable) {
                // 是文本表时
                return !textTableIsOneCellMultiColumn(cells, roiChunks);
            }
            return !isOneCellMultiColumn(cells, roiChunks, verticalRulings);
        } catch (IOException ignore) {
        }
        return false;
    }

	/**
	 * 识别文本表时，如果是一个格子太多同位文本，则不是表
	 */
	private static boolean textTableIsOneCellMultiColumn(List<Cell> cells, List<TextChunk> textChunks) {
		// Each chunk is wrapped with a counter that rises each time a cell takes it, so one chunk
		// can be taken by several cells. Returns true as soon as one cell holds lines more than 20
		// apart vertically, or a line with more than one horizontal gap over 20. An empty cell
		// list gives false.
		List<TextChunkWrapper> textChunkWrappers = textChunks.stream().map(TextChunkWrapper::new).collect(Collectors.toList());
		for (Cell cell : cells) {
			// 丢弃极小的格子
			if (cell.getWidth() <= 2 || cell.getHeight() <= 2) {
				continue;
			}
			List<TextChunk> tmpChunks = new ArrayList<>();
			// 丢弃过窄的无效格子
			if (cell.getWidth() <= 10) {
				continue;
			}
			for (int i = 0; i < textChunkWrappers.size(); i++) {
				TextChunkWrapper textChunkWrapper = textChunkWrappers.get(i);
				double hRatio = TextElementUtil.horizontalTextOverlapRatio(cell, textChunkWrapper.textChunk);
				double vRatio = TextElementUtil.verticalTextOverlapRatio(cell, textChunkWrapper.textChunk);
				// 文本的底部要超出格子顶部0.5个文本高度以上,并且文本与格子的横纵重叠比例都不低于0.5
				if (textChunkWrapper.textChunk.getBottom() - cell.getTop() > textChunkWrapper.textChunk.getHeight() * 0.5 &&
						hRatio >= 0.5 && vRatio >= 0.5) {
					boolean ignore = false;
					// A chunk that overlaps an already taken chunk by more than half on both axes
					// is treated as the same text and skipped.
					for (TextChunk chunk : tmpChunks) {
						float f1 = CommonExtractor.segmentOverlapRatio(chunk.getTop(), chunk.getBottom(), textChunkWrapper.textChunk.getTop(), textChunkWrapper.textChunk.getBottom());
						float f2 = CommonExtractor.segmentOverlapRatio(chunk.getLeft(), chunk.getRight(), textChunkWrapper.textChunk.getLeft(), textChunkWrapper.textChunk.getRight());
						if (f1 > 0.5 && f2 > 0.5) {
							ignore = true;
							break;
						}
					}

					if (!ignore) {
						tmpChunks.add(textChunkWrapper.textChunk);
						textChunkWrapper.count++;
					}

				}
			}

			if (tmpChunks.isEmpty()) {
				continue;
			}
			// 排序
			tmpChunks.sort(Rectangle::compareTo);
			List<Line> lines = TextChunk.groupByLines(tmpChunks);
			
			for (int i = 0; i < lines.size() - 1; i++) {
				Line currentLine = lines.get(i);
				Line nextLine = lines.get(i + 1);
				// 分行
				if (nextLine.getTop() - currentLine.getBottom() > 20) {
					return true;
				}
			}
			
			for (Line line : lines) {
				// Example with threshold 20: chunks spanning 0-10, 35-50 and 75-90 give gaps of 25
				// and 25, a count of 2, so the cell is multi-column.
				if (getBigDistanceTextElementsCount(line, 20) > 1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 如果是一个格子太多同位文本，则不是表
	 */
	private static boolean isOneCellMultiColumn(List<Cell> cells, List<TextChunk> textChunks, List<Ruling> vlines) {
        // Unlike the text variant, count and chunksCellCount add up over all cells and are never
        // reset, while the numeric counters further down are per cell. Returns true, meaning not a
        // table, when one cell trips a test or when no cell of usable size holds any text.
        List<TextChunkWrapper> textChunkWrappers = textChunks.stream().map(TextChunkWrapper::new).collect(Collectors.toList());
        int count = 0;
        int chunksCellCount = 0;
        boolean noTextInCell = true;//是否所有格子都没有文本。
        for (Cell cell : cells) {
            //丢弃极小的格子
            if (cell.getWidth() <= 2 || cell.getHeight() <= 2) {
                continue;
            }
            List<TextChunk> tmpChunks = new ArrayList<>();
            //丢弃过窄的无效格子
            if (cell.getWidth() <= 10) {
                continue;
            }
            for (int i = 0; i < textChunkWrappers.size(); i++) {
                TextChunkWrapper textChunkWrapper = textChunkWrappers.get(i);
                double hRatio = TextElementUtil.horizontalTextOverlapRatio(cell, textChunkWrapper.textChunk);
                double vRatio = TextElementUtil.verticalTextOverlapRatio(cell, textChunkWrapper.textChunk);
                //文本的底部要超出格子顶部0.5个文本高度以上,并且文本与格子的横纵重叠比例都不低于0.5
                if (textChunkWrapper.textChunk.getBottom() - cell.getTop() > textChunkWrapper.textChunk.getHeight() * 0.5 &&
                        hRatio >= 0.5 && vRatio >= 0.5) {
                    boolean ignore = false;
                    for (TextChunk chunk : tmpChunks) {
                        float f1 = CommonExtractor.segmentOverlapRatio(chunk.getTop(), chunk.getBottom(), textChunkWrapper.textChunk.getTop(), textChunkWrapper.textChunk.getBottom());
                        float f2 = CommonExtractor.segmentOverlapRatio(chunk.getLeft(), chunk.getRight(), textChunkWrapper.textChunk.getLeft(), textChunkWrapper.textChunk.getRight());
                        if (f1 > 0.5 && f2 > 0.5) {
                            ignore = true;
                            break;
                        }
                    }

                    if (!ignore) {
                        tmpChunks.add(textChunkWrapper.textChunk);
                        textChunkWrapper.count++;
                    }

                }
            }

            if (tmpChunks.isEmpty()) {
                continue;
            }
            noTextInCell = false;
            //相关定义
            Pattern pattern = Pattern.compile("[0-9\\,\\%,\\.\\~(\\)\\-]{1,}");
            Pattern pattern1 = Pattern.compile(".*[\\.\\,]{1,1}");
            // Example: with 6 or fewer verticals, a cell holding "12" and "34" 5 apart returns
            // true; "1," followed by "234" does not, because the first ends in a comma.
            if (tmpChunks.size()==2&&vlines.size()<=6) {
                //2个文本块都为数字，且左文本块末尾不是点和逗，同位有距离，
                String str1 = tmpChunks.get(0).getText();
                String str2 = tmpChunks.get(1).getText();
                Matcher m1 = pattern.matcher(str1);
                Matcher m2 = pattern.matcher(str2);
                if (m1.matches() && m2.matches()) {
                    m1 = pattern1.matcher(str1);
                    if (!m1.matches()) {
                        if (tmpChunks.get(1).getLeft() - tmpChunks.get(0).getRight() > 2) {
                            return true;
                        }
                    }
                }
            }

            //排序
            tmpChunks.sort(Rectangle::compareTo);
            List<Line> lines = TextChunk.groupByLines(tmpChunks);
            int numVCount = 0;
            int qianFenCount = 0;
            int dotCount = 0;
            int numCount2 = 0;
            Matcher m;
            Pattern pattern2 = Pattern.compile("[\\.\\%\\(\\-]");
            //检查是否分行了
            if (lines.size() > 1) {
                for (Line line : lines) {
                    if (line.getTextElements().size() == 1) {
                        String text = line.getTextElements().get(0).getText();
                        m = pattern.matcher(text);
                        if (m.matches()) {
                            m = pattern2.matcher(text);
                            if (m.find()) {
                                numVCount++;
                            }
                            if (text.length() < 4) {
                                numCount2++;
                            }
                        }
                    }
                }
                if (numVCount > 1 || numCount2 > 1) {
                    return true;
                }
                for (int i = 0; i < lines.size() - 1; i++) {
                    Line currentLine = lines.get(i);
                    Line nextLine = lines.get(i + 1);
                    //分行
                    if (nextLine.getTop() - currentLine.getBottom() > 20) {
                        return true;
                    }
                }
            }

            // The counters are reset so the per-line scan below counts only lines whose first
            // chunk is numeric.
            numVCount = 0;
            qianFenCount = 0;
            dotCount = 0;

            for (Line line : lines) {
                // count is never reset, so four lines across all cells, each with at least three
                // multi-element chunks, return true.
                if (get2MoreTextElementsCount(line)>=3) {
                    count++;
                    if (count>=4) {
                        return true;
                    }
                }
                if (line.getTextElements().size()>1){
                    if (get2MoreTextElementsCount(line)>1 && line.getTextElements().get(1).getLeft() - line.getTextElements().get(0).getRight() > 10) {
                        //左右距离大于10
                        return true;
                    }
                    if (get2MoreNumElementsCount(line)>2) {
                        return true;
                    }
                    if (getBigDistanceTextElementsCount(line, 10) > 2) {
                        return true;
                    }
                    if (getBigDistanceTextElementsCount(line, 10) > 0) {
                        chunksCellCount++;
                    }
                    // cells.size() includes the tiny and narrow cells skipped above. Example: 10
                    // cells and 4 lines with a gap over 10 give 0.4 > 0.3 and return true.
                    if ((((float)chunksCellCount/cells.size() > 0.3)) || (chunksCellCount>10&&(float)chunksCellCount/cells.size() > 0.1)) {
                        return true;
                    }
                }
                
                if (line.getTextElements().size()>0) {
                    String text = line.getTextElements().get(0).getText();
                    m = pattern.matcher(text);
                    if (m.matches()) {
                        numVCount++;
                        if (text.indexOf(".")!=-1) {
                            dotCount++;
                        }
                        // Counts thousands separators, the comma the numeric pattern allows.
                        if (text.indexOf(",")!=-1) {
                            qianFenCount++;
                        }
                        // Because && binds tighter than ||, two lines in one cell that start with
                        // a number containing a period return true on their own.
                        if (numVCount >= 3 && qianFenCount>1 || dotCount>1) {
                            return true;
                        }
                    }
                }
            }
        }
        if (noTextInCell) {
            return true;
        }

        return false;
    }
/**
 * Counts numeric chunks in a line, and returns 0 if any checked chunk contains 年, 月 or 日. Every
 * chunk adds to numCount, but a chunk starting less than 2 after the previous chunk's right is
 * skipped for the date and period/percent checks. Example: chunks "1.5%" and "ab.c" give numCount
 * 1 and charCount 2, so the result is raised to 3 and the caller's >2 test passes.
 */
private static int get2MoreNumElementsCount(Line line) {
        int numCount = 0;
        int charCount = 0;
        // Same character class as the cell-level pattern, but without the tilde.
        Pattern pattern = Pattern.compile("[0-9\\,\\%,\\.(\\)\\-]{1,}");
        // lastRight starts at 0, so a first chunk whose left lies between 0 and 2 is also treated
        // as adjacent.
        float lastRight = 0;
        for (TextChunk c : line.getTextElements()) {
            String text = c.getText();
            Matcher m = pattern.matcher(text);
            if (m.matches()) {
                numCount++;
            }

            //与前一文本块紧挨时跳过
            float tmpV = c.getLeft() - lastRight;
            if (tmpV > 0 && tmpV < 2) {
                lastRight = c.getRight();
                continue;
            }

            lastRight = c.getRight();

            if (text.indexOf("年")!=-1 || text.indexOf("月")!=-1 || text.indexOf("日")!=-1) {
                //日期忽略
                return 0;
            }
            if (text.indexOf('.')!=-1 || text.indexOf('%')!=-1) {
                charCount++;
            }
        }
        if (charCount>=2 && numCount<=2) {
            numCount = 3;
        }
        return numCount;
    }



/**
 * Counts the chunks in the line that hold more than two text elements.
 */
private static int get2MoreTextElementsCount(Line line) {
        int count = 0;
        for (TextChunk c : line.getTextElements()) {
            if (c.getTextElements().size()>2) {
                count++;
            }
        }
        return count;
    }

	/**
	 * 统计行内相邻文本间距超过阈值的个数
	 */
	public static int getBigDistanceTextElementsCount(Line line, float threshold) {
		// The first chunk is compared with itself, giving minus its width, so it never counts for
		// a non-negative threshold. Example with threshold 10: chunks at 0-10, 25-40 and 42-50
		// give gaps of 15 and 2, so the count is 1.
		int count = 0;
		TextChunk lastChunk = null;
		for (TextChunk c : line.getTextElements()) {
			if (lastChunk == null) {
				lastChunk = c;
			}
			if (c.getLeft() - lastChunk.getRight() > threshold) {
				count++;
			}
			lastChunk = c;
		}
		return count;
	}

	/**
	 * Throwing as well as being private also blocks creation through reflection.
	 */
	private PageUtil() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

	/**
	 * Pairs a chunk with the number of cells that took it during one check; each call builds a
	 * fresh set of wrappers.
	 */
	private static class TextChunkWrapper {
		public TextChunkWrapper(TextChunk textChunk) {
			this.textChunk = textChunk;
		}

		public TextChunk textChunk;
		public int count;
	}


}
