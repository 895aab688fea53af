/*
 * Per-record callback contract: FormatAPI calls init, startOfMessage, handleField per field, the
 * manipulator hooks when a manipulator is set, then endOfMessage, and finally getData for the
 * result.
 */
package com.zoho.logs.common.format;

public interface  FormatInterface {
  void init(MessageContext context);
  void startOfMessage(MessageContext context) throws Exception;
  void handleField(MessageContext context, String fieldName, Object val) throws Exception;
  void handleManipulatorPre(MessageContext context) throws Exception;
  void handleManipulatorPost(MessageContext context) throws Exception;
  void endOfMessage(MessageContext context, boolean includeEOL) throws Exception ;
  Object getData(MessageContext context);
}
