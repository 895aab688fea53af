/*
 * Holds a project, service and log type name triple as a key, with a hash over all three names, an
 * equality that compares the three names of an object of the exact same class, and an
 * underscore-joined string that is built once, on first request.
 */
package com.zoho.logs.logclient.v2.key;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

import java.util.logging.Logger;

public class ProjectServiceLogTypeNames extends KeyBase {

    private static final Logger LOGGER = Logger.getLogger(ProjectServiceLogTypeNames.class.getName());

    public final String projectName;
    public final String serviceName;
    public final String logTypeName;

    /**
     * Caches the joined string, and stays null until toString first runs.
     */
    private String toString = null;

    public ProjectServiceLogTypeNames(String projectName, String serviceName, String logTypeName) {
        this.projectName = projectName;
        this.serviceName = serviceName;
        this.logTypeName = logTypeName;
    }

    @Override
    public int hash() {
        return HashUtil.hash(projectName, serviceName, logTypeName);
    }

    @Override
    public boolean equal(Object o) {
        if (this == o) return true;
        // Subclass instances never equal this one, because the classes must match exactly.
        if (o == null || getClass() != o.getClass()) return false;
        ProjectServiceLogTypeNames that = (ProjectServiceLogTypeNames) o;
        return projectName.equals(that.projectName) &&
            serviceName.equals(that.serviceName) &&
            logTypeName.equals(that.logTypeName);
    }

    @Override
    public String toString() {
        if (this.toString == null) {
            // For example, the names app, web and access give app_web_access.
            toString = projectName + "_" + serviceName + "_" + logTypeName;
        }
        return this.toString;
    }
}
