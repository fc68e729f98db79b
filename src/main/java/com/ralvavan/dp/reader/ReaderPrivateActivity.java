package com.ralvavan.dp.reader;

/**
 * The reader of a document opened from another document's reader (AveActionController sends
 * such intents here); it reads like ReaderActivity.
 */
public class ReaderPrivateActivity extends ReaderActivity {
}
