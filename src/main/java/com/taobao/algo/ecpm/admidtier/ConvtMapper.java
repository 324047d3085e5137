/*
 * Converts each text record into one protobuf message. It collects "<name>value</name>" pairs from
 * the record and fills a builder for a protobuf class chosen at runtime, using
 * Common.setBuilderField and the document-to-field map read from the cached XML. The serialized
 * message is emitted under a key holding the message name. configure must run before any map call,
 * because it creates the builder, the field map, the output key and the character encoding of this
 * task's input file.
 */
package com.taobao.algo.ecpm.admidtier;

import com.google.protobuf.Message;
import com.taobao.algo.ecpm.admidtier.common.Common;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;

public class ConvtMapper extends MapReduceBase implements Mapper<LongWritable, Text, BytesWritable, BytesWritable>
{
	/**
	 * The backreference requires the closing tag to match the opening one, and values cannot
	 * contain '<'. For example, "<a>1</a><b>x</b>" yields a=1 and b=x.
	 */
	private final Pattern FIELD_MATCH = Pattern.compile("<(\\w+)>([^<]*)</\\1>");
	private Message.Builder builder = null;
	private Map<String, String> docPbKeyMap = null;
	private String encode = "utf-8";
	/**
	 * Set once in configure to the message name's bytes, so every record this mapper writes
	 * carries the same key.
	 */
	private BytesWritable keyBuffer = new BytesWritable();
	private BytesWritable valueBuffer = new BytesWritable();
	public void configure(JobConf conf) 
	{	
		try
		{

			XmlConfParser xmlParser = new XmlConfParser("AdMidTierPB.xml");
			String message = conf.get("admidtier.pbmsg");
			// getBytes() with no argument encodes using the platform default charset.
			byte[] keybyte = message.getBytes();
			keyBuffer.set(keybyte, 0, keybyte.length);
			docPbKeyMap = xmlParser.getPBDocMap(message);
			String classname = xmlParser.getPBClassName(message);
			// Reflection calls the generated class's static newBuilder(); for a static method, the
			// object passed to invoke is ignored.
			Class<?> cl  = Class.forName(classname);
			Method newBuilder = cl.getMethod("newBuilder");
			builder = (Message.Builder)newBuilder.invoke(cl);
			// map.input.file holds the file this task's split comes from, which lets the loop
			// below choose that file's encoding.
			String curfile = conf.get("map.input.file");
			if(curfile == null)
			{
				throw new RuntimeException("conf key [map.input.file] 's value is null");
			}
			String inputfiles = conf.get("admidtier.inputfiles");
		
			// pick the encoding configured for the file this task reads, utf-8 by default
			String[] files = inputfiles.split(",", -1);
			for(String file:files)
			{
				if(!file.isEmpty())
				{
			        String[] fileoption = file.split(":", -1);
			        if(curfile.endsWith(fileoption[0]))
			        {
						if(fileoption.length == 1)
						{
							encode = "utf-8";
						}else
						{
							encode = fileoption[1];
						}
			        }
				
				}
			}
		
		}catch(Exception e)
		{
			// Any failure in the steps above, including a missing admidtier.pbmsg key, an unknown
			// class or a missing map.input.file, ends up as this single message.
			throw new RuntimeException("ConvtMapper configure fail."); 
		}
	}

	@Override
	public void map(LongWritable key, Text value,
			OutputCollector<BytesWritable, BytesWritable> collector,
			Reporter reporter) throws IOException 
	{
		// The builder is shared by all map calls, so it is cleared first; otherwise fields from
		// the previous record would carry over.
		this.builder.clear();
		// The Text backing array can be longer than the data, so the byte count limits decoding to
		// getLength() bytes. CR and LF characters are removed so they cannot end up inside field
		// values.
		String line = new String(value.getBytes(), 0, value.getLength(), encode).replaceAll("\r|\n", "");
		// If a tag appears twice in one record, the later value replaces the earlier one.
		Map<String, String> record = new Hashtable<String, String>();
		Matcher m = FIELD_MATCH.matcher(line);
		while(m.find())
		{
			record.put(m.group(1), m.group(2));
		}
		// A nonzero result from setBuilderField marks the record as unusable. Such a record is
		// counted and dropped, with nothing emitted.
		if(Common.setBuilderField(builder, docPbKeyMap, record, reporter) != 0)
		{
			reporter.incrCounter(Counters.DocToPB.Format_Error, 1);
			return;
		}
		byte[] valbytes = builder.build().toByteArray();
		valueBuffer.set(valbytes, 0, valbytes.length);
		collector.collect(keyBuffer, valueBuffer);
	
	}

}
