/*
 * Decides whether the current user may open an issue, using the free-issue list from AppConfig,
 * the user's products from AppController and purchases recorded in DBConnect.
 * UserMinAccessLevelAuth grades an issue 0, 1 or 2. The two UserAuthWithIssueProductID overloads
 * answer yes or no; the numeric one looks the issue up in the database and delegates to the
 * name-based one.
 */
package de.obvenix.epaper.util;

import android.content.Context;

import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.EvivaLoginUtils.UserProductsModel;
import de.obvenix.epaper.Models.IssuesModel;

import java.util.Arrays;

public class IssueViewAuthorization {

	private DBConnect mDB;
	private Context mContext;

	public IssueViewAuthorization(Context context) {
		this.mContext = context;
		// initialize must run before getInstance so the shared DBConnect is set up with a context.
		DBConnect.initialize(mContext);
		mDB = DBConnect.getInstance();
	}

	/**
	 * Later checks overwrite earlier ones. A free issue gives 1, a logged-in user then sets 2, and
	 * that drops back to 1 when the name contains LDZ and a product name matches. The purchase
	 * lookup runs only while the result is 0, which happens only without a user; a null issue or
	 * AppController returns 0.
	 */
	public int UserMinAccessLevelAuth(IssuesModel currentIssue){
		int accesslevel = 0;

		AppController appcontroller = AppController.getInstance();
		if(appcontroller != null) {
			UserModel muser = AppController.getInstance().getUserdatamodel();

			if (currentIssue != null) {
				if (Arrays.asList(AppConfig.getFreeIssues()).contains(currentIssue.name))  { //Ausgabe ist Frei
					accesslevel = 1;
				}

				if (muser != null) {

					accesslevel = 2;
					for (UserProductsModel product : muser.userProducts) {
						if (currentIssue.name.contains("LDZ") && product.productname.contains("Leine-Deister-Zeitung")) { //Leine Deiter Zeitung
							accesslevel = 1;
						}

					}
				}
			}
			if(accesslevel < 1){ //Im DB gecheckt wenn nicht Free oder Reader
				if(currentIssue != null && mDB.isProductPurchased(currentIssue)){
					accesslevel = 1;
				}
			}


		}
		return accesslevel;
	}


	public boolean UserAuthWithIssueProductID(int productid) {
		IssuesModel currentIssue = mDB.GetIssueByID(productid);
		if(currentIssue != null){
			return UserAuthWithIssueProductID(currentIssue.name);
		}
		return false;
	}


	public boolean UserAuthWithIssueProductID(String issuename) {
		boolean useraccessAllowed = false;

		if(issuename != null) {
			int productid = AppConfig.getProductIDForProductName(issuename);
			if(productid > -1) {
				UserModel muser = AppController.getInstance().getUserdatamodel();
				if (muser != null && muser.accesslevel >= AppConfig.minaccesslevel) {
					for (UserProductsModel product : muser.userProducts) {
						// A productid that is not numeric throws NumberFormatException out of this
						// method.
						if (Integer.parseInt(product.productid) == productid) {
							useraccessAllowed = true;
							break;
						}

					}
				}
				// A free issue passes regardless of the user, but only once its name maps to a
				// product id above -1.
				if (Arrays.asList(AppConfig.getFreeIssues()).contains(issuename)) { //Ausgabe ist Frei
					return true;
				}
				return useraccessAllowed;
			}
		}
		return false;
	}
}
