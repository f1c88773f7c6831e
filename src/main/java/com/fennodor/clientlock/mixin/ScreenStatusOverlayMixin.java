/*
 * Draws a centered red-text box over the end of class_437's method_25394 whenever SplashStatus is
 * in RESTART_REQUIRED or ERROR with a non-blank message, and draws nothing in any other case. It
 * reads the shared SplashStatus and ClientLockClient's stopping flag on each call. It wraps the
 * message to a width limit, sizes a padded box around the widest wrapped line, and then draws the
 * box, its one-pixel edges and each text line.
 */
package com.fennodor.clientlock.mixin;

import com.fennodor.clientlock.ClientLockClient;
import com.fennodor.clientlock.sync.SplashStatus;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_437.class)
public abstract class ScreenStatusOverlayMixin {

    /**
     * Overlay drawn on top of any screen while a restart is required or the sync failed,
     * so the status stays visible outside the splash overlay too.
     */
    @Inject(method = "method_25394", at = @At("TAIL"), require = 0)
    private void clientlock$renderStopOverlay(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // Once ClientLockClient reports stopping, nothing is drawn. This is checked before
        // SplashStatus is read at all.
        if (ClientLockClient.isStoppingNow()) return;
        var st = SplashStatus.get();
        if (st == null) return;

        // Only show on restart/error states. This should not be obtrusive during normal loading.
        if (st.phase() != SplashStatus.Phase.RESTART_REQUIRED && st.phase() != SplashStatus.Phase.ERROR) return;
        // A phase with no text shows no box, so the phase check alone never triggers drawing.
        String msg = st.message();
        if (msg == null || msg.isBlank()) return;

        var mc = class_310.method_1551();
        int w = mc.method_22683().method_4486();
        int h = mc.method_22683().method_4502();
        // A non-positive width or height aborts before any layout math uses it.
        if (w <= 0 || h <= 0) return;

        // Center box
        int maxTextW = Math.min(420, w - 40);
        List<class_5481> lines = mc.field_1772.method_1728(class_2561.method_43470(msg), maxTextW);

        // Font line height
        int lineH = mc.field_1772.field_2000;
        // The block height grows with the wrapped line count: 3 lines at a lineH of 9 give 27.
        int textBlockH = lines.size() * lineH;
        int padX = 12;
        int padY = 10;

        int boxW = 0;
        for (class_5481 l : lines) boxW = Math.max(boxW, mc.field_1772.method_30880(l));
        // The box is as wide as the widest wrapped line, but never wider than the wrap limit.
        boxW = Math.min(maxTextW, boxW);

        int totalW = boxW + padX * 2;
        // For example, boxW=200 and 3 lines of 9 give totalW=224 and totalH=47.
        int totalH = textBlockH + padY * 2;

        int x0 = (w - totalW) / 2;
        // Integer halving centers the box: w=960 and totalW=224 give x0=368, and h=540 and
        // totalH=47 give y0=246.
        int y0 = (h - totalH) / 2;

        // Background (semi-transparent) + border
        int bg = 0xAA330000;
        int border = 0x55FFFFFF;
        context.method_25294(x0, y0, x0 + totalW, y0 + totalH, bg);
        // The first rectangle covers the whole box. The next four are one-pixel strips along its
        // top, bottom, left and right edges, drawn over it.
        context.method_25294(x0, y0, x0 + totalW, y0 + 1, border);
        context.method_25294(x0, y0 + totalH - 1, x0 + totalW, y0 + totalH, border);
        context.method_25294(x0, y0, x0 + 1, y0 + totalH, border);
        context.method_25294(x0 + totalW - 1, y0, x0 + totalW, y0 + totalH, border);

        int y = y0 + padY;
        int color = 0xFFFF5555;
        for (class_5481 l : lines) {
            int lw = mc.field_1772.method_30880(l);
            // Each line is centered on the screen by its own width, not left-aligned inside the
            // box. As a result, shorter lines sit indented relative to longer ones.
            int x = (w - lw) / 2;
            context.method_35720(mc.field_1772, l, x, y, color);
            // Lines stack downward from padY below the box top, one lineH apart.
            y += lineH;
        }
    }
}
