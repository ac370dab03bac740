/*
 * Drives the Lua file library across its file:, cache:, tmp: and res: roots, through copy, rename,
 * directory listing and removal, and checks the false and empty results on missing paths. A second
 * test checks that writes to a FileStream opened on an existing file overwrite it from the start
 * and keep its tail.
 */
package com.midario.client.api.file;

import static org.junit.Assert.assertEquals;

import com.midario.sft.AppTestCase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import se.krka.kahlua.vm.LuaTable;

public class FileLibTest extends AppTestCase {

	@Test
	public void fileWorksUnderEachRoot() throws Exception {
		lua("r = {file.getRoots()[1], file.createDir('file:/a', 'b') ~= nil,"
				+ " file.copy('res:/programLua/images/dl.png', 'file:/a/dl.png'), file.copy('file:/a/dl.png', 'cache:/c.png'),"
				+ " file.copy('cache:/c.png', 'tmp:/t.png'), file.rename('tmp:/t.png', 'file:/a/b/r.png'),"
				+ " file.exist('tmp:/t.png'), file.getFiles('file:').dir[1], file.getFiles('file:/a').dir[1],"
				+ " file.getFiles('file:/a').file[1][2]}; deep = file.getFiles('file:/a', true).file;"
				+ "r[11] = (deep[1][1] .. ',' .. deep[2][1]):find('b/r.png', 1, true) ~= nil; file.remove('file:/a/b'); r[12] = file.exist('file:/a/b'); r[13] = file.exist('file:/a/dl.png')");
		// The file: root maps to the activity's files directory; r[7] is false because the rename
		// moved the tmp: file away.
		Object[] expected = {activity.getFilesDir().getAbsolutePath() + "/", true, true, true, true, true, false,
				"a", "b", 113.0, true, false, true};
		LuaTable r = (LuaTable) global("r");
		for (int i = 0; i < expected.length; i++)
			assertEquals("r[" + (i + 1) + "]", expected[i], r.rawget(i + 1.0));
		// a path that does not exist
		lua("m = {file.exist('file:/none'), file.rename('file:/none', 'file:/x'), file.copy('file:/none', 'file:/x'), #file.getFiles('cache:/none').file}");
		r = (LuaTable) global("m");
		// exist, rename and copy on a missing path each give false, and listing a missing
		// directory gives an empty file list.
		for (int i = 1; i <= 3; i++)
			assertEquals(false, r.rawget((double) i));
		assertEquals(0.0, r.rawget(4.0));
	}

	@Test
	public void writesToAnOpenedFileOverwriteItInTurn() throws Exception {
		File f = new File(activity.getFilesDir(), "w.txt");
		Files.write(f.toPath(), "0123456789".getBytes());
		FileStream fs = new FileStream(f.getPath(), FileStream.MODE_OPEN, FileStream.ACCESS_WRITE);
		fs.write("ab".getBytes());
		fs.write("cd".getBytes());
		fs.close();
		// The second write goes on where the first ended, and the file is not cut, so its last six
		// bytes remain.
		assertEquals("abcd456789", new String(Files.readAllBytes(f.toPath())));
	}
}
