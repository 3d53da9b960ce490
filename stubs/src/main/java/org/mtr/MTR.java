// Stand-in for MTR's MTR: the mod's entry point, holding the running core.
package org.mtr;

import org.mtr.core.Main;

public class MTR {

    // Read by a mixin accessor in the mod; deliberately no getter.
    private static Main main;

    public static void init(Main main) {
        MTR.main = main;
    }
}
