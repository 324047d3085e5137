/*
 * Holds the Hadoop counter enums that the jobs increment through Reporter.incrCounter. DocToPB is
 * used by the text-to-protobuf conversion, and Merge is used by the join jobs. Counter names in
 * job reports come from these constant names.
 */
package com.taobao.algo.ecpm.admidtier;

public class Counters 
{
	public static enum DocToPB
	{
		Key_NotFound,
		RepVal_IsNull,
		Val_ConvtFail, 
		Format_Error
	}
	public static enum Merge
	{
		Key_UnExpected,  
		Key_UnJoined,
		TransInfo_FormatError,
		TransInfo_NotTransInfoId, 
		TransInfo_NotBoardInfo, 
		TransInfo_NotCampInfo, 
		TransInfo_NotDestInfo,
		BoardInfo_FormatError,
		CampInfo_FormatError,
		Base_FormatError,
		Val_unExpected,
		PB_FormatError
	}

	
}
