package com.zoho.logs.common.format;

import com.zoho.logs.common.jsonorg.JSONArray;

import java.util.TimeZone;

/**
 * Hooks the formatters call while formatting. The pre hook runs only on the map path, before any
 * field is handled.
 */
public interface DataManipulator {
  /**
   * This method can be used for handling the manipulation needed before formatting the data.
   * This method can be used for
   * 1) know issue handling (or)
   * 2) data transformation (or)
   * 3) preparing the data for other re-usable handling
   */
  void handlePreFormattingManipulation(MessageContext context) throws  Exception;

  /**
   * This method provides the option to manipulate the data,
   * while it is being formatted by the specific format used.
   * normally we will get the data to be formatted as key-value pairs
   * which is formatted by the related format handler provided in this API
   * This manipulation can be used for
   * a) removing nulls (or)
   * b) ensuring new line separation in CSV
   * c) masking the data while the data is being formatted.
   */
  void handlePostFormattingManipulation(MessageContext context, FormatInterface formatInterface) throws Exception;

  /**
   * Encode the data if required, This data can be called as input.
   */
  Object encodeData(String fieldName, Object data) throws Exception;

  /**
   * if needed set the timezone to the api which can be used while timezone related operation is needed.
   */
  void setTimeZone(TimeZone timeZone);

  /**
   * CSVFormat drops the final character of whatever is appended here, expecting a trailing
   * separator.
   */
  void whiteListParam(StringBuilder buildField, JSONArray params);

  /**
   * The final appended character is also dropped by CSVFormat.
   */
  void mergeMessageParam(StringBuilder buildField, String message, JSONArray messageParams);
}
