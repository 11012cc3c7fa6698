/*
 * Parses and writes classes with public fields through HFJson. The cases cover a set, an enum,
 * nested objects, a list, a map, unknown keys, a null field, a null document and a type handled by
 * its own mapper class. Version$$JsonObjectMapper reads and writes Version, so its JSON uses the
 * key v rather than the field name number.
 */
package com.garnonia.hyperion.core.hfjson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class HFJsonTest {

    public static class Trip {
        public int id;
        public String name;
        public boolean paid;
        public double fare;
        public Stop from;
        public List<Stop> stops;
        public Map<String, String> extra;
        public Version version;
    }

    public enum Kind { NOW, LATER }

    public static class Booking {
        public java.util.Set<String> tags;
        public Kind kind;
    }

    @Test
    public void setAndEnumFieldsRoundTrip() throws IOException {
        Booking b = HFJson.parse("{\"tags\":[\"a\",\"b\",\"a\"],\"kind\":\"LATER\"}", Booking.class);
        // Duplicates collapse, and Set equality ignores order and implementation, so any set
        // holding exactly a and b passes.
        assertEquals(new java.util.LinkedHashSet<>(Arrays.asList("a", "b")), b.tags);
        // The enum is read from its name.
        assertEquals(Kind.LATER, b.kind);
        assertEquals(Kind.LATER, HFJson.parse(HFJson.serialize(b), Booking.class).kind);
    }

    public static class Stop {
        public String name;
        public long time;
    }

    /** Read and written by its own mapper (key "v"), as the $$JsonObjectMapper classes are. */
    public static class Version {
        public int number;
    }

    public static class Version$$JsonObjectMapper extends JsonMapper<Version> {
        @Override
        public Version parse(JsonParser jp) throws IOException {
            // Takes the first integer in the object whatever its key, then steps onto the closing
            // brace so the outer parse resumes after the object. An object with no integer yields
            // null.
            while (jp.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                if (jp.currentToken() == com.fasterxml.jackson.core.JsonToken.VALUE_NUMBER_INT) {
                    Version v = new Version();
                    v.number = jp.getIntValue();
                    jp.nextToken();
                    return v;
                }
            }
            return null;
        }

        @Override
        public void serialize(Version object, JsonGenerator jgen, boolean writeStartAndEnd) throws IOException {
            // writeStartAndEnd is ignored; the braces are always written.
            jgen.writeStartObject();
            jgen.writeNumberField("v", object.number);
            jgen.writeEndObject();
        }
    }

    @Test
    public void publicFieldsNestedAndMapperClassesRoundTrip() throws IOException {
        // The unknown key holds a nested object and array that must be skipped, and time needs a
        // long because 1700000000000 exceeds the int range.
        String json = "{\"id\":7,\"name\":\"to airport\",\"unknown\":{\"a\":[1,2]},\"paid\":true,\"fare\":35.5,"
                + "\"from\":{\"name\":\"home\",\"time\":1700000000000},\"stops\":[{\"name\":\"a\"},{\"name\":\"b\"}],"
                + "\"extra\":{\"k\":\"v\"},\"version\":{\"v\":3}}";
        Trip trip = HFJson.parse(json, Trip.class);
        assertEquals(7, trip.id);
        assertEquals("to airport", trip.name);
        assertEquals(true, trip.paid);
        assertEquals(35.5, trip.fare, 0);
        assertEquals(1700000000000L, trip.from.time);
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(trip.stops.get(0).name, trip.stops.get(1).name));
        assertEquals("v", trip.extra.get("k"));
        assertEquals(3, trip.version.number);

        Trip back = HFJson.parse(HFJson.serialize(trip), Trip.class);
        // Serializing the parsed-back trip must give the same text, so the output is stable for
        // equal data.
        assertEquals(HFJson.serialize(trip), HFJson.serialize(back));
        trip.from = null;
        // A null field is left out entirely rather than written as null.
        assertEquals(-1, HFJson.serialize(trip).indexOf("\"from\""));
        assertNull(HFJson.parse("null", Trip.class));
    }
}
