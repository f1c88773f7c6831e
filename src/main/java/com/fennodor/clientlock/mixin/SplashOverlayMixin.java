/*
 * Recolors class_425's method_25394 to the configured loading ARGB color and adds a status line
 * with an optional progress bar. A HEAD injection floods the scaled screen with that color before
 * the method runs. Argument rewrites swap the color passed to method_35732, to method_25294 and
 * fill calls, and to RenderSystem.clearColor. A TAIL injection then draws the SplashStatus message
 * and progress bar on top. Every injector uses require = 0, so any target that is not found is
 * skipped without an error. Each one calls ClientLockClient.configOrDefault() afresh, so it reads
 * the config on every call.
 */
package com.fennodor.clientlock.mixin;

import com.fennodor.clientlock.ClientLockClient;
import com.fennodor.clientlock.sync.SplashStatus;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Environment(EnvType.CLIENT)
@Mixin(class_425.class)
public abstract class SplashOverlayMixin {

    /**
     * Inject at HEAD and pre-fill the screen with the configured loading color.
     */
    @Inject(method = "method_25394", at = @At("HEAD"), require = 0)
    private void clientlock$preFillBackdrop(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        var mc = class_310.method_1551();
        int w = mc.method_22683().method_4486();
        int h = mc.method_22683().method_4502();
        // If the scaled size is zero or negative, no fill is drawn.
        if (w <= 0 || h <= 0) return;

        int color = ClientLockClient.configOrDefault().loadingColorArgb();
        // Fill the full scaled screen.
        context.method_25294(0, 0, w, h, color);
    }

    /**
     * Replaces the first argument passed to method_35732(II)I (the base background color).
     */
    @ModifyArg(
            method = "method_25394",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_425;method_35732(II)I"),
            index = 0,
            require = 0
    )
    private int clientlock$replaceSplashBaseColor(int original) {
        // The original value is discarded, so the color is the same whatever the method would have
        // passed.
        return ClientLockClient.configOrDefault().loadingColorArgb();
    }

    /**
     * Background drawn via method_25294(IIIII)V: the 5th int (index=4) is the ARGB color.
     */
    @ModifyArg(
            method = "method_25394",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_25294(IIIII)V"),
            index = 4,
            require = 0
    )
    private int clientlock$replaceSplashColor_5(int original) {
        // No ordinal is given, so every matching method_25294 call inside method_25394 gets the
        // loading color, not only the first.
        return ClientLockClient.configOrDefault().loadingColorArgb();
    }

    /**
     * Background drawn via fill(IIIIII)V: the color arg is index=5.
     */
    @ModifyArg(
            method = "method_25394",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_332;fill(IIIIII)V"),
            index = 5,
            require = 0
    )
    private int clientlock$replaceSplashColor_6(int original) {
        // This has the same effect as the previous rewrite, but for the six-int overload, where
        // the color sits at index 5.
        return ClientLockClient.configOrDefault().loadingColorArgb();
    }

    /**
     * Replaces the RenderSystem.clearColor(...) arguments with the configured loading color.
     */
    @ModifyArgs(
            method = "method_25394",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderSystem;clearColor(FFFF)V"),
            require = 0
    )
    private void clientlock$replaceClearColor(Args args) {
        int argb = ClientLockClient.configOrDefault().loadingColorArgb();
        // The ARGB int is split into 0..1 floats. For example, 0x80FF0000 gives a≈0.502, r=1.0,
        // g=0 and b=0.
        float a = ((argb >>> 24) & 0xFF) / 255f;
        float r = ((argb >>> 16) & 0xFF) / 255f;
        float g = ((argb >>> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        // clearColor takes red, green, blue, alpha, so the top (alpha) byte is written last at
        // index 3.
        args.set(0, r);
        args.set(1, g);
        args.set(2, b);
        args.set(3, a);
    }

    @Inject(method = "method_25394", at = @At("TAIL"), require = 0)
    private void clientlock$renderStatus(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        var st = SplashStatus.get();
        if (ClientLockClient.isStoppingNow()) return;
        // Only IDLE with a blank message is skipped. Any other phase draws, using the phase name
        // as text when the message is blank.
        if (st.phase() == SplashStatus.Phase.IDLE && (st.message() == null || st.message().isBlank())) return;

        var mc = class_310.method_1551();
        int w = mc.method_22683().method_4486();
        int h = mc.method_22683().method_4502();

        String msg = st.message();
        if (msg == null || msg.isBlank()) msg = st.phase().name();

        int x = 8;
        // The text sits 8 px from the left and 34 px above the bottom: h=540 puts it at y=506.
        int y = h - 34;
        int textColor = 0xFFFFFFFF;
        int shadowBg = 0x66000000;

        // Subtle background strip
        int tw = mc.field_1772.method_1727(msg);
        // The backing strip extends 4 px on each side of the text width, from 4 px above the text
        // to 10 px below its top.
        context.method_25294(x - 4, y - 4, x + tw + 4, y + 10, shadowBg);
        context.method_51433(mc.field_1772, msg, x, y, textColor, true);

        // Progress bar (optional)
        float p = (float) st.progress();
        // A progress of zero or below draws no bar at all.
        if (p > 0f) {
            // The bar is 220 px wide unless the screen is narrower than 236 px, and it sits 14 px
            // below the text.
            int barW = Math.min(220, w - 16);
            int barX = 8;
            int barY = y + 14;
            context.method_25294(barX, barY, barX + barW, barY + 4, shadowBg);
            // Progress is clamped to 0..1 before scaling. For example, p=0.35 with barW=220 fills
            // 77 px, and p=1.5 fills the whole bar.
            int fill = (int) (barW * Math.max(0f, Math.min(1f, p)));
            int accent = ClientLockClient.configOrDefault().loadingColorArgb();
            context.method_25294(barX, barY, barX + fill, barY + 4, accent);
        }
    }
}
