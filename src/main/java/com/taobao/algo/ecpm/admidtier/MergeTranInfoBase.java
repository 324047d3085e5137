/*
 * A reduce-side join, keyed by transaction id, of TransInfoBase records (key
 * Common.TransInfoBase_KEY) with TransInfo records (key Common.Merge_CampInfo). It reads one or
 * more sequence-file inputs listed in the admidtier.merge.input property. The mapper prefixes each
 * value with a one-byte tag and emits it under a SecondarySortTool.KeyPair of (transId, tag). The
 * partitioner and comparators configured in run decide which pairs meet in one reduce call and in
 * what order. In the reducer, a decoded base replaces the base of each TransInfo that follows it
 * within the group, and every TransInfo is written under Common.Merge_TranInfoBase.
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

/**
 * 
 *   该 Job 把 input 数据集中的 transInfo 和 transInfoBase 合并到一个数据集
 * 使用的MultipleInput的方式
 *
 */
@SuppressWarnings("deprecation")
public class MergeTranInfoBase extends Configured implements Tool {
	/**
	 * Each tag goes into both the key and the first byte of the value; the reducer reads only the
	 * value byte.
	 */
	private static final byte Base_Tag = 0x01;
	private static final byte TransInfo_Tag = 0x02;
	
	public static class MergeMapper extends MapReduceBase implements Mapper<BytesWritable, BytesWritable,SecondarySortTool.KeyPair,BytesWritable>
	{
		private AdMidTierMessage.TransInfoBase.Builder baseBuilder = AdMidTierMessage.TransInfoBase.newBuilder();
		private AdMidTierMessage.TransInfo.Builder transInfoBuilder = AdMidTierMessage.TransInfo.newBuilder();
		private SecondarySortTool.KeyPair outKey = new SecondarySortTool.KeyPair();
		private BytesWritable outValue = new BytesWritable();
		
		/**
		 * Example: tag 0x02 with a valid 3-byte value [a, b, c] yields [0x02, a, b, c]. Only
		 * getLength bytes are copied, not the whole backing array.
		 */
		private byte[] makeValueWithTag(byte tag,BytesWritable value)
		{
			byte[] bval = value.getBytes();
			byte[] bret = new byte[1 + value.getLength() ];
			bret[0] = (byte)(tag & 0xff);
			System.arraycopy(bval, 0, bret, 1, value.getLength());
			return bret;
		}
		
		private void outputWithTag(long transId, byte tag , BytesWritable value ,
				OutputCollector<SecondarySortTool.KeyPair,BytesWritable> output)
		throws IOException
		{
			// outKey and outValue are reused across records; collect serializes them before the
			// next call.
			outKey.set(transId, tag);
			byte[] bval = this.makeValueWithTag(tag, value);
			outValue.set(bval, 0, bval.length);
			output.collect(outKey, outValue);
		}
		
		@Override
		public void map(BytesWritable key, BytesWritable value,
				OutputCollector<SecondarySortTool.KeyPair, BytesWritable> output,
				Reporter reporter) throws IOException 
		{
			if(value == null || value.getLength() == 0){
				return ;
			}
			
			long transId = 0;
			// The input key alone picks the parser, so every input path can share this mapper. Any
			// other key is counted as Key_UnExpected and dropped.
			if(key.equals(Common.TransInfoBase_KEY)){ //this is TranInfoBase
				try
				{
					baseBuilder.clear().mergeFrom(value.getBytes(),0, value.getLength());
				} catch (InvalidProtocolBufferException e)
				{
					reporter.incrCounter(Counters.Merge.Base_FormatError, 1);
					return;
				}
				// A base without a transId is counted under the same Base_FormatError counter as a
				// parse failure.
				if(! baseBuilder.hasTransId()){
					reporter.incrCounter(Counters.Merge.Base_FormatError, 1);
					return ;
				}
				transId = baseBuilder.getTransId();
				this.outputWithTag(transId, MergeTranInfoBase.Base_Tag, value, output);
			}else if(key.equals(Common.Merge_CampInfo)){ //this is transInfo
				try
				{
					transInfoBuilder.clear().mergeFrom(value.getBytes(),0, value.getLength());
				} catch (InvalidProtocolBufferException e)
				{
					reporter.incrCounter(Counters.Merge.TransInfo_FormatError, 1);
					return ;
				}
				// Only the presence of a base is checked. If the base lacks transId, getTransId
				// returns the field default.
				if(! transInfoBuilder.hasBase()){
					reporter.incrCounter(Counters.Merge.TransInfo_FormatError, 1);
					return;
				}
				transId = transInfoBuilder.getBase().getTransId();
				this.outputWithTag(transId, MergeTranInfoBase.TransInfo_Tag, value, output);
			}else{ 
				reporter.incrCounter(Counters.Merge.Key_UnExpected, 1);
				return;
			}
			
		}
		
	}
	
	public static class MergeReducer extends MapReduceBase implements Reducer<SecondarySortTool.KeyPair, BytesWritable, 
	BytesWritable, BytesWritable>{
		
		private AdMidTierMessage.TransInfoBase.Builder baseBuilder = AdMidTierMessage.TransInfoBase.newBuilder();
		private AdMidTierMessage.TransInfo.Builder transInfoBuilder = AdMidTierMessage.TransInfo.newBuilder();
		private BytesWritable outValue = new BytesWritable();
		/**
		 * Each value carries its tag at byte 0, because the mapper always prepends one.
		 */
		private byte getTag(BytesWritable value)
		{
			byte[] bval = value.getBytes();
			return bval[0];
		}
		
		private void outputTranInfo(AdMidTierMessage.TransInfo.Builder builder,
				OutputCollector<BytesWritable,BytesWritable> output) 
		throws IOException
		{
			byte[] transbyte = builder.build().toByteArray();
			outValue.set(transbyte, 0, transbyte.length);
			// All output uses one constant key; the transaction id is carried in the value's base.
			output.collect(Common.Merge_TranInfoBase, outValue);
		}

		@Override
		public void reduce(SecondarySortTool.KeyPair key, Iterator<BytesWritable> values,
				OutputCollector<BytesWritable, BytesWritable> output, Reporter reporter)
			throws IOException 
		{
			
			BytesWritable val = null;
			
			boolean hasBase = false;
			// The builders are instance fields reused across groups, so they start empty for each
			// transaction id.
			baseBuilder.clear();
			transInfoBuilder.clear();
			
			while(values.hasNext()){
				val = values.next();
				
				byte tag = this.getTag(val);
				if(tag == MergeTranInfoBase.Base_Tag){
					try
					{
						// Offset 1 skips the tag. The builder is not cleared here, so several base
						// values in one group are merged into one, with later set fields
						// overwriting earlier ones.
						baseBuilder.mergeFrom(val.getBytes(),1, val.getLength()-1 );
						hasBase = true;
					} catch (InvalidProtocolBufferException e)
					{
						// After a bad base, TransInfo values that follow get no joined base, even
						// if an earlier base in the group decoded.
						baseBuilder.clear();
						hasBase = false;
						reporter.incrCounter(Counters.Merge.Base_FormatError, 1);
					}
				}else if(tag == MergeTranInfoBase.TransInfo_Tag){
					
					try
					{
						// One output per TransInfo value, written as soon as it is read. A
						// TransInfo read before any base, or in a group with no base, keeps its
						// own base unchanged.
						transInfoBuilder.clear().mergeFrom(val.getBytes(),1, val.getLength()-1);
						if(hasBase){
							transInfoBuilder.setBase(baseBuilder);
						}
						this.outputTranInfo(transInfoBuilder,output);
					} catch (InvalidProtocolBufferException e)
					{						
						reporter.incrCounter(Counters.Merge.TransInfo_FormatError, 1);
					}
				}else{
					reporter.incrCounter(Counters.Merge.Val_unExpected, 1);
				}

			}
			
			// Counted once for a group with no decodable base, yet that group's TransInfo values
			// were still written. A group holding only base values produces no output.
			if(!hasBase){
				reporter.incrCounter(Counters.Merge.Key_UnJoined, 1);
			}
		}
		
	}

	@Override
	public int run(String[] args) throws Exception {
		JobConf conf = new JobConf(getConf(), MergeTranInfoBase.class);
		conf.setJobName("MergeTranInfoBase");

		//by this argument , you can define multipleInput
		String inputPath = conf.get("admidtier.merge.input");
		// The value is a comma-separated list of paths. Empty pieces, for example from ",," or a
		// trailing comma, are kept by split(-1) and then skipped. A missing or empty property
		// aborts before the job is submitted.
		if(inputPath != null && !inputPath.isEmpty()){
			String[] inputs = inputPath.split(",", -1);
			for(String input : inputs){
				if(!input.isEmpty())
					MultipleInputs.addInputPath(conf, new Path(input), SequenceFileInputFormat.class, MergeMapper.class);
			}
		}else {
			throw new RuntimeException("the argument [admidtier.merge.input] is empty.");
		}

		conf.setReducerClass(MergeReducer.class);
		conf.setMapOutputKeyClass(SecondarySortTool.KeyPair.class);
		conf.setMapOutputValueClass(BytesWritable.class);

		conf.setOutputKeyClass(BytesWritable.class);
		conf.setOutputValueClass(BytesWritable.class);
		// No output path is set here; it must come from the configuration.
		conf.setOutputFormat(SequenceFileOutputFormat.class);
		//second sort
		conf.setPartitionerClass(SecondarySortTool.FirstKeyPartitioner.class);
		// These SecondarySortTool classes decide which KeyPairs share a reduce call and in what
		// order values arrive. The join applies a base only to TransInfo values that come after
		// it.
		conf.setOutputValueGroupingComparator(SecondarySortTool.FirstKeyGroupingComparator.class);
		conf.setOutputKeyComparatorClass(SecondarySortTool.FirstKeyComparator.class);

		JobClient.runJob(conf);
		return 0;
	}
	
	public static void main(String[] args) throws Exception
	{
		ToolRunner.run(new Configuration(), new MergeTranInfoBase(), args);
	}

}
