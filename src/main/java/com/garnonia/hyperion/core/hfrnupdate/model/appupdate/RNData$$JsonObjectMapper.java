/*
 * Reads and writes RNData as JSON holding one version number. It follows the same token loop as
 * the other mappers: input that is not an object gives null, the known key goes through
 * parseField, and skipChildren passes over everything else.
 */
package com.garnonia.hyperion.core.hfrnupdate.model.appupdate;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.garnonia.hyperion.core.hfjson.JsonMapper;

import java.io.IOException;

public final class RNData$$JsonObjectMapper extends JsonMapper<RNData> {
  @Override
  public RNData parse(JsonParser jp) throws IOException {
    return _parse(jp);
  }

  public static RNData _parse(JsonParser parser) throws IOException {
    RNData instance = new RNData();
    if (parser.getCurrentToken() == null){
        parser.nextToken();
    }
    if(parser.getCurrentToken()!= JsonToken.START_OBJECT){
        parser.skipChildren();
        return null;
    }
    while (parser.nextToken() != JsonToken.END_OBJECT) {
        String field = parser.getCurrentName();
        parser.nextToken();

        parseField(instance,field,parser);
        // Skips unknown keys whose values are objects or arrays, so they do not break the
        // field-name loop.
        parser.skipChildren();
    }
    return instance;
  }

  public static void parseField(RNData instance, String field, JsonParser parser) throws IOException {
    if ("version".equals(field)) {
      // When the key is missing, version stays at the int default of 0.
      instance.version = parser.getValueAsInt();
    }
  }

  @Override
  public void serialize(RNData object, JsonGenerator jgen, boolean writeStartAndEnd) throws IOException {
    _serialize(object, jgen, writeStartAndEnd);
  }

  public static void _serialize(RNData object, JsonGenerator jgen, boolean writeStartAndEnd) throws IOException {
      // Passing false lets the caller write version into an object it has already opened.
      if(writeStartAndEnd) {
          jgen.writeStartObject();
      }

    jgen.writeNumberField("version", object.version);

    if(writeStartAndEnd) {
        jgen.writeEndObject();
    }
  }
}
