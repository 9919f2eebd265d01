/*
 * Stand-in for the plug-in host's config elements (part of its processor SDK, which no registry
 * serves), read and written as JSON by ConfigSerializer.
 */
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An RGB colour, black unless set.
 */
@NoArgsConstructor
@AllArgsConstructor
public @Data class Color implements Element {
    private int _red;
    private int _green;
    private int _blue;

    /** @return The colour. */
    public java.awt.Color getColor() { return new java.awt.Color(_red, _green, _blue); }

    @Override
    public TYPE getType() { return TYPE.COLOR; }
}
