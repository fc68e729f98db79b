/*
 * Stand-in for the missing native PDF engine library libfpdfembedsdk (ReaderView: System.loadLibrary("fpdfembedsdk")).
 * It is empty: the engine's calls (EMBJavaSupport, stubs/java) are written in Java over Apache PDFBox.
 */
typedef int fpdfembedsdk_empty;
