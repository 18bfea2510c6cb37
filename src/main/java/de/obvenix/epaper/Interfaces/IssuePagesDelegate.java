/*
 * A single callback that passes the clicked IssuePagesModel to its implementer.
 */
package de.obvenix.epaper.Interfaces;

import de.obvenix.epaper.Models.IssuePagesModel;

public interface IssuePagesDelegate {
    void onItemClick(IssuePagesModel page);
}
