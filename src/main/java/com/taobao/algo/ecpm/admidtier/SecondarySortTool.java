package com.taobao.algo.ecpm.admidtier;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Partitioner;

// secondary sort of the merges: the records of one id meet in one reduce call, ordered by their source tag
public class SecondarySortTool 
{
	/**
	 * Sort key: id first, then tag. Serialized as 9 bytes, the long and then the byte.
	 */
	public static class KeyPair implements WritableComparable<KeyPair>
	{
		private long id;
		private byte tag;

		public void set(long id, byte tag)
		{
			this.id = id;
			this.tag = tag;
		}

		public void write(DataOutput out) throws IOException 
		{
			out.writeLong(id);
			out.writeByte(tag);
		}

		public void readFields(DataInput in) throws IOException 
		{
			id = in.readLong();
			tag = in.readByte();
		}

		public int compareTo(KeyPair other) 
		{
			int cmp = Long.compare(id, other.id);
			// Tags compare as signed bytes, so a negative tag sorts before 0.
			return cmp != 0 ? cmp : Byte.compare(tag, other.tag);
		}
	}

	// by id only, so all records of one id meet in one reducer
	public static class FirstKeyPartitioner implements Partitioner<KeyPair, BytesWritable>
	{
		public void configure(JobConf job) 
		{
		}

		public int getPartition(KeyPair key, BytesWritable value, int numPartitions) 
		{
			// The mask clears the sign bit, so a negative hash still lands in [0, numPartitions).
			return (Long.hashCode(key.id) & Integer.MAX_VALUE) % numPartitions;
		}
	}

	// by id only: one reduce call per id
	public static class FirstKeyGroupingComparator extends WritableComparator
	{
		public FirstKeyGroupingComparator()
		{
			// With true, the comparator creates KeyPair instances to deserialize raw keys into, so
			// the casts below hold.
			super(KeyPair.class, true);
		}

		@SuppressWarnings("rawtypes")
		public int compare(WritableComparable a, WritableComparable b) 
		{
			return Long.compare(((KeyPair)a).id, ((KeyPair)b).id);
		}
	}

	// id, then tag
	public static class FirstKeyComparator extends WritableComparator
	{
		/**
		 * compare is not overridden, so sorting falls back to KeyPair.compareTo, which orders by
		 * id and then tag.
		 */
		public FirstKeyComparator()
		{
			super(KeyPair.class, true);
		}
	}
}
