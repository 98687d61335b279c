package com.solvatro.iznote.iosimpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zippedNoteFolderUnzipsElsewhereUnchanged() throws Exception {
		File note = tmp.newFolder("from", "n1");
		new File(note, "handchar").mkdirs();
		new File(note, "attachment").mkdirs();
		byte[] json = "[{\"uri\":\"\",\"text\":\"记\",\"isPic\":\"0\"}]".getBytes(StandardCharsets.UTF_8);
		byte[] svg = "<svg/>".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(note, "note.json").toPath(), json);
		Files.write(new File(note, "handchar/svg-1.svg").toPath(), svg);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(ZipUtil.zip(note.getPath(), out));
		File to = tmp.newFolder("to");
		assertTrue(ZipUtil.unzip(new ByteArrayInputStream(out.toByteArray()), to.getPath()));

		assertArrayEquals(json, Files.readAllBytes(new File(to, "n1/note.json").toPath()));
		assertArrayEquals(svg, Files.readAllBytes(new File(to, "n1/handchar/svg-1.svg").toPath()));
		assertTrue(new File(to, "n1/attachment").isDirectory());
	}
}
