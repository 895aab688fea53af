package com.zoho.logs.logclient.logger;

import com.zoho.logs.logclient.LogServerFormatter;
import com.zoho.logs.logclient.LogServerSyslogFormatter;
import com.zoho.logs.manager.agent.AgentConf;

import java.util.logging.Formatter;

public class LogServerHandler extends LocalFileHandler {

    public LogServerHandler() throws Exception {
        super(LogServerHandler.class.getSimpleName(), "../logs/logserver%g.txt");
        Formatter formatter;
        // The syslog formatter also returns super.format output, so the file is written in both
        // branches.
        if(AgentConf.globalConf.isSysLogForwarderEnabled(AgentConf.globalConf.getUDPServiceName())) {
            formatter = new LogServerSyslogFormatter();
        } else {
            formatter = new LogServerFormatter();
        }
        setFormatter(formatter);
    }
}
