/*
 * Stand-in for the plug-in host's config elements (part of its processor SDK, which no registry
 * serves), read and written as JSON by ConfigSerializer.
 */
package com.cattura.share.processor.data_provider.elements;

import cattura.utils.parsing.StringMimeType;
import cattura.utils.validators.Validate;

import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.parsing.ConfigSerializer;

import lombok.Data;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.List;

/**
 * The frames of a video source.
 */
public @Data class VideoFrame implements Element {
    private String _sourceID;
    private int _width;
    private int _height;
    private float _FPS;
    private List<String> _colorspaces = new ArrayList<>();
    /** The background colour, none if null. */
    private Color _BGColor;

    /** @param colorspace A colourspace that the frames come in. */
    public void addColorspace(String colorspace) { _colorspaces.add(colorspace); }

    /**
     * @param mimeType The MIME type, application/json if empty.
     * @return This frame as JSON text.
     */
    @SneakyThrows
    public StringMimeType to(String mimeType) {
        return new StringMimeType(Validate.assureValid(mimeType, "application/json"), ConfigSerializer.MAPPER.writeValueAsString(this));
    }

    @Override
    public TYPE getType() { return TYPE.VIDEO_FRAME; }
}
