/*
 * Wires the damage and health indicator mod into the NeoForge loader. The constructor attaches
 * setup, network and config-loading listeners to the mod event bus, registers the client and
 * server config files, and subscribes the server damage handler and this instance to the game
 * event bus. Client renderers and trackers are registered only when the running distribution is
 * the client. When the server config loads, its boss-loot options are reordered and saved if
 * anything moved. Logout events send cleanup either to the client caches or to the server's
 * per-player state, depending on which side fires them.
 */
package com.valnevan;

import com.valnevan.client.BossBarRenderer;
import com.valnevan.client.BossDamageClientData;
import com.valnevan.client.ClientDamageTracker;
import com.valnevan.client.DamageIndicatorHUD;
import com.valnevan.client.DeathAnimationRenderer;
import com.valnevan.client.EntityHealthRenderer;
import com.valnevan.client.FloatingDamageRenderer;
import com.valnevan.client.ParticleSuppressor;
import com.valnevan.command.SolsDICommand;
import com.valnevan.config.BossLootConfigOrder;
import com.valnevan.config.DamageIndicatorConfig;
import com.valnevan.event.ServerDamageHandler;
import com.valnevan.network.DamageIndicatorNetwork;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(ValneVan.MOD_ID)
public class ValneVan {
    public static final String MOD_ID = "solsdmghpindicator";
    public static final Logger LOGGER = LogManager.getLogger();

    public ValneVan(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::clientSetup);
        modEventBus.addListener(DamageIndicatorNetwork::register);
        modEventBus.addListener(this::onConfigLoading);
        // The server file name is matched again as a literal in onConfigLoading, so renaming it
        // here alone would silently stop the boss-loot reordering.
        modContainer.registerConfig(ModConfig.Type.CLIENT, DamageIndicatorConfig.CLIENT_SPEC, "solsdmghpindicator-client.toml");
        modContainer.registerConfig(ModConfig.Type.COMMON, DamageIndicatorConfig.SERVER_SPEC, "solsdmghpindicator-server.toml");

        NeoForge.EVENT_BUS.register(new ServerDamageHandler());
        // This instance must be registered because onRegisterCommands and onPlayerLoggedOut are
        // instance methods; registering the class would not deliver their events.
        NeoForge.EVENT_BUS.register(this);

        // Client-only classes are registered only on the client distribution, so a dedicated
        // server never subscribes them.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            registerClientEvents(modEventBus);
        }

        LOGGER.info("Sol's Damage Indicator initialized!");
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the lambda until after parallel setup, on the main thread.
        event.enqueueWork(() -> LOGGER.info("Sol's Damage Indicator common setup complete!"));
    }

    private void clientSetup(FMLClientSetupEvent event) {
        LOGGER.info("Sol's Damage Indicator client setup complete!");
    }

    private void onConfigLoading(ModConfigEvent.Loading event) {
        ModConfig config = event.getConfig();
        IConfigSpec.ILoadedConfig loadedConfig = config.getLoadedConfig();
        // Only the server file is reordered. The null check skips a config that has no loaded
        // data. The file is saved only when reorder reports a change, so a file already in order
        // is not rewritten.
        if ("solsdmghpindicator-server.toml".equals(config.getFileName())
                && loadedConfig != null
                && BossLootConfigOrder.reorder(loadedConfig.config())) {
            loadedConfig.save();
            LOGGER.info("Reordered boss-loot config options into their documented order.");
        }
    }

    private void registerClientEvents(IEventBus modEventBus) {
        modEventBus.addListener(ParticleSuppressor::onRegisterParticleProviders);

        // Registering a Class object subscribes its static @SubscribeEvent methods, while
        // ClientDamageTracker is registered as an instance because its handlers are instance
        // methods.
        NeoForge.EVENT_BUS.register(DamageIndicatorHUD.class);
        NeoForge.EVENT_BUS.register(FloatingDamageRenderer.class);
        NeoForge.EVENT_BUS.register(new ClientDamageTracker());
        NeoForge.EVENT_BUS.register(BossBarRenderer.class);
        NeoForge.EVENT_BUS.register(EntityHealthRenderer.class);
        NeoForge.EVENT_BUS.register(DeathAnimationRenderer.class);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        SolsDICommand.register(event.getDispatcher());
    }

    // Client side clears the local caches and debug mode; server side drops the player's tracked state.
    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity().level().isClientSide()) {
            ClientDamageTracker.reset();
            BossDamageClientData.reset();
            SolsDICommand.setClientDebugMode(SolsDICommand.DEBUG_OFF);
        } else {
            ServerDamageHandler.onPlayerDisconnect(event.getEntity().getUUID());
            SolsDICommand.clearPlayer(event.getEntity().getUUID());
        }
    }
}
