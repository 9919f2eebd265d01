/*
 * Stand-in for the maker's StringMimeType (no registry serves the cattura.* libraries).
 */
package cattura.utils.parsing;

import cattura.utils.validators.Validate;

import lombok.Data;

/**
 * Text and its MIME type.
 */
public @Data class StringMimeType {
    private final String _mimeType;
    private final String _text;

    /** @return True if both the MIME type and the text are non-empty. */
    public boolean isValid() { return Validate.isValid(_mimeType) && Validate.isValid(_text); }
}
