/*
 * Supplies one constant size for the initial app buffer, for every app buffer resize and for the
 * initial net buffer. The size is set once at construction and a negative value is rejected with
 * LogManagerException.
 */
package com.zoho.logs.manager.communication.buffer.allocator;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;

import java.util.logging.Logger;

public class FixedBufferSizeAllocator  implements BufferSizeAllocator{
    private static final Logger LOGGER = Logger.getLogger(FixedBufferSizeAllocator.class.getName());
    private int size;
    
    public FixedBufferSizeAllocator(int size) throws LogException {
        this.size = size;
        checkValues();
    }

   @Override
public int getInitialAppBufferSize() {
        return size;
    }

  @Override
public int getAppBufferSize(int bufferSize, int actualReadSize) {
        return size;
    }

    private void checkValues() throws LogException
    {
           // Zero passes this check; only values below zero are rejected.
           if(size < 0)
        {
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.NEGATIVE_SIZE, "Negative buffer size" + size);
        }
    }

    @Override
    public int getInitialNetBufferSize() {
        return size;
    }

}
