/*
 * A plain holder of one page: id, page number, hash, file names, width, height and section name.
 */
package de.obvenix.epaper.Models;

public class IssuePagesModel {
    public int id;
    public int pageno;
    public String hash;
    public String pdfFile;
    public String jpegFile;
    public int width;
    public int height;
    public String pageSection;
}
