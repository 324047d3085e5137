/*
 * Reads one multi-line document from a stream by joining lines until it reaches a line equal to
 * the end tag, or the end of input. The joined text contains no line terminators, because the
 * reader strips them.
 */
package com.taobao.algo.ecpm.admidtier;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.LineReader;

public class DocReader 
{
	private byte[] EndTag;
	private LineReader in;
	/**
	 * The end-tag array is kept by reference rather than copied.
	 */
	public DocReader(InputStream in, Configuration conf, byte[] et) throws IOException 
	{
		EndTag = et;
		this.in = new LineReader(in, conf);
	}
	
	// appends lines to str until a line matching the end tag or end of input
	public int readDoc(Text str) throws IOException 
	{
		str.clear();
		long bytesConsumed = 0L;
		Text Line = new Text();
		int len;
		while(true)
		{
			// readLine returns the number of bytes consumed, including the line terminator, and 0
			// only at the end of input.
			len = in.readLine(Line);
			if(len == 0)
				break;
			bytesConsumed += len;
			str.append(Line.getBytes(), 0, Line.getLength());
			// The comparison covers the whole line, so it matches only when the line is exactly
			// the end tag, with no leading or trailing text. The end-tag line is itself appended
			// to the document before the loop stops.
			if(Line.compareTo(EndTag, 0, EndTag.length) == 0)
				break;
		}
		// The return value counts the terminator bytes as well as the text. It is 0 only when no
		// line was read; a final document without an end tag is still returned with a positive
		// count.
		return (int)bytesConsumed;
	}

	public void close() throws IOException {
		in.close();
	}

}
