// Stand-in for NeoForge: records each payload type with its codec, handler and direction, and delivers payloads through them.
package net.neoforged.neoforge.network.registration;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, String version, boolean optional,
                                                              boolean toClient, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                              IPayloadHandler<T> handler) {
    }

    private static final Map<Identifier, Registration<?>> REGISTERED = new LinkedHashMap<>();
    private final String version;
    private boolean optional;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    /**
     * Sets the flag on this registrar itself, so every later registration through it is optional;
     * NeoForge returns a modified copy instead.
     */
    public PayloadRegistrar optional() {
        optional = true;
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        REGISTERED.put(type.id(), new Registration<>(type, version, optional, true, codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        REGISTERED.put(type.id(), new Registration<>(type, version, optional, false, codec, handler));
        return this;
    }

    public static Collection<Registration<?>> registrations() {
        return Collections.unmodifiableCollection(REGISTERED.values());
    }

    /** Encodes the payload with its registered codec, decodes it on the receiving side and calls its handler. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(T payload, boolean toClient, Player receiver) {
        Registration<T> registration = (Registration<T>) REGISTERED.get(payload.type().id());
        if (registration == null || registration.toClient() != toClient) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go to the "
                    + (toClient ? "client" : "server"));
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, payload);
        registration.handler().handle(registration.codec().decode(buffer), () -> receiver);
    }
}
