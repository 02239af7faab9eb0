/*
 * Shows a dialog about the store hostname passed in by start. It maps that hostname to a country
 * name, in feminine and plain forms, and to a language, and maps the device's configured region to
 * an inline language name. All four strings fill one formatted message. OK just closes the
 * activity; the other button opens the system locale settings first.
 */
package com.amazon.mp3.store.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.DialogActivity;
import com.amazon.mp3.config.Configuration;

public class AnywhereLocaleMismatchActivity extends DialogActivity {
  private static final String AMAZON_COM = "amazon.com";
  private static final String AMAZON_CO_UK = "amazon.co.uk";
  private static final String AMAZON_FR = "amazon.fr";
  private static final String AMAZON_DE = "amazon.de";
  
  private static final String EXTRA_ANYWHERE_HOSTNAME = "com.amazon.mp3.EXTRA_ANYWHERE_HOSTNAME";
  
  private String mAnywhereHostname;
  
  /**
   * Matches the exact region strings from Configuration. Any other region falls back to the plain
   * US language resource, not the inline one.
   */
  private int getInlineLanguageFromCurrentLocale() {
    String region = Configuration.getRegion().get();
    if ("en_US".equals(region))
      return R.string.dmusic_locale_language_inline_us;
    else if ("en_UK".equals(region))
      return R.string.dmusic_locale_language_inline_uk;
    else if ("fr_FR".equals(region))
      return R.string.dmusic_locale_language_inline_fr;
    else if ("de_DE".equals(region))
      return R.string.dmusic_locale_language_inline_de;
    
    // Default for an unknown region
    return R.string.dmusic_locale_language_us;
  }

  private int getLanguageFromHostname(String hostname) {
    if (hostname != null) {
      // Uses substring tests in this order, so any hostname containing one of the domains matches
      // it. A null or unrecognised hostname falls back to US.
      if (hostname.contains(AMAZON_COM))
        return R.string.dmusic_locale_language_us;
      if (hostname.contains(AMAZON_CO_UK))
        return R.string.dmusic_locale_language_uk;
      if (hostname.contains(AMAZON_FR))
        return R.string.dmusic_locale_language_fr;
      if (hostname.contains(AMAZON_DE))
        return R.string.dmusic_locale_language_de;
    }
    // Default, in case we are passed some unknown hostname
    return R.string.dmusic_locale_language_us;
  }
  
  /**
   * Returns two resource ids: index 0 is the feminine form of the country name and index 1 is the
   * plain form, with US as the fallback.
   */
  private int[] getLocaleFromHostname(String hostname) {
    if (hostname != null) {
      if (hostname.contains(AMAZON_COM))
        return new int[] { R.string.dmusic_locale_country_us_feminine, R.string.dmusic_locale_country_us };
      if (hostname.contains(AMAZON_CO_UK))
        return new int[] { R.string.dmusic_locale_country_uk_feminine, R.string.dmusic_locale_country_uk };
      if (hostname.contains(AMAZON_FR))
        return new int[] { R.string.dmusic_locale_country_fr_feminine, R.string.dmusic_locale_country_fr };
      if (hostname.contains(AMAZON_DE))
        return new int[] { R.string.dmusic_locale_country_de_feminine, R.string.dmusic_locale_country_de };
      
    }
    // Default, in case we are passed some unknown hostname
    return new int[] { R.string.dmusic_locale_country_us_feminine, R.string.dmusic_locale_country_us };
  }
  
  /**
   * Passes the hostname as an intent extra, which onCreate reads back.
   */
  public static void start(Activity context, String hostname) {
    Intent intent = new Intent(context, AnywhereLocaleMismatchActivity.class);
    intent.putExtra(EXTRA_ANYWHERE_HOSTNAME, hostname);
    context.startActivity(intent);
  }
  
  @Override
  protected Dialog createDialog() {
    int locale[] = getLocaleFromHostname(mAnywhereHostname);
    String localeFeminineString = getString(locale[0]);
    String localeString = getString(locale[1]);
    
    String languageString = getString(getLanguageFromHostname(mAnywhereHostname));
    
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setTitle(R.string.dmusic_anywhere_locale_mismatched_title);
    // Format arguments in order: feminine country, inline current-region language, plain country,
    // hostname language.
    dialog.setMessage(
        getString(
            R.string.dmusic_anywhere_locale_mismatched_desc,
            localeFeminineString, getString(getInlineLanguageFromCurrentLocale()), localeString, languageString));
    
    // Just acknowledge the error and finish the activity
    dialog.setPositiveButton(R.string.dmusic_button_ok, new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) {
        finish();
      }
    });
    
    // Launch the locale settings
    dialog.setNegativeButton(R.string.dmusic_button_change_language, new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Opens the system locale settings, then closes this dialog activity so the user does not
        // return to it.
        startActivity(new Intent(Settings.ACTION_LOCALE_SETTINGS));
        finish();
      }
    });
    
    return dialog.create();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // With no extras at all, the hostname stays null and the helpers show US strings. With extras
    // but no hostname, the activity finishes at once.
    Bundle args = getIntent().getExtras();
    if (args != null) {
      String hostname = args.getString(EXTRA_ANYWHERE_HOSTNAME);
      if (hostname == null) {
        finish();
        return;
      }
      
      mAnywhereHostname = hostname;
    }
  }
}
