package app.gl.launcher;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.text.StringsKt;

/**
 * Orders items by label, ignoring case, as a two-argument Kotlin function. A null label on either
 * item throws.
 */
final class LabelComparator extends Lambda implements Function2 {
    public static final LabelComparator INSTANCE = new LabelComparator();

    LabelComparator() {
        super(2);
    }

    public final Integer compare(AppItem appItem, AppItem appItem2) {
        String label = appItem.getLabel();
        Intrinsics.checkNotNull(label);
        String label2 = appItem2.getLabel();
        Intrinsics.checkNotNull(label2);
        return StringsKt.compareTo(label, label2, true);
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return compare((AppItem) obj, (AppItem) obj2);
    }
}
