package com.zoho.logs.common.util;

import com.csvreader.CsvReader;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.safewrapper.FileAccessVerifyRegistrar.FileAccessVerifyKey;
import com.zoho.logs.common.util.safewrapper.FileAccessVerifyRegistry;
import com.zoho.logs.shaded.org.yaml.snakeyaml.LoaderOptions;
import com.zoho.logs.shaded.org.yaml.snakeyaml.Yaml;
import com.zoho.logs.shaded.org.yaml.snakeyaml.constructor.SafeConstructor;
import com.zoho.logs.shaded.org.yaml.snakeyaml.nodes.MappingNode;
import com.zoho.security.api.wrapper.FileAccessVerify;
import com.zoho.security.api.wrapper.FileInputStreamWrapper;
import com.zoho.security.api.wrapper.FileOutputStreamWrapper;
import com.zoho.security.api.wrapper.FileWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public class IOUtil {

    private static final Logger LOGGER = Logger.getLogger(IOUtil.class.getName());

    /**
     * Values returned by both renameFile methods.
     */
    private static final int RENAME_FILE_NOT_EXIST = 0;
    private static final int RENAME_FILE_SUCCESSFUL = 1;
    private static final int RENAME_FILE_FAILURE = 2;

    private static final int DEFAULT_MAX_ALIAS_FOR_REST = 100;
    /**
     * Read once from a fresh LoaderOptions when the class loads. Every parseYAML overload without
     * a file key uses this library default.
     */
    private static final int DEFAULT_MAX_ALIAS_FOR_COLLECTIONS = new LoaderOptions().getMaxAliasesForCollections();
    /**
     * The stricter limit of 100 applies only to the parseYAMLAndAssignFileKey methods.
     */
    private static final int MAX_ALIAS_FOR_COLLECTIONS = DEFAULT_MAX_ALIAS_FOR_REST;

    public static final String FILE_SEP = File.separator;
    /**
     * Set only by FileNameConstructor, then read and cleared by the file-based parseYAML methods
     * right after load. It is one static value shared by every caller of the class, not tied to a
     * single parse.
     */
    public static boolean fileKeyExists = false;

    private IOUtil() {
        //Class is not for instantiation
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    /**
     * This method closes the given socket.
     *
     * @param sock socket instance to be closed
     */
    public static void closeSocket(Socket sock, String keyStr) {
        if (sock == null) {
            return;
        }
        try {
            sock.close();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while closing the socket for " + keyStr, e);
        }
    }

    public static void closeChannelAndSelector(Selector selector, String keyStr) {
        // An already-closed selector is skipped. The channel of every registered key is closed
        // before the selector. Any exception is logged, not thrown.
        if (selector == null || !selector.isOpen()) {
            return;
        }
        try {

            for (SelectionKey key : new ArrayList<>(selector.keys())) {
                key.channel().close();
            }

            selector.close();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while closing the socket for " + keyStr, e);
        }
    }

    public static void cancelSelectionKey(SelectionKey sk) {
        if (sk == null) {
            return;
        }
        sk.cancel();
    }

    public static void closeStream(InputStream is) {
        if (is == null) {
            return;
        }
        try {
            is.close();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while closing the input stream", e);
        }
    }

    /**
     * @param os instance of OutputStream to be closed
     */
    public static void closeStream(OutputStream os) {
        // A null stream is a no-op. Any close error is logged at SEVERE and swallowed, so callers
        // using this in finally blocks never see it.
        try {
            if (os == null) {
                return;
            }
            os.close();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while closing the output stream", e);
        }
    }

    /**
     * @param reader instance of CSVReader to be closed
     */
    public static void closeReader(CsvReader reader) {
        try {
            if (reader == null) {
                return;
            }
            reader.close();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while closing the csv reader", e);
        }
    }

    /**
     * @param reader instance of Reader to be closed
     */
    public static void closeReader(Reader reader) {
        try {
            if (reader == null) {
                return;
            }
            reader.close();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while closing the reader", e);
        }
    }

    /**
     * @param writer instance of Writer to be closed
     */
    public static void closeWriter(Writer writer) {
        try {
            if (writer == null) {
                return;
            }
            writer.close();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while closing the writer", e);
        }
    }

    /**
     * Closes passed Selectors
     *
     * @param selector - instance of selector to close
     * @throws IOException - IOException
     */
    public static void close(Selector selector) throws IOException {
        if (selector != null) {
            selector.close();
        }
    }

    /**
     * Unlike closeSilently and the closeStream, closeReader and closeWriter helpers, this
     * propagates the IOException.
     */
    public static void close(Closeable closeable) throws IOException {
        if (closeable != null) {
            closeable.close();
        }
    }

    /**
     * A null argument is a no-op. Errors are logged with the closeable's toString and not
     * rethrown.
     */
    public static void closeSilently(Closeable closeable) {
        try {
            close(closeable);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while closing " + closeable, e);
        }
    }

    /**
     * This method reads properties file name from fileName to read
     Properties from the file and converts it into an instance of Map to return to the clients.
     *
     * @param fileName It is a String based file name which has to be read for properties
     * @return Map properties object
     */
    public static Map<String, String> getLoadedPropertiesMap(String fileName) throws Exception {
        return new HashMap<>((Map) getLoadedProperties(fileName));
    }


    public static Properties getLoadedProperties(String fileName) throws IOException {
        return getLoadedProperties(new File(fileName));
    }

    public static Properties getLoadedProperties(File propFile) throws IOException {
        Properties props = new Properties();
        getLoadedProperties(props, propFile);
        return props;
    }

    private static void getLoadedProperties(Properties prop, File propFile) throws IOException {
        InputStream propStream = null;
        try {
            // The stream is closed in finally, and a load error propagates after the close.
            propStream = new FileInputStream(propFile);
            prop.load(propStream);
        } finally {
            closeStream(propStream);
        }
    }

    /**
     * @param propStream - InputStream from which Properties can be read into
     * @return - Properties read from the passed InputStream
     */
    public static Map<String, String> getLoadedPropertiesMap(InputStream propStream) throws IOException {

        // Takes ownership of propStream: it is closed even when load fails.
        Properties props = new Properties();
        try {
            props.load(propStream);
        } finally {
            closeStream(propStream);
        }

        // Properties loaded from a stream hold only String keys and values, so this copy fits
        // Map<String, String>. The copy is a plain HashMap, separate from the Properties.
        return (Map<String, String>) new HashMap((Map) props);
    }

    /**
     * This method reads properties file name from fileName, @key to read Properties from the  file and
     * converts it into an instance of Map to return to the clients.
     *
     * @param fileName It is a String based file name which has to be read for properties
     * @param key File Key
     * @return Map properties object
     */
    public static Map<String, String> getLoadedPropertiesMap(String fileName, FileAccessVerifyKey key) throws IOException {
        return new HashMap<>((Map) getLoadedProperties(fileName, key));
    }

    public static Properties getLoadedProperties(String fileName, FileAccessVerifyKey key) throws IOException {
        Properties props = new Properties();
        getLoadedProperties(props, getSecureFileWrapper(fileName, key), key);
        return props;
    }

    /**
     * @param propFile - file from which properties can be read into
     * @param key File Key
     * @return - properties read from the passed file
     */
    public static Properties getLoadedProperties(FileWrapper propFile, FileAccessVerifyKey key) throws IOException {
        // The String overload builds the wrapper from the key and calls the private method
        // directly; this overload adds an explicit check first.
        ensureAccessVerifiedForFile(propFile, key);

        Properties props = new Properties();
        getLoadedProperties(props, propFile, key);
        return props;
    }

    private static void getLoadedProperties(Properties prop, FileWrapper propFile, FileAccessVerifyKey key) throws IOException {
        InputStream propStream = null;
        try {
            // The stream is opened through the verifier looked up for key rather than a plain
            // FileInputStream.
            propStream = new FileInputStreamWrapper(propFile, FileAccessVerifyRegistry.getFileAccessVerify(key));
            prop.load(propStream);
        } finally {
            closeStream(propStream);
        }
    }

    /**
     * @param filePath - file to be read line by line
     * @return - lines read from the passed file, skipping lines starting with #
     */
    public static List readFileAsList(String filePath) throws LogException, IOException {
        validateFilePath(filePath);
        return readFileAsList(new File(filePath));
    }

    /**
     * @param filePath - file to be read line by line
     * @param key File Key
     * @return - lines read from the passed file, skipping lines starting with #
     */
    public static List readFileAsList(String filePath, FileAccessVerifyKey key) throws IOException {
        return readFileAsList(getSecureFileWrapper(filePath, key));
    }

    private static void validateFilePath(String filePath) throws LogException {
        // Checks for two literal substrings. A match throws LogException INVALID_PATH before any
        // file is opened. A null path throws NullPointerException.
        if (filePath.contains("../") || filePath.contains("%2E%2E%2F")) {
            throw new LogException(LogException.LogErrorCodes.INVALID_PATH, "Invalid file path is provided as input. This leads to path traversal. Path: " + filePath);
        }
    }

    /**
     * This method deletes the folder and its subfolders based on the file/folder path passed
     *
     * @param dirName the name of the dir path
     * @return boolean if the delete operation is succeeded
     */
    public static boolean deleteDir(String dirName) {
        return deleteDir(new File(dirName));
    }

    /**
     * This method deletes the folders and their subfolder is present within
     *
     * @param dirToBeRemoved the names of the dir path to delete
     */
    public static void deleteDir(String[] dirToBeRemoved) {
        for (String dir : dirToBeRemoved) {
            deleteDir(dir);
        }
    }

    /**
     * This recursive method deletes the folder and its subfolders based on the file/folder File instance passed
     *
     * @param dir instance of File to be removed
     * @return boolean if the delete operation is succeeded
     */
    public static boolean deleteDir(File dir) {

        // Depth-first: children are removed before the directory itself, since File.delete fails
        // on a non-empty directory. The first failure returns false at once and leaves the
        // remaining entries in place. A plain file skips the loop and is deleted directly.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * This method deletes the folder and its subfolders based on the file/folder path passed
     *
     * @param dirName the name of the dir path
     * @param key File Key
     * @return boolean if the delete operation is succeeded
     */
    public static boolean deleteDir(String dirName, FileAccessVerifyKey key) throws IOException {
        return deleteDir(getSecureFileWrapper(dirName, key));
    }

    /**
     * This method deletes the folders and their subfolder is present within
     *
     * @param dirToBeRemoved the names of the dir path to delete
     * @param key File Key
     */
    public static void deleteDir(String[] dirToBeRemoved, FileAccessVerifyKey key) throws IOException {
        for (String dir : dirToBeRemoved) {
            deleteDir(dir, key);
        }
    }

    /**
     * This recursive method deletes the folder and its subfolders based on the file/folder File instance passed
     *
     * @param dir instance of File to be removed
     * @param key File Key
     * @return boolean if the delete operation is succeeded
     */
    public static boolean deleteDir(FileWrapper dir, FileAccessVerifyKey key) throws NullPointerException, IOException, RuntimeException {
        ensureAccessVerifiedForFile(dir, key);

        return deleteDir(dir);
    }

    private static boolean deleteDir(FileWrapper dir) throws NullPointerException, IOException, RuntimeException {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                // Each child is wrapped with a new FileAccessVerify built from the parent's
                // canonical path, not from the registry key. The key is checked only once, by the
                // public caller.
                boolean success = deleteDir(new FileWrapper(dir, children[i], new FileAccessVerify(dir.getCanonicalPath())));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * This recursive method returns the length(size) of the directory passed.
     *
     * @param directory instance of File whose length is to be returned
     * @return long - length(size) of the directory
     */
    public static long getFolderSize(File directory) {
        long length = 0;
        // Only directories are summed; a plain file or a missing path gives 0, not its length.
        // Example: files of 100 and 50 bytes plus a subdirectory holding 30 bytes give 180.
        if (directory.isDirectory()) {
            for (File file : directory.listFiles()) {
                if (file.isFile()) {
                    length += file.length();
                } else {
                    length += getFolderSize(file);
                }
            }
        }
        return length;
    }

    /**
     * This recursive method returns the length(size) of the directory passed.
     *
     * @param directory instance of File whose length is to be returned
     * @param key File Key
     * @return long - length(size) of the directory
     */
    public static long getFolderSize(FileWrapper directory, FileAccessVerifyKey key) throws IOException {
        ensureAccessVerifiedForFile(directory, key);

        long length = 0;
        if (directory.isDirectory()) {
            for (File file : directory.listFiles()) {
                // Each child is re-wrapped from its canonical path, and the recursive call checks
                // it against the key again.
                FileWrapper safeFile = getSecureFileWrapper(file, key);
                if (safeFile.isFile()) {
                    length += safeFile.length();
                } else {
                    length += getFolderSize(safeFile, key);
                }
            }
        }
        return length;
    }

    /**
     * This method gets the disk usage as percentage. It gets the disk free space as percentage and minus from 100 to get the disk usage percentage
     *
     * @return disk usage as percentage.
     */
    public static int getDiskUsagePercentage() {
        return getDiskUsagePercentage(new File(System.getProperty("user.home")));
    }


    public static int getDiskUsagePercentage(String dir) {
        return getDiskUsagePercentage(new File(dir));
    }

    private static int getDiskUsagePercentage(File home) {
        // A missing directory is only logged; the calculation still runs.
        if (!home.exists()) {
            LOGGER.log(Level.INFO, "Directory does not exist : {0}", home.getAbsolutePath());
        }

        int totalSpace = (int) SizeUtil.covertBytesToGB(home.getTotalSpace());
        int freeSpace = (int) SizeUtil.covertBytesToGB(home.getFreeSpace());
        // Both sizes are whole numbers after the int casts, and the percentage is truncated too.
        // Example: 120 free of 500 total gives 24.0, so usage is 76. 123 free of 500 gives 24.6,
        // truncated to 24, so usage is also 76. If both converted sizes are 0, 0f/0 is NaN, the
        // int cast turns it into 0, and the method returns 100.
        float availablePercentage = (float) freeSpace / totalSpace * 100;
        int usagePercentage = 100 - (int) availablePercentage;
        LOGGER.log(Level.INFO, "Dir : {0} Total Disk Size = {1}GB Free Disk Size = {2}GB Disk Usage = {3}%",
                new Object[] { home, totalSpace, freeSpace, usagePercentage });
        return usagePercentage;
    }

    /**
     * This method gets the disk usage as percentage. It gets the disk free space as percentage and minus from 100 to get the disk usage percentage
     *
     * @param key File Key
     * @return disk usage as percentage.
     */
    public static int getUserHomeDiskUsagePercentage(FileAccessVerifyKey key) throws IOException {
        return getDiskUsagePercentage(getSecureFileWrapper(System.getProperty("user.home"), key));
    }


    public static int getDiskUsagePercentage(String dir, FileAccessVerifyKey key) throws IOException {
        return getDiskUsagePercentage(getSecureFileWrapper(dir, key));
    }

    private static int getDiskUsagePercentage(FileWrapper home) {
        if (!home.exists()) {
            LOGGER.log(Level.INFO, "Directory does not exist : {0}", home.getAbsolutePath());
        }
        int totalSpace = (int) SizeUtil.covertBytesToGB(home.getTotalSpace());
        int freeSpace = (int) SizeUtil.covertBytesToGB(home.getFreeSpace());
        // Same calculation as the File overload, with the same truncation and zero-size behaviour.
        float availablePercentage = (float) freeSpace / totalSpace * 100;
        int usagePercentage = 100 - (int) availablePercentage;
        LOGGER.log(Level.INFO, "Dir : {0} Total Disk Size = {1}GB Free Disk Size = {2}GB Disk Usage = {3}%",
                new Object[] { home, totalSpace, freeSpace, usagePercentage });
        return usagePercentage;
    }

    /**
     * @param is instance of InputStream from which data to be extracted
     * @return String instance of data extracted from the given InputStream
     */
    public static String getContentFromStream(InputStream is) throws IOException {
        DataInputStream dis = null;
        try {
            // The stream is read to its end. The caller's stream is closed in every case.
            dis = new DataInputStream(is);

            byte[] dataBytes = getAsBytes(dis, false);
            // Decoded with the platform default charset.
            String fileContent = new String(dataBytes);
            return fileContent;
        } finally {
            closeStream(is);
            closeStream(dis);
        }
    }

    /**
     * This method reads a file and stores values as Strings and return all the Strings
     *
     * @param file from which data to be extracted
     * @return list of strings
     */
    public static List<String> readFileAsList(File file) throws IOException {
        List<String> list = new ArrayList<>(10);

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Only lines whose first character is '#' are skipped; indented comments and blank
                // lines are kept. FileReader uses the platform default charset.
                if (!line.startsWith("#")) {
                    list.add(line);
                }
            }
            LOGGER.log(Level.FINER, "List to be returned is {0}", list);
        }
        return list;
    }

    /**
     * Same line rule as readFileAsList(File), for a stream that the caller closes.
     */
    public static List<String> readFileAsList(InputStream in) throws IOException {
        List<String> list = new ArrayList<>(10);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = br.readLine()) != null) {
            if (!line.startsWith("#")) {
                list.add(line);
            }
        }
        return list;
    }

    /**
     * This method reads a file and stores the values in the form of key and value pair.
     *
     * @param file file from which data to be extracted as map
     * @return map contains key-value pair
     */
    public static Properties readFileAsProp(String file) throws LogException, IOException {
        validateFilePath(file);
        return readFileAsProp(new File(file));
    }

    /**
     * This method reads a file and stores the values in the form of key and value pair.
     *
     * @param file file from which data to be extracted as map
     * @return map contains key-value pair
     */
    public static Properties readFileAsProp(File file) throws IOException {
        Properties prop = new Properties();

        try (FileInputStream fis = new FileInputStream(file)) {
            prop.load(fis);
        }
        return prop;
    }

    /**
     * Instantiates a file and read the data from file.
     *
     * @param filePath path of the file to read the data from
     * @return String content of the read data
     */
    public static String readFileAsStr(String filePath) throws IOException {
        return readFileAsStr(new File(filePath));
    }

    /**
     * Instantiates a file and read the data from file.
     *
     * @param file
     * @return String content of the read data
     */
    public static String readFileAsStr(File file) throws IOException {
        byte[] byteArr = readFile(file);
        return new String(byteArr);
    }

    /**
     * To find last modified time of files.
     *
     * @param filePath
     * @return last modified time in UNIX format - milliseconds
     */
    public static Long lastModifiedTime(String filePath) {
        // File.lastModified gives 0 when the file is missing or cannot be read.
        return new File(filePath).lastModified();
    }

    /**
     * Instantiates a file and read the data from file.
     *
     * @param file
     * @return byte array of the read data
     */
    public static byte[] readFile(File file) throws IOException {
        LOGGER.log(Level.FINER, "Reading file {0}.", file);
        DataInputStream dis = null;
        BufferedInputStream bis = null;
        FileInputStream fis = null;
        try {
            // The array is sized from file.length() before the file is opened. If the file is
            // shorter when read, readFully throws EOFException. Bytes beyond that length are not
            // read.
            byte[] dataBytes = new byte[(int) file.length()];
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            dis = new DataInputStream(bis);
            dis.readFully(dataBytes);
            return dataBytes;
        } finally {
            // All three streams are closed on every path. closeStream logs and swallows close
            // errors, so they never replace the returned bytes or the read exception.
            closeStream(fis);
            closeStream(bis);
            closeStream(dis);
        }
    }

    /**
     * This method reads a file and stores values as Strings and return all the Strings
     *
     * @param file from which data to be extracted
     * @param key File Key
     * @return list of strings
     */
    public static List<String> readFileAsList(FileWrapper file, FileAccessVerifyKey key) throws IOException {
        ensureAccessVerifiedForFile(file, key);

        List<String> list = new ArrayList<>(10);

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Same line rule as readFileAsList(File).
                if (!line.startsWith("#")) {
                    list.add(line);
                }
            }

            LOGGER.log(Level.FINER, "List to be returned is {0}", list);
        }
        return list;
    }

    /**
     * This method reads a file and stores the values in the form of key and value pair.
     *
     * @param file file from which data to be extracted as map
     * @param key File Key
     * @return map contains key-value pair
     */
    public static Properties readFileAsProp(String file, FileAccessVerifyKey key) throws LogException, IOException {
        return readFileAsProp(getSecureFileWrapper(file, key), key);
    }

    /**
     * This method reads a file and stores the values in the form of key and value pair.
     *
     * @param file file from which data to be extracted as map
     * @param key File Key
     * @return map contains key-value pair
     */
    public static Properties readFileAsProp(FileWrapper file, FileAccessVerifyKey key) throws IOException {
        ensureAccessVerifiedForFile(file, key);

        Properties prop = new Properties();

        try (FileInputStream fis = new FileInputStreamWrapper(file, FileAccessVerifyRegistry.getFileAccessVerify(key))) {
            prop.load(fis);
        }
        return prop;
    }

    /**
     * Instantiates a file and read the data from file.
     *
     * @param filePath path of the file to read the data from
     * @param key File Key
     * @return String content of the read data
     */
    public static String readFileAsStr(String filePath, FileAccessVerifyKey key) throws IOException {
        return readFileAsStr(getSecureFileWrapper(filePath, key), key);
    }

    /**
     * Instantiates a file and read the data from file.
     *
     * @param file
     * @param key File Key
     * @return String content of the read data
     */
    public static String readFileAsStr(FileWrapper file, FileAccessVerifyKey key) throws IOException {
        byte[] byteArr = readFile(file, key);
        return new String(byteArr);
    }

    /**
     * To find last modified time of files.
     *
     * @param filePath
     * @param key File Key
     * @return last modified time in UNIX format - milliseconds
     */
    public static Long lastModifiedTime(String filePath, FileAccessVerifyKey key) throws IOException {
        return getSecureFileWrapper(filePath, key).lastModified();
    }

    /**
     * Instantiates a file and read the data from file.
     *
     * @param file
     * @param key File Key
     * @return byte array of the read data
     */
    public static byte[] readFile(FileWrapper file, FileAccessVerifyKey key) throws IOException {
        ensureAccessVerifiedForFile(file, key);

        LOGGER.log(Level.FINER, "Reading file {0}.", file);
        DataInputStream dis = null;
        BufferedInputStream bis = null;
        FileInputStreamWrapper fis = null;
        try {
            byte[] dataBytes = new byte[(int) file.length()];
            fis = new FileInputStreamWrapper(file, FileAccessVerifyRegistry.getFileAccessVerify(key));
            bis = new BufferedInputStream(fis);
            dis = new DataInputStream(bis);
            dis.readFully(dataBytes);
            return dataBytes;
        } finally {
            // Same sizing and closing rules as readFile(File); the stream is opened through the
            // verifier for key.
            closeStream(fis);
            closeStream(bis);
            closeStream(dis);
        }
    }

    /**
     * This method writes the content(String fileContent) values in the file specified (String fileName)
     *
     * @param fileName File path
     * @param fileContent String to be write into the file
     */
    public static void writeFile(String fileName, String fileContent) throws IOException {
        writeFile(new File(fileName), false, fileContent);
    }

    /**
     * This method writes the content(String fileContent) values in the file specified (File file)
     * <p>
     *
     * @param file File instance of the file path
     * @param fileContent String to be write into the file
     */
    public static void writeFile(File file, String fileContent) throws IOException {
        writeFile(file, false, fileContent);
    }

    /**
     * This method writes the content(String fileContent) values in the file specified (File file)
     * <p>
     *
     * @param file String instance of the file path
     * @param isAppend true will result in appending the data to the file contents
     * @param fileContent String to be write into the file
     */
    public static void writeFile(File file, boolean isAppend, String fileContent) throws IOException {
        createDirAndWriteFile(file, isAppend, fileContent, false);
    }

    /**
     * This method creates the parent folder and writes the content(String fileContent) values in the file specified (File file)
     * <p>
     *
     * @param file String instance of the file path
     * @param fileContent String to be write into the file
     */
    public static void createDirAndWriteFile(File file, String fileContent) throws IOException {
        createDirAndWriteFile(file, false, fileContent, true);
    }

    /**
     * This method creates the parent folder and writes the content(String fileContent) values in the file specified (File file)
     * <p>
     *
     * @param file String instance of the file path
     * @param isAppend true will result in appending the data to the file contents
     * @param fileContent String to be write into the file
     */
    public static void createDirAndWriteFile(File file, boolean isAppend, String fileContent) throws IOException {
        createDirAndWriteFile(file, isAppend, fileContent, true);
    }

    /**
     * This method creates the parent folder and writes the content(String fileContent) values in the file specified (File file)
     * <p>
     *
     * @param file String instance of the file path
     * @param isAppend true will result in appending the data to the file contents
     * @param fileContent String to be write into the file
     * @param createDir true- if needs to create a parent directory
     */
    public static void createDirAndWriteFile(File file, boolean isAppend, String fileContent, boolean createDir)
            throws IOException {
        // When createDir is true the file must have a parent, because getParentFile() is used
        // without a null check. A parent path that already exists is only logged.
        if (createDir) {
            File parentFile = file.getParentFile();
            createDirIfNotExists(parentFile.getAbsolutePath());
        }

        FileWriter writer = null;
        try {
            // With isAppend false an existing file is truncated. FileWriter writes with the
            // platform default charset. closeWriter swallows errors from the closing flush, so
            // such a failure is only logged.
            writer = new FileWriter(file, isAppend);
            writer.write(fileContent);
        } finally {
            closeWriter(writer);
        }
    }

    /**
     * This method creates a new dir with all the parent dirs if they does not exist
     *
     * @param dirPath dir path to be the created
     */
    public static void createDir(String dirPath) {
        File logDir = new File(dirPath);
        logDir.mkdirs();
    }


    /**
     * This method creates a new dir with all the parent dirs if they does not exist
     *
     * @param dirPath dir path to be the created
     */
    public static void createDirIfNotExists(String dirPath) {
        File logDir = new File(dirPath);
        // exists() is also true for a regular file at that path, and in that case nothing is
        // created.
        if (logDir.exists()) {
            LOGGER.log(Level.INFO, "Directory {0} already exists", dirPath);
        } else {
            LOGGER.log(Level.INFO, "Creating Directory {0} ", dirPath);
            logDir.mkdirs();
        }
    }

    /**
     * This method writes the content(String fileContent) values in the file specified (theString fileName)
     *
     * @param fileName File path
     * @param fileContent String to be write into the file
     * @param key File Key
     */
    public static void writeFile(String fileName, String fileContent, FileAccessVerifyKey key) throws IOException {
        writeFile(getSecureFileWrapper(fileName, key), false, fileContent);
    }

    /**
     * This method writes the content(String fileContent) values in the file specified (FileWrapper file)
     *
     * @param file String instance of the file path
     * @param key File Key
     * @param fileContent String to be write into the file
     */
    public static void writeFile(FileWrapper file, String fileContent, FileAccessVerifyKey key) throws IOException {
        ensureAccessVerifiedForFile(file, key);
        writeFile(file, false, fileContent);
    }

    public static void writeFile(FileWrapper file, boolean isAppend, String fileContent, FileAccessVerifyKey key) throws IOException {
        ensureAccessVerifiedForFile(file, key);
        writeFile(file, isAppend, fileContent);
    }

    /**
     * Resolves to the File overload with createDir false, so no parent directory is created.
     */
    private static void writeFile(FileWrapper file, boolean isAppend, String fileContent) throws IOException {
        createDirAndWriteFile(file, isAppend, fileContent, false);
    }

    /**
     * This method creates the parent folder and writes the content(String fileContent) values in the file specified (FileWrapper file)
     *
     * @param file String instance of the file path
     * @param key File Key
     * @param fileContent String to be write into the file
     */
    public static void createDirAndWriteFile(FileWrapper file, String fileContent, FileAccessVerifyKey key) throws IOException {
        createDirAndWriteFile(file, false, fileContent, true, key);
    }


    /**
     * This method creates the parent folder and writes the content(String fileContent) values in the file specified (FileWrapper file)
     *
     * @param file String instance of the file path
     * @param isAppend true will result in appending the data to the file contents
     * @param fileContent String to be write into the file
     */
    public static void createDirAndWriteFile(FileWrapper file, boolean isAppend, String fileContent,
                                             FileAccessVerifyKey key) throws IOException {
        createDirAndWriteFile(file, isAppend, fileContent, true, key);
    }

    /**
     * This method creates the parent folder and writes the content(String fileContent) values in the file specified (FileWrapper file)
     *
     * @param file FileWrapper instance of the file path
     * @param isAppend true will result in appending the data to the file contents
     * @param fileContent String to be write into the file
     * @param createDir true- if needs to create a parent directory
     */
    public static void createDirAndWriteFile(FileWrapper file, boolean isAppend, String fileContent, boolean createDir,
                                             FileAccessVerifyKey key) throws IOException {
        // The check runs before the parent is created or anything is written.
        ensureAccessVerifiedForFile(file, key);

        if (createDir) {
            File parentFile = file.getParentFile();
            createDirIfNotExists(parentFile.getAbsolutePath(), key);
        }

        FileWriter writer = null;
        try {
            writer = new FileWriter(file, isAppend);
            writer.write(fileContent);
        } finally {
            closeWriter(writer);
        }
    }

    /**
     * This method creates a new dir with all the parent dirs if they does not exist
     *
     * @param dirPath dir path to be the created
     * @param key File Key
     */
    public static void createDir(String dirPath, FileAccessVerifyKey key) throws IOException {
        FileWrapper logDir = getSecureFileWrapper(dirPath, key);
        logDir.mkdirs();
    }

    /**
     * This method creates a new dir with all the parent dirs if they does not exist
     *
     * @param dirPath dir path to be the created
     * @param key File Key
     */
    public static void createDirIfNotExists(String dirPath, FileAccessVerifyKey key) throws IOException {
        FileWrapper logDir = getSecureFileWrapper(dirPath, key);
        if (logDir.exists()) {
            LOGGER.log(Level.INFO, "Directory {0} already exists", dirPath);
        } else {
            LOGGER.log(Level.INFO, "Creating Directory {0} ", dirPath);
            logDir.mkdirs();
        }
    }

    /**
     * This method will delete the file less than the given number
     *
     * @param dir contains directories with name of date as number eg: 20181001 20181010 ...etc
     * @param num filter by this number
     */
    public static void deleteDirLessthanGivenNum(File dir, int num) {
        if (!dir.exists()) {
            return;
        }
        File[] containFiles = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read.
        if (containFiles == null) {
            return;
        }
        for (File file : containFiles) {
            // Every entry name must parse as an int. A non-numeric name throws
            // NumberFormatException and ends the pass, leaving later entries untouched. The bound
            // is inclusive: with num 20181005, entries 20181001 and 20181005 are removed and
            // 20181010 stays.
            if (Integer.parseInt(file.getName()) <= num) {
                deleteDir(file);
                LOGGER.log(Level.INFO, "Old file {0} deleted successfully", file.getPath());
            }
        }
    }

    /**
     * This method will delete the file less than the given number
     *
     * @param dir contains directories with name of date as number eg: 20181001 20181010 ...etc
     * @param num filter by this number
     * @param key File Key
     */
    public static void deleteDirLessthanGivenNum(FileWrapper dir, int num, FileAccessVerifyKey key) throws IOException {
        ensureAccessVerifiedForFile(dir, key);
        if (!dir.exists()) {
            return;
        }
        File[] containFiles = dir.listFiles();
        if (containFiles == null) {
            return;
        }
        for (File file : containFiles) {
            FileWrapper safeFile = getSecureFileWrapper(file, key);
            // Same name rule and inclusive bound as the File version. Each entry is re-wrapped
            // from its canonical path before deletion.
            if (Integer.parseInt(safeFile.getName()) <= num) {
                deleteDir(safeFile);
                LOGGER.log(Level.INFO, "Old file {0} deleted successfully", safeFile.getPath());
            }
        }
    }

    /**
     * Returns files from the directory which is passed that were last modified before the given time
     *
     * @param dir directory who's files to be filtered
     * @param dateinmillis time in milliseconds to compare the last modified time against
     * @return File filtered files last modified before the given time
     */
    public static File[] filterFilesLastModifiedTime(File dir, long dateinmillis) {
        if (!dir.exists()) {
            LOGGER.log(Level.INFO, "File path {0} does not exist.", dir.getName());
            // A missing directory yields null, not an empty array. deleteFiles treats null as
            // nothing deleted and returns false.
            return null;
        }
        // Strict less-than, so a file modified exactly at dateinmillis is excluded.
        // File.lastModified gives 0 for a path it cannot read, which passes any positive cutoff.
        FilenameFilter filter = (parentDir, name) -> {
            String file = parentDir + FILE_SEP + name;
            return lastModifiedTime(file) < dateinmillis;
        };
        return dir.listFiles(filter);
    }

    /**
     * This method will get the all the files inside the given directory which is starts with the given string pattern.
     *
     * @param dir directory who's files to be filtered
     * @param logType filter pattern
     * @return File filtered files that start with the given log type
     */
    public static File[] filterFilesStartsWith(File dir, String logType) {
        if (!dir.exists()) {
            LOGGER.log(Level.INFO, "File path {0} does not exist.", dir.getName());
            return null;
        }
        FilenameFilter filter = (parentDir, name) -> name.startsWith(logType);
        return dir.listFiles(filter);
    }

    /**
     * This method will get files from the given directory which is not starts with the given string pattern.
     *
     * @param dir directory who's files to be filtered
     * @param logType filter pattern
     * @return File filtered files that does not start with the given log type
     */
    public static File[] filterFilesNotStartsWith(File dir, String logType) {
        if (!dir.exists()) {
            LOGGER.log(Level.INFO, "File path {0} does not exist.", dir.getName());
            return null;
        }
        FilenameFilter filter = (parentDir, name) -> !name.startsWith(logType);
        return dir.listFiles(filter);
    }

    /**
     * This method will get the files inside the given directory which do not start with any of the given string patterns.
     *
     * @param dir directory who's files to be filtered
     * @param prefixes filter pattern
     * @return File filtered files that does not start with any given log type
     */
    public static File[] filterFilesNotStartsWith(File dir, String... prefixes) {
        if (!dir.exists()) {
            LOGGER.log(Level.INFO, "File path {0} does not exist.", dir.getName());
            return null;
        }
        // With no prefixes every entry is returned.
        return Arrays.stream(dir.listFiles()).filter(file -> {
            for (String prefix : prefixes) {
                if (file.getName().startsWith(prefix)) {
                    return false;
                }
            }
            return true;
        }).toArray(File[]::new);
    }

    /**
     * Returns files from the directory which is passed that were last modified before the given time
     *
     * @param dir directory who's files to be filtered
     * @param dateinmillis time in milliseconds to compare the last modified time against
     * @param key File Key
     * @return File filtered files last modified before the given time
     */
    public static File[] filterFilesLastModifiedTime(FileWrapper dir, long dateinmillis, FileAccessVerifyKey key)
            throws IOException {
        ensureAccessVerifiedForFile(dir, key);

        if (!dir.exists()) {
            LOGGER.log(Level.INFO, "File path {0} does not exist.", dir.getName());
            return null;
        }
        FilenameFilter filter = (parentDir, name) -> {
            String file = parentDir + FILE_SEP + name;
            return lastModifiedTime(file) < dateinmillis;
        };
        return dir.listFiles(filter);
    }

    /**
     * This method will get all the files inside the given directory which is starts with the given string pattern.
     *
     * @param dir directory who's files to be filtered
     * @param logType filter pattern
     * @param key File Key
     * @return File filtered files that start with the given log type
     */
    public static File[] filterFilesStartsWith(FileWrapper dir, String logType, FileAccessVerifyKey key)
            throws IOException {
        ensureAccessVerifiedForFile(dir, key);

        if (!dir.exists()) {
            LOGGER.log(Level.INFO, "File path {0} does not exist.", dir.getName());
            return null;
        }
        FilenameFilter filter = (parentDir, name) -> name.startsWith(logType);
        return dir.listFiles(filter);
    }

    /**
     * This method will get the files inside the given directory which is not starts with the given string pattern.
     *
     * @param dir directory who's files to be filtered
     * @param logType filter pattern
     * @param key File Key
     * @return File filtered files that does not start with the given log type
     */
    public static File[] filterFilesNotStartsWith(FileWrapper dir, String logType, FileAccessVerifyKey key)
            throws IOException {
        ensureAccessVerifiedForFile(dir, key);

        if (!dir.exists()) {
            LOGGER.log(Level.INFO, "File path {0} does not exist.", dir.getName());
            return null;
        }
        FilenameFilter filter = (parentDir, name) -> !name.startsWith(logType);
        return dir.listFiles(filter);
    }

    /**
     * This method will get the files inside the given directory which is not starts with the any given string pattern.
     *
     * @param dir directory who's files to be filtered
     * @param key File Key
     * @param prefixes filter pattern
     * @return File filtered files that does not start with any given log type
     */
    public static File[] filterFilesNotStartsWith(FileWrapper dir, FileAccessVerifyKey key, String... prefixes)
            throws IOException {
        ensureAccessVerifiedForFile(dir, key);

        if (!dir.exists()) {
            LOGGER.log(Level.INFO, "File path {0} does not exist.", dir.getName());
            return null;
        }

        return Arrays.stream(dir.listFiles()).filter(file -> {
            for (String prefix : prefixes) {
                if (file.getName().startsWith(prefix)) {
                    return false;
                }
            }
            return true;
        }).toArray(File[]::new);

    }

    /**
     * This method deletes the given files, stopping at the first file that could not be deleted.
     *
     * @param files files to be deleted
     * @return boolean delete operation status
     */
    public static boolean deleteFiles(File[] files) {
        boolean status = deleteFiles(files, true);
        return status;
    }

    /**
     * This method deletes the given files, stopping at the first file that could not be deleted.
     *
     * @param files files to be deleted
     * @param log if this value is true log the status else not
     * @return boolean delete operation status
     */
    public static boolean deleteFiles(File[] files, boolean log) {
        // null means nothing was listed, as when a filter ran on a missing directory, and returns
        // false. An empty array returns true. The loop stops at the first failure, so later files
        // remain.
        if (files == null) {
            LOGGER.log(Level.INFO, "Skipped Removing files, Getting empty file list.");
            return false;
        }
        for (File file : files) {
            if (!deleteFile(file, log)) {
                return false;
            }
        }
        return true; // This is to denote that the all the files are deleted successfully
    }

    /**
     * This method deletes the given file.
     *
     * @param file file to be deleted
     * @param log if this value is true log the status else not
     * @return boolean delete operation status
     */
    public static boolean deleteFile(File file, boolean log) {
        if (file == null) {
            LOGGER.log(Level.INFO, "Getting empty file.");
            return false;
        }
        // A failed delete is logged whatever the log flag says; only success messages depend on
        // it.
        if (file.delete()) {
            if (log) {
                LOGGER.log(Level.INFO, "old file {0} removed successfully", file.getName());
            }
            return true;
        } else {
            LOGGER.log(Level.INFO, "old file {0} deletion failed", file.getName());
            return false;
        }
    }

    /**
     * This method deletes the given files, stopping at the first file that could not be deleted.
     *
     * @param files files to be deleted
     * @param key File Key
     * @return boolean delete operation status
     */
    public static boolean deleteFiles(File[] files, FileAccessVerifyKey key) throws IOException {
        boolean status = deleteFiles(files, true, key);
        return status;
    }

    /**
     * This method deletes the given files, stopping at the first file that could not be deleted.
     *
     * @param files files to be deleted
     * @param log if this value is true log the status else not
     * @param key File Key
     * @return boolean delete operation status
     */
    public static boolean deleteFiles(File[] files, boolean log, FileAccessVerifyKey key) throws IOException {
        if (files == null) {
            LOGGER.log(Level.INFO, "Skipped Removing files, Getting empty file list.");
            return false;
        }
        if (log) {
            // Counts are logged at FINE, only when log is true.
            LOGGER.log(Level.FINE, "Starting batch deletion of {0} file(s)", files.length);
        }
        int deletedCount = 0;
        for (File file : files) {
            // Each file is re-wrapped from its canonical path, and deleteFile checks it with key
            // before deleting.
            FileWrapper safeFile = getSecureFileWrapper(file, key);
            if (!deleteFile(safeFile, log, key)) {
                return false;
            }
            deletedCount++;
        }
        if (log) {
            LOGGER.log(Level.FINE, "Successfully deleted {0} file(s) in batch", deletedCount);
        }
        return true;
    }

    /**
     * This method deletes the given file.
     *
     * @param file file to be deleted
     * @param log if this value is true log the status else not
     * @param key File Key
     * @return boolean delete operation status
     */
    public static boolean deleteFile(FileWrapper file, boolean log, FileAccessVerifyKey key) throws IOException {
        // The null check comes before the access check, so a null file returns false without
        // looking up the key.
        if (file == null) {
            LOGGER.log(Level.INFO, "Getting empty file.");
            return false;
        }
        ensureAccessVerifiedForFile(file, key);
        if (file.delete()) {
            if (log) {
                LOGGER.log(Level.INFO, "old file {0} removed successfully", file.getName());
            }
            return true;
        } else {
            LOGGER.log(Level.INFO, "old file {0} deletion failed", file.getName());
            return false;
        }
    }

    /**
     * Parses the passed YAML file and returns the read Map
     *
     * @param fileName - name of the file whic has to be read as YAML
     * @param key - mapping key whose maps are tagged with the file name
     * @return - Map representation of the contents of the passed file
     * @throws Exception Exception
     */

    public static Map parseYAMLAndAssignFileKey(String fileName, String key) throws Exception {
        // Uses the limit of 100 instead of the library default, and tags matching mappings with
        // the file name.
        return parseYAML(new File(fileName), key, MAX_ALIAS_FOR_COLLECTIONS);
    }


    public static Map parseYAML(String fileName) throws Exception {
        return parseYAML(new File(fileName), null, DEFAULT_MAX_ALIAS_FOR_COLLECTIONS);
    }

    public static JSONObject convertYamlToJsonObject(String yamlFilePath) throws Exception {
        Map<String, Object> yamlData = parseYAML(yamlFilePath);

        JSONObject jsonObject = new JSONObject(yamlData);
        return jsonObject;
    }

    /**
     * Parses the passed YAML file and returns the read Map
     *
     * @param fileName - instance of the file which has to be read as YAML
     * @return - Map representation of the contents of the passed file
     * @throws Exception Exception
     */
    public static Map parseYAML(File fileName) throws Exception {
        return parseYAML(fileName, null, DEFAULT_MAX_ALIAS_FOR_COLLECTIONS);
    }

    /**
     * Parses the passed YAML file and returns the read Map
     *
     * @param fileName - name of the file whic has to be read as YAML
     * @return - Map representation of the contents of the passed file
     * @throws Exception exception while doing operation
     */
    public static Map parseYAML(String fileName, boolean needImmutableMap) throws Exception {
        Map map = parseYAML(fileName, DEFAULT_MAX_ALIAS_FOR_COLLECTIONS);
        // The map goes through MapUtil.makeImmutable only when needImmutableMap is true.
        return needImmutableMap ? MapUtil.makeImmutable(map) : map;
    }


    /**
     * Parses the passed YAML file with the given alias limit and returns the read Map
     *
     * @param fileName - name of the file which has to be read as YAML
     * @param maxAliasesForCollections - maximum number of aliases allowed for collections
     * @return - Map representation of the contents of the passed file
     * @throws Exception exception while doing operation
     */
    public static Map parseYAML(String fileName, int maxAliasesForCollections) throws Exception {
        return parseYAML(new File(fileName), null, maxAliasesForCollections);
    }

    private static Map parseYAML(File fileName, String key, int maxAliasesForCollections) throws Exception {

        LoaderOptions opt = new LoaderOptions();
        // The loader rejects a document whose collections use more aliases than this count, so
        // anchor chains cannot expand without bound during load.
        opt.setMaxAliasesForCollections(maxAliasesForCollections);
        Yaml parser;

        if (key == null) {
            // SafeConstructor builds only standard YAML types such as maps, lists and scalars.
            // FileNameConstructor extends it, so tagging keeps the same restriction.
            parser = new Yaml(new SafeConstructor(opt));
        } else {
            parser = new Yaml(new FileNameConstructor(fileName.toString(), key, opt));
        }

        String fileContent = readFileAsStr(fileName);
        Map map = loadYAML(parser, fileContent);
        // An empty document loads as null. Callers get Collections.EMPTY_MAP instead, which
        // rejects put.
        return map == null ? Collections.EMPTY_MAP : map;
    }

    /**
     * This method parses the YAML contents from the given InputStream.
     *
     * @param io instance of InputStream representing the YAML contents
     * @return Map object representing the YAML contents
     */
    public static Map parseYAML(InputStream io) {
        // The inner overload has already closed io. This second close goes through closeStream,
        // which logs any error instead of throwing.
        try {
            return parseYAML(io, DEFAULT_MAX_ALIAS_FOR_COLLECTIONS);
        } finally {
            IOUtil.closeStream(io);
        }
    }

    /**
     * Takes ownership of io: it is closed whether parsing succeeds or throws.
     */
    public static Map parseYAML(InputStream io, int maxAliasesForCollections) {
        try {
            LoaderOptions opt = new LoaderOptions();
            opt.setMaxAliasesForCollections(maxAliasesForCollections);
            Yaml parser = new Yaml(new SafeConstructor(opt));
            // Unlike the file-based overloads, a null from an empty document is returned as is
            // here.
            Map map = (Map) parser.load(io);

            return map;
        } finally {
            IOUtil.closeStream(io);
        }
    }

    /**
     * Parses the passed YAML file and returns the read Map
     *
     * @param fileName - name of the file whic has to be read as YAML
     * @param key - mapping key whose maps are tagged with the file name
     * @param registryKey FileAccessVerify Key
     * @return - Map representation of the contents of the passed file
     */
    public static Map parseYAMLAndAssignFileKey(String fileName, String key,
                                                FileAccessVerifyKey registryKey) throws IOException {
        FileWrapper fileWrapper = getSecureFileWrapper(fileName, registryKey);
        // The file-key path uses the limit of 100, as in the unkeyed version.
        return parseYAML(fileWrapper, key, MAX_ALIAS_FOR_COLLECTIONS, registryKey);
    }

    /**
     * Parses the passed YAML file and returns the read Map
     *
     * @param fileName - name of the file whic has to be read as YAML
     * @param registryKey FileAccessVerify Key
     * @return - Map representation of the contents of the passed file
     */
    public static Map parseYAML(String fileName, FileAccessVerifyKey registryKey) throws IOException {
        return parseYAML(fileName, DEFAULT_MAX_ALIAS_FOR_COLLECTIONS, registryKey);
    }

    public static JSONObject convertYamlToJsonObject(String yamlFilePath,
                                                     FileAccessVerifyKey registryKey) throws IOException {
        Map<String, Object> yamlData = parseYAML(yamlFilePath, registryKey);
        JSONObject jsonObject = new JSONObject(yamlData);
        return jsonObject;
    }

    /**
     * Parses the passed YAML file and returns the read Map
     *
     * @param file - instance of the file which has to be read as YAML
     * @param registryKey FileAccessVerify Key
     * @return - Map representation of the contents of the passed file
     */
    public static Map parseYAML(FileWrapper file, FileAccessVerifyKey registryKey) throws IOException {
        // Verifies the file here. The read inside the private overload goes through readFile(file,
        // key), which verifies it again.
        ensureAccessVerifiedForFile(file, registryKey);
        return parseYAML(file, null, DEFAULT_MAX_ALIAS_FOR_COLLECTIONS, registryKey);
    }

    /**
     * Parses the passed YAML-file-name and returns the read Map
     *
     * @param fileName - name of the file which has to be read as YAML
     * @return - Map representation of the contents of the passed file
     */
    public static Map parseYAML(String fileName, boolean needImmutableMap,
                                FileAccessVerifyKey registryKey) throws IOException {
        Map map = parseYAML(fileName, DEFAULT_MAX_ALIAS_FOR_COLLECTIONS, registryKey);
        return needImmutableMap ? MapUtil.makeImmutable(map) : map;
    }

    /**
     * @param fileName - name of the file whic has to be read as YAML
     * @param maxAliasesForCollections - maximum number of aliases allowed for collections
     * @param registryKey FileAccessVerify Key
     * @return - Map representation of the contents of the passed file
     */
    public static Map parseYAML(String fileName, int maxAliasesForCollections,
                                FileAccessVerifyKey registryKey) throws IOException {
        FileWrapper fileWrapper = getSecureFileWrapper(fileName, registryKey);
        return parseYAML(fileWrapper, null, maxAliasesForCollections, registryKey);
    }

    private static Map parseYAML(FileWrapper file, String key, int maxAliasesForCollections,
                                 FileAccessVerifyKey registryKey) throws IOException {
        LoaderOptions opt = new LoaderOptions();
        opt.setMaxAliasesForCollections(maxAliasesForCollections);
        Yaml parser;

        if (key == null) {
            parser = new Yaml(new SafeConstructor(opt));
        } else {
            parser = new Yaml(new FileNameConstructor(file.toString(), key, opt));
        }

        String fileContent = readFileAsStr(file, registryKey);
        Map map = loadYAML(parser, fileContent);
        return map == null ? Collections.EMPTY_MAP : map;
    }

    private static synchronized Map loadYAML(Yaml parser, String fileContent) {
        Map map = parser.load(fileContent);
        // Checked straight after load, because the flag is set while the document is being
        // constructed. Clearing it here stops it from carrying over into the next parse.
        if (fileKeyExists) {
            map.put("_dev_fileKeyExists", true);
            fileKeyExists = false;
        }
        return map;
    }

    public static boolean isGZipped(String path) {
        int magic = 0;
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            // Builds a value from the first two bytes, low byte first. A gzip file starts 0x1f
            // 0x8b, which gives 0x8b1f, the value of GZIP_MAGIC. On an empty file both reads
            // return -1, giving 0xffff, so the result is false. A file that cannot be opened
            // leaves magic at 0, also false.
            magic = raf.read() & 0xff | ((raf.read() << 8) & 0xff00);
        } catch (Exception e) {
            LOGGER.log(Level.FINEST, "Error in reading first 2 bytes {0}", path);
        }
        return magic == GZIPInputStream.GZIP_MAGIC;
    }

    /**
     * This method renames the existing given old file name to the given new file name
     *
     * @param logDirectoryPath file location
     * @param oldFileName existing old file name
     * @param newFileName new file name
     * @param suffix suffix pattern
     * @return int operation status
     */
    public static int renameFile(String logDirectoryPath, String oldFileName, String newFileName, String suffix) {
        // RENAME_FILE_NOT_EXIST is returned only when the directory is missing. A missing old file
        // shows up as RENAME_FILE_FAILURE, because renameTo returns false. Names are built as name
        // + suffix: "app" with ".log" gives "app.log".
        File dir = new File(logDirectoryPath);
        File oldFile = new File(dir, oldFileName + suffix);
        if (!dir.exists()) {
            LOGGER.log(Level.INFO, "file path {0} doesnt exists .", dir.getName());
            return RENAME_FILE_NOT_EXIST;
        }

        File newFileNameWithSuffix = new File(dir, newFileName + suffix);
        LOGGER.log(Level.INFO, "new file to rename is {0}", newFileNameWithSuffix);
        boolean renameSuccessful = oldFile.renameTo(newFileNameWithSuffix);

        if (renameSuccessful) {
            LOGGER.log(Level.INFO, "old file {0} renamed successfully", oldFile.getName());
            return RENAME_FILE_SUCCESSFUL;
        } else {
            LOGGER.log(Level.SEVERE, "Problem in rotating the old file {0}", oldFile.getName());
            return RENAME_FILE_FAILURE;
        }
    }

    /**
     * This method renames the existing given old file name to the given new file name
     *
     * @param logDirectoryPath file location
     * @param oldFileName existing old file name
     * @param newFileName new file name
     * @param suffix suffix pattern
     * @param key File Key
     * @return int operation status
     */
    public static int renameFile(String logDirectoryPath, String oldFileName, String newFileName, String suffix,
                                 FileAccessVerifyKey key) throws IOException {
        FileWrapper dir = getSecureFileWrapper(logDirectoryPath, key);
        // Both names are joined with FILE_SEP onto the directory's absolute path and wrapped with
        // the same key.
        FileWrapper oldFile = getSecureFileWrapper(dir.getAbsolutePath() + FILE_SEP + oldFileName + suffix, key);
        if (!dir.exists()) {
            LOGGER.log(Level.INFO, "file path {0} doesnt exists .", dir.getName());
            return RENAME_FILE_NOT_EXIST;
        }

        FileWrapper newFileNameWithSuffix = getSecureFileWrapper(dir.getAbsolutePath() + FILE_SEP + newFileName + suffix, key);
        LOGGER.log(Level.INFO, "new file to rename is {0}", newFileNameWithSuffix);
        boolean renameSuccessful = oldFile.renameTo(newFileNameWithSuffix);

        if (renameSuccessful) {
            LOGGER.log(Level.INFO, "old file {0} renamed successfully", oldFile.getName());
            return RENAME_FILE_SUCCESSFUL;
        } else {
            LOGGER.log(Level.SEVERE, "Problem in rotating the old file {0}", oldFile.getName());
            return RENAME_FILE_FAILURE;
        }
    }

    /**
     * This method reads the given InputStream fully and returns its content as bytes.
     *
     * @param in instance of InputStream to be read
     * @return byte array of the data read from the stream
     */
    public static byte[] getAsBytes(InputStream in, boolean needExceptionHandling) throws IOException {
        // Closing a ByteArrayOutputStream has no effect. in is left open for the caller. With
        // needExceptionHandling true, a read error yields only the bytes read up to that point.
        ByteArrayOutputStream bout = null;
        try {
            bout = new ByteArrayOutputStream();
            write(in, bout, needExceptionHandling);
            byte[] array = bout.toByteArray();
            return array;
        } finally {
            IOUtil.closeStream(bout);
        }
    }

    /**
     * This method copies the input stream content to the given output stream.
     *
     * @param in instance of input strem to write to the output stream
     * @param out instance of output stream to write the given input stream data
     */
    public static void write(InputStream in, OutputStream out, boolean needExceptionHandling) throws IOException {
        // Neither stream is closed here; the caller owns both. On an IOException with
        // needExceptionHandling true, the bytes copied so far are flushed and the method returns
        // normally. With false the exception is rethrown. A flush that fails inside the catch
        // still propagates.
        try {
            byte[] array = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(array)) != -1) {
                out.write(array, 0, bytesRead);
            }

            out.flush();
        } catch (IOException e) {
            if(needExceptionHandling) {
                LOGGER.log(Level.WARNING, "Exception while writing data ", e);
                out.flush();
            }
            else {
                throw e;
            }
        }
    }

    /**
     * This method will get the only dir lists from the given path without any recursive
     *
     * @param path specifies the parent directory in which the dir to be filtered.
     * @return list contains directory from the parent path. list's size is zero if path does not contain any directory
     */
    public static List<String> getContainsDirectory(String path) {
        List<String> dirlist = new ArrayList<>();
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    dirlist.add(files[i].getName());
                }
            }
        }
        return dirlist;
    }

    /**
     * This method will get the only dir lists from the given path without any recursive
     *
     * @param path specifies the parent directory in which the dir to be filtered.
     * @param key File Key
     * @return list contains directory from the parent path. list's size is zero if path does not contain any directory
     */
    public static List<String> getContainsDirectory(String path, FileAccessVerifyKey key) throws IOException {
        List<String> dirlist = new ArrayList<>();
        File[] files = getSecureFileWrapper(path, key).listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    dirlist.add(files[i].getName());
                }
            }
        }
        return dirlist;
    }


    private static List<String> getFilteredFileOrDirectoryList(String path, String patternRegex, boolean isFile) {
        List<String> filelist = new ArrayList<>();
        File file = new File(path);
        // String.matches needs the whole name to match: "app.*\\.log" accepts "app1.log" but not
        // "old_app1.log". The pattern is compiled again for each name.
        FilenameFilter filter = (dir, name) -> name.matches(patternRegex);
        File[] files = file.listFiles(filter);
        if (files == null) {
            return filelist;
        }
        for (int i = 0; i < files.length; i++) {
            // isFile true keeps only regular files, false keeps only directories. Entries that are
            // neither are dropped either way.
            if (isFile && files[i].isFile() || !isFile && files[i].isDirectory()) {
                filelist.add(files[i].getName());
            }
        }
        return filelist;
    }

    /**
     * This method will get the files lists from the given path without any recursive
     *
     * @param path specifies the parent directory in which the file to be filtered.
     * @param patternRegex filter file list based on the given regex
     * @return list contains all the file from the parent path based on regex filter
     */
    public static List<String> getFilteredFileList(String path, String patternRegex) {
        return getFilteredFileOrDirectoryList(path, patternRegex, true);
    }

    /**
     * This method will get the dir lists from the given path without any recursive
     *
     * @param path specifies the parent directory in which the directory to be filtered.
     * @param patternRegex filter dir list based on the given regex
     * @return list contains all the directories from the parent path based on regex filter
     */
    public static List<String> getFilteredDirectoryList(String path, String patternRegex) {
        return getFilteredFileOrDirectoryList(path, patternRegex, false);
    }

    /**
     * This method returns the list of file names from the given directory satisfying the given pattern.
     *
     * @param path directory path
     * @param patternRegex pattern to filter the files name.
     * @return jsonarray list of filtered file from the given path's directory
     */
    public static JSONArray getFilteredFileArray(String path, String patternRegex) {
        Pattern filterPattern = Pattern.compile(patternRegex);
        JSONArray filelist = new JSONArray();
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    // matches() tests the whole name, as in getFilteredFileOrDirectoryList, but
                    // the pattern is compiled once up front.
                    if (filterPattern.matcher(files[i].getName()).matches()) {
                        filelist.put(files[i].getName());
                    }
                }
            }
        }
        return filelist;
    }

    public static String[] filterFilesNames(String directory, String... suffixes) {
        return filterFileNames(new File(directory), suffixes);
    }

    private static String[] filterFileNames(File directory, String... suffixes) {
        // list returns null when the directory is missing or is not a directory, and that null is
        // passed back unchanged. With no suffixes nothing matches, so the result is empty.
        String[] fileNames = directory.list((dir, name) -> {
            for (String suffix : suffixes) {
                if (name.endsWith(suffix)) {
                    return true;
                }
            }
            return false;
        });
        return fileNames;
    }

    public static File[] filterFiles(String directory, String... suffixes) {
        return filterFile(new File(directory), suffixes);
    }

    private static File[] filterFile(File directory, String... suffixes) {
        File[] fileNames = directory.listFiles((dir, name) -> {
            for (String suffix : suffixes) {
                if (name.endsWith(suffix)) {
                    return true;
                }
            }
            return false;
        });
        return fileNames;
    }

    public static List<String> filterFileRecursively(String directory, String suffixes) throws Exception {

        // The walk stream holds open directory handles and is closed by try-with-resources.
        try (Stream<Path> walk = Files.walk(Paths.get(directory))) {

            // Files.walk yields the root directory and every subdirectory as well as files, so a
            // directory whose path ends with the suffix is listed too. The test runs on the full
            // path string.
            List<String> result = walk
                    .map(x -> x.toString()).filter(f -> f.endsWith(suffixes)).collect(Collectors.toList());

            return result;
        }

    }

    public static List<String> filterFileUsingRegexRecursively(String directory, String regex) throws Exception {

        try (Stream<Path> walk = Files.walk(Paths.get(directory))) {

            // The regex must match the whole path string, not just the file name, for example
            // ".*\\.log" rather than "\\.log". The root directory is tested too.
            List<String> result = walk
                    .map(x -> x.toString()).filter(f -> f.matches(regex)).collect(Collectors.toList());

            return result;
        }

    }

    private static List<String> getFilteredFileOrDirectoryList(String path, String patternRegex, boolean isFile,
                                                               FileAccessVerifyKey key) throws IOException {
        List<String> filelist = new ArrayList<>();
        FileWrapper file = getSecureFileWrapper(path, key);
        FilenameFilter filter = (dir, name) -> name.matches(patternRegex);
        File[] files = file.listFiles(filter);
        if (files == null) {
            return filelist;
        }
        for (int i = 0; i < files.length; i++) {
            if (isFile && files[i].isFile() || !isFile && files[i].isDirectory()) {
                filelist.add(files[i].getName());
            }
        }
        return filelist;
    }

    /**
     * This method will get the files lists from the given path without any recursive
     *
     * @param path specifies the parent directory in which the file to be filtered.
     * @param patternRegex filter file list based on the given regex
     * @param key File Key
     * @return list contains all the file from the parent path based on regex filter
     */
    public static List<String> getFilteredFileList(String path, String patternRegex,
                                                   FileAccessVerifyKey key) throws IOException {
        return getFilteredFileOrDirectoryList(path, patternRegex, true, key);
    }

    /**
     * This method will get the dir lists from the given path without any recursive
     *
     * @param path specifies the parent directory in which the directory to be filtered.
     * @param patternRegex filter dir list based on the given regex
     * @param key File Key
     * @return list contains all the directories from the parent path based on regex filter
     */
    public static List<String> getFilteredDirectoryList(String path, String patternRegex,
                                                        FileAccessVerifyKey key) throws IOException {
        return getFilteredFileOrDirectoryList(path, patternRegex, false, key);
    }

    /**
     * This method returns the list of file names from the given directory satisfying the given pattern.
     *
     * @param path directory path
     * @param patternRegex pattern to filter the files name.
     * @param key File Key
     * @return jsonarray list of filtered file from the given path's directory
     */
    public static JSONArray getFilteredFileArray(String path, String patternRegex,
                                                 FileAccessVerifyKey key) throws IOException {
        Pattern filterPattern = Pattern.compile(patternRegex);
        JSONArray filelist = new JSONArray();

        File[] files = getSecureFileWrapper(path, key).listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    if (filterPattern.matcher(files[i].getName()).matches()) {
                        filelist.put(files[i].getName());
                    }
                }
            }
        }
        return filelist;
    }

    public static String[] filterFilesNames(String directory, FileAccessVerifyKey key,
                                            String... suffixes) throws IOException {
        return filterFileNames(getSecureFileWrapper(directory, key), suffixes);
    }

    private static String[] filterFileNames(FileWrapper directory, String... suffixes) throws IOException {
        String[] fileNames = directory.list((dir, name) -> {
            for (String suffix : suffixes) {
                if (name.endsWith(suffix)) {
                    return true;
                }
            }
            return false;
        });
        return fileNames;
    }

    public static File[] filterFiles(String directory, FileAccessVerifyKey key,
                                     String... suffixes) throws IOException {
        return filterFile(getSecureFileWrapper(directory, key), suffixes);
    }

    private static File[] filterFile(FileWrapper directory, String... suffixes) {
        File[] fileNames = directory.listFiles((dir, name) -> {
            for (String suffix : suffixes) {
                if (name.endsWith(suffix)) {
                    return true;
                }
            }
            return false;
        });
        return fileNames;
    }

    public static List<String> filterFileRecursively(String directory, FileAccessVerifyKey key,
                                                     String suffixes) throws Exception {
        ensureAccessVerifiedForFile(new File(directory), key);

        try (Stream<Path> walk = Files.walk(Paths.get(directory))) {
            List<String> result = walk
                    .map(x -> x.toString()).filter(f -> f.endsWith(suffixes)).collect(Collectors.toList());
            return result;
        }

    }

    public static List<String> filterFileUsingRegexRecursively(String directory,
                                                               FileAccessVerifyKey key, String regex) throws Exception {
        ensureAccessVerifiedForFile(new File(directory), key);
        try (Stream<Path> walk = Files.walk(Paths.get(directory))) {
            List<String> result = walk
                    .map(x -> x.toString()).filter(f -> f.matches(regex)).collect(Collectors.toList());
            return result;
        }
    }

    /** This method adds line if its not a comment one
     * @param list - instance of a List to which the line has to be added
     * @param line - String line which has to be added into the list
     */
    private static void addToList(List list, String line) {
        // Null or empty input is dropped. A single leading newline is removed before the comment
        // test.
        if (line == null || "".equals(line)) {
            return;
        }
        if ('\n' == line.charAt(0)) {
            line = line.substring(1);
        }
        // A line that starts with '#' after trimming may span several lines. It is split so that
        // lines after the comment are still kept.
        if (line.trim().startsWith("#")) {
            addIfNotCommentToList(list, line);
            return;
        }
        list.add(line);
    }

    /**
     * This method adds the entry into the list if it is not a comment.
     *
     * @param list - instance of a List to which the line has to be added
     * @param line - String line which has to be added into the list
     */
    private static void addIfNotCommentToList(List list, String line) {
        // Splits on '\n', skipping pieces that start with '#' after trimming or are empty;
        // whitespace-only pieces are kept. Example: "# a\nb\n\nc" adds "b" and "c". The loop ends
        // once start moves past length, after the last piece.
        int start = 0;
        int end = line.indexOf("\n");
        int length = line.length();
        do {
            String currentLine;
            if (end == -1) {
                currentLine = line.substring(start, length);
                start = length + 1;
            } else {
                currentLine = line.substring(start, end);
                start = end + 1;
            }
            end = line.indexOf("\n", start);
            if (currentLine.trim().startsWith("#") || "".equals(currentLine)) {
                continue;
            }
            list.add(currentLine);
        }
        while (start <= length);
    }

    /**
     * A null stream is a no-op; flush errors propagate, unlike the close helpers.
     */
    public static void flush(OutputStream out) throws IOException {
        if (out == null) {
            return;
        }
        out.flush();
    }

    public static void flush(FileOutputStreamWrapper out) throws IOException {
        if (out == null) {
            return;
        }
        out.flush();
    }

    public static String replaceUserHome(String input) {
        String userhome = CommonUtil.getUserHomeDir();
        // Plain text replacement of every "${user.home}" occurrence, not a regex; other
        // placeholders are left unchanged.
        return input.replace("${user.home}", userhome);
    }

    public static JSONObject readFileAsJson(String filePath) throws Exception {
        return new JSONObject(new File(filePath));
    }

    public static JSONArray readFileAsJSONArray(String filePath) throws Exception {
        return new JSONArray(new File(filePath));
    }

    public static boolean isFileExist(String zipFileSrcLoc) {
        File file = new File(zipFileSrcLoc);
        return file.exists();
    }

    /**
     * this method delete the file from given filepath list
     *
     * @param files collection of file paths to be deleted
     * @return deletestatus
     */
    public static boolean deleteFile(Collection<String> files) {
        if (files.size() >= 0) {
            // Every path is tried even after a failure. Failures are only logged and do not change
            // the returned value.
            for (String filepath : files) {
                File file = new File(filepath);
                if (!file.delete()) {
                    LOGGER.log(Level.INFO, "File deletion failed ({0})", file.getName());
                }
            }
            return true;
        }
        LOGGER.log(Level.INFO, "Skipping deletion, passed empty map");
        return false;
    }

    /***
     * This method deletes older directories, only specified number of latest dirs will retain.
     * @param dir
     * @param latestNoOfDirToKeep
     */
    public static void deleteOldDirs(File dir, int latestNoOfDirToKeep) {
        if (dir == null || !dir.exists() || dir.isFile()) {
            return;
        }
        File[] containFiles = dir.listFiles();

        if (containFiles == null || containFiles.length == 0) {
            return;
        }

        List<File> sortedFiles = Arrays.asList(containFiles);
        // Sorted newest first by lastModified, so everything from index latestNoOfDirToKeep onward
        // is older. Example: five entries with 2 to keep deletes the three oldest, and keeping 5
        // or more deletes nothing. Arrays.asList is backed by containFiles, so sorting it in place
        // is allowed.
        Collections.sort(sortedFiles, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });

        File currentProcessingFile = null;
        // Plain files are removed too, because deleteDir deletes a non-directory directly. A
        // failure on one entry is logged and the loop moves on to the next.
        for (int i = latestNoOfDirToKeep; i < sortedFiles.size(); i++) {
            try {
                currentProcessingFile = sortedFiles.get(i);
                IOUtil.deleteDir(currentProcessingFile);
                LOGGER.log(Level.INFO, "Old Dir {0} deleted successfully", currentProcessingFile);
            } catch (Exception e) {
                String errorMsg = "Error while deleting file " + currentProcessingFile.getPath();

                LOGGER.log(Level.INFO, errorMsg, e);
            }
        }
    }

    public static JSONObject readFileAsJson(String filePath,
                                            FileAccessVerifyKey key) throws Exception {
        return new JSONObject(getSecureFileWrapper(filePath, key), key);
    }

    public static JSONArray readFileAsJSONArray(String filePath,
                                                FileAccessVerifyKey key) throws Exception {
        return new JSONArray(getSecureFileWrapper(filePath, key), key);
    }

    public static boolean isFileExist(String zipFileSrcLoc,
                                      FileAccessVerifyKey key) throws IOException {
        FileWrapper file = getSecureFileWrapper(zipFileSrcLoc, key);
        return file.exists();
    }

    public static boolean isFileExist(FileWrapper file,
                                      FileAccessVerifyKey key) throws IOException {
        ensureAccessVerifiedForFile(file, key);
        return file.exists();
    }

    /**
     * this method delete the file from given filepath list
     *
     * @param files collection of file paths to be deleted
     * @param key File Key
     * @return deletestatus
     */
    public static boolean deleteFile(Collection<String> files,
                                     FileAccessVerifyKey key) throws IOException {
        if (files.size() >= 0) {
            // Same rule as the unkeyed version; each path is wrapped with key before deletion.
            for (String filepath : files) {
                FileWrapper file = getSecureFileWrapper(filepath, key);
                if (!file.delete()) {
                    LOGGER.log(Level.INFO, "File deletion failed ({0})", file.getName());
                }
            }
            return true;
        }
        LOGGER.log(Level.INFO, "Skipping deletion, passed empty map");
        return false;
    }

    /***
     * This method deletes older directories, only specified number of latest dirs will retain.
     * @param dir
     * @param latestNoOfDirToKeep
     * @param key File Key
     */
    public static void deleteOldDirs(FileWrapper dir, int latestNoOfDirToKeep,
                                     FileAccessVerifyKey key) throws IOException {
        if (dir == null) {
            return;
        }
        ensureAccessVerifiedForFile(dir, key);

        if (!(dir.exists()) || dir.isFile()) {
            return;
        }

        File[] containFiles = dir.listFiles();

        if (containFiles == null || containFiles.length == 0) {
            return;
        }

        List<File> sortedFiles = Arrays.asList(containFiles);
        // Same ordering and retention rule as the File version. Each entry is re-wrapped from its
        // canonical path with the key before deletion.
        Collections.sort(sortedFiles, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });

        File currentProcessingFile = null;
        for (int i = latestNoOfDirToKeep; i < sortedFiles.size(); i++) {
            try {
                currentProcessingFile = sortedFiles.get(i);
                FileWrapper safeFile = getSecureFileWrapper(currentProcessingFile, key);
                IOUtil.deleteDir(safeFile);
                LOGGER.log(Level.INFO, "Old Dir {0} deleted successfully", currentProcessingFile);
            } catch (Exception e) {
                String errorMsg = "Error while deleting file " + currentProcessingFile.getPath();
                LOGGER.log(Level.INFO, errorMsg, e);
            }
        }
    }

    /*
     * Tags every mapping that contains the given key with the source file name under "_dev_file"
     * */
    static class FileNameConstructor extends SafeConstructor {
        private String fileName;
        private String key;

        public FileNameConstructor(String fileName, String key, LoaderOptions opt) {
            super(opt);
            this.fileName = fileName;
            this.key = key;
        }

        /**
         * Runs after the library has filled the mapping from the node, so the lookup below sees
         * this mapping's own entries. Only mappings whose key holds a non-null value are tagged. A
         * key explicitly set to null counts as absent.
         */
        @Override
        public void constructMapping2ndStep(MappingNode node, Map<Object, Object> mapping) {
            super.constructMapping2ndStep(node, mapping);

            Object obj = mapping.get(key);
            if (obj == null) {
                return;
            }

            // A "_dev_file" entry written in the document is about to be overwritten. The static
            // flag records this so the file-based parseYAML can add "_dev_fileKeyExists" to its
            // result.
            if (mapping.containsKey("_dev_file")) {
                fileKeyExists = true;
            }

            mapping.put("_dev_file", this.fileName);
        }
    }

    /*
     * Read Bytes from input stream and throw IOException on exceeding read limit
     * */
    public static String readWithLimit(InputStream inputStream, long readLimit) throws Exception {
        // Neither this method nor readWriteWithLimit closes inputStream, so the caller keeps
        // ownership of it.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        readWriteWithLimit(inputStream, buffer, -1, readLimit);
        // Decoded as UTF-8, unlike readFileAsStr and getContentFromStream, which use the platform
        // default charset.
        return buffer.toString("UTF-8");
    }

    /*
     * Write InputStream data to OutputStream and throw IOException on exceeding read limit,
     * would throw error in case of whole inputstream cannot be fit into the stream
     * */
    public static void readWriteWithLimit(InputStream inputStream, OutputStream outputStream, int bufferSize,
                                          long readLimit) throws Exception {
        // A zero or negative buffer size falls back to 8192. readWithLimit relies on this by
        // passing -1.
        if (bufferSize <= 0) {
            bufferSize = 8192;
        }
        byte[] chunk = new byte[bufferSize];
        int bytesRead;
        long totalRead = 0;

        // The limit is checked before writing, so the chunk that crosses it is never written, but
        // earlier chunks stay in the output. Example: with a limit of 10000 and 8192-byte reads,
        // the first 8192 bytes are written. The next full read brings the total to 16384 and
        // throws. A stream of exactly readLimit bytes passes.
        while ((bytesRead = inputStream.read(chunk)) != -1) {
            totalRead += bytesRead;
            if (totalRead > readLimit) {
                throw new IOException(
                        "InputStream data exceeds maximum allowed size of " + SizeUtil.getBytesinReadableFormatV2(readLimit));
            }
            outputStream.write(chunk, 0, bytesRead);
        }
    }


    public static FileWrapper getSecureFileWrapper(String fileName, FileAccessVerifyKey registryKey) throws IOException {
        return new FileWrapper(fileName, FileAccessVerifyRegistry.getFileAccessVerify(registryKey));
    }

    public static FileWrapper getSecureFileWrapper(File file, FileAccessVerifyKey registryKey) throws IOException {
        // Resolves the canonical path first, so "." and ".." segments and symbolic links are
        // resolved before the verifier is attached. The String overload passes the name as given.
        // getCanonicalPath may itself throw IOException.
        return new FileWrapper(file.getCanonicalPath(), FileAccessVerifyRegistry.getFileAccessVerify(registryKey));
    }

    public static final boolean ensureAccessVerifiedForFile(File file, FileAccessVerifyKey key) throws IOException {
        FileAccessVerify fileAccessVerify = FileAccessVerifyRegistry.getFileAccessVerify(key);
        // The result of this call is discarded and the method always returns true, so it can stop
        // a caller only by throwing.
        fileAccessVerify.getAccessVerifiedFile(file);
        return true;
    }
}
