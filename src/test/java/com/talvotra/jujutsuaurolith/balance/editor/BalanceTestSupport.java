package com.talvotra.jujutsuaurolith.balance.editor;

import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * For the balance tests: each test starts with empty balance config folders (the old and the new
 * mod id's) and gets the real ones back afterwards, with the loaded overrides, the loopback sender
 * and the client screen as they were. Also an operator player that records what it is sent.
 */
public final class BalanceTestSupport implements BeforeEachCallback, AfterEachCallback {
    public static final Path DIR = FMLPaths.CONFIGDIR.get().resolve("jujutsucraft_aurelionite");
    public static final Path OLD_DIR = FMLPaths.CONFIGDIR.get().resolve("jujutsucraft_kronos_pack");
    public static final Path USER_FILE = DIR.resolve("move_balance_user.json");

    private Path saved;

    @Override
    public void beforeEach(ExtensionContext context) throws IOException {
        ExampleHost.get();
        saved = Files.createTempDirectory("balance-config");
        for (Path dir : List.of(DIR, OLD_DIR)) {
            if (Files.exists(dir)) copy(dir, saved.resolve(dir.getFileName()));
            delete(dir);
        }
        MoveBalanceConfigManager.loadDefaultConfig();
    }

    @Override
    public void afterEach(ExtensionContext context) throws IOException {
        for (Path dir : List.of(DIR, OLD_DIR)) {
            delete(dir);
            if (Files.exists(saved.resolve(dir.getFileName()))) copy(saved.resolve(dir.getFileName()), dir);
        }
        delete(saved);
        MoveBalanceConfigManager.loadDefaultConfig();
        SimpleChannel.setLoopbackSender(ExampleHost.get().player);
        Minecraft.m_91087_().f_91080_ = null;
    }

    /** Writes the user file with the given override objects (JSON), as an operator would. */
    public static void writeUserFile(String... overrides) {
        write(USER_FILE, "{\"overrides\":[" + String.join(",", overrides) + "]}");
    }

    public static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An operator (level 2) player on the host's server that keeps every message it is sent. */
    public static Operator joinOperator(String name) {
        return new Operator(name);
    }

    /** Each command it runs is followed by one server tick of the host. */
    public static final class Operator extends TestPlayer {
        private Operator(String name) {
            super(name);
            operator(2);
        }

        @Override
        public int run(String line) {
            int result = super.run(line);
            host.tick();
            return result;
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
    }

    private static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
