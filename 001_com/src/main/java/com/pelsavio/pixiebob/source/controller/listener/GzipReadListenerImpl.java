/*
 * Reads a gzip request body without blocking, inflates it step by step with Hadoop's built-in gzip
 * decompressor, and splits the inflated bytes into delimited messages through the base class.
 * Compressed bytes the decompressor has not used are moved to the front of buffer and counted in
 * remaining, so the next read appends after them. When one gzip member ends, the decompressor is
 * reset, so a body of several concatenated members is inflated in full. The decompressor is ended
 * after all data is read or on error.
 */
package com.pelsavio.pixiebob.source.controller.listener;

import com.pelsavio.pixiebob.source.LuwakLog;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.io.compress.zlib.BuiltInGzipDecompressor;
import org.springframework.context.ApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.web.context.request.async.DeferredResult;

public class GzipReadListenerImpl extends AbstractReadListener
{
    protected final Decompressor decompressor;
    /**
     * Output space for inflation, twice the size of the read buffer.
     */
    protected byte [] decompressedBuffer = new byte[BUFFER_SIZE * 2];
    /**
     * Number of unused compressed bytes held at the start of buffer between reads.
     */
    protected int remaining;
    
    public GzipReadListenerImpl(ApplicationContext context, 
            HttpServletRequest request,
            LuwakLog luwakLog,
            DeferredResult<ResponseEntity> deferredResult,
            boolean detailResponse) throws IOException
    {
        super(context, luwakLog, request, deferredResult, detailResponse);
        this.decompressor = new BuiltInGzipDecompressor();
    }
    
    public GzipReadListenerImpl(ApplicationContext context, 
            HttpServletRequest request,
            LuwakLog luwakLog,
            DeferredResult<ResponseEntity> deferredResult,
            byte delimiter,
            boolean detailResponse) throws IOException
    {
        super(context, luwakLog, request, deferredResult, delimiter, detailResponse);
        this.decompressor = new BuiltInGzipDecompressor();
    }
    

    @Override
    public void onAllDataRead() throws IOException
    {
        super.onAllDataRead();
        // Ended after super, because super.onAllDataRead runs readData, which still uses the
        // decompressor.
        decompressor.end();
    }

    @Override
    public void onError(Throwable throwable)
    {
        super.onError(throwable);
        decompressor.end();
    }
    
    @Override
    protected void readData() throws IOException
    {
        try
        {
            int len;
            // New bytes go after the leftover ones. The loop stops when the container has no more
            // ready data or the stream ends.
            while (input.isReady() && (len = input.read(buffer, remaining, buffer.length - remaining)) != -1)
            {       
                // rate-limit the data flow
                this.throttle(len);
                
                // The input now spans buffer[0..indexTotal): the leftover bytes followed by the
                // new ones.
                int indexEnd = len + remaining;
                int indexTotal = indexEnd;
                int indexBegin = 0;
                int lastRemaining;
                
                // keep feeding the decompressor until the unconsumed input stops changing
                do
                {   
                    decompressor.setInput(buffer, indexBegin, indexEnd);
                    
                    int decompressedLen;
                    // Drains all output for the current input. Each chunk is split at delimiters,
                    // and its unterminated tail is appended to byteArrayOutputStream so later
                    // chunks continue it.
                    while ((decompressedLen = decompressor.decompress(decompressedBuffer, 0, decompressedBuffer.length)) != 0)
                    {
                        int indexConsumed = consume(decompressedBuffer, decompressedLen);
                        
                        if (indexConsumed != decompressedLen)
                        {
                            byteArrayOutputStream.write(decompressedBuffer, indexConsumed, decompressedLen - indexConsumed);
                        }
                    }
                    
                    lastRemaining = remaining;
                    
                    // Bytes of the input just fed that the decompressor did not use, such as those
                    // following the end of a gzip member.
                    remaining = decompressor.getRemaining();
                    
                    if (decompressor.finished())
                    {
                        // stream has finished
                        if (logger.isDebugEnabled())
                            logger.debug("The gzip compressor is finished, so reset the compressor. If the gzip is concatenated, decompressor will decompress next part.");
                        
                        // The reset lets the same decompressor start the next concatenated member
                        // on the next pass.
                        decompressor.reset();
                    }
                    
                    // The next pass feeds only the unused tail. For example, with indexTotal 110
                    // and remaining 30, it starts at offset 80 with length 30.
                    indexBegin = indexTotal - remaining;
                    indexEnd = remaining;
                    
                } while (lastRemaining != remaining);
                
                // Leftover compressed bytes are moved to the front so the next read appends after
                // them.
                if (remaining > 0)
                {
                    System.arraycopy(buffer, indexTotal - remaining, buffer, 0, remaining);
                }
            }
        }
        catch (IOException e)
        {
            logger.error(e.getMessage(), e);
            throw e;
        }

    }
}
