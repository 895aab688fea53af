/*
 * Holds the settings for one listening port: port number, boss and worker thread counts,
 * connection handler, buffer size allocator, selector and buffer-reuse flags and an optional SSL
 * context. The shorter constructors fill in defaults and all delegate to the last one, and
 * checkValues rejects a zero boss count or a missing allocator or handler.
 */
package com.zoho.logs.manager.communication;

import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.communication.buffer.allocator.BufferSizeAllocator;

import javax.net.ssl.SSLContext;

public class PortOptions {

	private int port;private int numOfBossThreads;private int numOfWorkerThreads;
	private String displayStr;private ConnectionHandler handler;private BufferSizeAllocator alloc;
	private boolean optimizedSelector;
	private SSLContext sslContext;private boolean reusableBuffer;
	
	/**
	 * Defaults to one boss thread and no SSL context.
	 */
	public PortOptions(int port,int numOfWorkerThreads, ConnectionHandler handler, BufferSizeAllocator alloc, boolean optimizedSelector,boolean reusableBuffer) {
		this(port,1,numOfWorkerThreads,handler,alloc,optimizedSelector,null,reusableBuffer);
	}
	
	public PortOptions(int port,int numOfWorkerThreads, ConnectionHandler handler, BufferSizeAllocator alloc, boolean optimizedSelector, SSLContext sslContext,boolean reusableBuffer) {
		this(port,1,numOfWorkerThreads,handler,alloc,optimizedSelector,sslContext,reusableBuffer);
	}
	
	public PortOptions(int port,int numOfBossThreads, int numOfWorkerThreads, ConnectionHandler handler, BufferSizeAllocator alloc, boolean optimizedSelector,boolean reusableBuffer) {
		this(port,numOfBossThreads,numOfWorkerThreads,handler,alloc,optimizedSelector,null,reusableBuffer);
	}
	
	/**
	 * Sets port, boss and worker counts to 0, and no setter changes the boss count, so checkValues
	 * throws BOSS_THREAD_ZERO for this object.
	 */
	public PortOptions(ConnectionHandler handler, BufferSizeAllocator alloc, boolean optimizedSelector,boolean reusableBuffer) {
		this(0,0,0,handler,alloc,optimizedSelector,null,reusableBuffer);
	}
	
	public PortOptions(int port,int numOfBossThreads, int numOfWorkerThreads,ConnectionHandler handler, BufferSizeAllocator alloc, boolean optimizedSelector, SSLContext sslContext, boolean reusableBuffer) {
		super();
		
		this.port = port;
		this.numOfWorkerThreads = numOfWorkerThreads;
		this.numOfBossThreads = numOfBossThreads;
		this.handler = handler;
		this.alloc = alloc;
		this.optimizedSelector = optimizedSelector;
		this.reusableBuffer = reusableBuffer;
		this.sslContext=sslContext;
		// Fixed at construction, so it always names the port given here.
		this.displayStr = "ListenOnPort:"+port;
	}
	
	public int getPort() {
		return port;
	}
	
	public int getNumOfBossThreads() {
		return numOfBossThreads;
	}
	
	public int getNumOfWorkerThreads() {
		return numOfWorkerThreads;
	} 
	
	public String getDisplayStr() {
		return displayStr;
	}
	
	public ConnectionHandler getHandler() {
		return handler;
	}
	
	public BufferSizeAllocator getAllocator() {
		return alloc;
	}
	
	public boolean isAllocatorAvailable() {
		return alloc != null;
	}
	/**
	 * The only setter; every other setting is fixed at construction.
	 */
	public void setOptimizedSelector(boolean optimizedSelector) {
		this.optimizedSelector = optimizedSelector;
	}	
	
	public boolean isReusableBuffer() {
		return reusableBuffer;
	}
	
	public boolean isOptimizedSelector() {
		return optimizedSelector;
	}
	
	public SSLContext getSSLContext() {
		return this.sslContext;
	}
	
	/**
	 * SSL is on exactly when a context was given; no separate flag controls it.
	 */
	public boolean isSSLNeeded() {
		return this.sslContext != null;
	}
	
	/**
	 * Checks run in this order and throw on the first failure, so a zero boss count is reported
	 * before a missing allocator or handler; negative counts and port 0 pass.
	 */
	public void checkValues() throws Exception {
		if(numOfBossThreads == 0) {
			LogManagerException le = new LogManagerException(LogManagerException.LogManagerErrorCodes.BOSS_THREAD_ZERO,"At least one boss thread must be created");
			throw le;
		}
		if(alloc == null) {
			LogManagerException le = new LogManagerException(LogManagerException.LogManagerErrorCodes.BUFFER_SIZE_ALLOCATOR_NOT_SET,"Buffer Size Allocator Not Set");
			throw le;
		}
		if(handler == null) {
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.CONNECTION_HANDLER_NOT_SET, "Connection Handler is not assigned");
		}
	}
}
