package de.weekli.weekliwebwidgets.services;

/**
 * Stand-in for the weekli brochure widget's publication service (not served here): the app only
 * makes sure it exists.
 */
public final class WISPublicationService {

    private static final WISPublicationService INSTANCE = new WISPublicationService();

    private WISPublicationService() {
    }

    public static WISPublicationService getInstance() {
        return INSTANCE;
    }
}
