package com.garnonia.hyperion.core.hfjson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

/**
 * Reads and writes one type with a streaming parser/generator. HFJson uses the class named
 * {@code <Type>$$JsonObjectMapper} when it exists.
 */
public abstract class JsonMapper<T> {

    /**
     * Reads one value, starting at the parser's current token (or the first one of a fresh parser).
     */
    public abstract T parse(JsonParser jp) throws IOException;

    /**
     * Writes the object's fields; with writeStartAndEnd the object's braces too.
     */
    public abstract void serialize(T object, JsonGenerator jgen, boolean writeStartAndEnd) throws IOException;
}
