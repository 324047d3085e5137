/*
 * Checks DocInputFormat on a small local file with two docs, the second missing its closing tag.
 * It builds a reader for a split over the whole file, then checks the map.input.file setting, each
 * key and joined value, and the end of input.
 */
package com.taobao.algo.ecpm.admidtier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocInputFormatTest 
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsOneRecordPerDocAndALastDocWithoutEndTag() throws Exception
	{
		File file = tmp.newFile("docs");
		// Its length in characters equals its length in bytes because it is all ASCII, so it is
		// also the second doc's start key.
		String first = "<doc>\n<a>1</a>\n</doc>\n";
		Files.write(file.toPath(), (first + "<doc>\n<a>2</a>\n").getBytes(StandardCharsets.UTF_8));
		JobConf job = new JobConf();
		Path path = new Path(file.toURI());
		RecordReader<LongWritable, Text> reader = new DocInputFormat().getRecordReader(
				new FileSplit(path, 0, file.length(), (String[])null), job, Reporter.NULL);
		assertEquals(path.toString(), job.get("map.input.file"));
		LongWritable key = reader.createKey();
		Text value = reader.createValue();
		assertTrue(reader.next(key, value));
		assertEquals(0, key.get());
		assertEquals("<doc><a>1</a></doc>", value.toString());
		assertTrue(reader.next(key, value));
		assertEquals(first.length(), key.get());
		// The last doc is still returned though no end tag closes it.
		assertEquals("<doc><a>2</a>", value.toString());
		assertFalse(reader.next(key, value));
		reader.close();
	}
}
