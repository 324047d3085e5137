/*
 * Reads each file as a sequence of docs for the old mapred API. Every file is one unsplit input,
 * opened from its start, and a DocReader yields one doc per call to next. The record reader keeps
 * a running byte offset, pos, which serves as each doc's key and drives progress.
 */
package com.taobao.algo.ecpm.admidtier;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

// one record per doc, a doc ending at a line </doc>: key the doc's start offset, value its lines joined
public class DocInputFormat extends FileInputFormat<LongWritable, Text>
{
	private static final byte[] END_TAG = "</doc>".getBytes();

	@Override
	protected boolean isSplitable(FileSystem fs, Path file) 
	{
		// Each split must cover a whole file, because the reader below opens the file at offset 0
		// and never seeks to a split's start.
		return false;
	}

	@Override
	public RecordReader<LongWritable, Text> getRecordReader(InputSplit split,
			JobConf job, Reporter reporter) throws IOException 
	{
		final Path file = ((FileSplit)split).getPath();
		// MultipleInputs leaves this unset; ConvtMapper picks the file's encoding by it
		job.set("map.input.file", file.toString());
		final FSDataInputStream in = file.getFileSystem(job).open(file);
		final DocReader reader = new DocReader(in, job, END_TAG);
		final long length = split.getLength();
		return new RecordReader<LongWritable, Text>()
		{
			private long pos = 0;

			public boolean next(LongWritable key, Text value) throws IOException 
			{
				// Set before reading, so the key is the offset at which this doc begins.
				key.set(pos);
				int len = reader.readDoc(value);
				// Advances by the length readDoc reports, and a length of 0 ends the input.
				pos += len;
				return len != 0;
			}

			public LongWritable createKey() 
			{
				return new LongWritable();
			}

			public Text createValue() 
			{
				return new Text();
			}

			public long getPos() 
			{
				return pos;
			}

			public float getProgress() 
			{
				// An empty file reports full progress instead of dividing by zero.
				return length == 0 ? 1.0f : Math.min(1.0f, pos / (float)length);
			}

			public void close() throws IOException 
			{
				reader.close();
			}
		};
	}
}
