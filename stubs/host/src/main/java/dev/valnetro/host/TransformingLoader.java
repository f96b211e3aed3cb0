// Example host: the class loader that defines game, loader and mod classes child-first, after the mixin transformer ran on them.
package dev.valnetro.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class TransformingLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final List<String> CHILD = List.of("net.minecraft.", "com.mojang.", "net.neoforged.neoforge.", "net.neoforged.fml.", "net.neoforged.api.", "dev.valnetro.", "com.sonic2423.");
    private static final List<String> HOST = List.of(Launcher.class.getName(), MixinHost.class.getName(), TransformingLoader.class.getName(), GlobalProperties.class.getName());
    IMixinTransformer transformer;

    TransformingLoader(ClassLoader parent) {
        super(parent);
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    static byte[] bytes(ClassLoader loader, String name) throws IOException {
        try (InputStream input = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return input == null ? null : input.readAllBytes();
        }
    }

    /**
     * Unlike ClassLoader.loadClass, which asks the parent first, this defines CHILD-prefixed names
     * (not HOST ones) itself, from bytes the parent serves as resources, after the transformer
     * runs on them when set.
     */
    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (HOST.stream().anyMatch(name::startsWith) || CHILD.stream().noneMatch(name::startsWith)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes;
                try {
                    bytes = bytes(getParent(), name);
                } catch (IOException failure) {
                    throw new ClassNotFoundException(name, failure);
                }
                if (bytes == null) throw new ClassNotFoundException(name);
                if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }
}
