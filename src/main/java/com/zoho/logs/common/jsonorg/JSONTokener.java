package com.zoho.logs.common.jsonorg;

import com.zoho.logs.common.json.FieldSelection;
import com.zoho.logs.common.json.JSONStreamReader;
import com.zoho.logs.common.json.jacksontype.jsonorg.JsonOrgModule;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.JSONUtil;
import com.zoho.logs.common.util.Validator;
import com.zoho.logs.common.util.safewrapper.FileAccessVerifyRegistrar.FileAccessVerifyKey;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonFactoryBuilder;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonParser;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonToken;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.json.JsonReadFeature;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.util.DefaultIndenter;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.util.Separators;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.logs.shaded.com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.zoho.security.api.wrapper.FileWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Source of JSON text (or Smile bytes) for a JSONObject or JSONArray. Parsing and writing go
 * through Jackson; the key validator given here is applied to every key read, at every depth.
 */
public class JSONTokener {

    private static final ObjectMapper MAPPER = new ObjectMapper(new JsonFactoryBuilder()
            .enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS).build()).registerModule(new JsonOrgModule());
    private static final ObjectMapper SMILE_MAPPER = new ObjectMapper(new SmileFactory()).registerModule(new JsonOrgModule());

    interface Source {
        JsonParser open() throws IOException;
    }

    private final Source source;
    private final Validator<String, Object> keyValidator;
    private final FieldSelection selection;

    public JSONTokener(String source, Validator<String, Object> keyValidator) {
        this(source, keyValidator, null);
    }

    /**
     * Only the given root fields of an object are read; null reads every field.
     */
    public JSONTokener(String source, Validator<String, Object> keyValidator, Set<String> rootFields) {
        this(() -> MAPPER.getFactory().createParser(source), keyValidator, rootFields);
    }

    public JSONTokener(InputStream source, Validator<String, Object> keyValidator) {
        this(() -> MAPPER.getFactory().createParser(source), keyValidator, null);
    }

    /**
     * Smile content is recognised by its header, anything else is read as JSON text.
     */
    JSONTokener(byte[] source, int offset, int length, Validator<String, Object> keyValidator) {
        this(() -> (JSONUtil.isSmileFormat(source, offset) ? SMILE_MAPPER : MAPPER).getFactory().createParser(source, offset, length),
                keyValidator, null);
    }

    JSONTokener(File source) {
        this(() -> MAPPER.getFactory().createParser(source), null, null);
    }

    private JSONTokener(Source source, Validator<String, Object> keyValidator, Set<String> rootFields) {
        this.source = source;
        this.keyValidator = keyValidator;
        this.selection = rootFields == null ? FieldSelection.ALL : FieldSelection.ofRootFields(rootFields);
    }

    Validator<String, Object> keyValidator() {
        return keyValidator;
    }

    /**
     * Fills target (a JSONObject or JSONArray) with the value read; a value of another kind or
     * malformed text throws JSONException.
     */
    void read(Object target) {
        boolean isObject = target instanceof JSONObject;
        try (JsonParser jp = source.open()) {
            if (jp.nextToken() != (isObject ? JsonToken.START_OBJECT : JsonToken.START_ARRAY)) {
                throw new JSONException(isObject ? "A JSONObject text must begin with '{'" : "A JSONArray text must start with '['");
            }
            if (isObject) {
                JSONStreamReader.readObject(jp, (JSONObject) target, keyValidator, selection);
            } else {
                JSONStreamReader.readArray(jp, (JSONArray) target, keyValidator, FieldSelection.ALL);
            }
        } catch (IOException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    /**
     * The file is read only after the verifier registered for key accepts it.
     */
    static File accessVerified(FileWrapper file, FileAccessVerifyKey key) throws IOException {
        IOUtil.ensureAccessVerifiedForFile(file, key);
        return file;
    }

    /**
     * Compact text when indent is below 1, else one entry a line indented by indent spaces a level.
     */
    static String write(Object value, int indent) throws IOException {
        if (indent < 1) {
            return MAPPER.writeValueAsString(value);
        }
        DefaultIndenter indenter = new DefaultIndenter(" ".repeat(indent), "\n");
        DefaultPrettyPrinter printer = new DefaultPrettyPrinter().withObjectIndenter(indenter).withArrayIndenter(indenter)
                .withSeparators(Separators.createDefaultInstance().withObjectFieldValueSpacing(Separators.Spacing.AFTER));
        return MAPPER.writer(printer).writeValueAsString(value);
    }

    static byte[] toBytes(Object value, boolean smile) {
        try {
            return (smile ? SMILE_MAPPER : MAPPER).writeValueAsBytes(value);
        } catch (IOException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }
}
