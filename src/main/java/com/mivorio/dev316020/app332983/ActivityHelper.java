/*
 * Static helpers for activities that use a list-navigation action bar. They find the running
 * activity's position in the activity_classes array, look up a title in activity_titles, and set
 * the bar's title, home button and navigation list. The navigation list is built from
 * activity_titles, while getActivityIndex indexes activity_classes, so positions agree only if
 * both arrays list their entries in the same order. Options handling inflates two menus and turns
 * the home, preferences and about items into intents or a dialog. Each helper that takes an
 * ActionBar ignores a null bar.
 */
package com.mivorio.dev316020.app332983;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import junit.framework.Assert;

final class ActivityHelper {

    /**
     * Builds each candidate as package name plus "." plus the array entry (package a.b and entry
     * Radio give a.b.Radio) and compares it exactly with the context's runtime class name. Returns
     * the first matching index, or -1 when nothing matches or the array is empty.
     */
    static int getActivityIndex(final Context ctx) {
        final int index;

        final String[] activityClassNames = ctx.getResources().getStringArray(R.array.activity_classes);
        final String className = ctx.getClass().getName();
        final String basePath = ctx.getPackageName() + ".";
        int i = 0;
        final int len = activityClassNames.length;
        while (true) {
            if (i < len) {
                final String activityClassName = activityClassNames[i];

                if (className.equals(basePath + activityClassName)) {
                    index = i;
                    break;
                }

                i++;
            } else {
                // Not one of the listed activities
                index = -1;
                break;
            }
        }

        return index;
    }

    /**
     * A negative or too large idx gives an empty title instead of an exception; this covers the -1
     * that getActivityIndex returns for an unlisted activity.
     */
    static String getActivityTitle(final Context ctx, final int idx) {
        final String title;

        final String[] activityTitles = ctx.getResources().getStringArray(R.array.activity_titles);

        if ((activityTitles != null) && (idx >= 0) && (idx < activityTitles.length)) {
            title = activityTitles[idx];
        } else {
            // Default title
            title = "";
        }

        return title;
    }

    /**
     * Compares className with the bare array entries ignoring case, and returns the
     * package-qualified entry in the array's own casing, so "radio" can yield a.b.Radio. When
     * several entries match, the last one wins; when none match, the result is an empty string.
     */
    static String getActivityClassName(final Context ctx, final String className) {
        String activityClass = "";

        final String[] activityClassNames = ctx.getResources().getStringArray(R.array.activity_classes);

        final String basePath = ctx.getPackageName() + ".";

        final int len = activityClassNames.length;
        for (int i = 0; i < len; i++) {
            final String activityClassName = activityClassNames[i];

            if (className.equalsIgnoreCase(activityClassName)) {
                activityClass = basePath + activityClassName;
            }
        }

        return activityClass;
    }

    static void selectNavigationItem(final ActionBar actionBar, final int position) {
        if (actionBar != null) {
            actionBar.setSelectedNavigationItem(position);
        }
    }

	static void setBarTitle(final ActionBar actionBar, final String title) {
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	/**
	 * Shows the home icon as a clickable button and turns custom views off; the title is shown
	 * only when displayTitle is true.
	 */
	static void configureHomeButton(final ActionBar actionBar, final boolean displayTitle) {
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowTitleEnabled(displayTitle);
		}
	}

    /**
     * Both resources are inflated into the same menu, the preferences resource first.
     */
    static void inflateOptionsMenu(final MenuInflater inflater, final Menu menu) {
		inflater.inflate(R.menu.mivorio_preferences_options_menu, menu);
		inflater.inflate(R.menu.default_options_menu, menu);
	}

    /**
     * Returns true only when the item was acted on. Preferences starts the preferences activity
     * with CLEAR_TOP, which reuses an instance already on the task stack instead of stacking
     * another. About shows managed dialog 0. Any other id returns false, leaving the item
     * unhandled.
     */
    static boolean handleOptionsItem(final Activity activity, final MenuItem item) {
        final boolean result;

        switch (item.getItemId()) {
            case android.R.id.home: {
                final Intent upIntent = getLauncherIntent(activity);
                if (upIntent != null) {
                    activity.startActivity(upIntent);
                    result = true;
                } else {
                    // There is no launcher intent, either because none could be resolved or
                    // because this activity is the launcher itself, so the home press is reported
                    // as unhandled.
                    result = false;
                }
            }
            break;

            case R.id.preferences: {
                final Intent intent = new Intent(activity, MivorioPreferencesActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                result = true;
            }
            break;

            case R.id.about: {
				activity.showDialog(0);
				result = true;
            }
            break;

            default:
                result = false;
        }

        return result;
    }

	/**
	 * Resolves activity_launcher_name within this package. Returns null when the name is empty,
	 * the class cannot be loaded, the class is not an Activity, or it is the calling activity's
	 * own class; that last case keeps a home press from restarting the current screen.
	 */
	private static Intent getLauncherIntent(final Context context) {
		Intent launch = null;

		final String packageName = context.getPackageName();
		final String thisClassName = context.getClass().getName();

		final String launcherClassName = context.getResources().getString(R.string.activity_launcher_name);
		if (!launcherClassName.equals("")) {
			final String className = packageName + "." + launcherClassName;
			try {
				final Class<?> activityClass = Class.forName(className);
				if (Activity.class.isAssignableFrom(activityClass) && !thisClassName.equals(activityClass.getName())) {
					launch = new Intent(context, activityClass);
					launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
			} catch (ClassNotFoundException e) {
				// A missing class is only logged, and the method then returns null.
				e.printStackTrace();
			}
		}

		return launch;
	}

	/**
	 * Loads activity_titles into a spinner adapter that uses the bar's themed context, so the
	 * dropdown follows the bar's theme. Switches the bar to list navigation and hands
	 * currentItemPosition to NavigationCallback.
	 */
	static void setupNavigationList(final ActionBar actionBar, final int currentItemPosition) {
		// A negative position, such as -1 from getActivityIndex, fails here with an
		// AssertionFailedError, even when actionBar is null.
		Assert.assertTrue(currentItemPosition >= 0);

		if (actionBar != null) {
			final Context actionBarContext = actionBar.getThemedContext();
			final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(actionBarContext,
					R.array.activity_titles,
					R.layout.sherlock_spinner_dropdown_item);
			adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setListNavigationCallbacks(adapter, new NavigationCallback(actionBarContext, currentItemPosition, actionBar));
		}
	}

}
