/*
 * Static helpers set properties on a menu item. Each setter calls SupportMenuItem's method when
 * the item implements it, calls the framework MenuItem method on API 26 (Android O) and later, and
 * otherwise does nothing. setActionProvider has no framework branch: for a plain item it logs a
 * warning and returns the item unchanged. MenuItemApi26 holds the direct framework calls, so they
 * run only after the SDK check.
 */
package menu;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;

import androidx.core.internal.view.SupportMenuItem;
import androidx.core.view.ActionProvider;

/**
 * Abstract with only static members, so it is used without an instance.
 */
public abstract class MenuItemCompat {
	/**
	 * For a SupportMenuItem, returns whatever setSupportActionProvider returns. A plain item never
	 * gets the provider on any API level.
	 */
	public static MenuItem setActionProvider(MenuItem menuItem, ActionProvider actionProvider) {
		if (menuItem instanceof SupportMenuItem) {
			return ((SupportMenuItem) menuItem).setSupportActionProvider(actionProvider);
		}
		Log.w("MenuItemCompat", "setActionProvider: item does not implement SupportMenuItem; ignoring");
		return menuItem;
	}

	/**
	 * For a plain item below API 26, the call is dropped with no log, unlike setActionProvider.
	 */
	public static void setAlphabeticShortcut(MenuItem menuItem, char alphaChar, int alphaModifiers) {
		if (menuItem instanceof SupportMenuItem) {
			((SupportMenuItem) menuItem).setAlphabeticShortcut(alphaChar, alphaModifiers);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The helper's returned item is discarded, so this setter and its siblings return
			// nothing.
			MenuItemApi26.setAlphabeticShortcut(menuItem, alphaChar, alphaModifiers);
		}
	}

	public static void setContentDescription(MenuItem menuItem, CharSequence description) {
		if (menuItem instanceof SupportMenuItem) {
			((SupportMenuItem) menuItem).setContentDescription(description);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			MenuItemApi26.setContentDescription(menuItem, description);
		}
	}

	public static void setIconTintList(MenuItem menuItem, ColorStateList iconTintList) {
		if (menuItem instanceof SupportMenuItem) {
			((SupportMenuItem) menuItem).setIconTintList(iconTintList);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			MenuItemApi26.setIconTintList(menuItem, iconTintList);
		}
	}

	public static void setIconTintMode(MenuItem menuItem, PorterDuff.Mode iconTintMode) {
		if (menuItem instanceof SupportMenuItem) {
			((SupportMenuItem) menuItem).setIconTintMode(iconTintMode);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			MenuItemApi26.setIconTintMode(menuItem, iconTintMode);
		}
	}

	public static void setNumericShortcut(MenuItem menuItem, char numericChar, int numericModifiers) {
		if (menuItem instanceof SupportMenuItem) {
			((SupportMenuItem) menuItem).setNumericShortcut(numericChar, numericModifiers);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			MenuItemApi26.setNumericShortcut(menuItem, numericChar, numericModifiers);
		}
	}

	public static void setTooltipText(MenuItem menuItem, CharSequence tooltipText) {
		if (menuItem instanceof SupportMenuItem) {
			((SupportMenuItem) menuItem).setTooltipText(tooltipText);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			MenuItemApi26.setTooltipText(menuItem, tooltipText);
		}
	}

	/**
	 * Each method forwards to a framework MenuItem setter added in API 26 and returns its result.
	 * Callers reach it only behind the SDK_INT check.
	 */
	abstract static class MenuItemApi26 {
		static MenuItem setAlphabeticShortcut(MenuItem menuItem, char alphaChar, int alphaModifiers) {
			return menuItem.setAlphabeticShortcut(alphaChar, alphaModifiers);
		}

		static MenuItem setContentDescription(MenuItem menuItem, CharSequence description) {
			return menuItem.setContentDescription(description);
		}

		static MenuItem setIconTintList(MenuItem menuItem, ColorStateList iconTintList) {
			return menuItem.setIconTintList(iconTintList);
		}

		static MenuItem setIconTintMode(MenuItem menuItem, PorterDuff.Mode iconTintMode) {
			return menuItem.setIconTintMode(iconTintMode);
		}

		static MenuItem setNumericShortcut(MenuItem menuItem, char numericChar, int numericModifiers) {
			return menuItem.setNumericShortcut(numericChar, numericModifiers);
		}

		static MenuItem setTooltipText(MenuItem menuItem, CharSequence tooltipText) {
			return menuItem.setTooltipText(tooltipText);
		}
	}
}
