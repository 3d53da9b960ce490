// Stand-in host: plays Minecraft, NeoForge and JourneyMap around the mod for one scenario — one server, one client —
// and reports what the full-screen map drew.
package host;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.netty.buffer.Unpooled;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.event.FullscreenRenderEvent;
import journeymap.api.v2.client.fullscreen.IFullscreen;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.event.FullscreenEventRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.locale.Language;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.mtr.MTR;
import org.mtr.client.CustomResourceLoader;
import org.mtr.client.MinecraftClientData;
import org.mtr.core.Main;
import org.mtr.core.data.Siding;
import org.mtr.core.data.TransportMode;
import org.mtr.core.data.Vehicle;
import org.mtr.core.simulation.Simulator;
import org.mtr.resource.VehicleResource;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class Game {
    private static final int TICK_MILLIS = 50;
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");

    private Game() {
    }

    public static void main(String[] args) throws Exception {
        System.out.print(report(Files.readAllLines(Path.of(args[0]))));
    }

    public static String report(List<String> lines) throws Exception {
        Scenario scenario = Scenario.parse(lines);
        ClassLoader loader = Game.class.getClassLoader();

        // NeoForge: find the mod by its annotations, construct it, register its subscribers and payloads
        URL toml = loader.getResource("META-INF/neoforge.mods.toml");
        // Only the first modId found by this regex is used, whereas NeoForge reads
        // neoforge.mods.toml with a TOML parser and loads every [[mods]] entry.
        Matcher modId = MOD_ID.matcher(new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8));
        modId.find();
        Map<String, List<String>> annotated = scan(toml.toURI());
        try (InputStream language = loader.getResourceAsStream("assets/" + modId.group(1) + "/lang/en_us.json")) {
            Language.inject(new Gson().fromJson(new InputStreamReader(language, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() { }.getType()));
        }
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer();
        for (String name : annotated.getOrDefault("Lnet/neoforged/fml/common/Mod;", List.of())) {
            // Only a constructor taking exactly (IEventBus, ModContainer) is tried, whereas
            // NeoForge also accepts other combinations of these parameters and Dist.
            Class.forName(name, true, loader).getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        }
        for (String name : annotated.getOrDefault("Lnet/neoforged/fml/common/EventBusSubscriber;", List.of())) {
            // Every @EventBusSubscriber class is registered on the game bus, whatever bus or side
            // its annotation names, whereas NeoForge follows those settings.
            NeoForge.EVENT_BUS.register(Class.forName(name, true, loader));
        }
        RegisterPayloadHandlersEvent registration = new RegisterPayloadHandlersEvent();
        modBus.post(registration);
        Map<ResourceLocation, PayloadRegistrar.Registration<?>> payloads = new HashMap<>();
        registration.registrations().forEach(entry -> payloads.put(entry.type().id(), entry));
        ModConfigSpec config = (ModConfigSpec) container.getConfig(ModConfig.Type.CLIENT);
        scenario.config.forEach((name, value) -> config.getValues().get(name).set(value));

        // MTR: the server's simulator and the client's data both come from the scenario
        Simulator simulator = new Simulator(scenario.dimension);
        MTR.init(new Main(List.of(simulator)));
        List<Vehicle> serverTrains = new ArrayList<>();
        MinecraftClientData client = MinecraftClientData.getInstance();
        for (int i = 0; i < scenario.trains.size(); i++) {
            Siding siding = new Siding(i + 1);
            serverTrains.add(scenario.vehicle(i, false));
            siding.addVehicle(serverTrains.get(i));
            simulator.sidings.add(siding);
            client.vehicles.add((org.mtr.data.VehicleExtension) scenario.vehicle(i, true));
        }
        client.rails.addAll(scenario.rails.values());
        client.routes.addAll(scenario.routes.values());
        scenario.models.forEach((id, name) -> CustomResourceLoader.registerVehicle(TransportMode.TRAIN, new VehicleResource(id, name)));

        // One server, one client: payloads cross through their stream codecs
        MinecraftServer server = new MinecraftServer();
        UUID uuid = UUID.randomUUID();
        ServerPlayer player = new ServerPlayer(server, uuid, new ServerGamePacketListenerImpl(payloads.keySet()));
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setConnection(new ClientPacketListener(payloads.keySet()));
        minecraft.player = new LocalPlayer(uuid);
        minecraft.level = new ClientLevel(key(scenario.dimension));
        minecraft.getWindow().setGuiScale(scenario.guiScale);
        BlockableEventLoop toServer = new BlockableEventLoop();
        BlockableEventLoop toClient = new BlockableEventLoop();
        // Each payload is encoded and decoded through its codec in this one process and queued on
        // the receiving side's loop until that side's turn in the next tick, instead of crossing a
        // network connection.
        PacketDistributor.serverbound = payload -> toServer.execute(deliver(payloads.get(payload.type().id()), payload, player));
        PacketDistributor.clientbound = (target, payload) -> toClient.execute(deliver(payloads.get(payload.type().id()), payload, minecraft.player));

        // JourneyMap: load the plugins and open the full-screen map
        for (String name : annotated.getOrDefault("Ljourneymap/api/v2/client/JourneyMapPlugin;", List.of())) {
            ((IClientPlugin) Class.forName(name, true, loader).getConstructor().newInstance()).initialize(new IClientAPI() { });
        }
        minecraft.screen = new Screen(Component.literal("JourneyMap"));
        UIState state = new UIState(key(scenario.view), scenario.blockSize);
        IFullscreen fullscreen = new IFullscreen() {
            public UIState getUiState() {
                return state;
            }

            public double getCenterBlockX(boolean raw) {
                return scenario.centerX;
            }

            public double getCenterBlockZ(boolean raw) {
                return scenario.centerZ;
            }
        };

        GuiGraphics frame = null;
        // Server and client steps run one after the other on this thread, with each tick paced to
        // 50 ms of wall time, whereas Minecraft runs the integrated server on a thread of its own.
        for (int tick = 0; tick < scenario.seconds * 1000 / TICK_MILLIS; tick++) {
            long next = System.nanoTime() + TICK_MILLIS * 1_000_000L;
            simulator.tick(TICK_MILLIS);
            toServer.runAllTasks();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            server.runAllTasks();
            client.vehicles.forEach(vehicle -> vehicle.simulate(TICK_MILLIS));
            toClient.runAllTasks();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            minecraft.runAllTasks();
            frame = new GuiGraphics(scenario.width, scenario.height);
            FullscreenEventRegistry.FULLSCREEN_RENDER_EVENT.invoke(new FullscreenRenderEvent(fullscreen, frame, scenario.mouseX, scenario.mouseY));
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }

        StringBuilder report = new StringBuilder();
        report.append("status: ").append(frame.texts.stream().map(GuiGraphics.Text::text).collect(Collectors.joining(" / "))).append('\n');
        report.append("tooltip: ").append(frame.tooltip.stream().map(Component::getString).collect(Collectors.joining(" | "))).append('\n');
        for (Vehicle train : serverTrains) {
            var head = train.getHeadPositionAndTiltAngle().position();
            report.append(String.format("server train %d head %.1f %.1f%n", train.getId(), head.x(), head.z()));
        }
        clientCars(scenario, loader, report);
        Map<String, Integer> colours = new TreeMap<>();
        for (int i = 0; i < frame.vertices.size(); i += 4) {
            MultiBufferSource.Vertex v = frame.vertices.get(i);
            colours.merge(String.format("%02x%02x%02x", v.red(), v.green(), v.blue()), 1, Integer::sum);
        }
        report.append("quads: ").append(frame.vertices.size() / 4).append(' ').append(colours).append('\n');
        writePng(scenario, frame);
        report.append("png: ").append(scenario.png).append('\n');

        // Leaving: the client logs out, the server drops the player and stops
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        return report.toString();
    }

    // The cars the client holds for the viewed dimension, asked of the mod's ClientTrainStream the way its map plugin does
    private static void clientCars(Scenario scenario, ClassLoader loader, StringBuilder report) throws Exception {
        Method cars = Class.forName("com.lx862.mtrmap.train.ClientTrainStream", true, loader)
                .getMethod("cars", String.class, double.class, double.class, double.class, double.class, double.class);
        Map<Object, List<Object>> trains = new LinkedHashMap<>();
        for (Object car : (List<?>) cars.invoke(null, scenario.view, -3e7, -3e7, 3e7, 3e7, 64.0)) {
            trains.computeIfAbsent(call(car, "vehicleId"), ignored -> new ArrayList<>()).add(car);
        }
        report.append("client: ").append(trains.size()).append(" trains, ").append(trains.values().stream().mapToInt(List::size).sum()).append(" cars\n");
        for (List<Object> train : trains.values()) {
            for (Object car : train) {
                if ((boolean) call(car, "leading")) {
                    Object center = call(car, "center");
                    // The end of the lead car that its head arrow points to
                    boolean reversed = (boolean) call(car, "reversed");
                    Object right = call(car, reversed ? "backRight" : "frontRight"), left = call(car, reversed ? "backLeft" : "frontLeft");
                    Object nose = right.getClass().getMethod("lerp", right.getClass(), double.class).invoke(right, left, 0.5);
                    report.append(String.format("client train %s: %s %d cars, nose %.1f %.1f, lead car at %.1f %.1f%n", call(car, "vehicleId"), call(car, "modelId"),
                            train.size(), (double) call(nose, "x"), (double) call(nose, "z"), (double) call(center, "x"), (double) call(center, "z")));
                }
            }
        }
    }

    private static Object call(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Runnable deliver(PayloadRegistrar.Registration<T> registration, CustomPacketPayload payload, Player from) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buffer, (T) payload);
        // This context gives only the player, whereas NeoForge's context also carries the
        // connection, the flow and the work queue.
        IPayloadContext context = () -> from;
        return () -> registration.handler().handle(registration.codec().decode(buffer), context);
    }

    private static ResourceKey<Level> key(String dimension) {
        String[] parts = dimension.split("/", 2);
        return new ResourceKey<>(ResourceLocation.fromNamespaceAndPath(parts[0], parts[1]));
    }

    // Class names by annotation, read with ASM from the mod's own classes (beside its neoforge.mods.toml)
    private static Map<String, List<String>> scan(URI toml) throws IOException {
        Map<String, List<String>> result = new HashMap<>();
        FileSystem jar = toml.getScheme().equals("jar") ? FileSystems.newFileSystem(toml, Map.of()) : null;
        Path root = Path.of(toml).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                if (node.visibleAnnotations != null) {
                    for (AnnotationNode annotation : node.visibleAnnotations) {
                        result.computeIfAbsent(annotation.desc, ignored -> new ArrayList<>()).add(node.name.replace('/', '.'));
                    }
                }
            }
        } finally {
            if (jar != null) {
                jar.close();
            }
        }
        return result;
    }

    // What was drawn, at the GUI scale, on a light map background, with a cross at the mouse
    private static void writePng(Scenario scenario, GuiGraphics frame) throws IOException {
        double scale = scenario.guiScale;
        BufferedImage image = new BufferedImage((int) (scenario.width * scale), (int) (scenario.height * scale), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xE9E4D6));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i + 3 < frame.vertices.size(); i += 4) {
            Polygon polygon = new Polygon();
            int alpha = 0;
            for (MultiBufferSource.Vertex vertex : frame.vertices.subList(i, i + 4)) {
                polygon.addPoint((int) Math.round(vertex.x() * scale), (int) Math.round(vertex.y() * scale));
                alpha += vertex.alpha();
            }
            MultiBufferSource.Vertex first = frame.vertices.get(i);
            graphics.setColor(new Color(first.red(), first.green(), first.blue(), alpha / 4));
            graphics.fillPolygon(polygon);
        }
        if (scenario.mouseX >= 0) {
            int x = (int) (scenario.mouseX * scale), y = (int) (scenario.mouseY * scale);
            graphics.setColor(Color.RED);
            graphics.drawLine(x - 6, y, x + 6, y);
            graphics.drawLine(x, y - 6, x, y + 6);
        }
        graphics.dispose();
        File file = new File(scenario.png);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        ImageIO.write(image, "png", file);
    }
}
