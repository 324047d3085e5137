/*
 * A Hadoop job that collects TransInfo records stored under the key Common.Merge_BoardInfo and
 * folds all records with the same transaction id into one TransInfo. The mapper drops every other
 * key, decodes each value, and re-emits the original bytes keyed by the id found in its base. The
 * reducer decodes each value for one id and merges it into a shared result builder: board infos
 * are combined by board id, dest infos are added only when no matching entry exists, and base and
 * campaign are merged field by field. Each merged record is written to a sequence file under the
 * constant key Common.Merge_DestInfo.
 */
package com.taobao.algo.ecpm.admidtier;

import com.google.protobuf.InvalidProtocolBufferException;
import com.taobao.algo.ecpm.admidtier.common.AdMidTierMessage;
import com.taobao.algo.ecpm.admidtier.common.Common;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@SuppressWarnings("deprecation")
public class MergeDestInfoBoardInfo extends Configured implements Tool 
{
	
	public static class MergeMapper extends MapReduceBase implements 
	Mapper<BytesWritable, BytesWritable, LongWritable, BytesWritable> 
	{
		/**
		 * Reused for every record, so it is cleared before each parse; protobuf mergeFrom merges
		 * into existing fields rather than replacing them.
		 */
		private AdMidTierMessage.TransInfo.Builder transInfoBuilder = AdMidTierMessage.TransInfo.newBuilder();
		
		private LongWritable outKey = new LongWritable();
		@Override
		public void map(BytesWritable key, BytesWritable value,
				OutputCollector<LongWritable, BytesWritable> output,
				Reporter reporter) throws IOException 
		{
			// Records under any other key are skipped without a counter.
			if(!key.equals(Common.Merge_BoardInfo)){
				return ;
			}
			
			if(value == null || value.getLength() == 0){
				return;
			}
			
			try
			{
				// Only the first getLength bytes are valid; the BytesWritable backing array can be
				// longer.
				transInfoBuilder.clear().mergeFrom(value.getBytes(), 0, value.getLength());
			} catch (InvalidProtocolBufferException e)
			{
				reporter.incrCounter(Counters.Merge.TransInfo_FormatError, 1);
				return ;
			}
			
			// Without this check, a record missing an id would be keyed by the field default and
			// grouped with unrelated records.
			if(! transInfoBuilder.hasBase() 
					|| !transInfoBuilder.getBase().hasTransId())
			{
				reporter.incrCounter(Counters.Merge.TransInfo_NotTransInfoId, 1);
				return ;
			}
			
			long transId = transInfoBuilder.getBase().getTransId();
			outKey.set(transId);
			// The undecoded input bytes are forwarded, and the reducer parses them again.
			output.collect(outKey, value);
		}
	}
	
	
	public static class MergeReducer extends MapReduceBase implements 
	Reducer<LongWritable, BytesWritable, BytesWritable, BytesWritable>
	{
		private AdMidTierMessage.TransInfo.Builder resultBuilder =  AdMidTierMessage.TransInfo.newBuilder();
		private AdMidTierMessage.TransInfo.Builder tempBuilder =  AdMidTierMessage.TransInfo.newBuilder();
		private BytesWritable outValue = new BytesWritable();
		
		/**
		 * Folds one decoded record into the result. A record contributes board and dest info only
		 * when it holds exactly one entry of each; base and campaign are merged unconditionally.
		 */
		private void merge(AdMidTierMessage.TransInfo.Builder rstbld,
				AdMidTierMessage.TransInfo.Builder tempbld
				,Reporter reporter )
		{
			//merge board info
			if(tempbld.getBoardInfoCount() == 1 && tempbld.getBoardInfo(0).hasBoardId()){
				long adBoardId =  tempbld.getBoardInfo(0).getBoardId();
				boolean existed = false;
				// Example: the result holds boards 5 and 7. A record with board 7 is merged into
				// the existing entry 7, where set singular fields overwrite and repeated fields
				// are appended. A record with board 9 is appended, giving 5, 7, 9.
				for(int i = 0 ; i < rstbld.getBoardInfoCount() ; ++i){
					if(rstbld.getBoardInfo(i).getBoardId() == adBoardId){
						rstbld.getBoardInfoBuilder(i).mergeFrom(tempbld.getBoardInfo(0));
						existed = true;
						break;
					}
				}//end for
				
				if(!existed){
					rstbld.addBoardInfo(tempbld.getBoardInfo(0));
				}
			}else{
				// Only counted; dest, base and campaign from this record are still merged below.
				reporter.incrCounter(Counters.Merge.TransInfo_NotBoardInfo, 1);
			}
			
			//merge dest info
			if(tempbld.getDestInfoCount() == 1 && tempbld.getDestInfo(0).hasDestType()
					&& tempbld.getDestInfo(0).getFieldValsCount() != 0){
				long destType =  tempbld.getDestInfo(0).getDestType();
				long destVal0 =  tempbld.getDestInfo(0).getFieldVals(0);
				long recmdType = tempbld.getDestInfo(0).getRcmdType();
				boolean existed = false;
				for(int i = 0 ; i < rstbld.getDestInfoCount() ; ++i){
					// Entries match on destType and rcmdType. Only when destType is 8 must the
					// first field value match too. Example: the result has (type 3, rcmd 1, vals
					// [10]) and the record has (3, 1, [20]); this counts as a duplicate and is
					// dropped. With type 8 it would be added. Entries reach the result only when
					// they have at least one field value, so index 0 exists.
					if(rstbld.getDestInfo(i).getDestType() == destType
							&& rstbld.getDestInfo(i).getRcmdType() == recmdType
							&& (  destType == 8 
								? rstbld.getDestInfo(i).getFieldVals(0) == destVal0 
								: true )  )
					{
						existed = true;
						break;
					}
				
				}//end for
				
				if(!existed){
					// An existing matching entry is kept as it is. The first one seen wins, in
					// whatever value order the framework supplies.
					rstbld.addDestInfo(tempbld.getDestInfo(0));
				}
			}else{
				reporter.incrCounter(Counters.Merge.TransInfo_NotDestInfo, 1);
			}
			
			
			
			//merge base
			rstbld.mergeBase(tempbld.getBase());
			
			//merge campaign
			rstbld.mergeCampInfo(tempbld.getCampInfo());

		}


		@Override
		public void reduce(LongWritable key, Iterator<BytesWritable> values,
				OutputCollector<BytesWritable, BytesWritable> output,
				Reporter reporter) throws IOException {
		
			// The builder is shared across reduce calls, so it is cleared for each transaction id.
			resultBuilder.clear();
			while(values.hasNext()){
				BytesWritable val = values.next();
				//decode the tempbld
				try
				{
					tempBuilder.clear().mergeFrom(val.getBytes(), 0, val.getLength());
				} catch (InvalidProtocolBufferException e1)
				{
					reporter.incrCounter(Counters.Merge.TransInfo_FormatError, 1);
					// An undecodable value is skipped; the remaining values for this id are still
					// merged.
					continue; //continue on while
				}
			
				this.merge(resultBuilder, tempBuilder,reporter);
			
			}//end while
			
			
			//output
			byte[] outbytes = resultBuilder.build().toByteArray();
			outValue.set(outbytes, 0, outbytes.length);
			// The output key is the same constant for every id, so the transaction id survives
			// only inside the value's base.
			output.collect(Common.Merge_DestInfo, outValue);
		}
		
	}

	
	@Override
	public int run(String[] args) throws Exception {
		// The args array is not read, and no input or output paths are set here; they must already
		// be in the configuration that ToolRunner built from the command line.
		JobConf conf = new JobConf(getConf(), MergeDestInfoBoardInfo.class);
		conf.setJobName("MergeDestInfoBoardInfo");

		conf.setInputFormat(SequenceFileInputFormat.class);
		conf.setOutputFormat(SequenceFileOutputFormat.class);

		conf.setMapperClass(MergeMapper.class);
		conf.setReducerClass(MergeReducer.class);
		
		conf.setMapOutputKeyClass(LongWritable.class);
		conf.setMapOutputValueClass(BytesWritable.class);
		
		conf.setOutputKeyClass(BytesWritable.class);
		conf.setOutputValueClass(BytesWritable.class);

		// runJob blocks until the job finishes and throws IOException if it fails, so 0 is
		// returned only after success.
		JobClient.runJob(conf);
		return 0;
	}

	public static void main(String[] args) throws Exception 
	{
		ToolRunner.run(new Configuration(), new MergeDestInfoBoardInfo(), args);
	}

}
