// Stand-in for the app store's billing service, which is not rebuilt here. A purchase never
// completes, so every item stays unpaid; only a test's own call to setOwned marks one owned.
package appstore;

import java.util.HashSet;
import java.util.Set;

public final class AppStoreBilling {
    private static final Set<String> owned = new HashSet<>();

    private AppStoreBilling() {
    }

    /** Runs the purchase of item and answers whether the user owns it afterwards. */
    public static synchronized boolean purchase(String item) {
        return owned.contains(item);
    }

    public static synchronized void setOwned(String item, boolean isOwned) {
        if (isOwned) owned.add(item); else owned.remove(item);
    }
}
