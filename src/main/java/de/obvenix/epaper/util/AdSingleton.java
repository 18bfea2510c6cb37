/*
 * Keeps the latest parsed ads in one process-wide instance: one IssueBannerAdModel, one
 * ArticleBannerAd and one htmlAdData. Screens can then read what was stored earlier. Each setter
 * replaces the previous value, and each getter returns null until its setter has run.
 */
package de.obvenix.epaper.util;

import de.obvenix.epaper.Models.Ads.ArticleBannerAd;
import de.obvenix.epaper.Models.Ads.IssueBannerAdModel;
import de.obvenix.epaper.Models.Ads.htmlAdData;

// Singleton Klasse als Datenspeicher für Werbemittel. (Bleibt solang die App offen ist gespeichert)
public class AdSingleton {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static AdSingleton ourInstance = new AdSingleton();

    public static AdSingleton getInstance() {
        return ourInstance;
    }

    private IssueBannerAdModel mIssueBannerAd;
    private ArticleBannerAd mArticleBannerAd;
    private htmlAdData mhtmlAdData;

    private AdSingleton() {
    }

    public void setIssueBannerAd(IssueBannerAdModel issueBannerAd) {
        this.mIssueBannerAd = issueBannerAd;
    }

    public void setArticleBannerAd(ArticleBannerAd articleBannerAd) {
        this.mArticleBannerAd = articleBannerAd;
    }

    public void sethtmlAdData(htmlAdData hData) {
        this.mhtmlAdData = hData;
    }

    public IssueBannerAdModel getIssueBannerAd() {
        return mIssueBannerAd;
    }

    public ArticleBannerAd getArticleBannerAd() {
        return mArticleBannerAd;
    }

    public htmlAdData gethtmlAdData() {
        return mhtmlAdData;
    }
}
