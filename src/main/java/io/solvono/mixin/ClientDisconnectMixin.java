/*
 * Hooks the client's disconnect handler so the disconnection details reach KolosErrors before the
 * game's own handling runs.
 */
package io.solvono.mixin;

import io.solvono.KolosErrors;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.DisconnectionDetails;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientCommonPacketListenerImpl.class)
public class ClientDisconnectMixin {
    @Inject(method = "onDisconnect", at = @At("HEAD"))
    private void kolos$onDisconnect(DisconnectionDetails disconnectionDetails, CallbackInfo ci) {
        // Anything thrown while reporting is swallowed, so a failure inside KolosErrors cannot
        // interrupt the disconnect itself.
        try {
            KolosErrors.disconnected(disconnectionDetails);
        } catch (Throwable ignored) {}
    }
}
