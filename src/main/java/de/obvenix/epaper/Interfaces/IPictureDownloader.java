/*
 * Callbacks for completion and for integer progress updates of a download.
 */
package de.obvenix.epaper.Interfaces;

public interface IPictureDownloader {
    void DownloadCompleted();
    void DownloadProgessUpdated(int progress);
}
