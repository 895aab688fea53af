package com.zoho.logs.logclient.format;

/**
 * To extend the format processing, the FormatInterface can be implemented
 */
public interface FormatInterface {

	/**
	 * Initializes the field specific to this format using the provided MessageContext fields
	 * @param context collection of context variables of the data which needs to be adapted
	 */
	void init(MessageContext context);


	/**
	 * Method which executes at the start of each message
	 * @param context collection of context variables of the data which needs to be adapted
	 * @throws Exception
	 */
	void startOfMessage(MessageContext context) throws Exception;


	/**
	 * Handles the field based on the provided Field Name & data
	 * @param context collection of context variables of the data which needs to be adapted
	 * @param fieldName name of the field to be processed
	 * @param val data of field
	 * @throws Exception
	 */
	void handleField(MessageContext context, String fieldName, Object val) throws Exception;


	/**
	 * Executes the pre data manipulation functions if provided
	 * @param context collection of context variables of the data which needs to be adapted
	 * @throws Exception
	 */
	void handleManipulatorPre(MessageContext context) throws Exception;


	/**
	 * Executes the post data manipulation functions if provided
	 * @param context collection of context variables of the data which needs to be adapted
	 * @throws Exception
	 */
	void handleManipulatorPost(MessageContext context) throws Exception;


	/**
	 * End of Message which has been handled
	 * @param context collection of context variables of the data for getting the data format
	 * @param includeEOL Whether the End of Line should be included or not
	 * @throws Exception
	 */
	void endOfMessage(MessageContext context, boolean includeEOL) throws Exception;

	/**
	 * Returns the data of the adapted Messages based on the format specified
	 * @param context collection of context variables of the data to be adapted
	 * @return adapted data
	 */
	Object getData(MessageContext context);

}
