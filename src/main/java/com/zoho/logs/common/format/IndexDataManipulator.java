/*
 * Holds per-document settings for index formatting: the include list read by
 * ESJSONFormat.handleField, plus a file name and document number that
 * handlePostFormattingManipulation writes back through the format as _zl_filename and _zl_doc_no.
 * The other DataManipulator hooks do nothing, and encodeData returns each value unchanged.
 */
package com.zoho.logs.common.format;

import com.zoho.logs.common.jsonorg.JSONArray;

import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * <P>
 * DataManipulator that holds the fields to be included in the index and,
 * after formatting, adds the file name and document number fields.
 * 
 */
public class IndexDataManipulator implements DataManipulator {
	
	public static final Logger LOGGER = Logger
			.getLogger(IndexDataManipulator.class.getName());
	
	/**
	 * Null until setIncludeFields runs; ESJSONFormat calls isEmpty on it, so it must be set before
	 * formatting.
	 */
	private List<String> includeFieldsList;
	private String fileName;
	private int docNo;
	

	public List<String> getIncludeFieldsList() {
		return includeFieldsList;
	}

	public void setIncludeFields(List<String> string) {
		includeFieldsList = string;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setDocNo(int docNo) {
		this.docNo = docNo;
	}

	public int getDocNo() {
		return docNo;
	}
	
	public String getFileName() {
		return fileName;
	}

	@Override
	public void mergeMessageParam(StringBuilder pMessageBuf, String pMessage,
			JSONArray pParams) {
		
	}

	@Override
	public void whiteListParam(StringBuilder pSB, JSONArray pParam) {
	
	}

	@Override
	public Object encodeData(String key, Object value) {
		return value;
	}
	
	@Override
	public void handlePostFormattingManipulation(MessageContext context,
			FormatInterface format) throws Exception {
		// With ESJSONFormat both keys bypass the include-list filter, so they are written even
		// when the list omits them.
		format.handleField(context, "_zl_filename", getFileName());
		format.handleField(context, "_zl_doc_no", getDocNo());
	}
	
	@Override
	public void handlePreFormattingManipulation(MessageContext context)
			throws Exception {

	}

	@Override
	public void setTimeZone(TimeZone pTimeZone) {
	}

}
