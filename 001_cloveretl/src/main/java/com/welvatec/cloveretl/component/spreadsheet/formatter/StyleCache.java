/*
 * Finds or builds workbook cell styles that match a base style except for their data format or
 * their font weight, and remembers the chosen style for each field number. createStyle picks a
 * base style from a template cell, the target cell or a fresh style. It then turns a format string
 * into an index through the DataFormat set by initialize and reuses any workbook style whose
 * attributes match a StyleKey before cloning a new one. getOrCreateStyle puts the per-field cache
 * in front of createStyle, and getStyleIndex runs the same search for a bold variant. initialize
 * must run before createStyle, and again for each new workbook, because dataFormat and the cached
 * styles belong to a single workbook.
 */
package com.welvatec.cloveretl.component.spreadsheet.formatter;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.jetel.metadata.DataFieldFormatType;
import org.jetel.metadata.DataFieldMetadata;

/**
 * Caches style records. Warning: This assumes that the styles stored in the style cache are read-only - only modified through a clone operation.
 * 
 */
public class StyleCache {
    /**
     * Keyed by DataFieldMetadata.getNumber in getOrCreateStyle; the map holds one style for each
     * field number, and a later put replaces it.
     */
    private Map<Integer, CellStyle> styleCache;
    /**
     * Null until initialize is called; createStyle uses it without a null check.
     */
    private DataFormat dataFormat;

    /**
     * Only the map is created here; dataFormat stays null until initialize.
     */
    public StyleCache() {
        styleCache = new HashMap<Integer, CellStyle>();
    }

    /**
     * Initializes the style cache, so that it is empty (sets the dataformat for the workbook).
     * 
     * Warning: This needs to be called when switching between managing two different workbooks.
     */
    public void initialize(Workbook wb) {
        // Clearing first stops styles from the previous workbook from being returned for cells of
        // this one.
        clearStyles();
        dataFormat = wb.createDataFormat();
    }

    /** Stores a style into the style cache. */
    public void putStyle(int styleIndex, CellStyle style) {
        styleCache.put(styleIndex, style);
    }

    /** Removes a style from a style cache if it's there. */
    public void removeStyle(int styleIndex) {
        styleCache.remove(styleIndex);
    }

    /** If the requested style is in the cache, returns that style, null otherwise. */
    public CellStyle getStyle(int styleIndex) {
        return styleCache.get(styleIndex);
    }

    /** Clears all the stored styles. */
    public void clearStyles() {
        styleCache.clear();
    }

    /**
     * Linear scan over every style index from 0 upward that returns the first match, or null when
     * no style matches, so each lookup costs time in proportion to the number of styles in the
     * workbook.
     */
    public static CellStyle findStyle(Workbook wb, StyleKey styleKey) {
        CellStyle cs = null;
        for (short i = 0; i < wb.getNumCellStyles(); i++) {
            cs = wb.getCellStyleAt(i);
            if (styleKey.matches(cs)) {
                return cs;
            }
        }
        return null;
    }

    /**
     * The cell at (row, col) must already exist; the result is the index of a style equal to that
     * cell's style except that its font is a bold copy of the original font.
     */
    public short getStyleIndex(Workbook wb, SheetEditor sheet, int row, int col) {

        CellStyle style = null;
        Font font = null;
        Font hssfFont = null;
        CellStyle newStyle = null;

        style = sheet.findExistingCell(row, col).getCellStyle();

        // Find the font using the original style.
        hssfFont = wb.getFontAt(style.getFontIndex());

        // Look for a bold variant of the font.
        font = wb.findFont(Font.BOLDWEIGHT_BOLD, hssfFont.getColor(), hssfFont.getFontHeight(), hssfFont.getFontName(),
                        hssfFont.getItalic(), hssfFont.getStrikeout(), hssfFont.getTypeOffset(), hssfFont.getUnderline());

        // No font matches all the original attributes with bold weight, so a new one is created
        // that copies each attribute and differs only in bold weight.
        if (font == null) {
            font = wb.createFont();
            font.setBoldweight(Font.BOLDWEIGHT_BOLD);
            font.setColor(hssfFont.getColor());
            font.setFontHeight(hssfFont.getFontHeight());
            font.setFontName(hssfFont.getFontName());
            font.setItalic(hssfFont.getItalic());
            font.setStrikeout(hssfFont.getStrikeout());
            font.setTypeOffset(hssfFont.getTypeOffset());
            font.setUnderline(hssfFont.getUnderline());
        }

        // Find new style by font index and other style criteria
        StyleKey styleKey = new StyleKey(style);
        // The key starts from the original style and only the font index is replaced, so a match
        // must agree on every other attribute.
        styleKey.setFontIndex(font.getIndex());
        newStyle = findStyle(wb, styleKey);

        // If style not found, create a new one
        if (newStyle == null) {
            // The clone keeps all the original attributes, and setFont then points it at the bold
            // font.
            newStyle = wb.createCellStyle();
            newStyle.cloneStyleFrom(style);
            newStyle.setFont(font);
        }

        return newStyle.getIndex();

    }

    /** Gets an existing style from the cache, or creates and stores a new one when none is cached or a format is given */
    public CellStyle getOrCreateStyle(Cell cell, String format, DataFieldMetadata field, Workbook wb, LayoutInfo layout, SheetEditor sheet, SheetEditor templateEditor,
            final boolean isTemplateCells) {
        // try to get an existing style
        CellStyle cellStyle = getStyle(field.getNumber());

        // create a new style if format is not available in cache
        if (cellStyle == null || format != null) {
            // A non-null format, even an empty one, always rebuilds the style and overwrites the
            // cache entry; with a null format, the first style built for a field number is reused
            // on every later call for that field, whatever the cell. Example: field 3 with a null
            // format builds a style once, then returns that same style.
            cellStyle = createStyle(cell, format, field, wb, layout, sheet, templateEditor, isTemplateCells);
            putStyle(field.getNumber(), cellStyle);
        }

        return cellStyle;
    }

    public CellStyle createStyle(final Cell cell, final String format, final DataFieldMetadata field, final Workbook wb, final LayoutInfo layout, final SheetEditor sheet,
            final SheetEditor templateEditor, final boolean isTemplateCells) {
        DataFormat df = null; // The data format
        String dataFormat = null; // the new format
        short formatIndex = 0; // the format index
        CellStyle style = null; // the initial style
        CellStyle newStyle = null; // the new style

        Cell sampleCell = null;
        // Template styling applies only when isTemplateCells is set and a templateEditor is
        // supplied; otherwise sampleCell stays null and the target cell's style is used.
        if (isTemplateCells) {
            // Both coordinates come from the layout: origin x plus the field's x offset gives the
            // column, and the current row plus its y offset the row. getCell takes the row first.
            int colNum = layout.getOrigin().x + layout.getXOffset(field.getNumber());
            int rowNum = sheet.getCurrentRow() + layout.getYOffset(field.getNumber());
            if (templateEditor != null) {
                sampleCell = templateEditor.getCell(rowNum, colNum);
            }
        }

        if (sampleCell != null) {
            style = sampleCell.getCellStyle();
        } else {
            // A workbook with no styles yet gets a new style as its base.
            if (wb.getNumCellStyles() == 0) {
                // No styles defined yet
                style = wb.createCellStyle();
            } else {
                style = cell.getCellStyle();
            }
        }

        // Create and assign data format
        if (format != null && !"".equals(format)) {
            // Precedence: a non-empty explicit format, then the field's Excel format, then a
            // default for date and datetime fields, otherwise "General". Example: a DATE field
            // with no Excel format gets "YYYY-MM-DD".
            dataFormat = format;
        } else if (field.hasFormat() && field.getFormatType() == DataFieldFormatType.EXCEL) {
            dataFormat = field.getFormat(DataFieldFormatType.EXCEL);
        } else if (field.getType() == DataFieldMetadata.DATE_FIELD) {
            dataFormat = "YYYY-MM-DD";
        } else if (field.getType() == DataFieldMetadata.DATETIME_FIELD) {
            dataFormat = "YYYY-MM-DD HH:MM";
        } else {
            dataFormat = "General";
        }

        df = this.dataFormat;
        // DataFormat.getFormat returns the index of this format string and registers the string in
        // the workbook if it is not there yet.
        formatIndex = df.getFormat(dataFormat);

        // Find new style by style criteria
        StyleKey styleKey = new StyleKey(style);
        // Only the data format differs from the base style, so an existing style with every other
        // attribute equal is reused instead of adding a duplicate.
        styleKey.setDataFormat(formatIndex);
        newStyle = findStyle(wb, styleKey);

        // If style not found, create a new one
        if (newStyle == null) {
            // The clone copies the base style, and setDataFormat then sets only the format index.
            newStyle = wb.createCellStyle();
            newStyle.cloneStyleFrom(style);
            newStyle.setDataFormat(formatIndex);
        }

        // A style found by matching can be shared with other cells, so changing the returned style
        // changes those cells as well.
        return newStyle;
    }

    /**
     * A struct for quickly looking up cell styles. Basically POI's CellStyleRecord.
     */
    private class StyleKey {
        /**
         * Holds a snapshot of the CellStyle attributes that matches compares; the short fields
         * hold POI's indexed values, and the Color fields the color objects.
         */
        private short alignment;
        private short verticalAlignment;
        private short borderBottom;
        private short borderLeft;
        private short borderRight;
        private short borderTop;
        private short bottomBorderColor;
        private short leftBorderColor;
        private short rightBorderColor;
        private short topBorderColor;
        private short dataFormat;
        private short fillBackgroundColor;
        private Color fillBackgroundColorObj;
        private short fillForegroundColor;
        private Color fillForegroundColorObj;
        private short fillPattern;
        private short fontIndex;
        private boolean hidden;
        private short indention;
        private boolean locked;
        private short rotation;
        private boolean wrapText;

        /**
         * Every attribute is copied from cs, so callers change only the one field (font index or
         * data format) they look for.
         */
        StyleKey(CellStyle cs) {
            setAlignment(cs.getAlignment());
            setVerticalAlignment(cs.getVerticalAlignment());
            setBorderBottom(cs.getBorderBottom());
            setBorderLeft(cs.getBorderLeft());
            setBorderRight(cs.getBorderRight());
            setBorderTop(cs.getBorderTop());
            setBottomBorderColor(cs.getBottomBorderColor());
            setLeftBorderColor(cs.getLeftBorderColor());
            setRightBorderColor(cs.getRightBorderColor());
            setTopBorderColor(cs.getTopBorderColor());
            setDataFormat(cs.getDataFormat());
            setFillBackgroundColor(cs.getFillBackgroundColor());
            setFillBackgroundColorObj(cs.getFillBackgroundColorColor());
            setFillForegroundColor(cs.getFillForegroundColor());
            setFillForegroundColorObj(cs.getFillForegroundColorColor());
            setFillPattern(cs.getFillPattern());
            setFontIndex(cs.getFontIndex());
            setHidden(cs.getHidden());
            setIndention(cs.getIndention());
            setLocked(cs.getLocked());
            setRotation(cs.getRotation());
            setWrapText(cs.getWrapText());
        }


        /**
         * Two nulls are equal; otherwise a must be non-null and equal to b, so a null a against a
         * non-null b gives false.
         */
        private boolean colorsEqual(Color a, Color b) {
            return (a==null && b==null) || (a!=null && a.equals(b));
        }

        /**
         * Compares all 22 stored attributes with the candidate style; fonts are compared only by
         * index, and fill colors both by index and by Color object.
         */
        boolean matches(CellStyle cs) {

            return    
            		 this.getAlignment() == cs.getAlignment()
                    && this.getVerticalAlignment() == cs.getVerticalAlignment()
                    && this.getBorderBottom() == cs.getBorderBottom() 
                    && this.getBorderLeft() == cs.getBorderLeft()
                    && this.getBorderRight() == cs.getBorderRight() 
                    && this.getBorderTop() == cs.getBorderTop()
                    && this.getBottomBorderColor() == cs.getBottomBorderColor()
                    && this.getLeftBorderColor() == cs.getLeftBorderColor()
                    && this.getRightBorderColor() == cs.getRightBorderColor()
                    && this.getTopBorderColor() == cs.getTopBorderColor()
                    && this.getDataFormat() == cs.getDataFormat()
                    && this.getFillBackgroundColor() == cs.getFillBackgroundColor()
                    && colorsEqual(this.getFillBackgroundColorObj(), cs.getFillBackgroundColorColor())
                    && this.getFillForegroundColor() == cs.getFillForegroundColor()
                    && colorsEqual(this.getFillForegroundColorObj(), cs.getFillForegroundColorColor())
                    && this.getFillPattern() == cs.getFillPattern()
                    && this.getFontIndex() == cs.getFontIndex()
                    && this.getHidden() == cs.getHidden() 
                    && this.getIndention() == cs.getIndention()
                    && this.getLocked() == cs.getLocked()
                    && this.getRotation() == cs.getRotation()
                    && this.getWrapText() == cs.getWrapText();
        }

        /**
         * Plain accessors follow; a new attribute needs a field, a line in the constructor and a
         * term in matches, or lookups will ignore it.
         */
        public short getAlignment() {
            return alignment;
        }

        public void setAlignment(short alignment) {
            this.alignment = alignment;
        }

        public short getVerticalAlignment() {
            return verticalAlignment;
        }

        public void setVerticalAlignment(short verticalAlignment) {
            this.verticalAlignment = verticalAlignment;
        }

        public short getBorderBottom() {
            return borderBottom;
        }

        public void setBorderBottom(short borderBottom) {
            this.borderBottom = borderBottom;
        }

        public short getBorderLeft() {
            return borderLeft;
        }

        public void setBorderLeft(short borderLeft) {
            this.borderLeft = borderLeft;
        }

        public short getBorderRight() {
            return borderRight;
        }

        public void setBorderRight(short borderRight) {
            this.borderRight = borderRight;
        }

        public short getBorderTop() {
            return borderTop;
        }

        public void setBorderTop(short borderTop) {
            this.borderTop = borderTop;
        }

        public short getBottomBorderColor() {
            return bottomBorderColor;
        }

        public void setBottomBorderColor(short bottomBorderColor) {
            this.bottomBorderColor = bottomBorderColor;
        }

        public short getLeftBorderColor() {
            return leftBorderColor;
        }

        public void setLeftBorderColor(short leftBorderColor) {
            this.leftBorderColor = leftBorderColor;
        }

        public short getRightBorderColor() {
            return rightBorderColor;
        }

        public void setRightBorderColor(short rightBorderColor) {
            this.rightBorderColor = rightBorderColor;
        }

        public short getTopBorderColor() {
            return topBorderColor;
        }

        public void setTopBorderColor(short topBorderColor) {
            this.topBorderColor = topBorderColor;
        }

        public short getDataFormat() {
            return dataFormat;
        }

        public void setDataFormat(short dataFormat) {
            this.dataFormat = dataFormat;
        }

        public short getFillBackgroundColor() {
            return fillBackgroundColor;
        }

        public void setFillBackgroundColor(short fillBackgroundColor) {
            this.fillBackgroundColor = fillBackgroundColor;
        }

        public Color getFillBackgroundColorObj() {
            return fillBackgroundColorObj;
        }

        public void setFillBackgroundColorObj(Color fillBackgroundColorObj) {
            this.fillBackgroundColorObj = fillBackgroundColorObj;
        }

        public Color getFillForegroundColorObj() {
            return fillForegroundColorObj;
        }

        public void setFillForegroundColorObj(Color fillForegroundColorObj) {
            this.fillForegroundColorObj = fillForegroundColorObj;
        }

        public short getFillPattern() {
            return fillPattern;
        }

        public void setFillPattern(short fillPattern) {
            this.fillPattern = fillPattern;
        }

        public short getFillForegroundColor() {
            return fillForegroundColor;
        }

        public void setFillForegroundColor(short fillForegroundColor) {
            this.fillForegroundColor = fillForegroundColor;
        }

        public short getFontIndex() {
            return fontIndex;
        }

        public void setFontIndex(short fontIndex) {
            this.fontIndex = fontIndex;
        }

        public boolean getHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public short getIndention() {
            return indention;
        }

        public void setIndention(short indention) {
            this.indention = indention;
        }

        public boolean getLocked() {
            return locked;
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        public short getRotation() {
            return rotation;
        }

        public void setRotation(short rotation) {
            this.rotation = rotation;
        }

        /**
         * The last accessor pair; wrapText is compared in matches like every other stored
         * attribute.
         */
        public boolean getWrapText() {
            return wrapText;
        }

        public void setWrapText(boolean wrapText) {
            this.wrapText = wrapText;
        }

    }
}
