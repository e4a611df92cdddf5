/*
 * Injects at the start of ConnectScreen.startConnecting and hands all its arguments to
 * ConnectGate.cancelAndHandle; a true result cancels the game's own connect, and false lets it go
 * on unchanged.
 */
package io.solvono.mixin;

import io.solvono.ConnectGate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Puts ConnectGate in front of every multiplayer join, so the pack is checked before the game
 * connects.
 */
@Mixin(ConnectScreen.class)
public class ConnectScreenMixin {
    /**
     * The handler is static and repeats the target's parameters with the CallbackInfo last, as
     * Mixin needs for a static target; cancellable is what allows ci.cancel.
     */
    @Inject(method = "startConnecting", at = @At("HEAD"), cancellable = true)
    private static void kolos$startConnecting(Screen parent, Minecraft minecraft, ServerAddress address,
                                              ServerData data, boolean quickPlay, TransferState transfer,
                                              CallbackInfo ci) {
        if (ConnectGate.cancelAndHandle(parent, minecraft, address, data, quickPlay, transfer)) {
            ci.cancel();
        }
    }
}
