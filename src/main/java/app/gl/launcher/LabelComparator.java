/*
 * A singleton two-argument Kotlin function that orders AppItems by label ignoring case;
 * FolderLoader sorts folders with it through a Comparator adapter.
 */
package app.gl.launcher;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.text.StringsKt;

final class LabelComparator extends Lambda implements Function2 {
    public static final LabelComparator INSTANCE = new LabelComparator();

    LabelComparator() {
        super(2);
    }

    public final Integer compare(AppItem first, AppItem second) {
        String firstLabel = first.getLabel();
        Intrinsics.checkNotNull(firstLabel);
        String secondLabel = second.getLabel();
        Intrinsics.checkNotNull(secondLabel);
        return StringsKt.compareTo(firstLabel, secondLabel, true);
    }

    @Override
    public Object invoke(Object first, Object second) {
        // Throws ClassCastException for arguments that aren't AppItems, and a null label throws at
        // checkNotNull.
        return compare((AppItem) first, (AppItem) second);
    }
}
