package com.dalvitix.dev27.drmylesmunroe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * Base of the app's screens: the feature gate, the content layout, the action bar title, the
 * control colours, the ads and the menu entries that lead to the app's other screens.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * The app's paid features. There is no billing here, so nothing is ever bought: only "none",
	 * the id of a screen that needs no feature, is enabled.
	 */
	public static class Feature {
		public boolean isEnabled(Context context, String featureId) {
			return "none".equals(featureId);
		}
	}

	protected abstract boolean isFeatureEnabled();

	public abstract String[] getActivityClasses();

	protected abstract String getActivityTitle();

	protected abstract String getAnalyticsCategory();

	protected abstract void setContentLayout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isFeatureEnabled()) {
			Toast.makeText(this, R.string.feature_locked, Toast.LENGTH_LONG).show();
			finish();
		}
		setContentLayout();
		Analytics.trackEvent(getAnalyticsCategory(), "Open", getActivityTitle());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// -1 keeps the theme's colours.
		applyControlColors(-1, -1);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		reloadAds();
	}

	protected void setActionBarTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
	}

	/** Colours the playback controls; -1 stands for the theme's default. */
	protected void applyControlColors(int backgroundColor, int foregroundColor) {
	}

	public void reloadAds() {
		AdHelper.reset();
	}

	/** Adds an entry for each of the app's other screens, named by its label. */
	public boolean finishOptionsMenu(MenuInflater inflater, Menu menu) {
		PackageManager packageManager = getPackageManager();
		for (String className : getActivityClasses()) {
			if (className.equals(getClass().getName())) {
				continue;
			}
			ComponentName component = new ComponentName(this, className);
			CharSequence label;
			try {
				label = packageManager.getActivityInfo(component, 0).loadLabel(packageManager);
			} catch (PackageManager.NameNotFoundException e) {
				continue;
			}
			menu.add(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY, label)
				.setIntent(new Intent().setComponent(component));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getIntent() != null) {
			startActivity(item.getIntent());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
