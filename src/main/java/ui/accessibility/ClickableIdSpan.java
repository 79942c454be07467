/*
 * A clickable span that, when clicked, has its accessibility node perform the stored action id
 * with a Bundle holding the span id under ACCESSIBILITY_CLICKABLE_SPAN_ID; the clicked view is not
 * used.
 */
package ui.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class ClickableIdSpan extends ClickableSpan {
	private final int actionId;
	private final AccessibilityNodeInfoCompat nodeInfo;
	private final int spanId;

	public ClickableIdSpan(int spanId, AccessibilityNodeInfoCompat nodeInfo, int actionId) {
		this.spanId = spanId;
		this.nodeInfo = nodeInfo;
		this.actionId = actionId;
	}

	@Override
	public void onClick(View widget) {
		Bundle bundle = new Bundle();
		bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
		this.nodeInfo.performAction(this.actionId, bundle);
	}
}
