/*
 * Base class for tests that run a Tool through ToolRunner with -D settings and keep its files
 * inside a per-test temporary folder. Subclasses write doc text or SequenceFiles of BytesWritable
 * pairs, run the tool on those paths, and read back the job's part file as sorted strings. The
 * sorting makes the comparison independent of output order.
 */
package com.taobao.algo.ecpm.admidtier;

import static org.junit.Assert.assertEquals;

import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

// runs a tool in Hadoop's local mode as its main does, on files in the test's temp folder
public abstract class LocalJobTest 
{
	/**
	 * Resolved against the basedir system property when it is set, otherwise against the working
	 * directory.
	 */
	protected static final String PBCONF = new File(System.getProperty("basedir", "."), "conf/AdMidTierPB.xml").getAbsolutePath();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected String path(String name)
	{
		return new File(tmp.getRoot(), name).getPath();
	}

	protected void run(Tool tool, String... defs) throws Exception
	{
		List<String> args = new ArrayList<String>();
		// Keeps Hadoop's scratch and staging directories inside the temp folder, so separate runs
		// do not share them.
		args.add("-Dhadoop.tmp.dir=" + path("hadoop"));
		args.add("-Dmapreduce.jobtracker.staging.root.dir=" + path("staging"));
		for(String def : defs)
		{
			args.add("-D" + def);
		}
		// A non-zero return from the tool fails the test.
		assertEquals(0, ToolRunner.run(new Configuration(), tool, args.toArray(new String[0])));
	}

	protected String writeDocs(String name, String docs) throws Exception
	{
		File file = new File(tmp.getRoot(), name);
		// Creates parent directories so that names like boards/part work.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), docs.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	// a SequenceFile of (key, message bytes) pairs, as the doc tools write
	protected String writeRecords(String name, Object... keysAndMessages) throws Exception
	{
		SequenceFile.Writer writer = SequenceFile.createWriter(new Configuration(),
				SequenceFile.Writer.file(new Path(path(name))),
				SequenceFile.Writer.keyClass(BytesWritable.class), SequenceFile.Writer.valueClass(BytesWritable.class));
		// Arguments alternate key then message, so an odd count fails on the missing message.
		for(int i = 0; i < keysAndMessages.length; i += 2)
		{
			writer.append(keysAndMessages[i], new BytesWritable(((Message)keysAndMessages[i + 1]).toByteArray()));
		}
		writer.close();
		return path(name);
	}

	// the job's output records as "key => message", sorted
	protected List<String> read(String dir, Parser<? extends Message> parser) throws Exception
	{
		List<String> records = new ArrayList<String>();
		// Only part-00000 is read, so output in other part files is not seen.
		SequenceFile.Reader reader = new SequenceFile.Reader(new Configuration(),
				SequenceFile.Reader.file(new Path(path(dir), "part-00000")));
		BytesWritable key = new BytesWritable();
		BytesWritable value = new BytesWritable();
		while(reader.next(key, value))
		{
			records.add(new String(key.copyBytes()) + " => " + TextFormat.shortDebugString(parser.parseFrom(value.copyBytes())));
		}
		reader.close();
		// Sorted so that assertions do not depend on the order in which the job emitted records.
		Collections.sort(records);
		return records;
	}
}
