/*
 * Joins trans-info records that already carry a campaign reference with campaign-info records on
 * campaign id, as a reduce-side join. The mapper accepts campaign infos under Common.CampInfo_KEY
 * and trans infos under Common.Merge_DestInfo, and emits a KeyPair of (campaign id, source tag)
 * with the value prefixed by that tag byte. The reducer sets the full campaign info into every
 * trans info that follows it in the group and writes the results under Common.Merge_CampInfo. Job
 * wiring in run uses the same SecondarySortTool classes as the board-info join.
 */
package com.taobao.algo.ecpm.admidtier;

import com.google.protobuf.InvalidProtocolBufferException;
import com.taobao.algo.ecpm.admidtier.common.AdMidTierMessage;
import com.taobao.algo.ecpm.admidtier.common.Common;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.SequenceFileOutputFormat;
import org.apache.hadoop.mapred.lib.MultipleInputs;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MergeCampInfo extends Configured implements Tool 
{
  
    /**
     * The campaign-info tag is lower than the trans-info tag. The reducer attaches campaign info
     * only to trans infos that come after it in a group.
     */
    private  static final byte CampInfo_Tag = 0x01;
    private  static final byte TransInfo_Tag = 0x02; 
	public static class MergeMapper extends MapReduceBase implements 
		Mapper<BytesWritable, BytesWritable, SecondarySortTool.KeyPair, BytesWritable>
	{

        /**
         * These builders are shared by all map calls and cleared before each parse. They only
         * check records and read ids; the raw input bytes are what get emitted.
         */
        private AdMidTierMessage.CampInfo.Builder  campInfoBuilder = AdMidTierMessage.CampInfo.newBuilder();
        private AdMidTierMessage.TransInfo.Builder  transInfoBuilder = AdMidTierMessage.TransInfo.newBuilder();
        private SecondarySortTool.KeyPair outKey = new SecondarySortTool.KeyPair();
        private BytesWritable outValue = new BytesWritable();
        
        // prefixes the value with a one-byte source tag
        private byte[] makeValueWithTag(byte tag,BytesWritable value)
        {
        
        	// Only the first getLength() bytes of the backing array are copied. For example, a
        	// 10-byte value becomes 11 bytes: the tag followed by the 10 original bytes.
        	byte[] bval = value.getBytes();
        	byte[] bret = new byte[1 + value.getLength()];
        	bret[0] = (byte)(tag & 0xFF);
        	System.arraycopy(bval, 0, bret, 1, value.getLength());
        	return bret;       	
        }
        
        private void outputWithTag(long campId, byte tag, 
        	BytesWritable value, OutputCollector<SecondarySortTool.KeyPair, BytesWritable> output) throws IOException
        {
        	// The tag in the key orders records within one campaign id, and the tag in the value
        	// lets the reducer tell which source each record came from.
        	outKey.set(campId, tag);
        	byte[] bval = makeValueWithTag(tag, value);
        	outValue.set(bval, 0, bval.length);
        	output.collect(outKey, outValue);
        }
        
		@Override
		public void map(BytesWritable key, BytesWritable value,
				OutputCollector<SecondarySortTool.KeyPair, BytesWritable> output, Reporter reporter)
				throws IOException 
		{
			// Empty values are dropped silently, without incrementing any counter.
			if(value == null || value.getLength() == 0)
			{
				return;
			}
		
			if(key.equals(Common.CampInfo_KEY))
			{	
				try
				{
					campInfoBuilder.clear().mergeFrom(value.getBytes(), 0, value.getLength());
				}catch(InvalidProtocolBufferException e)
				{
					reporter.incrCounter(Counters.Merge.CampInfo_FormatError, 1);
					return;					
				}
				// A campaign info without a campaign id has nothing to join on, so it is counted
				// and dropped.
				if(!campInfoBuilder.hasCampaignId())
				{
					reporter.incrCounter(Counters.Merge.CampInfo_FormatError, 1);
					return;						
				}	
				long campId = campInfoBuilder.getCampaignId();
				outputWithTag(campId, CampInfo_Tag, value, output);				
			}else if(key.equals(Common.Merge_DestInfo))
			{
				try
				{
					transInfoBuilder.clear().mergeFrom(value.getBytes(), 0, value.getLength());
				}catch(InvalidProtocolBufferException e)
				{
					reporter.incrCounter(Counters.Merge.TransInfo_FormatError, 1);
					return;					
				}
				// The join id comes from the embedded campaign info. A trans info without one is
				// counted under TransInfo_NotCampInfo and dropped.
				if(!transInfoBuilder.hasCampInfo())
				{
					reporter.incrCounter(Counters.Merge.TransInfo_NotCampInfo, 1);
					return;	
				}
				long campId = transInfoBuilder.getCampInfo().getCampaignId();
				outputWithTag(campId, TransInfo_Tag, value, output);		
			}
			else
			{
				reporter.incrCounter(Counters.Merge.Key_UnExpected, 1);
				return;
			}	
		}	
	}
	
	
	public static class MergeReducer extends MapReduceBase implements
		Reducer<SecondarySortTool.KeyPair, BytesWritable, BytesWritable, BytesWritable>
	{
        private AdMidTierMessage.CampInfo.Builder  campInfoBuilder = AdMidTierMessage.CampInfo.newBuilder();
        private AdMidTierMessage.TransInfo.Builder  transInfoBuilder = AdMidTierMessage.TransInfo.newBuilder();
    	private BytesWritable outValue = new BytesWritable();
    	
    	
    	/**
    	 * Byte 0 is always the tag written by makeValueWithTag, and the mapper never emits an
    	 * empty value, so this index exists.
    	 */
    	private byte getTag(BytesWritable value)
    	{
    		byte[] bval = value.getBytes();
    		return bval[0];
    	}
    	
    	private void outputTranInfo(AdMidTierMessage.TransInfo.Builder builder, 
    		OutputCollector<BytesWritable, BytesWritable> output) throws IOException
    	{
    		// If the message type has required fields left unset, build() throws an unchecked
    		// exception, and the catch blocks in reduce do not handle it.
    		byte[] transbyte = builder.build().toByteArray();
    		outValue.set(transbyte, 0, transbyte.length);
			// Every joined record is written under the same constant key.
			output.collect(Common.Merge_CampInfo, outValue);
    	}
    	
		@Override
		public void reduce(SecondarySortTool.KeyPair key, Iterator<BytesWritable> values,
				OutputCollector<BytesWritable, BytesWritable> output, Reporter reporter)
				throws IOException 
		{	
			BytesWritable val = null;
			boolean hasCampInfo = false;
			// The builders are shared across reduce calls, so they are cleared here; otherwise a
			// previous campaign's info could attach to this group.
			campInfoBuilder.clear();
			transInfoBuilder.clear();
			// values arrive sorted by tag, so the campaign info precedes the trans infos
			while(values.hasNext())
			{
				val = values.next();
				byte tag = getTag(val);
				if(tag == CampInfo_Tag)
				{
					try
					{
						// Offset 1 and length minus 1 skip the tag byte. Because mergeFrom adds to
						// the builder's current contents, a second campaign info with the same id
						// merges into the first.
						campInfoBuilder.mergeFrom(val.getBytes(), 1, val.getLength() - 1);
						hasCampInfo = true;
					}catch(InvalidProtocolBufferException e)
					{
						// After a malformed campaign info, the trans infos that follow in the
						// group are written without it.
						campInfoBuilder.clear();
						hasCampInfo = false;
						reporter.incrCounter(Counters.Merge.CampInfo_FormatError, 1);
						continue;
					}
				}else if(tag == TransInfo_Tag)
				{
					try
					{
						// The trans-info builder is cleared before each parse so that every output
						// starts from its own record only.
						transInfoBuilder.clear().mergeFrom(val.getBytes(), 1, val.getLength() - 1);
						if(hasCampInfo)
						{
							// setCampInfo replaces the partial campaign info the mapper read the
							// id from with the full record. For example, for campaign 5 with
							// values [01|C5, 02|T1], T1 is written carrying C5. A trans info with
							// no valid campaign info before it is still written, unchanged.
							transInfoBuilder.setCampInfo(campInfoBuilder);
						}
						outputTranInfo(transInfoBuilder, output);
					}catch(InvalidProtocolBufferException e)
					{
						reporter.incrCounter(Counters.Merge.TransInfo_FormatError, 1);
						continue;
					}	
				}else
				{
					reporter.incrCounter(Counters.Merge.Val_unExpected, 1);
					
				}
				
			}
			// This counts campaign ids, not trans infos, that had no valid campaign info. A
			// campaign info with no trans infos produces no output and is not counted.
			if(!hasCampInfo)
			{
				reporter.incrCounter(Counters.Merge.Key_UnJoined, 1);
			}
			
		}		
	}
    public int run(String[] args) throws Exception 
    {
        JobConf conf = new JobConf(getConf(), MergeCampInfo.class);
        conf.setJobName("MergeCampInfo");
        String inputPath = conf.get("admidtier.merge.input");
        if(inputPath == null || inputPath.isEmpty())
        {
        	throw new RuntimeException("the argument [admidtier.merge.input] is empty."); 
        }
		
        String[] inputs = inputPath.split(",", -1);
		for(String input:inputs)
		{
			if(!input.isEmpty())
			{
				MultipleInputs.addInputPath(conf, new Path(input), SequenceFileInputFormat.class,  MergeMapper.class);
			}
		}      
        
        conf.setReducerClass(MergeReducer.class);

        conf.setMapOutputKeyClass(SecondarySortTool.KeyPair.class);
        conf.setMapOutputValueClass(BytesWritable.class);
        conf.setOutputKeyClass(BytesWritable.class);
        conf.setOutputValueClass(BytesWritable.class);
        conf.setOutputFormat(SequenceFileOutputFormat.class);    
        // These three settings decide which reducer and which reduce call each KeyPair goes to,
        // and the order of values within the call. The reducer's join depends on campaign info
        // coming before that campaign's trans infos.
        conf.setPartitionerClass(SecondarySortTool.FirstKeyPartitioner.class);
        conf.setOutputValueGroupingComparator(SecondarySortTool.FirstKeyGroupingComparator.class);
        conf.setOutputKeyComparatorClass(SecondarySortTool.FirstKeyComparator.class); 
        JobClient.runJob(conf);
        return 0;
    }
	
	public static void main(String[] args) throws Exception
	{
	   ToolRunner.run(new Configuration(), new MergeCampInfo(), args);
	}
	
	
}
