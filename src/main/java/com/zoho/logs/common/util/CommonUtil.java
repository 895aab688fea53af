package com.zoho.logs.common.util;

import com.zoho.logs.common.thread.ThreadUtil;

import java.net.InetAddress;
import java.util.concurrent.ThreadFactory;

/**
 * Facts about the host and the JVM. The running place (RunningPlace, setRunningPlace,
 * isMultiMaster, isLogServer) is the one held by {@link ServerIdentifier}.
 */
public class CommonUtil extends ServerIdentifier {

    private static final String HOST_ACCOUNT = System.getProperty("user.name");
    private static final String HOST_IP_ADDRESS = findHostIpAddress();

    /**
     * Writer executors wait while this is false; it is true unless a caller turns it off.
     */
    private static volatile boolean executorFlag = true;

    private CommonUtil() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    private static String findHostIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /**
     * The OS account the JVM runs under.
     */
    public static String getHostAccount() {
        return HOST_ACCOUNT;
    }

    /**
     * The address the host name resolves to, or the loopback address when it does not resolve.
     */
    public static String getHostIpAddress() {
        return HOST_IP_ADDRESS;
    }

    public static long getProcessID() {
        return ProcessHandle.current().pid();
    }

    /**
     * The feature release number, 17 for 17.0.2.
     */
    public static int getJDKVersion() {
        return Runtime.version().feature();
    }

    public static int getNumOfProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * The JVM's user.home.
     */
    public static String getUserHomeDir() {
        return System.getProperty("user.home");
    }

    /**
     * The HOME of the machine's environment, or user.home when it is not set.
     */
    public static String getMachineHomeDir() {
        String home = System.getenv("HOME");
        return home != null ? home : getUserHomeDir();
    }

    /**
     * The multi-master HTTP port is the port after its TCP port.
     */
    public static int getHttpPortInMM(int tcpPort) {
        return tcpPort + 1;
    }

    /**
     * The TLS port is two after the TCP port.
     */
    public static int getSSLPort(int tcpPort) {
        return tcpPort + 2;
    }

    /**
     * Implementation-Version of the manifest of the jar holding className; null when the class or
     * the value is absent.
     */
    public static String getMilestoneVersion(String className) {
        Package pkg = getPackage(className);
        return pkg == null ? null : pkg.getImplementationVersion();
    }

    /**
     * As getMilestoneVersion, prefixed by the manifest's Implementation-Title and "_" when there
     * is one.
     */
    public static String getMilestoneVersionWithProd(String className) {
        Package pkg = getPackage(className);
        if (pkg == null || pkg.getImplementationVersion() == null) {
            return null;
        }
        return pkg.getImplementationTitle() == null ? pkg.getImplementationVersion() : pkg.getImplementationTitle() + "_" + pkg.getImplementationVersion();
    }

    private static Package getPackage(String className) {
        try {
            return ReflectionUtil.getClassWithoutInit(className).getPackage();
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    public static boolean isExecutorFlag() {
        return executorFlag;
    }

    public static void setExecutorFlag(boolean flag) {
        executorFlag = flag;
    }

    /**
     * Named, non-daemon threads for the pool poolName.
     */
    public static ThreadFactory getThreadPoolFactory(String poolName) {
        return ThreadUtil.getThreadPoolFactory(poolName, false);
    }
}
