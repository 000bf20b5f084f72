// Host stand-in (not shipped with the mod): a short example that does the host's part, so the mod's jobs can be run from the start.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.commands.Commands;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Starts the mod the way the host does (construct it, register its event-bus subscribers, post the
 * lifecycle events), then a server with one level and one operator player, and runs each line of
 * standard input as a command of that player, followed by one server tick and one player tick.
 * The buses are the process-wide stand-in buses, so the mod is started once per process: {@link #get()}.
 */
public final class ExampleHost {
    private static ExampleHost instance;

    public final IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level;
    public final ServerPlayer player;
    public final List<Class<?>> subscribers = new ArrayList<>();
    /** The client's player renderer of each skin model, "default" and "slim", to which the mod adds its layers. */
    public final Map<String, PlayerRenderer> playerRenderers = Map.of(
            "default", new PlayerRenderer(new EntityRendererProvider.Context(), false),
            "slim", new PlayerRenderer(new EntityRendererProvider.Context(), true));
    /** The client's own commands, which the client runs itself before a line goes to the server. */
    public final Commands clientCommands = new Commands();
    /** Receives every reply a command sends; replaced by callers that want to read them. */
    public Consumer<Component> output = reply -> System.out.println(reply.getString());

    public static synchronized ExampleHost get() {
        if (instance == null) instance = new ExampleHost();
        return instance;
    }

    private ExampleHost() {
        new JujutsucraftMod(modBus);
        new JujutsuAurolithMod(modBus);
        registerSubscribers();
        RegisterEvent.postAll(modBus);
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new EntityAttributeModificationEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterGuiOverlaysEvent());
        modBus.post(new RegisterColorHandlersEvent.Item());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new EntityRenderersEvent.AddLayers(new HashMap<>(playerRenderers), new EntityModelSet()));

        ServerLifecycleHooks.setCurrentServer(server);
        level = new ServerLevel(server, Level.f_46428_);
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        server.op(profile, 4);
        player = new ServerPlayer(server, level, profile);
        player.messages = message -> output.accept(message);
        server.m_6846_().m_11261_(null, player);
        SimpleChannel.setLoopbackSender(player);
        Minecraft.m_91087_().f_91074_ = new net.minecraft.client.player.LocalPlayer();
        Minecraft.m_91087_().f_91073_ = new ClientLevel();
        registerGameRuleCommand();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands.m_82094_()));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Registers every class of the mod annotated for this mod id on the bus it names, as the host's class scan does. */
    private void registerSubscribers() {
        for (String name : modClassNames()) {
            Class<?> type;
            try {
                type = Class.forName(name, false, ExampleHost.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null || !JujutsuAurolithMod.MODID.equals(subscriber.modid())) continue;
            subscriber.bus().bus().get().register(type);
            subscribers.add(type);
        }
    }

    private static List<String> modClassNames() {
        String root = JujutsuAurolithMod.class.getPackageName().replace('.', '/');
        List<String> names = new ArrayList<>();
        try {
            Path location = Path.of(JujutsuAurolithMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(location)) {
                try (Stream<Path> files = Files.walk(location.resolve(root))) {
                    files.map(p -> location.relativize(p).toString().replace('\\', '/')).forEach(names::add);
                }
            } else {
                try (JarFile jar = new JarFile(location.toFile())) {
                    jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(root)).forEach(names::add);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        names.removeIf(n -> !n.endsWith(".class") || n.contains("/mixin/"));
        names.replaceAll(n -> n.substring(0, n.length() - ".class".length()).replace('/', '.'));
        names.sort(null);
        return names;
    }

    /** Runs one command line as the player (on the client if it is a client command), then posts one server tick and one player tick; returns the command's result. */
    public int run(String line) {
        CommandSourceStack source = new CommandSourceStack(reply -> output.accept(reply), player.m_20182_(), Vec2.f_82462_,
                level, 4, "Dev", Component.m_237113_("Dev"), server, player);
        boolean clientCommand = clientCommands.m_82094_().getRoot().getChild(line.split(" ", 2)[0]) != null;
        int result = (clientCommand ? clientCommands : server.m_129892_()).m_230957_(source, line);
        tick();
        return result;
    }

    /** One server tick: the level's clock moves on and the player ticks (its living tick between the two player phases). */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(() -> true, TickEvent.Phase.START, server));
        level.m_7951_(level.m_46467_() + 1);
        player.f_19797_++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(player));
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(() -> true, TickEvent.Phase.END, server));
    }

    /** The host's own /gamerule (only the form "gamerule <rule> <value>"), so rule-gated jobs can be switched on here. */
    private void registerGameRuleCommand() {
        dispatcher().register(Commands.m_82127_("gamerule").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("rule", StringArgumentType.word())
                        .then(Commands.m_82129_("value", StringArgumentType.word()).executes(context -> {
                            String name = StringArgumentType.getString(context, "rule");
                            String value = StringArgumentType.getString(context, "value");
                            GameRules.Key<?> key = GameRules.byName(name);
                            if (key == null) throw new DynamicCommandExceptionType(n -> Component.m_237113_("Unknown game rule: " + n)).create(name);
                            GameRules.Value<?> rule = level.m_46469_().m_46170_((GameRules.Key) key);
                            if (rule instanceof GameRules.BooleanValue bool) bool.m_46246_(Boolean.parseBoolean(value), server);
                            else if (rule instanceof GameRules.IntegerValue integer) integer.m_151489_(Integer.parseInt(value), server);
                            context.getSource().m_288197_(() -> Component.m_237113_("Gamerule " + name + " is now set to: " + rule), true);
                            return 1;
                        }))));
    }

    public CommandDispatcher<CommandSourceStack> dispatcher() {
        return server.m_129892_().m_82094_();
    }

    public static void main(String[] args) throws IOException {
        ExampleHost host = get();
        System.out.println("jujutsucraft_aurelionite started; type a command per line (without /), end with Ctrl-D");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            host.run(line.trim());
        }
    }
}
