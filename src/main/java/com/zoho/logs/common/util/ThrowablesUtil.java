package com.zoho.logs.common.util;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.shaded.com.google.common.base.Preconditions;
import com.zoho.logs.shaded.com.google.common.base.Throwables;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class ThrowablesUtil {

    private static final Logger LOGGER = Logger.getLogger( ThrowablesUtil.class.getName() );
    private static final String JAVA_LANG_ACCESS_CLASSNAME = "sun.misc.JavaLangAccess";
    static final String SHARED_SECRETS_CLASSNAME = "sun.misc.SharedSecrets";
    /**
     * Field order matters: JLA is set first so the two method fields below can test it. Placed
     * after them, it would still be null when they are set, and the lazy path would always be off.
     */
    private static final Object JLA = getJLA();
    private static final Method GET_STACK_TRACE_ELEMENT_METHOD = JLA == null ? null : getGetMethod();
    private static final Method GET_STACK_TRACE_DEPTH_METHOD = JLA == null ? null : getSizeMethod();

    private ThrowablesUtil()
    {
    	//NOP
    }

    /**
     * Returns the first stack trace element belonging neither to the logger implementation 
     * classes nor to the Java reflection classes.
     *
     * @return the stack trace element
     */
    public static StackTraceElement getCurrentStackTraceElement(Throwable throwable)
    {
    	return getCurrentStackTraceElement(throwable, false);
    }

    /**
     * Same as {@link #getCurrentStackTraceElement(Throwable)} for the stack of the calling thread.
     */
    public static StackTraceElement getCurrentStackTraceElement()
    {
    	return getCurrentStackTraceElement(new Throwable());
    }
    
    /**
     * Returns the first stack trace element belonging neither to the logger implementation 
     * classes nor to the Java reflection classes.
     *
     * @return the stack trace element
     */
    public static StackTraceElement getCurrentStackTraceElement(Throwable throwable, boolean isSQLLogger) {

        List<StackTraceElement> stack = lazyStackTrace(throwable);
        if (stack == null) {
            return null;
        }
        
        // Two-phase scan: every frame before the first logger frame is skipped, then the first
        // frame that is neither logger nor reflection is the caller. Example: [X.f, Logger.log,
        // Logger.doLog, Method.invoke, App.run] gives App.run. The result is null if no logger
        // frame is ever seen.
        int depth = stack.size();
        boolean lookingForLogger = true;
        for (int ix = 0; ix < depth; ix++) {
            StackTraceElement frame = stack.get(ix);
            String cname = frame.getClassName();
            boolean isLoggerImpl = isSQLLogger?isSQLLoggerImplFrame(cname):isLoggerImplFrame(cname);
            if (lookingForLogger) {
                // Skip all frames until we have found the first logger frame.
                if (isLoggerImpl) {
                    lookingForLogger = false;
                }
            } else {
                if (!isLoggerImpl // skip all logger frames
                        // skip reflection frames
                        && !cname.startsWith("java.lang.reflect.")
                        && !cname.startsWith("sun.reflect.")) {
                        
                	return frame;
                	
                }
            }
        }

        return null;
    }
    
    /**
     * Returns class name, method name and line number of the first stack trace element
     * belonging neither to the logger implementation classes nor to the Java reflection
     * classes. Falls back to the source class and method of the log record (line 0)
     * when no such frame is found or a Logger.plog frame is reached.
     *
     * @return the class name, method name and line number
     */
    public static Object[] getCurrentStackTraceElement(Throwable throwable, boolean isSQLLogger, LogRecord lc) {

        List<StackTraceElement> stack = lazyStackTrace(throwable);
        if (stack == null) {
            return null;
        }
        
        int depth = stack.size();
        boolean isplog = false;
        boolean lookingForLogger = true;
        for (int ix = 0; ix < depth; ix++) {
            StackTraceElement frame = stack.get(ix);
            String cname = frame.getClassName();
            // A Logger.plog frame ends the scan at once, so the record's own source class and
            // method are used instead of any later frame.
            isplog = isPlog(frame);
            boolean isLoggerImpl = isplog?isplog:(isSQLLogger?isSQLLoggerImplFrame(cname):isLoggerImplFrame(cname));
            if(isplog){
            	break;
            }
            if (lookingForLogger) {
                // Skip all frames until we have found the first logger frame.
                if (isLoggerImpl) {
                    lookingForLogger = false;
                }
            } else {
                if (!isLoggerImpl // skip all logger frames
                        // skip reflection frames
                        && !cname.startsWith("java.lang.reflect.")
                        && !cname.startsWith("sun.reflect.")) {
                        
                	return new Object[]{frame.getClassName(), frame.getMethodName(), frame.getLineNumber()};
                	
                }
            }
            
            
        }

        // Fallback when no caller frame was found or plog was hit. lc must be non-null here, and 0
        // stands for an unknown line.
        return new Object[]{lc.getSourceClassName (),lc.getSourceMethodName(), 0};
    }
    
    /**
     * Returns the first LogException below ex in the cause chain (ex itself is not tested),
     * otherwise the deepest cause, or ex when it has no cause. Example: ex -> IOException ->
     * SQLException yields the SQLException.
     */
    public static Throwable getExceptionCause(Exception ex)
    {
    	Throwable cause = ex.getCause();
    	Throwable rootCause = ex;
    	while(cause != null) {
        	if(cause instanceof LogException )
        	{
        		return cause;
        	}
        	rootCause = cause;
        	cause =cause.getCause();
        }
    	return rootCause;
    }
    
    public static String getFullStackExceptionPrint(final Throwable exception) 
	{
		StringBuffer sb = new StringBuffer();
		try {
			
			sb.append(exception.toString());
			
	        // the first has been printed
	        StackTraceElement[] s = exception.getStackTrace();
	        int i;
	        for (i = 0; i < s.length; i++) {
	                sb.append("\n\tat " + s[i].toString());
	        }
	        
	        // Tracks throwables already printed so a cyclic cause chain ends with a CIRCULAR
	        // REFERENCE line instead of looping.
	        Set<Throwable> dejaVue = new HashSet<>();
	        dejaVue.add(exception);
	        
	        Throwable cause = exception.getCause();
	        
	        while (cause != null) 
	        {
	                if (dejaVue.contains(cause)) 
	                {
	                    sb.append("\n[CIRCULAR REFERENCE: " + cause + "]");
	                    break;
	                }
	                dejaVue.add(cause);
	                
	                sb.append("\nCaused by: " + cause);
	                
	                s = cause.getStackTrace();
	                for (i = 0; i < s.length; i++) {
	                        sb.append("\n\tat " + s[i].toString());
	                }
	                
	                cause = cause.getCause();
	        }
		}
		catch(Exception e)
		{
			// Any failure while printing is logged and the text built so far is returned. A null
			// exception gives an empty string.
			LOGGER.log(Level.SEVERE, "Exception ocurred during printFullException() while tring to print throwable {0}", exception);
			LOGGER.log(Level.SEVERE, "Exception while printFullException()", e);
		}

		return sb.toString();
	}

    /**
     * Returns the stack trace element at the given depth, or null if the
     * stack is not that deep.
     *
     * @return the stack trace element
     */
    public static StackTraceElement getNextStackTraceElement(Throwable throwable, int depth) {

        List<StackTraceElement> stack = lazyStackTrace(throwable);
        if (stack == null) {
            return null;
        }
        
        int stackDepth = stack.size();
        // depth must be non-negative; it is passed to get unchecked.
        if (depth < stackDepth) {
            return stack.get(depth);
        }
        return null;
    }
    
    /**
     * Behaves exactly like getNextStackTraceElement.
     */
    public static StackTraceElement getStackTraceElement(Throwable throwable, int depth) {

        List<StackTraceElement> stack = lazyStackTrace(throwable);
        if (stack == null) {
            return null;
        }
        
        int stackDepth = stack.size();
        if (depth < stackDepth) {
            return stack.get(depth);
        }
        return null;
    }
    
    /**
     * The calling thread's stack without its first skipFrames frames (this method's own included),
     * at most depth frames, one "at frame" line each.
     */
    public static String getTopNStacktracePrettyPrint(int depth, int skipFrames) {
        StringBuilder builder = new StringBuilder();
        List<StackTraceElement> stack = lazyStackTrace(new Throwable());
        for (int ix = skipFrames; ix < stack.size() && ix < skipFrames + depth; ix++) {
            builder.append("\tat ").append(stack.get(ix)).append('\n');
        }
        return builder.toString();
    }

    /**
     * Collects lines from the start of the trace until the size limit is hit, then
     * collects lines backwards from the end into a second part of the same limit.
     */
    public static String[] getTopAndBottomOfExceptionTrace (final Object[] exceptionArray, final String delimiter, final int size) {
        
		final StringBuilder builder = new StringBuilder(size);
		final String[] topBottomStringArray = new String[2];
		int topBottomStringArrayIndex = 0;
		int topLastIndex = -1;
		int increment = 1;
		int lineNumber = 0;
		int insertLoc = 0;
		// The top phase appends lines in order. At the first line that would overflow, the bottom
		// phase restarts from the last line going backwards, inserting at 0 so the bottom part
		// keeps the original order. It stops at topLastIndex, so no line appears in both parts.
		// Example: size 20, delimiter "\n", five 6-character lines: top holds lines 0-1, bottom
		// holds lines 3-4, and line 2 is dropped.
		do {
			// exceptionArray must be non-empty, since index 0 is read before any check.
			final String line = exceptionArray[lineNumber].toString();
			final int newLength = builder.length() + line.length();
			// Only one character is reserved for the delimiter, so a longer delimiter can make a
			// part exceed size.
			if(newLength + 1 > size) {
				topBottomStringArray[topBottomStringArrayIndex] = builder.toString();
				if(topBottomStringArrayIndex == 1) {
					return topBottomStringArray;
				}
				topLastIndex = lineNumber - 1;
				topBottomStringArrayIndex = 1;
				builder.setLength(0);
				increment = -1;
				lineNumber = exceptionArray.length - 1;
			}
			else {
				if(topBottomStringArrayIndex == 1) {
					builder.insert(insertLoc,line);
					builder.insert(insertLoc + line.length(), delimiter);
				}
				else {
					builder.append(line);
					builder.append(delimiter);
				}
				lineNumber += increment;	
			}
		}
		while((topLastIndex == -1 || topLastIndex != lineNumber) && lineNumber < exceptionArray.length);
		// Reached when every line fit in the top part, in which case index 1 stays null, or when
		// the bottom walk met the top part.
		topBottomStringArray[topBottomStringArrayIndex] = builder.toString();
		return topBottomStringArray;
	}
    
    /**
     * Returns the stack trace from {@code throwable} in a {@code List}. When the
     * JavaLangAccess methods are available, the list's {@code get} and
     * {@code size} methods read the data when they're called; otherwise
     * Throwable.getStackTrace() is used.
     */
    public static List<StackTraceElement> lazyStackTrace(Throwable throwable) {
      return lazyStackTraceIsLazy()
          ? jlaStackTrace(throwable)
          : Arrays.asList(throwable.getStackTrace());
    }

    /**
     * True only when both reflective methods were found; otherwise lazyStackTrace copies the whole
     * trace with getStackTrace().
     */
    public static boolean lazyStackTraceIsLazy() {
      return GET_STACK_TRACE_ELEMENT_METHOD != null & GET_STACK_TRACE_DEPTH_METHOD != null;
    }

    private static Method getGetMethod() {
      return getJlaMethod("getStackTraceElement", Throwable.class, int.class);
    }

    /**
     * Returns the JavaLangAccess instance from SharedSecrets, or null if it
     * cannot be obtained.
     */
    private static Object getJLA() {
      try {
        // Loads through the bootstrap loader without initialising the class. On runtimes that lack
        // it, every failure yields null and lazyStackTrace falls back to
        // Throwable.getStackTrace().
        Class<?> sharedSecrets = Class.forName(SHARED_SECRETS_CLASSNAME, false, null);
        Method langAccess = sharedSecrets.getMethod("getJavaLangAccess");
        return langAccess.invoke(null);
      } catch (NoSuchMethodException | SecurityException | ClassNotFoundException
         | IllegalAccessException | IllegalArgumentException| InvocationTargetException e) {
        return null;
      }
    }

    /**
     * Returns the method with the specified name, if it exists, or null otherwise.
     */
    private static Method getJlaMethod(String name, Class<?>...parameterTypes)
        throws ThreadDeath {
      try {
        return Class.forName(JAVA_LANG_ACCESS_CLASSNAME, false, null)
            .getMethod(name, parameterTypes);
      } catch (NoSuchMethodException | SecurityException | ClassNotFoundException e) {
        return null;
      }
    }
    
    /**
     * Returns the JavaLangAccess.getStackTraceDepth() method, if it exists and
     * works, or null otherwise.
     */
    private static Method getSizeMethod() {
      try {
        Method getStackTraceDepth = getJlaMethod("getStackTraceDepth", Throwable.class);
        if (getStackTraceDepth == null) {
          return null;
        }
        // Probe call on a fresh Throwable. If the method exists but fails when invoked, it is
        // treated as absent and the lazy path stays off.
        getStackTraceDepth.invoke(getJLA(), new Throwable());
        return getStackTraceDepth;
      } catch (UnsupportedOperationException | IllegalAccessException
          | InvocationTargetException e) {
        return null;
      }
    }

    private static Object invokeAccessibleNonThrowingMethod(
    		final Method method, final Object receiver, final Object... params) {
      try {
        return method.invoke(receiver, params);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      } catch (InvocationTargetException e) {
        // Unwraps the reflective wrapper so callers see the original exception. Guava's propagate
        // rethrows an unchecked cause as is and wraps a checked one in RuntimeException.
        throw Throwables.propagate(e.getCause());
      }
    }
    
    /**
     * Exact match for Logger and prefix matches for the rest, so nested classes under those
     * prefixes count too.
     */
    private static boolean isLoggerImplFrame(String cname) {
        // the log record could be created for a platform logger
        return (cname.equals("java.util.logging.Logger") ||
                cname.startsWith("java.util.logging.LoggingProxyImpl") ||
                cname.startsWith("sun.util.logging.")
                || cname.startsWith("com.zoho.logs.common.util.logging.")
                || cname.startsWith("org.slf4j"));
    }
    
    private static boolean isPlog (StackTraceElement se) {
        // checks for a Logger.plog frame
        return (se.getClassName().equals("java.util.logging.Logger") && se.getMethodName().equals("plog"));
    }
    
    /**
     * Same as isLoggerImplFrame except the last prefix: LogPersistenceAPI frames count as logger
     * frames instead of org.slf4j ones.
     */
    private static boolean isSQLLoggerImplFrame(String cname) {
        // the log record could be created for a platform logger
        return (cname.equals("java.util.logging.Logger") ||
                cname.startsWith("java.util.logging.LoggingProxyImpl") ||
                cname.startsWith("sun.util.logging.")
                || cname.startsWith("com.zoho.logs.common.util.logging.")
                || cname.startsWith("com.zoho.logs.fw.persistence.LogPersistenceAPI"));
    }
    
    /**
     * Returns a list view of the stack trace elements of a {@code Throwable},
     * read through the {@code JavaLangAccess.getStackTraceElement} and
     * {@code JavaLangAccess.getStackTraceDepth} methods.
     *
     * @param t any {@code Throwable} that has been initialized properly by the
     *        virtual machine.
     */
    private static List<StackTraceElement> jlaStackTrace(final Throwable t) {
      Preconditions.checkNotNull(t);
      // Each get and size call reads from the throwable through reflection with no caching.
      // Callers should read size once, as the scans here do, not on every step.
      return new AbstractList<StackTraceElement>() {
        @Override
        public StackTraceElement get(int n) {
          return (StackTraceElement)
              invokeAccessibleNonThrowingMethod(GET_STACK_TRACE_ELEMENT_METHOD, JLA, t, n);
        }

        @Override
        public int size() {
          return (Integer) invokeAccessibleNonThrowingMethod(GET_STACK_TRACE_DEPTH_METHOD, JLA, t);
        }
      };
    }
}
