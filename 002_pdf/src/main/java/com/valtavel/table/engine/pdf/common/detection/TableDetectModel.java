/*
 * Holds the two integer-array lists parsed from the detection service's reply.
 */
package com.valtavel.table.engine.pdf.common.detection;

import java.util.List;

import lombok.Data;

@Data
public class TableDetectModel {
	private List<int[]> boarded;
	private List<int[]> boardLess;
}
