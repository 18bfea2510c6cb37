/*
 * Holds the string keys that label analytics events, and the small event types passed to
 * sendFirebaseAnalytics. The keys are groups, screen names, actions and event names.
 * AnalyticsEvent stores an id, category, action, label, value and event name. AnalyticsError
 * builds such an event under the fixed error event name, uses the exception's localized message as
 * its label, and also keeps the exception and a fatal flag. Callers build one of these objects and
 * pass it with a Context to sendFirebaseAnalytics; the JSON object fetcher does this with
 * EVENT_GROUP_EPAPNETWORK when a request fails while offline.
 */
package de.obvenix.epaper.util;

import android.content.Context;

public class FirebaseOpts {

	/**
	 * Group names fill an event's category slot. EVENT_GROUP_SEARCH and EVENT_ACTION_SEARCH hold
	 * the same text, so only the slot a value is passed in tells them apart.
	 */
	public static final String EVENT_GROUP_SCREEN = "SCREEN";

	public static final String EVENT_GROUP_PUSH = "PUSHSERVICE";
	public static final String EVENT_GROUP_NETWORK = "NETWORK";
	public static final String EVENT_GROUP_USER = "USER";
	public static final String EVENT_GROUP_LOGIN = "LOGIN";
	public static final String EVENT_GROUP_IAP = "IAP";
	public static final String EVENT_GROUP_SEARCH = "SEARCH";
	public static final String EVENT_GROUP_AD = "ADS";
	public static final String EVENT_GROUP_EPAPNETWORK = "EPAPER_NETWORK";
	public static final String EVENT_GROUP_FILE = "FILEIO";
	public static final String EVENT_GROUP_DB = "DATABASE";
	public static final String EVENT_GROUP_ETC = "ETC";
	public static final String EVENT_GROUP_ARTICLE = "ARTICLES";

	public static final String EVENT_SCREEN_NAME_INFO = "Informationen/Datenschutz/Impressum";
	public static final String EVENT_SCREEN_NAME_PROFILE = "Benutzerprofil";
	public static final String EVENT_SCREEN_NAME_ARTICLE = "Artikel - Detail Ansicht";
	public static final String EVENT_SCREEN_NAME_FAVORITES = "Favoriten";
	public static final String EVENT_SCREEN_NAME_LEGACY = "Ausgabe - Klassische Ansicht";
	public static final String EVENT_SCREEN_NAME_MODERN = "Ausgabe - Moderne Ansicht";
	public static final String EVENT_SCREEN_NAME_SEARCH = "Onlinesuche";
	public static final String EVENT_SCREEN_NAME_ISSUE_EXTRAS = "Übersicht - Beilagen/Prospekte";
	public static final String EVENT_SCREEN_NAME_ISSUE_OVERVIEW = "Übersicht - Startseite";
	public static final String EVENT_SCREEN_NAME_ISSUE_USER = "Übersicht - Meine Ausgaben";
	public static final String EVENT_SCREEN_NAME_ISSUE_SELECTION = "Übersicht - Ausgabenauswahl";
	public static final String EVENT_SCREEN_NAME_ISSUE_MORE = "Übersicht - Mehr Anzeigen";
	public static final String EVENT_SCREEN_NAME_GALLERY = "GalleriePageViewController";

	public static final String EVENT_ACTION_RELOAD = "FORCE_RELOAD";
	public static final String EVENT_ACTION_FAVORITE = "FAVORITE";
	public static final String EVENT_ACTION_SEARCH = "SEARCH";
	public static final String EVENT_ACTION_LOGIN = "USER_LOGIN";
	public static final String EVENT_ACTION_LOGOFF = "USER_LOGOFF";
	public static final String EVENT_ACTION_PURCHASE = "PURCHASE_PRODUCT";
	public static final String EVENT_ACTION_PURCHASE_ERROR = "PURCHASE_ERROR";
	public static final String EVENT_ACTION_DOWNLOAD = "DOWNLOAD";
	public static final String EVENT_ACTION_DELETE_CACHE_ISSUE = "DELETE_CACHE_ISSUES";
	public static final String EVENT_ACTION_DELETE_CACHE_ALL = "DELETE_CACHE_ALL";
	public static final String EVENT_ACTION_ARTICLE_READ = "ARTICLE_READ";
	public static final String EVENT_ACTION_SCREEN_OPEN = "SCREEN_OPEN";
	public static final String EVENT_ACTION_SCREEN_CLOSE = "SCREEN_CLOSE";

	/**
	 * Event names are given as the last constructor argument of AnalyticsEvent; AnalyticsError
	 * always passes EVENT_NAME_ERROR here.
	 */
	public static final String EVENT_NAME_SEARCH = "event_search";
	public static final String EVENT_NAME_DOWNLOAD_LEGACY = "event_download_legacy";
	public static final String EVENT_NAME_DOWNLOAD_MODERN = "event_download_modern";
	public static final String EVENT_NAME_CACHE = "event_cache";
	public static final String EVENT_NAME_ERROR = "event_error";
	public static final String EVENT_NAME_SCREEN = "event_screen";
	public static final String EVENT_NAME_FAVORITE = "event_favorite";
	public static final String EVENT_NAME_LOGIN = "event_login";
	public static final String EVENT_NAME_PURCHASE = "event_purchase";
	public static final String EVENT_NAME_READ = "event_read";

	private static final String EVENT_PARAM_ACTION = "event_action";
	private static final String EVENT_PARAM_CATEGORY = "event_category";

	/**
	 * Takes any AnalyticsObject, so both AnalyticsEvent and AnalyticsError instances can be
	 * passed.
	 */
	public static void sendFirebaseAnalytics(AnalyticsObject object, final Context context) {
	}

	/**
	 * Common base of the event types; its private constructor means only classes nested in
	 * FirebaseOpts can extend or instantiate it.
	 */
	public static class AnalyticsObject {
		private AnalyticsObject() {
		}
	}

	public static class AnalyticsError extends AnalyticsEvent {

		private String mErrorGroup;
		private String mAction;
		private Exception mError;
		private boolean mFatal;
		private int mValue;
		private int mID;

		/**
		 * error must not be null: its localized message is read in the super call before any field
		 * is set, so null throws NullPointerException there. Id, group, action and value are
		 * stored both here and in the superclass, whose fields are private.
		 */
		public AnalyticsError(int id, String errorgroup, String action, Exception error, boolean fatal, int value) {

			super(id, errorgroup, action, error.getLocalizedMessage(), value, EVENT_NAME_ERROR);
			this.mID = id;
			this.mErrorGroup = errorgroup;
			this.mAction = action;
			this.mError = error;
			this.mFatal = fatal;
			this.mValue = value;
		}

	}

	/**
	 * Plain holder of one event's values; each field is private and assigned once, in the
	 * constructor.
	 */
	public static class AnalyticsEvent extends AnalyticsObject {

		private int ID;
		private String Action;
		private String Label;
		private int Value;
		private String EventName;
		private String Category;

		/**
		 * Arguments are stored unchanged. AnalyticsError passes its error group as category, for
		 * example EVENT_GROUP_EPAPNETWORK from the JSON object fetcher.
		 */
		public AnalyticsEvent(int id, String category, String action, String label, int value, String event_name) {
			this.ID = id;
			this.Category = category;
			this.Action = action;
			this.Label = label;
			this.Value = value;
			this.EventName = event_name;
		}

	}
}
