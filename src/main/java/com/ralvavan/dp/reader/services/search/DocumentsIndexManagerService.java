/*
 * Runs search indexing as a bound service: clients reach it through the ISearch binder that onBind
 * returns, and each call goes to a SearchIndexer created in onCreate. Parsed documents are cached
 * by path, so a path that is indexed again is not parsed twice. pendingPaths marks parses that are
 * still running, so a removal during a parse makes its result be dropped. A static block sets the
 * PDF container memory size once, when the class loads.
 */
package com.ralvavan.dp.reader.services.search;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralvavan.dp.reader.engine.search.SearchIndexer;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainer;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.parser.AVEDocumentController;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DocumentsIndexManagerService extends Service
{
    SearchIndexer searchManager;
    HashMap<String, AVEDocument> documents = new HashMap<String, AVEDocument>();
    /**
     * Binder calls and the parse callback both read and write this set, which is why it has the
     * synchronized wrapper.
     */
    Set<String> pendingPaths = Collections.synchronizedSet(new HashSet<String>());

    public DocumentsIndexManagerService()
    {
    }

    // for search
    protected ISearch.Stub searchStub = new ISearch.Stub()
    {

        @Override
        public void indexDocument(final String filePath) throws RemoteException
        {
            AVEDocument avDoc = documents.get(filePath);

            if(avDoc == null)
            {
                // The mark is set before parsing starts. If removeDocument for this path arrives
                // during the parse, it clears the mark and the callback below discards the result.
                pendingPaths.add(filePath);
                AVEDocumentController documentController = new AVEDocumentController(DocumentsIndexManagerService.this, filePath);
                documentController.setOnDocumentParsedListener(new AVEDocumentController.OnAVEDocumentParsedListener()
                {
                    @Override
                    public void onAVEDocumentParsed(boolean success, AVEDocument articlePressedDocument)
                    {
                        // remove returns false when removeDocument has already cleared the mark,
                        // so a removed document is neither cached nor indexed. A failed or empty
                        // parse is dropped as well.
                        if(!pendingPaths.remove(filePath) || !success || articlePressedDocument == null)
                        {
                            return;
                        }
                        documents.put(articlePressedDocument.getDocumentPath(), articlePressedDocument);
                        searchManager.indexDocument(articlePressedDocument);
                    }
                });

                documentController.parseDocumentAsync();
            }
            else
            {
                // A cached document is indexed again without being parsed.
                searchManager.indexDocument(avDoc);
            }
        }

        @Override
        public void removeDocument(String filePath) throws RemoteException
        {
            // The parsed document goes too: a folder indexed again (a new version) is parsed again.
            pendingPaths.remove(filePath);
            documents.remove(filePath);
            searchManager.deleteDocument(filePath);
        }



    };

    @Override
    public IBinder onBind(Intent intent)
    {
		return searchStub;
	}

    @Override
    public void onCreate() //from Service
    {
        super.onCreate();
        // Android calls onCreate before onBind, so searchManager exists before any binder call
        // reaches the stub.
        searchManager = new SearchIndexer(this);
    }

    @Override
    public void onDestroy() //from Service
    {
        super.onDestroy();

        InputStreamFactory.release();
    }

    static
    {
        PdfContainer.fixedMemorySize = 4194304;
    }


}
