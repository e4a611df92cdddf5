/*
 * Tells the server which loader version the client runs. register is called once at startup: it
 * registers the serverbound payload type for the kolos:hello channel and hooks the join event.
 * After that, each join sends one HelloPayload carrying the version string from this mod's
 * metadata.
 */
package io.solvono;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * При входе на сервер отправляет пакет на channel kolos:hello с версией лоадера.
 */
final class HelloSender {
    private HelloSender() {
    }

    static void register() {
        try {
            // A registration that throws, for example when the type is already registered, is only
            // logged, so the join hook below is still installed.
            PayloadTypeRegistry.serverboundPlay().register(HelloPayload.TYPE, HelloPayload.CODEC);
        } catch (Throwable t) {
            KolosLog.LOG.info("Kolos Loader: kolos:hello уже зарегистрирован: {}", t.toString());
        }
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> sendHello());
        KolosLog.LOG.info("Kolos Loader: при входе буду слать kolos:hello");
    }

    private static void sendHello() {
        // Any failure while reading the version or sending the packet is only logged as a warning,
        // so this hook never breaks a join.
        try {
            // Falls back to the text unknown when no kolos-loader mod container is found.
            String version = FabricLoader.getInstance()
                    .getModContainer("kolos-loader")
                    .map(container -> container.getMetadata().getVersion().getFriendlyString())
                    .orElse("unknown");
            ClientPlayNetworking.send(new HelloPayload(version));
            KolosLog.LOG.info("Kolos Loader: отправлен kolos:hello v{}", version);
        } catch (Throwable t) {
            KolosLog.LOG.warn("Kolos Loader: не удалось отправить kolos:hello: {}", t.toString());
        }
    }

    /** Payload: только строка версии. */
    public record HelloPayload(String version) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<HelloPayload> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("kolos", "hello"));

        /**
         * The version is written and read with a 64-character limit on both sides. A null version
         * goes out as an empty string, so a decoded payload never carries null.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, HelloPayload> CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeUtf(payload.version == null ? "" : payload.version, 64),
                buf -> new HelloPayload(buf.readUtf(64))
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
