package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.types.CPUUID;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An exported object (or a part of it) as a Jackson tree, so that upgrade rules can change it
 * before it is read into its class.
 *
 * Objects are written with their class: a typed value is the array [class name, value]. The
 * field accessors (get, getString, has, put, ...) look into the value of such an array; the array
 * accessors (size, getFromArray, ...) work on the node itself. A missing field is a JsonObject
 * whose isNull() is true, never null.
 */
public final class JsonObject {

    private JsonNode jsonNode;

    @JsonCreator
    public JsonObject(JsonNode jsonNode) {
        this.jsonNode = jsonNode;
    }

    @JsonValue
    public JsonNode getJsonNode() {
        return jsonNode;
    }

    public boolean isNull() {
        return jsonNode == null || jsonNode.isNull() || jsonNode.isMissingNode();
    }

    /**
     * The class of a typed object, or null if the node carries none or the class is unknown.
     */
    public Class<?> getObjectClass() {
        if (!isTyped(jsonNode)) {
            return null;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(jsonNode.get(0).asText(), false, loader != null ? loader : JsonObject.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Reads the node back into the object it was written from.
     */
    public Object deserialize() {
        return deserialize(JacksonContext.getObjectMapper());
    }

    /**
     * Reads the node back into the object it was written from, with the given mapper.
     */
    public Object deserialize(ObjectMapper mapper) {
        try {
            return mapper.treeToValue(jsonNode, Object.class);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public JsonObject get(String fieldName) {
        JsonNode value = body().get(fieldName);
        return new JsonObject(value != null ? value : MissingNode.getInstance());
    }

    /**
     * The elements of a collection field, without the class of the collection.
     */
    public JsonObject getArray(String fieldName) {
        JsonNode value = body().get(fieldName);
        if (value == null) {
            return new JsonObject(MissingNode.getInstance());
        }
        if (value.isArray() && value.size() == 2 && value.get(0).isTextual() && value.get(1).isArray()) {
            value = value.get(1);
        }
        return new JsonObject(value);
    }

    public boolean has(String fieldName) {
        return body().has(fieldName);
    }

    public String getString(String fieldName) {
        JsonNode value = value(fieldName);
        if (value == null) {
            return null;
        }
        return value.isValueNode() ? value.asText() : value.toString();
    }

    public CPUUID getUuid(String fieldName) {
        String value = getString(fieldName);
        return value == null || value.isEmpty() ? null : CPUUID.fromString(value);
    }

    public Long getLong(String fieldName) {
        JsonNode value = value(fieldName);
        return value == null ? null : value.asLong();
    }

    public boolean getBoolean(String fieldName) {
        JsonNode value = value(fieldName);
        return value != null && value.asBoolean();
    }

    public void put(String fieldName, JsonObject value) {
        ((ObjectNode) body()).set(fieldName, nodeOf(value));
    }

    public void putLong(String fieldName, long value) {
        ((ObjectNode) body()).put(fieldName, value);
    }

    public void putBoolean(String fieldName, boolean value) {
        ((ObjectNode) body()).put(fieldName, value);
    }

    public int size() {
        return jsonNode == null ? 0 : jsonNode.size();
    }

    public JsonObject getFromArray(int index) {
        JsonNode value = jsonNode == null ? null : jsonNode.get(index);
        return new JsonObject(value != null ? value : MissingNode.getInstance());
    }

    public void insertToArray(JsonObject value) {
        ((ArrayNode) jsonNode).add(nodeOf(value));
    }

    public void insertToArray(int index, JsonObject value) {
        ((ArrayNode) jsonNode).insert(index, nodeOf(value));
    }

    public void removeFromArray(int index) {
        ((ArrayNode) jsonNode).remove(index);
    }

    /**
     * Iterates the elements of an array (or the field values of an object).
     */
    public JsonObjectIterator getIterator() {
        return new JsonObjectIterator(jsonNode);
    }

    /**
     * Replaces every text value equal to oldValue, at any depth.
     */
    public void replaceValueInObject(String oldValue, String newValue) {
        replaceValuesInObject(Collections.singletonMap(oldValue, newValue));
    }

    /**
     * Replaces every text value that is a key of the map by its mapped value, at any depth.
     */
    public void replaceValuesInObject(Map<String, String> replacements) {
        if (jsonNode != null && jsonNode.isTextual() && replacements.containsKey(jsonNode.asText())) {
            jsonNode = TextNode.valueOf(replacements.get(jsonNode.asText()));
        } else {
            replaceValues(jsonNode, replacements);
        }
    }

    @Override
    public String toString() {
        return String.valueOf(jsonNode);
    }

    private static void replaceValues(JsonNode node, Map<String, String> replacements) {
        if (node instanceof ObjectNode) {
            ObjectNode object = (ObjectNode) node;
            List<String> names = new ArrayList<String>();
            Iterator<String> it = object.fieldNames();
            while (it.hasNext()) {
                names.add(it.next());
            }
            for (String name : names) {
                JsonNode child = object.get(name);
                if (child.isTextual() && replacements.containsKey(child.asText())) {
                    object.put(name, replacements.get(child.asText()));
                } else {
                    replaceValues(child, replacements);
                }
            }
        } else if (node instanceof ArrayNode) {
            ArrayNode array = (ArrayNode) node;
            for (int i = 0; i < array.size(); i++) {
                JsonNode child = array.get(i);
                if (child.isTextual() && replacements.containsKey(child.asText())) {
                    array.set(i, TextNode.valueOf(replacements.get(child.asText())));
                } else {
                    replaceValues(child, replacements);
                }
            }
        }
    }

    /** [class name, value] */
    private static boolean isTyped(JsonNode node) {
        return node != null && node.isArray() && node.size() == 2 && node.get(0).isTextual();
    }

    /** The object that holds the fields: the value of a typed object, else the node itself. */
    private JsonNode body() {
        if (isTyped(jsonNode) && jsonNode.get(1).isObject()) {
            return jsonNode.get(1);
        }
        return jsonNode != null ? jsonNode : MissingNode.getInstance();
    }

    /** A field's scalar value, without the class of a typed scalar; null when missing or null. */
    private JsonNode value(String fieldName) {
        JsonNode value = body().get(fieldName);
        if (isTyped(value) && !value.get(1).isContainerNode()) {
            value = value.get(1);
        }
        return value == null || value.isNull() || value.isMissingNode() ? null : value;
    }

    private static JsonNode nodeOf(JsonObject value) {
        return value == null || value.jsonNode == null ? NullNode.getInstance() : value.jsonNode;
    }
}
