// Stand-in for the vendor module's Excel export: the workbook is "downloaded" by recording it (file, sheets, rows) as what the host shows.
package kd.scm.common.util.excel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import host.Host;

public class ExcelUtil {
    public static void exportExcel(IFormView view, ExcelDataEntity data) throws IOException {
        if (data.getSheets().isEmpty()) {
            throw new IOException("the workbook " + data.getFileName() + " has no sheet");
        }
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("file", data.getFileName());
        file.put("columns", data.getColumnKeyList());
        List<Object> sheets = new ArrayList<>();
        data.getSheets().forEach(sheet -> sheets.add(new ArrayList<>(sheet.values())));
        file.put("sheets", sheets);
        file.put("formats", data.getFormats());
        Host.show("file download", file);
    }
}
