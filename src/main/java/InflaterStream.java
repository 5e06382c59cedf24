/*
 * Serves DataInput-style reads from whichever source the constructor picks: an entry of the packed
 * resource file (open), a plain pass-through stream, a stream buffered through a 1 KB window, a
 * deflate decoder, or a MODE_OFF request that blocks until a MainCanvas owner completes it.
 * Decoding runs as a block state machine held in limit; read(b,off,len) drives it, and decodeBlock
 * and copyPending write into a circular 32 KB window. Compressed bytes come from inBuf, filled
 * through setInput; when that runs dry, nextInputByte calls owner.feedInflater, so an owner must
 * be attached first. Streams can be chained through next and removed with unlink.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Input stream with several modes: reading an entry of the packed
 * resource data, inflating deflate data, buffering a source stream,
 * passing a source stream through, or waiting for data handed in by
 * an owner.
 */
public final class InflaterStream extends InputStream implements DataInput
{
	/**
	 * MODE_RAW passes read() straight to the source, while readShort, readChar, readUnsignedShort
	 * and readInt decode varints from it.
	 */
	public InflaterStream (InputStream is, int originalLength)
	{
		mode=MODE_RAW;
		source=is;
	}
	
	/**
	 * Builds a deflate-mode stream with a new window; see the byte-array constructor for the
	 * starting state.
	 */
	public InflaterStream (int len)
	{
		// the deflate window is always 32K
		this(new byte[32768]);
	}
	
	/**
	 * Keeps the default mode, MODE_NO_COMPRESSION; open() then fills in dataIn and limit.
	 */
	public InflaterStream ()
	{
	}
	
	/**
	 * The second argument goes straight into bitCount, the number of bits that readBits and
	 * decodeSymbol treat as still held in bitBuf.
	 */
	public final void setOwner(MainCanvas o,int buffered)
	{
		owner=o;
		bitCount=buffered;
	}
	
	/**
	 * After this, isDetached returns true; isFlagged and markDone index flags, so they must not be
	 * called afterwards.
	 */
	public final void clearState() 
	{
		state=null;
		flags=null;
	}
	public final void markEof()
	{
		eof=true;
	}
	public final void detachOwner ()
	{
		owner=null;
	}
	/**
	 * Treats this as the head of a list linked through next and returns the new head. Example: for
	 * A->B->C, A.unlink(B) leaves A->C and returns A, while A.unlink(A) returns B. If x is not in
	 * the list, nothing changes.
	 */
	public final InflaterStream unlink(InflaterStream x)
	{
		if (x==this)
		{
			x=next;
			next=null;
			return x;
		}
		
		InflaterStream ix=this;
		
		while (ix.next!=null)
		{
			if (ix.next==x)
			{
				ix.next=x.next;
				x.next=null;
				break;
			}
			
			ix=ix.next;
		}
		
		return this;
	}
	
	/**
	 * With removeFlag set, a second call returns null.
	 */
	public final Hashtable takeTable(boolean removeFlag)
	{
		Hashtable t=table;
		
		if (removeFlag)
		{
			table=null;
		}
		
		return t;
	}
	public final boolean isDetached()
	{
		return (state==null);
	}
	
	/**
	 * Slot 46 of flags is the done marker; markDone sets it and the MODE_OFF constructor clears
	 * it.
	 */
	public final boolean isFlagged()
	{
		return (flags[46]!=0);
	}
	
	/**
	 * A pending MODE_OFF read then returns -1 if markEof was called, and throws IOException
	 * otherwise.
	 */
	public final void abort(int p)
	{
		aborted=true;
		inEnd=p;
	}
	public final void markDone()
	{
		flags[46]=1;
	}
		
	/**
	 * consumed is reset to 0 at the start of each decompressing read and counted up by
	 * nextInputByte, so this adds to the current call's count.
	 */
	public final void advance(int x)
	{
		consumed+=x;
	}
	
	/**
	 * Needs an owner; after detachOwner this throws NullPointerException.
	 */
	public final boolean isReady()
	{
		return owner.responseOpen;
	}
	
	public final void mark()
	{
		startTime=System.currentTimeMillis();
	}
	/**
	 * Milliseconds since the last mark(), truncated to int.
	 */
	public final int elapsed()
	{
		return (int)(System.currentTimeMillis()-startTime);
	}
	
	/**
	 * Completes a pending owner read with the given result
	 * and wakes up the waiting reader.
	 */
	public final synchronized void complete(int result)
	{
		// Clearing buf is the signal the MODE_OFF read loop waits for, and flag carries the
		// result, where 0 makes that loop issue the request again; synchronized so notifyAll may
		// be called on this monitor.
		flag=result;
		buf=null;
		notifyAll();
	}
	
	/**
	 * Returns -1 once limit entry bytes have been counted, without touching dataIn.
	 */
	public final int readEntryByte() throws IOException
	{
		if (count==limit)
		{
			return -1;
		}
		
		count++;
		return dataIn.readByte();
	}
	
	/**
	 * Needs two bytes left: with limit 10 and count 9 it returns -1 and consumes nothing.
	 */
	public final int readEntryShort() throws IOException
	{
		if (count+2>limit)
		{
			return -1;
		}
		
		count+=2;
		return dataIn.readShort();
	}
	
	/**
	 * Clamps the skip to what is left of the entry: n=100 with 30 bytes left skips 30 and returns
	 * 30.
	 */
	public final int skipEntry(int n) throws IOException
	{
		int n_skip=Math.min(n,limit-count);
		
		MainCanvas.skipFully(dataIn,n_skip);
		count+=n_skip;
		return n_skip;
	}
	
	public final boolean readBoolean () throws IOException
	{
		return (readByteOrEOF()!=0);
	}
	
	/**
	 * In this class, unsigned shorts, shorts and chars are read as varints from source, not as
	 * fixed two-byte fields.
	 */
	public final int readUnsignedShort () throws IOException
	{
		return readVarint();
	}
	
	public final int readUnsignedByte () throws IOException
	{
		return readByteOrEOF();
	}
	
	public final void readFully(byte[] buffer) throws IOException
	{
		readFully(buffer,0,buffer.length);
	}
	
	public final int skipBytes(int n) throws IOException
	{
		return (int)skip(n);
	}
	
	/**
	 * Reads from source whatever the mode is, and throws EOFException if source ends before len
	 * bytes arrive.
	 */
	public final void readFully(byte[] buffer,int ofs,int len) throws IOException
	{
		// A source may hand the bytes over in several reads.
		for (int n;len>0;ofs+=n,len-=n)
		{
			if ((n=source.read(buffer,ofs,len))<0)
			{
				throw new java.io.EOFException();
			}
		}
	}
	
	public final byte readByte () throws IOException
	{
		return (byte)readByteOrEOF();
	}
	
	public final short readShort() throws IOException
	{
		return (short)readVarint();
	}
	
	public final char readChar() throws IOException
	{
		return (char)readVarint();
	}
	
	/**
	 * Outside MODE_RAW this reads four big-endian entry bytes, returning -1 if fewer remain;
	 * readFloat builds on it.
	 */
	public final int readInt() throws IOException
	{
		if (mode!=MODE_RAW)
		{
			if (count+4>limit)
			{
				return -1;
			}
			
			count+=4;
			return dataIn.readInt();
		}
		else
		{
			return readVarint();
		}
	}
	
    /** Reads a number stored in 7-bit groups, high group first. */
    private int readVarint() throws IOException
    {
    	int x;
    	int b=readByteOrEOF();
    	
    	x=b&127;
    	
    	// Example: bytes 0x81 0x00 give x=1, then 1<<7 | 0 = 128. More than five groups shift
    	// early bits out of the int.
    	while ((b&128)!=0)
    	{
    		x<<=7;
    		b=readByteOrEOF();
    		x|=b&127;
    	}
    	
    	return x;
    }

    /**
     * Turning the end of the source into EOFException means readByte and readBoolean never return
     * -1.
     */
    private int readByteOrEOF() throws IOException
    {
        int b = source.read();

        if (b == -1)
            throw new java.io.EOFException();

        return b;
    }

	
	/**
	 * IOException is rethrown unchecked because this signature declares none; in MODE_RAW the
	 * result is always -1, which readDouble inherits.
	 */
	public final long readLong() 
	{
		try
		{
			if (mode!=MODE_RAW)
			{
				if (count+8>limit)
				{
					return -1;
				}
				
				count+=8;
				return dataIn.readLong();
			}
			else
			{
				return -1;
			}
		}
		catch(IOException x)
		{
			throw new RuntimeException(x.toString());
		}
	}

	public final String readUTF()
	{
		return null;
		
	}

	public final String readLine()
	{
		return null;
	}

	public final float readFloat() throws IOException
	{
		return Float.intBitsToFloat(readInt());
	}

	public final double readDouble()
	{
		return Double.longBitsToDouble(readLong());
	}
	
	/**
	 * Locates entry index in the packed file: after a header whose length is given by the first
	 * short, a table of N six-byte records (short, int length) precedes the data. offset starts at
	 * the table bytes after the first record and gains each earlier entry's length. Example: N=3,
	 * index=1, lengths 10,20,30 gives offset 12+(10-6)=16, which is one unread record plus entry
	 * 0's ten bytes. Only the low 15 bits of index are used.
	 */
	public static InflaterStream open(int index) throws IOException
	{
		InflaterStream c=new InflaterStream();
		
		index&=0x7FFF;
		
		c.dataIn = new DataInputStream(new ByteArrayInputStream(MainCanvas.getPackedFile()));
		MainCanvas.skipFully(c.dataIn,c.dataIn.readShort());
		
		int offset=c.dataIn.readShort()*6-6;
		
		for (int i=0;i<index;i++)
		{
			c.dataIn.readShort();
			offset+=(c.dataIn.readInt()-6);
		}
		
		c.dataIn.readShort();
		int origLen=c.dataIn.readInt();
		
		MainCanvas.skipFully(c.dataIn,offset);
		
		c.limit=origLen;
		
		return c;		
	}

	public final int read() throws IOException
	{
		switch(mode)
		{
			// read(null,0,1) leaves the new byte at windowEnd-1, and returns 0 when there is none.
			case MODE_DECOMPRESS:
				if (read(null,0,1)<1)
				{
					return -1;
				}
				return window[windowEnd-1]&0xFF;
			case MODE_OFF:
				if (read(inBuf,0,1)<0)
				{
					return -1;
				}
				return inBuf[0]&0xFF;
			case MODE_RAW:
				return source.read();
			// Here count is how many bytes the window holds and limit is the next position to
			// read; when they meet, the window is refilled from source.
			case MODE_BUFFERED:
				if (count==limit)
				{
					count=source.read(window);						
					
					if (count<0)
					{
						// Keeps the buffer used up, so later reads also return -1.
						count=limit;
						return -1;
					}
					
					limit=0;
				}
				
				return window[limit++]&0xFF;
			// MODE_NO_COMPRESSION: entry bytes until limit have been counted.
			default:
			{
				if (count==limit)
				{
					return -1;
				}
				
				int r=dataIn.read();
				
				if (r<0)
				{
					return -1;
				}
				
				count++;
				return r;
			}
		}			
	}
	public final int read(byte []b,int off,int len) throws IOException 
	{
		switch(mode)
		{
			// Returns -1 only when the entry is used up and bytes were asked for; otherwise it
			// reads at most the rest of the entry.
			case MODE_NO_COMPRESSION:
			{
				if ((count==limit)&&(len>0))
				{
					return -1;
				}
				else
				{
					int c=dataIn.read(b,off,Math.min(len,limit-count));
					count+=c;
					
					return c;
				}
			}
			// Argument checks follow InputStream. Only an empty buffer triggers a refill through
			// read(), which supplies the first byte; the rest comes from the window, so one call
			// reads source at most once. Example: len 10 with an empty buffer and 300 bytes
			// refilled returns 10.
			case MODE_BUFFERED:
			{				
				if (b==null)
				{
					throw new NullPointerException();
				}
				else if ((off<0)||(len<0)||((off+len)>b.length))
				{
					throw new IndexOutOfBoundsException();
				}

				if (len==0)
				{
					return 0;
				}

				int n_read=0;
				
				if (limit==count)
				{
					int p=read();
					
					if (p<0)
					{
						return -1;
					}
					
					b[off++]=(byte)p;
					len--;
					n_read=1;
				}
				int n_copy=Math.min(count-limit,len);
				
				if (n_copy>0)
				{
					System.arraycopy(window,limit,b,off,n_copy);
					limit+=n_copy;
				}
			    
				return n_read+n_copy;
			}
			case MODE_OFF:
			{
				// hand the request to the owner and wait until it is completed
				inPos=off;
				flag=len;
				buf=b;
				MainCanvas.wake(this);
				
				// Each pass lets the owner serve the request, then checks for abort, then whether
				// complete() has cleared buf; otherwise it waits up to a second and tries again.
				while (true)
				{
					// Reading owner once means the null check and the call see the same reference
					// even if detachOwner runs meanwhile.
					MainCanvas o=owner;
					
					if (o!=null)
					{
						o.serveRead(this);
					}
					
					if (aborted)
					{
						if (eof)
						{
							return -1;
						}
						throw new IOException();
					}
					
					if (buf==null)
					{
						if (flag==0)
						{
							return read(b,off,len);
						}
						return flag;
					}
					
					MainCanvas.waitOn(this,1000);
				}
			}
			case MODE_DECOMPRESS:
			{
				int n_read;
				int update=0;
				int start;
				
				InflaterStream c=this;
				
				c.consumed=0;
				
				// The window wraps only here, at the start of a call, so each call's output is one
				// contiguous range of the window.
				if (c.windowEnd==c.count)
				{
					c.windowEnd=0;
				}
				
				update=c.count-c.windowEnd;
				// windowPos is the stop mark, and output never crosses the window end, so a call
				// may return fewer bytes than asked. Example: count 32768, windowEnd 32760 and
				// len 100 give 8 bytes.
				c.windowPos=c.windowEnd+Math.min(len,update);

				start=n_read=c.windowEnd;

				// The loop runs only while buffered input remains; inside a block, nextInputByte
				// can still ask the owner for more.
				decode:            
					while (c.windowPos!=c.windowEnd && c.inPos<c.inEnd)  
					{
						// limit holds the block state. NEXT_BLOCK matches no case, so the first
						// pass goes straight to reading a header.
						switch(c.limit)
						{
							case NOT_DONE: 
							{
								// stored block: drop the remaining bits, read the
								// block length and skip its complement
								c.bitCount=0;
								c.copyLen=c.readBits(16);
								c.readBits(16);
								
								// No break: the copy starts at once, and because limit stays
								// BLOCK_COPY, a call that fills its output quota mid-copy resumes
								// here with the remaining copyLen.
								c.limit=BLOCK_COPY;
							}            					
							case BLOCK_COPY:  
							{
								while (c.copyLen>0) 
								{
									c.copyLen--;
									c.window[c.windowEnd++]=(byte)c.nextInputByte();
									if (c.windowPos==c.windowEnd) 
									{
										break decode; // end, no more space
									}
								}
							}
							break;
                
							// BLOCK_CODE (dynamic trees) and BLOCK_DECODED (fixed trees) resume
							// decoding with trees already built; false from decodeBlock means
							// symbol 256 ended the block.
							case BLOCK_CODE:  
							{
								if (c.decodeBlock()) 
								{
									break decode; // end, no more space
								}
							}
							break;
                
							case BLOCK_DECODED:  
							{
								if (c.decodeBlock()) 
								{
									break decode; // end, no more space
								}
							}
							break;
                
							// read() turns this 0 into -1.
							case BLOCK_FINISHED:  
							return 0; // end of output reached
                
							case SCAN_HUFFMAN: 
							{
								int numLiteBits;
								int numDistBits;
								int numLenCodes;
								byte []bitLens;
                
								numLiteBits=c.readBits(5)+257;
								numDistBits=c.readBits(5)+1;
								numLenCodes=c.readBits(4)+4;
                
								// Stores the 19 code-length lengths in deflate order
								// 16,17,18,0,8,7,9,6,10,5,11,4,12,3,13,2,14,1,15; positions at or
								// past numLenCodes get 0.
								for (int i=0;i<19;i++) 
								{
									int a;
									if (i<3) 
									{
										a=i+16;
									} 
									else if (i==3) 
									{
										a=0;
									} 
									else if ((i&1)==1) 
									{
										a=7-((i-5)>>>1);
									} 
									else 
									{
										a=8+((i-4)>>>1);
									}
									c.buf[a]=(i<numLenCodes) ? (byte)c.readBits(3) : 0;
								}
                
								short []h=new short[36]; // Tree for Length codes
									
								// fitsTree is checked before buildTree writes into a fixed-size
								// array, so impossible lengths give IOException instead of an
								// index error.
								if (!fitsTree(c.buf,19,h.length))
								{
									throw new IOException();
								}
								buildTree(c.buf,19,h);
                
								// Decode literals
								bitLens=c.readCodeLengths(h,numLiteBits);
								if (!fitsTree(bitLens,numLiteBits,c.litCodes.length))
								{
									throw new IOException();
								}
								buildTree(bitLens,numLiteBits,c.litCodes);
                
								// Decode distances
								bitLens=c.readCodeLengths(h,numDistBits);
								if (!fitsTree(bitLens,numDistBits,c.distCodes.length))
								{
									throw new IOException();
								}
								buildTree(bitLens,numDistBits,c.distCodes);

								// Set before decoding so that a call stopped mid-block resumes in
								// BLOCK_CODE.
								c.limit=BLOCK_CODE;
								
								if (c.decodeBlock()) 
								{
									break decode; // end, no more space
								}
							}
							break;
                
							case NEW_HUFFMAN: 
							{
								int i;
                
								// Fixed deflate lengths: 8 for literals 0-143, 9 for 144-255, 7
								// for 256-279, 8 for 280-287; then 5 for all 32 distance codes,
								// with buf reused as scratch.
								for (i=0;i<144;i++) 
								{
									c.buf[i]=8;
								}
								for (;i<256;i++) 
								{
									c.buf[i]=9;
								}
								for (;i<280;i++) 
								{
									c.buf[i]=7;
								}
								for (;i<288;i++) 
								{
									c.buf[i]=8;
								}
    
								buildTree(c.buf,288,c.litCodes);
                
								for (i=0;i<32;i++) 
								{ 
									c.buf[i]=5;
								}
								buildTree(c.buf,32,c.distCodes);
								
								c.limit=BLOCK_DECODED;
								
								if (c.decodeBlock()) 
								{
									break decode; // end, no more space
								}
							}
							break;
						}
               
					// flag holds the final-block bit from the last header; once that block ends,
					// every later call returns 0.
					if (c.flag==1)                 
					{
						c.limit=BLOCK_FINISHED;
						break decode;
					}
                
					// next block header: final flag and block type
					c.flag=c.readBits(1);
					// Block types 0, 1 and 2 select NOT_DONE (stored), NEW_HUFFMAN (fixed) and
					// SCAN_HUFFMAN (dynamic).
					c.limit=c.readBits(2);
				}
            
            // A null b comes from read(), which takes its byte from the window instead.
            if (b!=null)
            {
                System.arraycopy(c.window,start,b,off,c.windowEnd-start);                
            }
            
            n_read=c.windowEnd-start;

				return n_read;
			}
			default:
				return super.read(b,off,len);
		}
	}

/**
 * Loops until setInput has supplied bytes; every byte taken is counted in consumed.
 */
private int nextInputByte() throws IOException 
{
		while (inPos>=inEnd)
		{
			owner.feedInflater(true);
		}
		
    	consumed++;
        return inBuf[inPos++] & 0xFF;
    }



    /** Tells whether the code lengths form a prefix code whose tree fits in the given size. */
    private static boolean fitsTree(byte[] bitLengths, int numCodes, int size)
    {
        int[] num=new int[17];
        int[] first=new int[17];
        int code=0;
        int maxLen=0;

        for (int i=0;i<numCodes;i++)
        {
            int len=bitLengths[i];
            if (len<0||len>16)
            {
                return false;
            }
            num[len]++;
        }

        // first[len] is the first canonical code of each length. A count above 1<<len means too
        // many codes, e.g. three codes of length 1 reach 3 > 2.
        for (int len=1;len<=16;len++)
        {
            first[len]=code;
            code+=num[len];
            if (code>(1<<len))
            {
                return false;
            }
            if (num[len]>0)
            {
                maxLen=len;
            }
            code<<=1;
        }

        // Counts the internal nodes buildTree will allocate at each depth below maxLen. Example:
        // lengths {1,2,2} give one node, so 2+2*1=4 shorts are needed, which is exactly what
        // buildTree uses.
        int nodes=0;
        for (int d=1;d<maxLen;d++)
        {
            int low=d+1;
            while (num[low]==0)
            {
                low++;
            }
            nodes+=((first[maxLen]+num[maxLen]-1)>>(maxLen-d))-(first[low]>>(low-d))+1;
        }

        return 2+2*nodes<=size;
    }

    /**
     * Nodes are pairs at n (bit 0) and n+1 (bit 1), with 0 marking an empty slot and the root pair
     * at 0. Codes go out in canonical order, by length and then symbol, and a leaf stores the
     * symbol with bit 15 set, so it reads back as a negative short.
     */
    private static void buildTree(byte[] bitLengths, int numCodes, short[] tree) 
    {
        int code; // Tree code counter
        int currentLength; // Current bit length
        int numNodes; // Current node in tree
        short nextNode; // Next avail tree location

        // PASS 1: Initialize the tree

        for (numNodes = 0; numNodes < tree.length; numNodes++) 
        {
            tree[numNodes] = 0;
        }

        // 1st node must be 2 so pointers not to 0 root
        nextNode = 2;

        // PASS 2: Create the tree for code lengths 1 to 16;
        // numCodes is # of leaves in tree
        code = 0;
        for (currentLength=1;currentLength<=16;currentLength++) 
        {
            for (int codeCounter=0;codeCounter<numCodes;codeCounter++) 
            {
                if (bitLengths[codeCounter]!=currentLength) 
                {
                    continue; // skip if doesn't equal bit length
                }
                numNodes=0;
                int bit=currentLength-1;

                // navigate the tree, storing new values as found.
                while (bit>=0) 
                {
                    // A set bit moves to the second slot of the current pair.
                    int branch=(code&(1<<bit));

                    if (branch!=0) 
                    {
                        numNodes++;
                    }
                    if (bit==0) 
                    {
                        break;
                    }

                    if (tree[numNodes]==0) 
                    {
                        tree[numNodes]=nextNode;
                        numNodes=nextNode;
                        nextNode+=2; // must allocate 2 nodes
                    } 
                    else 
                    {
                        numNodes=tree[numNodes];
                    }

                    bit--;
                }
                tree[numNodes]=(short)(codeCounter|0x8000);
                code++;
            }
            code<<=1; // go to the next bit length
        }
    }

/**
 * Bits come least significant first. Example: bitBuf 0b10110 with readBits(3) gives 6, leaving
 * bitBuf 0b10 and bitCount 5.
 */
private int readBits(int n) throws IOException 
{
        int result=0;
        int i;

        for (i=0;i<n;i++) 
        {
            if (bitCount==0) 
            {
                bitBuf = nextInputByte();
                bitCount=8;
            }
            result|=(bitBuf&1)<<i;
            bitBuf>>>=1;
            bitCount--;
        }

        return result;
    }

	private void close0() throws IOException
	{
		super.close();
	}
		/**
		 * IOException is rethrown unchecked because this signature declares none.
		 */
		public final void close() 
	{
		try
		{
			if (mode==MODE_NO_COMPRESSION)
			{
				dataIn.close();
				dataIn=null;
			}
			else if (mode==MODE_DECOMPRESS)
			{
				close0();
			}
			else if (mode==MODE_OFF)
			{
				MainCanvas.closeConnection(this,false);
			}
			else
			{
				super.close();
			}
		}
		catch(IOException x)
		{
			throw new RuntimeException(x.toString());
		}
	}	

    /**
     * Walks pairs from the root, one input bit per step, until a negative leaf ends the loop; the
     * mask recovers the symbol.
     */
    private int decodeSymbol(short[] tree) throws IOException 
    {
        int ptr=0;

        while(ptr>=0) 
        {
            if (bitCount==0) 
            {
                bitBuf=nextInputByte();
                bitCount=8;
            }

            ptr=tree[ptr+(bitBuf&1)];
            bitBuf>>>=1;
            bitCount--;
        }

        return ptr&0xFFF;
    }

    private byte[] readCodeLengths(short[] tree, int count) throws IOException 
    {
        byte[] dest=new byte[count]; // Return result
        int pos=0; // Next available element in dest
        int v; // A value decoded from tree

        while (pos<count) 
        {
            v=decodeSymbol(tree);

            if (v<16) 
            {
                dest[pos++]=(byte)v;
                continue;
            }

            // Symbol 16 repeats the previous length 3-6 times (2 bits); 17 writes 3-10 zeros (3
            // bits); 18 writes 11-138 zeros (7 bits). A 16 at position 0, or a repeat past count,
            // throws IOException.
            int numBits=v==18 ? 7 : v-14;
            // Get repeat count
            int repeat=readBits(numBits)+3+(v==18 ? 8 : 0);
            boolean lastSet = v <= 16;
            if ((lastSet && pos==0) || repeat>count-pos)
            {
                throw new IOException();
            }
            byte b=lastSet ? dest[pos-1] : 0;

            while ((repeat--) > 0) 
            {
                dest[pos++]=b;
            }
        }

        return dest;
    }

	public InputStream source;
	public byte []window;
	/**
	 * Depends on mode: the entry length, the next read position in the buffer, or the deflate
	 * block state.
	 */
	public int limit;
	/**
	 * Depends on mode: entry bytes used, bytes held in the buffer, or the window size.
	 */
	public int count;

	/**
	 * Output stop mark for the current decompressing read; windowEnd is the next write position.
	 */
	public int windowPos;
	public int windowEnd;
	
	public MainCanvas owner;
	
	public Object []state;
	public int []flags;
	
	public short []litCodes=new short[19*2*15+4];
	public short []distCodes=new short[31*2];
	/**
	 * Scratch space for code lengths; in MODE_OFF it holds the caller's array while a read is
	 * pending.
	 */
	public byte []buf=new byte[288];
	
	/**
	 * Both persist across calls, so a back-reference cut off by the output quota continues on the
	 * next read.
	 */
	public int copyLen;
	public int copyFrom;
	
	public int inPos;
	public int inEnd;
	public byte []inBuf;
	
	public Hashtable table;
	public int consumed;
	public long startTime;
	public DataInputStream dataIn;
	/** Set when the end of the data has been reached */
	public boolean eof;
	public boolean aborted;

	/**
	 * The final-block bit when decompressing; in MODE_OFF the requested length, then the result.
	 */
	public int flag;
	public int bitCount;
	public int bitBuf;
	public InflaterStream next;
    /**
     * Finishes any pending copy first. Returns true when windowEnd reaches windowPos and false at
     * end of block. Example: symbol 265 becomes index 8, base 11 plus one extra bit, so 11 or 12;
     * distance code 4 gives base 5 plus one extra bit.
     */
    private boolean decodeBlock() throws IOException 
    {
        if (copyLen>0)
        {
			if (copyPending()) 
			{
					return true;
			}
		}
        
        int symbol;
        while((symbol=decodeSymbol(litCodes))!=256) 
        {
			if (symbol>256) 
			{
				// Repeated sequence found
				symbol-=257;
				if (symbol>=LENGTH_BASE.length)
				{
					throw new IOException();
				}
				copyLen=LENGTH_BASE[symbol];

				if (symbol>7&&symbol!=28) 
				{
					int extraBits=(symbol>>2)-1;

					int extra = readBits(extraBits);
					copyLen=copyLen+extra;
				}

				int distCode=decodeSymbol(distCodes);
				if (distCode>=DIST_BASE.length)
				{
					throw new IOException();
				}
				int dist=DIST_BASE[distCode];

				if (distCode>3) 
				{
					int extraBits=(distCode>>1)-1;
					dist+=readBits(extraBits);
				}

				if (dist>count)
				{
					throw new IOException();
				}

				// Wraps within the circular window: windowEnd 10 with dist 100 gives 32678.
				copyFrom=windowEnd-dist;
                
				if (copyFrom<0) 
				{
					copyFrom+=count;
				}
                
				if (copyPending()) 
				{
					return true;
				}
			}
			else 
			{ 
				// Literal byte copy
				window[windowEnd++]=(byte)symbol;
			}
            if (windowEnd==windowPos) 
            {
				return true; // end of output reached
            }
        }               
        return false;
    }
    
    private boolean copyPending() 
    {
        // Copies one byte at a time, so overlapping copies repeat recent output, e.g. dist 1,
        // length 5 writes one byte five times. A finished copy leaves copyLen at -1, which the
        // copyLen>0 checks treat as nothing pending.
        while (copyLen-->0) 
        {
            // Copy earlier output (LZ77 back-reference)
            window[windowEnd++]=window[copyFrom++];

            if (copyFrom==count) 
            {
                copyFrom=0;
            }

            if (windowEnd==windowPos) 
            { 
                // end of output reached
                return true;
            }
        }
        return false;
    }

	private final static int MODE_BUFFERED=-1;
	private final static int MODE_NO_COMPRESSION=0;
	private final static int MODE_DECOMPRESS=1;
	private final static int MODE_OFF=2;
	private final static int MODE_RAW=3;

	public int mode=MODE_NO_COMPRESSION;

	/**
	 * Values 0-2 match deflate block types as read from a header; the others are states this class
	 * sets itself.
	 */
	private final static int NOT_DONE=0;
	private final static int BLOCK_COPY=3;
	private final static int BLOCK_FINISHED=7;
	private final static int BLOCK_DECODED=4;
	private final static int NEW_HUFFMAN=1;
	private final static int SCAN_HUFFMAN=2;
	private final static int BLOCK_CODE=5;
	private final static int NEXT_BLOCK=6;

	/**
	 * Shared by all instances and filled by the first decompressing constructor; DIST_BASE[0]==0
	 * marks them as not yet filled.
	 */
	public static int[] LENGTH_BASE = new int[29];
	public static int[] DIST_BASE = new int[30];

	public InflaterStream(byte []template)
	{
		mode=MODE_DECOMPRESS;
		limit=NEXT_BLOCK;
		window=template;
		count=window.length;
		
		if (DIST_BASE[0]==0)
		{
			DIST_BASE[0]=1;
			DIST_BASE[1]=2;
			
			for (int i=1;i<29;i++)
			{
				// Example: i=5 gives 4+4=8, so DIST_BASE[6]=9.
				int dist=(1 << (i >> 1)) + (1 << ((i - 1) >> 1));
				DIST_BASE[i+1]=dist+1;
			}
        	
			int length=3;
			
			for (int i = 0; i < 28; i++) 
			{
				LENGTH_BASE[i] = length;
				// Steps grow from 1 to 16 as i passes 8, 12, 16, ...; index 28 (symbol 285) is set
				// to 258 separately.
				length = length + ((i < 8) ? 1 : 1 << ((i - 4) >> 2));
			}
        	
			LENGTH_BASE[28]=258;
		}
	}


	public InflaterStream(InputStream i)
	{
		// count and limit both start at 0, so the first read refills the window.
		mode=MODE_BUFFERED;
		source=i;
		window=new byte[1024];
	}

	public InflaterStream(Object []s,int f[])
	{
		mode=MODE_OFF;
		inBuf=new byte[1];
		
		state=s;
		flags=f;		
		flags[46]=0;
		// Takes the table out of slot 9 of the state array, leaving null there.
		table=(Hashtable)s[9];
		s[9]=null;
	}
	
	
	
	public final void setInput(byte buf[],int p,int e)
	{
		this.inBuf=buf;
		this.inPos=p;
		// e is a length: p=10, e=20 makes bytes 10-29 available.
		this.inEnd=p+e;
	}
}
