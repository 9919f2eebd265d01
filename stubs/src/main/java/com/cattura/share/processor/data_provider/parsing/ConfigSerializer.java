/*
 * Stand-in for the plug-in host's config elements (part of its processor SDK, which no registry
 * serves), read and written as JSON by ConfigSerializer.
 */
package com.cattura.share.processor.data_provider.parsing;

import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Color;
import com.cattura.share.processor.data_provider.elements.Group;
import com.cattura.share.processor.data_provider.elements.Range;
import com.cattura.share.processor.data_provider.elements.Rectangle;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.cattura.share.processor.data_provider.forms.ElementContainer;
import com.cattura.share.processor.data_provider.forms.ElementList;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Reads and writes configs and elements as JSON text (application/json).
 */
public interface ConfigSerializer {

    /**
     * Maps the fields of elements, named without their leading underscore; an element's "type"
     * names its class.
     */
    ObjectMapper MAPPER = JsonMapper.builder()
            .visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .propertyNamingStrategy(new PropertyNamingStrategy() {
                @Override
                public String nameForField(MapperConfig<?> config, AnnotatedField field, String name) { return name.substring(1); }
            })
            .registerSubtypes(Color.class, Rectangle.class, Range.class, Group.class, VideoFrame.class,
                    ElementContainer.class, ElementList.class)
            .build();

    /**
     * @param text A JSON object.
     * @return Its fields as settings: elements, strings and other plain values; empty if it doesn't parse.
     */
    Optional<Settings> mapFromString(StringMimeType text);

    /**
     * @param text A JSON element.
     * @return The element, empty if it doesn't parse.
     */
    Optional<Object> elementFromString(StringMimeType text);

    /**
     * @param settings Settings.
     * @return Them as a JSON object, empty if they can't be written.
     */
    Optional<StringMimeType> mapToString(Settings settings);

    /**
     * The JSON serializer.
     */
    class Default implements ConfigSerializer {

        @Override
        public Optional<Settings> mapFromString(StringMimeType text) {
            try {
                Map<String, Object> map = new LinkedHashMap<>();
                for (Map.Entry<String, JsonNode> field : MAPPER.readTree(text.getText()).properties()) {
                    Class<?> type = field.getValue().isObject() ? Element.class : Object.class;
                    map.put(field.getKey(), MAPPER.treeToValue(field.getValue(), type));
                }
                return Optional.of(new Settings.Default(map));
            } catch (Exception e) {
                return Optional.empty();
            }
        }

        @Override
        public Optional<Object> elementFromString(StringMimeType text) {
            try {
                return Optional.of(MAPPER.readValue(text.getText(), Element.class));
            } catch (Exception e) {
                return Optional.empty();
            }
        }

        @Override
        public Optional<StringMimeType> mapToString(Settings settings) {
            try {
                ObjectNode node = MAPPER.createObjectNode();
                for (Map.Entry<String, Object> entry : settings.asMap().entrySet())
                    node.set(entry.getKey(), MAPPER.valueToTree(entry.getValue()));
                return Optional.of(new StringMimeType("application/json", MAPPER.writeValueAsString(node)));
            } catch (Exception e) {
                return Optional.empty();
            }
        }
    }
}
