package com.ralvavan.dp.reader.model.actions;

import java.io.File;
import java.util.Map;

/**
 * Opens a web link (after a warning when in extern mode); a url without scheme is a file of the document. (type 800)
 */
public class AveActionGoToWeb extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private String url;
    private boolean externMode;
    private String warningTitle;
    private String warningMessage;
    private String validLabel;
    private String cancelLabel;

    public AveActionGoToWeb() {
        super(800);
    }

    @Override
    protected void readAttributes(Map<String, String> a, String documentPath) {
        url = get(a, "url", null);
        // A path without scheme names a file of the document.
        if (url != null && !url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
            url = "file://" + new File(documentPath, url).getPath();
        externMode = getBoolean(a, "externMode", false);
        warningTitle = get(a, "warningTitle", null);
        warningMessage = get(a, "warningMessage", null);
        validLabel = get(a, "validLabel", null);
        cancelLabel = get(a, "cancelLabel", null);
    }

    public String getUrl() {
        return url;
    }

    public boolean isExternMode() {
        return externMode;
    }

    public String getWarningTitle() {
        return warningTitle;
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    public String getValidLabel() {
        return validLabel;
    }

    public String getCancelLabel() {
        return cancelLabel;
    }
}
