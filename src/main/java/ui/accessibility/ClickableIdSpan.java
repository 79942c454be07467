package ui.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class ClickableIdSpan extends ClickableSpan {
	private final int actionId;
	private final AccessibilityNodeInfoCompat callback;
	private final int spanId;

	public ClickableIdSpan(int spanId, AccessibilityNodeInfoCompat spanCallback, int handlerId) {
		this.spanId = spanId;
		this.callback = spanCallback;
		this.actionId = handlerId;
	}

	@Override //android.text.style.ClickableSpan
	public void onClick(View widget) {
		Bundle bundle = new Bundle();
		bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
		this.callback.performAction(this.actionId, bundle);
	}
}
