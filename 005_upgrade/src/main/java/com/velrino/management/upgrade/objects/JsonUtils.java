package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the JSON files of an export: each holds JSON values one after the other (one a line as
 * written by the export handlers), in the format of the server's object mapper. A value that is
 * an array is one value (a typed object is written as [class name, value]).
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Reads every value of the file as an instance of the class.
     */
    public static <T> List<T> deserializeJsonFile(File file, Class<T> clazz) {
        List<T> result = new ArrayList<T>();
        ObjectMapper mapper = JacksonContext.getObjectMapper();
        try (JsonParser parser = mapper.getFactory().createParser(file)) {
            MappingIterator<T> it = mapper.readValues(parser, clazz);
            while (it.hasNext()) {
                result.add(it.next());
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed reading " + file, e);
        }
        return result;
    }

    /**
     * Iterates the values of the file as JsonObjects, reading them one at a time; the file is
     * closed when its end is reached.
     */
    public static JsonObjectIterator readJsonFile(File file) {
        ObjectMapper mapper = JacksonContext.getObjectMapper();
        try {
            JsonParser parser = mapper.getFactory().createParser(file);
            return new JsonObjectIterator(mapper.readValues(parser, JsonNode.class));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed reading " + file, e);
        }
    }

    /**
     * Iterates the values of a JSON text as JsonObjects.
     */
    public static JsonObjectIterator readJsonObject(String text) {
        ObjectMapper mapper = JacksonContext.getObjectMapper();
        try {
            JsonParser parser = mapper.getFactory().createParser(text);
            return new JsonObjectIterator(mapper.readValues(parser, JsonNode.class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
