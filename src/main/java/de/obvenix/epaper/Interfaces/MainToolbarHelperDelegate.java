/*
 * Toolbar action callbacks: an Einzelartikel toggle with a state, an overview request, and text
 * size up or down.
 */
package de.obvenix.epaper.Interfaces;

public interface MainToolbarHelperDelegate {
    void toggleEinzelartikel(boolean state);
    void zuruebersicht();
    void textSizeIncrease();
    void textSizeDecrease();

}
