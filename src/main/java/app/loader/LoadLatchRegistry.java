/*
 * Keeps eight shared one-count CountDownLatch gates that loading steps wait on with bounded
 * timeouts. It also has helpers that look up, remove and fill display data for app entries held in
 * LauncherStore's map, which is keyed "package/class". The latch fields stay null until
 * resetLatches runs; before that the getters return null and every await method returns at once.
 * resolveMetadata fills an ItemInfo's drawable and secondary label from its stored icon, then
 * AppFileCache, then the store entry, while buildMetadata fills only the drawable, from the stored
 * icon or DragDropIconLoader.
 */
package app.loader;

import app.shortcut.AppFileCache;
import app.shortcut.ShortcutCache;

import app.dock.ItemInfo;

import app.gl.launcher.AppItem;
import app.gl.launcher.DragDropIconLoader;
import app.gl.launcher.ErrorLogger;
import app.gl.launcher.LauncherStore;
import g.app.gl.al.ThemeHelper;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;

public final class LoadLatchRegistry {
	public static final LoadLatchRegistry INSTANCE = new LoadLatchRegistry();
	/**
	 * All eight latches are static, so every caller shares them. Only resetLatches replaces them,
	 * and since each starts at count 1, a single countDown releases all of its waiters.
	 */
	private static CountDownLatch finishLatch;
	private static CountDownLatch initLatch;
	private static CountDownLatch loadLatch;
	private static CountDownLatch prepareLatch;
	private static CountDownLatch readyLatch;
	private static CountDownLatch resumeLatch;
	private static CountDownLatch scanLatch;
	private static CountDownLatch settleLatch;

	private LoadLatchRegistry() {
	}

	/**
	 * Scans every key for the prefix pName plus "/", so pName "com.a" matches "com.a/Main" but not
	 * "com.ab/Main". The false argument makes the match case-sensitive, and a null store map
	 * throws.
	 */
	public final boolean hasPackage(String pName) {
		Intrinsics.checkNotNullParameter(pName, "pName");
		Map appsByKey = LauncherStore.INSTANCE.getAppsByKey();
		Intrinsics.checkNotNull(appsByKey);
		for (String key : (Set<String>) appsByKey.keySet()) {
			if (StringsKt.startsWith(key, pName + "/", false)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Exact lookup on the "package/class" key the store map uses; returns null when nothing
	 * matches.
	 */
	public final AppItem findClassEntry(String pName, String cName) {
		Intrinsics.checkNotNullParameter(pName, "pName");
		Intrinsics.checkNotNullParameter(cName, "cName");
		Map appsByKey = LauncherStore.INSTANCE.getAppsByKey();
		Intrinsics.checkNotNull(appsByKey);
		return (AppItem) appsByKey.get(pName + "/" + cName);
	}

	/**
	 * Unlike findClassEntry, this reads nothing from the store map; the result comes entirely from
	 * ShortcutCache.parseShortcut.
	 */
	public final AppItem resolveClassEntry(String pName, String cName) {
		Intrinsics.checkNotNullParameter(pName, "pName");
		Intrinsics.checkNotNullParameter(cName, "cName");
		return ShortcutCache.INSTANCE.parseShortcut(pName, cName);
	}

	public final void resolveMetadata(ItemInfo itemInfo, boolean resolveLabel) {
		Intrinsics.checkNotNullParameter(itemInfo, "<this>");
		// Cleared first so a drawable from an earlier call never survives when no source below
		// yields one.
		itemInfo.setDrawable(null);
		if (itemInfo.getCurrentIcon() != null) {
			byte[] currentIcon = itemInfo.getCurrentIcon();
			Intrinsics.checkNotNull(currentIcon);
			// An empty icon array counts as no icon, and the drawable stays null for the later
			// sources to fill.
			if (currentIcon.length != 0) {
				itemInfo.setDrawable(ThemeHelper.INSTANCE.decodeAppDrawable(itemInfo.getCurrentIcon()));
				// Stops only when an icon was decoded and a real label exists. A null label, or
				// one equal to the store's getBracketBang value, goes on to fill the secondary
				// label and keeps the decoded drawable.
				if (itemInfo.getLabel() != null && !Intrinsics.areEqual(itemInfo.getLabel(), LauncherStore.INSTANCE.getBracketBang())) {
					return;
				}
			}
		}
		// The cached drawable is used only if none was decoded, but the secondary label is always
		// overwritten here; without a stored label the app entry below gives it.
		if (resolveLabel) {
			if (itemInfo.getDrawable() == null) {
				String packageName = itemInfo.getPackageName();
				Intrinsics.checkNotNull(packageName);
				String className = itemInfo.getClassName();
				Intrinsics.checkNotNull(className);
				itemInfo.setDrawable(AppFileCache.instance.getAppDrawable(packageName, className));
			}
			String packageName = itemInfo.getPackageName();
			Intrinsics.checkNotNull(packageName);
			String className = itemInfo.getClassName();
			Intrinsics.checkNotNull(className);
			itemInfo.setSecondaryLabel(AppFileCache.instance.getLabel(packageName, className));
			// Both were found in AppFileCache, so the store entry is not consulted.
			if (itemInfo.getDrawable() != null && itemInfo.getSecondaryLabel() != null) {
				return;
			}
		}
		String packageName = itemInfo.getPackageName();
		Intrinsics.checkNotNull(packageName);
		String className = itemInfo.getClassName();
		Intrinsics.checkNotNull(className);
		// Reached when resolveLabel is false or AppFileCache left the drawable or label null. With
		// no entry, the ItemInfo keeps whatever was set, possibly a null drawable.
		AppItem entry = findClassEntry(packageName, className);
		// Final fallback. The entry's appLabel replaces any secondary label already set, and its
		// icon fills only a still-empty drawable.
		if (entry != null) {
			if (itemInfo.getDrawable() == null) {
				itemInfo.setDrawable(entry.getIcon());
			}
			itemInfo.setSecondaryLabel(entry.getAppLabel());
			return;
		}
	}

	/**
	 * Unlike resolveMetadata, this never touches labels and does not clear the drawable first, but
	 * both paths assign it.
	 */
	public final void buildMetadata(ItemInfo itemInfo, boolean useCached) {
		Intrinsics.checkNotNullParameter(itemInfo, "<this>");
		if (itemInfo.getCurrentIcon() != null) {
			byte[] currentIcon = itemInfo.getCurrentIcon();
			Intrinsics.checkNotNull(currentIcon);
			if (currentIcon.length != 0) {
				itemInfo.setDrawable(ThemeHelper.INSTANCE.decodeAppDrawable(itemInfo.getCurrentIcon()));
				return;
			}
		}
		DragDropIconLoader dragDropIconLoader = new DragDropIconLoader();
		String packageName = itemInfo.getPackageName();
		Intrinsics.checkNotNull(packageName);
		// Only the package name goes to DragDropIconLoader, so every item of one package without a
		// stored icon gets the same lookup; useCached is passed straight through.
		itemInfo.setDrawable(DragDropIconLoader.getDragDropEntryWithDefaults(dragDropIconLoader, packageName, null, useCached, false, 10, null).getIcon());
	}

	/**
	 * Returns null until resetLatches has run once.
	 */
	public final CountDownLatch getInitLatch() {
		return initLatch;
	}

	public final CountDownLatch getSettleLatch() {
		return settleLatch;
	}

	/**
	 * Waits bound in seconds: init and settle 5, prepare, load, ready and resume 10, scan and
	 * finish 20. The await result is ignored, so a timeout returns like a release. After an
	 * interrupt is logged, the thread's interrupt status is set again.
	 */
	public final void awaitSettle() {
		try {
			// Read into a local once, so the null check and the await use the same latch even if
			// resetLatches replaces the field in between.
			CountDownLatch countDownLatch = settleLatch;
			if (countDownLatch != null) {
				countDownLatch.await(5L, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			ErrorLogger.INSTANCE.logError(e);
			Thread.currentThread().interrupt();
		}
	}

	public final CountDownLatch getResumeLatch() {
		return resumeLatch;
	}

	public final void awaitResume() {
		try {
			CountDownLatch countDownLatch = resumeLatch;
			if (countDownLatch != null) {
				countDownLatch.await(10L, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			ErrorLogger.INSTANCE.logError(e);
			Thread.currentThread().interrupt();
		}
	}

	public final CountDownLatch getReadyLatch() {
		return readyLatch;
	}

	public final void awaitReady() {
		try {
			CountDownLatch countDownLatch = readyLatch;
			if (countDownLatch != null) {
				countDownLatch.await(10L, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			ErrorLogger.INSTANCE.logError(e);
			Thread.currentThread().interrupt();
		}
	}

	public final CountDownLatch getPrepareLatch() {
		return prepareLatch;
	}

	public final CountDownLatch getScanLatch() {
		return scanLatch;
	}

	public final CountDownLatch getLoadLatch() {
		return loadLatch;
	}

	public final void awaitLoad() {
		try {
			CountDownLatch countDownLatch = loadLatch;
			if (countDownLatch != null) {
				countDownLatch.await(10L, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			ErrorLogger.INSTANCE.logError(e);
			Thread.currentThread().interrupt();
		}
	}

	public final void awaitScan() {
		try {
			CountDownLatch countDownLatch = scanLatch;
			if (countDownLatch != null) {
				countDownLatch.await(20L, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			ErrorLogger.INSTANCE.logError(e);
			Thread.currentThread().interrupt();
		}
	}

	public final CountDownLatch getFinishLatch() {
		return finishLatch;
	}

	public final void awaitInit() {
		try {
			CountDownLatch countDownLatch = initLatch;
			if (countDownLatch != null) {
				countDownLatch.await(5L, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			ErrorLogger.INSTANCE.logError(e);
			Thread.currentThread().interrupt();
		}
	}

	public final void awaitPrepare() {
		try {
			CountDownLatch countDownLatch = prepareLatch;
			if (countDownLatch != null) {
				countDownLatch.await(10L, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			ErrorLogger.INSTANCE.logError(e);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Replaces all eight latches with fresh count-1 ones. Threads already blocked on the old
	 * latches keep waiting on those objects until they are counted down or time out.
	 */
	public final void resetLatches() {
		scanLatch = new CountDownLatch(1);
		prepareLatch = new CountDownLatch(1);
		initLatch = new CountDownLatch(1);
		settleLatch = new CountDownLatch(1);
		loadLatch = new CountDownLatch(1);
		readyLatch = new CountDownLatch(1);
		resumeLatch = new CountDownLatch(1);
		finishLatch = new CountDownLatch(1);
	}

	public final void removeClassEntry(String pName, String cName) {
		Intrinsics.checkNotNullParameter(pName, "pName");
		Intrinsics.checkNotNullParameter(cName, "cName");
		LauncherStore launcherStore = LauncherStore.INSTANCE;
		Map appsByKey = launcherStore.getAppsByKey();
		Intrinsics.checkNotNull(appsByKey);
		// remove returns the stored item, and that object is what is taken out of the lists; a
		// missing key changes nothing.
		AppItem appItem = (AppItem) appsByKey.remove(pName + "/" + cName);
		if (appItem != null) {
			List allApps = launcherStore.getAllApps();
			Intrinsics.checkNotNull(allApps);
			allApps.remove(appItem);
			// pinnedApps is only touched when the removed item is flagged selected or pinned.
			if (appItem.isSelected() || appItem.isPinned()) {
				List pinnedApps = launcherStore.getPinnedApps();
				Intrinsics.checkNotNull(pinnedApps);
				pinnedApps.remove(appItem);
			}
		}
	}

	public final void awaitFinish() {
		try {
			CountDownLatch countDownLatch = finishLatch;
			if (countDownLatch != null) {
				countDownLatch.await(20L, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			ErrorLogger.INSTANCE.logError(e);
			Thread.currentThread().interrupt();
		}
	}
}
