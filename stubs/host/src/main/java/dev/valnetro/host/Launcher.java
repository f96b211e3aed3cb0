// Example host: stands in for the game and NeoForge. It loads both mods as NeoForge does, with their mixins applied, and runs typed actions against a dedicated-server stand-in and a game-client stand-in in one JVM.
package dev.valnetro.host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    private static final List<String> MODS = new ArrayList<>();
    private static TransformingLoader loader;

    /** Arguments: the run folder, then settings as key=value. Reads one action a line until quit. */
    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (int i = 1; i < args.length; i++) settings.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        Function<String, String> session = start(Path.of(args.length > 0 ? args[0] : "run"), settings);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line = "";
        while (!line.strip().equals("quit") && (line = input.readLine()) != null) {
            String output = line.isBlank() ? "" : session.apply(line);
            if (!output.isEmpty()) System.out.println(output);
        }
        if (line == null) System.out.println(session.apply("quit"));
        System.exit(0);
    }

    /** Starts a session; apply runs one action line and returns what it printed. */
    @SuppressWarnings("unchecked")
    public static synchronized Function<String, String> start(Path run, Map<String, String> settings) throws Exception {
        if (loader == null) boot();
        else {
            // Each later session gets classes of its own, so no static state of the game or the mods carries over.
            TransformingLoader fresh = new TransformingLoader(Launcher.class.getClassLoader());
            fresh.transformer = loader.transformer;
            loader = MixinHost.loader = fresh;
        }
        Class<?> session = Class.forName("dev.valnetro.host.Session", true, loader);
        return (Function<String, String>) session.getConstructor(Path.class, Map.class, List.class).newInstance(run, settings, List.copyOf(MODS));
    }

    /** Mixin's start order: service, loader, bootstrap, the configs named in neoforge.mods.toml, phases, transformer. */
    private static void boot() throws Exception {
        System.setProperty("mixin.service", MixinHost.class.getName());
        loader = new TransformingLoader(Launcher.class.getClassLoader());
        MixinHost.loader = loader;
        MixinBootstrap.init();
        for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            List<Config> mixins;
            try (var reader = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) { mixins = new TomlParser().parse(reader).get("mixins"); }
            if (mixins != null) for (Config mixin : mixins) Mixins.addConfiguration(mixin.get("config"));
            MODS.addAll(modClasses(toml));
        }
        MixinHost.phases.accept(MixinEnvironment.Phase.INIT);
        MixinHost.phases.accept(MixinEnvironment.Phase.DEFAULT);
        loader.transformer = MixinHost.factory.createTransformer();
    }

    /** The classes annotated @Mod beside a neoforge.mods.toml, found by reading class files as NeoForge's scan does. */
    private static List<String> modClasses(URL toml) throws Exception {
        Path root = toml.getProtocol().equals("jar")
                ? FileSystems.newFileSystem(Path.of(new URL(toml.getPath().substring(0, toml.getPath().indexOf("!/"))).toURI())).getPath("/")
                : Path.of(toml.toURI()).getParent().getParent();
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String name;

                    @Override public void visit(int version, int access, String className, String signature, String superName, String[] interfaces) { name = className.replace('/', '.'); }

                    @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (descriptor.equals("Lnet/neoforged/fml/common/Mod;")) found.add(name);
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
            }
        }
        return found;
    }
}
