/*
 * Wraps the native EMBJavaSupport PDF library in one process-wide instance that holds a single
 * open document. It loads and parses pages on demand, renders them into Android bitmaps, and reads
 * and searches page text. open passes the file's decryption data from InputStreamFactory to the
 * native library, loads the document and sizes the page-handle array through getPageCount. Page,
 * render and text calls then index pageHandles and textPageHandles by page index, and they load a
 * page lazily while its handle is zero. close releases these handles and resets the state, so that
 * a different path can be opened.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.errorException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.invalidLicenseException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.memoryException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.parameterException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.statusException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.toBeContinuedException;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.os.IExecutor;
import com.ralvavan.utils.os.SingleThreadExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdfContainer {
	
	
	
	private static String logTag = "pdfContainer";
	
	/**
	 * Static, so every caller queues on the same executor whichever instance it uses; clearAll
	 * empties its pending work.
	 */
	protected static final IExecutor executor = new SingleThreadExecutor();
	
	/**
	 * One native page handle per page, where zero means not loaded yet; getPageCount allocates it,
	 * so it stays null until a document's page count has been read.
	 */
	protected int[] pageHandles;
	
	/**
	 * 48 × 1024 × 1024 = 50,331,648 bytes given to the native fixed-memory pool in the
	 * constructor; changing it after the singleton exists has no effect.
	 */
	public static int fixedMemorySize = 48 * 1024 * 1024;
	
	private String filePath;
	
	/**
	 * close sets this false once it has released a loaded document, and finalize reads it.
	 */
	private boolean needsClose = true;
	
	private int fileReadHandle = 0;
	
	private int documentHandle = 0;
	
	/**
	 * Allocated by loadTextPage with pageCount entries; close closes every positive entry.
	 */
	private int textPageHandles[] = null;
	
	protected int pageCount = 0;
	
	protected int currentPageIndex = 0;
	
	private boolean documentLoaded = false;
	
	private int pendingFlags = 0;
	
	private int pendingCount = 0;
	
	private String searchMode = "bos";
	
	/**
	 * The active find handle between FPDFTextFindStart and closeSearch; zero while no search is
	 * open.
	 */
	private int searchHandle = 0;
	
	private boolean searchReset = true;
	
	private int searchResultIndex = -1;
	
	private int searchRectCount = -1;
	
	private RectF[] searchRects = null;
	
	protected boolean renderLocked = false;

	int lastPageIndex = -1;
	
	boolean cacheEnabled = true;
	
	/**
	 * The JVM initializes the holder class on the first getInstance call, so the instance and its
	 * native library setup are created lazily and only once.
	 */
	private static class InstanceHolder {
	    private static PdfContainer instance = new PdfContainer();
	}
	
	public static IExecutor getExecutor() {
		return executor;
	}

	public static PdfContainer getInstance() {
		return InstanceHolder.instance;
	}
	
	/**
	 * The fixed memory pool is set up before the library is initialized, and unlocking comes last;
	 * license and parameter failures are only printed, so the instance exists even when unlocking
	 * fails.
	 */
	protected PdfContainer() {
		try {
			EMBJavaSupport.FSMemInitFixedMemory(fixedMemorySize);
			
			EMBJavaSupport.FSInitLibrary(0);
			EMBJavaSupport.FSUnlock("YOUR_SDK_SERIAL", "YOUR_SDK_UNLOCK_CODE"); 
		} catch (invalidLicenseException e) {
			e.printStackTrace();
		} catch (parameterException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * A missing file returns silently and keeps any loaded document. The same path, already
	 * loaded, does nothing. A different path closes the current document first.
	 */
	public synchronized void open(String path) {
		if (!new File(path).exists()) {
			return;
		} else {
			if(documentLoaded && !TextUtils.isEmpty(filePath) && !filePath.equals(path)) {
				close();
			}

			if (!documentLoaded) {
				filePath = path;
				
				try {
					// The decryption parameters for this path go to the native decrypt setup
					// before the file reader is allocated; null data is passed as an empty array.
					byte[] pdfDecryptedData = InputStreamFactory.getInstance().getPdfDecryptedData(filePath);
					int resultSizeDecryptedOf = InputStreamFactory.getInstance().getResultSizeDecryptedOf(filePath);
					int sizeCryptedOf = InputStreamFactory.getInstance().getSizeCryptedOf(filePath);
					int pdfOffsetCrypted = InputStreamFactory.getInstance().getPdfOffsetCrypted(filePath);
							
					try {
						EMBJavaSupport.FPDFInitPdfDecrypt(pdfDecryptedData != null? pdfDecryptedData : new byte[0], pdfOffsetCrypted, sizeCryptedOf, resultSizeDecryptedOf);
					} catch (parameterException e) {
						e.printStackTrace();
					}
					
					fileReadHandle = EMBJavaSupport.FSFileReadAlloc(filePath);
				} catch (memoryException e) {
					e.printStackTrace();
				}
				
				try {
					documentHandle = EMBJavaSupport.FPDFDocLoad(fileReadHandle, "");
					
					documentLoaded = true;
					
					// Called for its side effect: close reset pageCount to 0, so this queries the
					// new document and allocates a fresh pageHandles array.
					this.getPageCount();
					
				} catch (Exception e){
					EMBJavaSupport.FSFileReadRelease(fileReadHandle);
					documentHandle = 0;
					fileReadHandle = 0;
					
					logError(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Stores the handle and currentPageIndex, then starts parsing; parse errors are only logged
	 * and the handle stays stored. pageHandles must already be allocated by getPageCount.
	 */
	protected void loadPage(int pageIndex) {
		
		try {
			pageHandles[pageIndex] = EMBJavaSupport.FPDFPageLoad(documentHandle, pageIndex);
			currentPageIndex = pageIndex;
		} catch (parameterException e) {
			e.printStackTrace();
		}
		if (pageHandles[pageIndex] != 0) {
			try {
				EMBJavaSupport.FPDFPageStartParse(pageHandles[pageIndex], 0, 0);
			} catch (memoryException e) {
				logError(e.getMessage());
			} catch (parameterException e) {
				logError(e.getMessage());
			} catch (statusException e) {
				logError(e.getMessage());
			} catch (toBeContinuedException e) {
				logError(e.getMessage());
			}
		}
	}
	
	@Override
	protected void finalize() {
		if (needsClose) {
			close();
		}
	}
	
	/**
	 * The target size is the integer page size times the scale, truncated to int; for example 612
	 * × 792 at 1.5 gives 918 × 1188. destW and destH are not passed on.
	 */
	private void drawPage(Bitmap buffer, int pageIndex, int destLeft, int destTop, float sX, float sY, int pageSizeX, int pageSizeY, int destW, int destH, int flags) throws memoryException, parameterException, errorException, toBeContinuedException, statusException {
		EMBJavaSupport.FPDFRenderPageStartWithBitmap(buffer, pageHandles[pageIndex], destLeft, destTop, (int)(pageSizeX*sX),  (int)(pageSizeY*sY), 0, 130,  null, 0, flags);
	}
	
	private void logError(String error) {
		Log.v(logTag, error);
	}
	
	/**
	 * Release order is search and text pages, then page handles, then the document, then the file
	 * read handle. Does nothing when no document is loaded.
	 */
	public synchronized void close() {
		
		if (documentLoaded) {
			// Resetting pageCount makes the next getPageCount query the native library again.
			pageCount = 0;
			filePath = null;
			documentLoaded = false;
			
			closeSearch();
			if (textPageHandles != null) {
				for (int i = 0; i < textPageHandles.length; i++) {
					if (textPageHandles[i] > 0) {
						EMBJavaSupport.FPDFTextCloseTextPage(textPageHandles[i]);
						textPageHandles[i] = 0;
					}
				}
				textPageHandles = null;
			}
			
			// These entries are not zeroed; the next successful getPageCount replaces the whole
			// array.
			for (int i = 0; i < pageHandles.length; i++) {
				if (pageHandles[i] > 0) {
					try {
						EMBJavaSupport.FPDFPageClose(pageHandles[i]);
					} catch (parameterException e) {
						
					}
				}
			}
			
			// The document is closed only while a file reader is also held.
			if (fileReadHandle != 0) {
				if (documentHandle != 0) {
					try {
						EMBJavaSupport.FPDFDocClose(documentHandle);
						documentHandle = 0;
					} catch (parameterException e) {
						e.printStackTrace();
					}
				}
			}
			
			if (fileReadHandle != 0) {
				EMBJavaSupport.FSFileReadRelease(fileReadHandle);
				fileReadHandle = 0;
			}
			
			needsClose = false;
		}
	}
	
	/**
	 * A nonzero count is cached. On the first query with a document loaded, this also allocates
	 * pageHandles. If the native call fails, the count stays 0 and the array has length 0. Without
	 * a document it returns 0.
	 */
	public int getPageCount() {
		
		if (pageCount != 0) {
			return pageCount;
		} else {
			if (documentHandle != 0) {
				try {
					pageCount = EMBJavaSupport.FPDFDocGetPageCount(documentHandle);
				} catch (parameterException e) {
					e.printStackTrace();
				} catch (memoryException e) {
					e.printStackTrace();
				}
				
				pageHandles = new int[pageCount];
				
				return pageCount;
			}
		}
		
		return 0;
	}
	
	/**
	 * Loads the page first if needed, then reads both dimensions from its native handle.
	 */
	public synchronized Constants.Size getPageSize(int pageIndex) {
		if (pageHandles[pageIndex] == 0) {
			this.loadPage(pageIndex);
		}
		
		return new Constants.Size(EMBJavaSupport.FPDFPageGetSizeX(pageHandles[pageIndex]), EMBJavaSupport.FPDFPageGetSizeY(pageHandles[pageIndex]));
	}
	
	/**
	 * Same as renderPageRegion with flag 0.
	 */
	public synchronized Bitmap renderPageRegionScaled(Bitmap bm, int pageIndex, int destLeft, int destTop, int destW, int destH, float sX, float sY) throws Exception {
		return renderPageRegion(bm, pageIndex, destLeft, destTop, destW, destH, sX, sY, 0);
	}
	
	/**
	 * A null bm gets a new ARGB_8888 bitmap of destW × destH. A page whose width or height is not
	 * positive returns null. IllegalArgumentException is rethrown wrapped in a checked Exception.
	 */
	public synchronized Bitmap renderPageRegion(Bitmap bm, int pageIndex, int destLeft, int destTop, int destW, int destH, float sX, float sY, int flag) throws Exception {
		Bitmap buffer;
		if (bm == null) {
			buffer = Bitmap.createBitmap(destW, destH, Bitmap.Config.ARGB_8888);
		} else {
			buffer = bm;
		}
		
		if (pageHandles[pageIndex] == 0) {
			this.loadPage(pageIndex);
		}
		
		try {
			Constants.Size size = getPageSize(pageIndex);
			
			if (!(size.width > 0.0 && size.height > 0.0)) {
				return null;
			}
			// Truncated before scaling, so a width of 612.9 renders as 612 × sX.
			int pageSizeX = (int) size.width,  pageSizeY = (int) size.height;
			
			drawPage(buffer, pageIndex, destLeft, destTop, sX, sY, pageSizeX, pageSizeY, destW, destH, flag);
			
		} catch (IllegalArgumentException e) {
			throw new Exception(e);
		}
		
		return buffer;
	}
	
	/**
	 * Scale 1 with destW and destH used as the page size, so the page fills a destW × destH area
	 * with render flags 255; bm is drawn into as given, and no bitmap is created here.
	 */
	public synchronized Bitmap renderPageSize(Bitmap bm, int pageIndex, int destLeft, int destTop, int destW, int destH) throws Exception {
		
		if (pageHandles[pageIndex] == 0) {
			this.loadPage(pageIndex);
		}
		
		try {
			Constants.Size size = getPageSize(pageIndex);
			
			if (!(size.width > 0.0 && size.height > 0.0)) {
				return null;
			}
			
			drawPage(bm, pageIndex, destLeft, destTop, 1, 1, destW, destH, destW, destH, 255);
			
		} catch (IllegalArgumentException e) {
			throw new Exception(e);
		}
		
		return bm;
	}
	
	public static void noOp() {
	}
	
	/** Closes the open document. */
	public void clear() {
		close();
	}
	
	/** Drops the PDF work not started yet. */
	public static void clearAll() {
		executor.clear();
	}
	
	/**
	 * getPageCount runs first so that pageHandles exists; a native error while loading text is
	 * swallowed and leaves that text handle at 0.
	 */
	public synchronized void loadTextPage(int pageIndex) {
		
		this.getPageCount();
		
		if (pageHandles[pageIndex] == 0) {
			this.loadPage(pageIndex);
		}
		
		if (this.textPageHandles == null) {
			textPageHandles = new int[this.pageCount];
		}
		
		try {
			if (textPageHandles[pageIndex] <= 0) {
				textPageHandles[pageIndex] = EMBJavaSupport.FPDFTextLoadPage(pageHandles[pageIndex]);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns the empty string when the character count is 0 or the -1 failure value.
	 */
	public String getPageText(int pageIndex) {
		this.loadTextPage(pageIndex);
		
		String text = "";
		
		int charCount = getCharCount(pageIndex);
		if (charCount > 0) {
			text = EMBJavaSupport.FPDFTextGetText(textPageHandles[pageIndex], 0, charCount);
		}
		
		return text;
	}
	
	/**
	 * -1 means the text page could not be loaded or counted.
	 */
	public int getCharCount(int pageIndex) {
		
		int charCount = -1;
		
		try{
			loadTextPage(pageIndex);
			charCount = EMBJavaSupport.FPDFTextCountChars(textPageHandles[pageIndex]);
		} catch (Exception e) {
			
		}
		
		return charCount;
	}
	
	/**
	 * Returns 0 only when an open search was closed and the native call returned 0; with no search
	 * open it returns -1.
	 */
	public synchronized int closeSearch() {
		searchReset = true;
		int searchClose = -1;
		if (searchHandle != 0) {
			searchClose = EMBJavaSupport.FPDFTextFindClose(searchHandle);
			searchHandle = 0;
		}
		
		if (searchClose == 0) {
			return 0;
		} else {
			return -1;
		}
	}
	
	String searchText;
	
	/**
	 * Null or empty text becomes "". nRet starts at 1, so the first match is read right after
	 * FindStart, and FindNext runs until it returns something other than 1. For each match the
	 * rects covering searchText.length() characters from the match index are mapped to device
	 * coordinates over a box the page's own size at the origin, and they are added to one list for
	 * all matches. closeSearch runs at the end, so no find handle stays open.
	 */
	public List<RectF> searchPage(int pageIndex, String text) {
		List<RectF> resultsRect = new ArrayList<RectF>();
		
		this.loadTextPage(pageIndex);
		
		searchText = TextUtils.isEmpty(text) ? "" : text;
		if (textPageHandles[pageIndex] != 0) {
			searchHandle = EMBJavaSupport.FPDFTextFindStart(textPageHandles[pageIndex], searchText, 4, 0);
		
			if (searchHandle != 0) {
				for (int nRet = 1; nRet == 1; nRet = EMBJavaSupport.FPDFTextFindNext(searchHandle)) {
					searchResultIndex = EMBJavaSupport.FPDFTextGetSchResultIndex(searchHandle);
					
					if (searchResultIndex >= 0) {
					
						int searchCount = searchText.length();
						searchRectCount = EMBJavaSupport.FPDFTextCountRects(textPageHandles[pageIndex], searchResultIndex, searchCount);
						
						if (searchRectCount > 0) {
							searchRects = new RectF[searchRectCount];
							for (int count = 0; count < searchRectCount; count++) {
								EMBJavaSupport.RectangleF rectF = (new EMBJavaSupport().new RectangleF());
								
								rectF = EMBJavaSupport.FPDFTextGetRect(textPageHandles[pageIndex], count);
								
								// Converts rectF in place before its edges are copied into an
								// Android RectF.
								EMBJavaSupport.FPDFPagePageToDeviceRectF(pageHandles[pageIndex], 0, 0, (int) getPageSize(pageIndex).width, (int) getPageSize(pageIndex).height, 0, rectF);
								
								searchRects[count] = new RectF();
								searchRects[count].left = rectF.left;
								searchRects[count].top = rectF.top;
								searchRects[count].right = rectF.right;
								searchRects[count].bottom = rectF.bottom;
							}
							resultsRect.addAll(Arrays.asList(searchRects));
						}
					}
						
				}
			}
		}
		
		closeSearch();
		return resultsRect;
	}
	
	
}
