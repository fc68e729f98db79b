-- Full-text index of the downloaded documents (SearchDatabaseHelper: Dictionnary.db), run by SqlScriptRunner.

-- One row a document: its key is the MD5 of its folder path.
CREATE TABLE Document (
    DocumentKey TEXT PRIMARY KEY,
    DocumentPath TEXT,
    IsIndexed INTEGER DEFAULT 0
);

-- One row a PDF page of a spread, as SearchIndexer writes it; the generated columns give the same values under
-- the names SearchEngine's query reads.
CREATE TABLE Page (
    DocumentKey TEXT,
    ArticleNumber INTEGER,
    LayoutCode TEXT,
    PageNumber INTEGER,
    SpreadIndex INTEGER,
    PdfPath TEXT,
    PreviewPath TEXT,
    PageName TEXT,
    PDFPageIndex INTEGER,
    ArticleId INTEGER AS (ArticleNumber),
    SpreadId INTEGER AS (PageNumber),
    PageId INTEGER AS (SpreadIndex),
    IndexInPdf INTEGER AS (PDFPageIndex),
    Extra TEXT AS (PageName),
    IssueId TEXT AS (DocumentKey)
);

-- The text of each page, under the rowid of its Page row.
CREATE VIRTUAL TABLE PageContent USING fts4(Content);

CREATE TRIGGER Page_DELETE AFTER DELETE ON Page
BEGIN
    DELETE FROM PageContent WHERE rowid = old.rowid;
END;
