/*
 * Decides which keys of a source Message are copied into an intermediate Message and which
 * TransformationFunction runs on each. Builder methods add to include, exclude and default key
 * sets and to a key-to-function map, each returning this for chaining. The three-argument
 * transform first copies default fields. It then either copies included, non-excluded keys or,
 * when preserving, moves every key that is not strictly included under excluded_fields. Functions
 * receive the intermediate message, so their writes land there.
 */
package com.zoho.logs.common.format.v2;

import com.zoho.logs.common.format.v2.Message.JSONMessage;
import com.zoho.logs.common.format.v2.Message.Message;
import com.zoho.logs.shaded.com.google.common.collect.Maps;
import com.zoho.logs.shaded.com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Holds the included, excluded and default keys of a message and the
 * transformation functions applied to them.
 */
public class TransformationTemplate {
    private static final Logger LOGGER = Logger.getLogger(TransformationTemplate.class.getName());
    private Set<String> includeKeys;
    private Set<String> excludeKeys;
    private Set<String> defaultFields;
    /**
     * Re-adding a key replaces its function, one function may serve many keys, and iteration
     * through getAllTransformationFunctions follows first insertion.
     */
    private Map<String, TransformationFunction<Object>> transformationFunctions;

    public TransformationTemplate(){
        includeKeys = Sets.newHashSet();
        excludeKeys = Sets.newHashSet();
        defaultFields = Sets.newHashSet();
        transformationFunctions = Maps.newLinkedHashMap();
    }

    public static TransformationTemplate getNewTransformationTemplate(){
        return new TransformationTemplate();
    }


    public TransformationTemplate includeKey(final String key){
        includeKeys.add(key);
        return this;
    }

    public TransformationTemplate includeKey(final String ... keys){
        Collections.addAll(includeKeys,keys);
        return this;
    }

    public TransformationTemplate addDefaultKey(final String ... keys){
        Collections.addAll(defaultFields,keys);
        return this;
    }

    public TransformationTemplate excludeKey(final String ... keys){
        Collections.addAll(excludeKeys,keys);
        return this;
    }

    public TransformationTemplate addTransformationFunction(final TransformationFunction<Object> tf,final String key){
        transformationFunctions.put(key,tf);
        return this;
    }

    public TransformationTemplate removeTransfromationFunction(final String key){
        transformationFunctions.remove(key);
        return this;
    }

    public TransformationTemplate addTransformationFunction(final TransformationFunction<Object> tf, final String ... keys){
        for(String key:keys){
            transformationFunctions.put(key,tf);
        }
        return this;
    }

    public Map<String,TransformationFunction<Object>> getAllTransformationFunctions(){
        // The live map is returned, so a caller's changes alter this template.
        return transformationFunctions;
    }

    /**
     * Transforms messages as per the properties of the template
     */
    public void transform(final Message message,Message intermediateMessage){
        // An empty include set makes every source key a candidate; otherwise only included keys
        // are tried, and the has check skips those absent from the message.
        final Collection<String> keysToIterate = includeKeys.isEmpty()?message.keySet():includeKeys;
        for ( String key : keysToIterate) {
            if(!(excludeKeys.contains(key)) && message.has(key)){ //don't put excluded keys in the intermediate message
                // The value is copied before the function runs, so a replacing function overwrites
                // it, an addition function adds a second field beside it, and a remove function
                // deletes it again.
                intermediateMessage.put(key,message.get(key));
                if(transformationFunctions.containsKey(key)){
                    transformationFunctions.get(key).transform(intermediateMessage,message.get(key),key);
                }
            }
        }

    }

    /**
     * The nested excluded_fields message is created on first use; putting a key already present
     * replaces its value.
     */
    private void putExcluded(final Message intermediateMessage,final String key,final Object value){
        if (intermediateMessage.get("excluded_fields") == null) {
            intermediateMessage.put("excluded_fields", new JSONMessage());
        }
        ((Message) intermediateMessage.get("excluded_fields")).put(key, value);
    }

    /**
     * Transforms the default fields first; then, if the flag is set, keeps all
     * other fields that are not included under "excluded_fields", otherwise
     * applies the regular transformation.
     */
    public void transform(final Message message, Message intermediateMessage, boolean preserveUnspecifiedFields){
        // Default fields come first; in the non-preserving path a default key that is also
        // included is copied and transformed a second time.
        transformDefaultFields(message,intermediateMessage);
        if(preserveUnspecifiedFields){
            transformAndDontIgnoreOtherFields(message,intermediateMessage);
        }else{
            transform(message,intermediateMessage);
        }
    }

    private void transformDefaultFields(final Message message, Message intermediateMessage){
        for ( String key : defaultFields) {
            if (message.has(key)){
                intermediateMessage.put(key,message.get(key));
                if(transformationFunctions.containsKey(key)){
                    transformationFunctions.get(key).transform(intermediateMessage, message.get(key),key);
                }else{
                    intermediateMessage.put(key,message.get(key));
                }
            }
        }
    }

    public void transformAndDontIgnoreOtherFields(final Message message, Message intermediateMessage) {

        for(String key : message.keySet()){
            // A key stays top-level only if it is included, not excluded and not a default field.
            // For example, with include {a,b}, exclude {b}, default {ts} and keys a, b, ts, c,
            // only a is copied and transformed; b, ts and c go under excluded_fields, although ts
            // was already copied earlier. An empty include set sends every key there.
            if(!(includeKeys.contains(key) && !excludeKeys.contains(key) && !defaultFields.contains(key))){
                putExcluded(intermediateMessage,key,message.get(key));
            }else{
                intermediateMessage.put(key,message.get(key));
                if(transformationFunctions.containsKey(key)) {
                    // Same copy-then-transform order as the other paths, using the source value as
                    // the function's input.
                    transformationFunctions.get(key).transform(intermediateMessage, message.get(key), key);
                }
            }
        }
    }

}
