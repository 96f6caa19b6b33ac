/*
 * Extends a cell range with the first cell's reference string and its column and row spans,
 * storing a span of one or a negative span as zero.
 */
package org.apache.poi.hssf.util;

public class EnhancedCellRangeAddress extends CellRangeAddress{
	private String firstCellRef;
	private int colspan = 0;
	private int rowspan = 0;
	public EnhancedCellRangeAddress(int firstRow, int lastRow, int firstCol, int lastCol) {
		super(firstRow, lastRow, firstCol, lastCol);
		CellReference cellRef = new CellReference(firstRow, firstCol);
		String [] cellRefPart = cellRef.getCellRefParts();
		this.setFirstCellRef(cellRefPart [2]+cellRefPart[1]);		
		// Bounds are inclusive, so columns 1 to 3 give a span of 3.
		this.setColspan(lastCol - firstCol + 1);
		this.setRowspan(lastRow - firstRow + 1);
		// A single column (firstCol equal to lastCol gives 1) or reversed bounds both end up as 0.
		if(this.colspan == 1||this.colspan < 0 ) this.colspan = 0;
		if(this.rowspan == 1||this.rowspan < 0) this.rowspan = 0;
	}
	public String getFirstCellRef() {
		return firstCellRef;
	}
	private void setFirstCellRef(String firstCellRef) {
		this.firstCellRef = firstCellRef;
	}
	public int getColspan() {
		return colspan;
	}
	private void setColspan(int colspan) {
		this.colspan = colspan;
	}
	public int getRowspan() {
		return rowspan;
	}
	private void setRowspan(int rowspan) {
		this.rowspan = rowspan;
	}
}
