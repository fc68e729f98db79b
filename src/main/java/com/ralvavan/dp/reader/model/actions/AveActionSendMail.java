/*
 * Action code 817 that reads subject, body and three recipient lists from the tag, splitting each
 * comma-separated list into separate addresses.
 */
package com.ralvavan.dp.reader.model.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Writes a mail; to, cc and bcc are comma-separated in the document (type 817).
 */
public class AveActionSendMail extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private String subject;
    private String body;
    private ArrayList<String> to = new ArrayList<String>();
    private ArrayList<String> cc = new ArrayList<String>();
    private ArrayList<String> bcc = new ArrayList<String>();

    public AveActionSendMail() {
        super(817);
    }

    @Override
    protected void readAttributes(Map<String, String> a, String documentPath) {
        // Subject and body default to "" rather than null, so callers can use them without a null
        // check.
        subject = get(a, "subject", "");
        body = get(a, "body", "");
        split(a.get("to"), to);
        split(a.get("cc"), cc);
        split(a.get("bcc"), bcc);
    }

    /**
     * Appends to the given list rather than replacing it; each field starts empty and
     * fromAttributes calls readAttributes once per new action.
     */
    private static void split(String value, ArrayList<String> into) {
        // Blank or missing values add nothing; " a@x , b@y, " splits on commas with surrounding
        // spaces to ["a@x", "b@y"], since String.split drops trailing empty entries.
        if (value != null && value.trim().length() > 0)
            into.addAll(Arrays.asList(value.trim().split("\\s*,\\s*")));
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    /**
     * Returns the internal list itself, so changes made through it alter the action.
     */
    public Collection<String> getTo() {
        return to;
    }

    public Collection<String> getCC() {
        return cc;
    }

    public Collection<String> getBCC() {
        return bcc;
    }
}
