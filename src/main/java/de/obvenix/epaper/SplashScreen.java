/*
 * Hides the action bar, fetches ad configuration JSON, and stores the parsed ad models in
 * AdSingleton before starting MainActivity and finishing. On a good response the next screen
 * starts with no delay. On an error it starts after 200 ms, with no ads stored.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;

import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Models.Ads.ArticleBannerAd;
import de.obvenix.epaper.Models.Ads.IssueBannerAdModel;
import de.obvenix.epaper.Models.Ads.htmlAdData;
import de.obvenix.epaper.util.AdSingleton;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.M31JsonFetch;

import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {

    private SharedPreferences pref;

    private void hide(){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        hide();
        final AppConfig config = new AppConfig();
        this.pref = getSharedPreferences("appconfig", Context.MODE_PRIVATE);

        // The fetch is asynchronous, so the splash layout stays on screen until a callback
        // arrives.
        M31JsonFetch request = new M31JsonFetch(this, new M31JsonFetchDelegate (){
            @Override
            public boolean didfinishFetchingJson(JSONObject response, Integer id) {
                parseAdsJson(response);
                setSplashScreen(0);
                return false;
            }

            @Override
            public void didReceiveError(VolleyError error) {
                setSplashScreen(200);
            }
        }, 0);

        // Request id 0 matches the id given to the delegate's constructor.
        request.getJsonResponse(config.CompletePath + "/getADData.php?appVersion=5.1:2500", 0);
    }

    private void setSplashScreen(int waitTime){
        /* Start the main activity after the given delay
         * and close this splash screen. */
        new Handler().postDelayed(() -> {
                Intent mainIntent = new Intent(SplashScreen.this,MainActivity.class);
                SplashScreen.this.startActivity(mainIntent);
                SplashScreen.this.finish();
        }, waitTime);
    }

    private void parseAdsJson(JSONObject json){
        // A null response stores nothing, but navigation still goes ahead.
        if(json != null) {
            // optJSONObject returns null for a missing key or a non-object value, and each model
            // below is built even then.
            JSONObject issueBannerJson = json.optJSONObject("IssueBannerAd");
            JSONObject articleBannerJson = json.optJSONObject("ArticleBannerAd");
            JSONObject htmlAdJson = json.optJSONObject("htmlAdData");

            htmlAdData htmlad = new htmlAdData(htmlAdJson);

            AdSingleton.getInstance().sethtmlAdData(htmlad);

            ArticleBannerAd articleAd = new ArticleBannerAd(articleBannerJson);

            AdSingleton.getInstance().setArticleBannerAd(articleAd);

            IssueBannerAdModel issueAd = new IssueBannerAdModel(issueBannerJson);

            AdSingleton.getInstance().setIssueBannerAd(issueAd);
        }
    }
}
