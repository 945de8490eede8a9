/*
 * Row-major table held as a Vector of row Vectors, with rowSize and colSize tracking its shape and
 * curRow acting as a cursor set by setCurRow. Accessors return null for out-of-range indexes
 * instead of throwing, and mutators ignore such indexes.
 */
package com.oblelix.framework.services;

import java.util.Vector;

public class MatrixObject {
	protected int rowSize = 0;

	protected int colSize = 0;

	protected Vector resultData = new Vector(10);

	protected Vector curRow = null;

	public int getRowSize() {
		return rowSize;
	}

	public int getColSize() {
		return colSize;
	}

	public Object get(int row, int col) {
		if (row >= 0 && row < rowSize) {
			if (col >= 0 && col < colSize) {
				return ((Vector) resultData.get(row)).get(col);
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
	}

	public void setCurRow(int row) {
		if (row >= 0 && row < rowSize) {
			curRow = (Vector) resultData.get(row);
		}
		else {
			curRow = null;
		}
	}

	public Object getFromCurRow(int col) {
		if (col >= 0 && col < colSize && curRow != null) {
			return curRow.get(col);
		}
		else {
			return null;
		}
	}

	public void removeRow(int row) {
		if (row >= 0 && row < rowSize) {
			resultData.remove(row);
			// colSize is left unchanged, so removing every row keeps the old width until insertRow
			// or AddRow sets it again.
			rowSize--;
		}
	}

	public void update(int row, int col, Object o) {
		if (row >= 0 && row < rowSize) {
			if (col >= 0 && col < colSize) {
				((Vector) resultData.get(row)).setElementAt(o, col);
			}
		}
	}

	public void insertRow(int row, Vector rowData) {
		if (row >= 0 && row <= resultData.size()) {
			// The first row of an empty matrix sets its width, as in AddRow.
			if (rowSize == 0) colSize = rowData.size();
			// Rows of another width are resized to colSize: with colSize 3, a 5-element row loses
			// its last two cells and a 2-element row gets a null third cell.
			if (rowData.size() != colSize) {
                rowData.setSize(colSize);
			}
			resultData.insertElementAt(rowData, row);
			rowSize++;
		}

	}

	public void AddRow(Vector rowData) {
		resultData.insertElementAt(rowData, rowSize);
		rowSize++;		
        // Unlike insertRow, the row is not resized, and the width follows the most recently added
        // row.
        colSize = rowData.size();
	}

    public Vector getCurRow() {
        return curRow;
    }

    public Vector getResultData() {
        return resultData;
    }

}
