/*
 * Click callbacks that pass either a PageElementModel or a SectionModel to the implementer.
 */
package de.obvenix.epaper.Interfaces;

import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.Models.SectionModel;

public interface DetaildViewDelegate {
    void onItemClicked(PageElementModel pageElement);
    void onSectionClicked(SectionModel section);
}
