// Stand-in for MTR's Simulator: one dimension's sidings, simulated on the simulator's own thread.
package org.mtr.core.simulation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mtr.core.data.Siding;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;

public class Simulator {

    public final String dimension;
    public final ObjectArraySet<Siding> sidings = new ObjectArraySet<>();
    private final ExecutorService executor;
    private volatile long currentMillis;

    public Simulator(String dimension) {
        this.dimension = dimension;
        executor = Executors.newSingleThreadExecutor(task -> {
            final Thread thread = new Thread(task, "Simulator-" + dimension);
            thread.setDaemon(true);
            return thread;
        });
    }

    public void run(Runnable task) {
        executor.execute(task);
    }

    public long getCurrentMillis() {
        return currentMillis;
    }

    // Queued on the simulator thread: advances the clock and every vehicle by millis.
    public void tick(long millis) {
        run(() -> {
            currentMillis += millis;
            sidings.forEach(siding -> siding.iterateVehicles(vehicle -> vehicle.simulate(millis)));
        });
    }
}
