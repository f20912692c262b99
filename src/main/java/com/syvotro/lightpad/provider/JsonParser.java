package com.syvotro.lightpad.provider;

import android.content.ContentValues;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;

// This class is used to process server JSON.
class JsonParser {

    // This method reads the current values in the JSON stream and adds them
    // to the passed values.
    static ContentValues readValues(String parameterPrefix, JsonReader reader) {

        // Build the full prefix.
        ContentValues values = new ContentValues();
        // Nested names are joined with dots. For example, {"a":{"b":1}} yields the key "a.b" at
        // the top level.
        String prefix = "";
        try {
            if (parameterPrefix != null) {
                prefix = parameterPrefix + ".";
            }

            // Make sure this object has data.
            if (reader.peek() == JsonToken.END_DOCUMENT) {
                return null;
            }

            // Read in all of the data entries for this object.
            reader.beginObject();
            while (reader.hasNext()) {

                // Build the full name and process the value.
                String name = prefix + reader.nextName();
                switch (reader.peek()) {
                    case BOOLEAN:

                        // Put a boolean value on to the queue.
                        values.put(name, Boolean.valueOf(reader.nextBoolean()));
                        break;
                    case BEGIN_OBJECT:

                        // Recursively process this embedded object.
                        ContentValues embeddedValues = readValues(name, reader);
                        if (embeddedValues == null) {
                            // A failed nested read discards everything read so far in this object
                            // and returns null.
                            return null;
                        }
                        values.putAll(embeddedValues);
                        break;
                    case STRING:

                        // Add the string value to the queue.
                        values.put(name, reader.nextString());
                        break;
                    case NULL:
                        // A JSON null is consumed but not stored, so the key is absent from the
                        // result.
                        reader.nextNull();
                        break;
                    case NUMBER:
                        // Numbers are read as text to choose a type: "2.5" becomes a Double and
                        // "42" an Integer. Text such as "1e3" or "3000000000" fails parseInt and
                        // is logged and dropped.
                        String numberText = reader.nextString();

                        // Add to the queue.
                        try {
                            if (numberText.contains(".")) {
                                values.put(name, Double.valueOf(Double.parseDouble(numberText)));
                            } else {
                                values.put(name, Integer.valueOf(Integer.parseInt(numberText)));
                            }
                        } catch (NumberFormatException exception) {
                            Log.e("Plum.JsonParser", "Failed to process NUMBER value (" + numberText + ")");
                        }
                        break;
                    default:

                        // Report a unexpected object type.
                        Log.e("Plum.JsonParser", "Unexpected type: " + reader.peek());
                        // Arrays arrive here, and skipValue consumes the whole array, so its
                        // contents never reach the result.
                        reader.skipValue();
                        break;
                }
            }

            // Complete the object.
            reader.endObject();

            // Special handling for send request.  It expects a token
            // at this point.
            if (reader.peek() == JsonToken.STRING) {
                // Inside a nested call the next token is always a name or the end of an object, so
                // this only applies after the outermost object.
                reader.nextString();
            }
        } catch (IOException exception) {
            // Malformed JSON raises an IOException, and the caller then gets null rather than
            // partial values.
            return null;
        }

        // Return the data to the caller.
        return values;
    }
}
