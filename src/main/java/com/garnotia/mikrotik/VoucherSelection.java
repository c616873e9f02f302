/*
 * Select-all toggle: removes every visible id when all are already selected, otherwise adds them
 * all.
 */
package com.garnotia.mikrotik;

import java.util.Set;

final class VoucherSelection {
    static void toggleAll(Set<String> selected, Set<String> visibleIds) {
        if (visibleIds.isEmpty()) return;
        if (selected.containsAll(visibleIds)) selected.removeAll(visibleIds);
        else selected.addAll(visibleIds);
    }
}
