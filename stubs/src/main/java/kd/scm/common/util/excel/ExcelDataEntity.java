// Stand-in for the vendor module's in-memory workbook to export: sheets of text rows, a header row, the column keys.
package kd.scm.common.util.excel;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ExcelDataEntity {
    private String fileName;
    private List<String> columnKeyList = new ArrayList<>();
    /** Per sheet, the rows by index (row 0 is the header). */
    private final List<TreeMap<Integer, List<String>>> sheets = new ArrayList<>();
    /** Formats asked for, kept as they were asked (header style, numeric cells). */
    private final List<String> formats = new ArrayList<>();

    public void createSheet() {
        sheets.add(new TreeMap<>());
    }

    public void createRow(int sheetIndex, int rowIndex) {
        sheets.get(sheetIndex).putIfAbsent(rowIndex, new ArrayList<>());
    }

    public void setRowValue(int sheetIndex, List<String> values, int rowIndex) {
        sheets.get(sheetIndex).put(rowIndex, new ArrayList<>(values));
    }

    /** The header, as row 0 of the first sheet. */
    public void setExcelHeader(List<String> titles) {
        if (sheets.isEmpty()) {
            createSheet();
        }
        setRowValue(0, titles, 0);
    }

    public void setExcelHeaderStyle(int sheetIndex, int rowIndex) {
        formats.add("header style " + sheetIndex + ":" + rowIndex);
    }

    public void setDataFormatForNumberic(int sheetIndex, int column, int fromRow, int toRow) {
        formats.add("numeric " + sheetIndex + ":" + column + ":" + fromRow + "-" + toRow);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<String> getColumnKeyList() {
        return columnKeyList;
    }

    public void setColumnKeyList(List<String> columnKeyList) {
        this.columnKeyList = columnKeyList;
    }

    List<TreeMap<Integer, List<String>>> getSheets() {
        return sheets;
    }

    List<String> getFormats() {
        return formats;
    }
}
