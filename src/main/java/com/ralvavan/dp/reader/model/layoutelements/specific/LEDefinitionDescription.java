/*
 * Holds a term and its definition text from a definition tag's attributes, passed through
 * unchanged; a missing attribute arrives as an empty string.
 */
package com.ralvavan.dp.reader.model.layoutelements.specific;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A word and its definition, shown on tap.
 */
public class LEDefinitionDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    private String term;
    private String definition;

    public LEDefinitionDescription(String term, String definition) {
        this.term = term;
        this.definition = definition;
    }

    public String getTerm() {
        return term;
    }

    public String getDefinition() {
        return definition;
    }
}
