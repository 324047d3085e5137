/*
 * Tests setBuilderField against a DestInfo builder. It uses a map-backed Reporter that sums enum
 * counter increments, so the tests can assert how often each DocToPB counter was raised.
 */
package com.taobao.algo.ecpm.admidtier.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.taobao.algo.ecpm.admidtier.Counters;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Test;

public class CommonTest 
{
	private final Map<Enum<?>, Long> counts = new HashMap<Enum<?>, Long>();
	private final Reporter reporter = new Reporter()
	{
		// Only enum counters are recorded, and every other Reporter call does nothing or returns
		// null.
		public void incrCounter(Enum<?> key, long amount) { counts.merge(key, amount, Long::sum); }
		public void incrCounter(String group, String counter, long amount) {}
		public org.apache.hadoop.mapred.Counters.Counter getCounter(Enum<?> name) { return null; }
		public org.apache.hadoop.mapred.Counters.Counter getCounter(String group, String name) { return null; }
		public InputSplit getInputSplit() { return null; }
		public float getProgress() { return 0; }
		public void setStatus(String status) {}
		public void progress() {}
	};

	private static Map<String, String> map(String... keyValues)
	{
		Map<String, String> map = new HashMap<String, String>();
		for(int i = 0; i < keyValues.length; i += 2)
		{
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	private final Map<String, String> destMap = map("type", "destType", "vals", "fieldVals", "rcmd", "rcmdType");

	@Test
	public void convertsScalarAndRepeatedValuesAndSkipsMissingOnes()
	{
		AdMidTierMessage.DestInfo.Builder builder = AdMidTierMessage.DestInfo.newBuilder();
		// The empty item between the commas of 7,,9 is skipped and counted, rcmd is absent and
		// counted as not found, and other is ignored because no mapping names it.
		assertEquals(0, Common.setBuilderField(builder, destMap, map("type", "8", "vals", "7,,9", "other", "x"), reporter));
		assertEquals(8, builder.getDestType());
		assertEquals(Arrays.asList(7L, 9L), builder.getFieldValsList());
		assertFalse(builder.hasRcmdType());
		assertEquals(Long.valueOf(1), counts.get(Counters.DocToPB.Key_NotFound));
		assertEquals(Long.valueOf(1), counts.get(Counters.DocToPB.RepVal_IsNull));
	}

	@Test
	public void failsOnValueThatDoesNotConvert()
	{
		// One record fails on a scalar value and the other on an item of a repeated field; each
		// returns 1 and adds one conversion failure.
		for(String[] record : new String[][] {{"type", "x8", "vals", "1", "rcmd", "1"}, {"type", "8", "vals", "1,x", "rcmd", "1"}})
		{
			assertEquals(1, Common.setBuilderField(AdMidTierMessage.DestInfo.newBuilder(), destMap, map(record), reporter));
		}
		// JUnit builds a new CommonTest for each test, so counts start empty here and 2 comes from
		// exactly these two records.
		assertEquals(Long.valueOf(2), counts.get(Counters.DocToPB.Val_ConvtFail));
	}
}
