/*
 * Copies fields from an input Message into an output Message, keeping or dropping each field by
 * include, exclude and default-field sets and running the TransformationFunctions registered for
 * it. A template is set up fluently: filters first, then functions, because
 * addTransformationFunction checks the filters at the moment a function is registered. The public
 * transform then works in three steps. Default fields go first, then one of two passes depending
 * on includeExcludedFields, and finally any default field the filters disallow is removed. One
 * pass discards filtered-out fields, while the other nests them under _custom_fields.
 */
package com.zoho.logs.common.format.transformations;

import com.zoho.logs.common.format.message.Message;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.com.google.common.collect.Maps;
import com.zoho.logs.shaded.com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

public class TransformationTemplate {
    
    private static final Logger LOGGER = Logger.getLogger(TransformationTemplate.class.getName());
    
    /**
     * Whitelist of field names; while it is empty every input key qualifies, and once it is
     * non-empty only its members are copied or can receive functions.
     */
    private Set<String> includeKeys = Sets.newHashSet();
    
    /**
     * Blacklist that is checked alongside the include set everywhere, so a key in both sets is
     * always treated as excluded.
     */
    private Set<String> excludeKeys = Sets.newHashSet();
    
    /**
     * Fields copied ahead of all others by transformDefaultFields and then skipped by the main
     * passes, so their functions don't run a second time; filled explicitly or from the default
     * fields of each function that addTransformationFunction accepts.
     */
    private Set<String> defaultFields = Sets.newHashSet();
    
    private Map<String, List<TransformationFunction<Object>>> transformationFunctions = Maps.newLinkedHashMap();// as the order of calling transformation function objects has to be same
    
    public static TransformationTemplate getNewTransformationTemplate() {
        return new TransformationTemplate();
    }
    
    public TransformationTemplate includeKey(String key) {
        includeKeys.add(key);
        return this;
    }
    public TransformationTemplate includeKey(String... keys) {
        Collections.addAll(includeKeys, keys);
        return this;
    }
    
    public TransformationTemplate addDefaultKey(String... keys) {
        Collections.addAll(defaultFields, keys);
        return this;
    }
    
    public TransformationTemplate excludeKey(String... keys) {
        Collections.addAll(excludeKeys, keys);
        return this;
    }
    
    /**
     * Registers the key and the function's default fields as included before adding, so
     * shouldInclude accepts them unless one of them is excluded.
     */
    public TransformationTemplate includeFieldAndAddTransformationFunction(TransformationFunction<Object> function, String key) {
        includeKey(key);
        includeKey(function.getDefaultFields());
        addTransformationFunction(function, key);
        return this;
    }
    
    /**
     * Filters are applied here, at registration, so they must be set before functions are added; a
     * function refused now stays out even if the filters change later. Functions for the same key
     * run in the order they were added.
     */
    public TransformationTemplate addTransformationFunction(TransformationFunction<Object> function, String key) {
        if(!shouldInclude(function, key))  {
            return this;
        }
        List<TransformationFunction<Object>> list = transformationFunctions.get(key);
        if(list == null) {
            list = new ArrayList<>();
            transformationFunctions.put(key, list);
        }
        list.add(function);
        addDefaultKey(function.getDefaultFields());
        return this;
    }
    
    /**
     * A key qualifies if it isn't excluded and the include set is empty or holds it. Addition-type
     * functions also need each of their default fields to pass the same test; e.g. with
     * includeKeys {msg}, a function on msg whose default field is time is refused until time is
     * included too.
     */
    private boolean shouldInclude(TransformationFunction<Object> function, String key) {
        if(!excludeKeys.contains(key) && (includeKeys.size() == 0 || includeKeys.contains(key))) {
            if(isNewFieldAdditionTransformationFunction(function)) {
                for(String defaultField : function.getDefaultFields()) {
                    if(excludeKeys.contains(defaultField) || (includeKeys.size() != 0 && !includeKeys.contains(defaultField))) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }
    
    public TransformationTemplate removeAllTransformationFunction(String key) {
        transformationFunctions.remove(key);
        return this;
    }
    
    public TransformationTemplate includeKey(Collection<String> keys) {
        return addToKeyList(keys, includeKeys);
    }
    
    public TransformationTemplate excludeKey(Collection<String> keys) {
        return addToKeyList(keys, excludeKeys);
    }
    
    public TransformationTemplate addDefaultKeys(Collection<String> keys) {
        return addToKeyList(keys, defaultFields);
    }
    
    private TransformationTemplate addToKeyList(Collection<String> keys, Set<String> keysList) {
        if(keys == null || keys.size() == 0) {
            return this;
        }
        keysList.addAll(keys);
        return this;
    }
    /**
     * Each key is filtered independently, so some keys may be registered and others refused in one
     * call.
     */
    public TransformationTemplate addTransformationFunction(TransformationFunction<Object> function, String... keys) {
        for(String key : keys) {
            addTransformationFunction(function, key);
        }
        return this;
    }
    
    public TransformationTemplate addTransformationFunction(TransformationFunction<Object> function, List<String> keys) {
        if(keys == null || keys.size() == 0) {
            return this;
        }
        for(String key : keys) {
            addTransformationFunction(function, key);
        }
        return this;
    }

    /**
     * Mode that drops fields outside the filters. The first pass copies qualifying fields and runs
     * their functions on the input value. The second runs every addition-type function with a null
     * value, so it can add derived fields even when its key is absent from the input.
     */
    private void transform(Message input, Message output) {
        Set<String> keysToIterate = includeKeys.isEmpty() ? input.keySet() : includeKeys;
        for(String key : keysToIterate) {
            if(excludeKeys.contains(key) || !input.has(key) || defaultFields.contains(key)) {
                continue;
            }
            output.put(key, input.get(key));
            if(transformationFunctions.containsKey(key)) {
                List<TransformationFunction<Object>> list = transformationFunctions.get(key);
                for(TransformationFunction<Object> entry : list) {
                    entry.transform(output, input.get(key), key);
                }
            }
        }
        
        Set<Entry<String, List<TransformationFunction<Object>>>> keyVsTransformationFunctions = transformationFunctions.entrySet();
        for(Entry<String, List<TransformationFunction<Object>>> entry : keyVsTransformationFunctions) {
            String key = entry.getKey();
            // Default keys are skipped because transformDefaultFields already ran their functions.
            if(excludeKeys.contains(key) || defaultFields.contains(key)) {
                continue;
            }
            for(TransformationFunction<Object> tf : entry.getValue()) {
                if(isNewFieldAdditionTransformationFunction(tf)) {
                    tf.transform(output, null, key);
                }
            }
        }
    }
    
    /**
     * Identifies functions that create new fields rather than only rewriting their own key; these
     * are the ones run in the second pass and checked against their default fields at
     * registration.
     */
    private boolean isNewFieldAdditionTransformationFunction(TransformationFunction<Object> value) {
        return (value instanceof TransformationFunction.AdditionTransformationFunction)
                || (value instanceof TransformationFunction.ModifyTwoFieldsAndAddTransformation)
                || (value instanceof TransformationFunction.ModifyAndAddTransformationFunction)
                || (value instanceof TransformationFunction.ModifyThreeFieldsAndAddTransformation)
                || (value instanceof TransformationFunction.AddTimeFieldInformation);
    }
    
    /**
     * Creates the _custom_fields JSONObject in the output on first use and stores the value under
     * its original key, so filtered-out fields are kept but grouped apart.
     */
    private void putExcluded(Message output, String key, Object value) {
        if(output.get("_custom_fields") == null) {
            output.put("_custom_fields", new JSONObject());
        }
        ((JSONObject)output.get("_custom_fields")).put(key, value);
    }

    /**
     * Default fields are handled first so the chosen pass can skip them. Afterwards any default
     * field the filters disallow is removed from the output; e.g. a time field added by a function
     * is dropped when includeKeys is {msg}, but kept once time is included.
     */
    public void transform(Message input, Message output, boolean includeExcludedFields) {
        transformDefaultFields(input, output);
        if(includeExcludedFields) {
            transformAndDontIgnoreOtherFields(input, output);
        }
        else {
            transform(input, output);
        }
        for(String defaultField : defaultFields) {
            if(excludeKeys.contains(defaultField) || (includeKeys.size() != 0 && !includeKeys.contains(defaultField))) {
                //Remove Default Field
                output.remove(defaultField);
            }
        }
    }
    
    /**
     * Copies each default field present in the input and applies its functions to the input value;
     * a default field missing from the input is skipped and its functions aren't called.
     */
    private void transformDefaultFields(Message input, Message output) {
        for(String key : defaultFields) {
            if(!input.has(key)) {
                continue;
            }
            output.put(key, input.get(key));
            if(transformationFunctions.containsKey(key)) {
                List<TransformationFunction<Object>> list = transformationFunctions.get(key);
                for(TransformationFunction<Object> entry : list) {
                    entry.transform(output, input.get(key), key);
                }
            }
            else {
                output.put(key, input.get(key));
            }
        }
    }
    
    /**
     * Mode that keeps everything: with includeKeys {msg} and input {msg:a, host:h}, msg is copied
     * and transformed while host ends up in _custom_fields as {host:h}. Default keys are skipped
     * without being nested.
     */
    private void transformAndDontIgnoreOtherFields(Message input, Message output) {
        for(String key : input.keySet()) {
            if((!includeKeys.contains(key) && includeKeys.size() != 0) || (excludeKeys.contains(key)) || defaultFields.contains(key)) {
                if(!defaultFields.contains(key)) {
                    putExcluded(output, key, input.get(key));
                }
                continue;
            }
            output.put(key, input.get(key));
            if(transformationFunctions.containsKey(key)) {
                List<TransformationFunction<Object>> list = transformationFunctions.get(key);
                for(TransformationFunction<Object> entry : list) {
                    entry.transform(output, input.get(key), key);
                }
            }
        }
        // Addition-type functions run for every registered key with the value already in the
        // output, or null if absent; unlike the other mode, this pass doesn't consult the exclude
        // or default sets.
        Set<Entry<String, List<TransformationFunction<Object>>>> entrySet = transformationFunctions.entrySet();
        for(Entry<String, List<TransformationFunction<Object>>> entry : entrySet) {
            for(TransformationFunction<Object> tf : entry.getValue()) {
                if(isNewFieldAdditionTransformationFunction(tf)) {
                    tf.transform(output, output.get(entry.getKey()), entry.getKey());
                }
                else {
                    if(excludeKeys.contains(entry.getKey()) || !input.has(entry.getKey())) {
                        continue;
                    }
                }
            }
        }
    }
    
    /**
     * Returns the live set rather than a copy, so changes made through it alter later filtering.
     */
    public Set<String> getIncludeKeys() {
        return includeKeys;
    }
    
    public Set<String> getDefaultKeys() {
        return defaultFields;
    }
    
}
