/*
 * Starts the log-receiving server. It loads configuration and returns early when both the TCP and
 * UDP ports are zero. Otherwise it builds the retry and writer executors, schedules the periodic
 * timer tasks and a five-minute configuration refresh, and then opens the listeners. Listeners
 * open in a fixed order: TCP, HTTP, the optional TLS server, then UDP when its port is nonzero.
 * The HTTP and TLS ports are derived from the TCP port. The static port fields are assigned in
 * main before startServer reads them, so the start methods depend on that order.
 */
package com.zoho.logs.multimaster;

import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.safewrapper.IOUtilSecureWrapper;
import com.zoho.logs.manager.LogConnectionProcessor;
import com.zoho.logs.manager.LogManagerHelper;
import com.zoho.logs.manager.LogManagerProperties;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.MultiMasterConnectionProcessor;
import com.zoho.logs.manager.PrivatekeyApiGenerator;
import com.zoho.logs.manager.agent.ServiceConfigurations;
import com.zoho.logs.manager.communication.CommunicationUtil;
import com.zoho.logs.manager.communication.ConnectionHandler;
import com.zoho.logs.manager.communication.ListenOnAPort;
import com.zoho.logs.manager.communication.LogConnectionHandler;
import com.zoho.logs.manager.communication.PortOptions;
import com.zoho.logs.manager.communication.buffer.allocator.AdaptiveBufferSizeAllocator;
import com.zoho.logs.manager.communication.buffer.allocator.BufferSizeAllocator;
import com.zoho.logs.manager.communication.buffer.allocator.FixedBufferSizeAllocator;
import com.zoho.logs.manager.communication.buffer.allocator.SSLSessionBasedBufferSizeAllocator;
import com.zoho.logs.manager.executor.DedicatedExecutorLMWriterFactoryImpl;
import com.zoho.logs.manager.executor.LogManagerWriterDelegator;
import com.zoho.logs.manager.executor.LogManagerWriterFactory;
import com.zoho.logs.manager.executor.RoundRobinBasedLMWriterFactoryImpl;
import com.zoho.logs.manager.executor.ThreadBasedLMWriterFactoryImpl;
import com.zoho.logs.manager.queue.QueueManager;
import com.zoho.logs.manager.retry.RetryController;
import com.zoho.logs.manager.util.LogExceptionHandler;
import com.zoho.logs.manager.util.SSLUtil;
import com.zoho.logs.multimaster.http.MMHTTPServer;
import com.zoho.logs.multimaster.udp.SyslogConnectionProcessor;
import com.zoho.logs.multimaster.util.MMFileAccessVerifyRegistrar;
import com.zoho.logs.multimaster.util.MultiMasterTimerTaskManager;
import com.zoho.logs.multimaster.util.MultiMasterUtil;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

public class MultiMasterLogServer {

	private static final Logger LOGGER = Logger.getLogger(MultiMasterLogServer.class.getName());
	private static final Logger CONSOLE_LOGGER = Logger.getLogger("Console");
	/**
	 * Built once at class load from the multimaster conf directory. The same path feeds the log
	 * manager utilities, every connection processor and the failed-logs directory lookup.
	 */
	public static final String LOGMANAGER_CONF = MultiMasterUtil.getMultimasterConfDir() + "logmanager.yaml";

	/**
	 * Handed out by the getters as the live list objects. Nothing in this class adds to either
	 * list.
	 */
	private static List<String> servicelist = new java.util.ArrayList<String>();
	private static List<String> logtypelist = new java.util.ArrayList<String>();
	/**
	 * tcpPort and udpPort come straight from configuration. httpPort and sslPort are derived from
	 * tcpPort inside main.
	 */
	private static int tcpPort;
	private static int udpPort;
	private static int httpPort;
	private static int sslPort;

	public static void main(String[] args) throws Exception {
		CommonUtil.setRunningPlace(CommonUtil.RunningPlace.MULTIMASTER);

		IOUtil.createDir("../logs");
		// The conf path is registered before MMLogConf loads, so configuration reads that go
		// through LogManagerUtil can find the file.
		LogManagerUtil.setLogManagerConfFilePath(LOGMANAGER_CONF);
		MMLogConf.loadLogConf();

		tcpPort = MMLogConf.getPort();
		udpPort = MMLogConf.getUdpPort();
		// With both ports zero there is nothing to listen on, so the method returns before any
		// executor, timer or listener is created.
		if(tcpPort == 0 && udpPort == 0){
			return;
		}
		MMLogConf.setLogServerURL(MMLogConf.getConsoleUrl());
		// The saved state file is read first, so the writers replaying the queue and the lookups use
		// the last saved mapping until the first fetch completes.
		MultimasterConfiguration.loadFromFile();

		LOGGER.log(Level.INFO, "Initializing Writer Retry Executors");
		// Retry pools are created before the writer executors, using the core and max sizes from
		// configuration.
		initLogManagerRetryExecutor();

		LOGGER.log(Level.INFO, "Initializing Writer Executors");
		initLogManagerExecutor();
		// The flag is set only after initLogManagerExecutor has initialized the writer delegator
		// without throwing.
		CommonUtil.setExecutorFlag(true);

		LOGGER.log(Level.INFO, "Initializing stats properties");
		// The configured value is multiplied by 1000, so a configured 60 becomes 60000.
		LogManagerHelper.setStatsFrequencyTime(MMLogConf.getStatsFrequencyTime() * 1000);

		LOGGER.log(Level.INFO, "Initializing the Private Key Generator");
		PrivatekeyApiGenerator.signature();

		LOGGER.log(Level.INFO, "Initializing LogManager ConnectionHandler");
		// A process-wide processor is registered here. Each listener still builds its own
		// processor instance in its start method.
		LogManagerUtil.setConnectionProcessor(new MultiMasterConnectionProcessor(LOGMANAGER_CONF, CONSOLE_LOGGER));

		// Installed after the executors exist, so it covers any thread that has no handler of its
		// own.
		Thread.setDefaultUncaughtExceptionHandler(new LogExceptionHandler());

		String hostName = MMLogConf.getLogConsoleURLWithProtocol();
		// Throws if the generic section or its writer entry is missing. That exception propagates
		// out of main before any timer task or listener starts.
		String failedLogsDir = getFailedLogsDir();
		MultiMasterTimerTaskManager.scheduleFailedFileUploadTimerTask(hostName, failedLogsDir);
		MultiMasterTimerTaskManager.scheduleMMServiceMetaDataCollectorTimerTask();
		MultiMasterTimerTaskManager.scheduleMMDataRemoverTimerTask();
		MultiMasterTimerTaskManager.scheduleMMMetricsTimerTask();
		MultiMasterTimerTaskManager.scheduleMMLogTypeSpecificDataCleanerTimerTask();
		MultiMasterTimerTaskManager.scheduleMMapQueueMonitorTimerTask();
		MultiMasterTimerTaskManager.scheduleMMapQueueWriteFlushTimerTask();
		MultiMasterTimerTaskManager.scheduleUDPCountStatsUpdaterTimerTask();
		CONSOLE_LOGGER.log(Level.INFO, "Going to listen on the port {0}",tcpPort);
		// Both extra ports are computed from the TCP port, so changing the TCP port also moves the
		// HTTP and TLS ports.
		httpPort = CommonUtil.getHttpPortInMM(tcpPort);
		sslPort = CommonUtil.getSSLPort(tcpPort);
		
		CONSOLE_LOGGER.log(Level.INFO,"Ports --> TCP :: {0}, TLS/SSL :: {1}, HTTP :: {2}, UDP :: {3}",new Object[]{tcpPort,sslPort,httpPort,udpPort});

		// Scheduled before the listeners start, with a zero delay. The first fetch therefore runs
		// at once on the timer thread, while the listeners open.
		initializeServiceConfigurationsDataUpdater();
		
		startServer();
		
		// Runs only after every listener has been started, and is skipped if startServer throws.
		createLogsDirIfNotExists();
	}

	/**
	 * Creates only the first directory in the list. A null or empty list does nothing.
	 */
	private static void createLogsDirIfNotExists() {
		List<String> logDirList = MMDataRemoverTimerTask.getLogDir();
		if(logDirList != null && !logDirList.isEmpty()){
			String logDir = logDirList.get(0);
			IOUtil.createDirIfNotExists(logDir);
		}
	}

	/**
	 * Pushes the console URL, the org IDs to load and the server's own org ID into the static
	 * ServiceConfigurations state, which the updater's getUrl reads. The updater singleton then
	 * runs at once and every 300000 ms (5*60*1000) on a non-daemon Timer thread, which keeps the
	 * JVM running.
	 */
	private static void initializeServiceConfigurationsDataUpdater() {
		ServiceConfigurations.setConsoleUrl(MMLogConf.getConsoleUrl());
		ServiceConfigurations.setOrgIdsToBeLoaded(MMLogConf.getOrgIDsToBeLoaded());
		ServiceConfigurations.setMyOrgID(MMLogConf.getZohoLogOrgID());
		new Timer("MultimasterConfigurationsUpdater").schedule(MultimasterConfigurationsUpdater.getInstance(), 0, 5 * 60 * 1000);
	}

	/**
	 * Reads the "dir" value of the "secondary2_1" writer in the "generic" section of the conf. It
	 * substitutes the machine home directory for ${user.home} and ensures a trailing slash. For
	 * example, "${user.home}/failed" with home "/home/app" becomes "/home/app/failed/". A missing
	 * section or key leads to a NullPointerException that propagates to the caller.
	 */
	private static String getFailedLogsDir() throws Exception {

		LogManagerProperties logManagerProperties = new LogManagerProperties();
		logManagerProperties.setLogManagerConfPath(LOGMANAGER_CONF);
		Map<Object, Object> logManagerConfMap = null, writerMap = null;
		String dir;

		logManagerConfMap = (Map<Object, Object>) LogManagerUtil.getLogManagerConfMap("generic", logManagerProperties).get("generic");
		writerMap = (Map<Object, Object>) logManagerConfMap.get("secondary2_1");

		dir = (String) writerMap.get("dir");
		if (dir.contains("${user.home}")) {
			// quoteReplacement makes any backslash or dollar sign in the home path be inserted
			// literally rather than read as a group reference.
			dir = dir.replaceAll("\\$\\{user.home\\}", java.util.regex.Matcher.quoteReplacement(CommonUtil.getMachineHomeDir()));
		}

		if (!dir.endsWith("/")) {
			dir = dir.concat("/");
		}

		return dir;
	}

	private static void initLogManagerRetryExecutor() {
		RetryController.init(MMLogConf.getRetryCorePoolSize(), MMLogConf.getRetryMaxPoolSize());
	}

	@SuppressWarnings("deprecation")
	private static void initLogManagerExecutor() throws Exception {
		LogManagerWriterFactory writerFactory;
		LogManagerWriterDelegator writerDelegator = LogManagerWriterDelegator.getLSMMWriterDelegatorInstance();

		QueueManager.setQueueDir(MMLogConf.getDefaultMMapQueueDir());
		MMFileAccessVerifyRegistrar.register();
		QueueManager.setQueueDirIOWrapper(new IOUtilSecureWrapper(MMFileAccessVerifyRegistrar.MMFileAccessVerifyKey.MMAP_QUEUE_DIR));
		QueueManager.initializeMMapQueue();

		if(MMLogConf.isMMapQueueNeeded()){
			LogManagerUtil.setMMapQueueNeeded(true);
			// The second argument is the worker thread count plus one, computed from the same
			// multiplier and UDP thread count that startTCP uses.
			writerFactory = new ThreadBasedLMWriterFactoryImpl(MMLogConf.getNumOfWriterThreadsForUDP(), 
					CommunicationUtil.getNumberOfWorkerThreads(MMLogConf.getNumOfThreadsMultiplier(),
							MMLogConf.getNumOfWriterThreadsForUDP()) + 1, 0, writerDelegator);
			LOGGER.log(Level.INFO, "MMap Queue: enabled.");
			LOGGER.log(Level.INFO, "Using {0} for Writer Server.", ThreadBasedLMWriterFactoryImpl.class);
			writerDelegator.init(writerFactory);
		}else if(MMLogConf.getWriterExecutorType() == 1) {
			writerFactory = new RoundRobinBasedLMWriterFactoryImpl(MMLogConf.getNumOfWriterThreadsForUDP(), MMLogConf.getNumOfWriterThreads(), writerDelegator);
			LOGGER.log(Level.INFO, "Executor Type: 1, MMap Queue: disabled.");
			LOGGER.log(Level.INFO, "Using {0} for Writer Server.", RoundRobinBasedLMWriterFactoryImpl.class);
			writerDelegator.init(writerFactory);
		}else{
			writerFactory = new DedicatedExecutorLMWriterFactoryImpl(writerDelegator);
			LOGGER.log(Level.INFO, "Executor Type: 2, MMap Queue: disabled.");
			LOGGER.log(Level.INFO, "Using {0} for Writer Server.", DedicatedExecutorLMWriterFactoryImpl.class);
			writerDelegator.init(writerFactory);
		}
		LOGGER.log(Level.INFO, "Initializing the thread for LogManager Socket reader");
	}

	/**
	 * A failure in TCP or HTTP throws and leaves later listeners unstarted. TLS errors are caught
	 * inside startSSLServer, so UDP still starts after them.
	 */
	private static void startServer() throws Exception {
		startTCP();
		startHttpServer();
		startSSLServer();
		startUDP();
	}

	private static void startTCP() throws Exception {
		// Each listener gets its own processor and handler instance rather than sharing the one
		// registered in main.
		LogConnectionProcessor processor = new MultiMasterConnectionProcessor(LOGMANAGER_CONF, CONSOLE_LOGGER);
		ConnectionHandler handler = new LogConnectionHandler(processor);
		int numWorkerThreads = CommunicationUtil.getNumberOfWorkerThreads(MMLogConf.getNumOfThreadsMultiplier(),MMLogConf.getNumOfWriterThreadsForUDP());
		BufferSizeAllocator allocator = new AdaptiveBufferSizeAllocator(2048, 1536 * 1024, 4096);
		PortOptions options = new PortOptions(tcpPort,numWorkerThreads, handler, allocator, true,true);
		ListenOnAPort listenOnAPort = new ListenOnAPort(options);
		// start is called with null. The other listeners follow the same pattern.
		listenOnAPort.start(null);
		CONSOLE_LOGGER.log(Level.INFO, "Java NIO based MultiMaster started & Listening on {0} port", tcpPort);
	}
	
	private static void startSSLServer(){
		// Runs only when SSL is enabled. Any exception, including a bad keystore, is logged at
		// INFO and swallowed, so main continues without a TLS listener.
		if(MMLogConf.isSSLEnabled()){
			try{
				CONSOLE_LOGGER.log(Level.INFO, "MultiMaster going to start TLS/SSL server in {0} port", sslPort);
				LogConnectionProcessor processor = new MultiMasterConnectionProcessor(LOGMANAGER_CONF, CONSOLE_LOGGER);
				ConnectionHandler handler = new LogConnectionHandler(processor);
				int numWorkerThreads = CommunicationUtil.getNumberOfWorkerThreads(MMLogConf.getNumOfThreadsMultiplier(),MMLogConf.getNumOfWriterThreadsForUDP());
				SSLContext sslContext = getSSLContext();
				// The allocator is built from the same SSLContext that is passed into PortOptions.
				BufferSizeAllocator allocator = new SSLSessionBasedBufferSizeAllocator(sslContext) ;
				PortOptions options = new PortOptions(sslPort, numWorkerThreads, handler, allocator, true,sslContext,true);
				ListenOnAPort listenOnAPort = new ListenOnAPort(options);
				listenOnAPort.start(null);
				LOGGER.log(Level.INFO, "Java NIO Based MultiMaster started & Listening on {0} port",sslPort);
			}catch(Exception e){
				LOGGER.log(Level.INFO, "Exception while initilizing SSLServer", e);
			}
		}
	}

	/**
	 * Builds the context from the key store and trust store paths and passwords in configuration.
	 * Errors propagate to startSSLServer's catch.
	 */
	private static SSLContext getSSLContext() throws Exception {
		String keyStoreFilePath = MMLogConf.getServerKeyStoreFilePath();
		String keyStorePassword = MMLogConf.getServerKeyStorePassword();
		String trustStoreFilePath = MMLogConf.getServerTrustStoreFilePath();
		String trustStorePassword = MMLogConf.getServerTrustStorePassword();
		SSLContext sslContext = SSLUtil.getSSLContext(keyStoreFilePath, keyStorePassword, trustStoreFilePath, trustStorePassword);
		return sslContext;
	}

	private static void startUDP() throws Exception{
		// A UDP port of zero disables the syslog listener. main still proceeds when the TCP port
		// is nonzero.
		if(udpPort == 0){
			return;
		}
		// UDP traffic goes through a syslog processor, not the multimaster processor used for TCP
		// and TLS.
		LogConnectionProcessor processor = new SyslogConnectionProcessor(LOGMANAGER_CONF);
		ConnectionHandler handler = new LogConnectionHandler(processor);
		int bossThreads = MMLogConf.getNumOfWriterThreadsForUDP();
		// 65536 bytes is large enough to hold any single UDP datagram.
		BufferSizeAllocator allocator = new FixedBufferSizeAllocator(65536);
		// This constructor differs from the TCP form: it takes the UDP writer thread count
		// followed by 0.
		PortOptions options = new PortOptions(udpPort, bossThreads, 0, handler, allocator,true,true);
		ListenOnAPort portObj = new ListenOnAPort(options);
		portObj.start(null);
		LOGGER.log(Level.INFO, "Java NIO based SysLogServer Started Listening on NIO {0} port", udpPort);

	}

	/**
	 * Returns the internal list itself, so callers see and share any changes.
	 */
	public static List<String> getServiceList() {
		return servicelist;
	}

	public static List<String> getLogTypeList() {
		return logtypelist;
	}

	/**
	 * Any exception propagates through startServer, which prevents the TLS and UDP listeners from
	 * starting.
	 */
	private static void startHttpServer() throws Exception {
		CONSOLE_LOGGER.log(Level.INFO,"MultiMaster going to start HTTP server in {0} port",httpPort);
		MMHTTPServer.start(httpPort);
		CONSOLE_LOGGER.log(Level.INFO,"MultiMaster HTTP server started in {0} port",httpPort);
	}

}
