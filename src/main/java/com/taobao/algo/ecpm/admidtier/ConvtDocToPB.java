/*
 * Configures and submits a Hadoop job that turns document-style text files into serialized
 * protobuf messages written as a sequence file. run reads the comma-separated entries in
 * admidtier.inputfiles and registers each path with DocInputFormat and ConvtMapper. It also ships
 * the XML file named by admidtier.pbconf through the distributed cache, where the mapper opens it
 * to learn the message layout. No reducer class is set here, so the mapper's byte key/value pairs
 * go through the job's default reduce step.
 */
package com.taobao.algo.ecpm.admidtier;

import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.SequenceFileOutputFormat;
import org.apache.hadoop.mapred.lib.MultipleInputs;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ConvtDocToPB extends Configured implements Tool
{
    
	public int run(String[] args) throws Exception 
	{
		JobConf conf = new JobConf(getConf(), ConvtDocToPB.class);
		
		// The same admidtier.pbconf-independent key, admidtier.pbmsg, is what ConvtMapper uses to
		// pick the protobuf type, so the job name shows which message is being built.
		conf.setJobName("TransDocToPB-" + conf.get("admidtier.pbmsg"));
	
		String inputfiles = conf.get("admidtier.inputfiles");
		if(inputfiles == null || inputfiles.isEmpty())
		{
			throw new RuntimeException("the argument [admidtier.inputfiles] is empty."); 
		}
		// The -1 limit keeps empty entries, such as those from "a,,b" or a trailing comma; the
		// check below skips them.
		String[] files = inputfiles.split(",", -1);
		for(String file:files)
		{
			if(!file.isEmpty())
			{
				// each entry is "path[:encoding]"
		        String[] fileoption = file.split(":", -1);
				// Only the text before the first colon is used as the path here.
				// ConvtMapper.configure parses the same list again to read the optional encoding
				// after the colon.
				MultipleInputs.addInputPath(conf, new Path(fileoption[0]), DocInputFormat.class, ConvtMapper.class); 
			}
		}
		
		String pbxmlconf = conf.get("admidtier.pbconf");
		if(pbxmlconf == null || pbxmlconf.isEmpty())
		{
			throw new RuntimeException("the argument [admidtier.pbconf] is empty."); 	
		}
		
		// The symlink together with the "#AdMidTierPB.xml" fragment makes the cached file appear
		// in each task's working directory under that name. That name is the one ConvtMapper hands
		// to XmlConfParser.
		DistributedCache.createSymlink(conf);
        URI uri = new URI(pbxmlconf + "#" + "AdMidTierPB.xml");
        DistributedCache.addCacheFile(uri, conf);
		conf.setMapOutputKeyClass(BytesWritable.class);
		conf.setMapOutputValueClass(BytesWritable.class);
		conf.setOutputKeyClass(BytesWritable.class);
		conf.setOutputValueClass(BytesWritable.class);
		conf.setOutputFormat(SequenceFileOutputFormat.class);
		// runJob blocks until the job ends and throws if it fails, so reaching the return means
		// the job succeeded.
		JobClient.runJob(conf); 
		return 0;	
	}
	
	public static void main(String[] args) throws Exception
	{
		// ToolRunner parses generic options such as -D before calling run, which is how the
		// admidtier.* keys reach getConf(). The value returned by run is not used as the process
		// exit status.
		ToolRunner.run(new Configuration(), new ConvtDocToPB(), args);
	}
	


}
