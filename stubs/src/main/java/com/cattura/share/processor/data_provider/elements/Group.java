/*
 * Stand-in for the plug-in host's config elements (part of its processor SDK, which no registry
 * serves), read and written as JSON by ConfigSerializer.
 */
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import lombok.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Elements that belong together.
 */
public @Data class Group implements Element {
    private List<Element> _elements = new ArrayList<>();

    /**
     * @param elements The elements.
     * @return A group of them.
     */
    public static Group of(Element... elements) {
        Group group = new Group();
        group._elements.addAll(Arrays.asList(elements));
        return group;
    }

    /**
     * @param type A class of element.
     * @param <T> The class of element.
     * @return The first element of that class.
     */
    public <T extends Element> Optional<T> getElementOfType(Class<T> type) {
        return _elements.stream().filter(type::isInstance).map(type::cast).findFirst();
    }

    @Override
    public TYPE getType() { return TYPE.groupOf(_elements.stream().map(Element::getType).toArray(TYPE[]::new)); }
}
