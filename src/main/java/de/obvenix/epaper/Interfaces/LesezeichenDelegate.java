/*
 * A single callback that passes the PageElementModel of a removed Lesezeichen to its implementer.
 */
package de.obvenix.epaper.Interfaces;

import de.obvenix.epaper.Models.PageElementModel;

public interface LesezeichenDelegate {
    void lesezeichenGeloescht(PageElementModel model);
}
