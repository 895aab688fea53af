/*
 * Servlet filter that, only while the log agent is enabled, wraps each request in access-log start
 * and end calls, or lets the agent handler answer the request itself. Filter instances share a
 * static init flag and instance count under one lock, so AccessLogHandler is initialised by the
 * first instance that succeeds. Its state is cleared when the last counted instance is destroyed.
 */
package com.zoho.logs.logclient.filter;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.valve.AccessLogHandler;
import com.zoho.logs.logclient.valve.LogAgentRequestHandler;
import com.zoho.logs.shaded.com.google.common.collect.Iterators;
import com.zoho.logs.shaded.com.google.common.collect.Maps;
import com.zoho.logs.shaded.com.google.common.collect.UnmodifiableIterator;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AccessLogFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(AccessLogFilter.class.getName());
    /**
     * Shared by all instances: set after the first successful AccessLogHandler.init, cleared in
     * destroy when one instance remains.
     */
    private static boolean init = false;
    /**
     * Incremented for every init that reaches the lock, even when already initialised, so destroy
     * can tell when the last instance goes.
     */
    private static final AtomicInteger INSTANCE_COUNT = new AtomicInteger();
    private static final Object INIT_LOCK = new Object();

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
        if(!AgentConfigManager.isLogAgentEnabled()){
            fc.doFilter(req, res);
            return;
        }

        final HttpServletRequest request = (HttpServletRequest) req;
        final HttpServletResponse response = (HttpServletResponse) res;

        // A match means the agent handler has already written the response, so the chain and
        // access logging are skipped.
        if(LogAgentRequestHandler.executeOnMatch(request, response)){
            return;
        }

        AccessLogHandler.handleStartOfLog(request);
        try {
            fc.doFilter(req, res);
        }catch (Exception e){
            // Marks the request so handleEndOfLog, run in the finally block, can tell the chain
            // failed; the exception is rethrown unchanged.
            request.setAttribute("ZLOGS_EXCEPTION_IN_FILTER", true);
            throw e;
        }finally {
            AccessLogHandler.handleEndOfLog(request, response);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            if(!AgentConfigManager.isLogAgentEnabled()){
                return;
            }

            // Holding the lock keeps the count update and the flag check together, so two
            // instances starting at once cannot both run AccessLogHandler.init.
            synchronized (INIT_LOCK) {
                INSTANCE_COUNT.getAndIncrement();
                if (init) {
                    LOGGER.log(Level.INFO, "AccessLogHandler already inited");
                    return;
                }

                // Any "exclude" parameter rejects the configuration; the LogException is turned
                // into a ServletException below, which fails the filter's init.
                String value = filterConfig.getInitParameter("exclude");
                if (value != null) {
                    throw new LogException(LogException.LogErrorCodes.ERROR, "AccessLogFilter configuration contains invalid init params. Check here for more details - > https://docs.example/logagent/web-xml");
                }

                UnmodifiableIterator<String> nameItr = Iterators.forEnumeration(filterConfig.getInitParameterNames());

                Map<String, String> filterConf = Maps.toMap(nameItr, filterConfig::getInitParameter);
                LOGGER.log(Level.INFO, "AccessLogHandler init called {0}", filterConf);
                AccessLogHandler.init(filterConf);
                // Set only after AccessLogHandler.init returns; if that throws anything but
                // LogException, the error is only logged and the flag stays false, so a later
                // instance tries again.
                init = true;
            }
        } catch (LogException le) {
            throw new ServletException(le);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while initialising AccessLogHandler ", e);
        }
    }

    @Override
    public void destroy() {
        // Checked before the decrement, so a count of 1 means this is the last instance and the
        // next init will run AccessLogHandler.init again.
        if(INSTANCE_COUNT.get() == 1){
            init = false;
            LOGGER.log(Level.INFO, "Closing the LogManager");
        }
        INSTANCE_COUNT.getAndDecrement();

    }
}
