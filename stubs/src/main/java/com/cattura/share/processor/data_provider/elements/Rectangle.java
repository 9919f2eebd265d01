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
 * A rectangle.
 */
@NoArgsConstructor
@AllArgsConstructor
public @Data class Rectangle implements Element {
    private int _x;
    private int _y;
    private int _width;
    private int _height;

    /**
     * @param width The new width.
     * @param height The new height.
     * @return This rectangle.
     */
    public Rectangle setSize(int width, int height) {
        this._width = width;
        this._height = height;
        return this;
    }

    @Override
    public TYPE getType() { return TYPE.RECTANGLE; }
}
