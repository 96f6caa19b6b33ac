/*
 * Checks that EnhancedCellRangeAddress gives a region's first cell in A1 notation and counts spans
 * inclusively, with a span of 0 when the region covers a single row or column.
 */
package org.apache.poi.hssf.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnhancedCellRangeAddressTest {

	@Test
	public void firstCellReferenceAndInclusiveSpans() {
		// Zero-based rows 2 to 4 and columns 1 to 3 start at B3, and each span is 4 - 2 + 1 = 3.
		EnhancedCellRangeAddress region = new EnhancedCellRangeAddress(2, 4, 1, 3);
		assertEquals("B3", region.getFirstCellRef());
		assertEquals(3, region.getRowspan());
		assertEquals(3, region.getColspan());
	}

	@Test
	public void singleRowOrColumnSpansZero() {
		// Column 27 is AB; the single row gives rowspan 0 while columns 27 to 28 give colspan 2.
		EnhancedCellRangeAddress oneRow = new EnhancedCellRangeAddress(0, 0, 27, 28);
		assertEquals("AB1", oneRow.getFirstCellRef());
		assertEquals(0, oneRow.getRowspan());
		assertEquals(2, oneRow.getColspan());
		EnhancedCellRangeAddress oneColumn = new EnhancedCellRangeAddress(3, 5, 2, 2);
		assertEquals(3, oneColumn.getRowspan());
		assertEquals(0, oneColumn.getColspan());
	}
}
