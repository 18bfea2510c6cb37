/*
 * A click callback that carries an IssuesModel, an Integer type, and the ProgressBar and ImageView
 * involved.
 */
package de.obvenix.epaper.Interfaces;

import android.widget.ImageView;
import android.widget.ProgressBar;

import de.obvenix.epaper.Models.IssuesModel;

public interface IssueDelegate {
    void onItemClick(IssuesModel issue, Integer type, ProgressBar progressBar, ImageView imageview);
}
