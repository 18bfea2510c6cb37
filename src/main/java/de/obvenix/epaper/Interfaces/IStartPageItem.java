/*
 * A single no-argument callback that is raised for a news ticker item click.
 */
package de.obvenix.epaper.Interfaces;

public interface IStartPageItem {
    void clickNewsTickerItem();
}
