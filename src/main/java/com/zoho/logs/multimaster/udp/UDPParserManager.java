/*
 * Parses raw records queued by the readers and keeps parse statistics. producerSideParsing splits
 * a record into sender IP and message text, then tries the given parser ids, or every registered
 * one, until one returns a wrapper. On failure it counts the miss per IP and keeps a sample
 * message. FAILED_PACKETS_COUNT_MAP and UDP_COUNT_STATS are shared static state, read through
 * getFailedPacketsCount and UDP_COUNT_STATS and updated by markCount.
 */
package com.zoho.logs.multimaster.udp;

import com.zoho.logs.multimaster.udp.parser.FortigateFirewallParser;
import com.zoho.logs.multimaster.udp.parser.JSONParser;
import com.zoho.logs.multimaster.udp.parser.SquidProxyParser;
import com.zoho.logs.multimaster.udp.parser.Syslog3164Parser;
import com.zoho.logs.multimaster.udp.parser.Syslog5424Parser;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UDPParserManager {
	private static final Logger LOGGER = Logger.getLogger(UDPParserManager.class.getName());

	public static final Map<Integer, AtomicLong> UDP_COUNT_STATS = new ConcurrentHashMap<Integer, AtomicLong>();
	/**
	 * A capacity of 5 with load factor 1 holds the five parsers without resizing. The keys are the
	 * ids that probable-parser sets name.
	 */
	public static final Map<Integer, UDPParser> UDP_MESSAGE_PARSERS = new HashMap<Integer, UDPParser>(5, 1) {{
		put(1, new FortigateFirewallParser());
		put(4, new SquidProxyParser());
		put(2, new Syslog3164Parser());
		put(3, new JSONParser());
		put(5, new Syslog5424Parser());
		
	}};
	
	private static final Map<String, CountAndSampleUnParsableLogMessage> FAILED_PACKETS_COUNT_MAP = new ConcurrentHashMap<String, CountAndSampleUnParsableLogMessage>();
	/**
	 * Returns the first non-null wrapper in the set's iteration order. Any exception, including a
	 * NullPointerException for an id with no registered parser, ends the search and yields null,
	 * so later parsers are not tried.
	 */
	private static UDPMessageWrapper extractDetailsIfFormatMatches(String ip, String message, Set<Integer> probableParsers) {
		try {
			if(probableParsers==null) {
				probableParsers = UDP_MESSAGE_PARSERS.keySet();
			}
			for(Integer parserId : probableParsers) {
				UDPParser parser =  UDP_MESSAGE_PARSERS.get(parserId);
				UDPMessageWrapper udpMsgWrapper = parser.extractDetailsIfFormatMatches(ip, message);
				if(udpMsgWrapper != null) {
					// A parser may supply its own payload; otherwise the whole message text is
					// sent, encoded with the platform default charset.
					if(udpMsgWrapper.getMessage()==null) {
						udpMsgWrapper.setMessage(message.getBytes());
					}
					return udpMsgWrapper;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Exception while parsing syslog in producer side", e);
		}
		return null;
	}
	public static UDPMessageWrapper producerSideParsing(byte[] message, Set<Integer> probableParsers) throws Exception {
		String[] ipAndMessage = splitIPAndMessage(message);
		String ip = ipAndMessage[0];
		String msg = ipAndMessage[1];
		UDPMessageWrapper udpMsgWrapper = extractDetailsIfFormatMatches(ip, msg, probableParsers);
		if(udpMsgWrapper==null)
		{
			markParsingFailure(ip, msg);
		}
		return udpMsgWrapper;
	}
	public static UDPMessageWrapper producerSideParsing(byte[] message) throws Exception {
		return producerSideParsing(message, null);
	}

	// Record layout, as the UDP and TCP readers queue it: the sender's 4-byte IPv4 address, the
	// 4-byte port it was received on, then the raw log message
	public static String[] splitIPAndMessage(byte[] message) throws Exception{
		if(message.length<8){
			LOGGER.log(Level.SEVERE, "Packet shorter than address header, actual message length {0}", message.length);
			throw new IllegalArgumentException("Packet shorter than address header: " + message.length);
		}
		// For a 12-byte record, bytes 0–3 become the dotted IPv4 text, bytes 4–7 are skipped, and
		// bytes 8–11 decode in the platform charset to the message.
		String ip=InetAddress.getByAddress(Arrays.copyOf(message, 4)).getHostAddress();
		String msg=new String(message,8,message.length-8);
		return new String[] {ip,msg};
	}

	private static void markParsingFailure(String ip, String msg) {
		// putIfAbsent settles a race between two threads creating an entry for the same IP: the
		// losing thread adopts the stored entry, so no failure goes uncounted. A new entry starts
		// at 0, and the increment below brings it to 1.
		CountAndSampleUnParsableLogMessage countAndSampleMessage = FAILED_PACKETS_COUNT_MAP.get(ip);
		if(countAndSampleMessage==null) {
			AtomicLong failedCount = new AtomicLong();
			countAndSampleMessage = new CountAndSampleUnParsableLogMessage(failedCount, msg);
			CountAndSampleUnParsableLogMessage existing = FAILED_PACKETS_COUNT_MAP.putIfAbsent(ip, countAndSampleMessage);
			if(existing != null) {
				countAndSampleMessage = existing;
			}
		}
		countAndSampleMessage.increment(msg);
	}

	public static Map<String, CountAndSampleUnParsableLogMessage> getFailedPacketsCount() {
		return FAILED_PACKETS_COUNT_MAP;
	}
	public static void markCount(int parserId, int count) {
		if(!UDP_COUNT_STATS.containsKey(parserId)) {
			UDP_COUNT_STATS.put(parserId, new AtomicLong());
		}
		UDP_COUNT_STATS.get(parserId).addAndGet(count);
	}
	public static class CountAndSampleUnParsableLogMessage{
		
		private AtomicLong count;
		private String unparsableMsg;

		public CountAndSampleUnParsableLogMessage(AtomicLong count, String unparsableMsg) {
			super();
			this.count = count;
			this.unparsableMsg = unparsableMsg;
		}

		/**
		 * The sample is replaced only after getAndResetMessage has cleared it, so it holds the
		 * first unparsable message seen since the last reset.
		 */
		public void increment(String unparsableMsg) {
			if(this.unparsableMsg==null) {
				this.unparsableMsg = unparsableMsg;
			}
			this.count.incrementAndGet();
		}

		public AtomicLong getCount() {
			return count;
		}
		
		/**
		 * Returns the count so far and sets it to i, so a reader can take and reset the tally in
		 * one atomic step.
		 */
		public long getAndSet(int i) {
			return this.count.getAndSet(i);
		}

		public Object getMessage() {
			return unparsableMsg;
		}
		

		public Object getAndResetMessage() {
			String unparsableMsg = this.unparsableMsg;
			this.unparsableMsg = null;
			return unparsableMsg;
		}
		
	}
}
