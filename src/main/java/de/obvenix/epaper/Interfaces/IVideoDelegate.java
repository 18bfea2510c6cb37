/*
 * A single callback that passes the clicked VideoModel to its implementer.
 */
package de.obvenix.epaper.Interfaces;

import de.obvenix.epaper.Models.VideoModel;

public interface IVideoDelegate {
    void clickItem(VideoModel video);
}
