/*
 * Converts between HFUpdateMsgData objects and JSON using a streaming Jackson parser and
 * generator. It maps the JSON keys code, msg and rn onto the fields code, message and
 * bundlePackage. Parsing walks one object token by token, hands each value to parseField, and
 * passes rn to the BundlePackageDataV2 mapper. Serialization writes code and msg on every call and
 * writes rn only when a bundle package is present, adding braces only when the caller asks.
 */
package com.garnonia.hyperion.core.hfrnupdate.model.appupdate;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.garnonia.hyperion.core.hfjson.JsonMapper;
import com.garnonia.hyperion.core.hfrnupdate.model.BundlePackageDataV2$$JsonObjectMapper;

import java.io.IOException;

public final class HFUpdateMsgData$$JsonObjectMapper extends JsonMapper<HFUpdateMsgData> {
  @Override
  public HFUpdateMsgData parse(JsonParser jp) throws IOException {
    return _parse(jp);
  }

  public static HFUpdateMsgData _parse(JsonParser parser) throws IOException {
    HFUpdateMsgData instance = new HFUpdateMsgData();
    // A fresh parser has no current token yet, so it is advanced once; a parser already on the
    // object start is used as it is.
    if (parser.getCurrentToken() == null){
        parser.nextToken();
    }
    // Any input other than an object, such as a JSON null or an array, is skipped whole and gives
    // null rather than an empty instance.
    if(parser.getCurrentToken()!= JsonToken.START_OBJECT){
        parser.skipChildren();
        return null;
    }
    while (parser.nextToken() != JsonToken.END_OBJECT) {
        String field = parser.getCurrentName();
        // Moves from the field name to its value before parseField reads it.
        parser.nextToken();

        parseField(instance,field,parser);
        // Skips unknown keys and containers that parseField did not consume, so the next loop step
        // lands on the next field name. After a nested rn parse the parser already sits on that
        // object's end token, where skipChildren does nothing.
        parser.skipChildren();
    }
    return instance;
  }

  public static void parseField(HFUpdateMsgData instance, String field, JsonParser parser) throws IOException {
    if ("code".equals(field)) {
      // A value that cannot be converted to an int gives 0.
      instance.code = parser.getValueAsInt();
    }
    else if ("msg".equals(field)) {
      // A JSON null or container value leaves message null.
      instance.message = parser.getValueAsString(null);
    }
    else if ("rn".equals(field)) {
      instance.bundlePackage = BundlePackageDataV2$$JsonObjectMapper._parse(parser);
    }
  }

  @Override
  public void serialize(HFUpdateMsgData object, JsonGenerator jgen, boolean writeStartAndEnd) throws IOException {
    _serialize(object, jgen, writeStartAndEnd);
  }

  public static void _serialize(HFUpdateMsgData object, JsonGenerator jgen, boolean writeStartAndEnd) throws IOException {
      if(writeStartAndEnd) {
          jgen.writeStartObject();
      }

    jgen.writeNumberField("code", object.code);

    jgen.writeStringField("msg", object.message);

    if (object.bundlePackage != null) {
      jgen.writeFieldName("rn");
      // The nested object is always written with its own braces, because writeFieldName only
      // opened a slot for it.
      BundlePackageDataV2$$JsonObjectMapper._serialize(object.bundlePackage, jgen, true);
    }

    if(writeStartAndEnd) {
        jgen.writeEndObject();
    }
  }
}
