/*
 * Streaming Jackson mapper that reads and writes BundlePackageDataV2 one field at a time. _parse
 * walks a single JSON object token by token and hands each value to parseField, which matches the
 * name against the known keys; unknown keys are ignored. _serialize writes the same keys back,
 * leaving out null strings and a null content map but always writing numbers and booleans. parse
 * and serialize are the JsonMapper entry points and only delegate to the static versions.
 */
package com.garnonia.hyperion.core.hfrnupdate.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.garnonia.hyperion.core.hfjson.JsonMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class BundlePackageDataV2$$JsonObjectMapper extends JsonMapper<BundlePackageDataV2> {
  @Override
  public BundlePackageDataV2 parse(JsonParser jp) throws IOException {
    return _parse(jp);
  }

  public static BundlePackageDataV2 _parse(JsonParser parser) throws IOException {
    BundlePackageDataV2 instance = new BundlePackageDataV2();
    // A fresh parser has no current token yet, so it is advanced once to reach the opening brace.
    if (parser.getCurrentToken() == null){
        parser.nextToken();
    }
    // Anything other than an object, such as null or an array, is skipped whole and yields null
    // rather than an empty instance.
    if(parser.getCurrentToken()!= JsonToken.START_OBJECT){
        parser.skipChildren();
        return null;
    }
    while (parser.nextToken() != JsonToken.END_OBJECT) {
        String field = parser.getCurrentName();
        // Moves from the field name to its value before dispatching.
        parser.nextToken();

        parseField(instance,field,parser);
        // skipChildren steps over any nested object or array that parseField did not consume, so
        // the next nextToken lands on the following field name; on a scalar, or on the END_OBJECT
        // left after reading content, it does nothing.
        parser.skipChildren();
    }
    return instance;
  }

  public static void parseField(BundlePackageDataV2 instance, String field, JsonParser parser) throws IOException {
    if ("code".equals(field)) {
      // getValueAsInt converts numeric strings and returns 0 for values it cannot convert, such as
      // null.
      instance.code = parser.getValueAsInt();
    }
    else if ("msg".equals(field)) {
      instance.msg = parser.getValueAsString(null);
    }
    else if ("version".equals(field)) {
      instance.version = parser.getValueAsInt();
    }
    else if ("md5".equals(field)) {
      instance.md5 = parser.getValueAsString(null);
    }
    else if ("content".equals(field)) {
      // Reads content as a flat name-to-string map, so {"a":"x"} becomes one entry; a JSON null or
      // any other non-object value leaves content null.
      if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
        HashMap<String, String> map = new HashMap<String, String>();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
          // On a FIELD_NAME token getText gives the key.
          String key = parser.getText();
          parser.nextToken();
          // A JSON null value is stored as a null entry, not as the string "null".
          map.put(key, parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getValueAsString(null));
        }
        instance.content = map;
      } else {
        instance.content = null;
      }
    }
    else if ("appId".equals(field)) {
      instance.appId = parser.getValueAsString(null);
    }
    else if ("appVer".equals(field)) {
      instance.appVer = parser.getValueAsString(null);
    }
    else if ("url".equals(field)) {
      instance.url = parser.getValueAsString(null);
    }
    else if ("encrypt".equals(field)) {
      instance.encrypt = parser.getValueAsBoolean();
    }
    else if ("increment".equals(field)) {
      instance.increment = parser.getValueAsBoolean();
    }
    else if ("size".equals(field)) {
      instance.size = parser.getValueAsLong();
    }
    else if ("description".equals(field)) {
      instance.description = parser.getValueAsString(null);
    }
    else if ("priority".equals(field)) {
      instance.priority = parser.getValueAsInt();
    }
  }

  @Override
  public void serialize(BundlePackageDataV2 object, JsonGenerator jgen, boolean writeStartAndEnd) throws IOException {
    _serialize(object, jgen, writeStartAndEnd);
  }

  public static void _serialize(BundlePackageDataV2 object, JsonGenerator jgen, boolean writeStartAndEnd) throws IOException {
      // Passing false lets a caller that has already opened an object append these fields into it.
      if(writeStartAndEnd) {
          jgen.writeStartObject();
      }

    // Numbers are written even when 0, so after a round trip an absent code cannot be told apart
    // from code 0.
    jgen.writeNumberField("code", object.code);
    if (object.msg != null) {
      jgen.writeStringField("msg", object.msg);
    }
    jgen.writeNumberField("version", object.version);
    if (object.md5 != null) {
      jgen.writeStringField("md5", object.md5);
    }
    if (object.content != null) {
      jgen.writeFieldName("content");
      jgen.writeStartObject();
      for (Map.Entry<String, String> entry : object.content.entrySet()) {
        // writeStringField writes a JSON null for a null value, which keeps null entries that
        // parseField read in.
        jgen.writeStringField(entry.getKey(), entry.getValue());
      }
      jgen.writeEndObject();
    }
    if (object.appId != null) {
      jgen.writeStringField("appId", object.appId);
    }
    if (object.appVer != null) {
      jgen.writeStringField("appVer", object.appVer);
    }
    if (object.url != null) {
      jgen.writeStringField("url", object.url);
    }
    jgen.writeBooleanField("encrypt", object.encrypt);
    jgen.writeBooleanField("increment", object.increment);
    jgen.writeNumberField("size", object.size);
    if (object.description != null) {
      jgen.writeStringField("description", object.description);
    }
    jgen.writeNumberField("priority", object.priority);

    if(writeStartAndEnd) {
        jgen.writeEndObject();
    }
  }
}
