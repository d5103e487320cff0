package net.jaltator.wood.client.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.jaltator.wood.TactileWood;

/**
 * The opaque cells of a PACK fruit sprite.
 *
 * <p>A fruit sprite can be an ATLAS of shapes rather than one silhouette: its opaque areas are
 * found by connected-component labelling and each returned as a normalised box.
 *
 * <p>No boxes (a transparent placeholder, or an unreadable file) means the whole frame is the cell.
 */
public final class FruitShapes
{
	private FruitShapes() {}

	/** A cell box in FRAME-normalised coordinates (0..1 across, 0..1 down). */
	public record Box(float u0, float v0, float u1, float v1) {}

	private static final Map<Identifier, List<Box>> CACHE = new ConcurrentHashMap<>();
	private static final List<Box> WHOLE = List.of(new Box(0F, 0F, 1F, 1F));

	/** The opaque cells of a fruit frame, or the whole frame when none are found. */
	public static List<Box> of(TextureAtlasSprite sprite)
	{
		// Keyed by the sprite's contents name, so each name is read once. The result, WHOLE after
		// a failure included, stays until publish replaces it.
		return CACHE.computeIfAbsent(sprite.contents().name(), FruitShapes::read);
	}

	/** Compute and cache the opaque cells of an image already in hand. */
	public static void publish(Identifier name, NativeImage img)
	{
		List<Box> boxes = boxes(img);
		CACHE.put(name, boxes.isEmpty() ? WHOLE : boxes);
	}

	private static List<Box> read(Identifier name)
	{
		Identifier file = Identifier.fromNamespaceAndPath(name.getNamespace(),
			"textures/" + name.getPath() + ".png");
		try (InputStream in = Minecraft.getInstance().getResourceManager().open(file);
			NativeImage img = NativeImage.read(in))
		{
			List<Box> boxes = boxes(img);
			return boxes.isEmpty() ? WHOLE : boxes;
		}
		catch (Exception e)
		{
			// Any read or decode failure falls back to the whole frame, and that fallback is
			// cached like a real result.
			TactileWood.LOGGER.warn("Tactile: Wood — unreadable fruit in {}: {}", file, e.toString());
			return WHOLE;
		}
	}

	private static List<Box> boxes(NativeImage img)
	{
		int w = img.getWidth();
		// For a packed animation strip, only the first square frame defines the shape.
		int h = Math.min(img.getHeight(), w);

		// A label of 0 means not yet visited; component ids start at 1.
		int[] label = new int[w * h];
		List<Box> out = new ArrayList<>();
		int id = 0;
		// An explicit stack instead of recursion, so a large opaque area cannot overflow the call
		// stack.
		List<Integer> stack = new ArrayList<>();
		for (int start = 0; start < w * h; start++)
		{
			// Only alpha above 127 counts as opaque.
			if (label[start] != 0 || ARGB.alpha(img.getPixel(start % w, start / w)) <= 127) continue;

			id++;
			int minX = w, minY = h, maxX = -1, maxY = -1, size = 0;
			stack.clear();
			stack.add(start);
			// A pixel is labelled when it is pushed, so it is never pushed twice.
			label[start] = id;
			while (!stack.isEmpty())
			{
				int p = stack.remove(stack.size() - 1);
				int x = p % w, y = p / w;
				size++;
				minX = Math.min(minX, x); maxX = Math.max(maxX, x);
				minY = Math.min(minY, y); maxY = Math.max(maxY, y);

				// Four neighbours only, so pixels touching just at a corner become separate cells.
				for (int k = 0; k < 4; k++)
				{
					int nx = x + (k == 0 ? -1 : k == 1 ? 1 : 0);
					int ny = y + (k == 2 ? -1 : k == 3 ? 1 : 0);
					if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
					int q = ny * w + nx;
					if (label[q] != 0 || ARGB.alpha(img.getPixel(nx, ny)) <= 127) continue;
					label[q] = id;
					stack.add(q);
				}
			}

			// Ignore single-pixel specks so they do not become tiny cells.
			if (size >= 2)
			{
				// max + 1 makes the far edge exclusive. On a 16-wide frame, pixels 4..7 give
				// 0.25..0.5.
				out.add(new Box(
					(float) minX / w,
					(float) minY / h,
					(float) (maxX + 1) / w,
					(float) (maxY + 1) / h));
			}
		}

		// Boxes come in the order their first pixel is met scanning row by row, and the list is
		// unmodifiable.
		return List.copyOf(out);
	}
}
