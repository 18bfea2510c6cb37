/*
 * A single callback that hands its implementer a linked list of SectionModel objects.
 */
package de.obvenix.epaper.Interfaces;

import de.obvenix.epaper.Models.SectionModel;

import java.util.LinkedList;

public interface BuildRubrikenMenu {
    void rubrikenGeladen(LinkedList<SectionModel> sectionModels);
}
