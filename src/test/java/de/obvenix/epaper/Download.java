/*
 * Runs the app's BackgroundDownloader for one issue, with this object as its delegate. The
 * callbacks store progress, the end and the last error in fields that tests read. start returns at
 * once. issue waits until finished or error is set, then throws an error as an AssertionError.
 */
package de.obvenix.epaper;

import android.content.Context;

import de.obvenix.epaper.BackgroundLoadAlarm.BackgroundDownloader;
import de.obvenix.epaper.Interfaces.AusgabeDownloadDelegate;

/** Test helper: downloads an issue package with the app's own downloader and waits for its end. */
final class Download implements AusgabeDownloadDelegate {

    boolean finished;
    /**
     * Null until error is called; the waits treat any non-null value as the end of the download.
     */
    Exception error;
    double progress;

    Download() {
    }

    static Download start(Context context, int issueId) {
        Download download = new Download();
        new BackgroundDownloader(context, issueId, 0, download).holeAusgabenPaket();
        return download;
    }

    static void issue(Context context, int issueId) {
        Download download = start(context, issueId);
        Ui.waitFor("the download of issue " + issueId, () -> download.finished || download.error != null);
        if (download.error != null) throw new AssertionError(download.error);
    }

    @Override
    public void downloadProgressChanged(double progress) {
        this.progress = progress;
    }

    @Override
    public void startDelete() {
    }

    @Override
    public void endDelete() {
    }

    @Override
    public void unzipStart() {
    }

    @Override
    public void allTaskFinished() {
        finished = true;
    }

    @Override
    public void error(Exception ex) {
        error = ex;
    }
}
