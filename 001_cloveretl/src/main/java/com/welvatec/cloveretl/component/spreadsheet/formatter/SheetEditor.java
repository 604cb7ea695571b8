package com.welvatec.cloveretl.component.spreadsheet.formatter;

import com.welvatec.cloveretl.component.spreadsheet.parser.XLSMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 *  utility wrapper around POI {@link org.apache.poi.ss.usermodel.Sheet}
 *  Translates rows and cells from logical labels to indices according to 
 *  {@link OrientationMapper}
 *  Adds helper functions for copying and swapping cells and rows
 */
public final class SheetEditor {

	private final Sheet sheet;

	/** First row used for rendering output records. */
	private int startRow;
	/** Row where cell values are set by default. */
	private int currentRow;

	/**
	 * MIN_VALUE marks maxRowIndex as not yet computed. -1 means it was computed and no cells were
	 * found, and that result is cached too.
	 */
	final int unsetIndex = Integer.MIN_VALUE;
	final int noneIndex = -1;
	/**
	 * Maximum index of column that has a cell used.
	 */
	private int maxRowIndex = unsetIndex;
	/**
	 * Maximum index of cell used in each row or -1 when no cells are used
	 */
	private Map<Integer, Integer> lastCellByRow = new HashMap<Integer, Integer>();

	/** Layout info for header, pairs, and footer. Used for inserting blocks. */
	private XLSMapping mapping;
	private LayoutInfo layout;
	/** Helper for mapping logical indices (row, column) to sheet physical indices.*/
	private OrientationMapper positioner;
	
	private boolean autoSize;

	/**
	 * Creates a new instance.
	 * 
	 * @param xssfSheet Sheet this editor is created for.
	 */
	public SheetEditor(Sheet xssfSheet, XLSMapping configuration, LayoutInfo layoutInfo, int startRow, int currentRow, boolean autoSize) {
		sheet = xssfSheet;
		this.startRow = startRow;
		this.currentRow = currentRow;
		positioner = new OrientationMapper(configuration.getOrientation());
		mapping = configuration;
		layout = layoutInfo;
		this.autoSize = autoSize;
	}

	/**
	 * Removes area right after the current row or column according to the orientation
	 */
	public void removeBlockAfterCurrent() {
		if (mapping.getOrientation() == XLSMapping.ROW_ORIENTATION) {
			// A negative size shrinks the sheet. For example, with step 3 and current index 5,
			// everything from index 9 on moves back by 3 to start at 6.
			insertRows(getCurrentRow() + 1, -mapping.getStep());
		} else {
			insertColumns(getCurrentRow() + 1, -mapping.getStep());
		}
	}

	/**
	 * finds cell defined by row, cell
	 */
	Cell findExistingCell(int row, int cell) {
		// Never creates anything; returns null when the row or the cell is missing.
		Row r = sheet.getRow(row);
		if (r == null)
			return null;
		return r.getCell(cell);
	}

	/**
	 * Returns cell in a given situation and orientation.
	 * 
	 * @param row Row index in situation.
	 * @param field Column index in situation.
	 * @return Cell or {@code null}, if the cell doesn't exist.
	 */
	public Cell getCell(int row, int field) {
		return findExistingCell(positioner.rowIndex(row, field),
				positioner.columnIndex(row, field));
	}

	public String getSheetName() {
		return sheet.getSheetName();
	}

	public void removeMergedRegion(int index) {
		sheet.removeMergedRegion(index);
	}

	public int addMergedRegion(CellRangeAddress cr) {
		return sheet.addMergedRegion(cr);
	}

	public CellRangeAddress getMergedRegion(int index) {
		return sheet.getMergedRegion(index);
	}

	public int getMergedRegionCount() {
		return sheet.getNumMergedRegions();
	}

	/**
	 * Shifts block of rows [startRow, endRow] inclusive by amount
	 * amount may be negative to shift rows upwards
	 */
	public void shiftRows(int startRow, int endRow, int n) {
		sheet.shiftRows(startRow, endRow, n);
	}

	public Row createRow(int row) {
		return sheet.createRow(row);
	}
	
	public Row getRow(int rownum) {
		return sheet.getRow(rownum);
	}

	public void removeRow(Row row) {
		sheet.removeRow(row);
	}
  
	public int getStartRow() {
		return startRow;
	}
  
	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	public int getCurrentRow() {
		return currentRow;
	}

	public void setCurrentRow(int currentRow) {
		this.currentRow = currentRow;
	}

	private void removeCellAt(int row, int col) {
		Row r = getRow(row);
		if (r != null) {
			Cell cell = r.getCell(col);
			if (cell != null)
				r.removeCell(cell);
		}
		if (r != null) {
			int last = col - 1;
			while (last >= 0 && r.getCell(last) == null)
				last--;
			setLastCellIndex(r, last);
		}
	}
	
	private Cell ensureCellAt(int row, int col) {
		Row r = getRow(row);
		if (r == null)
			r = createRow(row);
		Cell cell = r.getCell(col);
		if (cell == null)
			cell = createCellInRow(r, col);
		return cell;
	}

	/**
	 * Returns cell in a given situation and orientation. Creates one if the cell
	 * doesn't exist.
	 * 
	 * @param row Row index in situation.
	 * @param field Column index in situation.
	 * @return Cell in the edited sheet translated by orientation.
	 */
	public Cell getOrCreateCell(int row, int field) {
		return ensureCellAt(positioner.rowIndex(row, field), positioner.columnIndex(row, field));
	}

	/**
	 * Swaps cell at rowSrc, colSrc with cell at rowDst, colDst, creating missing cells.
	 */
	public void copyCell(int rowSrc, int colSrc, int rowDst, int colDst) {
		// Missing cells are created first, so swapCells always receives two cells.
		Cell cellSrc = getCell(rowSrc, colSrc);
		Cell cellDst = getCell(rowDst, colDst);
		if (cellSrc == null) {
			cellSrc = getOrCreateCell(rowSrc, colSrc);
		}
		if (cellDst == null) {
			cellDst = getOrCreateCell(rowDst, colDst);
		}
		CellUtils.swapCells(cellSrc, cellDst); //swap for appending
	}
	
	/**
	 * Copies cell value from the source to the destination or erases the
	 * destination if there is nothing to copy.
	 * 
	 * @param rowSrc Source cell row.
	 * @param fieldSrc Source cell column.
	 * @param rowDst Destination cell row.
	 * @param fieldDst Destination cell column.
	 */
	public void copyCellOrClear(int rowSrc, int fieldSrc, int rowDst,
			int fieldDst) {
		Cell cellSrc = getCell(rowSrc, fieldSrc);
		Cell cellDst = getCell(rowDst, fieldDst);
		if (cellDst == null) {
			cellDst = getOrCreateCell(rowDst, fieldDst);
		}
		if (cellSrc == null) {
			// With no source, the destination is set to an empty string rather than removed.
			cellDst.setCellValue("");
		} else {
			CellUtils.copyCell(cellSrc, cellDst);
		}
	}
	
	/**
	 * Returns the index of the last used cell in the row
	 * Note that POI method getLastCellNum() does not work for this
	 * @param r Row whose length is computed
	 * @return Index of last used cell (not used cell length)
	 */
	public int computeLastCellIndex(Row r) {
		int last;
		// POI's getLastCellNum is one past the last index. The downward scan skips that slot and
		// any trailing gaps; for example, cells at 0 and 2 give 3, which ends at 2.
		if (r.getPhysicalNumberOfCells() == 0) {
			last = -1;
		} else {
			last = r.getLastCellNum();
		}
		while (last >= 0 && r.getCell(last) == null)
			last--;
		// The result is cached per row number, and getLastCellIndex reads the cache first.
		lastCellByRow.put(r.getRowNum(), last);
		return last;
	}
	
	/**
	 * Sets last cell index
	 * @param r Row
	 * @param last Set to -1 for empty row
	 */
	public void setLastCellIndex(Row r, int last) {
		lastCellByRow.put(r.getRowNum(), last);
	}

	public int getLastCellIndex(Row r) {
		Integer val = lastCellByRow.get(r.getRowNum());
		if (val == null) {
			return computeLastCellIndex(r);
		} else {
			return val;
		}
	}

	/**
	 * Returns the maximum last cell index found in rows [0..max row num]
	 * including inserted cells.
	 * @return maximum last cell index, or -1 when no cells are used
	 */
	public int getMaxRowIndex() {
		// Computed once by scanning all rows; afterwards only setMaxRowIndex and updateRowBounds
		// change it.
		if (maxRowIndex == unsetIndex) {
			maxRowIndex = unsetIndex;
			boolean seen = false;
			for (int i = 0; i <= getLastRowIndex(); i++) {
				Row r = sheet.getRow(i);
				if (r == null)
					continue;
				if (getLastCellIndex(r) > maxRowIndex) {
					maxRowIndex = getLastCellIndex(r);
					seen = true;
				}
			}
			if (!seen)
				maxRowIndex = noneIndex;
		}
		return maxRowIndex;
	}

	public int getLastRowIndex() {
		if (sheet.getPhysicalNumberOfRows() == 0)
			return noneIndex; // POI semantics 
		return sheet.getLastRowNum(); //row[0:sheet.getLastRowNum()] might have null rows!
	}

	public int getLastIndexForOrientation(XLSMapping.SpreadsheetOrientation orientation) {
		// Row orientation measures the last row, while column orientation measures the widest
		// row's last cell index.
		return (orientation == XLSMapping.ROW_ORIENTATION) ? getLastRowIndex()
				: getMaxRowIndex();
	}

	public void setMaxRowIndex(int next) {
		maxRowIndex = next;
	}

	public Cell getOrCreateRawCell(int row, int field) {
		Row r = getRow(row);
		if (r == null)
			r = createRow(row);
		// Unlike ensureCellAt, this does not look for an existing cell at that position.
		return createCellInRow(r, field);
	}
	
	public Cell createCellInRow(Row r, int col) {
		// Bounds are updated before the cell is created, so the cached maxima include the new
		// column.
		updateRowBounds(r, col);
		Cell cell = r.createCell(col);
		cell.setCellType(Cell.CELL_TYPE_BLANK); 
		return cell;
	}

	private void updateRowBounds(Row r, int col) {
		if (col > getMaxRowIndex()) {
			setMaxRowIndex(col);
		}
		if (getLastCellIndex(r) < col) {
			setLastCellIndex(r, col);
		}
	}

	public void appendBlank(int size) {
		insertBlank(getLastIndexForOrientation(mapping.getOrientation()) + 1, size);
	}

	/**
	 * Inserts block of size empty rows or columns starting at specified index
	 * according to orientation
	 */
	public void insertBlank(int insertIndex, int size) {
		if (mapping.getOrientation() == XLSMapping.ROW_ORIENTATION) {
			createRows(insertIndex, size);
		} else {
			// In column orientation only the cached bounds are extended; rows are created, but no
			// cells.
			createCellsUpTo(insertIndex, size);
		}
	}

	/**
	 * Creates missing rows in [startRow, startRow + insertSize)
	 */
	public void createRows(int startRow, int insertSize) {
		for (int i = 0; i < insertSize; i++) {
			int currentRowNum = startRow + i;
			Row r = getRow(currentRowNum);
			if (r == null) {
				r = createRow(currentRowNum);
			}
		}
	}
	
	public void createCellsUpTo(int startCol, int insertSize) {
		for (int i = 0; i <= getLastRowIndex(); i++) {
			Row r = getRow(i);
			if (r == null) {
				r = createRow(i);
			}
			// Last column of the new block; for example, startCol 4 and size 3 give 6.
			updateRowBounds(r, startCol + insertSize - 1);
		}
	}

	/**
	 * Inserts blocks respecting orientation
	 */
	public void insertBlock(int start, int insertSize) {
		if (mapping.getOrientation() == XLSMapping.ROW_ORIENTATION) {
			insertRows(start, insertSize);
		} else {
			insertColumns(start, insertSize);
		}
		/*
		 * Copy footer layout after insert.
		 */
		int end = start + insertSize - 1;
		for (CellOffset offset : layout.getFooterOffsets()) {
			copyCellOrClear(layout.getBounds().firstColumn + offset.column, getCurrentRow()
					+ offset.row, layout.getBounds().firstColumn + offset.column, end + offset.row);
		}
	}
	
	/**
	 * Insert rows [insertIndex, inserIndex+insertSize] after insertIndex
	 */
	public void insertRows(int insertIndex, int insertSize) {
		int lastRow = getLastIndexForOrientation(mapping.getOrientation());
		// Last index of the step-sized block that starts at insertIndex.
		int newEnd = insertIndex + mapping.getStep() - 1;
		LayoutBounds layoutBounds = layout.getBounds();
		if (insertSize >= 0) { //Insert or shift rows

      /*
       * Shift rows from insertIndex on to make room for the insertion.
       */
			if (insertIndex <= lastRow) {
				// The current row moves with the shifted rows so it still points at the same
				// content.
				shiftRows(insertIndex, lastRow, insertSize);
				setCurrentRow(getCurrentRow() + insertSize);
			}
      /*
       * Ensure that all new rows and existing cells are initialized
       * because shiftRows does not create blank rows or cells.
       */
			for (int i = 0; i < insertSize; i++) {
				int idx = insertIndex + i;
				Row r = getRow(idx);
				if (r == null)
					r = createRow(idx);
				// shiftRows leaves gaps, so cells 0 through lastColumn are created for later
				// copies and formatting.
				for (int j = 0; j <= layoutBounds.lastColumn; j++) {
					createCellInRow(r, j); 
				}
			}
			/*
			 * Do horizontal shift for unmapped cells in pairs.
			 */
			if (layout.getShiftSize() < 0) {
        for (Map.Entry<Integer, ShiftInfo> shiftsEntry:layout.getShifts().entrySet()) {
          int col = layoutBounds.firstColumn + shiftsEntry.getKey();
          int from = insertIndex - 1;
          int to = newEnd + shiftsEntry.getValue().offset;
          for (int j = from ; j >= to; j--) {
					copyCell(col, j + insertSize, col, j);
				}
			}
			}
		} else {
      /*
       * Move cells back towards insertIndex; destination cells without a source are removed.
       */
			Set<Row> rowsToRemove = new HashSet<Row>(); 
			// In this branch i walks columns up to the widest row and j walks rows, as the
			// reversed arguments to getOrCreateRawCell and removeCellAt show.
			for (int i = 0; i <= getMaxRowIndex(); i++) {// rows
				Integer lastVertical = null;
				ShiftInfo info = layout.getShift(i - layout.getBounds().firstColumn); 
				if (info != null) {
					lastVertical = info.offset;
				}
				if (lastVertical == null)
					lastVertical = 0;
				int left = positioner.startIndex(0, newEnd + lastVertical);
				for (int j = left; j <= lastRow; j++) { 
					Cell srcCell = getCell(i, j);
					Cell dstCell = getCell(i, j + insertSize);
					if (srcCell == null) {
						if (dstCell != null) {
							removeCellAt(j + insertSize, i);
						}
						continue;
					}
					if (dstCell == null) { 
						dstCell = getOrCreateRawCell(j + insertSize, i);
					}
					CellUtils.copyCell(srcCell, dstCell);
				}
				/*
				 * Remove cells left beyond the shrunk area and collect rows that became empty
				 */
				for (int j = lastRow + insertSize + 1; j <= lastRow; j++) {
					removeCellAt(j, i);
					Row r = getRow(j);
					if (r != null && (getLastCellIndex(r) == noneIndex)) {
						rowsToRemove.add(r); 
					}
				}
			}
			// Regions are moved before emptied rows are removed.
			shiftMergedRegions(insertIndex, insertSize);
			// Rows are removed only after every column has been processed, so the loop above never
			// meets a removed row.
			for (Row r : rowsToRemove) {
				removeRow(r); 
			}
		}
	}


	/**
	 * Inserts blank columns insertIndex to insertIndex + insertSize starting from insertIndex
	 * Works for negative insertSize too.
	 */
	public void insertColumns(int insertIndex, int insertSize) {
		int newEnd = insertIndex + mapping.getStep() - 1;
		for (int i = 0; i <= getLastRowIndex(); i++) {
			Row r = getRow(i);
			if (r == null)
				r = createRow(i);
			int lastCellNum = getLastCellIndex(r);
			// fill to required length
			if (lastCellNum < newEnd && insertSize > 0) {
				for (int j = lastCellNum + 1; j <= newEnd; j++)
					createCellInRow(r, j);
				lastCellNum = getLastCellIndex(r);
			}
			Integer lastVertical = null;
			ShiftInfo info = layout.getShift(i - layout.getBounds().firstColumn);
			if (info != null) {
				lastVertical = info.offset;
			}
			if (lastVertical == null)
				lastVertical = 0;
			int left = positioner.startIndex(0, newEnd + lastVertical);
			if (insertSize > 0) {
				// Right to left, so a cell is moved before anything is written onto its position.
				for (int j = lastCellNum; j >= left; j--) {
					moveCellInRow(r, j, j + insertSize);
				}
			} else {
				//move from left to right
				for (int j = left; j <= lastCellNum; j++) {
					copyCellInRow(r, j, j + insertSize);
				}
				// Clears the vacated tail; for example, last index 10 and size -2 clear cells 9
				// and 10.
				for (int j = lastCellNum + insertSize + 1; j <= lastCellNum; j++) {
					removeCellAt(i, j);
				}
			}
		}
		shiftMergedRegions(insertIndex, insertSize);
		setCurrentRow(getCurrentRow() + insertSize);
	}

	/**
	 * Shifts all merged regions >=insertIndex according to the mapping orientation
	 * @param insertIndex Starting index to shift
	 * @param insertSize Shift amount
	 */
	private void shiftMergedRegions(int insertIndex, final int insertSize) {
		List<Integer> toRemove = new ArrayList<Integer>();
		List<CellRangeAddress> toAdd = new ArrayList<CellRangeAddress>();
		// Changes are collected first, because removing a region while iterating would shift the
		// later indices.
		for (int m = 0; m < getMergedRegionCount(); m++) {
			CellRangeAddress merged = getMergedRegion(m);
			if (mapping.getOrientation() == XLSMapping.ROW_ORIENTATION) {
				// A region ending at or after insertIndex is moved whole, even when it starts
				// before it; it is not stretched.
				if (merged.getLastRow() >= insertIndex) {
					toRemove.add(m);
					CellRangeAddress newMerge = new CellRangeAddress(
							merged.getFirstRow() + insertSize, merged.getLastRow()
									+ insertSize, merged.getFirstColumn(),
							merged.getLastColumn());
					toAdd.add(newMerge);
				}
			} else {
				/* 
				 * COLUMNS 
				 */
				if (merged.getLastColumn() >= insertIndex) {
					// use insertIndex the original start range
					toRemove.add(m);
					CellRangeAddress newMerge = new CellRangeAddress(merged.getFirstRow(),
							merged.getLastRow(), merged.getFirstColumn() + insertSize, merged.getLastColumn()
									+ insertSize);
					toAdd.add(newMerge);
				}
			}
		}
		// remove from the highest index so that the remaining indices stay valid
		for (int n = toRemove.size() - 1; n >= 0; n--) {
			removeMergedRegion(toRemove.get(n));
		}
		for (CellRangeAddress addr : toAdd) {
			addMergedRegion(addr);
		}
	}

	public void moveCellInRow(Row r, int from, int to) {
		Cell src = r.getCell(from);
		Cell dst = r.getCell(to);
		if (src == null) {
			if (dst != null) {
				// An empty source with an existing destination moves the destination's content to
				// from, which mirrors a swap with an empty cell.
				copyCellInRow(r, to, from);//dst to src
				r.removeCell(dst);
			}
		} else if (dst == null) {
			if (src != null) {
				copyCellInRow(r, from, to);//src to dst
				r.removeCell(src);
			}
		} else {
			CellUtils.swapCells(src, dst);
		}
	}

	public void copyCellInRow(Row r, int from, int to) {
		Cell src = r.getCell(from);
		Cell dst = r.getCell(to);
		if (src == null) {
			if (dst != null) {
				r.removeCell(dst);
			}
		} else {
			if (dst == null)
				dst = createCellInRow(r, to);
			CellUtils.copyCell(src, dst);
		}
	}

	public void autoSizeColumns() {
		LayoutBounds lb = layout.getBounds();
		// Only row orientation is autosized; each configured column is mapped through the layout's
		// column offset.
		if (lb != null && mapping.getOrientation() == XLSMapping.ROW_ORIENTATION) {
			for (int col : layout.getAutoSizeColumns()) {
				col = lb.firstColumn + layout.getColumnOffset(col);
				if (mapping.getOrientation() == XLSMapping.ROW_ORIENTATION) {
					sheet.autoSizeColumn(col);	
				}
			}
		}
	}

	public boolean isAutoSize() {
		return autoSize;
	}

}
