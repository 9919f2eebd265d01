/*
 * Stand-in for the plug-in host's config elements (part of its processor SDK, which no registry
 * serves), read and written as JSON by ConfigSerializer.
 */
package com.cattura.share.processor.data_provider.forms;

import com.cattura.share.processor.data_provider.Element;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A form field that holds one element.
 */
@NoArgsConstructor
@AllArgsConstructor
public @Data class ElementContainer implements Element {
    private String _label;
    private Element _element;
    private boolean _required;
    private boolean _editable;

    @Override
    public TYPE getType() { return _element.getType(); }
}
