/*
 * Converts text records from DocInputFormat into serialized TransInfo protobuf values. Each record
 * is scanned for <name>value</name> pairs. transId and campaignId fill the base and campaign,
 * adBoardIds supplies a comma-separated list of board ids, and every other pair is handed to
 * Common.setBuilderField. That call fills the dest info using a field map read in configure from
 * AdMidTierPB.xml, which run ships through the distributed cache. A record produces one output per
 * parsable board id, each sharing the same base, dest and campaign, all under
 * Common.TransInfo_KEY.
 */
package com.taobao.algo.ecpm.admidtier;

import com.taobao.algo.ecpm.admidtier.common.AdMidTierMessage;
import com.taobao.algo.ecpm.admidtier.common.Common;

import java.io.IOException;
import java.net.URI;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@SuppressWarnings("deprecation")
public class TransInfoToPB extends Configured implements Tool 
{
	public static class TransMapper extends MapReduceBase implements 
	Mapper<LongWritable, Text, BytesWritable, BytesWritable> {
		/**
		 * The backreference requires the closing tag to match the opening name, and a value cannot
		 * contain '<'. Example: "<transId>42</transId><x>a</x>" yields (transId, 42) and (x, a).
		 */
		private final Pattern FIELD_MATCH = Pattern.compile("<(\\w+)>([^<]*)</\\1>");
		
		private AdMidTierMessage.TransInfo.Builder transInfoBuilder = AdMidTierMessage.TransInfo.newBuilder();
		private AdMidTierMessage.BoardInfo.Builder boardInfoBuilder = AdMidTierMessage.BoardInfo.newBuilder();
		private AdMidTierMessage.DestInfo.Builder destInfoBuilder = AdMidTierMessage.DestInfo.newBuilder();
		private AdMidTierMessage.CampInfo.Builder campInfoBuilder = AdMidTierMessage.CampInfo.newBuilder();
		private AdMidTierMessage.TransInfoBase.Builder transInfoBaseBuilder = AdMidTierMessage.TransInfoBase.newBuilder();
		
		/**
		 * When a tag name repeats in one record, put keeps the last value.
		 */
		private Map<String,String> recordForDest = new Hashtable<String,String>();
		private Map<String,String> destPBKeyMap = null;
		private BytesWritable keyBuffer = Common.TransInfo_KEY;
		private BytesWritable valueBuffer = new BytesWritable();
		
		
		/**
		 * Runs once per task before any map call. It opens the file by the symlink name that run
		 * creates, and any failure ends the task's JVM.
		 */
		public void configure(JobConf conf)
		{

			try
			{
				XmlConfParser xmlParser = new XmlConfParser("AdMidTierPB.xml");
				destPBKeyMap = xmlParser.getPBDocMap("DestInfo");
			} catch (Exception e)
			{
				e.printStackTrace();
				System.exit(-1);
			}
			
			
		}
		
		@Override
		public void map(LongWritable key, Text value,
				OutputCollector<BytesWritable, BytesWritable> output, Reporter reporter)
		throws IOException 
		{
			
			
			// Every builder is an instance field, so each is reset per record; boardInfoBuilder is
			// reset inside the loop below instead.
			transInfoBuilder.clear();
			destInfoBuilder.clear();
			transInfoBaseBuilder.clear();
			campInfoBuilder.clear();
			recordForDest.clear();
			
			// Only getLength bytes of the Text buffer are decoded. Removing CR and LF lets a tag
			// pair that spans lines still match.
			String line = new String(value.getBytes(),0,value.getLength(),"utf-8");
			line = line.replaceAll("\r|\n","");
			
			String adBoardIds = null;
			//get doc field list
			Matcher m =  FIELD_MATCH.matcher(line);
			while(m.find()){
				String docKey = m.group(1);
				String docValue = m.group(2);
				
				if (docKey.equals("adBoardIds")) 
				{
					adBoardIds = docValue;
				}
				else if(docKey.equals("transId"))
				{
					// An unparsable transId or campaignId drops the whole record.
					try{
						long transId = Long.parseLong(docValue);
						transInfoBaseBuilder.setTransId(transId);
					}catch(NumberFormatException e){
						reporter.incrCounter(Counters.DocToPB.Val_ConvtFail, 1);
						return ;
					}
				}else if(docKey.equals("campaignId")){
					try{
						long campaignId = Long.parseLong(docValue);
						campInfoBuilder.setCampaignId(campaignId);
					}catch(NumberFormatException e){
						reporter.incrCounter(Counters.DocToPB.Val_ConvtFail, 1);
						return ;
					}
				}
				else
				{
					recordForDest.put(docKey, docValue);
				}
			} //end while
			
			// set the dest info
			if(Common.setBuilderField(this.destInfoBuilder, destPBKeyMap, recordForDest,reporter) != 0){
				reporter.incrCounter(Counters.DocToPB.Format_Error, 1);
				return;
			}
			
			transInfoBuilder.setBase(transInfoBaseBuilder)
							.addDestInfo(destInfoBuilder)
							.setCampInfo(campInfoBuilder);
			
			// Without board ids nothing is emitted, even though the dest info was already built.
			if(adBoardIds == null){
				reporter.incrCounter(Counters.DocToPB.Format_Error, 1);
				return;//no board ids in this line
			}
			
			// one output record per board id
			String[] adBoardIdsV = adBoardIds.split(",", -1);
			for(String adBoardId : adBoardIdsV){
				boardInfoBuilder.clear();
				try{
					long boardId = Long.parseLong(adBoardId);
					boardInfoBuilder.setBoardId(boardId);
				}catch(NumberFormatException e){
					reporter.incrCounter(Counters.DocToPB.Val_ConvtFail, 1);
					continue;
				}
				
				// Clearing first keeps exactly one board per output; otherwise boards would pile
				// up across iterations.
				transInfoBuilder.clearBoardInfo().addBoardInfo(boardInfoBuilder);
				
				byte[] valBytes =  transInfoBuilder.build().toByteArray();
				valueBuffer.set(valBytes,0,valBytes.length);
				output.collect(keyBuffer, valueBuffer);
			}
			
		}
	}

	@Override
	public int run(String[] args) throws Exception {
		JobConf conf = new JobConf(getConf(), TransInfoToPB.class);
		conf.setJobName("TransInfoToPB");

		// Holds the URI of the protobuf field-map XML.
		String pbxmlconf = conf.get("admidtier.pbconf");
		if(pbxmlconf == null || pbxmlconf.isEmpty()){
			throw new RuntimeException("the argument [admidtier.pbconf] is empty.");
		}
		
		DistributedCache.createSymlink(conf);
		
		// The "#AdMidTierPB.xml" fragment, with createSymlink, exposes the cached file under the
		// name configure opens.
		URI uri = new URI(pbxmlconf+"#"+"AdMidTierPB.xml");
		DistributedCache.addCacheFile(uri, conf);
		
		conf.setMapperClass(TransMapper.class);

		// DocInputFormat supplies the LongWritable and Text records the mapper expects. Input and
		// output paths come from the configuration.
		conf.setInputFormat(DocInputFormat.class);

		conf.setMapOutputKeyClass(BytesWritable.class);
		conf.setMapOutputValueClass(BytesWritable.class);
		
		conf.setOutputKeyClass(BytesWritable.class);
		conf.setOutputValueClass(BytesWritable.class);
		conf.setOutputFormat(SequenceFileOutputFormat.class);

		JobClient.runJob(conf);
		return 0;
	}

	public static void main(String[] args) throws Exception 
	{
		ToolRunner.run(new Configuration(), new TransInfoToPB(), args);
	}

}
