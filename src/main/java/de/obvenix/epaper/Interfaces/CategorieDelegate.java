/*
 * Callbacks that each take an issue id; openMyIssuePopup also passes an ImageView.
 */
package de.obvenix.epaper.Interfaces;

import android.widget.ImageView;

public interface CategorieDelegate {
    void openPages(int issueId);
    void openProspekte(int issueId);
    void refreshIssue(int issueId);
    void openLegacyIssue(int issueId);
    void openMyIssuePopup(int issueId, ImageView cover);
}
