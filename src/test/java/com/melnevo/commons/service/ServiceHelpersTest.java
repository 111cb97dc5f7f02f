package com.melnevo.commons.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.commons.service.client.IDeserializationFormat;
import com.melnevo.commons.service.client.ServerDetails;
import com.melnevo.commons.service.client.ServiceClientUris;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.version.Version;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceHelpersTest {

	private static final ServerDetails SERVER = new ServerDetails("http://localhost:8080");

	@Test
	void buildsEncodedProjectServiceUri() {
		String uri = ServiceClientUris.getProject("findings", SERVER, new Version(9, 3), "my project", "src/a b.c",
				ServiceClientUris.createCommitDescriptorOption(new CommitDescriptor("main", 1700000000000L)));
		assertEquals("http://localhost:8080/api/v9.3/projects/my%20project/findings/src%2Fa%20b.c?t=main%3A1700000000000",
				uri);
	}

	@Test
	void repeatsKeysWithSeveralValuesAndSkipsNullPairs() {
		assertEquals("http://localhost:8080/api/metrics?k=1&k=2&b=x",
				ServiceClientUris.getGlobal("metrics", SERVER, ListMap.of("k", "1", "k", "2", "b", "x")));
		assertNull(ServiceClientUris.createCommitDescriptorOption(null));
		assertEquals("http://localhost:8080/api/projects/p/tests/?a=1", ServiceClientUris.getProject("tests",
				new ServerDetails("http://localhost:8080/"), "p", ServiceClientUris.createCommitDescriptorOption(null),
				Pair.createPair("a", 1)));
	}

	@Test
	void checksServerAddresses(@TempDir Path folder) {
		assertTrue(ServiceUtils.isValidServerAddress("http://localhost:8080"));
		assertTrue(ServiceUtils.isValidServerAddress(folder.toString()));
		assertFalse(ServiceUtils.isValidServerAddress("localhost:8080"));
		assertFalse(ServiceUtils.isValidServerAddress("http://local host"));
	}

	@Test
	void namesInvalidIdentifiers() {
		assertEquals(Optional.of("Project \"abcde...\" contains linebreaks"),
				ServiceUtils.getErrorMessageForInvalidIdentifiers("a\nbcdefghijk", "Project"));
		assertEquals(Optional.of("Project \"a\u0007b\" contains invisible Unicode control characters"),
				ServiceUtils.getErrorMessageForInvalidIdentifiers("a\u0007b", "Project"));
		assertEquals(Optional.of("Project is empty"), ServiceUtils.getErrorMessageForInvalidIdentifiers("", "Project"));
		assertEquals(Optional.empty(), ServiceUtils.getErrorMessageForInvalidIdentifiers("my project", "Project"));
	}

	@Test
	void readsAndWritesXml() throws IOException {
		Item item = new Item();
		item.name = "a<b";
		item.count = 3;
		Item read = XmlSerializationUtils.deserializeFromXML(XmlSerializationUtils.serializeToXML(item), Item.class);
		assertEquals("a<b", read.name);
		assertEquals(3, read.count);
		assertThrows(AssertionError.class, () -> XmlSerializationUtils.deserializeFromXML("<a/>", Map.class));
		assertEquals("1", XmlSerializationUtils.parseXmlToJsonNode("<a><b>1</b></a>").get("b").asText());
	}

	@Test
	void readsJsonAndPlainTextBodies() throws IOException {
		IDeserializationFormat<List<Item>> format = IDeserializationFormat.fromJsonList(Item.class);
		assertEquals(Optional.of(EMimeType.JSON), format.getMimeType());
		assertEquals(2, format.deserialize(new StringReader("[{\"name\":\"x\",\"count\":2}]")).getFirst().count);
		assertThrows(IOException.class, () -> format.deserialize(new StringReader("[{")));
		assertEquals("a b", IDeserializationFormat.asPlainText().deserialize(new StringReader("a b")));
	}

	/** A small class to serialize. */
	static class Item {
		public String name;
		public int count;
	}
}
