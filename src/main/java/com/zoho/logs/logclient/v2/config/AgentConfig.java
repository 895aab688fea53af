/*
 * Declares the agent's configuration schema and maps configured choices to runtime objects. A
 * static block fills one shared ConfigDef with each key's type, default and validator, and each
 * AgentConfig binds a map of supplied values to that schema. TransportMechanism turns the
 * configured transport into a Target and then a LogQueue, reading queue.type from the given
 * config; the target is built first because a pass-through queue wraps it. CompressionType names a
 * codec, gives its file extension and wraps an output stream with it, while AuthValidator checks
 * the authentication setting.
 */
package com.zoho.logs.logclient.v2.config;

import com.zoho.logs.common.config.AbstractConfig;
import com.zoho.logs.common.config.ConfigDef;
import com.zoho.logs.common.config.ConfigException;
import com.zoho.logs.common.config.ConfigValidator;
import com.zoho.logs.common.config.Type;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.listener.LogListener;
import com.zoho.logs.logclient.v2.listener.NoOPLogListener;
import com.zoho.logs.logclient.v2.queue.DisruptorLogQueue;
import com.zoho.logs.logclient.v2.queue.LBQueue;
import com.zoho.logs.logclient.v2.queue.LogQueue;
import com.zoho.logs.logclient.v2.queue.PassThroughQueue;
import com.zoho.logs.logclient.v2.target.DiskFileTarget;
import com.zoho.logs.logclient.v2.target.HttpTarget;
import com.zoho.logs.logclient.v2.target.KafkaSyncTarget;
import com.zoho.logs.logclient.v2.target.KafkaTarget;
import com.zoho.logs.logclient.v2.target.MemoryFileTarget;
import com.zoho.logs.logclient.v2.target.TCPTarget;
import com.zoho.logs.logclient.v2.target.Target;
import com.zoho.logs.logclient.v2.target.UDPTarget;
import com.github.luben.zstd.ZstdOutputStream;
import com.zoho.logs.shaded.net.jpountz.lz4.LZ4BlockOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

public class AgentConfig extends AbstractConfig {

	/**
	 * Key prefix handed to the base class, together with the override prefix, in the constructor.
	 */
	private static final String PREFIX = "com.zoho.logs.config.";

	/**
	 * Each constant picks a Target class and its timing and size limits in getTarget, and getQueue
	 * decides which queue feeds that target.
	 */
	public static enum TransportMechanism {
		UDP,
		TCP,
		KAFKA,
		KAFKA_SYNC,
		FILE_DISK,
		FILE_DISK_SYNC,
		FILE_MEMORY,
		FILE_MEMORY_SYNC,
		HTTP,
		HTTP_SYNC,
		NULL,
		;

		/**
		 * UDP and the four synchronous transports always get a pass-through queue; the other
		 * transports never do.
		 */
		public LogQueue<ZLMap> getQueue(final ProjectServiceLogTypeNames idKey, final Target target, final AgentConfig config) {
			// Reads the same key as QUEUE_TYPE through a literal, so the two must stay equal.
			// Example: TCP with DISRUPTOR gets a DisruptorLogQueue, TCP with PTQUEUE gets an
			// LBQueue from the branch below, and UDP with any setting gets a PassThroughQueue over
			// the given target.
			QueueType queue = config.getEnum("queue.type", QueueType.class);
			if ( this == UDP || this == KAFKA_SYNC || this == FILE_MEMORY_SYNC || this == FILE_DISK_SYNC || this == HTTP_SYNC )	// Currently sync implementation overridden to PTQueue
				queue = QueueType.PTQUEUE;
			else if ( queue.equals( QueueType.PTQUEUE)) // asynchronous transports fall back to LBQueue
				return new LBQueue<ZLMap>(idKey);

			// Reached only by the five forced transports, now set to PTQUEUE, or by asynchronous
			// ones whose setting is LBQUEUE or DISRUPTOR.
			return getLogQueue( queue, idKey, target);
		}

		public Tuple<LogQueue<ZLMap>,Target> getQueueAndTarget( final ProjectServiceLogTypeNames idKey, final AgentConfig config) {
			// The target is created before the queue because getQueue may wrap it in a
			// PassThroughQueue; for NULL, getTarget throws before any queue exists.
			Target target = getTarget( idKey, config);
			LogQueue<ZLMap> queue = getQueue( idKey, target, config);
			return Tuple.newTuple( queue, target);
		}

		/**
		 * NULL has no case here, so asking it for a target throws
		 * IllegalArgumentException.
		 */
		public Target getTarget( ProjectServiceLogTypeNames idKey, AgentConfig config) {
			switch( this) {
			case UDP : return new UDPTarget( idKey, config);
			case TCP : return new TCPTarget( idKey, config, 5, TimeUnit.MINUTES);
			case KAFKA : return new KafkaTarget( idKey, config, 1, TimeUnit.MINUTES);
			case KAFKA_SYNC : return new KafkaSyncTarget( idKey, config);
			// Rotation interval and size are looked up per log type name. The size in MB is
			// multiplied by 1024 * 1024 in int arithmetic, so 100 becomes 104857600 bytes.
			case FILE_DISK : return new DiskFileTarget( idKey, config, AgentConfigManager.getFileRotationMinutes( idKey.logTypeName), TimeUnit.MINUTES, 1024 * 1024 * AgentConfigManager.getFileRotationSizeInMB( idKey.logTypeName));
			// The sync file variants pass -1 and no TimeUnit where the async ones pass an
			// interval, and they use fixed sizes rather than per-type settings.
			case FILE_DISK_SYNC : return new DiskFileTarget( idKey, config, -1, 100L * 1024L * 1024L);// 100 MB log file
			case FILE_MEMORY : return new MemoryFileTarget( idKey, config, 5, TimeUnit.MINUTES, 10L * 1024L * 1024L);// 10mb memory file
			case FILE_MEMORY_SYNC : return new MemoryFileTarget( idKey, config, -1, 10L * 1024L * 1024L);// 10mb memory file
			case HTTP :
			// HTTP falls through, so both HTTP variants get the same 5 second, 1024 * 1024 byte, 3
			// arguments; only getQueue tells them apart.
			case HTTP_SYNC : return new HttpTarget( idKey, config, 5, TimeUnit.SECONDS, 1024L * 1024L, 3);
			default: throw new IllegalArgumentException();
			}
		}


	}

	/**
	 * Accepted values of authentication.mechanism, checked by AuthValidator rather than by the
	 * generic enum validator.
	 */
	public static enum AuthMechanism {
		NONE, //deprecated
		ISC_SIGN,
		API_TOKEN,
		API_KEY,
	}

	/**
	 * Chosen by queue.type, though getQueue may replace the choice depending on the transport.
	 */
	public static enum QueueType {
		LBQUEUE,
		DISRUPTOR,
		PTQUEUE,
		;
	}

	/**
	 * Only PTQUEUE uses the target; the other two queues are built from idKey alone.
	 * TransportMechanism.getQueue calls this after it has settled the queue type.
	 */
	public static LogQueue<ZLMap> getLogQueue( QueueType queue, ProjectServiceLogTypeNames idKey, Target target) {
		switch( queue) {
		case LBQUEUE: return new LBQueue<ZLMap>( idKey);
		case DISRUPTOR: return new DisruptorLogQueue<>(idKey);
		case PTQUEUE : return new PassThroughQueue( target);
		default: return null;
		}
	}

	/**
	 * NULL has no stream wrapper, so wrapOutputStream throws for it, while getName and
	 * getExtension still return "null" and "bin.null".
	 */
	public static enum CompressionType {
		NONE,
		NULL,
		LZ4,
		ZSTD,
		GZIP,
		;

		public String getName() {
			return name().toLowerCase();
		}
		/**
		 * NONE gives plain "bin", and each other type appends its lowercase name; for example,
		 * GZIP gives "bin.gzip".
		 */
		public String getExtension(){
			if ( this == NONE)
				return "bin";
			return "bin." + getName();
		}
		public OutputStream wrapOutputStream(OutputStream target) throws IOException {
			switch( this) {
			// Even without compression the stream is buffered, so callers must flush or close the
			// returned stream for bytes to reach the target.
			case NONE: return new BufferedOutputStream(target);
			case LZ4 : return new LZ4BlockOutputStream(target);
			case ZSTD: return new ZstdOutputStream(target);
			case GZIP: return new GZIPOutputStream(target);
			default: throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Single schema shared by every AgentConfig and returned as is by getConfigs; the static block
	 * below fills it once.
	 */
	private static final ConfigDef CONFIG = new ConfigDef();
	public static final String SERVICE_NAME_CONFIG = "service.name";
	public static final String PROJECT_NAME_CONFIG = "project.name";
	public static final String LOCAL_LOGGING_CONFIG = "local.logging";
	public static final String THROTTLED_LOGS_LOCAL_LOGGING_CONFIG = "throttled.logs.local.logging";
	public static final String DEV_ACCOUNT_REGEX_CONFIG = "dev.account.regex";
	public static final String AUTHENTICATION_MECHANISM_CONFIG = "authentication.mechanism";
	public static final String ZLOGS_DOMAIN_CONFIG = "zlogs.domain";
	public static final String TRANSPORT_MECHANISM_CONFIG = "transport.mechanism";
	public static final String COMPRESSION_TYPE_CONFIG = "compression.type";
	public static final String QUEUE_THRESHOLD_PERCENTAGE		= "queue.threshold.percentage";
	public static final String QUEUE_SIZE		= "queue.size";
	public static final String AGENT_EXECUTOR_SIZE		= "agent.executor.size";
	public static final String SEND_AGENT_LOGS_CONFIG = "send.agent.logs";
	public static final String LOG_LISTENER_ALL_CONFIG = "log.listener.all";
	public static final String LOG_LISTENER_TRUNCATE_CONFIG = "log.listener.truncate";
	public static final String LOGS_DIR_CONFIG = "logs.directory";
	public static final String LOCAL_LOGGING_LIMIT_MB_CONFIG = "local.logging.limit.mb";
	public static final String LOCAL_LOGGING_COUNT_CONFIG = "local.logging.count";
	public static final String LOCAL_LOGGING_APPEND_CONFIG = "local.logging.append";
	public static final String LOCAL_LOGGING_HEADER_CONFIG = "local.logging.header";
	public static final String LOCAL_LOGGING_LOG_EXTRFIELDS = "local.logging.extrafields";
	public static final String IS_EXTERNAL_CONFIG = "is.external";
	public static final String IAM_DOMAIN = "iam.domain";
	public static final String API_TOKEN_CONFIG_CLIENT_ID = "api.client.id";
	public static final String API_TOKEN_CONFIG_CLIENT_SECRET = "api.client.secret";
	public static final String API_TOKEN_CONFIG = "api.refresh.token";
	public static final String CONFIG_REFRESH = "config.refresh";
	public static final String DISK_THRESHOLD_PERCENTAGE = "disk.threshold.percentage";
	public static final String NUMBER_OF_FILE_UPLOADS_PER_SCHEDULE = "upload.files.count";
	public static final String FILE_ROTATION_SIZE_MB = "file.rotation.size.mb";
	public static final String FILE_ROTATION_TIME_MINUTES = "file.rotation.time.minutes";
	public static final String BUILD_VERSION_FILE_PATH		= "build.version.path";
	public static final String BUILD_NAME		= "build.name";
	public static final String MILESTONE_VERSION_FILE_PATH	= "milestone.version.path";
	public static final String MILESTONE_NAME			= "milestone.name";
	public static final String GC_LOGGING_ENABLED			= "logtype.gc.enabled";
	public static final String MAX_NUMBER_OF_KEY	= "metrics.max.number.key";
	public static final String MAX_NUMBER_OF_COUNTER= "metrics.max.number.multilevelcounter.count";
	public static final String NO_PROXY = "noproxy";
	public static final String DC_MODE	= "dc.mode";
	public static final String LOG_LINE_NO_ENABLED = "log.lineno.enabled";
	public static final String UDP_TARGET_HOST = "target.udp.host";
	public static final String UDP_TARGET_PORT = "target.udp.port";
	public static final String TCP_TARGET_HOST = "target.tcp.host";
	public static final String TCP_TARGET_PORT = "target.tcp.port";
	public static final String ZLOGSAGENT_ENABLED = "zlogsagent.enabled";
	public static final String ISU_MIGRATION_ENABLED = "isu.migration.enabled";
	public static final String API_KEY_CONFIG = "api.key";
	/**
	 * Same key that getQueue reads by a literal string.
	 */
	public static final String QUEUE_TYPE = "queue.type";
	public static final String ACCESS_LOG_VALVE_ENABLED = "access.valve.enable";
	public static final String THROTTLING_CACHE_SIZE = "throttling.cache.size";
	public static final String ACTION_RULE_ENABLED = "action.rule.enabled";

	static  {
		// Project and service names have no default, and their validator rejects empty strings.
		CONFIG.define( PROJECT_NAME_CONFIG, Type.STRING, ConfigDef.NO_DEFAULT_VALUE, new ConfigValidator.NonEmptyString());
		CONFIG.define( SERVICE_NAME_CONFIG, Type.STRING, ConfigDef.NO_DEFAULT_VALUE, new ConfigValidator.NonEmptyString());
		CONFIG.define( LOCAL_LOGGING_CONFIG, Type.BOOLEAN, false);
		CONFIG.define( DEV_ACCOUNT_REGEX_CONFIG, Type.STRING, "^[a-zA-Z0-9]*$", new ConfigValidator.NonEmptyString());		// This will exclude accounts with _ and . in it
		// The default of 90 sits at the top of the 30 to 90 range.
		CONFIG.define( DISK_THRESHOLD_PERCENTAGE, Type.INT, 90, ConfigValidator.Range.between( 30, 90));
		CONFIG.define( NUMBER_OF_FILE_UPLOADS_PER_SCHEDULE, Type.INT, 10, ConfigValidator.Range.between( 0, 100));
		CONFIG.define( GC_LOGGING_ENABLED, Type.BOOLEAN, true );
		CONFIG.define(ZLOGS_DOMAIN_CONFIG, Type.STRING, "https://agent.logservice.example", new ConfigValidator.ValidURI());
		// Stored as a string and checked against the enum's constant names, defaulting to KAFKA.
		CONFIG.define( TRANSPORT_MECHANISM_CONFIG, Type.STRING, TransportMechanism.KAFKA.name(), new ConfigValidator.ValidEnum( TransportMechanism.class), true, true);
		// Uses AuthValidator so that the deprecated NONE value is rejected outside the "grid" war.
		CONFIG.define( AUTHENTICATION_MECHANISM_CONFIG, Type.STRING, AuthMechanism.ISC_SIGN.name(), new AuthValidator(AuthMechanism.class));
		CONFIG.define( NO_PROXY, Type.BOOLEAN, true );
		CONFIG.define( COMPRESSION_TYPE_CONFIG, Type.STRING, CompressionType.NONE.name(), new ConfigValidator.ValidEnum( CompressionType.class), true, true);
		CONFIG.define( SEND_AGENT_LOGS_CONFIG, Type.BOOLEAN, true);
		CONFIG.define( QUEUE_THRESHOLD_PERCENTAGE, Type.INT, 50);
		CONFIG.define( QUEUE_SIZE, Type.INT, 30000, null, true, false);
		CONFIG.define( LOG_LISTENER_ALL_CONFIG, Type.CLASS, NoOPLogListener.class, new ConfigValidator.ValidClass( LogListener.class), true, false);
		CONFIG.define( LOG_LISTENER_TRUNCATE_CONFIG, Type.CLASS, ConfigDef.NO_DEFAULT_VALUE, new ConfigValidator.ValidClass( LogListener.class), true, false);
		CONFIG.define( LOGS_DIR_CONFIG, Type.STRING, "../logs", new ConfigValidator.NonEmptyString());
		CONFIG.define( LOCAL_LOGGING_LIMIT_MB_CONFIG, Type.INT, 25, ConfigValidator.Range.between( 1, 100));
		CONFIG.define( LOCAL_LOGGING_COUNT_CONFIG, Type.INT, 10, ConfigValidator.Range.between( 1, 1000));
		CONFIG.define( LOCAL_LOGGING_APPEND_CONFIG, Type.BOOLEAN, false);
		CONFIG.define( LOCAL_LOGGING_HEADER_CONFIG, Type.STRING, "", null, true, false );
		CONFIG.define( LOCAL_LOGGING_LOG_EXTRFIELDS, Type.BOOLEAN, true, null, true, false);
		// The 100 MB default is the lowest value the 100 to 250 range allows.
		CONFIG.define( FILE_ROTATION_SIZE_MB, Type.INT, 100, ConfigValidator.Range.between( 100, 250), true, false);
		CONFIG.define( FILE_ROTATION_TIME_MINUTES, Type.INT, 10, ConfigValidator.Range.between( 5, 15), true, false);
		CONFIG.define( IS_EXTERNAL_CONFIG, Type.BOOLEAN, false);
		CONFIG.define( IAM_DOMAIN, Type.STRING, "");
		CONFIG.define( API_TOKEN_CONFIG_CLIENT_ID, Type.STRING, "");
		CONFIG.define( API_TOKEN_CONFIG_CLIENT_SECRET, Type.STRING, "");
		CONFIG.define( API_TOKEN_CONFIG, Type.STRING, "");
		CONFIG.define( CONFIG_REFRESH, Type.BOOLEAN, true);
		CONFIG.define(THROTTLED_LOGS_LOCAL_LOGGING_CONFIG, Type.BOOLEAN, false);
		CONFIG.define( BUILD_VERSION_FILE_PATH	,Type.STRING, "${user.home}/dad/AdventNet/Sas/tomcat/webapps/ROOT/WEB-INF/blog/version.txt");
		CONFIG.define( BUILD_NAME	, Type.STRING, "name");
		CONFIG.define( MILESTONE_VERSION_FILE_PATH	,Type.STRING, "${user.home}/dad/AdventNet/Sas/tomcat/webapps/ROOT/WEB-INF/blog/version.txt");
		CONFIG.define( MILESTONE_NAME	,Type.STRING, "mval");
		CONFIG.define( MAX_NUMBER_OF_KEY , Type.INT, null );
		CONFIG.define( MAX_NUMBER_OF_COUNTER, Type.INT, null);
		CONFIG.define( DC_MODE, Type.INT, null);
		// The default is computed once, during class initialization, from the running JDK version.
		CONFIG.define( LOG_LINE_NO_ENABLED, Type.BOOLEAN, getDefultForApplicationLineNoEnable());
		CONFIG.define( AGENT_EXECUTOR_SIZE, Type.INT, 4, ConfigValidator.Range.between( 3, 10));
		CONFIG.define(UDP_TARGET_HOST, Type.STRING, "zlogserver-udp");
		CONFIG.define(UDP_TARGET_PORT, Type.INT, 10003);
		CONFIG.define(TCP_TARGET_HOST, Type.STRING, "zlogserver-tcp");
		CONFIG.define(TCP_TARGET_PORT, Type.INT, 11001);
		CONFIG.define(ISU_MIGRATION_ENABLED, Type.BOOLEAN, false);
		CONFIG.define(ZLOGSAGENT_ENABLED, Type.BOOLEAN, true);
		CONFIG.define(API_KEY_CONFIG, Type.STRING, "");
		CONFIG.define(QUEUE_TYPE, Type.STRING, QueueType.LBQUEUE.name(), new ConfigValidator.ValidEnum(QueueType.class));
		// The default of 20000 is the upper bound of the allowed 2000 to 20000.
		CONFIG.define(THROTTLING_CACHE_SIZE, Type.INT, 20000, ConfigValidator.Range.between( 2000, 20000));
		CONFIG.define(ACCESS_LOG_VALVE_ENABLED, Type.BOOLEAN, false);
		CONFIG.define(ACTION_RULE_ENABLED, Type.BOOLEAN, false);
	}

	/**
	 * Binds the supplied values to the shared CONFIG schema, passing PREFIX and the "override."
	 * prefix to the base class.
	 */
	public AgentConfig( Map<String,?> originals) {
		super( CONFIG, originals, PREFIX, "override.");
	}

	/**
	 * Returns true for JDK 9 or older and also when version detection throws; for example, 8 gives
	 * true and 11 gives false.
	 */
	private static boolean getDefultForApplicationLineNoEnable() {
		try {
			if ( CommonUtil.getJDKVersion() <= 9) {
				return true ;
			}
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	public static ConfigDef getConfigs() {
		return CONFIG;
	}

	/**
	 * Validates authentication.mechanism values. E is the enum class given at construction, but
	 * the NONE check always compares against AuthMechanism.NONE.
	 */
	static class  AuthValidator<E extends Enum<E>> implements ConfigValidator {
		final Class<E> enumClass;
		public AuthValidator(Class<E> enumClass) {
			this.enumClass = enumClass;
		}
		@Override
		public void ensureValid(String name, Object value) throws ConfigException {
			// A value already of the enum class is accepted as is. Anything else is cast to
			// String, so a non-string value throws ClassCastException, and a null value throws
			// NullPointerException on getClass.
			if (!enumClass.equals(value.getClass())) {
				// NONE is refused with a ConfigException unless Util.getWarName() returns "grid".
				if (value.equals(AuthMechanism.NONE.toString()) && !Util.getWarName().equals("grid")) {
					throw new ConfigException(name, value, "NONE authentication mechanism is deprecated. Kindly use valid authentication mechanism");
				}
				// The result is discarded; the call serves only to throw IllegalArgumentException
				// for a name that is not a constant, such as "TOKEN".
				Enum.valueOf( enumClass, (String)value);
			}
		}
	}


	/**
	 * Reads from the shared AgentConfigManager.AGENT_CONFIG rather than from any particular
	 * AgentConfig instance, so the result follows that instance's setting.
	 */
	public static boolean isLogLineNumberEnabled() {
		return AgentConfigManager.AGENT_CONFIG.getBoolean( LOG_LINE_NO_ENABLED);
	}
}
