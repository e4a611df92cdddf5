// Stand-in for the Mixin transformer that Fabric Loader runs (the host is not served here). It
// does not rewrite classes: it reads the mods' mixin configs and calls each @Inject handler at
// @At("HEAD") from the start of the stand-in's target method, which returns when one cancels.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class KnotMixins {
    private record Handler(Object mixin, Method method, boolean cancellable) {
    }

    private static final Map<String, List<Handler>> HANDLERS = new ConcurrentHashMap<>();

    private KnotMixins() {
    }

    /** Applies the mixins of one config named in a fabric.mod.json, common and client alike. */
    static void apply(String config) throws IOException, ReflectiveOperationException {
        JsonObject json;
        try (InputStream in = KnotMixins.class.getClassLoader().getResourceAsStream(config)) {
            if (in == null) {
                throw new IOException("no mixin config " + config);
            }
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        for (String list : new String[] {"mixins", "client"}) {
            if (json.has(list)) {
                for (JsonElement name : json.getAsJsonArray(list)) {
                    load(Class.forName(pkg + "." + name.getAsString()));
                }
            }
        }
    }

    private static void load(Class<?> mixin) throws IOException, ReflectiveOperationException {
        Class<?> target = Class.forName(targetOf(mixin));
        // In Mixin a handler becomes part of its target, so "this" is the target; here it runs on
        // a separate, constructed mixin object.
        Object instance = mixin.getDeclaredConstructor().newInstance();
        for (Method method : mixin.getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            if (inject == null) {
                continue;
            }
            for (At at : inject.at()) {
                if (!"HEAD".equals(at.value())) {
                    throw new IllegalStateException(mixin.getName() + ": only @At(\"HEAD\") is applied here");
                }
            }
            method.setAccessible(true);
            for (String name : inject.method()) {
                // defaultRequire 1: a handler whose target method is missing fails the start.
                if (Arrays.stream(target.getDeclaredMethods()).noneMatch(m -> m.getName().equals(name))) {
                    throw new IllegalStateException(mixin.getName() + ": no " + target.getName() + "." + name);
                }
                HANDLERS.computeIfAbsent(target.getName() + "." + name, k -> new CopyOnWriteArrayList<>())
                        .add(new Handler(instance, method, inject.cancellable()));
            }
        }
    }

    /** @Mixin is kept in the class file only, so its target is read from the bytes. */
    private static String targetOf(Class<?> mixin) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = mixin.getClassLoader().getResourceAsStream(Type.getInternalName(mixin) + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (annotation.desc.equals(Type.getDescriptor(Mixin.class))) {
                // Only the first class in value is read; Mixin also takes several targets and
                // targets given by name.
                return ((Type) ((List<?>) annotation.values.get(1)).get(0)).getClassName();
            }
        }
        throw new IllegalStateException(mixin.getName() + " has no @Mixin");
    }

    /** Called first thing by a target method; true when a handler cancelled it. */
    public static boolean head(Class<?> target, String method, Object... args) {
        for (Handler handler : HANDLERS.getOrDefault(target.getName() + "." + method, List.of())) {
            CallbackInfo ci = new CallbackInfo(method, handler.cancellable());
            Object[] withCi = Arrays.copyOf(args, args.length + 1);
            withCi[args.length] = ci;
            try {
                handler.method().invoke(handler.mixin(), withCi);
            } catch (ReflectiveOperationException e) {
                // Mixin would let the handler's exception through unwrapped.
                throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
            }
            if (ci.isCancelled()) {
                return true;
            }
        }
        return false;
    }
}
