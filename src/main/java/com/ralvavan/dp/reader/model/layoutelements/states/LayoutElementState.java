package com.ralvavan.dp.reader.model.layoutelements.states;

import java.io.Serializable;

/**
 * State of a layout element saved by the element itself (e.g. a video position), carried into a fullscreen
 * activity or a nested reader and injected back into the element's description.
 */
public class LayoutElementState implements Serializable {
    private static final long serialVersionUID = 1L;
}
