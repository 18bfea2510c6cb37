/*
 * Callback contract whose implementers receive download progress as a double, errors as
 * exceptions, and unzip, delete and finish signals.
 */
package de.obvenix.epaper.Interfaces;

public interface AusgabeDownloadDelegate {

    void allTaskFinished();
    void unzipStart();
    void downloadProgressChanged(double progress);
    void error(Exception e);
    void startDelete();
    void endDelete();
}
