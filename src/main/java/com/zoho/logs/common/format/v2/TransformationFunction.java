/*
 * Applies a value function to one key of a Message, then lets a subclass decide where the result
 * lands. transform runs the wrapped Function on the old value and hands the result to putNewValue.
 * The replacing variant overwrites the key, the addition variant stores under an
 * underscore-prefixed key, and the remove variant deletes the key and ignores the result. The
 * merge variant formats the string result as a pattern with the message's message_params. Each
 * subclass is built through its static factory, and TransformationTemplate applies them.
 */
package com.zoho.logs.common.format.v2;

import com.zoho.logs.common.format.LogRecordManipulator;
import com.zoho.logs.common.format.v2.Message.Message;
import com.zoho.logs.common.jsonorg.JSONArray;

import java.util.function.Function;
import java.util.logging.Logger;

public abstract class TransformationFunction<U> {

    private static final Logger LOGGER = Logger.getLogger(TransformationFunction.class.getName());

    private final Function<Object,U> transformationFunction;

    protected TransformationFunction(final Function<Object, U> transformationFunction) {
        this.transformationFunction = transformationFunction;
    }


    /**
     * The template copies the source value into the intermediate message and passes that message
     * here with the source value, so the function reads the original while putNewValue writes the
     * output; the same message instance is returned.
     */
    Message transform(Message message,Object oldValue,String key) {
        final U transformedValue = transformationFunction.apply(oldValue);
        putNewValue(key,message,transformedValue);
        return message;
    }

    public abstract void putNewValue(String key,Message message,U transformedValue);


    public static class ReplacingTransformationFunction<U> extends TransformationFunction<U> {

        protected ReplacingTransformationFunction(final Function<Object, U> transformationFunction) {
            super(transformationFunction);
        }

        /**
         * The raw return type lets callers assign the result to TransformationFunction<Object>,
         * the type the template's map holds.
         */
        public static ReplacingTransformationFunction getNewTransformationFunction(final Function<Object,Object> transformationFunction){
            return new ReplacingTransformationFunction(transformationFunction);
        }

        @Override
        public void putNewValue(final String key, final Message message, final U transformedValue) {
            message.put(key,transformedValue);
        }

    }

    public static class AdditionTransformationFunction<U> extends TransformationFunction<U> {

        protected AdditionTransformationFunction(Function<Object, U> transformationFunction) {
            super(transformationFunction);
        }

        public static AdditionTransformationFunction getNewTransformationFunction(final Function<Object,Object> transformationFunction){
            return new AdditionTransformationFunction(transformationFunction);
        }

        @Override
        public void putNewValue(String key,Message message, U transformedValue) {
            // For key ip the result is stored at _ip, while ip keeps whatever value the template
            // copied.
            message.put("_"+key,transformedValue);
        }
    }


    public static class RemoveTransformationFunction<U> extends TransformationFunction<U> {

        protected RemoveTransformationFunction(Function<Object, U> transformationFunction) {
            super(transformationFunction);
        }

        public static RemoveTransformationFunction getNewTransformationFunction(final Function<Object,Object> transformationFunction){
            return new RemoveTransformationFunction(transformationFunction);
        }

        @Override
        public void putNewValue(final String key,final Message message, final U value) {
            // The function has already run in transform, so its side effects happen even though
            // its result is discarded.
            message.remove(key);
        }
    }


    public static class MergeMessageTransformationFunction<U> extends TransformationFunction<U>{

        protected MergeMessageTransformationFunction(Function<Object, U> transformationFunction) {
            super(transformationFunction);
        }

        public static MergeMessageTransformationFunction getNewTransformationFunction(final Function<Object,Object> transformationFunction){
            return new MergeMessageTransformationFunction(transformationFunction);
        }

        @Override
        public void putNewValue(final String key,final Message message, final U transformedValue) {

            final StringBuilder messageStringBuilder = new StringBuilder();
            // The function must return a String or null, or this cast throws.
            final String messageInString = (String) transformedValue;
            if(message.has("message_params")){
                // message_params may be a JSONArray or JSON array text; anything that is neither
                // gives null and falls through to the plain path below.
                final JSONArray messageParams = getMessageParams(message.get("message_params"));
                if(messageParams != null) {
                    LogRecordManipulator lrm = new LogRecordManipulator();

                    // Each entry's index picks its slot; an index outside 0..length-1 throws, and
                    // entries lacking value stay null.
                    final Object[] params = new Object[messageParams.length()];
                    for (int i = 0; i < messageParams.length(); i++) {
                        if (messageParams.getJSONObject(i).has("value")) {
                            params[messageParams.getJSONObject(i).getInt("index")] = messageParams.getJSONObject(i).get("value");
                        }
                    }
                    lrm.applyPattern(messageInString);
                    final String result = lrm.format(params);
                    messageStringBuilder.append(result);
                    // Only the merged path appends a trailing space and deletes message_params
                    // from the message; the plain path below stores the text as is.
                    messageStringBuilder.append(" ");
                    message.remove("message_params");
                    message.put(key,messageStringBuilder.toString());
                    return;
                }

            }
            messageStringBuilder.append(messageInString);
            message.put(key,messageStringBuilder.toString());

        }

        private JSONArray getMessageParams(final Object object) {
            if(object instanceof JSONArray){
                return (JSONArray) object;
            }else{
                try {
                    // A value that is neither String nor JSONArray throws ClassCastException here,
                    // which the catch turns into null.
                    final String s  = (String)object;
                    return new JSONArray(s);
                } catch (Exception e) {
                    return null;
                }
            }
        }
    }

}
