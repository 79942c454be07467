/*
 * Shows page cells in a full-screen two-column grid where they can be reordered by drag.
 * Construction does all the work: it inflates the layout, sizes cells from the stored screen
 * width, appends a placeholder cell, wires a HomePageAdapter to an ItemTouchHelper driven by
 * DragCallback, adds the overlay to the container and cross-fades it in over the main view. hide()
 * reverses this, stores the page count and refreshes the host when the adapter reports changes.
 */
package app.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.dock.ShortcutStore;
import app.gl.launcher.LauncherStore;
import app.gl.launcher.R;

import java.util.List;

public final class OverlayPanel {

    private final Context context;
    private final View mainHost;
    private final RelativeLayout host;
    /**
     * This is the caller's list itself, not a copy; addPlaceholder appends to it, so it must
     * support add.
     */
    private List<PageHolder> items;
    private final Animation enterAnimation;
    private final Animation exitAnimation;

    private View overlayView;
    private RecyclerView recyclerView;

    private int itemWidth;
    private int itemHeight;

    private HomePageAdapter adapter;

    public OverlayPanel(Context context, View mainHost, RelativeLayout container, List<PageHolder> initialItems, Animation enter, Animation exit) {
        this.context = context;
        this.mainHost = mainHost;
        this.host = container;
        this.items = initialItems;
        this.enterAnimation = enter;
        this.exitAnimation = exit;
        // Called from the constructor, so creating a panel already changes the view tree and
        // starts animations.
        showOverlay();
    }

    /**
     * Appends one placeholder cell with no thumbnail, but only while the list is below maxPages.
     * At or above the limit, nothing is added.
     */
    private void addPlaceholder() {
        // Example: with maxPages 4 and 3 items, a fourth is added; with 4 items, none is.
        if (items.size() < LauncherStore.getMaxPages()) {
            PageHolder newItem = new PageHolder();
            newItem.setPlaceholder(true);
            newItem.setThumbnail(null);
            items.add(newItem);
        }
    }

    private void initContent() {
        addPlaceholder();
        setupAdapter();
    }

    private void setupAdapter() {
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        adapter = new HomePageAdapter(items, itemWidth, itemHeight);
        DragCallback dragCallback = new DragCallback(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(dragCallback);
        // Passing null first detaches the helper from any earlier RecyclerView before it is
        // attached to this one.
        touchHelper.attachToRecyclerView(null);
        touchHelper.attachToRecyclerView(recyclerView);
        // Hands the adapter the same helper that is attached to the list.
        adapter.setItemTouchHelper(touchHelper);
        recyclerView.setAdapter(adapter);
        // Keeps up to maxPages off-screen item views cached instead of rebinding them.
        recyclerView.setItemViewCacheSize(LauncherStore.getMaxPages());
    }

    private void showOverlay() {
        overlayView = View.inflate(context, R.layout.overflow_dialog, null);

        // Integer division sets both sizes. For 500: quarter 125, height 375, width 250. For 502
        // the quarter is still 125.
        int screenWidth = LauncherStore.getPrefs().getInt("WIDTH", 500);
        int quarter = screenWidth / 4;
        itemHeight = quarter * 3;
        itemWidth = quarter * 2;

        recyclerView = overlayView.findViewById(R.id.dock_shortcuts);
        recyclerView.setPadding(0, LauncherStore.getPrefs().getInt("STATUSHEIGHT", 25), 0,
                LauncherStore.getPrefs().getInt("NAVHEIGHT", 0));

        // This must run after recyclerView and both sizes are set, because the adapter is built
        // from them.
        initContent();

        ObjectAnimator fadeOutMain = ObjectAnimator.ofFloat(mainHost, View.ALPHA, 0F).setDuration(200);
        ObjectAnimator fadeInOverlay = ObjectAnimator.ofFloat(overlayView, View.ALPHA, 1F).setDuration(300);

        host.addView(overlayView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // An ObjectAnimator with a single target value starts from the current alpha, so the
        // overlay is made transparent here for the 300 ms fade-in.
        overlayView.setAlpha(0F);

        fadeOutMain.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animator.removeAllListeners();
                mainHost.setVisibility(View.INVISIBLE);
                // Alpha is reset to 1 while the view is hidden, so it is not left transparent when
                // hide() makes it visible again.
                mainHost.setAlpha(1F);
                super.onAnimationEnd(animator);
            }
        });

        fadeInOverlay.start();
        fadeOutMain.start();
    }

    public final void hide() {
        // hide() nulls items and adapter, so it expects to run only once per panel.
        items = null;
        LauncherStore.setPageCount(ShortcutStore.instance.getPageCount());
        mainHost.setVisibility(View.VISIBLE);
        mainHost.startAnimation(this.enterAnimation);
        overlayView.startAnimation(this.exitAnimation);
        // The overlay leaves the host once its exit animation has run.
        host.postDelayed(() -> host.removeView(overlayView), exitAnimation.getDuration());
        // isModified is read before the adapter reference is dropped on the next line.
        if (adapter.isModified()) LauncherStore.getHost().onRefresh();
        adapter = null;
    }

    public final void clearHost() {
        // Removes every child of the container, not only the overlay view.
        host.removeAllViews();
    }
}
