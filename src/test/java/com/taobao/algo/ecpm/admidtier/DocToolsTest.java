/*
 * Runs the two doc-to-protobuf tools end to end in local mode on small doc files and compares
 * their sorted output records, using the conf's BoardInfo and TransInfo mappings.
 */
package com.taobao.algo.ecpm.admidtier;

import static org.junit.Assert.assertEquals;

import com.taobao.algo.ecpm.admidtier.common.AdMidTierMessage;

import java.util.Arrays;

import org.junit.Test;

public class DocToolsTest extends LocalJobTest
{
	@Test
	public void convtDocToPBWritesOneMessagePerDocAndDropsABadOne() throws Exception
	{
		// The middle doc's boardId does not convert to a number, so its message is left out of the
		// output.
		writeDocs("boards/part", "<doc>\n<boardId>11</boardId>\n</doc>\n<doc>\n<boardId>x</boardId>\n</doc>\n"
				+ "<doc>\n<boardId>12</boardId>\n</doc>\n");
		run(new ConvtDocToPB(), "admidtier.pbmsg=BoardInfo", "admidtier.pbconf=" + PBCONF,
				"admidtier.inputfiles=" + path("boards"), "mapred.output.dir=" + path("out"));
		assertEquals(Arrays.asList("BoardInfo => boardId: 11", "BoardInfo => boardId: 12"),
				read("out", AdMidTierMessage.BoardInfo.parser()));
	}

	@Test
	public void transInfoToPBWritesOneTransInfoPerBoardWithOnlyItsOwnDocsIds() throws Exception
	{
		// The second doc has no transId or campaignId, so its base and campInfo come out empty.
		writeDocs("trans", "<doc>\n<transId>1001</transId>\n<campaignId>501</campaignId>\n<adBoardIds>11,12</adBoardIds>\n"
				+ "<destType>8</destType>\n<fieldVals>7,9</fieldVals>\n<rcmdType>1</rcmdType>\n</doc>\n"
				+ "<doc>\n<adBoardIds>13</adBoardIds>\n<destType>3</destType>\n</doc>\n");
		run(new TransInfoToPB(), "admidtier.pbconf=" + PBCONF, "mapred.input.dir=" + path("trans"),
				"mapred.output.dir=" + path("out"));
		String rest = " } destInfo { destType: 8 fieldVals: 7 fieldVals: 9 rcmdType: 1 } campInfo { campaignId: 501 }";
		// Each id in adBoardIds gets its own record, and each record shares the rest of its doc.
		assertEquals(Arrays.asList("TransInfo => base { transId: 1001 } boardInfo { boardId: 11" + rest,
				"TransInfo => base { transId: 1001 } boardInfo { boardId: 12" + rest,
				"TransInfo => base { } boardInfo { boardId: 13 } destInfo { destType: 3 } campInfo { }"),
				read("out", AdMidTierMessage.TransInfo.parser()));
	}
}
