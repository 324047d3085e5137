package com.taobao.algo.ecpm.admidtier.common;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.taobao.algo.ecpm.admidtier.Counters;

import java.util.Map;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.Reporter;

public class Common 
{
	// ConvtDocToPB writes each record under the bytes of its message name
	public static final BytesWritable BoardInfo_KEY = new BytesWritable("BoardInfo".getBytes());
	public static final BytesWritable CampInfo_KEY = new BytesWritable("CampInfo".getBytes());
	public static final BytesWritable TransInfoBase_KEY = new BytesWritable("TransInfoBase".getBytes());
	public static final BytesWritable TransInfo_KEY = new BytesWritable("TransInfo".getBytes());
	// output keys of the merges, in pipeline order
	public static final BytesWritable Merge_BoardInfo = new BytesWritable("Merge_BoardInfo".getBytes());
	public static final BytesWritable Merge_DestInfo = new BytesWritable("Merge_DestInfo".getBytes());
	public static final BytesWritable Merge_CampInfo = new BytesWritable("Merge_CampInfo".getBytes());
	public static final BytesWritable Merge_TranInfoBase = new BytesWritable("Merge_TranInfoBase".getBytes());

	// sets each pb field of docPbKeyMap (doc key -> pb field name) from the record's value for its doc key;
	// a repeated field takes a comma-separated list. Returns non-zero when a value does not convert.
	public static int setBuilderField(Message.Builder builder, Map<String, String> docPbKeyMap, 
			Map<String, String> record, Reporter reporter)
	{
		for(Map.Entry<String, String> entry:docPbKeyMap.entrySet())
		{
			// A doc key missing from the record is counted and skipped, and its field stays unset.
			String value = record.get(entry.getKey());
			if(value == null)
			{
				reporter.incrCounter(Counters.DocToPB.Key_NotFound, 1);
				continue;
			}
			FieldDescriptor field = builder.getDescriptorForType().findFieldByName(entry.getValue());
			try
			{
				if(field.isRepeated())
				{
					// Limit -1 keeps trailing empty items. For example, "7,,9" gives "7", "", "9",
					// and the empty item is counted and skipped.
					for(String val:value.split(",", -1))
					{
						if(val.isEmpty())
						{
							reporter.incrCounter(Counters.DocToPB.RepVal_IsNull, 1);
							continue;
						}
						builder.addRepeatedField(field, convert(field, val));
					}
				}else
				{
					builder.setField(field, convert(field, value));
				}
			}catch(IllegalArgumentException e)
			{
				reporter.incrCounter(Counters.DocToPB.Val_ConvtFail, 1);
				return 1;
			}
		}
		return 0;
	}

	private static Object convert(FieldDescriptor field, String value)
	{
		switch(field.getJavaType())
		{
		case INT:
			// A value out of range fails here too; for example, "3000000000" fails for an INT
			// field.
			return Integer.valueOf(value);
		case LONG:
			return Long.valueOf(value);
		case FLOAT:
			return Float.valueOf(value);
		case DOUBLE:
			return Double.valueOf(value);
		case BOOLEAN:
			// This never fails: anything but "true" (any case) becomes false.
			return Boolean.valueOf(value);
		default:
			return value;
		}
	}
}
