/*
 * Gives a caller one fixed FileAccessVerifyKey and passes it into every IOUtil call, so code that
 * holds a wrapper never has to pass the key itself. The constructor checks the key against
 * FileAccessVerifyRegistry once. After that, each method other than getFileAccessVerify forwards
 * its arguments to the matching IOUtil static method and adds the stored key, either last or just
 * before a trailing varargs or pattern argument. Keys must be registered through
 * FileAccessVerifyRegistrar before any wrapper is built. The key is the only state, and it never
 * changes after construction.
 */
package com.zoho.logs.common.util.safewrapper;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.safewrapper.FileAccessVerifyRegistrar.FileAccessVerifyKey;
import com.zoho.security.api.wrapper.FileAccessVerify;
import com.zoho.security.api.wrapper.FileWrapper;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * Wrapper around {@link IOUtil} that passes a fixed {@link FileAccessVerifyKey}
 * to every call.
 *
 * <p>The constructor fails if no {@link FileAccessVerify} is available in
 * {@link FileAccessVerifyRegistry} for the given key.
 */
public class IOUtilSecureWrapper {

    /**
     * Only the key is kept, not the FileAccessVerify, so every lookup goes back to the registry
     * cache by key.getKey(). If that entry is ever absent at call time, getFileAccessVerify throws
     * instead of returning a stale instance.
     */
    private final FileAccessVerifyKey registryKey;

    public IOUtilSecureWrapper(FileAccessVerifyKey registryKey) {
        // Checked here so a null key fails with this message before the registry is touched; the
        // registry performs the same check with its own message.
        Objects.requireNonNull(registryKey, "Registry key must not be null");
        // Fails fast if the key is not registered or its registration failed
        FileAccessVerifyRegistry.getFileAccessVerify(registryKey);
        // Assigned only after the lookup returns; the returned instance is thrown away. The lookup
        // throws only when nothing is stored under key.getKey(): IllegalStateException if a
        // failure was recorded for this key object, otherwise IllegalArgumentException. A
        // duplicate registration still finds the first stored instance, so it does not make
        // construction fail.
        this.registryKey = registryKey;
    }

    /**
     * Returns the associated {@link FileAccessVerify} instance for this wrapper.
     */
    public FileAccessVerify getFileAccessVerify() {
        // Looked up again on every call rather than cached in the wrapper, so it can throw the
        // same exceptions the constructor can.
        return FileAccessVerifyRegistry.getFileAccessVerify(registryKey);
    }

    public Map parseYAML(String fileName) throws IOException {
        return IOUtil.parseYAML(fileName, registryKey);
    }

    public Map parseYAMLAndAssignFileKey(String fileName, String key) throws IOException {
        return IOUtil.parseYAMLAndAssignFileKey(fileName, key, registryKey);
    }

    public JSONObject convertYamlToJsonObject(String yamlFilePath) throws IOException {
        return IOUtil.convertYamlToJsonObject(yamlFilePath, registryKey);
    }

    public Map parseYAML(FileWrapper file) throws IOException {
        return IOUtil.parseYAML(file, registryKey);
    }

    /**
     * The flag is passed through unchanged; this overload differs from parseYAML(String) only by
     * this extra argument.
     */
    public Map parseYAML(String fileName, boolean needImmutableMap) throws IOException {
        return IOUtil.parseYAML(fileName, needImmutableMap, registryKey);
    }

    public Map parseYAML(String fileName, int maxAliasesForCollections) throws IOException {
        return IOUtil.parseYAML(fileName, maxAliasesForCollections, registryKey);
    }

    public Map<String, String> getLoadedPropertiesMap(String fileName) throws IOException {
        return IOUtil.getLoadedPropertiesMap(fileName, registryKey);
    }

    public Properties getLoadedProperties(String fileName) throws IOException {
        return IOUtil.getLoadedProperties(fileName, registryKey);
    }

    public Properties getLoadedProperties(FileWrapper propFile) throws IOException {
        return IOUtil.getLoadedProperties(propFile, registryKey);
    }

    public List readFileAsList(String filePath) throws IOException {
        return IOUtil.readFileAsList(filePath, registryKey);
    }

    public boolean deleteDir(String dirName) throws IOException {
        return IOUtil.deleteDir(dirName, registryKey);
    }

    public void deleteDir(String[] dirToBeRemoved) throws IOException {
        IOUtil.deleteDir(dirToBeRemoved, registryKey);
    }

    /**
     * NullPointerException and RuntimeException are unchecked, so listing them changes nothing for
     * callers, who must handle only IOException.
     */
    public boolean deleteDir(FileWrapper dir) throws NullPointerException,IOException, RuntimeException {
        return IOUtil.deleteDir(dir, registryKey);
    }

    public long getFolderSize(FileWrapper directory) throws IOException {
        return IOUtil.getFolderSize(directory, registryKey);
    }

    /**
     * The no-argument form maps to IOUtil.getUserHomeDiskUsagePercentage, not to
     * getDiskUsagePercentage with a default directory.
     */
    public int getDiskUsagePercentage() throws IOException {
        return IOUtil.getUserHomeDiskUsagePercentage(registryKey);
    }

    public int getDiskUsagePercentage(String dir) throws IOException {
        return IOUtil.getDiskUsagePercentage(dir, registryKey);
    }

    public List<String> readFileAsList(FileWrapper file) throws IOException {
        return IOUtil.readFileAsList(file, registryKey);
    }

    /**
     * Declares LogException as well as IOException, unlike the FileWrapper overload below, so
     * callers of the String form must handle both.
     */
    public Properties readFileAsProp(String file) throws LogException, IOException {
        return IOUtil.readFileAsProp(file, registryKey);
    }

    public Properties readFileAsProp(FileWrapper file) throws IOException {
        return IOUtil.readFileAsProp(file, registryKey);
    }

    public String readFileAsStr(String filePath) throws IOException {
        return IOUtil.readFileAsStr(filePath, registryKey);
    }

    public String readFileAsStr(FileWrapper file) throws IOException {
        return IOUtil.readFileAsStr(file, registryKey);
    }

    public Long lastModifiedTime(String filePath) throws IOException {
        return IOUtil.lastModifiedTime(filePath, registryKey);
    }

    public byte[] readFile(FileWrapper file) throws IOException {
        return IOUtil.readFile(file, registryKey);
    }

    public void writeFile(String fileName,String fileContent) throws IOException {
        IOUtil.writeFile(fileName, fileContent, registryKey);
    }

    public void writeFile(FileWrapper file,String fileContent) throws IOException {
        IOUtil.writeFile(file, fileContent, registryKey);
    }

    public void writeFile(FileWrapper file, boolean isAppend, String fileContent) throws IOException {
        IOUtil.writeFile(file, isAppend, fileContent, registryKey);
    }

    public void createDirAndWriteFile(FileWrapper file,String fileContent) throws IOException {
        IOUtil.createDirAndWriteFile(file, fileContent, registryKey);
    }

    public void createDirAndWriteFile(FileWrapper file, boolean isAppend, String fileContent) throws IOException {
        IOUtil.createDirAndWriteFile(file, isAppend, fileContent, registryKey);
    }

    public void createDirAndWriteFile(FileWrapper file, boolean isAppend, String fileContent, boolean createDir) throws IOException {
        IOUtil.createDirAndWriteFile(file, isAppend, fileContent, createDir, registryKey);
    }

    public void createDir(String dirPath) throws IOException {
        IOUtil.createDir(dirPath, registryKey);
    }

    public void createDirIfNotExists(String dirPath) throws IOException {
        IOUtil.createDirIfNotExists(dirPath, registryKey);
    }

    public File[] filterFilesLastModifiedTime(FileWrapper dir, long dateinmillis) throws IOException {
        return IOUtil.filterFilesLastModifiedTime(dir, dateinmillis, registryKey);
    }

    public File[] filterFilesStartsWith(FileWrapper dir, String logType) throws IOException {
        return IOUtil.filterFilesStartsWith(dir, logType, registryKey);
    }

    /**
     * Java picks fixed arity before varargs. So filterFilesNotStartsWith(dir, "a") resolves here,
     * while (dir, "a", "b") or (dir) with no prefix resolves to the varargs overload below, the
     * latter with an empty array.
     */
    public File[] filterFilesNotStartsWith(FileWrapper dir, String logType) throws IOException {
        return IOUtil.filterFilesNotStartsWith(dir, logType, registryKey);
    }

    public File[] filterFilesNotStartsWith(FileWrapper dir, String... prefixes) throws IOException {
        // IOUtil takes the key before the prefixes, because a varargs parameter must come last.
        // The order therefore differs from the other forwards, which add the key at the end.
        return IOUtil.filterFilesNotStartsWith(dir, registryKey, prefixes);
    }

    public boolean deleteFiles(File[] files) throws IOException {
        return IOUtil.deleteFiles(files, registryKey);
    }

    public boolean deleteFiles(File[] files, boolean log) throws IOException {
        return IOUtil.deleteFiles(files, log, registryKey);
    }

    public boolean deleteFile(FileWrapper file, boolean log) throws IOException {
        return IOUtil.deleteFile(file, log, registryKey);
    }

    public int renameFile(String logDirectoryPath, String oldFileName, String newFileName, String suffix) throws IOException {
        return IOUtil.renameFile(logDirectoryPath, oldFileName, newFileName, suffix, registryKey);
    }

    public List<String> getContainsDirectory(String path) throws IOException {
        return IOUtil.getContainsDirectory(path, registryKey);
    }

    public List<String> getFilteredFileList(String path, String patternRegex) throws IOException {
        return IOUtil.getFilteredFileList(path, patternRegex, registryKey);
    }

    public List<String> getFilteredDirectoryList(String path, String patternRegex) throws IOException {
        return IOUtil.getFilteredDirectoryList(path, patternRegex, registryKey);
    }

    public JSONArray getFilteredFileArray(String path, String patternRegex) throws IOException {
        return IOUtil.getFilteredFileArray(path, patternRegex, registryKey);
    }

    /**
     * As with filterFilesNotStartsWith, the key goes ahead of the suffixes varargs. This applies
     * to filterFiles below as well.
     */
    public String[] filterFilesNames(String directory, String... suffixes) throws IOException {
        return IOUtil.filterFilesNames(directory, registryKey, suffixes);
    }

    public File[] filterFiles(String directory, String... suffixes) throws IOException {
        return IOUtil.filterFiles(directory, registryKey, suffixes);
    }

    /**
     * The single suffix String and the regex in the next method are passed after the key, matching
     * IOUtil's parameter order. Both methods declare plain Exception, so callers must catch
     * broadly.
     */
    public List<String> filterFileRecursively(String directory, String suffixes) throws Exception {
        return IOUtil.filterFileRecursively(directory, registryKey, suffixes);
    }

    public List<String> filterFileUsingRegexRecursively(String directory, String regex) throws Exception {
        return IOUtil.filterFileUsingRegexRecursively(directory, registryKey, regex);
    }

    /**
     * Both JSON readers declare Exception rather than IOException, so parse errors reach the
     * caller under that broader type.
     */
    public JSONObject readFileAsJson(String filePath) throws Exception {
        return IOUtil.readFileAsJson(filePath, registryKey);
    }

    public JSONArray readFileAsJSONArray(String filePath) throws Exception {
        return IOUtil.readFileAsJSONArray(filePath, registryKey);
    }

    public boolean isFileExist(String zipFileSrcLoc) throws IOException {
        return IOUtil.isFileExist(zipFileSrcLoc, registryKey);
    }

    public boolean deleteFile(Collection<String> files) throws IOException {
        return IOUtil.deleteFile(files, registryKey);
    }

    /**
     * The count is passed through without checks here; any handling of zero or negative values is
     * left to IOUtil.
     */
    public void deleteOldDirs(FileWrapper dir, int latestNoOfDirToKeep) throws  IOException{
        IOUtil.deleteOldDirs(dir, latestNoOfDirToKeep, registryKey);
    }

    public void deleteDirLessthanGivenNum(FileWrapper dir, int numOfDirToKeep) throws IOException {
        IOUtil.deleteDirLessthanGivenNum(dir, numOfDirToKeep, registryKey);
    }

    /**
     * Both overloads hand the path or File to IOUtil with this wrapper's key and return IOUtil's
     * FileWrapper as is.
     */
    public FileWrapper getSecureFileWrapper(String path) throws IOException {
        return IOUtil.getSecureFileWrapper(path, registryKey);
    }

    public FileWrapper getSecureFileWrapper(File file) throws IOException {
        return IOUtil.getSecureFileWrapper(file, registryKey);
    }
}
