/*
 * Keeps every engine object (file bytes, a loaded PDFBox document with its renderer, a page
 * reference, extracted text, a search) in one static map under integer handles that count up from
 * 1, so 0 never names an object and a handle of the wrong kind reads as absent. The calls build on
 * each other in order. FSFileReadAlloc reads a file and splices in any bytes registered by
 * FPDFInitPdfDecrypt, which serve one read only. FPDFDocLoad parses those bytes, and FPDFPageLoad
 * keeps a page index with its crop box. Rendering, text loading and page-to-device conversion all
 * work from that page. Text loading keeps a box for each character, with null for each separator
 * character so both lists stay index-aligned, and the search and rectangle calls index into that
 * same list.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Bitmap;

import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.errorException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.invalidLicenseException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.memoryException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.parameterException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.statusException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.toBeContinuedException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the missing embedded PDF engine (EMB SDK, JNI library "fpdfembedsdk"): exactly the calls PdfContainer
 * makes, with the engine's integer handles (0 = none). Page rendering and text extraction are handed on to Apache
 * PDFBox. The unlock always refuses: the engine then works as it does without a licence.
 */
public class EMBJavaSupport {

	/** A rectangle in page space (points, origin bottom-left, top above bottom) or, after conversion, in device space. */
	public class RectangleF {
		public float left, top, right, bottom;
	}

	private static final EMBJavaSupport OUTER = new EMBJavaSupport();

	private static final Map<Integer, Object> handles = new HashMap<Integer, Object>();

	private static int nextHandle = 1;

	private static int[] pendingDecrypt;

	private static byte[] pendingDecryptData;

	private static class Doc {
		PDDocument document;
		PDFRenderer renderer;
	}

	private static class PageRef {
		Doc doc;
		int index;
		PDRectangle box;
	}

	private static class TextPage {
		StringBuilder text = new StringBuilder();
		List<float[]> boxes = new ArrayList<float[]>();
		List<float[]> rects = new ArrayList<float[]>();
	}

	private static class Search {
		List<Integer> matches = new ArrayList<Integer>();
		int current;
	}

	private static synchronized int put(Object o) {
		int h = nextHandle++;
		handles.put(h, o);
		return h;
	}

	@SuppressWarnings("unchecked")
	private static synchronized <T> T get(int h, Class<T> type) {
		Object o = handles.get(h);
		return type.isInstance(o) ? (T) o : null;
	}

	private static synchronized Object remove(int h) {
		return handles.remove(h);
	}

	public static void FSMemInitFixedMemory(int bytes) throws parameterException {
		if (bytes <= 0)
			throw new parameterException("fixed memory size " + bytes);
	}

	public static void FSInitLibrary(int reserved) {
	}

	/** No serial and code are known to this stand-in: every unlock is refused. */
	public static void FSUnlock(String serial, String unlockCode) throws invalidLicenseException {
		throw new invalidLicenseException("licence refused for serial " + serial);
	}

	/** Registers the deciphered bytes that replace [offset, offset + sizeCrypted) of the next file read. */
	public static synchronized void FPDFInitPdfDecrypt(byte[] decrypted, int offsetCrypted, int sizeCrypted, int sizeDecrypted) throws parameterException {
		if (decrypted == null || sizeDecrypted > decrypted.length || offsetCrypted < 0 || sizeCrypted < 0)
			throw new parameterException("decrypt parameters");
		pendingDecrypt = new int[]{offsetCrypted, sizeCrypted, sizeDecrypted};
		pendingDecryptData = decrypted;
	}

	public static int FSFileReadAlloc(String path) throws memoryException {
		byte[] data;
		try {
			data = Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			throw new memoryException("cannot read " + path + ": " + e.getMessage());
		}
		synchronized (EMBJavaSupport.class) {
			int[] d = pendingDecrypt;
			pendingDecrypt = null;
			if (d != null && d[1] > 0 && d[0] + d[1] <= data.length) {
				byte[] plain = new byte[data.length - d[1] + d[2]];
				System.arraycopy(data, 0, plain, 0, d[0]);
				System.arraycopy(pendingDecryptData, 0, plain, d[0], d[2]);
				System.arraycopy(data, d[0] + d[1], plain, d[0] + d[2], data.length - d[0] - d[1]);
				data = plain;
			}
		}
		return put(data);
	}

	public static void FSFileReadRelease(int fileRead) {
		remove(fileRead);
	}

	public static int FPDFDocLoad(int fileRead, String password) throws parameterException, errorException {
		byte[] data = get(fileRead, byte[].class);
		if (data == null)
			throw new parameterException("no file read " + fileRead);
		Doc doc = new Doc();
		try {
			doc.document = Loader.loadPDF(data, password);
		} catch (IOException e) {
			throw new errorException("cannot load document: " + e.getMessage());
		}
		doc.renderer = new PDFRenderer(doc.document);
		return put(doc);
	}

	public static int FPDFDocGetPageCount(int document) throws parameterException, memoryException {
		Doc doc = get(document, Doc.class);
		if (doc == null)
			throw new parameterException("no document " + document);
		return doc.document.getNumberOfPages();
	}

	public static void FPDFDocClose(int document) throws parameterException {
		Doc doc = get(document, Doc.class);
		if (doc == null)
			throw new parameterException("no document " + document);
		remove(document);
		try {
			doc.document.close();
		} catch (IOException e) {
		}
	}

	/** 0 when the page index is out of range. */
	public static int FPDFPageLoad(int document, int pageIndex) throws parameterException {
		Doc doc = get(document, Doc.class);
		if (doc == null)
			throw new parameterException("no document " + document);
		if (pageIndex < 0 || pageIndex >= doc.document.getNumberOfPages())
			return 0;
		PageRef page = new PageRef();
		page.doc = doc;
		page.index = pageIndex;
		page.box = doc.document.getPage(pageIndex).getCropBox();
		return put(page);
	}

	public static void FPDFPageStartParse(int page, int textOnly, int pause) throws memoryException, parameterException, statusException, toBeContinuedException {
		if (get(page, PageRef.class) == null)
			throw new parameterException("no page " + page);
	}

	public static void FPDFPageClose(int page) throws parameterException {
		if (remove(page) == null)
			throw new parameterException("no page " + page);
	}

	public static float FPDFPageGetSizeX(int page) {
		PageRef p = get(page, PageRef.class);
		return p == null ? 0 : p.box.getWidth();
	}

	public static float FPDFPageGetSizeY(int page) {
		PageRef p = get(page, PageRef.class);
		return p == null ? 0 : p.box.getHeight();
	}

	/**
	 * Draws the page, scaled to sizeX x sizeY pixels with its top-left corner at (startX, startY), over the bitmap's
	 * pixels; what falls outside the bitmap is cut off.
	 */
	public static void FPDFRenderPageStartWithBitmap(Bitmap bitmap, int page, int startX, int startY, int sizeX, int sizeY, int rotate, int renderFlags, Object pause, int reserved, int flags) throws parameterException, errorException {
		PageRef p = get(page, PageRef.class);
		if (p == null || bitmap == null)
			throw new parameterException("no page " + page);
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, w, h, pixels, 0, w);
		// PDFBox clears the page area first: it draws on a clear layer that then goes over the bitmap
		BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = layer.createGraphics();
		try {
			g.setBackground(new Color(0, 0, 0, 0));
			g.translate(startX, startY);
			synchronized (p.doc) {
				p.doc.renderer.renderPageToGraphics(p.index, g, sizeX / p.box.getWidth(), sizeY / p.box.getHeight());
			}
		} catch (IOException e) {
			throw new errorException("cannot render page: " + e.getMessage());
		} finally {
			g.dispose();
		}
		g = image.createGraphics();
		g.drawImage(layer, 0, 0, null);
		g.dispose();
		image.getRGB(0, 0, w, h, pixels, 0, w);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	/** The page text, words separated by a space and lines by "\r\n", with the box of each character. */
	public static int FPDFTextLoadPage(int page) {
		PageRef p = get(page, PageRef.class);
		if (p == null)
			return 0;
		final TextPage tp = new TextPage();
		final float pageHeight = p.box.getHeight();
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String text, List<TextPosition> positions) {
					for (TextPosition t : positions) {
						float[] box = {t.getXDirAdj(), pageHeight - t.getYDirAdj() + t.getHeightDir(), t.getXDirAdj() + t.getWidthDirAdj(), pageHeight - t.getYDirAdj()};
						for (int i = 0; i < t.getUnicode().length(); i++) {
							tp.text.append(t.getUnicode().charAt(i));
							tp.boxes.add(box);
						}
					}
				}

				@Override
				protected void writeWordSeparator() {
					tp.text.append(' ');
					tp.boxes.add(null);
				}

				@Override
				protected void writeLineSeparator() {
					tp.text.append("\r\n");
					tp.boxes.add(null);
					tp.boxes.add(null);
				}
			};
			stripper.setStartPage(p.index + 1);
			stripper.setEndPage(p.index + 1);
			synchronized (p.doc) {
				stripper.writeText(p.doc.document, new StringWriter());
			}
		} catch (IOException e) {
			return 0;
		}
		return put(tp);
	}

	public static int FPDFTextCountChars(int textPage) {
		TextPage tp = get(textPage, TextPage.class);
		return tp == null ? -1 : tp.text.length();
	}

	public static String FPDFTextGetText(int textPage, int start, int count) {
		TextPage tp = get(textPage, TextPage.class);
		if (tp == null || start < 0 || start >= tp.text.length())
			return "";
		return tp.text.substring(start, Math.min(tp.text.length(), start + count));
	}

	public static void FPDFTextCloseTextPage(int textPage) {
		remove(textPage);
	}

	/** Flags: 1 matches case (else case is ignored). The search stands on its first match at once. */
	public static int FPDFTextFindStart(int textPage, String what, int flags, int startIndex) {
		TextPage tp = get(textPage, TextPage.class);
		if (tp == null || what == null)
			return 0;
		Search s = new Search();
		String text = tp.text.toString();
		if ((flags & 1) == 0) {
			text = text.toLowerCase(Locale.ROOT);
			what = what.toLowerCase(Locale.ROOT);
		}
		for (int i = text.indexOf(what, Math.max(0, startIndex)); i >= 0 && what.length() > 0; i = text.indexOf(what, i + 1))
			s.matches.add(i);
		return put(s);
	}

	/** 1 when the search moved on to another match. */
	public static int FPDFTextFindNext(int search) {
		Search s = get(search, Search.class);
		if (s == null || s.current + 1 >= s.matches.size())
			return 0;
		s.current++;
		return 1;
	}

	/** Character index of the current match, -1 when there is none. */
	public static int FPDFTextGetSchResultIndex(int search) {
		Search s = get(search, Search.class);
		return s == null || s.matches.isEmpty() ? -1 : s.matches.get(s.current);
	}

	public static int FPDFTextFindClose(int search) {
		return remove(search) != null ? 0 : -1;
	}

	/** Merges the boxes of the characters [start, start + count) line by line; GetRect then reads them. */
	public static int FPDFTextCountRects(int textPage, int start, int count) {
		TextPage tp = get(textPage, TextPage.class);
		if (tp == null)
			return 0;
		tp.rects.clear();
		float[] rect = null;
		for (int i = Math.max(0, start); i < Math.min(tp.boxes.size(), start + count); i++) {
			float[] b = tp.boxes.get(i);
			if (b == null)
				continue;
			if (rect != null && Math.abs(rect[3] - b[3]) < (b[1] - b[3]) / 2) {
				rect[0] = Math.min(rect[0], b[0]);
				rect[1] = Math.max(rect[1], b[1]);
				rect[2] = Math.max(rect[2], b[2]);
			} else {
				rect = b.clone();
				tp.rects.add(rect);
			}
		}
		return tp.rects.size();
	}

	public static RectangleF FPDFTextGetRect(int textPage, int rectIndex) {
		TextPage tp = get(textPage, TextPage.class);
		RectangleF r = OUTER.new RectangleF();
		if (tp != null && rectIndex >= 0 && rectIndex < tp.rects.size()) {
			float[] b = tp.rects.get(rectIndex);
			r.left = b[0];
			r.top = b[1];
			r.right = b[2];
			r.bottom = b[3];
		}
		return r;
	}

	/** Page space to the device area (startX, startY, sizeX x sizeY), in place. */
	public static void FPDFPagePageToDeviceRectF(int page, int startX, int startY, int sizeX, int sizeY, int rotate, RectangleF rect) {
		PageRef p = get(page, PageRef.class);
		if (p == null)
			return;
		float sx = sizeX / p.box.getWidth(), sy = sizeY / p.box.getHeight(), h = p.box.getHeight();
		rect.left = startX + rect.left * sx;
		rect.right = startX + rect.right * sx;
		rect.top = startY + (h - rect.top) * sy;
		rect.bottom = startY + (h - rect.bottom) * sy;
	}
}
