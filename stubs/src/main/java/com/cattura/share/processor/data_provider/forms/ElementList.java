/*
 * Stand-in for the plug-in host's config elements (part of its processor SDK, which no registry
 * serves), read and written as JSON by ConfigSerializer.
 */
package com.cattura.share.processor.data_provider.forms;

import com.cattura.share.processor.data_provider.Element;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A form field that offers values, elements or plain strings, to choose from.
 * @param <T> The type of the values.
 */
@NoArgsConstructor
public @Data class ElementList<T> implements Element {

    /**
     * How many values may be chosen.
     */
    public enum MODE { SINGLE, MULTI }

    private String _label;
    private MODE _mode;
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    private List<T> _values = new ArrayList<>();

    /**
     * @param label The field's label.
     * @param mode How many values may be chosen.
     * @param values The values.
     */
    @SafeVarargs
    public ElementList(String label, MODE mode, T... values) {
        this._label = label;
        this._mode = mode;
        this._values.addAll(Arrays.asList(values));
    }

    /** @param value A value to add. */
    public void add(T value) { _values.add(value); }

    @Override
    public TYPE getType() {
        return TYPE.listOf(_values.stream().filter(Element.class::isInstance).map(value -> ((Element) value).getType()).toArray(TYPE[]::new));
    }
}
