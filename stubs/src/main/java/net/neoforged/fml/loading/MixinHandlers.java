// Stand-in for the mixin weaving NeoForge's loader does: a stand-in target method calls the mods' @Inject handlers at its injection points.
package net.neoforged.fml.loading;

import static java.lang.constant.ConstantDescs.INIT_NAME;
import static java.lang.constant.ConstantDescs.MTD_void;

import java.io.IOException;
import java.io.InputStream;
import java.lang.classfile.Annotation;
import java.lang.classfile.AnnotationElement;
import java.lang.classfile.AnnotationValue;
import java.lang.classfile.Attributes;
import java.lang.classfile.ClassFile;
import java.lang.constant.ClassDesc;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The mixin configs named under [[mixins]] in each mods file ("mixins" and "client" lists, this being a
 * client) give the mixin classes; each @Inject handler is kept under its target class, method and At.
 * A handler runs on an instance of its mixin class (an abstract one gets a bare subclass made for it).
 */
public final class MixinHandlers {
    private MixinHandlers() {}

    private record Handler(String method, String at, Method handler, boolean cancellable) {}

    private static final Pattern CONFIG = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"");
    /** Handlers by target class name; read on first use. */
    private static Map<String, List<Handler>> byTarget;
    private static final Map<Class<?>, Object> INSTANCES = new HashMap<>();

    /** Runs the handlers at {@code at} of a void method; the answer tells whether one cancelled it. */
    public static CallbackInfo inject(Class<?> owner, String method, String at, Object... args) {
        List<Handler> hs = handlers(owner, method, at, args);
        CallbackInfo ci = new CallbackInfo(method, hs.stream().anyMatch(Handler::cancellable));
        run(hs, ci, args);
        return ci;
    }

    /** Runs the handlers at {@code at} of a method answering {@code value}; they may replace it. */
    public static <R> CallbackInfoReturnable<R> injectReturnable(Class<?> owner, String method, String at, R value, Object... args) {
        List<Handler> hs = handlers(owner, method, at, args);
        CallbackInfoReturnable<R> cir = new CallbackInfoReturnable<>(method, hs.stream().anyMatch(Handler::cancellable), value);
        run(hs, cir, args);
        return cir;
    }

    private static void run(List<Handler> hs, CallbackInfo ci, Object[] args) {
        Object[] full = new Object[args.length + 1];
        System.arraycopy(args, 0, full, 0, args.length);
        full[args.length] = ci;
        for (Handler h : hs) {
            call(h.handler(), instance(h.handler().getDeclaringClass()), full);
            if (ci.isCancelled()) return;
        }
    }

    /** Calls the method reflectively (handlers here, the start's event subscribers); what it throws goes on as it is. */
    public static void call(Method m, Object target, Object... args) {
        try {
            m.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The handlers of owner.method at {@code at} whose parameters take args and a callback info. */
    private static List<Handler> handlers(Class<?> owner, String method, String at, Object[] args) {
        List<Handler> out = new ArrayList<>();
        for (Handler h : all().getOrDefault(owner.getName(), List.of())) {
            Class<?>[] ps = h.handler().getParameterTypes();
            if (!h.method().equals(method) || !h.at().equals(at) || ps.length != args.length + 1) continue;
            boolean fits = true;
            for (int i = 0; i < args.length; i++) fits &= args[i] == null || wrap(ps[i]).isInstance(args[i]);
            if (fits) out.add(h);
        }
        return out;
    }

    private static Class<?> wrap(Class<?> c) {
        return c == boolean.class ? Boolean.class : c == int.class ? Integer.class : c == float.class ? Float.class
                : c == double.class ? Double.class : c == long.class ? Long.class : c;
    }

    private static synchronized Map<String, List<Handler>> all() {
        if (byTarget != null) return byTarget;
        byTarget = new HashMap<>();
        ClassLoader loader = MixinHandlers.class.getClassLoader();
        try {
            for (URL mods : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                Matcher m = CONFIG.matcher(read(mods));
                while (m.find()) {
                    URL config = loader.getResource(m.group(1));
                    if (config != null) load(JsonParser.parseString(read(config)).getAsJsonObject(), loader);
                }
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return byTarget;
    }

    private static void load(JsonObject config, ClassLoader loader) {
        String pkg = config.get("package").getAsString();
        for (String list : new String[]{"mixins", "client"}) {
            if (!config.has(list)) continue;
            for (JsonElement name : config.getAsJsonArray(list)) {
                Class<?> mixin;
                try {
                    mixin = Class.forName(pkg + "." + name.getAsString(), false, loader);
                } catch (ClassNotFoundException | LinkageError e) {
                    System.out.println("mixin " + name.getAsString() + " skipped: " + e);
                    continue;
                }
                List<String> targets = targets(loader, mixin);
                for (Method handler : mixin.getDeclaredMethods()) {
                    Inject inject = handler.getAnnotation(Inject.class);
                    if (inject == null) continue;
                    handler.setAccessible(true);
                    for (String t : targets)
                        for (String method : inject.method())
                            for (At at : inject.at())
                                byTarget.computeIfAbsent(t, k -> new ArrayList<>()).add(new Handler(
                                        method.contains("(") ? method.substring(0, method.indexOf('(')) : method,
                                        at.value(), handler, inject.cancellable()));
                }
            }
        }
    }

    /** The classes named by the mixin's @Mixin (value or targets), read from its class file: the annotation is not kept at run time. */
    private static List<String> targets(ClassLoader loader, Class<?> mixin) {
        List<String> out = new ArrayList<>();
        byte[] bytes;
        try (InputStream in = loader.getResourceAsStream(mixin.getName().replace('.', '/') + ".class")) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        ClassFile.of().parse(bytes).findAttribute(Attributes.runtimeInvisibleAnnotations()).ifPresent(a -> {
            for (Annotation an : a.annotations()) {
                if (!an.classSymbol().descriptorString().equals(Mixin.class.descriptorString())) continue;
                for (AnnotationElement e : an.elements())
                    if (e.value() instanceof AnnotationValue.OfArray list)
                        for (AnnotationValue v : list.values()) {
                            if (v instanceof AnnotationValue.OfClass c) out.add(c.classSymbol().descriptorString());
                            else if (v instanceof AnnotationValue.OfString t) out.add("L" + t.stringValue() + ";");
                        }
            }
        });
        // descriptors to names: Lcom/x/Y; -> com.x.Y
        out.replaceAll(d -> d.substring(1, d.length() - 1).replace('/', '.'));
        return out;
    }

    /** The instance a mixin's handlers run on. */
    private static synchronized Object instance(Class<?> mixin) {
        Object o = INSTANCES.get(mixin);
        if (o != null) return o;
        try {
            Class<?> c = mixin;
            if (Modifier.isAbstract(mixin.getModifiers())) {
                ClassDesc parent = ClassDesc.of(mixin.getName());
                byte[] bytes = ClassFile.of().build(ClassDesc.of(mixin.getName() + "$Woven"), b -> b
                        .withSuperclass(parent).withFlags(ClassFile.ACC_PUBLIC | ClassFile.ACC_SUPER)
                        .withMethodBody(INIT_NAME, MTD_void, ClassFile.ACC_PUBLIC,
                                code -> code.aload(0).invokespecial(parent, INIT_NAME, MTD_void).return_()));
                c = MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(bytes);
            }
            var ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            o = ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        INSTANCES.put(mixin, o);
        return o;
    }

    private static String read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
