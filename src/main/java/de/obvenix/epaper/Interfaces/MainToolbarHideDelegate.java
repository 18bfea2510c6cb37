/*
 * Callbacks that show or hide the text size buttons, the article toggle button and the overview
 * button.
 */
package de.obvenix.epaper.Interfaces;

public interface MainToolbarHideDelegate {
    void toggletextsizesButtons(Boolean isVisible);
    void hideArtikelToggleBTN(boolean hide);
    void togglezuuebersichtButton(Boolean isVisible);
}
