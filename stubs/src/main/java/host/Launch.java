// Stand-in host: starts the mod — applies its mixin configs with Mixin, then runs host.Game through a transforming loader.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public class Launch {
    private static final Pattern CONFIG_LINE = Pattern.compile("^\\s*config\\s*=\\s*\"([^\"]*)\"");

    private static IMixinTransformer transformer;

    public static void main(String[] args) throws Throwable {
        Method gameMain = Class.forName("host.Game", true, gameLoader()).getMethod("main", String[].class);
        try {
            gameMain.invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    // Mixin is set up once; each call gives a new loader, so each game starts from fresh classes
    public static synchronized ClassLoader gameLoader() throws ReflectiveOperationException, IOException {
        HostMixinService service = (HostMixinService) MixinService.getService();
        if (transformer == null) {
            MixinBootstrap.init();
            for (String config : mixinConfigs()) {
                Mixins.addConfiguration(config);
            }
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            // Mixin's phase is forced to DEFAULT by reflection in one step, whereas a real
            // launcher moves Mixin through its phases as the game starts.
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            transformer = service.createTransformer();
        }
        ClassLoader loader = new TransformingClassLoader(transformer, Launch.class.getClassLoader());
        service.setGameLoader(loader);
        Thread.currentThread().setContextClassLoader(loader);
        return loader;
    }

    // Every `config = "..."` line inside a [[mixins]] table of each META-INF/neoforge.mods.toml.
    static List<String> mixinConfigs() throws IOException {
        List<String> configs = new ArrayList<>();
        Enumeration<URL> tomls = Launch.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            URL toml = tomls.nextElement();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
                boolean inMixins = false;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith("[")) {
                        inMixins = trimmed.startsWith("[[mixins]]");
                    } else if (inMixins) {
                        // Only a double-quoted config on the same line as the key is read, whereas
                        // NeoForge parses the TOML, so other layouts of the same entry also count
                        // there.
                        Matcher m = CONFIG_LINE.matcher(line);
                        if (m.find()) {
                            configs.add(m.group(1));
                        }
                    }
                }
            }
        }
        return configs;
    }
}
