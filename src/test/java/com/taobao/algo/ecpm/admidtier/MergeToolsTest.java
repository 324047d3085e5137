/*
 * Exercises the four merge tools in local mode. Each runs on SequenceFiles of prebuilt protobuf
 * records keyed the way the previous stage writes them, and the test checks the TransInfo records
 * that come out. The joined side carries MARK, so seeing it in a result shows that the joined
 * record, not the TransInfo's own copy, landed in that field.
 */
package com.taobao.algo.ecpm.admidtier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.UnknownFieldSet;
import com.taobao.algo.ecpm.admidtier.common.AdMidTierMessage.BoardInfo;
import com.taobao.algo.ecpm.admidtier.common.AdMidTierMessage.CampInfo;
import com.taobao.algo.ecpm.admidtier.common.AdMidTierMessage.DestInfo;
import com.taobao.algo.ecpm.admidtier.common.AdMidTierMessage.TransInfo;
import com.taobao.algo.ecpm.admidtier.common.AdMidTierMessage.TransInfoBase;
import com.taobao.algo.ecpm.admidtier.common.Common;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// the TransInfo records are written before the records they join with: the join rests on the tag order
public class MergeToolsTest extends LocalJobTest
{
	// data of the joined side that the TransInfo side lacks (a field beyond this schema), printed "100: 7"
	private static final UnknownFieldSet MARK = UnknownFieldSet.newBuilder()
			.addField(100, UnknownFieldSet.Field.newBuilder().addVarint(7).build()).build();

	/**
	 * Builds a TransInfo with one board, one fixed destInfo and the given campaign, which is the
	 * shape each merge stage takes in.
	 */
	private static TransInfo trans(long transId, long boardId, long campaignId)
	{
		return TransInfo.newBuilder().setBase(TransInfoBase.newBuilder().setTransId(transId))
				.addBoardInfo(BoardInfo.newBuilder().setBoardId(boardId))
				.addDestInfo(DestInfo.newBuilder().setDestType(8).addFieldVals(7).setRcmdType(1))
				.setCampInfo(CampInfo.newBuilder().setCampaignId(campaignId)).build();
	}

	/**
	 * Expected short debug text of a trans record under key. Board and camp are inserted as-is so
	 * a caller can append MARK's "100: 7" to them.
	 */
	private static String show(String key, long transId, String board, String camp)
	{
		return key + " => base { transId: " + transId + " } boardInfo { boardId: " + board
				+ " } destInfo { destType: 8 fieldVals: 7 rcmdType: 1 } campInfo { campaignId: " + camp + " }";
	}

	@Test
	public void mergeBoardInfoJoinsTheBoardAndPassesAnUnjoinedOne() throws Exception
	{
		String input = writeRecords("in", Common.TransInfo_KEY, trans(1001, 11, 501), Common.TransInfo_KEY, trans(1001, 12, 501),
				Common.BoardInfo_KEY, BoardInfo.newBuilder().setBoardId(11).setUnknownFields(MARK).build());
		run(new MergeBoardInfo(), "admidtier.merge.input=" + input, "mapred.output.dir=" + path("out"));
		// Board 11 has a BoardInfo record and takes its MARK, while board 12 has none and passes
		// through unchanged.
		assertEquals(Arrays.asList(show("Merge_BoardInfo", 1001, "11 100: 7", "501"), show("Merge_BoardInfo", 1001, "12", "501")),
				read("out", TransInfo.parser()));
	}

	@Test
	public void mergeDestInfoBoardInfoFoldsTheBoardsOfATrans() throws Exception
	{
		// Two records of trans 1001, one per board, to be folded into one.
		String input = writeRecords("in", Common.Merge_BoardInfo, trans(1001, 11, 501), Common.Merge_BoardInfo, trans(1001, 12, 501));
		run(new MergeDestInfoBoardInfo(), "mapred.input.dir=" + input, "mapred.output.dir=" + path("out"));
		List<String> out = read("out", TransInfo.parser());
		assertEquals(1, out.size());
		String folded = out.get(0);
		// The check does not fix the board order inside the fold, only that both boards appear.
		assertTrue(folded, folded.startsWith("Merge_DestInfo => base { transId: 1001 }")
				&& folded.contains("boardInfo { boardId: 11 }") && folded.contains("boardInfo { boardId: 12 }"));
		// Both inputs carry the same destInfo, yet the folded record holds exactly one.
		assertEquals(folded, 1, folded.split("destInfo \\{").length - 1);
	}

	@Test
	public void mergeCampInfoSetsTheCampaign() throws Exception
	{
		String trans = writeRecords("trans", Common.Merge_DestInfo, trans(1001, 11, 501));
		// Campaign 501 matches the trans record's campaignId.
		String camps = writeRecords("camps", Common.CampInfo_KEY, CampInfo.newBuilder().setCampaignId(501).setUnknownFields(MARK).build());
		// Both inputs are passed as one comma-separated list.
		run(new MergeCampInfo(), "admidtier.merge.input=" + trans + "," + camps, "mapred.output.dir=" + path("out"));
		assertEquals(Arrays.asList(show("Merge_CampInfo", 1001, "11", "501 100: 7")), read("out", TransInfo.parser()));
	}

	@Test
	public void mergeTranInfoBaseSetsTheBase() throws Exception
	{
		String trans = writeRecords("trans", Common.Merge_CampInfo, trans(1001, 11, 501));
		String bases = writeRecords("bases", Common.TransInfoBase_KEY, TransInfoBase.newBuilder().setTransId(1001).setUnknownFields(MARK).build());
		run(new MergeTranInfoBase(), "admidtier.merge.input=" + trans + "," + bases, "mapred.output.dir=" + path("out"));
		// MARK appears inside base, right after transId.
		assertEquals(Arrays.asList(show("Merge_TranInfoBase", 1001, "11", "501").replace("1001 }", "1001 100: 7 }")),
				read("out", TransInfo.parser()));
	}
}
