/*
 * Holds the role this process runs in as one static RunningPlace. setRunningPlace stores it and,
 * only for LOGSERVER, calls CommonMMOrServerConf.setLogServerOrMMImplementationForKafka. Until it
 * is set, isLogServer and isMultiMaster both return false.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.manager.kafka.CommonMMOrServerConf;

public class ServerIdentifier {
    public enum RunningPlace{
        MULTIMASTER,LOGSERVER
    }
    private static RunningPlace runningPlace = null;

    public static void setRunningPlace(RunningPlace runningPlace) {
        ServerIdentifier.runningPlace = runningPlace;
        // The assignment must come first, since isLogServer reads the field just set.
        if(isLogServer()){
            CommonMMOrServerConf.setLogServerOrMMImplementationForKafka();
        }
    }

    public static boolean isLogServer(){
        return checkServerType(RunningPlace.LOGSERVER);
    }

    public static boolean isMultiMaster(){
        return checkServerType(RunningPlace.MULTIMASTER);
    }

    private static boolean checkServerType(RunningPlace runningPlaceArg){
        if(runningPlace == null){
            return false;
        }
        return runningPlace == runningPlaceArg;
    }
}
