/*
 * Static helpers that move values between Apache POI cells, and from CloverETL data fields into
 * cells. copyCell and swapCells carry the comment, hyperlink, style and value of a cell. swapCells
 * reads both values with getCellValue and writes them back with applyCellValue, which expects the
 * same boxed type that getCellValue produces for each cell type. fillCellFromField converts a
 * field value according to its metadata data type. setStringCell and setCellStyleAt reach cells
 * through a SheetEditor.
 */
package com.welvatec.cloveretl.component.spreadsheet.formatter;

import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.jetel.data.DataField;
import org.jetel.data.primitive.Decimal;
import org.jetel.exception.BadDataFormatException;

/**
 * A helper utility class for manipulating spreadsheet cells.
 * 
 */
public class CellUtils {

    /**
     * Copy values, styles and hyperlinks from one cell to another.
     * 
     * @param source
     * @param target
     */
    public static void copyCell(Cell source, Cell target) {
        // cell comment
        if (source.getCellComment() != null) {
            // Comments and hyperlinks are set only when the source has them, so a comment or
            // hyperlink already on target is kept when the source has none.
            target.setCellComment(source.getCellComment());
        }
        // hyperlink
        if (source.getHyperlink() != null) {
            target.setHyperlink(source.getHyperlink());
        }
        // style
        target.setCellStyle(source.getCellStyle());
        // value
        switch (source.getCellType()) {
            // A blank source gets an empty string and then the blank type, which replaces any
            // earlier value in target; only the formula text is moved for formulas, and a type not
            // listed leaves the target value untouched.
            case Cell.CELL_TYPE_BLANK:
                target.setCellValue("");
                target.setCellType(Cell.CELL_TYPE_BLANK);
                break;
            case Cell.CELL_TYPE_BOOLEAN:
                target.setCellValue(source.getBooleanCellValue());
                break;
            case Cell.CELL_TYPE_ERROR:
                target.setCellErrorValue(source.getErrorCellValue());
                break;
            case Cell.CELL_TYPE_FORMULA:
                target.setCellFormula(source.getCellFormula());
                break;
            case Cell.CELL_TYPE_NUMERIC:
                target.setCellValue(source.getNumericCellValue());
                break;
            case Cell.CELL_TYPE_STRING:
                target.setCellValue(source.getStringCellValue());
                break;
        }
    }

    /**
     * Swap values, styles and hyperlinks between two cells.
     * 
     * @param a
     * @param b
     */
    public static void swapCells(Cell a, Cell b) {
        // Comments are exchanged only when a has one; when a has none, both cells keep their own
        // comments, and hyperlinks below follow the same rule, while styles are always exchanged.
        Comment bComment = null;
        if (a.getCellComment() != null) {
            bComment = b.getCellComment();
            b.setCellComment(a.getCellComment());
            a.setCellComment(bComment);
        }

        Hyperlink bHl = null;
        if (a.getHyperlink() != null) {
            bHl = b.getHyperlink();
            b.setHyperlink(a.getHyperlink());
            a.setHyperlink(bHl);
        }

        CellStyle bStyle = b.getCellStyle();
        b.setCellStyle(a.getCellStyle());
        a.setCellStyle(bStyle);

        // store values
        Object bValue = getCellValue(b);
        // Both values, and below both types, are read before either applyCellValue call, because
        // writing into b first would otherwise lose b's value before it reaches a.
        Object aValue = getCellValue(a);

        // store types
        int aType = a.getCellType();
        int bType = b.getCellType();

        // set values
        applyCellValue(b, aType, aValue);
        // Example: a numeric 3.5 and b string "x" end with b holding 3.5 as a numeric cell and a
        // holding "x" as a string cell.
        applyCellValue(a, bType, bValue);
    }

    /**
     * Returns a Boolean, a Byte error code, the formula String, a Double or a String for the
     * matching type, and null for blank cells and any type not listed.
     */
    public static Object getCellValue(Cell cell) {
        Object value = null;
        switch (cell.getCellType()) {
            case Cell.CELL_TYPE_BLANK:
                break;
            case Cell.CELL_TYPE_BOOLEAN:
                value = cell.getBooleanCellValue();
                break;
            case Cell.CELL_TYPE_ERROR:
                value = cell.getErrorCellValue();
                break;
            case Cell.CELL_TYPE_FORMULA:
                value = cell.getCellFormula();
                break;
            case Cell.CELL_TYPE_NUMERIC:
                value = cell.getNumericCellValue();
                break;
            case Cell.CELL_TYPE_STRING:
                value = cell.getStringCellValue();
                break;
        }
        return value;
    }

    /**
     * value is cast to the box for cellType, so it must come from getCellValue for that same type;
     * a mismatched value throws ClassCastException, a null value for numeric or boolean throws
     * NullPointerException on unboxing, and an unlisted type does nothing.
     */
    public static void applyCellValue(Cell cell, int cellType, Object value) {
        switch (cellType) {
            case Cell.CELL_TYPE_STRING:
                cell.setCellValue((String) value);
                break;
            case Cell.CELL_TYPE_NUMERIC:
                cell.setCellValue((Double) value);
                break;
            case Cell.CELL_TYPE_FORMULA:
                cell.setCellFormula((String) value);
                break;
            case Cell.CELL_TYPE_ERROR:
                cell.setCellErrorValue((Byte) value);
                break;
            case Cell.CELL_TYPE_BOOLEAN:
                cell.setCellValue((Boolean) value);
                break;
            case Cell.CELL_TYPE_BLANK:
                cell.setCellValue("");
                cell.setCellType(cellType);
                break;
        }
    }

    /**
     * Assigns the value from the given data field to the cell.
     * 
     * @param cell
     * @param field
     */
    public static void fillCellFromField(Cell cell, DataField field) {
        // check for null value
        if (field.getValue() == null) {
            // A null field writes the metadata null value as a string, and the method returns
            // before the type switch; only an empty null value also switches the cell to blank.
            cell.setCellValue(field.getMetadata().getNullValue());
            // an empty null value makes the cell blank
            if ("".equals(field.getMetadata().getNullValue())) {
                cell.setCellType(Cell.CELL_TYPE_BLANK);
            }
            return;
        }
        // decide data type
        try {
            switch (field.getMetadata().getDataType()) {
                case DATE:
                    Date date = (Date) field.getValue();
                    // The date is stored as Excel's numeric serial date, so it shows as a date
                    // only through the cell's data format.
                    double xlsDate = DateUtil.getExcelDate(date);
                    cell.setCellValue(xlsDate);
                    break;
                case BYTE:
                case CBYTE:
                case STRING:
                    // BYTE, CBYTE and STRING are all written through the field's toString text.
                    cell.setCellValue(field.toString());
                    break;
                case DECIMAL:
                    cell.setCellValue(((Decimal) field.getValue()).getDouble());
                    break;
                case INTEGER:
                    // The cast to int first casts the Object to Integer, so a value of another
                    // class throws ClassCastException, which is caught below; LONG and NUMBER
                    // behave the same way.
                    cell.setCellValue((int) field.getValue());
                    break;
                case LONG:
                    cell.setCellValue((long) field.getValue());
                    break;
                case NUMBER:
                    cell.setCellValue((double) field.getValue());
                    break;
                case BOOLEAN:
                    cell.setCellValue((Boolean) field.getValue());
                    break;
                default:
                    // should not happen
                    throw new IllegalStateException("Unknown data field type " + field.getMetadata().getDataType().getName());
            }
        } catch (ClassCastException e) {
            // Only ClassCastException is wrapped here; the IllegalStateException from the default
            // branch passes through unchanged.
            throw new BadDataFormatException("Problems while converting data record to cell data", e);
        }
    }

    /** Returns true if cell is blank, or contains an empty string */
    public static boolean isEmptyCell(final Cell iC) {
        // Blank cells share the string branch because POI returns an empty string for a blank
        // cell; a formula cell counts as non-empty even when its result is empty text.
        switch (iC.getCellType()) {
            case Cell.CELL_TYPE_BLANK:
            case Cell.CELL_TYPE_STRING:
                String value = iC.getStringCellValue();
                if (value.equals("")) {
                    return true;
                } else {
                    return false;
                }
            case Cell.CELL_TYPE_NUMERIC:
            case Cell.CELL_TYPE_BOOLEAN:
            case Cell.CELL_TYPE_FORMULA:
                // Not empty if it contains a number, a boolean expression, or a formula
                return false;
            case Cell.CELL_TYPE_ERROR:
                // Not empty if it contains an error
                return false;
            default:
                return false;
        }

    }

    /**
     * An existing cell is reused and keeps its style; a new one is created only when none is found
     * at these coordinates.
     */
    public static void setStringCell(SheetEditor writer, int x, int y, String value) {
        Cell cell = writer.findExistingCell(x, y);
        if (cell == null) {
            cell = writer.getOrCreateRawCell(x, y);
        }
        cell.setCellValue(value);
    }

    /** set style to an existing cell */
    public static void setCellStyleAt(SheetEditor writer, int x, int y, CellStyle cellStyle) {
        // Unlike setStringCell, this has no fallback that creates the cell, so the cell must
        // already exist.
        Cell cell = writer.findExistingCell(x, y);
        cell.setCellStyle(cellStyle);
    }
}
