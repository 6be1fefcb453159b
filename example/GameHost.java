// GameHost does the game's part for Sol's Damage Indicator: it loads the mod as NeoForge does and plays a
// scenario (one command a line, see README.md) on the stand-in game in stubs/, printing what happens.
package example;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.solsrelic.handler.CritDamageHandler;
import com.valnevan.ValneVan;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;

/**
 * Holds one game session. The constructor loads the mod once. Each run call then splits one
 * scenario line, hands it through execute to a command method, and lets report collect what the
 * game queued meanwhile. The world is only created by the first call to level, so mod and
 * clientonly lines must come before any line that needs the world. Output is cleared at the start
 * of every run, so callers must read it before the next call.
 */
public class GameHost {
    /** What the last command (or loading the mod) printed. */
    public final List<String> output = new ArrayList<>();
    /** What the last render drew. */
    public GuiGraphics lastFrame;

    /**
     * The client instance. Its player, level and boss overlay are swapped as the local player
     * joins, changes dimension and leaves.
     */
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Built in the constructor around a newly built event bus. The config command searches its
     * config list.
     */
    private final ModContainer container;
    private final Path configDirectory;
    /**
     * Filled by RegisterCommandsEvent when the integrated server starts, so it stays empty in a
     * client-only session, where cmd never reaches it.
     */
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    /**
     * Maps scenario names to entities in insertion order. The order decides which name nameOf
     * finds first and the order of report's chat lines, and report drops an entry once its entity
     * is removed.
     */
    private final Map<String, Entity> entities = new LinkedHashMap<>();
    /**
     * Cache, so every lookup of the same id returns one shared EntityType instance.
     */
    private final Map<String, EntityType> entityTypes = new HashMap<>();
    /**
     * Cache of items by id, shared by drops and fill.
     */
    private final Map<String, Item> items = new HashMap<>();
    /**
     * Names that joined as op; cmd checks membership to pick the permission level.
     */
    private final Set<String> ops = new HashSet<>();
    /**
     * Set by the first level call and never reset; once it is true, beforeFirstPlayer rejects mod
     * and clientonly.
     */
    private boolean worldStarted;
    /**
     * When true, the first level call builds a ClientLevel and no server, so server stays null for
     * the whole session.
     */
    private boolean clientOnly;
    /**
     * Null until the world starts and always null in a client-only session; many methods branch on
     * it to choose server or client objects.
     */
    private MinecraftServer server;
    /**
     * Only set in client-only mode, where it is the single overworld.
     */
    private ClientLevel clientWorld;
    /**
     * The first player to join; it is never cleared, so after that player leaves, only a player
     * rejoining under the same name becomes local again.
     */
    private String localPlayerName;

    /** Loads the mod as NeoForge does, with its configs in RUN_DIR/config. */
    public GameHost(Path runDir) throws IOException {
        // The appender goes in before anything else runs, so log lines written while the mod loads
        // already land in output.
        captureLog();
        CommentedConfig modsToml;
        // Only the first mods entry of the packaged neoforge.mods.toml is used for the id and
        // display name.
        try (InputStream in = GameHost.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            modsToml = TomlFormat.instance().createParser().parse(in);
        }
        List<CommentedConfig> mods = modsToml.get("mods");
        String modId = mods.get(0).get("modId");
        // The ValneVan annotation must carry the same id, otherwise loading stops before any event
        // is posted.
        if (!ValneVan.class.getAnnotation(Mod.class).value().equals(modId)) {
            throw new IllegalStateException("No @Mod class for " + modId);
        }
        // The container is built with a fresh bus, which the mod's constructor below receives as
        // modBus.
        container = new ModContainer(modId, BusBuilder.builder().build());
        output.add("loading " + container.getModId() + " (" + mods.get(0).get("displayName") + ")");
        ModList.get().addLoaded(modId);
        IEventBus modBus = container.getEventBus();
        // With the default run dir of main this is run/config.
        configDirectory = runDir.resolve("config");
        // The events below are posted only after construction, so listeners the mod puts on modBus
        // during construction receive them.
        new ValneVan(modBus, container);

        // The registrations are read back from PayloadRegistrar after the event and printed with
        // direction, protocol version and whether they are optional.
        modBus.post(new RegisterPayloadHandlersEvent());
        for (PayloadRegistrar.Registration<?> payload : PayloadRegistrar.registrations()) {
            output.add("payload " + payload.type().id() + " to the " + (payload.toClient() ? "client" : "server")
                    + " (protocol " + payload.version() + (payload.optional() ? ", optional)" : ")"));
        }
        // Posted with the client's own particle engine, which hit later asks for damage indicator
        // particles.
        modBus.post(new RegisterParticleProvidersEvent(mc.particleEngine));
        // Each config is loaded from configDirectory with its load result printed, and then a
        // Loading event announces it; all of this happens before the setup events.
        for (ModConfig config : container.getConfigs()) {
            output.add("config " + config.getFileName() + " (" + config.getType() + ") " + config.load(configDirectory));
            modBus.post(new ModConfigEvent.Loading(config));
        }
        // Common setup then client setup, in that order, end loading.
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
    }

    /**
     * Runs a scenario file line by line and prints each command's output. It exits with 2 when no
     * scenario path is given, and with 1 if any line failed, but only after all later lines have
     * still run.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: GameHost SCENARIO [RUN_DIR]");
            System.exit(2);
        }
        // Stdout is wrapped with autoflush and UTF-8, so text such as § colour codes is written
        // the same whatever the platform default.
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        // The run dir defaults to ./run; what the constructor printed is shown before the first
        // scenario line.
        GameHost host = new GameHost(Path.of(args.length > 1 ? args[1] : "run"));
        host.output.forEach(out::println);
        boolean failed = false;
        List<String> lines = Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8);
        for (int number = 1; number <= lines.size(); number++) {
            // Only a line that starts with # after optional blanks is emptied whole; a later #
            // stays, so "tick 3 # wait" still runs, with w[1] = 3.
            String line = lines.get(number - 1).replaceAll("^\\s*#.*$", "").trim();
            if (line.isEmpty()) continue;
            out.println("> " + line);
            try {
                host.run(line);
                host.output.forEach(out::println);
            } catch (Exception e) {
                host.output.forEach(out::println);
                out.println("line " + number + ": cannot run \"" + line + "\": " + e.getMessage());
                failed = true;
            }
        }
        if (failed) System.exit(1);
    }

    /** Runs one scenario command; returns what it printed. */
    public List<String> run(String line) throws Exception {
        output.clear();
        try {
            execute(line.trim().split("\\s+"), line.trim());
        } finally {
            report();
        }
        // An immutable copy, so the next clear does not change what the caller holds.
        return List.copyOf(output);
    }

    /**
     * Dispatches on the first word. Free text for rename, cmd and config comes from rest, so inner
     * spaces survive; for example "rename Wither §cDark Lord" names it "§cDark Lord".
     */
    private void execute(String[] w, String line) throws Exception {
        switch (w[0]) {
            case "mod" -> beforeFirstPlayer(() -> ModList.get().addLoaded(arg(w, 1)));
            case "clientonly" -> beforeFirstPlayer(() -> clientOnly = true);
            // Only the exact word op as the third word makes an op.
            case "player" -> player(arg(w, 1), w.length > 2 && w[2].equals("op"));
            case "mob" -> mob(arg(w, 1), arg(w, 2), Float.parseFloat(arg(w, 3)));
            case "rename" -> entity(arg(w, 1)).setCustomName(Component.literal(rest(line, 2)));
            // The cast needs the first entity to be a TamableAnimal, which mob creates only for
            // wolf and cat; the owner must be a player.
            case "tame" -> ((TamableAnimal) entity(arg(w, 1))).tame(player(arg(w, 2)));
            // The dimension defaults to overworld when the fifth word is missing.
            case "move" -> move(entity(arg(w, 1)), Double.parseDouble(arg(w, 2)), Double.parseDouble(arg(w, 3)),
                    Double.parseDouble(arg(w, 4)), w.length > 5 ? w[5] : "overworld");
            case "look" -> look(entity(arg(w, 1)));
            // A crit only when the fourth word is exactly crit.
            case "hit" -> hit(arg(w, 1), arg(w, 2), Float.parseFloat(arg(w, 3)), w.length > 4 && w[4].equals("crit"));
            // Puts a CritInfo built from the given number into the handler's recentCrits map under
            // the player's UUID.
            case "relic" -> CritDamageHandler.recentCrits.put(player(arg(w, 1)).getUUID(),
                    new CritDamageHandler.CritInfo(Double.parseDouble(arg(w, 2))));
            case "drops" -> drops(living(arg(w, 1)), w);
            case "fill" -> fill(player(arg(w, 1)));
            case "pickup" -> pickup(arg(w, 1));
            case "inv" -> inv(arg(w, 1));
            case "reload" -> reload();
            // One tick when no count is given.
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            // Real waiting in milliseconds, for behaviour that depends on wall-clock time.
            case "sleep" -> Thread.sleep(Long.parseLong(arg(w, 1)));
            case "render" -> render();
            case "cmd" -> cmd(arg(w, 1), rest(line, 2));
            case "leave" -> leave(arg(w, 1));
            case "config" -> config(arg(w, 1), arg(w, 2), rest(line, 3));
            default -> throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    /**
     * Throws with the index and the command word, for example index 2 of mob for "mob Zombie".
     */
    private static String arg(String[] words, int index) {
        if (index >= words.length) throw new IllegalArgumentException("missing argument " + index + " of " + words[0]);
        return words[index];
    }

    /**
     * Splits into at most words + 1 pieces, so the last piece is the untouched remainder. For
     * example, rest("config client bossbar.enabled false", 3) gives "false"; with only three words
     * the check throws.
     */
    private static String rest(String line, int words) {
        String[] parts = line.split("\\s+", words + 1);
        if (parts.length <= words) throw new IllegalArgumentException("missing text after " + parts[0]);
        return parts[words];
    }

    /**
     * Checks worldStarted, which any command that calls level sets, a mob line as much as a player
     * line.
     */
    private void beforeFirstPlayer(Runnable action) {
        if (worldStarted) throw new IllegalStateException("must come before the first player");
        action.run();
    }

    // ── World ────────────────────────────────────────────────────────────────

    /** The level of a dimension; the first call starts the integrated server (or the client-only world). */
    public Level level(String dimension) {
        if (!worldStarted) {
            worldStarted = true;
            if (clientOnly) {
                // Client-only: a single overworld ClientLevel and no server, so no commands get
                // registered.
                clientWorld = new ClientLevel("overworld", new ArrayList<>());
                output.add("client-only: the server runs without the mod");
            } else {
                server = new MinecraftServer();
                // The server's about-to-start hooks run before RegisterCommandsEvent fills this
                // host's dispatcher.
                ServerLifecycleHooks.handleServerAboutToStart(server);
                NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
                output.add("integrated server started");
            }
        }
        // With a server, any dimension it knows is accepted; a client-only world knows only
        // overworld, and any other name gets null and the exception below.
        Level level = server != null ? server.getLevel(dimension) : dimension.equals("overworld") ? clientWorld : null;
        if (level == null) throw new IllegalArgumentException("unknown dimension " + dimension);
        return level;
    }

    /**
     * Fails instead of returning null, so any command naming an unknown or departed entity stops
     * with a message.
     */
    public Entity entity(String name) {
        Entity entity = entities.get(name);
        if (entity == null) throw new IllegalArgumentException("no entity named " + name);
        return entity;
    }

    private LivingEntity living(String name) {
        if (entity(name) instanceof LivingEntity living) return living;
        throw new IllegalArgumentException(name + " is not a living entity");
    }

    private Player player(String name) {
        if (entity(name) instanceof Player player) return player;
        throw new IllegalArgumentException(name + " is not a player");
    }

    /**
     * Reverse lookup by linear scan, falling back to the raw UUID string for entities not in the
     * map, such as a player who already left.
     */
    private String nameOf(UUID uuid) {
        for (Map.Entry<String, Entity> entry : entities.entrySet()) {
            if (entry.getValue().getUUID().equals(uuid)) return entry.getKey();
        }
        return uuid.toString();
    }

    /**
     * Places the player at 0, 64, 0 in the overworld. The UUID is derived from "OfflinePlayer:"
     * plus the name, so one name always gets the same UUID, also on rejoin.
     */
    private void player(String name, boolean op) {
        if (entities.containsKey(name)) throw new IllegalArgumentException(name + " is already in the game");
        Level level = level("overworld");
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        // A ServerPlayer when a server runs, otherwise a plain Player in the client world.
        Player player = server != null ? new ServerPlayer((ServerLevel) level, profile) : new Player(level, profile);
        player.setPos(0, 64, 0);
        if (localPlayerName == null) localPlayerName = name;
        if (op) ops.add(name);
        // Only server players go into the player list, from which leave removes them again.
        if (player instanceof ServerPlayer serverPlayer) server.getPlayerList().getPlayers().add(serverPlayer);
        level.addFreshEntity(player);
        entities.put(name, player);
        // Only the first player becomes mc.player and makes the client show its level.
        if (name.equals(localPlayerName)) {
            mc.player = player;
            showLevel(level);
        }
        output.add(name + " joined" + (op ? " as an op" : "") + (player == mc.player ? " (the local player)" : ""));
    }

    /**
     * A client-only world is used as is, while a server level is wrapped in a new ClientLevel on
     * every call.
     */
    private void showLevel(Level level) {
        mc.level = level instanceof ClientLevel clientLevel ? clientLevel : new ClientLevel(level);
    }

    /** The entity type of a registry id: a few vanilla sizes are known, other ids get a monster's. */
    public EntityType entityType(String id) {
        // The switch compares the parsed id; the cache key is the text as given, and mob passes
        // ids already normalised.
        return entityTypes.computeIfAbsent(id, key -> {
            Identifier type = Identifier.parse(key);
            return switch (type.toString()) {
                case "minecraft:wither" -> new EntityType(type, MobCategory.MONSTER, 0.9f, 3.5f, 2.975f, 4);
                case "minecraft:zombie" -> new EntityType(type, MobCategory.MONSTER, 0.6f, 1.95f, 1.74f, 2);
                case "minecraft:warden" -> new EntityType(type, MobCategory.MONSTER, 0.9f, 2.9f, 2.465f, 0);
                case "minecraft:wolf", "minecraft:cat" -> new EntityType(type, MobCategory.CREATURE, 0.6f, 0.85f, 0.68f, 0);
                case "minecraft:cow", "minecraft:pig", "minecraft:sheep" -> new EntityType(type, MobCategory.CREATURE, 0.9f, 1.4f, 1.19f, 0);
                default -> new EntityType(type, MobCategory.MONSTER, 0.6f, 1.95f, 1.65f, 0);
            };
        });
    }

    /**
     * The id is normalised first, so "wither" and "minecraft:wither" pick the same class. The
     * wither becomes a WitherBoss, wolf and cat become TamableAnimal (which tame needs), other
     * creatures Animal, and everything else Monster.
     */
    private void mob(String name, String typeId, float health) {
        typeId = Identifier.parse(typeId).toString();
        EntityType type = entityType(typeId);
        Level level = level("overworld");
        LivingEntity mob;
        if (typeId.equals("minecraft:wither")) mob = new WitherBoss(type, level, health);
        else if (typeId.equals("minecraft:wolf") || typeId.equals("minecraft:cat")) mob = new TamableAnimal(type, level, health);
        else if (type.getCategory() == MobCategory.CREATURE) mob = new Animal(type, level, health);
        else mob = new Monster(type, level, health);
        // Five blocks along z from where players join.
        mob.setPos(0, 64, 5);
        spawn(name, mob);
    }

    /** Adds a mob made by the caller (the mob command, or a test's own entity class) to its level under a name. */
    public void spawn(String name, LivingEntity mob) {
        // The name goes in without a duplicate check, so an existing entry is overwritten, unlike
        // in player.
        entities.put(name, mob);
        mob.level().addFreshEntity(mob);
        output.add(name + " spawned: " + entityTypeId(mob) + " with " + mob.getMaxHealth() + " health");
    }

    /**
     * Printed form of the registry key of the entity's type.
     */
    private static String entityTypeId(Entity entity) {
        return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    /**
     * The dimension is resolved first, which may start the world. Levels are only switched when
     * the target differs, and the client view follows only for the local player.
     */
    private void move(Entity entity, double x, double y, double z, String dimension) {
        Level target = level(dimension);
        entity.setPos(x, y, z);
        if (entity.level() != target) {
            entity.level().removeEntity(entity);
            target.addFreshEntity(entity);
            if (entity == mc.player) showLevel(target);
        }
    }

    /** The local player turns to face the middle of the target. */
    private void look(Entity target) {
        Player player = mc.player;
        Vec3 eye = player.getEyePosition(1.0f);
        // Aims at the middle of the target's box: its feet plus half its height, measured from the
        // eye.
        double dx = target.getX() - eye.x, dy = target.getY() + target.getBbHeight() / 2 - eye.y, dz = target.getZ() - eye.z;
        // Yaw is atan2(-dx, dz) in degrees, so a target straight ahead on +z gives 0 and one on +x
        // gives -90. Pitch is negative upward, and 0 for a target at eye level.
        player.setRot((float) Math.toDegrees(Math.atan2(-dx, dz)),
                (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    /** A melee hit as the game plays it: attack event, critical-hit verdict, damage, then vanilla's damage particles. */
    private void hit(String attackerName, String targetName, float damage, boolean crit) {
        Entity attacker = entity(attackerName);
        LivingEntity target = living(targetName);
        // Snapshot taken before the hit, so item entities dropped by a death can be told apart
        // afterwards.
        Set<Entity> before = new HashSet<>(target.level().getAllEntities());
        if (attacker instanceof Player player) {
            // A crit is staged as a falling state (fallDistance 1, off the ground) before the
            // events. It is restored after the damage so it does not carry over to the next hit.
            if (crit) {
                player.fallDistance = 1.0;
                player.setOnGround(false);
            }
            NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target));
            // CriticalHitEvent is posted only for a server-side target; in a client-only world
            // only AttackEntityEvent fires, with the falling state still set.
            if (!target.level().isClientSide()) NeoForge.EVENT_BUS.post(new CriticalHitEvent(player, target, crit));
        }
        target.hurt(new DamageSource(attacker, attacker), damage);
        String particles = "";
        if (attacker instanceof Player player) {
            player.fallDistance = 0.0;
            player.setOnGround(true);
            // Particles are only asked for above 2 damage, with a client level, and when the
            // client level holds the target. The count is damage × 0.5 truncated, so 25 damage
            // asks for 12.
            if (damage > 2.0f && mc.level != null && mc.level.getEntity(target.getId()) != null) {
                int asked = (int) (damage * 0.5), shown = 0;
                for (int i = 0; i < asked; i++) {
                    // A null from createParticle counts as not shown, so the printed ratio shows
                    // whether the DAMAGE_INDICATOR particles came through.
                    if (mc.particleEngine.createParticle(ParticleTypes.DAMAGE_INDICATOR, target.getX(),
                            target.getY() + target.getBbHeight() / 2, target.getZ(), 0.1, 0.0, 0.1) != null) shown++;
                }
                particles = ", " + shown + " of " + asked + " damage particles shown";
            }
        }
        // Locale.ROOT keeps the decimal point a dot, as in "for 5.00".
        output.add(String.format(Locale.ROOT, "%s hits %s for %.2f%s: health %.2f/%.2f%s", attackerName, targetName,
                damage, crit ? " (crit)" : "", target.getHealth(), target.getMaxHealth(), particles));
        if (target.isDeadOrDying()) output.add(targetName + " died");
        // Only new ItemEntity instances are listed, each with the name of its target when it has
        // one.
        for (Entity entity : target.level().getAllEntities()) {
            if (!before.contains(entity) && entity instanceof ItemEntity item) {
                output.add("on the ground: " + item.getItem() + (item.getTarget() != null ? " for " + nameOf(item.getTarget()) : ""));
            }
        }
    }

    /**
     * Each step advances the server, or the client world in client-only mode, and then posts a
     * client tick, so client listeners run once per step after the world moved.
     */
    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            if (server != null) server.tickServer();
            else if (clientWorld != null) clientWorld.tick(); // the vanilla server of a client-only scenario
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    // ── Items ────────────────────────────────────────────────────────────────

    /** Items of any id; each stacks to 64. */
    private Item item(String id) {
        return items.computeIfAbsent(id, key -> new Item(Identifier.parse(key), 64));
    }

    /**
     * Replaces the death loot with id and count pairs from the third word on, for example "drops
     * Wither minecraft:diamond 2 minecraft:stick 5". A trailing id without a count fails through
     * arg.
     */
    private void drops(LivingEntity mob, String[] w) {
        mob.deathLoot.clear();
        for (int i = 2; i < w.length; i += 2) {
            mob.deathLoot.add(new ItemStack(item(w[i]), Integer.parseInt(arg(w, i + 1))));
        }
    }

    /**
     * Puts 64 stone only in empty slots 0 to 35, so existing stacks stay and no main slot is left
     * free.
     */
    private void fill(Player player) {
        for (int slot = 0; slot < 36; slot++) {
            if (player.getInventory().getItem(slot).isEmpty()) player.getInventory().setItem(slot, new ItemStack(item("minecraft:stone"), 64));
        }
    }

    private void pickup(String name) {
        Player player = player(name);
        // Checks item entities within 2 blocks. The list is copied because a pickup can change the
        // level's entities during the loop.
        for (Entity entity : new ArrayList<>(player.level().getAllEntities())) {
            if (entity instanceof ItemEntity item && entity.distanceTo(player) <= 2.0) {
                // The stack text is taken before playerTouch, which can change the stack.
                String stack = item.getItem().toString();
                output.add(name + (item.playerTouch(player) ? " picked up " : " cannot pick up ") + stack);
            }
        }
    }

    private void inv(String name) {
        Inventory inventory = player(name).getInventory();
        List<String> slots = new ArrayList<>();
        // Slot indices from 0 up to and including SLOT_OFFHAND, printed only for non-empty slots.
        for (int slot = 0; slot <= Inventory.SLOT_OFFHAND; slot++) {
            if (!inventory.getItem(slot).isEmpty()) slots.add(slot + ": " + inventory.getItem(slot));
        }
        output.add(name + " has " + (slots.isEmpty() ? "nothing" : String.join(", ", slots)));
    }

    /** Every item entity is saved and loaded again, as when its chunk unloads and loads. */
    private void reload() {
        int count = 0;
        // Every level with a server, otherwise just the overworld, which also starts the world if
        // it has not started yet.
        for (Level level : server != null ? server.getAllLevels() : List.of(level("overworld"))) {
            // Copied because discarding and adding change the level's entities during the loop.
            for (Entity entity : new ArrayList<>(level.getAllEntities())) {
                if (entity instanceof ItemEntity item) {
                    // The old entity is discarded and the copy from reloaded() is added, so only
                    // state that reloaded() keeps survives.
                    item.discard();
                    level.addFreshEntity(item.reloaded());
                    count++;
                }
            }
        }
        output.add(count + " item entities reloaded");
    }

    // ── Client ───────────────────────────────────────────────────────────────

    /** Draws one GUI frame of the local player: the boss bar layer, then the rest of the GUI. */
    private void render() {
        GuiGraphics graphics = new GuiGraphics();
        // The vanilla layer draws only if no listener cancels its Pre event; comparing the string
        // count before and after shows whether vanilla drew anything.
        if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(VanillaGuiLayers.BOSS_OVERLAY)).isCanceled()) {
            int drawn = graphics.strings.size();
            mc.gui.getBossOverlay().render(graphics);
            if (graphics.strings.size() > drawn) output.add("vanilla boss overlay drawn");
        }
        // Afterwards, listeners draw onto the same graphics through RenderGuiEvent.Post.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, new DeltaTracker(0.0f)));
        // Kept so tests can inspect the frame's strings, fills and portraits.
        lastFrame = graphics;
        List<String> portraits = new ArrayList<>();
        graphics.portraits.forEach(entity -> portraits.add(entity.getName().getString()));
        output.add("frame: " + graphics.strings.size() + " strings, " + graphics.fills.size() + " fills, portraits " + portraits);
        for (GuiGraphics.DrawnString s : graphics.strings) {
            // The colour is printed as eight hex digits including alpha, for example ffff5555.
            output.add(String.format(Locale.ROOT, "  \"%s\" at %.1f,%.1f scale %.2f color %08x", s.text(), s.x(), s.y(), s.scale(), s.color()));
        }
    }

    // ── Server ───────────────────────────────────────────────────────────────

    private void cmd(String name, String text) {
        if (!(player(name) instanceof ServerPlayer player)) {
            output.add(name + ": the server does not know the command " + text);
            return;
        }
        try {
            // Ops run at permission level 4, others at 0. Syntax errors are printed instead of
            // thrown, so the scenario goes on.
            commands.execute(text, new CommandSourceStack(player, ops.contains(name) ? 4 : 0));
        } catch (CommandSyntaxException e) {
            output.add(name + ": " + e.getMessage());
        }
    }

    /**
     * The server side goes first: the logout event fires while the player is still in the player
     * list, and then the player is removed. Discarding lets report print "left the game" and drop
     * the name.
     */
    private void leave(String name) {
        Player player = player(name);
        if (player instanceof ServerPlayer serverPlayer) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(serverPlayer));
            server.getPlayerList().getPlayers().remove(serverPlayer);
        }
        player.discard();
        // For the local player, the client logs out and its player, level and boss overlay are
        // cleared.
        if (player == mc.player) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            mc.player = null;
            mc.level = null;
            mc.gui.getBossOverlay().reset();
        }
    }

    /** Sets a config option in the loaded file and reloads it, as NeoForge does when the file changes. */
    private void config(String file, String key, String value) {
        // Matches the exact file name, or one ending in "-NAME.toml", so "client" finds a file
        // such as x-client.toml; the first match wins.
        ModConfig config = container.getConfigs().stream()
                .filter(c -> c.getFileName().equals(file) || c.getFileName().endsWith("-" + file + ".toml"))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no config file " + file));
        CommentedConfig values = config.getLoadedConfig().config();
        // The text is parsed as a TOML value, so false becomes a boolean, 3 a number and "text" a
        // string.
        values.set(key, TomlFormat.instance().createParser().parse("value = " + value).<Object>get("value"));
        // The spec corrects the values before saving, so the printed value is the one kept after
        // correction.
        config.getSpec().correct(values);
        config.getLoadedConfig().save();
        output.add("config " + config.getFileName() + ": " + key + " = " + values.get(key));
    }

    // ── Output ───────────────────────────────────────────────────────────────

    /** Prints the chat lines and payloads players were sent, the sounds played and the named entities that left their level. */
    private void report() {
        for (Map.Entry<String, Entity> entry : entities.entrySet()) {
            if (entry.getValue() instanceof ServerPlayer player) {
                // Messages and payloads are cleared after reading, so each command reports only
                // what arrived during it.
                player.receivedMessages.forEach(message -> output.add("chat " + entry.getKey() + ": " + message.getString()));
                player.receivedMessages.clear();
                Map<String, Integer> sent = new LinkedHashMap<>();
                // Counted by id path in first-seen order and printed without braces, as in "x=2,
                // y=1".
                player.sentPayloads.forEach(payload -> sent.merge(payload.type().id().getPath(), 1, Integer::sum));
                player.sentPayloads.clear();
                if (!sent.isEmpty()) output.add("sent to " + entry.getKey() + ": " + sent.toString().replaceAll("[{}]", ""));
            }
        }
        for (SimpleSoundInstance sound : mc.getSoundManager().played) {
            output.add(String.format(Locale.ROOT, "sound %s pitch %.2f volume %.2f", sound.sound().location(), sound.pitch(), sound.volume()));
        }
        mc.getSoundManager().played.clear();
        // A removed entity is reported once and dropped from the map, so its name can be used
        // again and later lookups fail.
        entities.entrySet().removeIf(entry -> {
            if (!entry.getValue().isRemoved()) return false;
            output.add(entry.getKey() + (entry.getValue() instanceof Player ? " left the game" : " left the level"));
            return true;
        });
    }

    /** The log (the mod's INFO lines among it) goes to the output. */
    private void captureLog() {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        LoggerConfig root = context.getConfiguration().getRootLogger();
        // Each event that reaches it becomes a line such as "log INFO: message".
        AbstractAppender appender = new AbstractAppender("GameHost", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                output.add("log " + event.getLevel() + ": " + event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        // All existing root appenders are removed, so log lines show up only through output.
        new ArrayList<>(root.getAppenders().keySet()).forEach(root::removeAppender);
        // Appender and root level at INFO, so DEBUG and TRACE lines are dropped.
        root.addAppender(appender, org.apache.logging.log4j.Level.INFO, null);
        root.setLevel(org.apache.logging.log4j.Level.INFO);
        context.updateLoggers();
    }
}
