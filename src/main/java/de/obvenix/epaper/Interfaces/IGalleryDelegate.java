/*
 * A single callback that passes the clicked GallerieModel to its implementer.
 */
package de.obvenix.epaper.Interfaces;

import de.obvenix.epaper.Models.GallerieModel;

public interface IGalleryDelegate {
    void clickItem(GallerieModel gallerie);
}
