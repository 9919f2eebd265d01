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
 * A range of numbers.
 */
@NoArgsConstructor
@AllArgsConstructor
public @Data class Range implements Element {
    private int _min;
    private int _max;

    @Override
    public TYPE getType() { return TYPE.RANGE; }
}
