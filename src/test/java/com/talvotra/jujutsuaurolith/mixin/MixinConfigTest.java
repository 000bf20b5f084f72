/*
 * Checks the mod's mixin setup against its sources and build: that the mixin config lists every
 * @Mixin class on the right side, that pom.xml names the config in the manifest, and that the
 * refmap covers every remapped selector. The listing check walks the source tree, while the refmap
 * check reads each listed mixin's compiled class with ASM and collects the selectors in its method
 * annotations. selectors and value walk ASM's flat name/value lists, with remap passed down from
 * @Mixin through nested annotations.
 */
package com.talvotra.jujutsuaurolith.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/** A mixin left out of the config never runs: the config must list exactly the @Mixin classes (but those in LEFT_OUT), and the jar manifest must name it. */
class MixinConfigTest {
    /**
     * A relative path, so the tests have to run with the project root as working directory;
     * pom.xml is read the same way.
     */
    private static final Path MIXIN_SOURCES = Path.of("src/main/java/com/talvotra/jujutsuaurolith/mixin");
    /** Left out on purpose: it redirects the addEffect call StartCursedTechniqueCooldownMixin redirects, for the same purpose, and Mixin lets one redirect take a call. */
    private static final Set<String> LEFT_OUT = Set.of("StartCursedTechniqueProcedureCooldownRedirectMixin");

    /**
     * Sorted sets make the comparison ignore order and duplicates in the config's arrays.
     */
    private static TreeSet<String> names(JsonArray array) {
        TreeSet<String> names = new TreeSet<>();
        array.forEach(e -> names.add(e.getAsString()));
        return names;
    }

    /**
     * Reads a classpath resource as a JSON object and closes the stream once it is parsed.
     */
    private static JsonObject json(String resource) throws IOException {
        try (var in = MixinConfigTest.class.getResourceAsStream(resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    void configListsEveryMixinOnItsSide() throws IOException {
        JsonObject config = json("/jujutsucraft_aurelionite.mixins.json");
        assertEquals("com.talvotra.jujutsuaurolith.mixin", config.get("package").getAsString());
        TreeSet<String> common = new TreeSet<>();
        TreeSet<String> client = new TreeSet<>();
        List<Path> sources = new ArrayList<>();
        try (Stream<Path> files = Files.walk(MIXIN_SOURCES)) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(sources::add);
        }
        for (Path source : sources) {
            // Only a line starting with @Mixin at its first column marks a mixin; an indented or
            // commented-out one does not count.
            if (!Files.readString(source).lines().anyMatch(l -> l.startsWith("@Mixin"))) continue;
            // For example client/FooMixin.java becomes client.FooMixin, the form the config uses
            // relative to its package; names under client. go to the client list, all others to
            // mixins.
            String name = MIXIN_SOURCES.relativize(source).toString().replace('/', '.').replace(".java", "");
            if (LEFT_OUT.contains(name)) continue;
            (name.startsWith("client.") ? client : common).add(name);
        }
        assertEquals(common, names(config.getAsJsonArray("mixins")));
        assertEquals(client, names(config.getAsJsonArray("client")));
    }

    @Test
    void pomPutsTheConfigInTheManifest() throws IOException {
        String pom = Files.readString(Path.of("pom.xml"));
        assertEquals(true, pom.contains("<MixinConfigs>jujutsucraft_aurelionite.mixins.json</MixinConfigs>"));
    }

    /** In the host (SRG names) a readable selector with remapping on matches nothing unless the config's refmap maps it. */
    @Test
    void refmapMapsEveryRemappedSelector() throws IOException {
        JsonObject config = json("/jujutsucraft_aurelionite.mixins.json");
        // The refmap's file name comes from the config's refmap field; its mappings object is
        // keyed by each mixin's internal class name.
        JsonObject mappings = json("/" + config.get("refmap").getAsString()).getAsJsonObject("mappings");
        TreeSet<String> missing = new TreeSet<>();
        for (String side : List.of("mixins", "client")) {
            for (String mixin : names(config.getAsJsonArray(side))) missing.addAll(unmapped(mixin, mappings));
        }
        // Expected empty; on failure the set lists each unmapped selector as the mixin name, a
        // space and the selector.
        assertEquals(new TreeSet<>(), missing);
    }

    private static List<String> unmapped(String mixin, JsonObject mappings) throws IOException {
        // e.g. client.FooMixin gives com/talvotra/jujutsuaurolith/mixin/client/FooMixin, used both
        // to load the class file and as the refmap key.
        String internal = "com/talvotra/jujutsuaurolith/mixin/" + mixin.replace('.', '/');
        ClassNode node = new ClassNode();
        try (var in = MixinConfigTest.class.getResourceAsStream("/" + internal + ".class")) {
            // SKIP_CODE drops method bodies, since only annotations are read.
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        // Remapping is on for the class unless its @Mixin sets remap to false; both visible and
        // invisible annotations are searched because the annotation's retention decides which list
        // ASM puts it in.
        boolean remap = annotations(node.invisibleAnnotations, node.visibleAnnotations).stream()
                .noneMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") && Boolean.FALSE.equals(value(a, "remap")));
        List<String> selectors = new ArrayList<>();
        for (MethodNode m : node.methods) {
            for (AnnotationNode a : annotations(m.invisibleAnnotations, m.visibleAnnotations)) selectors(a, remap, selectors);
        }
        // A mixin with no refmap entry gets an empty object, so every remapped selector in it is
        // reported.
        JsonObject entries = mappings.has(internal) ? mappings.getAsJsonObject(internal) : new JsonObject();
        return selectors.stream().filter(s -> !entries.has(s)).map(s -> mixin + " " + s).toList();
    }

    /** Adds the selectors of a mixin annotation whose remapping is on; remap is inherited from the enclosing annotation. */
    private static void selectors(AnnotationNode a, boolean parentRemap, List<String> out) {
        // An explicit remap on this annotation wins; otherwise the enclosing one's value carries
        // down, so an @At inside an @Inject with remap false is skipped too.
        boolean remap = value(a, "remap") instanceof Boolean b ? b : parentRemap;
        // Accessor and invoker targets are given in value, so value counts as a selector only for
        // these two.
        boolean accessor = a.desc.endsWith("/Accessor;") || a.desc.endsWith("/Invoker;");
        for (int i = 0; a.values != null && i < a.values.size(); i += 2) {
            String key = (String) a.values.get(i);
            // ASM gives array values as a List and single values bare; wrapping the latter lets
            // one loop handle both.
            List<?> values = a.values.get(i + 1) instanceof List<?> list ? list : List.of(a.values.get(i + 1));
            for (Object v : values) {
                // Example: @Inject(method = "foo", at = @At(value = "INVOKE", target = "bar"))
                // collects foo and, through the nested @At, bar, but not INVOKE.
                if (v instanceof AnnotationNode nested) selectors(nested, remap, out);
                else if (remap && v instanceof String s && (key.equals("method") || key.equals("target") || accessor && key.equals("value"))) out.add(s);
            }
        }
    }

    private static Object value(AnnotationNode a, String key) {
        // ASM keeps values as an alternating name, value list, hence the step of two; null means
        // the key was not given or the annotation has no values.
        for (int i = 0; a.values != null && i < a.values.size(); i += 2) if (a.values.get(i).equals(key)) return a.values.get(i + 1);
        return null;
    }

    @SafeVarargs
    private static List<AnnotationNode> annotations(List<AnnotationNode>... lists) {
        List<AnnotationNode> all = new ArrayList<>();
        // ASM leaves an annotation list null when there are none, so null lists are skipped.
        for (List<AnnotationNode> list : lists) if (list != null) all.addAll(list);
        return all;
    }
}
