/*
 * Command-line tool that opens a queue metadata file through NewPageResource and logs the five
 * ints it holds at offsets 0, 4, 8, 12 and 16: version, write file number, write position, read
 * file number and read position.
 */
package com.zoho.logs.manager.queue.mmap;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MMapMetaDataViewer {
     private static final Logger LOGGER = Logger.getLogger(MMapMetaDataViewer.class.getName());

    public static void main(String args[])
    {
        try {
            String queueDir = args[0];
            String queueName = args[1];
            String fileName = args[2];

            NewPageResource readBuffer = new NewPageResource(queueDir, queueName, fileName);
            // The five 4-byte ints span bytes 0 to 19, which matches the 20 passed here.
            readBuffer.initForRead(0, 20, null);

            LOGGER.log(Level.INFO,"Version ---------------->{0}",new Object[]{readBuffer.getInt(0)});
            LOGGER.log(Level.INFO,"Write File Number ------>{0}",new Object[]{readBuffer.getInt(4)});
            LOGGER.log(Level.INFO,"Write File Position----->{0}",new Object[]{readBuffer.getInt(8)});
            LOGGER.log(Level.INFO,"ReadFile Number -------->{0}",new Object[]{readBuffer.getInt(12)});
            LOGGER.log(Level.INFO,"Read File Position------>{0}",new Object[]{readBuffer.getInt(16)});
            readBuffer.close();
        }
        catch (Exception e)
        {
            // Any failure is caught here, including fewer than three arguments, and is logged with
            // the usage hint.
            LOGGER.log(Level.WARNING,"USAGE arg should be ---> queuedirectory queuename metafilename", e);
        }
    }
}
