// Stand-in game's entry point: loads the mods as Forge would, starts the integrated server, joins the
// local player and reads one command a line in place of the keyboard, the mouse and the screen.
package net.minecraft.client.main;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;

import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoader;

import org.joml.AxisAngle4f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.solrovex.gd656peek.Config;
import org.solrovex.gd656peek.ServerConfig;
import org.solrovex.gd656peek.client.PeekHandler;
import org.solrovex.gd656peek.server.PeekServerRuntime;

public final class Main {
    private static final String USAGE = "usage: key left|right down|up | tick [N] | look YAW | pose standing|crouching|swimming"
            + " | spectator on|off | alive on|off | block X Y Z | camera first|third | hitboxes on|off | render [PARTIAL]"
            + " | join NAME | leave NAME | input NAME DIRECTION ANGLE [auto] | reload client|server|files | open NAME"
            + " | aim on|off | animation on|off | quit";

    private Main() {
    }

    /**
     * Unlike the real client entry point, which parses launch options and opens a window, this
     * main reads one command per line from standard input until quit or end of input; a bad
     * argument prints the usage and the loop goes on.
     */
    public static void main(String[] args) throws Exception {
        String mods = option(args, "--mods", "");
        MinecraftServer server = startGame(Path.of(option(args, "--gameDir", ".")), mods.isEmpty() ? new String[0] : mods.split(","));
        Minecraft mc = Minecraft.m_91087_();
        System.out.println("ready: Dev joined the world at " + mc.f_91074_.m_20182_() + "; type commands, quit to leave");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            try {
                if (!words[0].isEmpty()) {
                    server = run(words, mc, server);
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException badArgument) {
                System.out.println(USAGE);
            }
        }
    }

    // The client loads the mods, with the optional ones installed beside them, and opens <gameDir>/saves/world.
    public static MinecraftServer startGame(Path gameDir, String... installedMods) throws Exception {
        ModLoader.load(Dist.CLIENT, gameDir, installedMods);
        return openWorld(gameDir.resolve("saves").resolve("world"));
    }

    // The client starts the integrated server for a world folder and joins it.
    private static MinecraftServer openWorld(Path worldDir) {
        MinecraftServer server = new MinecraftServer(worldDir);
        server.start();
        Minecraft.m_91087_().joinServer(server, "Dev");
        return server;
    }

    // One game tick: the client's, then the server's.
    public static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            Minecraft.m_91087_().tick();
            server.tick();
        }
    }

    // Runs one command; returns the server that the next command acts on.
    private static MinecraftServer run(String[] words, Minecraft mc, MinecraftServer server) {
        ServerPlayer localServerPlayer = mc.m_91403_().serverPlayer();
        List<Player> local = List.of(mc.f_91074_, localServerPlayer);
        switch (words[0]) {
            case "key" -> {
                KeyMapping mapping = mc.f_91066_.keyMappings.stream()
                        .filter(candidate -> candidate.m_90860_().endsWith("peek_" + words[1]))
                        .findFirst().orElseThrow(IllegalArgumentException::new);
                mapping.m_7249_(choose(words[2], "down", "up"));
                print("%s %s", mapping.m_90860_(), words[2]);
            }
            case "tick" -> {
                tick(server, words.length > 1 ? Integer.parseInt(words[1]) : 1);
                print("client angle %.3f offset %.3f | server angle %.3f offset %.3f betterPeek %b | position %s",
                        PeekHandler.getRenderAngleForPlayer(mc.f_91074_, 1f), PeekHandler.getRenderOffsetForPlayer(mc.f_91074_, 1f),
                        PeekServerRuntime.getCurrentAngle(localServerPlayer), PeekServerRuntime.getCurrentOffset(localServerPlayer),
                        PeekServerRuntime.hasActiveBetterPeek(localServerPlayer), mc.f_91074_.m_20182_());
            }
            case "look" -> {
                float yaw = Float.parseFloat(words[1]);
                for (Player player : local) {
                    player.m_146922_(yaw);
                    player.f_20883_ = yaw;
                    player.f_20884_ = yaw;
                }
                print("yaw %.1f", yaw);
            }
            case "pose" -> {
                Pose pose = Pose.valueOf(words[1].toUpperCase(Locale.ROOT));
                local.forEach(player -> player.m_20124_(pose));
                print("pose %s", words[1]);
            }
            case "spectator" -> {
                boolean spectator = choose(words[1], "on", "off");
                local.forEach(player -> player.setSpectator(spectator));
                print("spectator %s", words[1]);
            }
            case "alive" -> {
                boolean alive = choose(words[1], "on", "off");
                local.forEach(player -> player.setAlive(alive));
                print("alive %s", words[1]);
            }
            case "block" -> {
                server.level().placeBlock(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                print("block at %s %s %s", words[1], words[2], words[3]);
            }
            case "camera" -> {
                mc.f_91066_.m_92157_(choose(words[1], "first", "third") ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK);
                print("camera %s", words[1]);
            }
            case "hitboxes" -> {
                mc.m_91290_().m_114468_(choose(words[1], "on", "off"));
                print("hitboxes %s", words[1]);
            }
            case "render" -> render(mc, words.length > 1 ? Float.parseFloat(words[1]) : 1f);
            case "join" -> {
                server.joinPlayer(words[1]);
                print("%s joined", words[1]);
            }
            case "leave" -> {
                server.leavePlayer(player(server, words[1]));
                print("%s left", words[1]);
            }
            case "input" -> {
                boolean automatic = words.length > 4 && choose(words[4], "auto", "manual");
                PeekServerRuntime.handleClientInput(player(server, words[1]), Float.parseFloat(words[3]), Integer.parseInt(words[2]), automatic);
                print("input from %s: direction %s angle %s%s", words[1], words[2], words[3], automatic ? " auto" : "");
            }
            case "reload" -> {
                switch (words[1]) {
                    case "client" -> print("client config read: %b", Config.reloadFromDisk());
                    case "server" -> {
                        print("server config read: %b", ServerConfig.reloadFromDisk(server));
                        PeekServerRuntime.handleServerConfigReload(server);
                    }
                    case "files" -> {
                        ModLoader.reloadConfigs();
                        print("config files reloaded");
                    }
                    default -> throw new IllegalArgumentException(words[1]);
                }
            }
            case "open" -> {
                // Leaving the world stops its server, whose players all log out.
                Path worldDir = server.m_129843_(LevelResource.f_78182_).resolveSibling(words[1]);
                server.m_6846_().m_11314_().forEach(server::leavePlayer);
                mc.leaveServer();
                MinecraftServer opened = openWorld(worldDir);
                print("opened %s", words[1]);
                return opened;
            }
            case "aim" -> {
                IClientPlayerGunOperator.AIMING.set(choose(words[1], "on", "off"));
                print("aim %s", words[1]);
            }
            case "animation" -> {
                PlayerAnimationAccess.getPlayerAnimLayer(mc.f_91074_).setActive(choose(words[1], "on", "off"));
                print("animation %s", words[1]);
            }
            default -> System.out.println(USAGE);
        }
        return server;
    }

    // What the screen would show: the camera roll, each player's model transform and the lines drawn.
    private static void render(Minecraft mc, float partialTick) {
        // Posts the Forge events that real rendering fires, but draws nothing: it prints the
        // camera roll, each player's model matrix built on a fresh PoseStack, and the line
        // vertices grouped by colour, two vertices per line.
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(partialTick, 0f);
        MinecraftForge.EVENT_BUS.post(angles);
        print("camera roll %.3f", angles.getRoll());
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            PoseStack poseStack = new PoseStack();
            MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, partialTick, poseStack));
            Matrix4f pose = poseStack.m_85850_().m_252922_();
            AxisAngle4f rotation = pose.getRotation(new AxisAngle4f());
            Vector3f translation = pose.getTranslation(new Vector3f());
            print("model %s: rotation %.3f deg about (%.3f, %.3f, %.3f), translation (%.3f, %.3f, %.3f)", player.getName(),
                    Math.toDegrees(rotation.angle), rotation.x, rotation.y, rotation.z, translation.x, translation.y, translation.z);
        }
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(), partialTick, new Camera()));
        Map<Integer, Long> vertices = buffers.takeDrawn().stream()
                .collect(Collectors.groupingBy(MultiBufferSource.BufferSource.Vertex::argb, TreeMap::new, Collectors.counting()));
        print("lines drawn: %d %s", vertices.values().stream().mapToLong(count -> count / 2).sum(),
                vertices.entrySet().stream().map(entry -> String.format("#%08x x%d", entry.getKey(), entry.getValue() / 2)).toList());
    }

    private static String option(String[] args, String name, String fallback) {
        int at = Arrays.asList(args).indexOf(name);
        return at >= 0 && at + 1 < args.length ? args[at + 1] : fallback;
    }

    private static ServerPlayer player(MinecraftServer server, String name) {
        ServerPlayer player = server.m_6846_().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    private static boolean choose(String word, String yes, String no) {
        if (!word.equals(yes) && !word.equals(no)) {
            throw new IllegalArgumentException(word);
        }
        return word.equals(yes);
    }

    private static void print(String format, Object... args) {
        System.out.println(String.format(Locale.ROOT, format, args));
    }
}
