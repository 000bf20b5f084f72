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
import java.util.TreeSet;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** A mixin left out of the config never runs: the config must list exactly the @Mixin classes, and the jar manifest must name it. */
class MixinConfigTest {
    private static final Path MIXIN_SOURCES = Path.of("src/main/java/com/talvotra/jujutsuaurolith/mixin");

    private static TreeSet<String> names(JsonArray array) {
        TreeSet<String> names = new TreeSet<>();
        array.forEach(e -> names.add(e.getAsString()));
        return names;
    }

    @Test
    void configListsEveryMixinOnItsSide() throws IOException {
        JsonObject config;
        try (var in = MixinConfigTest.class.getResourceAsStream("/jujutsucraft_aurelionite.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        assertEquals("com.talvotra.jujutsuaurolith.mixin", config.get("package").getAsString());
        TreeSet<String> common = new TreeSet<>();
        TreeSet<String> client = new TreeSet<>();
        List<Path> sources = new ArrayList<>();
        try (Stream<Path> files = Files.walk(MIXIN_SOURCES)) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(sources::add);
        }
        for (Path source : sources) {
            if (!Files.readString(source).lines().anyMatch(l -> l.startsWith("@Mixin"))) continue;
            String name = MIXIN_SOURCES.relativize(source).toString().replace('/', '.').replace(".java", "");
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
}
