package com.zoho.logs.common.json;

public class AuditdJSONKeyValidator extends JSONKeyValidator {
    public static final AuditdJSONKeyValidator INSTANCE = new AuditdJSONKeyValidator();

    @Override
    public Object validate(String value) {
        // Keys ending with "id" and the "syscall" key get an underscore prefix
        value = value.endsWith("id") || value.equals("syscall") ? "_" + value : value;
        return super.validate(value);
    }
}
