package com.welvatec.cloveretl.component.spreadsheet.formatter;

import com.welvatec.cloveretl.component.spreadsheet.parser.XLSMapping;

import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.jetel.data.formatter.Formatter;
import org.jetel.data.formatter.provider.FormatterProvider;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.util.file.FileUtils;
import org.jetel.util.spreadsheet.SpreadsheetUtils;

/**
 * Creates new instances of spreadsheet formatter.
 * 
 */
public class SpreadsheetFormatterProvider implements FormatterProvider {

    private SpreadsheetUtils.SpreadsheetAttitude attitude;
    private SpreadsheetUtils.SpreadsheetFormat format;
    private byte[] template;
    private String sheetName;
    private XLSMapping mapping;
    private boolean append;
    private boolean trimValues;
    private boolean keepEmptyRows;
    private boolean autoSize;
    private boolean headerRow;

    /**
     * Every call builds a separate formatter from the current settings. All formatters receive the
     * same template array and mapping instances.
     */
    @Override
    public Formatter getNewFormatter() {
        SpreadsheetFormatter formatter = new SpreadsheetFormatter();
        formatter.setAttitude(attitude);
        formatter.setFormat(format);
        formatter.setTemplate(template);
        formatter.setSheetName(sheetName);
        formatter.setMapping(mapping);
        formatter.setAppend(append);
        formatter.setTrimValues(trimValues);
        formatter.setKeepEmptyRows(keepEmptyRows);
        formatter.setAutoSize(autoSize);
        formatter.setHeaderRow(headerRow);
        return formatter;
    }

    /**
     * Creates a new or use an existing spreadsheet.
     * 
     * @param attitude
     */
    public void setAttitude(SpreadsheetUtils.SpreadsheetAttitude attitude) {
        this.attitude = attitude;
    }

    /**
     * The format of resulting spreadsheet.
     * 
     * @param format
     */
    public void setFormat(SpreadsheetUtils.SpreadsheetFormat format) {
        this.format = format;
    }

    /**
     * Loads the template spreadsheet.
     * 
     * @param contextURL
     * @param fileURL
     * @throws ComponentNotReadyException
     */
    public void loadTemplate(URL contextURL, String fileURL) throws ComponentNotReadyException {
        InputStream fileInputStream = null;
        try {
            // The whole template is read into memory once, so formatters never reopen the file.
            // Template stays null until this succeeds.
            fileInputStream = FileUtils.getInputStream(contextURL, fileURL);
            template = IOUtils.toByteArray(fileInputStream);
        } catch (Exception e) {
            // Any failure while opening or reading, not only I/O errors, is reported as the
            // component not being ready.
            throw new ComponentNotReadyException("Failed to prepare template!", e);
        } finally {
            IOUtils.closeQuietly(fileInputStream);
        }
    }

    /**
     * A name of target sheet.
     * 
     * @param sheetName
     */
    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public void setMapping(XLSMapping mapping) {
        this.mapping = mapping;
    }

    /**
     * Whether to append data at the end of the sheet.
     * 
     * @param append
     */
    public void setAppend(boolean append) {
        this.append = append;
    }

    /**
     * Whether to trim values before writing into cell.
     * 
     * @param trimValues
     */
    public void setTrimValues(boolean trimValues) {
        this.trimValues = trimValues;
    }

    /**
     * Whether to keep empty rows.
     */
    public boolean isKeepEmptyRows() {
        return keepEmptyRows;
    }

    /**
     * Whether to keep empty rows.
     */
    public void setKeepEmptyRows(boolean keepEmptyRows) {
        this.keepEmptyRows = keepEmptyRows;
    }

    /**
     * Whether to resize columns to fit the content automatically.
     * 
     * @param autoSize
     */
    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    /**
     * Whether to expect a header row in the sheet.
     * 
     * @param headerRow
     */
    public void setHeaderRow(boolean headerRow) {
        this.headerRow = headerRow;
    }

}
