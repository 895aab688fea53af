/*
 * Sizes the app buffer adaptively. It starts at minSize, and after each read it derives the next
 * size from the bytes actually read. The size grows by percentOfIncrease when the read filled the
 * buffer, shrinks by percentOfDecrease when it did not, and is clamped between minSize and
 * maxSize.
 */
package com.zoho.logs.manager.communication.buffer.allocator;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;

import java.util.logging.Logger;

public class PercentBufferSizeAllocator  implements BufferSizeAllocator{
    private static final Logger LOGGER = Logger.getLogger(PercentBufferSizeAllocator.class.getName());
    private int minSize;
    private int maxSize;
    private float percentOfIncrease;
    private float percentOfDecrease;
    

    public PercentBufferSizeAllocator(int minSize, int maxSize, float percentOfIncrease, float percentOfDecrease) throws LogException
    {
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.percentOfIncrease = percentOfIncrease;
        // A positive decrease is stored negated so the same formula subtracts; a zero or negative
        // argument leaves the field at 0, so shrinking then just uses actualReadSize.
        if(percentOfDecrease > 0)
        {
            this.percentOfDecrease = -percentOfDecrease;
        }
        checkValues();
    }
    

    
   @Override
public int getInitialAppBufferSize() {
        return minSize;
    }

  @Override
public int getAppBufferSize(int bufferSize, int actualReadSize) {
      float rateOfChange = percentOfIncrease;
      if (actualReadSize < bufferSize) {
        if (bufferSize <= minSize) {
            return minSize;
        }
        rateOfChange = percentOfDecrease;
      } else {
        if (bufferSize >= maxSize) {
            return maxSize;
        }
      }
      // With min 1024, max 8192, increase 0.5, a full 4096-byte read gives 4096+2048=6144; with
      // decrease 0.25, a 2000-byte read into 4096 gives 1500.
      int returnSize = (int) (actualReadSize + (actualReadSize* rateOfChange));
      return (returnSize > maxSize) ? maxSize: (((returnSize < minSize) ? minSize: returnSize));
    }

    private void checkValues() throws LogException
    {

        if(percentOfIncrease <= 0)
        {
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.INVALID_INCREASE_PERCENT, "Percent of Increase should be positive, Invalid Value given " + percentOfIncrease);
        }
    }



    @Override
    public int getInitialNetBufferSize() {
        // The net buffer starts at 0 rather than at minSize.
        return 0;
    }

}
