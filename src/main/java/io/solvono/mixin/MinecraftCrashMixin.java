/*
 * Hooks two client crash paths, emergencySaveAndCrash and delayCrash, and on entry to either
 * passes the crash report's title and exception to KolosErrors.crash. Both handlers do the same
 * work and discard any error raised while reporting, so the game's own crash handling still goes
 * ahead.
 */
package io.solvono.mixin;

import io.solvono.KolosErrors;

import net.minecraft.CrashReport;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class MinecraftCrashMixin {
    @Inject(method = "emergencySaveAndCrash", at = @At("HEAD"))
    private void kolos$onCrash(CrashReport crashReport, CallbackInfo ci) {
        try {
            // A null report gives a null title and exception instead of a NullPointerException, so
            // KolosErrors.crash is still called.
            final String vanillaTitle = crashReport == null ? null : crashReport.getTitle();
            final Throwable throwable = crashReport == null ? null : crashReport.getException();
            KolosErrors.crash(vanillaTitle, throwable);
        } catch (Throwable ignored) {}
    }

    @Inject(method = "delayCrash", at = @At("HEAD"))
    private void kolos$onDelayCrash(CrashReport crashReport, CallbackInfo ci) {
        try {
            final String vanillaTitle = crashReport == null ? null : crashReport.getTitle();
            final Throwable throwable = crashReport == null ? null : crashReport.getException();
            KolosErrors.crash(vanillaTitle, throwable);
        } catch (Throwable ignored) {}
    }
}
