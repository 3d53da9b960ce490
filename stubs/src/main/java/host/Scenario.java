// Stand-in host: reads a scenario file (an MTR network, its trains, what the player views) and builds MTR's data from it.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mtr.core.data.Platform;
import org.mtr.core.data.Position;
import org.mtr.core.data.Rail;
import org.mtr.core.data.Route;
import org.mtr.core.data.RouteType;
import org.mtr.core.data.TransportMode;
import org.mtr.core.data.Vehicle;
import org.mtr.core.data.VehicleCar;
import org.mtr.core.data.VehicleExtraData;
import org.mtr.core.tool.Angle;
import org.mtr.data.VehicleExtension;

final class Scenario {
    String dimension = "minecraft/overworld";
    String view = dimension;
    double centerX, centerZ, blockSize = 4;
    int width = 480, height = 270, mouseX = -1, mouseY = -1;
    double guiScale = 1, seconds = 3;
    String png = "target/mtrmap.png";
    final Map<String, Boolean> config = new LinkedHashMap<>();
    final Map<String, Rail> rails = new LinkedHashMap<>();
    final Map<String, Platform> platforms = new HashMap<>();
    final Map<String, Route> routes = new LinkedHashMap<>();
    final Map<String, String> models = new LinkedHashMap<>();
    final List<String[]> trains = new ArrayList<>();

    static Scenario parse(List<String> lines) {
        Scenario scenario = new Scenario();
        for (String line : lines) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+");
            switch (f[0]) {
                case "dimension" -> scenario.dimension = scenario.view = f[1];
                case "view" -> {
                    scenario.view = f[1];
                    scenario.centerX = Double.parseDouble(f[2]);
                    scenario.centerZ = Double.parseDouble(f[3]);
                    scenario.blockSize = Double.parseDouble(f[4]);
                }
                case "gui" -> {
                    scenario.width = Integer.parseInt(f[1]);
                    scenario.height = Integer.parseInt(f[2]);
                    scenario.guiScale = Double.parseDouble(f[3]);
                }
                case "mouse" -> {
                    scenario.mouseX = Integer.parseInt(f[1]);
                    scenario.mouseY = Integer.parseInt(f[2]);
                }
                case "run" -> scenario.seconds = Double.parseDouble(f[1]);
                case "png" -> scenario.png = f[1];
                case "config" -> scenario.config.put(f[1], Boolean.parseBoolean(f[2]));
                case "rail" -> scenario.rails.put(f[1], new Rail(position(f, 2), Angle.valueOf(f[5]), position(f, 6), Angle.valueOf(f[9]),
                        Rail.Shape.QUADRATIC, TransportMode.TRAIN));
                case "platform" -> {
                    Rail rail = scenario.rail(f[2]);
                    scenario.platforms.put(f[1], new Platform(rail.getPosition1(), rail.getPosition2()));
                }
                case "route" -> {
                    f = line.split("\\s+", 6);
                    List<Platform> stops = Arrays.stream(f[4].split(",")).map(scenario.platforms::get).toList();
                    scenario.routes.put(f[1], new Route(scenario.routes.size() + 1, f.length > 5 ? f[5] : "", Integer.parseInt(f[2], 16),
                            RouteType.valueOf(f[3]), TransportMode.TRAIN, stops));
                }
                case "model" -> scenario.models.put(f[1], line.split("\\s+", 3)[2]);
                case "train" -> scenario.trains.add(line.split("\\s+", 11));
                default -> throw new IllegalArgumentException("Unknown scenario line: " + line);
            }
        }
        return scenario;
    }

    // train <id> <route|-> <model> <cars> <car length> <car width> <rail,rail,...> <head progress> <speed> [destination]
    Vehicle vehicle(int index, boolean client) {
        String[] f = trains.get(index);
        Route route = routes.get(f[2]);
        double length = Double.parseDouble(f[5]);
        List<VehicleCar> cars = new ArrayList<>();
        for (int i = 0; i < Integer.parseInt(f[4]); i++) {
            cars.add(new VehicleCar(f[3], length, Double.parseDouble(f[6]), -length / 2 + 2, length / 2 - 2));
        }
        VehicleExtraData extra = new VehicleExtraData(Arrays.stream(f[7].split(",")).map(this::rail).toList(), cars,
                route == null ? "" : route.getName(), f.length > 10 ? f[10] : "", route == null ? 0 : route.getColor(), false);
        double progress = Double.parseDouble(f[8]);
        double speed = Double.parseDouble(f[9]);
        return client ? new VehicleExtension(index + 1, TransportMode.TRAIN, extra, progress, speed, false)
                : new Vehicle(index + 1, TransportMode.TRAIN, extra, progress, speed, false);
    }

    private Rail rail(String id) {
        Rail rail = rails.get(id);
        if (rail == null) {
            throw new IllegalArgumentException("Unknown rail " + id);
        }
        return rail;
    }

    private static Position position(String[] f, int start) {
        return new Position(Long.parseLong(f[start]), Long.parseLong(f[start + 1]), Long.parseLong(f[start + 2]));
    }
}
