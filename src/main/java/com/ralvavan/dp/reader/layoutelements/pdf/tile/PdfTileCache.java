package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.LruCache;

/**
 * Square tiles of PDF pages rendered through PdfContainer, kept by file, page, scale and position within a memory
 * budget. Tiles are rendered on the calling thread, which should be the PdfContainer executor's.
 */
public class PdfTileCache {
	
	public static final int TILE_SIZE = 256;
	
	private static final LruCache<String, Bitmap> tiles = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap tile) {
			return tile.getByteCount();
		}
	};
	
	/**
	 * The tile at column x, row y of the page drawn at scale sX x sY, on a white ground.
	 */
	public static Bitmap getTile(String path, int pageIndex, float sX, float sY, int x, int y) throws Exception {
		String key = path + "#" + pageIndex + "@" + sX + "x" + sY + ":" + x + "," + y;
		Bitmap tile = tiles.get(key);
		if (tile == null) {
			PdfContainer pdf = PdfContainer.getInstance();
			pdf.open(path);
			tile = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
			tile.eraseColor(Color.WHITE);
			pdf.renderPageRegionScaled(tile, pageIndex, -x * TILE_SIZE, -y * TILE_SIZE, TILE_SIZE, TILE_SIZE, sX, sY);
			tiles.put(key, tile);
		}
		return tile;
	}
	
	public static void clearAll() {
		tiles.evictAll();
	}
}
