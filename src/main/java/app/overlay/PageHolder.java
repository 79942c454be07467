package app.overlay;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import app.gl.launcher.R;

/**
 * Data-holder used by [HomePageAdapter] for each cell in the overlay grid.
 * Holds the bitmap thumbnail and bookkeeping flags (selected, checked).
 */
public final class PageHolder {

    private ImageView uncheckedIcon;

    private Bitmap thumbnail;
    
    private ImageView photo;
    
    private View itemView;

    private int position;
    
    private int pageId;

    private boolean selected;

    private boolean checked;
    
    private ImageView checkedIcon;
    
    private final int backgroundColor = 822083583;
    
    public ImageView getUncheckedIcon() {
        return this.uncheckedIcon;
    }
    
    public ImageView getPhoto() {
        return this.photo;
    }
    
    public int getPosition() {
        return this.position;
    }
    
    public int getPageId() {
        return pageId;
    }
    
    /**
     * Requires bind() first. Exactly one of the two icons ends up visible.
     */
    public void updateIcons() {
        if (checked) {
            checkedIcon.setVisibility(View.VISIBLE);
            uncheckedIcon.setVisibility(View.GONE);
        } else {
            checkedIcon.setVisibility(View.GONE);
            uncheckedIcon.setVisibility(View.VISIBLE);
        }
    }
    
    public boolean getSelected() {
        return selected;
    }
    
    public boolean getChecked() {
        return checked;
    }
    
    public void setChecked(boolean isChecked) {
        checked = isChecked;
    }
    
    public void setSelected(boolean isSelected) {
        selected = isSelected;
        refreshBackground();
    }
    
    /**
     * Requires bind() first. When unselected, the unchecked icon reappears only if the cell is not
     * checked. The checked icon is left as it is.
     */
    public void refreshBackground() {
        if (selected) {
            photo.setBackgroundResource(R.drawable.ic_draggable);
            uncheckedIcon.setVisibility(View.GONE);
        } else {
            photo.setBackgroundColor(backgroundColor);
            if (!checked)
                uncheckedIcon.setVisibility(View.VISIBLE);
        }
    }
    
    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }
    
    /**
     * Changes only the flag and touches no views, so it works before bind().
     */
    public void setSelectedQuietly(boolean isSelected) {
        selected = isSelected;
    }
    
    /**
     * Tags the item view and all three child views with this holder, so a listener on any of them
     * can reach it through getTag(). All three ids must exist in the item layout.
     */
    public void bind(View view, int newPosition) {
        position = newPosition;
        itemView = view;
        photo = itemView.findViewById(R.id.thumbImage);
        uncheckedIcon = itemView.findViewById(R.id.remove_checkbox);
        checkedIcon = itemView.findViewById(R.id.remove_icon);
        itemView.setTag(this);
        photo.setTag(this);
        uncheckedIcon.setTag(this);
        checkedIcon.setTag(this);
    }
    
    /**
     * A null thumbnail, as on the placeholder cell, clears any image left from a previous binding.
     */
    public void applyThumbnail() {
        if (thumbnail == null) {
            photo.setImageDrawable(null);
        } else {
            photo.setImageBitmap(thumbnail);
        }
    }
    
    public void setPosition(int newPosition) {
        position = newPosition;
    }
    
    public void setPageId(int newPageId) {
        pageId = newPageId;
    }
    
}
