/*
 * Callbacks for a finished document download, given an id and path, and for progress as a double.
 */
package de.obvenix.epaper.Interfaces;

public interface PDFDownloadDelegate {
    void didFinishDocumentDownload(Integer id, String restorepath);
    void onDownloadProgress(double progress);

}
