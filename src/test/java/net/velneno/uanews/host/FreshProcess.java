/*
 * Restores the app's static state between tests: the first reset call only takes a snapshot, and
 * each later call writes it back. snapshot finds the app's classes by walking the compiled class
 * files and records three things: non-final static fields, the non-final fields of app objects
 * held in static final fields, and collections that were empty. reset then sets the statics, then
 * the singleton fields, and finally clears those collections.
 */
package net.velneno.uanews.host;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;

/**
 * Puts the app's static fields (and the fields of its static singletons) back to the values they had
 * when the classes were first loaded; collections that started empty are emptied again.
 */
public final class FreshProcess {
    private static final Map<Field, Object> initial = new HashMap<>();
    /**
     * Each entry is {field, owning object, value}, so the field is set again on the same instance
     * that the static final field still holds.
     */
    private static final List<Object[]> singletonFields = new ArrayList<>();
    private static final List<Object> emptyAtStart = new ArrayList<>();

    public static void reset() throws Exception {
        // An empty map means no snapshot has been taken yet; if the app had no non-final static
        // field, the map would stay empty and each call would snapshot again.
        if (initial.isEmpty()) {
            snapshot();
            return;
        }
        for (Map.Entry<Field, Object> entry : initial.entrySet()) {
            entry.getKey().set(null, entry.getValue());
        }
        for (Object[] singletonField : singletonFields) {
            // An executor that the app shut down (and replaced) is not put back.
            if (singletonField[2] instanceof ExecutorService && ((ExecutorService) singletonField[2]).isShutdown()) continue;
            ((Field) singletonField[0]).set(singletonField[1], singletonField[2]);
        }
        for (Object collection : emptyAtStart) {
            collection.getClass().getMethod("clear").invoke(collection);
        }
    }

    private static void snapshot() throws Exception {
        Path root = new File("target/classes").toPath();
        List<Path> classFiles;
        try (Stream<Path> files = Files.walk(root.resolve("net/velneno/uanews"))) {
            classFiles = files.filter(p -> p.toString().endsWith(".class")).collect(java.util.stream.Collectors.toList());
        }
        ClassLoader loader = FreshProcess.class.getClassLoader();
        for (Path file : classFiles) {
            // For example, target/classes/net/velneno/uanews/a/B$C.class becomes
            // net.velneno.uanews.a.B$C.
            String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
            if (name.matches(".*\\.R(\\$.*)?") || name.endsWith(".BuildConfig")) continue;
            // The class is loaded through FreshProcess's own loader, which under AppTestRunner is
            // the sandbox's. Passing false defers static initialisation until field.get below, so
            // each value read is the one just after initialisation.
            Class<?> type = Class.forName(name, false, loader);
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Static final primitives are constants and cannot be set back, so they are
                // skipped.
                if (!Modifier.isStatic(modifiers) || field.isSynthetic() || field.getType().isPrimitive() && Modifier.isFinal(modifiers)) continue;
                field.setAccessible(true);
                Object value = field.get(null);
                if (!Modifier.isFinal(modifiers)) {
                    initial.put(field, value);
                } else if (value != null && value.getClass().getName().startsWith("net.velneno.uanews.")) {
                    for (Field instanceField : value.getClass().getDeclaredFields()) {
                        if (Modifier.isStatic(instanceField.getModifiers())) continue;
                        instanceField.setAccessible(true);
                        Object instanceValue = instanceField.get(value);
                        if (Modifier.isFinal(instanceField.getModifiers())) {
                            rememberIfEmpty(instanceValue);
                        } else {
                            singletonFields.add(new Object[]{instanceField, value, instanceValue});
                        }
                    }
                }
                rememberIfEmpty(value);
            }
        }
    }

    /**
     * A value counts as a collection only if it has public size() and clear() methods; clear is
     * looked up here just to fail early, and reset calls it later.
     */
    private static void rememberIfEmpty(Object value) throws Exception {
        if (value == null) return;
        try {
            Method size = value.getClass().getMethod("size");
            value.getClass().getMethod("clear");
            if (((Number) size.invoke(value)).intValue() == 0) emptyAtStart.add(value);
        } catch (NoSuchMethodException notACollection) {
            // nothing to empty
        }
    }
}
