/*
 * Looks the range up by oid through a new ReadRecordDao on each call.
 */
package com.obdera.chinaacc.ebook.read.data;

/**
 * Turns a mark's oid into its stored position range "label:offset;label:offset".
 */
public class ReadPositionCodec {

	public String decode(String oid) {
		return new ReadRecordDao().getJsonTextByOid(oid);
	}
}
