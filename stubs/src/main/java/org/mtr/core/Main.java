// Stand-in for MTR's Main: the running MTR core, holding one simulator per dimension.
package org.mtr.core;

import java.util.List;

import org.mtr.core.simulation.Simulator;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectImmutableList;

public class Main {

    // Read by a mixin accessor in the mod; deliberately no getter.
    private final ObjectImmutableList<Simulator> simulators;

    public Main(List<Simulator> simulators) {
        this.simulators = new ObjectImmutableList<>(simulators);
    }
}
