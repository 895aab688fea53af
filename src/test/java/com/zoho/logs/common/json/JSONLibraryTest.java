package com.zoho.logs.common.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.logs.common.jsonorg.JSONException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class JSONLibraryTest {

	// "Id" is lower-cased, "x" is too short and dropped, "nil" is null and left out.
	private static final String DOC = "{\"Id\":7,\"x\":1,\"nil\":null,\"Meta\":{\"Tags\":[\"a\",{\"Deep.Key\":true}]}}";
	private static final String READ = "{\"id\":7,\"meta\":{\"tags\":[\"a\",{\"deep.key\":true}]}}";

	static Stream<JSONLibrary> libraries() {
		return Stream.of(JSONFactory.library(), new JacksonLibrary(), JsonOrgLibrary.INSTANCE);
	}

	@ParameterizedTest
	@MethodSource("libraries")
	void readsNestedJsonThroughTheKeyValidator(JSONLibrary library) throws IOException {
		JSONObject read = library.deserializeAsJSONObject(new JSONObject(JSONKeyValidator.INSTANCE), DOC);
		assertEquals(READ, library.serializeAsString(read));
		assertEquals(7, read.getInt("id"));
		assertEquals("{\"meta\":{\"tags\":[\"a\",{\"deep.key\":true}]}}",
				library.deserializeAsJSONObject(new JSONObject(JSONKeyValidator.INSTANCE), DOC.getBytes(), Set.of("Meta")).toString());
	}

	@ParameterizedTest
	@MethodSource("libraries")
	void malformedTextFailsWithTheLibraryError(JSONLibrary library) {
		Class<? extends Exception> expected = library instanceof JsonOrgLibrary ? JSONException.class : JsonParseException.class;
		assertThrows(expected, () -> library.deserializeAsJSONObject(new JSONObject(), "{\"a\": }"));
	}

	@Test
	void readsSmileLikeJsonText() throws IOException {
		JSONObject json = new JSONObject(DOC, JSONKeyValidator.INSTANCE);
		byte[] smile = JSONFactory.library().serializeAsSmile(json);
		for (JSONLibrary library : new JSONLibrary[] {JSONFactory.library(), new JacksonLibrary()}) {
			assertEquals(READ, library.deserializeAsJSONObject(new JSONObject(JSONKeyValidator.INSTANCE), smile).toString());
		}
		assertEquals(READ, new JSONObject(json.toSmile()).toString());
	}

	@Test
	void systemPropertyChoosesTheReadFlow() throws Exception {
		assertInstanceOf(LegacyDatabindJacksonLibrary.class, JSONFactory.library());
		System.setProperty(JSONReadMode.LEGACY_DATABIND_READ_PROPERTY, "false");
		try {
			Object library = new FreshJsonLoader().loadClass(JSONFactory.class.getName()).getMethod("library").invoke(null);
			assertEquals(JacksonLibrary.class.getName(), library.getClass().getName());
			Object read = library.getClass().getMethod("deserializeAsJSONObject", JSONObject.class, String.class)
					.invoke(library, new JSONObject(JSONKeyValidator.INSTANCE), DOC);
			assertEquals(READ, read.toString());
		} finally {
			System.clearProperty(JSONReadMode.LEGACY_DATABIND_READ_PROPERTY);
		}
	}

	/**
	 * Loads the common.json classes anew, so that they read the system property again.
	 */
	private static final class FreshJsonLoader extends ClassLoader {
		FreshJsonLoader() {
			super(JSONLibraryTest.class.getClassLoader());
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.startsWith("com.zoho.logs.common.json.")) {
				return super.loadClass(name, resolve);
			}
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c == null) {
					try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
						byte[] b = in.readAllBytes();
						c = defineClass(name, b, 0, b.length);
					} catch (IOException e) {
						throw new ClassNotFoundException(name, e);
					}
				}
				return c;
			}
		}
	}
}
