package net.jaltator.wood.client.texture;

/**
 * The paint ON the fruit — a motif, its strength and its second colour, over one cell.
 *
 * <p>{@link #mix} works in the cell's own (u, v) frame, so the same motif applies to any
 * silhouette drawn in that frame.
 */
public record FruitPaint(Motif motif, float amount, int color2, float extent)
{
	/** The motifs. {@link #UNI} is the plain fruit colour (and a no-op). */
	public enum Motif { UNI, DEGRADE, VOLUME, BORD, NERVURE, MOUCHETE }

	/** A flat, undecorated paint — the default. */
	public static final FruitPaint NONE = new FruitPaint(Motif.UNI, 0F, 0, 0.35F);

	/** True when this paint adds nothing (never blend). */
	public boolean flat() { return this.motif == Motif.UNI || this.amount < 0.01F; }

	/**
	 * How much of {@linkplain #color2} to mix in at this point — 0 not at all, 1 fully.
	 *
	 * <p><b>(u, v)</b> is the point in the cell's own space, u across and v along (the same frame
	 * the silhouette uses). <b>seedA/seedB</b> shift mouchété's pattern so the dots do not all
	 * line up the same way.
	 */
	public float mix(float u, float v, float seedA, float seedB)
	{
		// Floored at 0.05 so the BORD and NERVURE divisions by e (or e * 0.6) never reach zero. An
		// extent of 0 draws like 0.05.
		float e = Math.max(0.05F, this.extent);
		return switch (this.motif)
		{
			case UNI -> 0F;
			// One gradient ACROSS the fruit: colour1 → colour2 as u goes 0 → 1.
			case DEGRADE -> clamp(u);
			// Volume: grows with the distance from a point off-centre toward the base.
			case VOLUME -> {
				// The floors keep the ellipse from collapsing on a small extent. At the default
				// 0.35, u is divided by 0.56 and v by 1.05.
				float du = (u - 0.35F) / Math.max(0.2F, e * 1.6F);
				float dv = (v + 0.4F) / Math.max(0.4F, e * 3.0F);
				yield clamp((float) Math.sqrt(du * du + dv * dv));
			}
			// A border band where |v| nears the outline.
			case BORD -> clamp((Math.abs(v) - (1.0F - e)) / e);
			// A central vein running along the length.
			case NERVURE -> clamp(1.0F - Math.abs(v) / (e * 0.6F));
			// Spots — a deterministic interference pattern, denser as the extent shrinks.
			case MOUCHETE -> {
				// Spot frequency rises as the extent falls: 0.35 gives 6 + 70 * 0.65 = 51.5, and
				// 1.0 gives 6.
				float f = 6.0F + 70.0F * (1.0F - e);
				// sin * cos stays within -1..1, so 0.5 + 0.5 * dots already lies in 0..1 before
				// clamping.
				float dots = (float) (Math.sin(seedA + u * f) * Math.cos(seedB + v * f * 0.6F));
				yield clamp(0.5F + 0.5F * dots);
			}
		};
	}

	private static float clamp(float v) { return v < 0F ? 0F : v > 1F ? 1F : v; }
}
