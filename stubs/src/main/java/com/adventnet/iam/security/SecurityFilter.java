// Stand-in for the security framework's servlet filter, an outside sign-in/security service that no
// registry serves: it checks nothing and has no URL rules of its own. For a request that AccessLogFilter
// marked with ZLOGS_VERSION it leaves, as request attributes, what the access log reads from the
// framework: its logging wrappers, the request's method and path (within the context) and the request's
// parameters as those it lets be logged. Declared after AccessLogFilter in web.xml.
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter {

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		if (request.getAttribute("ZLOGS_VERSION") != null) {
			request.setAttribute(SecurityLogRequestWrapper.class.getName(), new SecurityLogRequestWrapper(request));
			request.setAttribute(SecurityLogResponseWrapper.class.getName(), new SecurityLogResponseWrapper((HttpServletResponse) res));
			request.setAttribute("method", request.getMethod());
			request.setAttribute("path", request.getRequestURI().substring(request.getContextPath().length()));
			request.setAttribute("ACCESSLOG_PARAMS_MAP", request.getParameterMap());
		}
		chain.doFilter(req, res);
	}
}
