/*
 * Custom View that draws a shield icon in the colours of its tone with a symbol on top. Each draw
 * paints a radial glow and two thin rings around the centre. It then moves to a fixed design
 * coordinate space, scaled to 70% of the smaller fitting side and centred. There it fills the two
 * shield halves with vertical gradients, strokes a faint outline and draws the chosen symbol. The
 * paths are built once in the constructor, and the two paints are reused across all steps. Each
 * shader is therefore cleared after use. The setters redraw only when the value actually changes.
 */
package app.shield;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class ShieldIconView extends View {
    public ShieldTone tone;

    public ShieldSymbol symbol;

    /**
     * Shared by the glow, both halves and the dots; each gradient user resets the shader to null
     * so later solid fills show their colour.
     */
    public final Paint fillPaint;

    /**
     * Round joins and caps soften the tick corners and line ends of the symbols.
     */
    public final Paint strokePaint;

    public final Path left;

    public final Path right;

    public final Path outline;

    public ShieldIconView(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        // A new view shows the LOCAL tone with the PHONE symbol until a setter changes them.
        this.tone = ShieldTone.LOCAL;
        this.symbol = ShieldSymbol.PHONE;
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint = stroke;
        // Left and right halves of the shield and its full outline, in design units
        Path left = new Path();
        // Both halves start at the top point (256,136) and close at the bottom (256,384); they
        // mirror about x=256, for example 162 = 256 - 94 and 350 = 256 + 94.
        left.moveTo(256.0F, 136.0F);
        left.cubicTo(226.0F, 154.0F, 194.0F, 160.0F, 162.0F, 158.0F);
        left.lineTo(162.0F, 250.0F);
        left.cubicTo(162.0F, 318.0F, 206.0F, 360.0F, 256.0F, 384.0F);
        left.close();
        this.left = left;
        Path right = new Path();
        right.moveTo(256.0F, 136.0F);
        right.cubicTo(286.0F, 154.0F, 318.0F, 160.0F, 350.0F, 158.0F);
        right.lineTo(350.0F, 250.0F);
        right.cubicTo(350.0F, 318.0F, 306.0F, 360.0F, 256.0F, 384.0F);
        right.close();
        this.right = right;
        // Goes down the right edge and back up the left as one closed contour, so the outline
        // stroke does not draw the centre seam that the two halves share.
        Path outline = new Path();
        outline.moveTo(256.0F, 136.0F);
        outline.cubicTo(286.0F, 154.0F, 318.0F, 160.0F, 350.0F, 158.0F);
        outline.lineTo(350.0F, 250.0F);
        outline.cubicTo(350.0F, 318.0F, 306.0F, 360.0F, 256.0F, 384.0F);
        outline.cubicTo(206.0F, 360.0F, 162.0F, 318.0F, 162.0F, 250.0F);
        outline.lineTo(162.0F, 158.0F);
        outline.cubicTo(194.0F, 160.0F, 226.0F, 154.0F, 256.0F, 136.0F);
        outline.close();
        this.outline = outline;
    }

    /**
     * Keeps the low 24 colour bits and puts alpha in the top byte; for example color 0xFF112233
     * with alpha 0x4d gives 0x4d112233, so alpha should be 0 to 255.
     */
    public static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    // Mixes one 8-bit channel (at the given shift) of two colours
    public static final int blend(int color, float f, int other, int shift) {
        int a = (color >> shift) & 0xFF;
        int b = (other >> shift) & 0xFF;
        // The result is truncated, not rounded: a=200, b=100, f=0.18 gives 200*0.82 + 100*0.18 =
        // 182.
        return (int) (a * (1 - f) + b * f) & 0xFF;
    }

    public final ShieldSymbol getSymbol() { return this.symbol; }

    public final ShieldTone getTone() { return this.tone; }

    @Override
    public final void onDraw(Canvas canvas) {
        RectF bounds;
        Paint p;
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        float w = this.getWidth();
        float h = this.getHeight();
        float cx = w / 2.0F;
        float cy = h / 2.0F;
        // The glow and rings fit the smaller side, so a wide view keeps them circular and inside
        // its height.
        float radius = Math.min(w, h) / 2.0F;
        p = this.fillPaint;
        // The glow fades from alpha 0x4d (about 30%) at the centre to fully transparent at the
        // radius; CLAMP keeps pixels beyond the radius transparent.
        p.setShader(new RadialGradient(cx, cy, radius, withAlpha(tone.color, 0x4d), withAlpha(tone.color, 0), Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, p);
        p.setShader(null);
        p = this.strokePaint;
        p.setShader(null);
        // 1.5 dp turned into pixels, for example 3 px at density 2, because these rings are drawn
        // before the canvas is scaled.
        p.setStrokeWidth(1.5F * this.getResources().getDisplayMetrics().density);
        p.setColor(withAlpha(tone.color, 56));
        canvas.drawCircle(cx, cy, 0.86F * radius, p);
        p.setColor(withAlpha(tone.color, 28));
        canvas.drawCircle(cx, cy, 0.97F * radius, p);
        // The design box is 212 by 272 units, 12 units larger on each side than the shield's
        // extent of 162..350 by 136..384.
        bounds = new RectF(150.0F, 124.0F, 362.0F, 396.0F);
        // For a 300 by 300 view, 210/212 ≈ 0.99 and 210/272 ≈ 0.772, so the height limits the
        // scale to 0.772 and the design centre (256,260) maps to the view centre.
        float spread = Math.min(w * 0.70F / bounds.width(), h * 0.70F / bounds.height());
        float offX = cx - bounds.centerX() * spread;
        float offY = cy - bounds.centerY() * spread;
        // save and the restore at the end keep the translate and scale from leaking into anything
        // drawn on this canvas later.
        canvas.save();
        canvas.translate(offX, offY);
        canvas.scale(spread, spread);
        p = this.fillPaint;
        // The left half runs top to bottom from the tone colour to that colour moved 18% toward
        // darkColor. The end colour is built channel by channel with alpha forced to 0xFF; <<
        // binds tighter than |, so each channel lands in its byte.
        p.setShader(new LinearGradient(0.0F, 136.0F, 0.0F, 384.0F, tone.color,
            blend(tone.color, 0.18F, tone.darkColor, 0x10) << 16 | 0xff000000 |
            blend(tone.color, 0.18F, tone.darkColor, 8) << 8 |
            blend(tone.color, 0.18F, tone.darkColor, 0),
            Shader.TileMode.CLAMP));
        canvas.drawPath(this.left, p);
        // The right half starts at darkColor moved 20% toward the tone colour and ends at
        // darkColor, so it reads darker than the left.
        p.setShader(new LinearGradient(0.0F, 136.0F, 0.0F, 384.0F,
            blend(tone.darkColor, 0.20F, tone.color, 0x10) << 16 | 0xff000000 |
            blend(tone.darkColor, 0.20F, tone.color, 8) << 8 |
            blend(tone.darkColor, 0.20F, tone.color, 0), tone.darkColor, Shader.TileMode.CLAMP));
        canvas.drawPath(this.right, p);
        p.setShader(null);
        p = this.strokePaint;
        // 4 design units, not dp: the canvas is scaled, so the stroke grows and shrinks with the
        // icon.
        p.setStrokeWidth(4.0F);
        // White with alpha 64 lays a faint edge over both halves.
        p.setColor(withAlpha(0xFFFFFFFF, 64));
        canvas.drawPath(this.outline, p);
        Paint fill = this.fillPaint;
        Paint stroke = this.strokePaint;
        // The fill and the stroke get the same fixed colour, so filled and stroked parts of a
        // symbol match; the DOTS case then changes only the alpha.
        fill.setColor(-16051680);
        stroke.setColor(-16051680);
        switch (this.symbol) {
            case PHONE: {
                stroke.setStrokeWidth(14.0F);
                // A 68 by 112 rounded outline centred at x=256, with a short horizontal bar near
                // its lower edge.
                canvas.drawRoundRect(new RectF(222.0F, 196.0F, 290.0F, 308.0F), 14.0F, 14.0F, stroke);
                canvas.drawLine(248.0F, 284.0F, 264.0F, 284.0F, stroke);
                break;
            }
            case CHECK: {
                stroke.setStrokeWidth(26.0F);
                // The tick path stays open, so the stroke draws only its two segments and no
                // closing edge.
                Path tick = new Path();
                tick.moveTo(210.0F, 258.0F);
                tick.lineTo(243.0F, 291.0F);
                tick.lineTo(304.0F, 226.0F);
                canvas.drawPath(tick, stroke);
                break;
            }
            case DOTS: {
                // Each dot: x position and alpha
                Pair[] dots = new Pair[] {
                    new Pair(214.0F, 255),
                    new Pair(256.0F, 179),
                    new Pair(298.0F, 115)
                };
                // Three dots 42 units apart on y=258, fading left to right through alpha 255, 179
                // and 115.
                for (Pair dot : (List<Pair>) CollectionsKt.listOf(dots)) {
                    float x = ((Number) dot.getFirst()).floatValue();
                    fill.setColor(withAlpha(-16051680, ((Number) dot.getSecond()).intValue()));
                    canvas.drawCircle(x, 258.0F, 14.0F, fill);
                }
                break;
            }
            case EXCLAMATION: {
                // A vertical bar with a filled dot 40 units below its end, both centred at x=256.
                stroke.setStrokeWidth(28.0F);
                canvas.drawLine(256.0F, 198.0F, 256.0F, 266.0F, stroke);
                canvas.drawCircle(256.0F, 306.0F, 16.0F, fill);
                break;
            }
        }
        canvas.restore();
    }

    public final void setSymbol(ShieldSymbol value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Skipping invalidate for an equal value avoids a redraw that would change nothing.
        if (this.symbol != value) {
            this.symbol = value;
            this.invalidate();
        }
    }

    public final void setTone(ShieldTone value) {
        Intrinsics.checkNotNullParameter(value, "value");
        if (this.tone != value) {
            this.tone = value;
            this.invalidate();
        }
    }
}
