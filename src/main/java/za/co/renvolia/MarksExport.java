/*
 * Writes the gradebook's rows as a file: a CSV sheet for spreadsheet programs, or an HTML table
 * that opens in a browser or word processor. Each row is a list of cells; the class name heads
 * the file.
 */
package za.co.renvolia;

import java.nio.charset.StandardCharsets;
import java.util.List;

final class MarksExport {
    private MarksExport() {}

    enum Format {
        CSV("Sigblad (CSV)", "csv", "text/csv"), HTML("Tabel (HTML)", "html", "text/html");
        final String label, extension, mime;
        Format(String label, String extension, String mime) { this.label = label; this.extension = extension; this.mime = mime; }
    }

    static byte[] make(Format format, String classroomName, List<List<String>> rows) {
        StringBuilder out = new StringBuilder();
        if (format == Format.CSV) {
            out.append('\ufeff').append(Engine.csvCell(classroomName)).append("\r\n");
            for (List<String> row : rows) {
                for (int i = 0; i < row.size(); i++) out.append(i > 0 ? "," : "").append(Engine.csvCell(row.get(i)));
                out.append("\r\n");
            }
        } else {
            out.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(html(classroomName))
                    .append("</title></head><body><h1>").append(html(classroomName)).append("</h1><table border=\"1\">");
            for (List<String> row : rows) {
                out.append("<tr>");
                for (String cell : row) out.append("<td>").append(html(cell)).append("</td>");
                out.append("</tr>");
            }
            out.append("</table></body></html>");
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String html(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
