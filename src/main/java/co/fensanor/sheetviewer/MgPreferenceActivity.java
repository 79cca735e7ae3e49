/*
 * Settings screen that hosts SettingsFragment and keeps shared values in static fields: the Google
 * accounts on the device, the saved Drive sync account, the app version name, a tap counter and
 * the latest instance. onCreate sets up the action bar and fills these fields, then commits the
 * fragment; the up button finishes the activity. writeStatus is a static helper that writes a
 * small text record to private app storage.
 */
package co.fensanor.sheetviewer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class MgPreferenceActivity extends Activity {
	static MgPreferenceActivity instance;
	static Account[] accounts = null;
	static String syncAccount = null;
	static String appVersion = null;
	static int versionTapCount;

	/**
	 * Overwrites the private file srp_status with a version line, then key=value lines for the
	 * time, count and flag. For example, (1000, 21, 1) writes 1.0, prevtm=1000, cnt=21 and
	 * dntshw=1. An IOException is only printed.
	 */
	static void writeStatus(Context context, long paramLong, int paramInt1, int paramInt2)
	{
		try
		{
			FileOutputStream localFileOutputStream = context.openFileOutput("srp_status", Context.MODE_PRIVATE);
			PrintWriter localPrintWriter = new PrintWriter(new OutputStreamWriter(localFileOutputStream, "UTF-8"));
			localPrintWriter.println("1.0");
			localPrintWriter.println("prevtm=" + Long.toString(paramLong));
			localPrintWriter.println("cnt=" + Integer.toString(paramInt1));
			localPrintWriter.println("dntshw=" + Integer.toString(paramInt2));
			localPrintWriter.close();
		}
		catch(IOException localIOException)
		{
			localIOException.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);
		ActionBar bar = getActionBar();
		bar.setIcon(R.drawable.ic_action_title_icon);
		bar.setDisplayShowTitleEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		AccountManager localAccountManager = AccountManager.get(this);
		accounts = localAccountManager.getAccountsByType("com.google");
		// Reset on every creation, so each visit to the screen counts taps from zero.
		versionTapCount = 0;
		instance = this;
		// "-1" is the fallback when no sync account has been saved.
		syncAccount = PreferenceManager.getDefaultSharedPreferences(this).getString("gdrive_sync_account", "-1");
		PackageManager pckManager = this.getPackageManager();
    	PackageInfo pckInfo;
    	try {
	    	// If the package lookup fails, appVersion keeps its earlier static value, which is
	    	// null the first time.
	    	pckInfo = pckManager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
	    	appVersion = pckInfo.versionName;
    	} catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
    	}
		// The fragment is committed last, after all static fields are filled.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch(item.getItemId())
        {
            case android.R.id.home:
                finish();
                result = true;
                break;
        }
        return result;
    }
}
