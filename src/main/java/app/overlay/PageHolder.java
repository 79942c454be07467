/*
 * Holds the state of each grid cell: a thumbnail, position and page id, selected and placeholder
 * flags, and the cell's views once bind() has run. updateIcons, refreshBackground, setSelected and
 * applyThumbnail read photo, removeIcon and addIcon, so bind() must come before them. The plain
 * setters and setSelectedQuietly change only fields and can run before binding.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import app.gl.launcher.R;

/**
 * Data-holder used by [HomePageAdapter] for each cell in the overlay grid.
 * Holds the bitmap thumbnail and bookkeeping flags (selected, placeholder).
 */
public final class PageHolder {

    private ImageView removeIcon;

    private Bitmap thumbnail;
    
    private ImageView photo;
    
    private View itemView;

    private int position;
    
    private int pageId;

    private boolean selected;

    private boolean placeholder;
    
    private ImageView addIcon;
    
    private final int backgroundColor = 822083583;
    
    public ImageView getRemoveIcon() {
        return this.removeIcon;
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
    
    public void updateIcons() {
        // Placeholder cells show only the add icon and real cells show only the remove icon. GONE
        // also frees the hidden icon's layout space.
        if (placeholder) {
            addIcon.setVisibility(View.VISIBLE);
            removeIcon.setVisibility(View.GONE);
        } else {
            addIcon.setVisibility(View.GONE);
            removeIcon.setVisibility(View.VISIBLE);
        }
    }
    
    public boolean getSelected() {
        return selected;
    }
    
    public boolean isPlaceholder() {
        return placeholder;
    }
    
    public void setPlaceholder(boolean isPlaceholder) {
        placeholder = isPlaceholder;
    }
    
    public void setSelected(boolean isSelected) {
        selected = isSelected;
        refreshBackground();
    }
    
    /**
     * Requires bind() first. When unselected, the remove icon reappears only if the cell is not
     * the placeholder. The add icon is left as it is.
     */
    public void refreshBackground() {
        // Selected cells get the drag drawable as background and lose the remove icon. Deselecting
        // restores the fixed background colour.
        if (selected) {
            photo.setBackgroundResource(R.drawable.ic_draggable);
            removeIcon.setVisibility(View.GONE);
        } else {
            photo.setBackgroundColor(backgroundColor);
            if (!placeholder)
                removeIcon.setVisibility(View.VISIBLE);
        }
    }
    
    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }
    
    public void setSelectedQuietly(boolean isSelected) {
        // Changes only the flag; the background and icons keep their old look until
        // refreshBackground or setSelected runs.
        selected = isSelected;
    }
    
    public void bind(View view, int newPosition) {
        position = newPosition;
        itemView = view;
        photo = itemView.findViewById(R.id.thumbImage);
        removeIcon = itemView.findViewById(R.id.remove_checkbox);
        addIcon = itemView.findViewById(R.id.remove_icon);
        // All four views are tagged with this holder, so getTag() on any of them returns it.
        itemView.setTag(this);
        photo.setTag(this);
        removeIcon.setTag(this);
        addIcon.setTag(this);
    }
    
    public void applyThumbnail() {
        // A null thumbnail, as set on placeholders, clears any image left in the view from an
        // earlier binding.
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
