/*
 * Reloads the issue list once a database delete finishes, by calling back into the PDF page view
 * with that view's own fields; it ignores the read and save callbacks.
 */
package de.obvenix.epaper;

import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.DBAsyncTasks;

import java.util.LinkedList;

class IssueDeleteDelegate implements DBAsyncTasks.DBTaskDelegate {
    private final einzelseite_pdf_ansicht outer;

    IssueDeleteDelegate(einzelseite_pdf_ansicht outer) {
        this.outer = outer;
    }
    @Override
    public void didGetFromDB(LinkedList<IssuesModel> res) {

    }

    @Override
    public void didDeleteFromDB() {
        // Only the delete callback does anything: it rebuilds the list from the database so that
        // the removed issue disappears.
        outer.loadIssuesForProspekteFromDB(outer.issue, outer.loadingimage, outer.noContent_textview, outer.recyclerViewIssues);
    }

    @Override
    public void didSaveToDB() {

    }
}
