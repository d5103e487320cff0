package net.jaltator.wood.client.texture;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.util.ARGB;

/**
 * <b>The refined flower</b> — what a fruit IS, the object the painter edits and the texture draws.
 *
 * <p>A blossom is a <i>pivot</i> carrying petals: shape them once, place them well, and
 * <i>repeat</i> whole arrangements around the pivot. A single petal is a one-part flower.
 */
public record FruitShape(String name, List<Part> parts)
{
	/**
	 * How a part repeats around its own pivot. {@link #UNIQUE} is one instance; the rest stamp
	 * {@link Part#repeat()} instances (the original is instance 0).
	 */
	public enum Repeat
	{
		/** One instance, at its placed position. */
		UNIQUE,
		/** N instances evenly around the pivot, each reaching a little farther by {@link Part#spread()}. */
		COURONNE,
		/** N instances stepping outward from the placed position, away from the pivot. */
		LIGNE,
		/** N copies turned around the pivot, each with a mirrored twin. */
		MIROIR
	}

	/**
	 * One placed, shaped petal-set.
	 *
	 * <p>{@link #style()} is the petal's own silhouette (reusing {@link LeafStyle}'s shape fields);
	 * {@code x,y} its position; {@code rot} its own angle, DEGREES; {@code scale} its
	 * size; {@code elongation} how far floral (1 the same wide and long, 2–4 a petal) it runs. The
	 * {@code pivot} and {@code repeat} fields place its copies.
	 */
	public record Part(
		float x, float y, float rot, float scale, float elongation,
		int color, int depth, float belly, float taper, float bend, float roughness,
		int repeat, Repeat mode, float spread, float jitter,
		float pivotX, float pivotY, float pivotAngle,
		FruitPaint paint)
	{
		/** A fresh part — a single flared rounded petal. */
		public static Part fresh(int color)
		{
			return new Part(0.55F, 0F, 0F, 0.42F, 2.0F, color, 0, 0.45F, 0.5F, 0F, 0.25F,
				1, Repeat.UNIQUE, 0F, 0.15F,
				0F, 0F, 90F, FruitPaint.NONE);
		}

		/** The petal's silhouette as a {@link LeafStyle} (its shape, for rasterising). */
		public LeafStyle style() { return new LeafStyle(this.belly, this.taper, 0F, 0, this.bend, this.roughness, 1F, 0.5F, 1F, 0F, false); }

		/** The MIRRORED silhouette (for {@link Repeat#MIROIR}). */
		public LeafStyle mirrored() { return new LeafStyle(this.belly, this.taper, 0F, 0, -this.bend, this.roughness, 1F, 0.5F, 1F, 0F, false); }
	}

	/** A fresh flower: five petals around the pivot, and a centre on top. */
	public static FruitShape fresh(int color)
	{
		List<Part> parts = new ArrayList<>();
		// Petals — the ORIGINAL is instance 0; COURONNE stamps five in all around the pivot.
		parts.add(new Part(0.55F, 0F, 0F, 0.45F, 2.2F, color, 0, 0.45F, 0.5F, 0F, 0.25F,
			5, Repeat.COURONNE, 0F, 0.18F, 0F, 0F, 90F, FruitPaint.NONE));
		// Centre — a single yellow dot ON the pivot, drawn over the petals.
		parts.add(new Part(0F, 0F, 0F, 0.26F, 1F, ARGB.color(255, 240, 200, 70), 1, 0.5F, 0F, 0F, 0.10F,
			1, Repeat.UNIQUE, 0F, 0F, 0F, 0F, 90F, FruitPaint.NONE));
		return new FruitShape("fleur", parts);
	}

	/** <b>Where a part is</b> (its first instance): its position and heading in radians. */
	public static float[] anchor(Part p)
	{
		// A part sitting exactly on its pivot gives atan2(0, 0) = 0, so a COURONNE heading is then
		// just its own rot.
		double dx = p.x() - p.pivotX(), dy = p.y() - p.pivotY();
		double ang = Math.atan2(dy, dx);
		// COURONNE and LIGNE parts are turned to face away from the pivot; the others keep their own angle.
		float rot = p.mode() == Repeat.COURONNE || p.mode() == Repeat.LIGNE ? (float) (ang + Math.toRadians(p.rot()))
			: (float) Math.toRadians(p.rot());
		return new float[] {p.x(), p.y(), rot};
	}

	/**
	 * Each entry is {x, y, rotation in radians, scale, flip}; flip is -1 only for MIROIR's
	 * mirrored twins. rng is read only when jitter is above 0.001, so a fixed seed repeats the
	 * same layout.
	 */
	public static List<float[]> instances(Part p, Random rng)
	{
		List<float[]> out = new ArrayList<>();
		double px = p.pivotX(), py = p.pivotY();
		double dx = p.x() - px, dy = p.y() - py;
		double baseAng = Math.atan2(dy, dx), baseRad = Math.hypot(dx, dy);
		double own = Math.toRadians(p.rot());
		// A repeat of 0 or below still yields one instance.
		int n = Math.max(1, p.repeat());
		switch (p.mode())
		{
			case COURONNE ->
			{
				// N copies evenly around the pivot; `spread` pushes each later copy a little farther out.
				for (int i = 0; i < n; i++)
				{
					// The copies are 2π/n apart, for example 72° for five. Later copies sit spread
					// * 0.05 farther out than the one before.
					double a = baseAng + i * 2 * Math.PI / n;
					double rad = baseRad + i * p.spread() * 0.05;
					emit(out, p, rng, px + Math.cos(a) * rad, py + Math.sin(a) * rad, a + own, 1F);
				}
			}
			case LIGNE ->
			{
				// N copies stepping outward along the ray from the pivot: i=0 is AT the part, the
				// rest continue beyond it.
				for (int i = 0; i < n; i++)
				{
					// i = 0 gives t = 0, so the first copy stays on the part. Each further step is
					// 0.12 at spread 0 and 0.32 at spread 1.
					double t = (0.12 + p.spread() * 0.20) * i;
					emit(out, p, rng, p.x() + Math.cos(baseAng) * t, p.y() + Math.sin(baseAng) * t,
						baseAng + own, 1F);
				}
			}
			case MIROIR ->
			{
				// n copies turned evenly AROUND the pivot, plus n mirrored twins, each reflected
				// across an axis through the pivot at `pivotAngle` + k·π/n.
				double axis0 = Math.toRadians(p.pivotAngle());
				for (int k = 0; k < n; k++)
				{
					double turn = k * 2 * Math.PI / n;
					double cs = Math.cos(turn), sn = Math.sin(turn);
					// This turns the part's offset from the pivot by `turn`, carrying its heading
					// with it.
					emit(out, p, rng, px + (dx * cs - dy * sn), py + (dx * sn + dy * cs),
						own + turn, 1F);
					double a = axis0 + k * Math.PI / n;
					// Reflection across an axis at angle a uses the matrix [cos2a sin2a; sin2a
					// -cos2a], so a heading h becomes 2a - h.
					double c2 = Math.cos(2 * a), s2 = Math.sin(2 * a);
					emit(out, p, rng, px + (dx * c2 + dy * s2), py + (dx * s2 - dy * c2),
						2 * a - own, -1F);
				}
			}
			// UNIQUE ignores the pivot and the repeat count.
			default -> emit(out, p, rng, p.x(), p.y(), own, 1F);
		}
		return out;
	}

	private static void emit(List<float[]> out, Part p, Random rng,
		double x, double y, double rot, float flip)
	{
		float js = 1F;
		if (p.jitter() > 0.001F)
		{
			// Jitter moves the position by up to ±jitter/4 and the scale by up to ±0.3 * jitter.
			// At 0.15 that is ±0.0375 in position and 0.955..1.045 in scale.
			x += (rng.nextFloat() - 0.5F) * p.jitter() * 0.5F;
			y += (rng.nextFloat() - 0.5F) * p.jitter() * 0.5F;
			js = 1F + (rng.nextFloat() - 0.5F) * p.jitter() * 0.6F;
		}
		out.add(new float[] {(float) x, (float) y, (float) rot, p.scale() * js, flip});
	}

	/**
	 * A BLOB OF MEASURED COLOUR, not a flower: one plain round part, NO centre and NO repeated
	 * arrangement.
	 *
	 * @param color opaque ARGB
	 * @param area  the measured size; the blob grows with its square root, within limits
	 */
	public static FruitShape measured(int color, float area)
	{
		// An area below 1 counts as 1.
		float side = (float) Math.sqrt(Math.max(area, 1F));
		// The scale is side / 6, held within 0.20..0.90. Area 9 gives 0.5, and area 36 or more
		// gives 0.9.
		float scale = Math.max(0.20F, Math.min(0.90F, side / 6F));
		return new FruitShape("mesure", List.of(new Part(
			0F, 0F, 0F, scale, 1F, color, 0, 0.5F, 0.1F, 0F, 0.20F,
			1, Repeat.UNIQUE, 0F, 0.10F, 0F, 0F, 90F, FruitPaint.NONE)));
	}
}
